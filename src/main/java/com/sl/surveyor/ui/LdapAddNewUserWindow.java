/*
 * Searches LDAP for users, or for groups when given the group type, and lets the user pick results
 * to add. A radio pair switches between a simple name search, which builds a filter from the
 * configured search strings, and a raw query typed by hand. Search fills a multi-select list and
 * marks names already known locally or in LDAP. OK stores the selected names as the "users" or
 * "groups" attribute and detaches.
 */
package com.sl.surveyor.ui;

import com.sl.security.LDAPConfig;
import com.sl.security.LDAPInfo;
import com.sl.security.Roles;
import com.sl.surveyor.utils.StringUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.TreeSet;

import org.zkoss.zhtml.Messagebox;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zul.Button;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listhead;
import org.zkoss.zul.Listheader;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Radio;
import org.zkoss.zul.Radiogroup;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Window;

public class LdapAddNewUserWindow extends Window {
	private static final long serialVersionUID = 1L;
	/**
	 * Both text boxes allow three times this value, 90 characters.
	 */
	private static final int MAX_NAME_LENGTH = 30;

	public LdapAddNewUserWindow(final Roles.UserType type) {
		super("Add New LDAP User", "normal", false);
		if (type == Roles.UserType.LDAPGROUP)
			setTitle("Add New LDAP Group");
		setWidth("422px");
		setClosable(true);
		setContentStyle("padding:8px");

		Vbox vb = new Vbox();
		vb.setParent(this);

		Radiogroup rg = new Radiogroup();
		rg.setParent(vb);
		rg.setOrient("horizontal");

		Radio defaultRB = new Radio("Default Search");
		defaultRB.setStyle("padding:2px 3px 2px");
		defaultRB.setParent(rg);
		defaultRB.setChecked(true);
		Radio advancedRB = new Radio("Advanced Search");
		advancedRB.setStyle("padding:2px 3px");
		advancedRB.setParent(rg);

		final Vbox searchNameVB = new Vbox();
		searchNameVB.setParent(vb);
		searchNameVB.setVisible(true);
		new Label("Search Name:").setParent(searchNameVB);
		final Textbox searchNameTB = new Textbox();
		searchNameTB.setWidth("200px");
		searchNameTB.setMaxlength(MAX_NAME_LENGTH * 3);
		searchNameTB.setParent(searchNameVB);

		final Vbox advancedVB = new Vbox();
		advancedVB.setParent(vb);
		advancedVB.setVisible(false);
		new Label("Enter Advanced LDAP Search Query:").setParent(advancedVB);

		// The advanced box starts with the configured user search, or the group search for the
		// group type, as an editable template.
		String searchStr = LDAPConfig.getInstance().getUserSearch();
		if (type == Roles.UserType.LDAPGROUP)
			searchStr = LDAPConfig.getInstance().getGroupSearch();
		final Textbox ldapuserTB = new Textbox(searchStr);
		ldapuserTB.setWidth("400px");
		ldapuserTB.setMaxlength(MAX_NAME_LENGTH * 3);
		ldapuserTB.setParent(advancedVB);
		Button searchB = new Button("Search");
		searchB.setParent(vb);
		searchB.setImage("/images/Search 16 n p.png");

		final Listbox usersLB = new Listbox();
		usersLB.setParent(vb);
		usersLB.setWidth("400px");
		usersLB.setHeight("200px");
		usersLB.setMultiple(true);
		usersLB.setCheckmark(true);
		Listhead lh = new Listhead();
		lh.setParent(usersLB);
		new Listheader("Results").setParent(lh);

		Hbox buttonHB = new Hbox();
		buttonHB.setParent(vb);
		buttonHB.setStyle("margin-left:auto; margin-right:auto; margin-top:4px; margin-bottom:0px");
		Button okB = new Button("OK");
		okB.setWidth("60px");
		okB.setParent(buttonHB);
		Button cancelB = new Button("Cancel");
		cancelB.setWidth("60px");
		cancelB.setParent(buttonHB);

		rg.addEventListener(Events.ON_CHECK, new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				// Shows only the input panel that matches the checked radio.
				searchNameVB.setVisible(defaultRB.isChecked());
				advancedVB.setVisible(advancedRB.isChecked());
			}
		});
		searchB.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				String findStr = "";
				if (advancedRB.isChecked()) {
					findStr = ldapuserTB.getValue().trim();
				}
				else {
					// Only the simple name is escaped; the advanced query is passed on as typed.
					String searchName = escapeFilterValue(searchNameTB.getValue().trim());
					if (type == Roles.UserType.LDAPUSER) {
						String defaultFindStr = LDAPConfig.getInstance().getUserSearch();
						String userFilter = LDAPConfig.getInstance().getUser_Filter();
						if (searchName.length() > 0) {
							// With user search S, filter attribute F and name "smith" this yields
							// "(&S(F=smith))"; an empty name becomes F=* and matches every entry
							// under S.
							findStr = "(&" + defaultFindStr + '(' + userFilter + '=' + searchName + "))";
						} else {
							findStr = "(&" + defaultFindStr + '(' + userFilter + '=' + '*' + "))";
						}
					}
					else {
						String defaultGroupFindStr = LDAPConfig.getInstance().getGroupSearch();
						if (searchName.length() > 0) {
							// Groups match the name on either ou or cn; an empty name falls back
							// to the configured group search alone.
							findStr = "(&" + defaultGroupFindStr + "(|(ou=" + searchName + ")(cn=" + searchName + ")))";
						} else {
							findStr = defaultGroupFindStr;
						}
					}
				}

				// An empty filter is reported against the advanced text box even in simple mode,
				// and old results are cleared only after this check passes.
				if (StringUtils.isEmpty(findStr))
					throw new WrongValueException(ldapuserTB, "query cannot be empty");
				usersLB.getItems().clear();
				LDAPInfo ldapInfo = LDAPConfig.getInstance().getLDAPInfo();
				// The empty TreeSet is replaced by the LDAP result; copying it into a new TreeSet
				// below sorts the names before display.
				Collection<String> res = new TreeSet<>();
				if (type == Roles.UserType.LDAPUSER)
					res = ldapInfo.findUsers(findStr);
				else
					res = ldapInfo.findGroups(findStr);

				if (res.size() == 0) {
					Messagebox.show("No matching results");
				}
				else {
					Roles roles = Roles.getInstance();
					// For groups the local set stays empty, so only the LDAP group check can mark
					// a result.
					Collection<String> currentLdapUsers = new TreeSet<String>();
					Collection<String> currentLocalUsers = new TreeSet<String>();
					if (type == Roles.UserType.LDAPUSER) {
						currentLdapUsers = roles.getLdapUsers();
						currentLocalUsers = roles.getLocalUsers();
					}
					else if (type == Roles.UserType.LDAPGROUP) {
						currentLdapUsers = roles.getLdapGroups();
					}
					for (String result : new TreeSet<>(res)) {
						Listitem resultLi = new Listitem(result);
						// Matching ignores case; an existing name is shown in red italics with a
						// tooltip but stays selectable.
						if (contains(currentLocalUsers, result)) {
							((Listcell)resultLi.getFirstChild()).setStyle("color:red; font-style: italic");
							resultLi.setTooltiptext("already exists as a local user");
						}
						else if (contains(currentLdapUsers, result)) {
							((Listcell)resultLi.getFirstChild()).setStyle("color:red; font-style: italic");
							if (type == Roles.UserType.LDAPGROUP)
								resultLi.setTooltiptext("already exists as an LDAP group");
							else
								resultLi.setTooltiptext("already exists as an LDAP user");
						}
						resultLi.setParent(usersLB);
					}
				}
			}
		});
		okB.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				// A HashSet drops duplicate labels before the set is stored under the attribute
				// that matches the type.
				Collection<String> usersToAdd = new HashSet<String>();
				for (Listitem li : usersLB.getSelectedItems())
					usersToAdd.add(li.getLabel());
				if (type == Roles.UserType.LDAPUSER)
					LdapAddNewUserWindow.this.setAttribute("users", usersToAdd);
				else if (type == Roles.UserType.LDAPGROUP)
					LdapAddNewUserWindow.this.setAttribute("groups", usersToAdd);
				LdapAddNewUserWindow.this.detach();
			}
		});
		cancelB.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				LdapAddNewUserWindow.this.detach();
			}
		});
	}

	private void okClicked() {
		detach();
	}

	/**
	 * Compares ignoring case in a linear scan; an empty collection gives false.
	 */
	private boolean contains(Collection<String> items, String s) {
		for (String item : items) {
			if (s.equalsIgnoreCase(item))
				return true;
		}
		return false;
	}

	// Escapes characters that would change the structure of an LDAP filter; '*' is kept so wildcards still work
	private static String escapeFilterValue(String value) {
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			// For example "a(b)*" becomes "a\28b\29*".
			switch (c) {
			case '\\':
				sb.append("\\5c");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\0':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
