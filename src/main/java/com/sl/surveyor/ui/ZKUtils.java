/*
 * Collects the static helpers that the ZK screens call. They cover who the current user is and
 * which privileges, categories, views and objects its roles grant, a one-line user-action log, and
 * modal dialogs that return their result through window attributes. They also check group names
 * and clear references, and offer small input, list, date and tree helpers and view launching from
 * a link's query string. Most methods read the current ZK execution, so they give a user or roles
 * only on a request thread. Anything that may show a modal box goes through runFromEvent, which
 * defers it to a one-shot posted event.
 */
package com.sl.surveyor.ui;

import com.sl.security.Roles;
import com.sl.security.Roles.UserType;
import com.sl.security.SurveyorUserPrincipal;
import com.sl.security.UserPrivileges;
import com.sl.security.UserPrivileges.Privilege;
import com.sl.security.Users;
import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.PropEnum;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.group.DomainsImporter;
import com.sl.surveyor.group.GroupExportImport;
import com.sl.surveyor.group.GroupResults;
import com.sl.surveyor.group.Groups;
import com.sl.surveyor.group.MetaGroupExportImport;
import com.sl.surveyor.libraries.SurveyorLibrary;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.servlets.ServletUtils;
import com.sl.util.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.ForwardEvent;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Datebox;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Timebox;
import org.zkoss.zul.Timer;
import org.zkoss.zul.Tree;
import org.zkoss.zul.TreeModel;
import org.zkoss.zul.Treechildren;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Treerow;
import org.zkoss.zul.Window;
import org.zkoss.zul.impl.InputElement;

/**
 * Helpers shared by the ZK user interface: the current user and its privileges, the user-action
 * log, modal dialogs, tree and list helpers, the small editors and view launching from a URL.
 */
public class ZKUtils {

	/**
	 * Also carries the user-action lines written by logUserAction, so whether those lines appear
	 * follows this logger's level.
	 */
	private static final Logger logger = Logger.getLogger(ZKUtils.class);

	/** The sclass an input gets once the user has changed it (see style.css). */
	public static final String CHANGED_SCLASS = "user-changed";

	/** Heartbeat period of OAuth sessions, well below the usual session timeout. */
	private static final int OAUTH_HEARTBEAT_MS = 5 * 60 * 1000;

	/** The URL parameters that steer a launch rather than give a view input. */
	private static final Set<String> LAUNCH_PARAMS = new HashSet<String>(
			java.util.Arrays.asList("category", "view", "run", "maximize"));

	/** What to do with a view requested by URL or by a launch link. */
	public interface LaunchAction {
		/**
		 * run and maximize come from the URL parameters of the same names, and userInputs hold the
		 * view's required properties built from every other parameter.
		 */
		void launch(ViewInfo view, String categoryName, Map<String, Object> userInputs, boolean run, boolean maximize)
				throws InterruptedException;
	}

	private ZKUtils() {
	}

	// ------------------------------------------------------------------ user and privileges

	private static Principal getPrincipal() {
		// Executions.getCurrent() is null outside a ZK request, for example on a background
		// thread, so the user lookups below yield null or no roles there.
		Execution exec = Executions.getCurrent();
		return exec == null ? null : exec.getUserPrincipal();
	}

	/** The name of the user of the current execution, or null outside a ZK request. */
	public static String getUserName() {
		Principal p = getPrincipal();
		return p == null ? null : p.getName();
	}

	/** The roles of the current user; empty when there is none. */
	static Collection<String> getCurrentRoles() {
		Principal p = getPrincipal();
		// Only the application's own principal type carries roles; any other principal counts as
		// having none.
		if (p instanceof SurveyorUserPrincipal) {
			Collection<String> roles = ((SurveyorUserPrincipal) p).getRoles();
			if (roles != null) {
				return roles;
			}
		}
		// An empty list rather than null, so callers can loop over the roles without a check.
		return Collections.emptyList();
	}

	/** The roles of a user known only by name: its own local roles, else its directory roles. */
	private static Collection<String> getRolesByUserName(String user) {
		Roles roles = Roles.getInstance();
		// Local roles take precedence: directory roles are asked for only when the local user has
		// none, so a user with both gets just the local ones, and null from both becomes an empty
		// list.
		Collection<String> ret = roles.getRolesByUser(UserType.LOCALUSER, user);
		if (ret == null || ret.isEmpty()) {
			ret = roles.getRolesForLogin(UserType.LDAPUSER, user, null);
		}
		return ret == null ? Collections.<String>emptyList() : ret;
	}

	/** True when one of the current user's roles grants the privilege. */
	public static boolean isAllowed(UserPrivileges.Privilege privilege) {
		// Outside a request the role list passed here is empty.
		return Roles.getInstance().hasPriviledge(getCurrentRoles(), privilege);
	}

	/**
	 * The admin desktop is for roles holding any privilege beyond seeing views and groups, changing
	 * the own password and reading published reports.
	 */
	public static boolean isAllowedAdminUI(Collection<String> roleNames) {
		// Walks every privilege except the four basic ones and stops at the first one a role
		// holds; roles holding only ALL_VIEWS and CHANGE_PASSWORD therefore get false.
		for (Privilege p : Privilege.values()) {
			if (p == Privilege.ALL_VIEWS || p == Privilege.ALL_GROUPS || p == Privilege.CHANGE_PASSWORD
					|| p == Privilege.PUBLISHER_REPORTS) {
				continue;
			}
			if (Roles.getInstance().hasPriviledge(roleNames, p)) {
				return true;
			}
		}
		return false;
	}

	/** The whole category is permitted to one of the current user's roles. */
	public static boolean isPriviledgeCategory(String category) {
		// A grant of the whole category is checked first, because it needs no view lookup.
		for (String role : getCurrentRoles()) {
			if (Roles.getInstance().isPermttedCategory(role, category)) {
				return true;
			}
		}
		// A category with one permitted view is shown too; its other views are filtered per view.
		ViewCategory vc = App.getViews().getCategory(category, true);
		if (vc != null) {
			for (ViewInfo vi : vc.getViews()) {
				if (isPermttedView(category, vi.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	/** The view is permitted to one of the current user's roles. */
	public static boolean isPermttedView(String category, String view) {
		// Any one role is enough; with no roles, as outside a request, the answer is false.
		for (String role : getCurrentRoles()) {
			if (Roles.getInstance().isPermttedView(role, category, view)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Closes the window, with a message and a warning in the log, unless the current user holds
	 * the privilege.
	 */
	public static void addPrivilegeCheck(final Window window, UserPrivileges.Privilege privilege) {
		// When the privilege is missing, the close is done by a posted onClose event rather than
		// by detaching, and the message follows in the same deferred listener; the WARN log line
		// is written at once, before those events run.
		if (!isAllowed(privilege)) {
			final String message = "You are not authorized to access " + window.getTitle();
			runFromEvent(window, "onPrivilegeRefused", new EventListener<Event>() {
				@Override
				public void onEvent(Event event) {
					Events.postEvent("onClose", window, null);
					Messagebox.show(message, "Authorization Error", Messagebox.OK, Messagebox.ERROR);
				}
			});
			logUserAction(getUserName(), "unauthorized access", message, Level.WARN);
		}
	}

	/**
	 * The top-level objects of the type that the user may see: all of them when every group is
	 * permitted, else the members of the permitted groups.
	 */
	public static Collection<AnObject> getPermittedObjects(String user, ObjectType type) {
		// A null group list is taken as no restriction, so every top-level object of the type is
		// returned; an empty list gives an empty result.
		Collection<String> permittedGroups = Roles.getInstance().getGroupsByUser(user);
		if (permittedGroups == null) {
			return new TreeSet<AnObject>(App.getData().getTopLevelObjects(type));
		}
		// The TreeSet sorts by the natural order of AnObject and drops duplicates, so an object
		// reached through two permitted groups appears once.
		Set<AnObject> ret = new TreeSet<AnObject>();
		for (String groupName : permittedGroups) {
			// Names that resolve to nothing or to a non-group are skipped without a message.
			AnObject g = App.getGroups().getGroupByName(groupName);
			if (g instanceof AnGroup) {
				for (AnObject o : ((AnGroup) g).getDescendants(type, true, true)) {
					// Descendants are lifted to their top-level object, and one without a top
					// level is kept itself; two members under the same top-level object add that
					// object once.
					AnObject top = o.getTopLevel();
					ret.add(top != null ? top : o);
				}
			}
		}
		return ret;
	}

	// ------------------------------------------------------------------ user-action log

	public static void logUserAction(String action) {
		// The overloads fill in the current user and the INFO level; outside a request the user
		// name is null and prints as user=null.
		logUserAction(getUserName(), action, null, Level.INFO);
	}

	public static void logUserAction(String action, String detail) {
		logUserAction(getUserName(), action, detail, Level.INFO);
	}

	public static void logUserAction(String user, String action, String detail) {
		logUserAction(user, action, detail, Level.INFO);
	}

	public static void logUserAction(String user, String action, String detail, Level level) {
		if (logger.isEnabledFor(level)) {
			// The level check avoids building the string when the level is off; a line reads like
			// user=u1 action=import groups detail=3 domains.
			logger.log(level, "user=" + user + " action=" + action + (detail == null ? "" : " detail=" + detail));
		}
	}

	// ------------------------------------------------------------------ session

	/** Logs the user out through /logout.jsp, which ends the session. */
	public static void logout(Component comp) {
		// Logged before the redirect, while the execution still knows the user name.
		logUserAction("logout");
		Executions.sendRedirect("/logout.jsp");
	}

	/** Runs the heartbeat timer only for OAuth sessions, which must be kept alive for their tokens. */
	public static void configureOAuthSessionHeartbeatTimer(Timer timer) {
		// A page without a heartbeat timer passes null, which is ignored.
		if (timer == null) {
			return;
		}
		boolean oauth = false;
		Execution exec = Executions.getCurrent();
		// Only a servlet request can carry an HTTP session, and getSession(false) never creates
		// one, so a request without a session counts as non-OAuth.
		if (exec != null && exec.getNativeRequest() instanceof javax.servlet.http.HttpServletRequest) {
			HttpSession session = ((javax.servlet.http.HttpServletRequest) exec.getNativeRequest()).getSession(false);
			oauth = session != null && "oauth".equals(session.getAttribute("surveyor.auth.type"));
		}
		if (oauth) {
			// 5 * 60 * 1000 gives a repeating delay of 300000 ms, five minutes between heartbeats.
			timer.setDelay(OAUTH_HEARTBEAT_MS);
			timer.setRepeats(true);
			timer.start();
		} else {
			// Non-OAuth sessions get the timer stopped, so a timer that the page started does not
			// keep them alive.
			timer.stop();
		}
	}

	/** A stored dashboard URL of the user (its option "dashboard-url"), or null. */
	public static String getDashboardURLPath(String user) {
		// A user with no options map gets null, the same as one without the option.
		Map<String, String> options = Users.getInstance().getOptions(user);
		return options == null ? null : options.get("dashboard-url");
	}

	/**
	 * The report navigator query string for the user: "?home=&lt;dir&gt;&path=" with the directory of
	 * the first of its roles that has one, else an empty string.
	 */
	public static String getRptNavQueryStringByUser(String user) {
		// Copying the roles into a TreeSet makes them tried in sorted name order, so "first" is
		// fixed: roles b with directory D1 and a with D2 give the D2 link.
		for (String role : new TreeSet<String>(getRolesByUserName(user))) {
			String dir = Roles.getInstance().getDirectoryPathByRole(role);
			if (dir != null && dir.length() > 0) {
				try {
					// Backslashes become slashes before encoding; C:\reports\x becomes
					// C:/reports/x and then ?home=C%3A%2Freports%2Fx&path=.
					return "?home=" + URLEncoder.encode(dir.replace('\\', '/'), "UTF-8") + "&path=";
				} catch (UnsupportedEncodingException e) {
					// UTF-8 is a charset every JVM supports, so this only wraps a checked
					// exception.
					throw new RuntimeException(e);
				}
			}
		}
		// No role with a directory gives an empty string, which adds nothing when appended to a
		// URL.
		return "";
	}

	// ------------------------------------------------------------------ dialogs

	/** Shows the window modally and waits until it is closed or detached. */
	public static void doModal(Window w) throws InterruptedException {
		// A window created without a parent or page is put on the desktop's first page before
		// doModal; without an execution or page it is left unattached.
		if (w.getPage() == null && w.getParent() == null) {
			Execution exec = Executions.getCurrent();
			if (exec != null && exec.getDesktop() != null && exec.getDesktop().getFirstPage() != null) {
				w.setPage(exec.getDesktop().getFirstPage());
			}
		}
		// Callers read the window's attributes right after this returns, so they rely on it
		// returning only once the dialog is done.
		w.doModal();
	}

	/** A dialog counts as cancelled when it did not leave its result attribute. */
	public static boolean isCancelled(Window w, String attribute) {
		// Success is signalled by the attribute being present; any non-null value, even false,
		// counts as done.
		return w.getAttribute(attribute) == null;
	}

	/** Edits a Groovy text in groovy_editor.zul; the new text, or null when unchanged or cancelled. */
	public static String buildGroovyEditor(String text, boolean validate, boolean sizable) throws InterruptedException {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("text", text);
		args.put("validate", validate);
		// text and validate go in as creation arguments, and the result is read back from the
		// window attribute "text".
		Window w = (Window) Executions.createComponents("/admin/groovy_editor.zul", null, args);
		w.setSizable(sizable);
		doModal(w);
		return (String) w.getAttribute("text");
	}

	/** Edits a text in raw_text_editor.zul; the new text, or null when unchanged or cancelled. */
	public static String buildTextEditor(String text) throws InterruptedException {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("text", text);
		Window w = (Window) Executions.createComponents("/admin/raw_text_editor.zul", null, args);
		doModal(w);
		return (String) w.getAttribute("text");
	}

	/** Shows the code of a library entry read-only. Folders and non-libraries show nothing. */
	public static void buildLibraryViewer(Object library) throws InterruptedException {
		// Non-library objects and non-leaf entries return at once, so this can be wired to any
		// tree selection without a type check.
		if (!(library instanceof SurveyorLibrary) || !((SurveyorLibrary) library).isLeaf()) {
			return;
		}
		SurveyorLibrary lib = (SurveyorLibrary) library;
		// Built in code rather than from a zul page; the third argument gives the window a close
		// button.
		final Window w = new Window(lib.getPath(), "normal", true);
		w.setWidth("700px");
		w.setHeight("500px");
		w.setSizable(true);
		Textbox tb = new Textbox(lib.getCode());
		tb.setMultiline(true);
		tb.setReadonly(true);
		tb.setWidth("100%");
		tb.setHeight("100%");
		tb.setStyle("font-family: monospace");
		// The text box becomes the window's only child; the window has no page yet, so doModal
		// attaches it.
		tb.setParent(w);
		doModal(w);
	}

	/**
	 * Opens the group import dialog and imports what it returns. True when something was imported.
	 */
	public static boolean importGroups(Component parent) throws InterruptedException {
		// The outcome is read from the window's attributes after it closes: domains, group results
		// with their options, or nothing.
		Window w = (Window) Executions.createComponents("/admin/manage_groups_import.zul", parent, null);
		doModal(w);
		Groups groups = App.getGroups();

		@SuppressWarnings("unchecked")
		Collection<AnGroup> domains = (Collection<AnGroup>) w.getAttribute("domains");
		// A domain import takes precedence; when "domains" is set, any group results are not
		// looked at.
		if (domains != null) {
			DomainsImporter.addGroupsToSurveyor(groups, domains, (String) w.getAttribute("resolve"));
			logUserAction("import groups", domains.size() + " domains");
			return true;
		}

		GroupResults results = (GroupResults) w.getAttribute("group-results");
		// No results means nothing is changed and false is returned.
		if (results == null) {
			return false;
		}
		boolean overwrite = Boolean.TRUE.equals(w.getAttribute("overwrite"));
		GroupExportImport gei = new GroupExportImport();
		// replace-all deletes every existing group first; the "groups" and "orphans" selections,
		// the overwrite flag and the meta groups are not read on this path.
		if (Boolean.TRUE.equals(w.getAttribute("replace-all"))) {
			groups.deleteAllGroups();
			gei.populateAll(groups, results, true);
		} else {
			boolean replaceChildren = Boolean.TRUE.equals(w.getAttribute("replace-children"));
			@SuppressWarnings("unchecked")
			Collection<AnGroup> topLevel = (Collection<AnGroup>) w.getAttribute("groups");
			@SuppressWarnings("unchecked")
			Collection<AnGroup> orphans = (Collection<AnGroup>) w.getAttribute("orphans");
			if (topLevel != null) {
				// Top-level groups are attached under the root group, while orphans get null as
				// their parent.
				gei.populate(groups, topLevel, groups.getRootGroup(), overwrite, replaceChildren);
			}
			if (orphans != null) {
				gei.populate(groups, orphans, null, overwrite, replaceChildren);
			}
			// Meta groups are imported only on this path, and only when the results hold some.
			if (results.getMetaGroups() != null && !results.getMetaGroups().isEmpty()) {
				new MetaGroupExportImport().importMetaGroups(results.getMetaGroups(), App.getMetaGroups(), overwrite);
			}
		}
		logUserAction("import groups");
		return true;
	}

	// ------------------------------------------------------------------ names and references

	/**
	 * Throws a WrongValueException on the text box when the name is empty or belongs to another
	 * group.
	 */
	public static void checkGroupName(String name, AnGroup group, InputElement tb) {
		// Trimming means " a " is checked as "a", and a blank or null name counts as empty.
		String v = name == null ? "" : name.trim();
		if (v.length() == 0) {
			throw new WrongValueException(tb, "This is a required field");
		}
		// An exact-name match clashes unless it is the group being edited; a null group, for a new
		// one, clashes with any match.
		AnObject existing = App.getGroups().getGroupByName(v);
		if (existing != null && (group == null || !existing.equals(group))) {
			throw new WrongValueException(tb, "A group of that name already exists");
		}
		// A second pass over the groups below the root catches names that differ only in case,
		// such as Sales against an existing sales; the edited group itself is skipped.
		for (AnObject g : App.getGroups().getRootGroup().getDescendants(ObjectType.GROUP, true, false)) {
			if (!g.equals(group) && g.getName().equalsIgnoreCase(v)) {
				throw new WrongValueException(tb, "A group of that name already exists");
			}
		}
	}

	/**
	 * Clears the properties of type propType that name the object in the given views (pick lists
	 * lose the value), and the value in the global pick lists.
	 */
	public static void deleteNamedReferences(final int propType, final Object named,
			Collection<? extends ViewInfo> views) {
		// Matches are gathered per view first and applied afterwards in one call, so no view is
		// changed while processView is still walking it.
		final Map<ViewInfo, Set<PropertyDef>> viewPropMap = new HashMap<ViewInfo, Set<PropertyDef>>();
		for (ViewInfo v : views) {
			UIUtils.processView(v.getCategory(), v, new UIUtils.PropertyHandler() {
				@Override
				public void handle(ViewCategory vc, ViewInfo view, List<Function> funcPath, PropertyDef p) {
					// Only properties of the requested int type are considered.
					if (p.getType() != propType) {
						return;
					}
					Object value = p.getPropertyValue();
					boolean match = false;
					// A pick-list property matches when the object is one of its enum values under
					// any key; any other property must equal the object itself.
					if (p.getMode() == PropertyMode.PICK_LIST && value instanceof PropEnum) {
						match = ((PropEnum) value).getValues().containsValue(named);
					} else if (value != null) {
						match = value.equals(named);
					}
					if (match) {
						Set<PropertyDef> props = viewPropMap.get(view);
						if (props == null) {
							props = new HashSet<PropertyDef>();
							viewPropMap.put(view, props);
						}
						props.add(p);
					}
				}
			});
		}
		// Null as the replacement clears the matches; a non-null return names what could not be
		// changed and is only logged, never thrown.
		String failed = UIUtils.replacePropertyInViewsAndEnums(propType, named, null, viewPropMap);
		if (failed != null) {
			logger.warn("Could not remove references from locked views: " + failed);
		}
	}

	// ------------------------------------------------------------------ inputs and lists

	/** Marks the input as changed by the user once the event (default onChanging) arrives. */
	public static void addChangeModifier(final InputElement input, String eventName) {
		// The default event is onChanging, so the mark appears while typing rather than after
		// leaving the box.
		input.addEventListener(eventName == null ? "onChanging" : eventName, new EventListener<Event>() {
			@Override
			public void onEvent(Event event) throws Exception {
				// setSclass replaces any other sclass of the input, and resetChangeModifier sets
				// it to null, so these inputs keep no sclass of their own.
				input.setSclass(CHANGED_SCLASS);
			}
		});
	}

	/** Clears the changed mark of the inputs. */
	public static void resetChangeModifier(InputElement... inputs) {
		for (InputElement input : inputs) {
			input.setSclass(null);
		}
	}

	/** Selects the first item whose value equals the value; returns it or null. */
	public static Listitem selectItemWithValue(Listbox lb, Object value) {
		// Values are compared with equals and null matches null; the first match wins, and the
		// selection changes only when one is found.
		for (Listitem li : lb.getItems()) {
			Object v = li.getValue();
			if (v == null ? value == null : v.equals(value)) {
				lb.setSelectedItem(li);
				return li;
			}
		}
		return null;
	}

	/** Splits the option attributes of a datasource property into values for other fields and the fields to hide. */
	public static Pair<Map<String, String>, Collection<String>> parseOptions(Map<String, String> attributes) {
		// The values keep their insertion order; the hidden names are sorted and freed of
		// duplicates.
		Map<String, String> values = new LinkedHashMap<String, String>();
		Collection<String> hidden = new TreeSet<String>();
		if (attributes != null) {
			for (Map.Entry<String, String> e : attributes.entrySet()) {
				if ("hide".equals(e.getKey())) {
					// A hide value of " a, b,,a" gives the hidden names a and b; blank pieces are
					// dropped.
					for (String s : e.getValue().split(",")) {
						if (s.trim().length() > 0) {
							hidden.add(s.trim());
						}
					}
				} else {
					values.put(e.getKey(), e.getValue());
				}
			}
		}
		return new Pair<Map<String, String>, Collection<String>>(values, hidden);
	}

	/**
	 * Applies the parsed options of the selected item to the form rows: the rows whose field is
	 * hidden by the option are hidden, the others shown, and fields named by the option get its
	 * value (only empty ones when keepValues is true).
	 */
	@SuppressWarnings("unchecked")
	public static void reactToNewOptionPair(Listitem li, Rows rows, boolean keepValues) {
		// An item whose value is not a Pair, as built by parseOptions, leaves the rows untouched.
		if (li == null || !(li.getValue() instanceof Pair)) {
			return;
		}
		Pair<Map<String, String>, Collection<String>> pair = (Pair<Map<String, String>, Collection<String>>) li.getValue();
		for (Component c : rows.getChildren()) {
			Row row = (Row) c;
			// Each row is taken as label then field; rows with fewer than two children are
			// skipped, and the field's id is the key into both the hidden set and the values.
			if (row.getChildren().size() < 2) {
				continue;
			}
			Component field = row.getChildren().get(1);
			String id = field.getId();
			// Visibility is set on every call, so a row hidden by the previous option shows again
			// when the new option does not hide it.
			row.setVisible(!pair.getSecond().contains(id));
			String value = pair.getFirst().get(id);
			if (value != null && field instanceof Textbox) {
				Textbox tb = (Textbox) field;
				// With keepValues true, a box holding x keeps it and an empty box takes the
				// option's value; with false the value is always replaced.
				if (!keepValues || tb.getValue() == null || tb.getValue().length() == 0) {
					tb.setValue(value);
				}
			} else if (value != null && field instanceof org.zkoss.zul.Intbox) {
				org.zkoss.zul.Intbox ib = (org.zkoss.zul.Intbox) field;
				if (!keepValues || ib.getValue() == null) {
					try {
						// A non-numeric option value leaves the int box as it was and is logged
						// only at debug level.
						ib.setValue(Integer.valueOf(value));
					} catch (NumberFormatException e) {
						logger.debug("Not a number for " + id + ": " + value);
					}
				}
			}
		}
	}

	/** The date of the date box at the time of the time box; null without a date. */
	public static Date combineDate(Datebox db, Timebox tb) {
		Date day = db.getValue();
		if (day == null) {
			return null;
		}
		// Calendar.getInstance() uses the default time zone, so the day and the time of day are
		// split and joined in that zone.
		Calendar cal = Calendar.getInstance();
		cal.setTime(day);
		Date time = tb.getValue();
		// A time of 14:30:15.500 gives the chosen day at 14:30:15.000; without a time the day
		// starts at midnight.
		if (time != null) {
			Calendar t = Calendar.getInstance();
			t.setTime(time);
			cal.set(Calendar.HOUR_OF_DAY, t.get(Calendar.HOUR_OF_DAY));
			cal.set(Calendar.MINUTE, t.get(Calendar.MINUTE));
			cal.set(Calendar.SECOND, t.get(Calendar.SECOND));
		} else {
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
		}
		// Milliseconds are always cleared, so equal day and time inputs give equal dates.
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/** The number of a CSS size such as "800px"; 0 when there is none. */
	public static int sizeStringToNumber(String size) {
		if (size == null) {
			return 0;
		}
		StringBuilder sb = new StringBuilder();
		// Only a leading run of digits, with an optional first minus, is read: " 800px" gives 800,
		// "-12em" gives -12, "50%" gives 50 and "auto" gives 0.
		for (char c : size.trim().toCharArray()) {
			if (Character.isDigit(c) || (c == '-' && sb.length() == 0)) {
				sb.append(c);
			} else {
				break;
			}
		}
		try {
			// A lone "-" or a number beyond int range, such as 99999999999px, fails to parse and
			// gives 0.
			return sb.length() == 0 ? 0 : Integer.parseInt(sb.toString());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// ------------------------------------------------------------------ trees

	/** Opens or closes the item and all items below it. */
	public static void expandAll(Treeitem item, boolean open) {
		// A null item is ignored, so callers may pass a possibly empty selection.
		if (item == null) {
			return;
		}
		item.setOpen(open);
		Treechildren tc = item.getTreechildren();
		if (tc != null) {
			// The child list is copied before the loop, so the walk goes over a fixed snapshot.
			for (Component c : new ArrayList<Component>(tc.getChildren())) {
				if (c instanceof Treeitem) {
					expandAll((Treeitem) c, open);
				}
			}
		}
	}

	/** The check box of the item's first cell, or null. */
	public static Checkbox getCheckboxInTreeitem(Treeitem item) {
		// Only the row's first cell is searched, and only its direct children.
		Treerow tr = item.getTreerow();
		if (tr == null || tr.getFirstChild() == null) {
			return null;
		}
		for (Component c : tr.getFirstChild().getChildren()) {
			if (c instanceof Checkbox) {
				return (Checkbox) c;
			}
		}
		return null;
	}

	/** Sets the check boxes of all items below the item. */
	public static void updateDescendantState(Treeitem item, boolean checked) {
		Treechildren tc = item.getTreechildren();
		if (tc == null) {
			return;
		}
		// Treechildren.getItems() covers all descendant items, not just direct children, so one
		// loop reaches every level; items without a check box are skipped.
		for (Treeitem child : tc.getItems()) {
			Checkbox cb = getCheckboxInTreeitem(child);
			if (cb != null) {
				cb.setChecked(checked);
			}
		}
	}

	/** Renders the tree items of the node and of all nodes below it in the tree's model. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void renderRecursively(Tree tree, Object node) {
		TreeModel model = tree.getModel();
		// Without a model there is nothing to render, and a node the model cannot place, with a
		// null path, is ignored.
		if (model == null) {
			return;
		}
		int[] path = model.getPath(node);
		if (path == null) {
			return;
		}
		renderPath(tree, model, node, path);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void renderPath(Tree tree, TreeModel model, Object node, int[] path) {
		// The empty path is the root node, which has no item of its own, so rendering starts at
		// its children.
		if (path.length > 0) {
			tree.renderItemByPath(path);
		}
		if (model.isLeaf(node)) {
			return;
		}
		int count = model.getChildCount(node);
		// Rendering is depth first and covers every node below, so a large model gets all its
		// items created at once.
		for (int i = 0; i < count; i++) {
			// Each child gets a fresh array: path {2} and child index 0 give {2, 0}, so siblings
			// never share a path.
			int[] childPath = java.util.Arrays.copyOf(path, path.length + 1);
			childPath[path.length] = i;
			renderPath(tree, model, model.getChild(node, i), childPath);
		}
	}

	/** The values of the checked items of the tree (only leaves when leavesOnly). */
	@SuppressWarnings("unchecked")
	public static <T> Collection<T> gatherSelectedNodes(Tree tree, boolean leavesOnly) {
		Collection<T> ret = new ArrayList<T>();
		TreeModel<Object> model = tree.getModel();
		// Only tree items that exist as components are seen; model nodes not yet rendered have
		// none, and renderRecursively creates them.
		for (Treeitem item : tree.getItems()) {
			Checkbox cb = getCheckboxInTreeitem(item);
			if (cb == null || !cb.isChecked()) {
				continue;
			}
			Object value = item.getValue();
			if (leavesOnly) {
				// With a model the model decides what is a leaf; without one, an item is a leaf
				// when it has no Treechildren.
				boolean leaf = model != null ? model.isLeaf(value) : item.getTreechildren() == null;
				if (!leaf) {
					continue;
				}
			}
			// The cast is unchecked, so a wrong T surfaces only when the caller reads an element.
			ret.add((T) value);
		}
		return ret;
	}

	/** The values of the checked leaf items of the tree. */
	public static <T> Collection<T> gatherSelectedLeafNodes(Tree tree) {
		return gatherSelectedNodes(tree, true);
	}

	// ------------------------------------------------------------------ launching views

	/**
	 * The parameters of a launch link: the event data (the link) is a URL whose query names the
	 * category, the view and the inputs. Null when there is none.
	 */
	public static Map<String, String[]> getQueryParamsFromLaunchRequest(Event e) {
		// A forwarded event is unwrapped to its origin, whose data holds the link.
		Event origin = e instanceof ForwardEvent ? ((ForwardEvent) e).getOrigin() : e;
		Object data = origin.getData();
		if (data instanceof Map) {
			// When the map has no such entry, the map itself stays and fails the String test
			// below, so null is returned.
			Object href = ((Map<?, ?>) data).get("");
			data = href != null ? href : data;
		}
		if (!(data instanceof String)) {
			return null;
		}
		String href = (String) data;
		// Without a question mark there is no query, and any fragment after the hash is dropped.
		int q = href.indexOf('?');
		if (q < 0) {
			return null;
		}
		String query = href.substring(q + 1);
		int hash = query.indexOf('#');
		if (hash >= 0) {
			query = query.substring(0, hash);
		}
		Map<String, List<String>> lists = new LinkedHashMap<String, List<String>>();
		// Both & and ; separate pairs: ?category=A&view=B%20C&x=1&x=2#top gives category [A], view
		// [B C] and x [1, 2], and a pair like run with no equals sign maps to an empty string.
		for (String pair : query.split("[&;]")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			try {
				String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
				List<String> l = lists.get(key);
				if (l == null) {
					l = new ArrayList<String>();
					lists.put(key, l);
				}
				l.add(value);
			} catch (UnsupportedEncodingException ex) {
				throw new RuntimeException(ex);
			}
		}
		// Lists become arrays to match the servlet parameter-map shape, with keys in order of
		// first appearance.
		Map<String, String[]> ret = new LinkedHashMap<String, String[]>();
		for (Map.Entry<String, List<String>> en : lists.entrySet()) {
			ret.put(en.getKey(), en.getValue().toArray(new String[0]));
		}
		return ret;
	}

	/**
	 * Looks up the view named by the "category" and "view" parameters and, when the user may see
	 * it, hands it to the action with the other parameters as its inputs, "run" and "maximize".
	 */
	public static void loadRequestedView(Map<String, String[]> queryParams, LaunchAction action)
			throws InterruptedException {
		// Each parameter is reduced to a single value by ServletUtils before any lookup.
		Map<String, String> params = ServletUtils.convertToSingleValueMap(queryParams);
		String categoryName = params.get("category");
		String viewName = params.get("view");
		// A missing category or view name counts as not found, and the message then shows null in
		// its place.
		ViewInfo view = categoryName == null || viewName == null ? null : App.getViews().getView(categoryName, viewName);
		if (view == null) {
			showOpenViewMessage("The view " + categoryName + "/" + viewName + " cannot be found.");
			return;
		}
		// ALL_VIEWS overrides the per-view permission; otherwise one of the roles must permit this
		// exact view.
		if (!isAllowed(Privilege.ALL_VIEWS) && !isPermttedView(categoryName, viewName)) {
			showOpenViewMessage("You do not have access to the view " + categoryName + "/" + viewName + ".");
			return;
		}
		// A viewstore view that is not loaded yet is loaded first, since its required properties
		// are read next.
		if (view.isFromViewstore() && !view.isLoaded()) {
			App.getViews().loadView(view);
		}
		// The copy leaves params intact for the later run and maximize lookups;
		// ?category=A&view=B&run=true&region=E leaves only region=E as an input.
		Map<String, String> inputs = new HashMap<String, String>(params);
		inputs.keySet().removeAll(LAUNCH_PARAMS);
		final Map<String, Object> userInputs = ServletUtils.buildEvalContext(view.getRequiredProperties(), inputs);
		// the view (or the maintenance message) may open a modal box
		runFromEvent(Executions.getCurrent().getDesktop().getFirstPage().getFirstRoot(), "onLoadRequestedView",
				new EventListener<Event>() {
					@Override
					public void onEvent(Event event) throws InterruptedException {
						// The launch runs from the posted event, so loadRequestedView returns
						// before the action is called; run and maximize are true only for the
						// value true in any letter case.
						action.launch(view, categoryName, userInputs, "true".equalsIgnoreCase(params.get("run")),
								"true".equalsIgnoreCase(params.get("maximize")));
					}
				});
	}

	private static void showOpenViewMessage(final String message) {
		// Shown from a posted event on the first root of the first page, the same target the
		// launch uses.
		runFromEvent(Executions.getCurrent().getDesktop().getFirstPage().getFirstRoot(), "onOpenViewMessage",
				new EventListener<Event>() {
					@Override
					public void onEvent(Event event) {
						Messagebox.show(message, "Open View", Messagebox.OK, Messagebox.EXCLAMATION);
					}
				});
	}

	/**
	 * Runs the task from an event posted to the target. A deep link or a window is handled while its
	 * page is still being built, where no modal box may be shown; and a modal box shown while a
	 * window is composed would hold the composing up while the events posted before it run.
	 */
	private static void runFromEvent(final Component target, final String name, final EventListener<Event> task) {
		target.addEventListener(name, new EventListener<Event>() {
			@Override
			public void onEvent(Event event) throws Exception {
				// The listener removes itself before running the task, so each runFromEvent call
				// acts once even if the same event name is posted again.
				target.removeEventListener(name, this);
				task.onEvent(event);
			}
		});
		// postEvent queues the event behind the one being handled, so the task runs later within
		// the same request's event processing.
		Events.postEvent(name, target, null);
	}
}
