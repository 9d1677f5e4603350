/*
 * Builds the ZK administration screen for local users, LDAP users, LDAP groups, roles and the LDAP
 * connection settings. A left tree holds one folder per kind. It is filled once in doAfterCompose
 * and then kept in step by hand after each create, rename, delete or remove. Selecting a node
 * clears the center region and rebuilds it with one of the show methods. Context popups and File
 * menu handlers lead to the same modal dialogs and to the Users and Roles instances. While a role
 * is shown, its category and view checkboxes live in the shared maps checkboxes and
 * catCheckboxMap, which handleEvent patches in place on view and category events until cleanup
 * unregisters the observer.
 */
package com.sl.surveyor.ui;

import com.sl.security.LDAPConfig;
import com.sl.security.Roles;
import com.sl.security.Roles.UserType;
import com.sl.security.UserPrivileges;
import com.sl.security.UserPrivileges.Privilege;
import com.sl.security.Users;
import com.sl.surveyor.App;
import com.sl.surveyor.event.DesktopObserver;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.group.UnavailableAnGroup;
import com.sl.surveyor.report.CategoryEvent;
import com.sl.surveyor.report.ViewEvent;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.ui.view.ManageViewsWindow;
import com.sl.util.Pair;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jdom.JDOMException;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.SuspendNotAllowedException;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.CheckEvent;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.MouseEvent;
import org.zkoss.zul.Borderlayout;
import org.zkoss.zul.Box;
import org.zkoss.zul.Button;
import org.zkoss.zul.Caption;
import org.zkoss.zul.Center;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.East;
import org.zkoss.zul.Groupbox;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.LayoutRegion;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listhead;
import org.zkoss.zul.Listheader;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.ListitemRenderer;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Separator;
import org.zkoss.zul.Space;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Toolbar;
import org.zkoss.zul.Tree;
import org.zkoss.zul.Treecell;
import org.zkoss.zul.Treechildren;
import org.zkoss.zul.Treecol;
import org.zkoss.zul.Treecols;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Treerow;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.West;
import org.zkoss.zul.Window;

/**
 * Fields such as window, self, center, tree and the folder Treeitems are never assigned in this
 * class. doAfterCompose dereferences them right after super.doAfterCompose, so the composer base
 * must have filled them by then.
 */
public class UsersWindow extends SurveyorForwardComposer {

  private static final Logger logger = Logger.getLogger(UsersWindow.class.getName());

  /**
   * Icon paths are shared by the tree item factories and the member list in showRole, so a member
   * shows the same icon as its folder in the tree.
   */
  private static final String ICON_LDAP_GROUP = "/images/User Group 1 16 n p.png";
  private static final String ICON_LOCAL_USER = "/images/User 2 16 n p.png";
  private static final String ICON_ROLE = "/images/Academic Male 16 n p.png";
  private static final String ICON_LDAP_USER = "/images/User 1 16 n p.png";

  /**
   * Limit for user and role names, passed to NameWindow for renames, and the maxlength of most
   * LDAP text boxes. The SSL trust file box allows 100 characters more and the two search query
   * boxes allow 60 more.
   */
  private static final int MAX_NAME_LENGTH = 512;

  private static final long serialVersionUID = 1L;

  /**
   * Ids of the Menupopups appended to self in doAfterCompose. Tree items refer to a popup only by
   * this id through setContext, so each id must match the one set in its create method.
   */
  private static final String POPUP_LOCAL_USER = "localUserPopup";
  private static final String POPUP_LDAP_USER = "ldapUserPopup";
  private static final String POPUP_LDAP_GROUP = "ldapGroupPopup";
  private static final String POPUP_ROLE = "rolePopup";
  private static final String POPUP_USERS_FOLDER = "usersFolderPopup";
  private static final String POPUP_LDAPUSERS_FOLDER = "usersLdapUserPopup";
  private static final String POPUP_LDAPGROUPS_FOLDER = "usersLdapGroupPopup";
  private static final String POPUP_ROLES_FOLDER = "rolesFolderPopup";


  /**
   * Folder nodes of the left tree. The select listener and the File menu delete and rename
   * handlers find a node's kind by comparing it, or its parent item, to these fields by identity.
   */
  private Treeitem localUsersTI;
  private Treeitem ldapUsersTI;
  private Treeitem ldapGroupsTI;
  private Treeitem rolesTI;
  /**
   * Compared only in the select listener, where it opens the LDAP configuration panel; it has no
   * popup and holds no children here.
   */
  private Treeitem ldapTI;

  /**
   * Its selected item is the target of every popup action and of the role panel's Update button,
   * which read the name from tree.getSelectedItem() at click time instead of carrying it along.
   */
  private Tree tree;

  /**
   * Region whose children are cleared and rebuilt by every show method. Inside showRole a local
   * variable of the same name shadows this field.
   */
  private Center center;

  /**
   * Obtained once per window from getInstance. Every create, delete, rename and privilege change
   * on this screen goes through these two objects.
   */
  private Users users = Users.getInstance();
  private Roles roles = Roles.getInstance();

  // Password restrictions
  protected int MAX_PASSWORD_LENGTH = 30;
  /**
   * Bounds checked against the trimmed password in both the new user dialog and the password box
   * of showUser. The length checks run before the character class checks, so "Ab1!" is refused for
   * being shorter than 8 before its classes are looked at.
   */
  protected int MIN_PASSWORD_LENGTH = 8;

  /**
   * Replaced by showRole for the role on screen. Each category maps to the set of its view
   * checkboxes here, and to its own checkbox in catCheckboxMap. The keys are the ViewCategory
   * objects met while building, so code working from event payloads searches the keys by getId
   * instead of calling get.
   */
  Map<ViewCategory, Set<Checkbox>> checkboxes;
  Map<ViewCategory, Checkbox> catCheckboxMap;

  /**
   * Registered for ViewEvent and CategoryEvent at the end of doAfterCompose and removed in
   * cleanup. Each notification it receives goes to handleEvent.
   */
  private DesktopObserver dob;

  /**
   * Category and view tree of the role panel. rootViewTI's children are the category items that
   * findCategoryTreeitem and updateTreeWithNewCategory walk. rootCB is the check-all box that the
   * category and view listeners clear or recompute.
   */
  private Tree viewTree;
  private Treeitem rootViewTI;
  private Checkbox rootCB;

  /**
   * Wires the screen once. It adds the privilege check and appends the popups before any tree item
   * names them. It then fills the four folders from sorted copies and attaches the select listener
   * and the event observer.
   */
  @Override
  public void doAfterCompose(Component comp) throws Exception {
    super.doAfterCompose(comp);

    // Ties the window to the EDIT_USERS privilege through ZKUtils; what a missing privilege leads
    // to is decided there.
    ZKUtils.addPrivilegeCheck(window, UserPrivileges.Privilege.EDIT_USERS);

    center.setAutoscroll(true);

    // Popups go in first because setContext below and in the item factories names them by id.
    self.appendChild(createUserFolderPopup());
    self.appendChild(createLocalUserPopup());

    self.appendChild(addLdapUserFolderPopup());
    self.appendChild(createLdapUserPopup());

    self.appendChild(addLdapGroupFolderPopup());
    self.appendChild(createLdapGroupPopup());

    self.appendChild(createRoleFolderPopup());
    self.appendChild(createRolePopup());


    // TreeSet gives case-sensitive natural String order, so "Zed" is listed before "amy". The same
    // order decides where the insert loops place new items later.
    for (String user : new TreeSet<>(users.getUsers())) {
      createUserTreeitem(user).setParent(localUsersTI.getTreechildren());
    }

    for (String role : new TreeSet<>(roles.getLdapUsers())) {
      createLdapUserTreeitem(role).setParent(ldapUsersTI.getTreechildren());
    }

    for (String role : new TreeSet<>(roles.getLdapGroups())) {
      createLdapGroupTreeitem(role).setParent(ldapGroupsTI.getTreechildren());
    }

    for (String role : new TreeSet<>(roles.getRoles())) {
      // The role this screen hides is skipped, ignoring case, so it never gets a tree item. The
      // create paths add new non-cloned local users and new LDAP entries to it.
      if (role.equalsIgnoreCase("surveyor")) {
        continue;
      }
      createRoleTreeitem(role).setParent(rolesTI.getTreechildren());
    }

    // Dispatches on where the selected item sits. A child of a folder opens its detail panel, with
    // the item label as the key for Users and Roles. A folder opens its list panel. Parent tests
    // come first, and a selection matching no branch changes nothing.
    tree.addEventListener(org.zkoss.zk.ui.event.Events.ON_SELECT, new EventListener() {
      public void onEvent(Event event) throws Exception {
        Treeitem ti = tree.getSelectedItem();
        Treeitem pi = ti.getParentItem();
        if (pi == localUsersTI) {
          showUser(UserType.LOCALUSER, ti.getLabel());
        } else if (pi == ldapUsersTI) {
          showUser(UserType.LDAPUSER, ti.getLabel());
        } else if (pi == ldapGroupsTI) {
          showUser(UserType.LDAPGROUP, ti.getLabel());
        } else if (pi == rolesTI) {
          showRole(ti.getLabel());
        } else if (ti == localUsersTI) {
          showLocalUsers();
        } else if (ti == ldapUsersTI) {
          showLdapUsers();
        } else if (ti == ldapGroupsTI) {
          showLdapGroups();
        } else if (ti == ldapTI) {
          showLdap();
        } else if (ti == rolesTI) {
          showRoles();
        }
      }
    });

    // The folders get their "new/add" popups. Child items get theirs from the factory methods.
    localUsersTI.setContext(POPUP_USERS_FOLDER);
    ldapUsersTI.setContext(POPUP_LDAPUSERS_FOLDER);
    ldapGroupsTI.setContext(POPUP_LDAPGROUPS_FOLDER);
    rolesTI.setContext(POPUP_ROLES_FOLDER);

    // Casts every notification to the app's event type. Only ViewEvent and CategoryEvent are
    // subscribed below, and handleEvent tells the two apart with instanceof.
    dob = new DesktopObserver(comp.getDesktop(), new Observer() {
      @Override
      public void update(Observable o, Object event) {
        handleEvent((com.sl.surveyor.event.Event<?>) event);
      }
    });
    Events.addEventListener(ViewEvent.class, dob);
    Events.addEventListener(CategoryEvent.class, dob);
  }

  /**
   * The label set here is also the name passed to Roles by the popup handlers, so a rename must
   * update the label or later actions will use the old name.
   */
  private Treeitem createRoleTreeitem(String role) {
    Treeitem ti = new Treeitem(role);
    ti.setContext(POPUP_ROLE);
    ti.setImage(ICON_ROLE);
    return ti;
  }

  /**
   * Local user items get the popup offering Rename, Clone and Delete.
   */
  private Treeitem createUserTreeitem(String user) {
    Treeitem ti = new Treeitem(user);
    ti.setImage(ICON_LOCAL_USER);
    ti.setContext(POPUP_LOCAL_USER);
    return ti;
  }

  /**
   * LDAP user items get a popup whose only action is Remove.
   */
  private Treeitem createLdapUserTreeitem(String user) {
    Treeitem ti = new Treeitem(user);
    ti.setImage(ICON_LDAP_USER);
    ti.setContext(POPUP_LDAP_USER);
    return ti;
  }

  /**
   * LDAP group items get a popup with Rename and Remove.
   */
  private Treeitem createLdapGroupTreeitem(String user) {
    Treeitem ti = new Treeitem(user);
    ti.setImage(ICON_LDAP_GROUP);
    ti.setContext(POPUP_LDAP_GROUP);
    return ti;
  }

  /**
   * Builds the local user popup. Each action takes its target from tree.getSelectedItem() at click
   * time, not from the item the menu was opened on.
   */
  private Component createLocalUserPopup() {
    Menupopup ret = new Menupopup();
    ret.setId(POPUP_LOCAL_USER);

    Menuitem mi = new Menuitem("Rename");
    mi.setParent(ret);
    mi.addEventListener(org.zkoss.zk.ui.event.Events.ON_CLICK, new EventListener() {
      @Override
      public void onEvent(Event event) throws UiException, InterruptedException {
        renameUser();
      }
    });

    // Clone passes the selected name as the template. addUserToRole then copies its options and
    // role memberships to the new user.
    mi = new Menuitem("Clone");
    mi.setParent(ret);
    mi.addEventListener(org.zkoss.zk.ui.event.Events.ON_CLICK, new EventListener() {
      @Override
      public void onEvent(Event event) throws UiException, JDOMException, InterruptedException {
        String currentName = tree.getSelectedItem().getLabel();
        newLocalUserClicked(true, currentName);
      }
    });

    mi = new Menuitem("Delete");
    mi.setParent(ret);
    mi.addEventListener(org.zkoss.zk.ui.event.Events.ON_CLICK, new EventListener() {
      @Override
      public void onEvent(Event event) throws UiException, JDOMException, InterruptedException {
        deleteLocalUser();
      }
    });

    return ret;
  }

  /**
   * Removing an LDAP user only withdraws it from this application's roles and options. Nothing is
   * written to the directory from here.
   */
  private Component createLdapUserPopup() {
    Menupopup ret = new Menupopup();
    ret.setId(POPUP_LDAP_USER);

    Menuitem mi = new Menuitem("Remove");
    mi.setParent(ret);
    mi.addEventListener(org.zkoss.zk.ui.event.Events.ON_CLICK, new EventListener() {
      @Override
      public void onEvent(Event event) throws UiException, JDOMException, InterruptedException {
        removeLdapUser();
      }
    });

    return ret;
  }

  /**
   * LDAP groups can be renamed here. The File menu rename handler does not cover them, so this
   * popup is the only route.
   */
  private Component createLdapGroupPopup() {
    Menupopup ret = new Menupopup();
    ret.setId(POPUP_LDAP_GROUP);

    Menuitem mi = new Menuitem("Rename");
    mi.setParent(ret);
    mi.addEventListener(org.zkoss.zk.ui.event.Events.ON_CLICK, new EventListener() {
      @Override
      public void onEvent(Event event) throws UiException, InterruptedException {
        renameLdapGroup();
      }
    });

    mi = new Menuitem("Remove");
    mi.setParent(ret);
    mi.addEventListener(org.zkoss.zk.ui.event.Events.ON_CLICK, new EventListener() {
      @Override
      public void onEvent(Event event) throws UiException, InterruptedException {
        removeLdapGroup();
      }
    });

    return ret;
  }

  private Component createRolePopup() {
    Menupopup ret = new Menupopup();
    ret.setId(POPUP_ROLE);

    Menuitem mi = new Menuitem("Rename");
    mi.setParent(ret);
    mi.addEventListener(org.zkoss.zk.ui.event.Events.ON_CLICK, new EventListener() {
      @Override
      public void onEvent(Event event) throws UiException, InterruptedException {
        renameRole();
      }
    });

    // The superadmin check here ignores case. A new role cloned from any other role copies that
    // role's privilege set and view privileges, as done in addPrivToRole.
    mi = new Menuitem("Clone");
    mi.setParent(ret);
    mi.addEventListener(org.zkoss.zk.ui.event.Events.ON_CLICK, new EventListener() {
      @Override
      public void onEvent(Event event) throws UiException, JDOMException, InterruptedException {
        String currentName = tree.getSelectedItem().getLabel();
        if (currentName.equalsIgnoreCase("superadmin")) {
          Messagebox.show("The superadmin role cannot be cloned.");
        } else {
          newRoleClicked(true, currentName);
        }
      }
    });

    mi = new Menuitem("Delete");
    mi.setParent(ret);
    mi.addEventListener(org.zkoss.zk.ui.event.Events.ON_CLICK, new EventListener() {
      @Override
      public void onEvent(Event event) throws UiException, JDOMException, InterruptedException {
        deleteRole();
      }
    });

    return ret;
  }

  /**
   * The folder popups below start a new entry with no template, which gives the default roles or
   * default privileges.
   */
  private Component createUserFolderPopup() {
    Menupopup ret = new Menupopup();
    ret.setId(POPUP_USERS_FOLDER);

    Menuitem mi = new Menuitem("New Local User");
    mi.setParent(ret);
    mi.addEventListener(org.zkoss.zk.ui.event.Events.ON_CLICK, new EventListener() {
      @Override
      public void onEvent(Event event) throws SuspendNotAllowedException, InterruptedException {
        newLocalUserClicked(false, null);
      }
    });

    return ret;
  }

  /**
   * Both LDAP add popups open the same picker. The type argument decides whether it returns users
   * or groups, and which tree folder gets the new items.
   */
  private Component addLdapUserFolderPopup() {
    Menupopup ret = new Menupopup();
    ret.setId(POPUP_LDAPUSERS_FOLDER);

    Menuitem mi = new Menuitem("Add LDAP User");
    mi.setParent(ret);
    mi.addEventListener(org.zkoss.zk.ui.event.Events.ON_CLICK, new EventListener() {
      @Override
      public void onEvent(Event event) throws SuspendNotAllowedException, InterruptedException {
        addLdapUserClicked(UserType.LDAPUSER);
      }
    });

    return ret;

  }

  private Component addLdapGroupFolderPopup() {

    Menupopup ret = new Menupopup();
    ret.setId(POPUP_LDAPGROUPS_FOLDER);

    Menuitem mi = new Menuitem("Add LDAP Group");
    mi.setParent(ret);
    mi.addEventListener(org.zkoss.zk.ui.event.Events.ON_CLICK, new EventListener() {
      @Override
      public void onEvent(Event event) throws SuspendNotAllowedException, InterruptedException {
        addLdapUserClicked(UserType.LDAPGROUP);
      }
    });

    return ret;

  }


  private Component createRoleFolderPopup() {
    Menupopup ret = new Menupopup();
    ret.setId(POPUP_ROLES_FOLDER);

    Menuitem mi = new Menuitem("New Role");
    mi.setParent(ret);
    mi.addEventListener(org.zkoss.zk.ui.event.Events.ON_CLICK, new EventListener() {
      @Override
      public void onEvent(Event event) throws SuspendNotAllowedException, InterruptedException {
        newRoleClicked(false, null);
      }
    });

    return ret;
  }


  /**
   * Rebuilds the local users panel from the current Users data. Its buttons call it again after
   * each change so the list picks up new or deleted names; this also drops the selection.
   */
  protected void showLocalUsers() {
    center.getChildren().clear();

    Vbox vb = new Vbox();
    vb.setHflex("true");
    vb.setParent(center);

    Toolbar toolbar = new Toolbar();
    toolbar.setHflex("true");
    Label toolbarLabel = new Label("Local Users");
    toolbarLabel.setParent(toolbar);
    toolbar.setParent(vb);

    Hbox hb = new Hbox();
    hb.setParent(vb);

    Vbox usersVB = new Vbox();
    usersVB.setParent(hb);
    usersVB.setStyle("margin:4px");

    new Label("User:").setParent(usersVB);
    final Listbox usersLB = new Listbox();
    usersLB.setMultiple(true);
    usersLB.setHeight("150px");
    usersLB.setWidth("200px");
    usersLB.setParent(usersVB);

    for (String user : new TreeSet<>(users.getUsers())) {
      new Listitem(user).setParent(usersLB);
    }

    Vbox rolesVB = new Vbox();
    rolesVB.setStyle("margin:4px");
    new Label("Belongs to Roles:").setParent(rolesVB);
    final Listbox rolesLB = new Listbox();
    rolesLB.setMultiple(true);
    rolesLB.setHeight("150px");
    rolesLB.setWidth("200px");
    rolesLB.setParent(rolesVB);
    rolesVB.setParent(hb);

    // The roles list shows memberships only while exactly one user is selected. Selecting none or
    // several just clears it.
    usersLB.addEventListener(org.zkoss.zk.ui.event.Events.ON_SELECT, new EventListener() {
      @Override
      public void onEvent(Event event) throws Exception {
        rolesLB.getItems().clear();

        if (usersLB.getSelectedItems().size() != 1) {
          return;
        }

        Collection<String> userRoles =
            new TreeSet<>(roles.getRolesByUser(UserType.LOCALUSER, usersLB.getSelectedItem().getLabel()));

        for (String role : userRoles) {
          // The hidden role is filtered here with an exact-case compare before the sorted roles
          // are listed.
          if (!role.equals("surveyor")) {
            new Listitem(role).setParent(rolesLB);
          }
        }
      }

    });

    Hbox buttonHB = new Hbox();
    buttonHB.setParent(usersVB);

    Button newUserB = new Button("Create");
    newUserB.setWidth("60px");
    newUserB.setParent(buttonHB);
    // newLocalUserClicked returns once its dialog has closed. addUserToRole has already inserted
    // the tree item, so only this panel needs redrawing.
    newUserB.addEventListener(org.zkoss.zk.ui.event.Events.ON_CLICK, new EventListener() {
      @Override
      public void onEvent(Event event) throws Exception {
        newLocalUserClicked(false, null);
        showLocalUsers();
      }
    });

    Button deleteUserB = new Button("Delete");
    deleteUserB.setWidth("60px");
    deleteUserB.setParent(buttonHB);
    // Copies the selected labels into a set before changing anything. If "sa" is among them the
    // whole batch is refused: selecting "sa" and "bob" deletes neither. Otherwise it confirms,
    // deletes each user, prunes the tree and redraws.
    deleteUserB.addEventListener(org.zkoss.zk.ui.event.Events.ON_CLICK, new EventListener() {
      @Override
      public void onEvent(Event event) throws Exception {
        Set<Listitem> selItems = new HashSet<>(usersLB.getSelectedItems());
        Set<String> usersToDelete = new HashSet<>();
        for (Listitem li : selItems) {
          usersToDelete.add(li.getLabel());
        }

        if (usersToDelete.isEmpty()) {
          return;
        }


        if (usersToDelete.contains("sa")) {
          Messagebox.show("The local user 'sa' cannot be deleted.");
          return;
        }

        int response = Messagebox.show("This will permanently delete the local users: " + usersToDelete + " Are you sure?",
            "Delete Users", Messagebox.YES | Messagebox.NO, "z-messagebox-icon z-messagebox-question");
        if (response != Messagebox.YES) {
          return;
        }

        // An exception from deleteUser leaves the listener and ends the loop. Users not yet
        // reached, and the tree, stay as they were.
        for (String user : usersToDelete) {
          users.deleteUser(user);
          ZKUtils.logUserAction("delete user", user);
        }

        deleteFromTree(UserType.LOCALUSER, usersToDelete);


        showLocalUsers();
      }


    });

  }

  /**
   * Picks the folder by type; any type other than a local or LDAP user is treated as a group.
   * Matching children are detached, compared ignoring case, so removing "Bob" also removes an item
   * labelled "bob". Iterating a HashSet copy lets items be detached during the loop.
   */
  private void deleteFromTree(UserType type, Collection<String> usersToDelete) {
    Treechildren par = null;
    if (type == UserType.LOCALUSER) {
      par = localUsersTI.getTreechildren();
    } else if (type == UserType.LDAPUSER) {
      par = ldapUsersTI.getTreechildren();
    } else { // group
      par = ldapGroupsTI.getTreechildren();
    }

    for (Treeitem ti : new HashSet<>(par.getItems())) {
      if (contains(usersToDelete, ti.getLabel())) {
        ti.setParent(null);
      }
    }
  }

  /**
   * Same layout as the local users panel, but the names come from roles.getLdapUsers and the lists
   * are taller.
   */
  protected void showLdapUsers() {
    center.getChildren().clear();

    Vbox vb = new Vbox();
    vb.setHflex("true");
    vb.setParent(center);

    Toolbar toolbar = new Toolbar();
    toolbar.setHflex("true");
    Label toolbarLabel = new Label("LDAP Users");
    toolbarLabel.setParent(toolbar);
    toolbarLabel.setHflex("true");
    toolbar.setParent(vb);

    Hbox hb = new Hbox();
    hb.setParent(vb);

    Vbox usersVB = new Vbox();
    usersVB.setParent(hb);
    usersVB.setStyle("margin:4px");

    new Label("User:").setParent(usersVB);
    final Listbox usersLB = new Listbox();
    usersLB.setMultiple(true);
    usersLB.setHeight("250px");
    usersLB.setWidth("200px");
    usersLB.setParent(usersVB);

    for (String user : new TreeSet<>(roles.getLdapUsers())) {
      new Listitem(user).setParent(usersLB);
    }

    Vbox rolesVB = new Vbox();
    rolesVB.setStyle("margin:4px");
    new Label("Belongs to Roles:").setParent(rolesVB);
    final Listbox rolesLB = new Listbox();
    rolesLB.setMultiple(true);
    rolesLB.setHeight("250px");
    rolesLB.setWidth("200px");
    rolesLB.setParent(rolesVB);
    rolesVB.setParent(hb);

    usersLB.addEventListener(org.zkoss.zk.ui.event.Events.ON_SELECT, new EventListener() {
      @Override
      public void onEvent(Event event) throws Exception {
        rolesLB.getItems().clear();

        if (usersLB.getSelectedItems().size() != 1) {
          return;
        }

        Collection<String> userRoles =
            new TreeSet<>(roles.getRolesByUser(UserType.LDAPUSER, usersLB.getSelectedItem().getLabel()));

        for (String role : userRoles) {
          if (!role.equals("surveyor")) {
            new Listitem(role).setParent(rolesLB);
          }
        }

      }
    });

    Hbox buttonHB = new Hbox();
    buttonHB.setParent(usersVB);

    Button addUserB = new Button("Add");
    addUserB.setWidth("60px");
    addUserB.setParent(buttonHB);
    // addLdapUserClicked redraws this panel itself when it finishes, so this listener does not
    // call showLdapUsers.
    addUserB.addEventListener(org.zkoss.zk.ui.event.Events.ON_CLICK, new EventListener() {
      @Override
      public void onEvent(Event event) throws Exception {
        addLdapUserClicked(UserType.LDAPUSER);
      }
    });

    Button removeB = new Button("Remove");
    removeB.setWidth("60px");
    removeB.setParent(buttonHB);
    removeB.addEventListener(org.zkoss.zk.ui.event.Events.ON_CLICK, new EventListener() {
      @Override
      public void onEvent(Event event) throws Exception {
        // With nothing selected, the error box is shown and the loops below run over an empty set
        // before the panel is redrawn.
        Set<Listitem> selItems = new HashSet<>(usersLB.getSelectedItems());
        if (selItems.isEmpty()) {
          Messagebox.show("Select a user to remove", "Error", Messagebox.OK, "z-messagebox-icon z-messagebox-error");
        }

        Set<String> usersToDelete = new HashSet<>();
        for (Listitem li : selItems) {
          usersToDelete.add(li.getLabel());
        }

        // This panel only drops role memberships. The tree popup's removeLdapUser also removes the
        // stored options for the lower-cased name.
        for (String user : usersToDelete) {
          roles.removeUserFromAllRoles(UserType.LDAPUSER, user);
          ZKUtils.logUserAction("remove Ldap user", user + " will be removed from Surveyor Access");
        }

        deleteFromTree(UserType.LDAPUSER, usersToDelete);

        showLdapUsers();
      }


    });

  }

  /**
   * Group list panel. Besides the roles list, the toolbar label shows the selected group's DN path
   * when Roles knows one.
   */
  protected void showLdapGroups() {
    center.getChildren().clear();

    Vbox vb = new Vbox();
    vb.setWidth("100%");
    vb.setParent(center);

    Toolbar toolbar = new Toolbar();
    toolbar.setHflex("true");
    Label toolbarLabel = new Label("LDAP Groups");
    toolbarLabel.setParent(toolbar);
    toolbar.setParent(vb);

    Hbox hb = new Hbox();
    hb.setParent(vb);

    Vbox groupsVB = new Vbox();
    groupsVB.setParent(hb);
    groupsVB.setStyle("margin:4px");

    new Label("Group:").setParent(groupsVB);
    final Listbox groupsLB = new Listbox();
    groupsLB.setMultiple(true);
    groupsLB.setHeight("250px");
    groupsLB.setWidth("230px");
    groupsLB.setParent(groupsVB);

    for (String group : new TreeSet<>(roles.getLdapGroups())) {
      new Listitem(group).setParent(groupsLB);
    }

    Vbox rolesVB = new Vbox();
    rolesVB.setStyle("margin:4px");
    new Label("Belongs to Roles:").setParent(rolesVB);
    final Listbox rolesLB = new Listbox();
    rolesLB.setMultiple(true);
    rolesLB.setHeight("250px");
    rolesLB.setWidth("180px");
    rolesLB.setParent(rolesVB);
    rolesVB.setParent(hb);

    groupsLB.addEventListener(org.zkoss.zk.ui.event.Events.ON_SELECT, new EventListener() {
      @Override
      public void onEvent(Event event) throws Exception {
        rolesLB.getItems().clear();

        if (groupsLB.getSelectedItems().size() != 1) {
          // With zero or several groups selected, the toolbar goes back to its plain title.
          toolbarLabel.setValue("LDAP Groups");
          return;
        }

        Collection<String> userRoles =
            new TreeSet<>(roles.getRolesByUser(UserType.LDAPGROUP, groupsLB.getSelectedItem().getLabel()));

        for (String role : userRoles) {
          new Listitem(role).setParent(rolesLB);

        }

        // The label changes only when a DN path exists. Otherwise the label set for the previous
        // single selection stays.
        String dnPath = roles.getLdapGroupDnPath(groupsLB.getSelectedItem().getLabel());
        if (dnPath != null) {
          toolbarLabel.setValue("Group : " + groupsLB.getSelectedItem().getLabel() + " : " + dnPath);
        }

      }
    });

    Hbox buttonHB = new Hbox();
    buttonHB.setParent(groupsVB);

    Button addUserB = new Button("Add");
    addUserB.setWidth("60px");
    addUserB.setParent(buttonHB);
    addUserB.addEventListener(org.zkoss.zk.ui.event.Events.ON_CLICK, new EventListener() {
      @Override
      public void onEvent(Event event) throws Exception {
        addLdapUserClicked(UserType.LDAPGROUP);
      }
    });

    Button removeB = new Button("Remove");
    removeB.setWidth("60px");
    removeB.setParent(buttonHB);
    removeB.addEventListener(org.zkoss.zk.ui.event.Events.ON_CLICK, new EventListener() {
      @Override
      public void onEvent(Event event) throws Exception {
        Set<Listitem> selItems = new HashSet<>(groupsLB.getSelectedItems());
        if (selItems.isEmpty()) {
          Messagebox.show("Select a group to remove", "Error", Messagebox.OK, "z-messagebox-icon z-messagebox-error");
        }

        Set<String> groupsToDelete = new HashSet<>();
        for (Listitem li : selItems) {
          groupsToDelete.add(li.getLabel());
        }

        for (String group : groupsToDelete) {
          roles.removeUserFromAllRoles(UserType.LDAPGROUP, group);
          ZKUtils.logUserAction("remove Ldap group", group + "will be removed from Surveyor Access");
        }

        deleteFromTree(UserType.LDAPGROUP, groupsToDelete);

        showLdapGroups();
      }


    });

  }


  /**
   * Loads LDAPConfig into local strings with defaults, builds the form, and wires Update and
   * Reset. Update tests a connection with the form values before writing any changed field back.
   */
  protected void showLdap() {
    center.getChildren().clear();

    String enabled = "false";
    String descriptiveLogin = "false";
    String hostStr = "";
    String portStr = "";
    String baseStr = "";
    String userStr = "";
    String ufStr = "";
    String userSearchStr = "";
    String groupSearchStr = "";
    String sslStr = "false";
    String sslTrustFile = "";
    String sslTrustPassword = "";

    // When getInstance returns null, every field keeps its default: unchecked boxes and empty
    // text, except the search queries, which get built-in defaults below.
    LDAPConfig lc = LDAPConfig.getInstance();
    if (lc != null) {
      if (lc.isEnabled()) {
        enabled = "true";
      }

      if (lc.isDescriptiveLogin()) {
        descriptiveLogin = "true";
      }

      hostStr = lc.getHost();
      portStr = lc.getPort();
      baseStr = lc.getBase();
      userStr = lc.getBind_Principal();
      ufStr = lc.getUser_Filter();
      userSearchStr = lc.getUserSearch();
      groupSearchStr = lc.getGroupSearch();

      // The SSL values replace the defaults only when non-null and non-empty, so an empty stored
      // SSL flag reads as "false".
      if (lc.getUse_SSL() != null && lc.getUse_SSL().length() > 0) {
        sslStr = lc.getUse_SSL();
      }
      if (lc.getSSLTrustFile() != null && lc.getSSLTrustFile().length() > 0) {
        sslTrustFile = lc.getSSLTrustFile();
      }
      if (lc.getSSLTrustPassword() != null && lc.getSSLTrustPassword().length() > 0) {
        sslTrustPassword = lc.getSSLTrustPassword();
      }
    }

    Vbox vb = new Vbox();
    vb.setHflex("true");
    vb.setParent(center);

    Toolbar toolbar = new Toolbar();
    toolbar.setHflex("true");
    Label toolbarLabel = new Label("LDAP Configuration");
    toolbarLabel.setParent(toolbar);
    toolbar.setParent(vb);


    Hbox hb = new Hbox();
    hb.setHflex("true");
    hb.setParent(vb);

    Checkbox enabledCB = new Checkbox();
    enabledCB.setLabel("Enabled");
    enabledCB.setParent(hb);
    if (enabled.equals("true")) {
      enabledCB.setChecked(true);
    } else {
      enabledCB.setChecked(false);
    }

    new Separator().setParent(vb);

    Groupbox gb = new Groupbox();
    gb.setParent(vb);
    gb.setStyle("margin:4px");
    new Caption("Connection ").setParent(gb);

    Label hostL = new Label("Host: ");
    hostL.setTooltiptext("LDAP Host URL");
    hostL.setParent(gb);
    final Textbox hostTB = new Textbox("");
    hostTB.setWidth("200px");
    hostTB.setMaxlength(MAX_NAME_LENGTH);
    hostTB.setParent(gb);
    if (hostStr != null && hostStr.length() > 0) {
      hostTB.setText(hostStr);
    }

    Label portL = new Label(" Port: ");
    portL
        .setTooltiptext("Typical LDAP port number is 389 or 10389 for non-SSL connection. For SSL connection, 636 or 10636.");
    portL.setParent(gb);
    final Textbox portTB = new Textbox("");
    portTB.setWidth("50px");
    // Five characters hold any TCP port up to 65535.
    portTB.setMaxlength(5);
    portTB.setParent(gb);
    if (portStr != null && portStr.length() > 0) {
      portTB.setText(portStr);
    }

    new Separator().setParent(gb);
    Hbox baseHB = new Hbox();
    baseHB.setParent(gb);
    Label baseL = new Label("Base:");
    baseL.setTooltiptext("Search base - the starting point for the search in the directory tree");
    baseL.setParent(baseHB);
    final Textbox baseTB = new Textbox("");
    baseTB.setWidth("290px");
    baseTB.setMaxlength(MAX_NAME_LENGTH);
    baseTB.setParent(baseHB);
    if (baseStr != null && baseStr.length() > 0) {
      baseTB.setText(baseStr);
    }

    new Separator().setParent(gb);
    final Checkbox sslCB = new Checkbox();
    sslCB.setLabel("Use SSL connection");
    sslCB.setParent(gb);
    if (sslStr.equals("true")) {
      sslCB.setChecked(true);
    } else {
      sslCB.setChecked(false);
    }

    new Separator().setParent(gb);
    final Hbox sslHB = new Hbox();
    sslHB.setParent(gb);
    Label sslTrustFileL = new Label("SSL Trust File:");
    sslTrustFileL.setTooltiptext("SSL keystore or certificate file name.");
    sslTrustFileL.setParent(sslHB);
    final Textbox sslFileTB = new Textbox("");
    sslFileTB.setWidth("290px");
    sslFileTB.setMaxlength(MAX_NAME_LENGTH + 100);
    sslFileTB.setParent(sslHB);
    if (sslTrustFile != null && sslTrustFile.length() > 0) {
      sslFileTB.setText(sslTrustFile);
    }

    new Separator().setParent(gb);
    Hbox sslPassHB = new Hbox();
    sslPassHB.setParent(gb);
    new Label("SSL Trust Password:").setParent(sslPassHB);
    final Textbox sslPassTB = new Textbox("");
    sslPassTB.setWidth("290px");
    sslPassTB.setMaxlength(MAX_NAME_LENGTH);
    sslPassTB.setParent(sslPassHB);
    sslPassTB.setType("password");
    if (sslTrustPassword != null && sslTrustPassword.length() > 0) {
      sslPassTB.setText(sslTrustPassword);
    }

    // Sets the starting visibility of the SSL file and password rows from the stored flag. The
    // listener repeats this on every toggle.
    setVisualForSSL(sslCB, sslHB, sslPassHB);
    sslCB.addEventListener(org.zkoss.zk.ui.event.Events.ON_CHECK, new EventListener() {
      @Override
      public void onEvent(Event event) throws Exception {
        setVisualForSSL(sslCB, sslHB, sslPassHB);
      }
    });

    new Separator().setParent(vb);

    gb = new Groupbox();
    gb.setParent(vb);
    gb.setStyle("margin:4px");
    new Caption("Account ").setParent(gb);

    Label userNameL = new Label("Username: ");
    userNameL.setTooltiptext("Bind DN - the user on the LDAP server permitted to search the LDAP directory.");
    userNameL.setParent(gb);
    final Textbox userTB = new Textbox("");
    userTB.setWidth("260px");
    userTB.setMaxlength(MAX_NAME_LENGTH);
    userTB.setParent(gb);
    if (userStr != null && userStr.length() > 0) {
      userTB.setText(userStr);
    }

    new Separator().setParent(gb);
    Hbox passHB = new Hbox();
    passHB.setParent(gb);
    Label bindPasswordL = new Label("Password:");
    bindPasswordL.setTooltiptext("Bind DN password");
    bindPasswordL.setParent(passHB);
    // The bind password box is never prefilled. Leaving it empty keeps the stored credential, as
    // the Update handler substitutes it.
    final Textbox passTB = new Textbox("");
    passTB.setWidth("260px");
    passTB.setMaxlength(MAX_NAME_LENGTH);
    passTB.setParent(passHB);
    passTB.setType("password");

    new Separator().setParent(vb);
    gb = new Groupbox();
    gb.setParent(vb);
    gb.setStyle("margin:4px");
    new Caption("Authentication ").setParent(gb);

    Label authAttrL = new Label("Auth Attribute: ");
    authAttrL.setParent(gb);
    authAttrL.setTooltiptext("The user id to use at the login. Example, \"uid\" or \"cn\"");
    final Textbox userFilterTB = new Textbox("");
    userFilterTB.setWidth("200px");
    userFilterTB.setMaxlength(MAX_NAME_LENGTH);
    userFilterTB.setParent(gb);
    if (ufStr != null && ufStr.length() > 0) {
      userFilterTB.setText(ufStr);
    }

    new Separator().setParent(vb);

    gb = new Groupbox();
    gb.setParent(vb);
    gb.setStyle("margin:4px");
    new Caption("Default LDAP Search Queries").setParent(gb);
    new Label(" User  Search        : ").setParent(gb);

    // The default user query is built from the auth attribute read at build time, with "CN" when
    // it is empty. For "uid" this gives "(|(objectCategory=person)(objectCategory=user)(uid=*))".
    // Editing the attribute box later does not rebuild it.
    String defaultUserFilter = "CN";
    if (userFilterTB.getValue().length() > 0) {
      defaultUserFilter = userFilterTB.getValue().trim();
    }

    String deafultUserStr = "(|(objectCategory=person)(objectCategory=user)(" + defaultUserFilter + "=*))";
    final Textbox userSearchTB = new Textbox("");
    userSearchTB.setWidth("400px");
    userSearchTB.setMaxlength(MAX_NAME_LENGTH + 60);
    userSearchTB.setParent(gb);
    // A stored user search query takes the place of the default; the group query below follows the
    // same rule.
    if (userSearchStr != null && userSearchStr.length() > 0) {
      userSearchTB.setText(userSearchStr);
    } else {
      userSearchTB.setText(deafultUserStr);
    }

    new Separator().setParent(gb);
    Hbox groupHB = new Hbox();
    groupHB.setParent(gb);
    new Label("Group Search:").setParent(groupHB);
    String deafultGroupStr = "(|(objectCategory=group)(objectClass=OrganizationalUnit))";
    final Textbox groupTB = new Textbox("");
    groupTB.setWidth("395px");
    groupTB.setMaxlength(MAX_NAME_LENGTH + 60);
    groupTB.setParent(groupHB);
    if (groupSearchStr != null && groupSearchStr.length() > 0) {
      groupTB.setText(groupSearchStr);
    } else {
      groupTB.setText(deafultGroupStr);
    }

    new Separator().setParent(vb);
    gb = new Groupbox();
    gb.setParent(vb);
    gb.setStyle("margin:4px");
    new Caption("Descriptive Login Errors ").setParent(gb);

    Hbox hbDescriptiveLog = new Hbox();
    hbDescriptiveLog.setHflex("true");
    hbDescriptiveLog.setParent(vb);

    final Checkbox descriptiveLoginCB = new Checkbox();
    descriptiveLoginCB.setLabel("Show errors");
    descriptiveLoginCB.setParent(gb);
    if (descriptiveLogin.equals("true")) {
      descriptiveLoginCB.setChecked(true);
    } else {
      descriptiveLoginCB.setChecked(false);
    }

    Hbox buttonHB = new Hbox();
    buttonHB.setParent(vb);
    buttonHB.setStyle("margin:4px");

    Button updateB = new Button("Update");
    updateB.setWidth("60px");
    updateB.setParent(buttonHB);
    // The enabled and descriptive-login flags are written at once, before the connection test, so
    // they change even if the test fails. The trust store system properties are set next so the
    // test sees them. Host, port, base, account and query fields are written only after
    // getTestLDAPInfo returns without throwing.
    updateB.addEventListener(org.zkoss.zk.ui.event.Events.ON_CLICK, new EventListener() {
      @Override
      public void onEvent(Event event) throws Exception {
        if (enabledCB.isChecked() && !lc.isEnabled()) {
          lc.setEnabled(true);
        } else if (!enabledCB.isChecked() && lc.isEnabled()) {
          lc.setEnabled(false);
        }

        if (descriptiveLoginCB.isChecked() && !lc.isDescriptiveLogin()) {
          lc.setDescriptiveLogin(true);
        } else if (!descriptiveLoginCB.isChecked() && lc.isDescriptiveLogin()) {
          lc.setDescriptiveLogin(false);
        }

        String ssl = "false";
        boolean useNaiveManager = false;
        String ho = hostTB.getValue().trim();
        String po = portTB.getValue().trim();
        String ba = baseTB.getValue().trim();
        String userStr = userTB.getValue().trim();
        String passStr = passTB.getValue().trim();
        String ufStr = userFilterTB.getValue().trim();
        String userFindStr = userSearchTB.getValue().trim();
        String groupFindStr = groupTB.getValue().trim();
        String ldapProtocol = "ldap";
        String sslFile = "";
        String sslPassword = "";

        // SSL switches the URL scheme to ldaps and reads the trust file and password, trimmed,
        // from the form.
        if (sslCB.isChecked()) {
          ldapProtocol = "ldaps";
          ssl = "true";
          sslFile = sslFileTB.getValue().trim();
          sslPassword = sslPassTB.getValue().trim();
          if (sslFile.isEmpty()) {
            useNaiveManager = false;
            // These are JVM-wide system properties, so changes here apply to the whole process.
            // SSL with an empty trust file uses the JVM default trust store for the test below.
            if (System.clearProperty("javax.net.ssl.trustStore") != null) {
              System.clearProperty("javax.net.ssl.trustStore");
            }
          } else {
            // The trust store property is set only when it is unset or holds a different path.
            if (System.getProperty("javax.net.ssl.trustStore") == null
                || !System.getProperty("javax.net.ssl.trustStore").equals(sslFile)) {
              System.setProperty("javax.net.ssl.trustStore", sslFile);
            }
          }
          // An empty trust password clears the password property. A non-empty one is set when it
          // differs from the current value.
          if (sslPassword.isEmpty()) {
            if (System.clearProperty("javax.net.ssl.trustStorePassword") != null) {
              System.clearProperty("javax.net.ssl.trustStorePassword");
            }
          } else {
            if (System.getProperty("javax.net.ssl.trustStorePassword") == null
                || !System.getProperty("javax.net.ssl.trustStorePassword").equals(sslPassword)) {
              System.setProperty("javax.net.ssl.trustStorePassword", sslPassword);
            }
          }
        } else {
          // Without SSL, both trust store properties are cleared.
          if (System.clearProperty("javax.net.ssl.trustStore") != null) {
            System.clearProperty("javax.net.ssl.trustStore");
          }
          if (System.clearProperty("javax.net.ssl.trustStorePassword") != null) {
            System.clearProperty("javax.net.ssl.trustStorePassword");
          }
        }

        String userProv = ldapProtocol + "://" + ho + ":" + po + "/" + ba;

        // The stored values are read into strings defaulting to empty, so the equals comparisons
        // below work when a config field is null.
        String currentUser = "";
        String currentHost = "";
        String currentPort = "";
        String currentBase = "";
        String currentPass = "";
        String currentUf = "";
        String currentUserFind = "";
        String currentGroupFind = "";
        String currentSslFile = "";
        String currentSslPassword = "";

        if (lc.getHost() != null) {
          currentHost = lc.getHost();
        }
        if (lc.getPort() != null) {
          currentPort = lc.getPort();
        }
        if (lc.getBase() != null) {
          currentBase = lc.getBase();
        }
        if (lc.getBind_Principal() != null) {
          currentUser = lc.getBind_Principal();
        }
        if (lc.getBind_Credential() != null) {
          currentPass = lc.getBind_Credential();
        }
        if (lc.getUser_Filter() != null) {
          currentUf = lc.getUser_Filter();
        }
        // An empty password field falls back to the stored credential, both for the test and for
        // the change check. That check then sees no change.
        if (passStr.length() == 0) {
          passStr = currentPass;
        }
        if (lc.getUserSearch() != null) {
          currentUserFind = lc.getUserSearch();
        }
        if (lc.getGroupSearch() != null) {
          currentGroupFind = lc.getGroupSearch();
        }
        if (lc.getSSLTrustFile() != null) {
          currentSslFile = lc.getSSLTrustFile();
        }
        if (lc.getSSLTrustPassword() != null) {
          currentSslPassword = lc.getSSLTrustPassword();
        }

        // Test connection before update
        try {
          // The test runs with the form values and the fallback password. If it throws, the catch
          // below shows the message and no field is written.
          LDAPConfig.getInstance().getTestLDAPInfo(userProv, userStr, passStr, ufStr, ssl, useNaiveManager);

          // Each field is written only when non-empty and different from the stored value.
          // Clearing the base box therefore leaves the old base in place.
          if (ho.length() > 0 && !ho.equals(currentHost)) {
            lc.setHost(ho);
          }
          if (po.length() > 0 && !po.equals(currentPort)) {
            lc.setPort(po);
          }
          if (ba.length() > 0 && !ba.equals(currentBase)) {
            lc.setBase(ba);
          }
          if (userStr.length() > 0 && !userStr.equals(currentUser)) {
            lc.setBind_Principal(userStr);
          }
          if (passStr.length() > 0 && !passStr.equals(currentPass)) {
            lc.setBind_Credential(passStr);
          }
          if (ufStr.length() > 0 && !ufStr.equals(currentUf)) {
            lc.setUser_Filter(ufStr);
          }
          if (userFindStr.length() > 0 && !userFindStr.equals(currentUserFind)) {
            lc.setUserSearch(userFindStr);
          }
          if (groupFindStr.length() > 0 && !groupFindStr.equals(currentGroupFind)) {
            lc.setGroupSearch(groupFindStr);
          }
          // With SSL on, the trust file and password are written whenever they differ, even when
          // empty, so they can be cleared here.
          if (ssl.equals("true")) {
            if (lc.getUse_SSL() == null || !lc.getUse_SSL().equalsIgnoreCase("true")) {
              lc.setUse_SSL("true");
            }
            if (!sslFile.equals(currentSslFile)) {
              lc.setSSLTrustFile(sslFile);
            }
            if (!sslPassword.equals(currentSslPassword)) {
              lc.setSSLTrustPassword(sslPassword);
            }
          } else {
            // Without SSL, the flag becomes "false" when it is missing or currently "true".
            if (lc.getUse_SSL() == null || lc.getUse_SSL().equalsIgnoreCase("true")) {
              lc.setUse_SSL("false");
            }
          }

          Messagebox.show("LDAP Configuration is Updated");
          ZKUtils.logUserAction("Ldap configuration", "Ldap configuration is updated");
        } catch (Exception e) {
          Messagebox.show(e.getMessage(), "Error", Messagebox.OK, "z-messagebox-icon z-messagebox-error");
        }
      }
    });

    // Reset discards edits by rebuilding the panel from the stored configuration.
    Button clearB = new Button("Reset");
    clearB.setWidth("60px");
    clearB.setParent(buttonHB);
    clearB.addEventListener(org.zkoss.zk.ui.event.Events.ON_CLICK, new EventListener() {
      @Override
      public void onEvent(Event event) throws Exception {
        ZKUtils.logUserAction("Ldap configuration", "Reset Ldap configuration");
        showLdap();
      }
    });
  }


  /**
   * Role list panel. The hidden role is skipped ignoring case, as in the tree.
   */
  protected void showRoles() {
    center.getChildren().clear();

    Vbox vb = new Vbox();
    vb.setWidth("100%");
    vb.setParent(center);

    Toolbar toolbar = new Toolbar();
    toolbar.setHflex("true");
    Label toolbarLabel = new Label("Roles");
    toolbarLabel.setParent(toolbar);
    toolbar.setParent(vb);

    Hbox hb = new Hbox();
    hb.setParent(vb);

    Vbox rolesVB = new Vbox();
    rolesVB.setParent(hb);
    rolesVB.setStyle("margin:4px");

    new Label("Role:").setParent(rolesVB);
    final Listbox rolesLB = new Listbox();
    rolesLB.setMultiple(true);
    rolesLB.setHeight("150px");
    rolesLB.setWidth("200px");
    rolesLB.setParent(rolesVB);

    for (String role : new TreeSet<>(roles.getRoles())) {
      if (role.equalsIgnoreCase("surveyor")) {
        continue;
      }
      new Listitem(role).setParent(rolesLB);

    }

    Hbox buttonHB = new Hbox();
    buttonHB.setParent(rolesVB);

    Button newUserB = new Button("Create");
    newUserB.setWidth("60px");
    newUserB.setParent(buttonHB);
    newUserB.addEventListener(org.zkoss.zk.ui.event.Events.ON_CLICK, new EventListener() {
      @Override
      public void onEvent(Event event) throws Exception {
        // newRoleClicked has already added the tree item, so this only redraws the list.
        newRoleClicked(false, null);
        showRoles();
      }
    });

    Button deleteRoleB = new Button("Delete");
    deleteRoleB.setWidth("60px");
    deleteRoleB.setParent(buttonHB);
    deleteRoleB.addEventListener(org.zkoss.zk.ui.event.Events.ON_CLICK, new EventListener() {
      @Override
      public void onEvent(Event event) throws Exception {
        // Collects the selected names first. The superadmin check is exact-case and refuses the
        // whole batch. After confirmation each role is deleted, and tree items are pruned ignoring
        // case through contains.
        Set<Listitem> selItems = new HashSet<>(rolesLB.getSelectedItems());

        Set<String> rolesToDelete = new HashSet<>();
        for (Listitem li : selItems) {
          rolesToDelete.add(li.getLabel());
        }

        if (rolesToDelete.isEmpty()) {
          return;
        }

        if (rolesToDelete.contains("superadmin")) {
          Messagebox.show("The superadmin  role cannot be deleted.");
          return;
        }

        int response = Messagebox.show("This will permanently delete the roles: " + rolesToDelete + " Are you sure?",
            "Delete Roles", Messagebox.YES | Messagebox.NO, "z-messagebox-icon z-messagebox-question");
        if (response != Messagebox.YES) {
          return;
        }

        // An exception from deleteRole leaves the listener. Remaining roles and the tree are left
        // unchanged.
        for (String role : rolesToDelete) {
          roles.deleteRole(role);
          ZKUtils.logUserAction("delete role", role);
        }

        Treechildren par = rolesTI.getTreechildren();
        for (Treeitem ti : new HashSet<>(par.getItems())) {
          if (contains(rolesToDelete, ti.getLabel())) {
            ti.setParent(null);
          }
        }

        showRoles();
      }


    });

  }


  /**
   * Builds the role editor: members, a category and view tree, a paged group list, privilege
   * checkboxes and the default report directory, each preloaded from Roles. Update gathers them
   * and writes them back. The fields checkboxes, catCheckboxMap and rootCB are replaced on every
   * call, and the listeners read them through the fields.
   */
  @SuppressWarnings("serial")
  protected void showRole(final String role) {

    center.getChildren().clear();
    this.checkboxes = new HashMap<ViewCategory, Set<Checkbox>>();
    this.catCheckboxMap = new HashMap<ViewCategory, Checkbox>();
    this.rootCB = new Checkbox("View Categories");
    final String rootCBtooltip = "Check/Uncheck All Categories/Views";
    rootCB.setTooltiptext(rootCBtooltip);

    Vbox outerVB = new Vbox();
    outerVB.setHflex("true");
    outerVB.setParent(center);

    Toolbar toolbar = new Toolbar();
    toolbar.setHflex("true");
    Label toolbarLabel = new Label("Role: " + role);
    toolbarLabel.setParent(toolbar);
    toolbar.setParent(outerVB);


    Vbox vb = new Vbox();
    vb.setHflex("true");
    vb.setParent(outerVB);
    vb.setStyle("margin:4px");

    Borderlayout bl = new Borderlayout();
    bl.setParent(vb);
    bl.setHflex("1");
    bl.setHeight("240px");

    // From here on, center is a local border layout region and shadows the field. The panel itself
    // was already attached to the field above.
    LayoutRegion west = new West();
    LayoutRegion center = new Center();
    LayoutRegion east = new East();
    west.setParent(bl);

    west.setSize("100px");
    west.setSplittable(true);

    center.setParent(bl);

    east.setParent(bl);
    east.setSize("220px");
    east.setSplittable(true);
    east.setStyle("padding:0px");

    final Listbox membersLB = new Listbox();
    new Listhead().setParent(membersLB);
    new Listheader("Members").setParent(membersLB.getListhead());
    membersLB.setMultiple(true);
    membersLB.setVflex(true);

    // Each member is listed with the icon of its kind. Members are shown as stored, with no
    // sorting.
    Collection<Pair<String, UserType>> roleContents = roles.getRoleItems(role);
    for (Pair<String, UserType> item : roleContents) {
      Listitem li = new Listitem(item.getFirst());
      li.setParent(membersLB);
      if (item.getSecond() == UserType.LOCALUSER) {
        li.setImage(ICON_LOCAL_USER);
      } else if (item.getSecond() == UserType.LDAPUSER) {
        li.setImage(ICON_LDAP_USER);
      } else if (item.getSecond() == UserType.LDAPGROUP) {
        li.setImage(ICON_LDAP_GROUP);
      }
    }

    membersLB.setParent(west);

    viewTree = new Tree();
    viewTree.setParent(center);
    viewTree.setHeight("240px");

    Treecols viewTcols = new Treecols();
    viewTcols.setParent(viewTree);
    viewTcols.setHflex("min");
    new Treecol("Permitted Categories and Views:").setParent(viewTcols);

    Treechildren viewTC = new Treechildren();
    viewTC.setParent(viewTree);

    rootViewTI = new Treeitem();
    rootViewTI.setOpen(true);
    rootViewTI.setParent(viewTC);


    Treerow rootTR = new Treerow();
    rootTR.setParent(rootViewTI);
    Treecell rootTCell = new Treecell();
    rootTCell.setParent(rootTR);
    rootTCell.setImage(ManageViewsWindow.getCategoryIcon(true));
    // With ALL_VIEWS, createCatViewTree checks and disables every category and view box, and the
    // root box too.
    boolean hasAllViewsPriviledge = roles.hasPriviledge(role, Privilege.ALL_VIEWS);
    rootCB.setParent(rootTCell);


    Treechildren rootTC = new Treechildren();
    rootTC.setParent(rootViewTI);
    createCatViewTree(role, rootTC, catCheckboxMap, hasAllViewsPriviledge, rootCB);


    // Checking or unchecking the root box sets every category and view box to the same state.
    // Nothing is stored until Update.
    rootCB.addEventListener(org.zkoss.zk.ui.event.Events.ON_CHECK, new EventListener() {
      public void onEvent(Event event) {
        CheckEvent ce = (CheckEvent) event;
        for (ViewCategory cat : catCheckboxMap.keySet()) {
          Checkbox cb = catCheckboxMap.get(cat);
          cb.setChecked(ce.isChecked());
          for (Checkbox vcb : checkboxes.get(cat)) {
            vcb.setChecked(ce.isChecked());
          }
        }
      }
    });

    // Created before the renderer because the renderer reads its checked state to disable each
    // item it renders.
    final Checkbox allGroupsCB = new Checkbox("All Groups");
    final Listbox groupsLB = new Listbox();
    groupsLB.setHflex("true");
    new Listhead().setParent(groupsLB);
    new Listheader("Permitted Groups").setParent(groupsLB.getListhead());
    groupsLB.setMultiple(true);
    groupsLB.setHeight("240px");
    // The paging mold shows 500 groups per page. Items on pages not yet viewed may not be
    // rendered, which is why the handlers call renderAll.
    groupsLB.setMold("paging");
    groupsLB.setPageSize(500);
    groupsLB.setParent(east);
    groupsLB.setCheckmark(true);

    // Runs for each item as ZK renders it. It labels the item with the group name and keeps the
    // group as its value. It selects the item when the role's stored group privileges contain that
    // name, disables it while All Groups is checked, and italicises placeholders for missing
    // groups.
    groupsLB.setItemRenderer(new ListitemRenderer<AnGroup>() {
      public void render(Listitem item, AnGroup data, int index) throws Exception {
        Collection<String> groups = roles.getGroupPrivileges(role);
        String name = data.getName();
        item.setLabel(name);
        item.setValue(data);
        if (groups != null) {
          if (groups.contains(data.getName())) {
            item.setSelected(true);
          }
        }
        // disable list if ALL_GROUPS is true
        item.setDisabled(allGroupsCB.isChecked());
        if (data instanceof UnavailableAnGroup) {
          item.setStyle("font-style:italic");
          item.setTooltiptext("This group does not exist");
        }
      }
    });

    // Starts from every stored group name and removes each existing group's name, so what is left
    // names groups that no longer exist. Stored {A, Gone} with groups {A, B} gives the model
    // [Gone, A, B].
    Collection<String> unavailableGroupNames = new HashSet<String>();
    if (roles.getGroupPrivileges(role) != null) {
      unavailableGroupNames.addAll(roles.getGroupPrivileges(role));
    }
    ListModelList<AnGroup> model = new ListModelList<AnGroup>();
    model.setMultiple(true);
    // The root group and exclusion groups are never offered. Groups are added in their natural
    // order.
    for (AnGroup group : new TreeSet<AnGroup>(App.getGroups().getGroups())) {
      if ((group == App.getGroups().getRootGroup()) || (group.isExclusion())) {
        continue;
      }

      model.add(group);
      // remove any available group from this set
      if (unavailableGroupNames != null) {
        unavailableGroupNames.remove(group.getName());
      }
    }
    // whatever is left over in this set is a group that does not exist
    if (unavailableGroupNames != null) {
      for (String unavailableGroupName : unavailableGroupNames) {
        model.add(0, new UnavailableAnGroup(unavailableGroupName));
      }
    }
    groupsLB.setModel(model);

    Groupbox gb = new Groupbox();
    gb.setParent(vb);
    gb.setHflex("true");
    gb.setClosable(false);
    new Caption("View and Group Permissions").setParent(gb);

    Hbox hb = null;
    Hbox hb1 = new Hbox();
    hb1.setParent(gb);
    hb1.setWidth("98%");

    boolean checked = true;
    checked = roles.hasPriviledge(role, Privilege.ALL_VIEWS);
    final Checkbox allViewCB = new Checkbox("All Views");
    setCheckboxOptions(hb1, checked, allViewCB);

    // All Views disables the tree boxes instead of checking them. getPermittedViews ignores them
    // while the box is checked.
    allViewCB.addEventListener(org.zkoss.zk.ui.event.Events.ON_CHECK, new EventListener() {
      public void onEvent(Event event) {
        CheckEvent ce = (CheckEvent) event;
        rootCB.setDisabled(ce.isChecked());
        for (ViewCategory cat : catCheckboxMap.keySet()) {
          Checkbox cb = catCheckboxMap.get(cat);
          cb.setDisabled(ce.isChecked());
          for (Checkbox vcb : checkboxes.get(cat)) {
            vcb.setDisabled(ce.isChecked());
          }
        }
      }
    });

    checked = roles.hasPriviledge(role, Privilege.ALL_GROUPS);
    setCheckboxOptions(hb1, checked, allGroupsCB);
    // renderAll comes first so items on pages never shown exist as Listitems and can be disabled
    // too.
    allGroupsCB.addEventListener(org.zkoss.zk.ui.event.Events.ON_CHECK, new EventListener() {
      public void onEvent(Event event) {
        CheckEvent ce = (CheckEvent) event;
        groupsLB.renderAll();
        for (Listitem groupLI : groupsLB.getItems()) {
          groupLI.setDisabled(ce.isChecked());
        }
      }
    });

    checked = roles.hasPriviledge(role, Privilege.EDIT_VIEWS);
    final Checkbox editViewCB = new Checkbox("Edit Views");
    setCheckboxOptions(hb1, checked, editViewCB);

    checked = roles.hasPriviledge(role, Privilege.EDIT_GROUPS);
    final Checkbox editGroupsCB = new Checkbox("Edit Groups");
    setCheckboxOptions(hb1, checked, editGroupsCB);

    gb = new Groupbox();
    gb.setParent(vb);
    gb.setHflex("true");
    gb.setClosable(false);
    new Caption("Application Privileges").setParent(gb);


    hb1 = new Hbox();
    hb1.setParent(gb);
    hb1.setWidth("98%");

    checked = roles.hasPriviledge(role, Privilege.EDIT_MODULES);
    final Checkbox editModulesCB = new Checkbox("Edit Modules");
    setCheckboxOptions(hb1, checked, editModulesCB);

    checked = roles.hasPriviledge(role, Privilege.EDIT_DATASOURCES);
    final Checkbox editDSCB = new Checkbox("Edit Data Sources");
    setCheckboxOptions(hb1, checked, editDSCB);

    checked = roles.hasPriviledge(role, Privilege.EDIT_USERS);
    final Checkbox editUserCB = new Checkbox("Edit User / Roles");
    // For the role named exactly superadmin, the Edit User / Roles box is shown checked whatever
    // Roles reports.
    if (role.equals("superadmin")) {
      checked = true;
    }
    setCheckboxOptions(hb1, checked, editUserCB);

    hb1 = new Hbox();
    hb1.setParent(gb);
    hb1.setWidth("98%");

    checked = roles.hasPriviledge(role, Privilege.EDIT_LIBRARIES);
    final Checkbox editLibrariesCB = new Checkbox("Edit Libraries");
    setCheckboxOptions(hb1, checked, editLibrariesCB);

    checked = roles.hasPriviledge(role, Privilege.EDIT_SPREADSHEETS);
    final Checkbox editSpreadsheetsCB = new Checkbox("Edit Spreadsheets");
    setCheckboxOptions(hb1, checked, editSpreadsheetsCB);

    checked = roles.hasPriviledge(role, Privilege.CHANGE_PASSWORD);
    final Checkbox changePassswordCB = new Checkbox("Change Password");
    setCheckboxOptions(hb1, checked, changePassswordCB);

    hb1 = new Hbox();
    hb1.setParent(gb);
    hb1.setWidth("98%");

    checked = roles.hasPriviledge(role, Privilege.BACKUP);
    final Checkbox performBackupsCB = new Checkbox("Backup");
    setCheckboxOptions(hb1, checked, performBackupsCB);

    checked = roles.hasPriviledge(role, Privilege.RESTORE);
    final Checkbox performRestoreCB = new Checkbox("Restore");
    setCheckboxOptions(hb1, checked, performRestoreCB);

    checked = roles.hasPriviledge(role, Privilege.IMPORT_GROUPS);
    final Checkbox importGroupsCB = new Checkbox("Import Groups");
    setCheckboxOptions(hb1, checked, importGroupsCB);

    hb1 = new Hbox();
    hb1.setParent(gb);
    hb1.setWidth("98%");

    checked = roles.hasPriviledge(role, Privilege.CONFIGURE_OPTIONS);
    final Checkbox configOptionsCB = new Checkbox("Configure Options");
    setCheckboxOptions(hb1, checked, configOptionsCB);

    checked = roles.hasPriviledge(role, Privilege.EDIT_JOBS);
    final Checkbox editJobsCB = new Checkbox("Manage Jobs");
    setCheckboxOptions(hb1, checked, editJobsCB);

    checked = roles.hasPriviledge(role, Privilege.LICENSING);
    final Checkbox updateLicenseCB = new Checkbox("Update Licensing");
    setCheckboxOptions(hb1, checked, updateLicenseCB);

    hb1 = new Hbox();
    hb1.setParent(gb);
    hb1.setWidth("98%");

    checked = roles.hasPriviledge(role, Privilege.SYSTEM_MODE);
    final Checkbox systemModeCB = new Checkbox("System Mode");
    setCheckboxOptions(hb1, checked, systemModeCB);

    checked = roles.hasPriviledge(role, Privilege.TROUBLESHOOT);
    final Checkbox changeLogCB = new Checkbox("Troubleshooting");
    setCheckboxOptions(hb1, checked, changeLogCB);

    Box emptyCB1 = new Box(); // filler keeping the two options in line with the columns above
    emptyCB1.setParent(hb1);
    emptyCB1.setHflex("true");

    gb = new Groupbox();
    gb.setParent(vb);
    gb.setHflex("true");
    gb.setClosable(false);
    new Caption("Scheduling Privileges").setParent(gb);

    hb1 = new Hbox();
    hb1.setParent(gb);
    hb1.setWidth("98%");

    checked = roles.hasPriviledge(role, Privilege.PUBLISHER_ADMIN);
    final Checkbox adminCB = new Checkbox("Edit Schedules");
    setCheckboxOptions(hb1, checked, adminCB);
    adminCB.setHflex("1");

    checked = roles.hasPriviledge(role, Privilege.PUBLISHER_REPORTS);
    final Checkbox publisherReportCB = new Checkbox("Report Navigator and Saved Reports");
    setCheckboxOptions(hb1, checked, publisherReportCB);
    publisherReportCB.setHflex("2");

    gb = new Groupbox();
    gb.setParent(vb);
    gb.setClosable(false);
    new Caption("Report Navigator").setParent(gb);

    hb1 = new Hbox();
    hb1.setParent(gb);
    hb1.setWidth("98%");

    // A null path means no default directory. The checkbox starts checked only when a path is
    // stored, and the text box starts empty otherwise.
    String directoryPath = roles.getDirectoryPathByRole(role);

    final Checkbox defaultDirectoryCB = new Checkbox("Default Directory");
    defaultDirectoryCB.setChecked(null != directoryPath);
    defaultDirectoryCB.setParent(hb1);
    defaultDirectoryCB.setHflex("1");

    directoryPath = (directoryPath == null ? "" : directoryPath);
    final Textbox defaultDirectoryTB = new Textbox(directoryPath);
    defaultDirectoryTB.setParent(hb1);
    defaultDirectoryTB.setHflex("4");

    hb = new Hbox();
    hb.setParent(vb);

    Button updateB = new Button("Update");
    updateB.setWidth("60px");
    updateB.setParent(hb);
    // The superadmin guard reads the name from the tree selection, but all writes go to role, the
    // name this panel was built for.
    updateB.addEventListener(org.zkoss.zk.ui.event.Events.ON_CLICK, new EventListener<MouseEvent>() {
      @Override
      public void onEvent(MouseEvent event) throws Exception {
        String currentName = tree.getSelectedItem().getLabel();

        if (currentName.equals("superadmin")) {
          Messagebox.show("The role 'superadmin' cannot be updated", "Error Updating Role", Messagebox.OK,
              "z-messagebox-icon z-messagebox-error");
          return;
        }

        // Groups are gathered and checked first. With All Groups off and no group selected, the
        // update is refused and nothing is written.
        Set<String> groups = getPermittedGroups(allGroupsCB, groupsLB);
        if (!allGroupsCB.isChecked() && groups.isEmpty()) {
          Messagebox.show("The role, " + currentName
              + " cannot be updated. Either All Groups or at least one permitted group needs to be assigned.",
              "Error Updating Role", Messagebox.OK, "z-messagebox-icon z-messagebox-error");
          return;
        }

        try {
          // Builds the complete privilege set from the boxes. A box left unchecked leaves its
          // privilege out of the set passed to setPrivileges.
          Collection<Privilege> privs = new HashSet<Privilege>();
          if (allViewCB.isChecked())
            privs.add(Privilege.ALL_VIEWS);
          if (allGroupsCB.isChecked())
            privs.add(Privilege.ALL_GROUPS);
          if (editViewCB.isChecked())
            privs.add(Privilege.EDIT_VIEWS);
          if (editSpreadsheetsCB.isChecked())
            privs.add(Privilege.EDIT_SPREADSHEETS);
          if (editGroupsCB.isChecked())
            privs.add(Privilege.EDIT_GROUPS);
          if (importGroupsCB.isChecked())
            privs.add(Privilege.IMPORT_GROUPS);
          if (editModulesCB.isChecked())
            privs.add(Privilege.EDIT_MODULES);
          if (editDSCB.isChecked())
            privs.add(Privilege.EDIT_DATASOURCES);
          if (editUserCB.isChecked())
            privs.add(Privilege.EDIT_USERS);
          if (editJobsCB.isChecked())
            privs.add(Privilege.EDIT_JOBS);
          if (editLibrariesCB.isChecked())
            privs.add(Privilege.EDIT_LIBRARIES);
          if (performBackupsCB.isChecked())
            privs.add(Privilege.BACKUP);
          if (performRestoreCB.isChecked())
            privs.add(Privilege.RESTORE);
          if (updateLicenseCB.isChecked())
            privs.add(Privilege.LICENSING);
          if (changePassswordCB.isChecked())
            privs.add(Privilege.CHANGE_PASSWORD);
          if (systemModeCB.isChecked())
            privs.add(Privilege.SYSTEM_MODE);
          if (changeLogCB.isChecked())
            privs.add(Privilege.TROUBLESHOOT);
          if (configOptionsCB.isChecked())
            privs.add(Privilege.CONFIGURE_OPTIONS);
          if (adminCB.isChecked())
            privs.add(Privilege.PUBLISHER_ADMIN);
          if (publisherReportCB.isChecked())
            privs.add(Privilege.PUBLISHER_REPORTS);

          // The directory is written before the privileges. A WrongValueException thrown here is
          // caught by the outer catch and shown in an error box, and everything after it is
          // skipped.
          if (!defaultDirectoryCB.isChecked()) {
            roles.clearDirectoryPathByRole(role);
          } else {
            String directoryPath = defaultDirectoryTB.getValue().trim();
            if (0 == directoryPath.length()) {
              throw new WrongValueException(defaultDirectoryTB, "Report Navigator Default Directory path is empty.");
            }
            // A lone slash or backslash is refused. Other values go on to be resolved below the
            // reports directory.
            if ("/".equals(directoryPath) || "\\".equals(directoryPath)) {
              throw new WrongValueException(defaultDirectoryTB, "Report Navigator Default Directory root path is not supported.");
            }
            try {
              // The path is resolved below webapps, then the application's reports folder, under
              // the process working directory. "team" must therefore be an existing directory at
              // that place plus "team".
              String fileSeparator = System.getProperty("file.separator");
              // Resolve the path below the web application's reports directory
              String fullDirectoryPath =
                  new File(".").getCanonicalPath() + fileSeparator + "webapps" + fileSeparator + "surveyor" + fileSeparator + "reports"
                      + fileSeparator + directoryPath;

              // Check both the path and that it is a directory
              Path path = Paths.get(fullDirectoryPath);
              // Files.isDirectory is false both for a missing path and for a regular file, so both
              // give this error.
              if (!Files.isDirectory(path)) {
                throw new WrongValueException(defaultDirectoryTB,
                    "Report Navigator Default Directory path does not exist or is not a directory");
              }
            } catch (InvalidPathException ipe) {
              // Paths.get throws InvalidPathException for text the platform cannot turn into a
              // path.
              throw new WrongValueException(defaultDirectoryTB, "Unable to convert Report Navigator Default Directory to a valid path");
            }

            roles.setDirectoryPathByRole(role, directoryPath);
          }
          // The writes go in this order: privileges, views, groups. An exception part way leaves
          // the earlier writes in place.
          roles.setPrivileges(role, privs);

          Set<Pair<String, String>> views = getPermittedViews(allViewCB);
          roles.setViewsToRole(role, views);
          ZKUtils.logUserAction("update permitted views for the role", role);

          roles.setGroupPrivileges(role, groups);
          ZKUtils.logUserAction("update permitted groups for the role", role);

          Messagebox.show("Privileges have been updated for the role: " + role, "Update Role", Messagebox.OK,
              "z-messagebox-icon z-messagebox-information");
          ZKUtils.logUserAction("update privileges for the role", role);
        } catch (Exception e) {
          try {
            Messagebox.show(e.getMessage(), "Error Updating Role", Messagebox.OK, "z-messagebox-icon z-messagebox-error");
          } catch (Exception e1) {
          }
        }

      }
    });



  }

  /**
   * Adds one item per category in sorted order, then one per view. A category box is checked when
   * the role has ALL_VIEWS, which also disables it, or when the category is permitted. A view box
   * is checked when its category is, or when the view alone is permitted, which also opens the
   * category. The root box ends checked when nothing was left unchecked.
   */
  private void createCatViewTree(String role, Treechildren rootTC, Map<ViewCategory, Checkbox> catCheckboxMap, boolean hasAllViewsPriviledge,
      final Checkbox rootCB) {
    boolean isCatPermitted;
    // Starts true and turns false at the first category or view found unchecked. With one category
    // permitted and another with no permitted view, it ends false and rootCB stays unchecked.
    boolean hasAllViewPermitted = true;
    for (final ViewCategory cat : new TreeSet<ViewCategory>(App.getViews().getCategories())) {
      isCatPermitted = false;
      Treeitem catTI = new Treeitem();
      catTI.setValue(cat);
      catTI.setOpen(false);
      catTI.setParent(rootTC);
      Treerow catTR = new Treerow();
      catTR.setParent(catTI);
      Treecell catTCell = new Treecell();
      catTCell.setParent(catTR);
      catTCell.setImage(ManageViewsWindow.getCategoryIcon(cat.isEnabled()));
      final Checkbox catCB = new Checkbox(cat.getName());
      catCB.setParent(catTCell);

      if (hasAllViewsPriviledge) {
        catCB.setChecked(true);
        catCB.setDisabled(true);
        isCatPermitted = true;
      } else if (roles.isPermttedCategory(role, cat.getName())) {
        catCB.setChecked(true);
        isCatPermitted = true;
      } else if (hasAllViewPermitted) {
        hasAllViewPermitted = false;
      }
      catCheckboxMap.put(cat, catCB);

      catCB.addEventListener(org.zkoss.zk.ui.event.Events.ON_CHECK, new EventListener() {
        public void onEvent(Event event) {
          CheckEvent ce = (CheckEvent) event;
          // Walks up from the checkbox to the cell, the row and the category Treeitem. The item's
          // value is the ViewCategory used as the key of checkboxes.
          Treeitem tt = (Treeitem) event.getTarget().getParent().getParent().getParent();
          for (Checkbox cb : checkboxes.get(tt.getValue())) {
            cb.setChecked(ce.isChecked());
            // Unchecking a category clears the root box. Checking one rechecks the root box only
            // when every category box is checked: with A checked and B unchecked it stays cleared.
            if (!ce.isChecked()) {
              if (rootCB.isChecked()) {
                rootCB.setChecked(false);
              }
            } else {
              boolean check = true;
              for (ViewCategory vc : catCheckboxMap.keySet()) {
                if (!catCheckboxMap.get(vc).isChecked()) {
                  check = false;
                  break;
                }
              }
              rootCB.setChecked(check);
            }
          }
        }
      });

      // The view set is registered before the views are built so each view box can be added to it.
      checkboxes.put(cat, new HashSet<Checkbox>());

      Treechildren catTC = new Treechildren();
      catTC.setParent(catTI);

      for (ViewInfo view : new TreeSet<ViewInfo>(cat.getViews())) {
        Treeitem viewTI = new Treeitem();
        viewTI.setValue(view);
        viewTI.setParent(catTC);

        Treerow viewTR = new Treerow();
        viewTR.setParent(viewTI);
        Treecell viewTCell = new Treecell();
        viewTCell.setParent(viewTR);
        viewTCell.setImage(ManageViewsWindow.getViewIcon(view.isEnabled()));
        Checkbox viewCB = new Checkbox(view.getName());
        viewCB.setParent(viewTCell);
        viewCB.setAttribute("view", view);

        if (isCatPermitted) {
          viewCB.setChecked(true);
          if (hasAllViewsPriviledge) {
            viewCB.setDisabled(true);
          }
        } else if (roles.isPermttedView(role, cat.getName(), view.getName())) {
          viewCB.setChecked(true);
          if (!catTI.isOpen()) {
            catTI.setOpen(true);
          }
        } else if (hasAllViewPermitted) {
          hasAllViewPermitted = false;
        }
        viewCB.addEventListener(org.zkoss.zk.ui.event.Events.ON_CHECK, new EventListener() {
          public void onEvent(Event event) {
            CheckEvent ce = (CheckEvent) event;
            // Walks five levels up from the view checkbox: cell, row, view item, the category's
            // Treechildren, then the category Treeitem, whose value keys catCheckboxMap.
            Treeitem tt = (Treeitem) event.getTarget().getParent().getParent().getParent().getParent().getParent();
            Checkbox cb = catCheckboxMap.get(tt.getValue());
            // Unchecking a view clears its category box and the root box. Checking a view never
            // rechecks them.
            if (!ce.isChecked()) {
              if (cb.isChecked()) {
                cb.setChecked(false);
              }
              if (rootCB.isChecked()) {
                rootCB.setChecked(false);
              }
            }
          }
        });
        checkboxes.get(cat).add(viewCB);
      }
    }

    if (hasAllViewsPriviledge) {
      rootCB.setChecked(true);
      rootCB.setDisabled(true);
    }
    else if (hasAllViewPermitted) {
      rootCB.setChecked(true);
    }

  }

  /**
   * Sets the state, adds the box to the row and makes it flex. It is used for every privilege box,
   * whatever the parameter name says.
   */
  private void setCheckboxOptions(Hbox hb1, boolean checked, Checkbox editGroupsCB) {
    editGroupsCB.setChecked(checked);
    editGroupsCB.setParent(hb1);
    editGroupsCB.setHflex("true");
  }


  /**
   * Builds the detail panel for a local user, LDAP user or LDAP group: the member roles and
   * available roles with arrow buttons to move between them, a password box for local users only,
   * and option checkboxes that are saved on each click.
   */
  protected void showUser(final UserType userType, final String name) {
    center.getChildren().clear();

    Vbox outerVB = new Vbox();
    outerVB.setParent(center);
    outerVB.setHflex("true");

    Toolbar toolbar = new Toolbar();
    String typeStr = "User";
    String ldapDnPath = null;
    // Only groups look up a DN path. It appears in the toolbar when Roles has one.
    if (userType == UserType.LDAPGROUP) {
      typeStr = "Group";
      ldapDnPath = roles.getLdapGroupDnPath(name);
    } else if (userType == UserType.LDAPUSER) {
      typeStr = "LDAP User";
    }

    Label toolbarLabel;
    if (ldapDnPath != null && userType == UserType.LDAPGROUP) {
      toolbarLabel = new Label(typeStr + " : " + name + " : " + ldapDnPath);
    } else {
      toolbarLabel = new Label(typeStr + " : " + name);
    }
    toolbarLabel.setParent(toolbar);
    toolbar.setParent(outerVB);

    Vbox vb = new Vbox();
    vb.setStyle("margin:4px");
    vb.setParent(outerVB);
    vb.setHflex("true");

    Collection<String> availableRoles = roles.getRoles();

    Hbox hb = new Hbox();
    hb.setParent(vb);
    Vbox rolesVB = new Vbox();
    new Label("Belongs to Roles:").setParent(rolesVB);
    final Listbox rolesLB = new Listbox();
    rolesLB.setMultiple(true);
    rolesLB.setHeight("200px");
    rolesLB.setWidth("150px");

    // The user's roles are sorted and the hidden role is removed. Each listed role is then taken
    // out of availableRoles, so the right list offers only roles the user lacks.
    Collection<String> userRoles = new TreeSet<String>(roles.getRolesByUser(userType, name));
    userRoles.remove("surveyor");
    availableRoles.remove("surveyor");

    for (String role : userRoles) {
      new Listitem(role).setParent(rolesLB);
      availableRoles.remove(role);
    }

    rolesLB.setParent(rolesVB);
    rolesVB.setParent(hb);

    Vbox buttonVB = new Vbox();
    new Space().setParent(buttonVB);
    Button moveRightB = new Button("", "/images/Shift Right.png");
    moveRightB.setSclass("imageButton");
    moveRightB.setParent(buttonVB);

    Button moveLeftB = new Button("", "/images/Shift Left.png");
    moveLeftB.setSclass("imageButton");
    moveLeftB.setParent(buttonVB);

    buttonVB.setParent(hb);

    Vbox availableRolesVB = new Vbox();
    new Label("Available Roles:").setParent(availableRolesVB);
    final Listbox availableRolesLB = new Listbox();
    availableRolesLB.setMultiple(true);
    availableRolesLB.setHeight("200px");
    availableRolesLB.setWidth("150px");
    for (String role : availableRoles) {
      new Listitem(role).setParent(availableRolesLB);
    }
    availableRolesLB.setParent(availableRolesVB);
    availableRolesVB.setParent(hb);


    // Computed once from the roles held when the panel opens. Later moves re-evaluate it through
    // setReportNavigatorCB.
    boolean noReportNavigator = noReportNavigator(userRoles);

    Groupbox gb;
    if (userType == UserType.LOCALUSER) {
      gb = new Groupbox();
      gb.setParent(vb);
      gb.setWidth("100%");
      new Caption("Password").setParent(gb);

      Hbox passHB = new Hbox();
      passHB.setParent(gb);
      new Label("New Password:").setParent(passHB);
      final Textbox passTB = new Textbox();
      passTB.setType("password");
      passTB.setParent(passHB);
      passTB.setHflex("true");

      Button changeB = new Button("Update");
      changeB.setWidth("60px");
      changeB.setParent(passHB);
      changeB.addEventListener(org.zkoss.zk.ui.event.Events.ON_CLICK, new EventListener() {
        public void onEvent(Event event) throws Exception {
          // Same rules as the new user dialog, after trimming. "Passw0rd!" passes, with P upper, a
          // lower, 0 digit and ! special. "Password1" is refused for lacking a special character.
          String pass = passTB.getText().trim();

          if (pass.length() == 0) {
            throw new WrongValueException(passTB, "New Password Required");
          }
          if (pass.length() > MAX_PASSWORD_LENGTH) {
            throw new WrongValueException(passTB, "Passwords cannot exceed " + MAX_PASSWORD_LENGTH + " characters in length");
          }
          if (pass.length() < MIN_PASSWORD_LENGTH) {
            throw new WrongValueException(passTB, "Passwords cannot be less than " + MIN_PASSWORD_LENGTH + " characters in length");
          }
          boolean containsUpperCaseChar = false;
          boolean containsLowerCaseChar = false;
          boolean containsDigit = false;
          boolean containsSpecialChar = false;
          for (int i = 0; i < pass.length(); i++) {
            if (Character.isUpperCase(pass.charAt(i))) {
              containsUpperCaseChar = true;
            }
            if (Character.isLowerCase(pass.charAt(i))) {
              containsLowerCaseChar = true;
            }
            if (Character.isDigit(pass.charAt(i))) {
              containsDigit = true;
            }
          }
          String[] specialCh =
              new String[] {"!", " ", "#", "$", "%", "&", "'", "(", ")", "*", "+", ",", "-", ".", "/", ":", ";", "<", "=", ">", "?", "@",
                  "[", "]", "\\", "^", "_", "`", "{", "|", "}", "~", "\""};
          for (String s : specialCh) {
            if (pass.contains(s)) {
              containsSpecialChar = true;
              break;
            }
          }

          // A valid new password resets the config's changePasswordFailCount to 0 before the
          // password is stored.
          if (containsUpperCaseChar && containsLowerCaseChar && containsDigit && containsSpecialChar) {
            // reset password fail count
            App.getConfig().changePasswordFailCount = 0;
          } else {
            throw new WrongValueException(passTB,
                "Passwords must contain an upper case, a lower case, a numeric and a special character");
          }

          passTB.clearErrorMessage();
          users.updatePassword(name, pass);
          Messagebox.show("Password Updated Successfully", "Update Password", Messagebox.OK, "z-messagebox-icon z-messagebox-information");
          passTB.setText("");
          ZKUtils.logUserAction("update password", name);
        }

      });
    }

    // Options are treated as flags: only the presence of a key matters, and checked boxes store
    // "true".
    Map<String, String> options = users.getOptions(name);

    gb = new Groupbox();
    gb.setParent(vb);
    gb.setWidth("100%");
    new Caption("Options").setParent(gb);

    final Vbox optionsVB = new Vbox();
    optionsVB.setParent(gb);

    final Checkbox dashboardsCB = new Checkbox("Send to Dashboards Desktop");
    dashboardsCB.setParent(optionsVB);
    dashboardsCB.setChecked(options.containsKey("end-user-desktop"));

    final Checkbox navigatorCB = new Checkbox("Send to Report Navigator");
    navigatorCB.setParent(optionsVB);
    // When no role allows the navigator, the box is disabled and shown unchecked, whatever option
    // is stored.
    if (noReportNavigator) {
      navigatorCB.setDisabled(true);
      navigatorCB.setChecked(false);
      navigatorCB.setTooltiptext("None of the user's roles are privileged to see archived reports");
    } else {
      navigatorCB.setDisabled(false);
      navigatorCB.setChecked(options.containsKey("report-navigator"));
    }

    final Checkbox maximizeCB = new Checkbox("Maximize Top-Level Windows");
    maximizeCB.setParent(optionsVB);
    maximizeCB.setDisabled(false);
    maximizeCB.setChecked(options.containsKey("open-maximized"));

    // Dashboards and navigator exclude each other. Checking one unchecks the other and removes its
    // key. Each click re-reads the stored options, edits that map and saves it.
    dashboardsCB.addEventListener(org.zkoss.zk.ui.event.Events.ON_CHECK, new EventListener() {
      public void onEvent(Event event) throws Exception {
        CheckEvent ce = (CheckEvent) event;

        Map<String, String> newOptions = users.getOptions(name);
        if (ce.isChecked()) {
          newOptions.put("end-user-desktop", "true");
          navigatorCB.setChecked(false);
          newOptions.remove("report-navigator");

        } else {
          newOptions.remove("end-user-desktop");
        }

        users.updateOptions(name, newOptions);
      }
    });

    navigatorCB.addEventListener(org.zkoss.zk.ui.event.Events.ON_CHECK, new EventListener() {
      public void onEvent(Event event) throws Exception {
        CheckEvent ce = (CheckEvent) event;

        Map<String, String> newOptions = users.getOptions(name);
        if (ce.isChecked()) {
          newOptions.put("report-navigator", "true");
          dashboardsCB.setChecked(false);
          newOptions.remove("end-user-desktop");
        } else {
          newOptions.remove("report-navigator");
        }
        users.updateOptions(name, newOptions);
      }
    });

    maximizeCB.addEventListener(org.zkoss.zk.ui.event.Events.ON_CHECK, new EventListener() {
      public void onEvent(Event event) throws Exception {
        CheckEvent ce = (CheckEvent) event;
        Map<String, String> newOptions = users.getOptions(name);
        if (ce.isChecked()) {
          newOptions.put("open-maximized", "true");
        } else {
          newOptions.remove("open-maximized");
        }
        users.updateOptions(name, newOptions);
      }
    });

    // Moves the selected roles from the member list to the available list and removes the user
    // from each role. The navigator box is re-evaluated after every role.
    moveRightB.addEventListener(org.zkoss.zk.ui.event.Events.ON_CLICK, new EventListener() {
      @Override
      public void onEvent(Event event) throws Exception {
        // The selection is copied first, because moving an item to the other list changes the
        // selection being iterated.
        Collection<Listitem> selRoles = new ArrayList<Listitem>(rolesLB.getSelectedItems());

        for (Listitem roleLI : selRoles) {

          // Roles get the tree selection's label as the name, while the navigator check and
          // options use name, the name the panel was built for.
          roles.removeFromRole(userType, tree.getSelectedItem().getLabel(), roleLI.getLabel());

          roleLI.setParent(availableRolesLB);
          setReportNavigatorCB(userType, name, navigatorCB);

          ZKUtils.logUserAction("remove role from the user",
              roleLI.getLabel() + " role is removed from " + tree.getSelectedItem().getLabel());
        }
      }
    });

    // Adds the user to each selected available role and moves the items to the member list,
    // re-evaluating the navigator box each time.
    moveLeftB.addEventListener(org.zkoss.zk.ui.event.Events.ON_CLICK, new EventListener() {
      @Override
      public void onEvent(Event event) throws Exception {
        Collection<Listitem> selRoles = new ArrayList<Listitem>(availableRolesLB.getSelectedItems());

        for (Listitem roleLI : selRoles) {

          roles.addToRole(userType, tree.getSelectedItem().getLabel(), roleLI.getLabel());

          roleLI.setParent(rolesLB);
          setReportNavigatorCB(userType, name, navigatorCB);
          ZKUtils.logUserAction("add role to user", roleLI.getLabel() + " role is added to " + tree.getSelectedItem().getLabel());
        }
      }
    });
  }

  /**
   * True when the roles include superadmin, or when hasPriviledge reports the collection lacks
   * PUBLISHER_REPORTS. {"superadmin"} alone gives true.
   */
  private boolean noReportNavigator(Collection<String> userRoles) {
    return userRoles.contains("superadmin") || !roles.hasPriviledge(userRoles, Privilege.PUBLISHER_REPORTS);
  }


  /**
   * Named in the ZK composer style onEvent$componentId. It closes the screen by posting ON_CLOSE
   * to the window.
   */
  public void onClick$fileExitMI(Event ev) {
    org.zkoss.zk.ui.event.Events.postEvent(org.zkoss.zk.ui.event.Events.ON_CLOSE, window, null);
  }

  public void onClick$fileNewLocalUserMI(Event e) throws InterruptedException {
    newLocalUserClicked(false, null);
  }

  public void onClick$fileNewRoleMI(Event e) throws InterruptedException {
    newRoleClicked(false, null);
  }

  public void onClick$fileAddLdapUserMI(Event e) throws InterruptedException {
    addLdapUserClicked(UserType.LDAPUSER);
  }

  public void onClick$fileAddLdapGroupMI(Event e) throws InterruptedException {
    addLdapUserClicked(UserType.LDAPGROUP);
  }

  /**
   * Dispatches on the selected item's parent folder. A selected folder, or no selection, does
   * nothing.
   */
  public void onClick$fileDeleteMI(Event e) throws InterruptedException {
    Treeitem ti = tree.getSelectedItem();
    if (ti == null) {
      return;
    }

    if (ti.getParentItem() == rolesTI) {
      deleteRole();
    } else if (ti.getParentItem() == localUsersTI) {
      deleteLocalUser();
    } else if (ti.getParentItem() == ldapUsersTI) {
      removeLdapUser();
    } else if (ti.getParentItem() == ldapGroupsTI) {
      removeLdapGroup();
    }

  }

  /**
   * Only local users and roles can be renamed from this menu.
   */
  public void onClick$fileRenameMI(Event e) throws InterruptedException {
    Treeitem ti = tree.getSelectedItem();
    if (ti == null) {
      return;
    }

    if (ti.getParentItem() == localUsersTI) {
      renameUser();
    } else if (ti.getParentItem() == rolesTI) {
      renameRole();
    }

  }

  /**
   * Opens the LDAP picker, then reads its "users" or "groups" attribute after the modal call
   * returns. Names already present, ignoring case, are skipped silently. LDAP users matching a
   * local user are collected and reported. Each remaining name joins two default roles and gets a
   * tree item in sorted position, and the list panel for the type is redrawn.
   */
  private void addLdapUserClicked(final UserType type) throws SuspendNotAllowedException, InterruptedException {
    LdapAddNewUserWindow w = new LdapAddNewUserWindow(type);
    w.setPage(self.getPage());
    ZKUtils.doModal(w);

    Collection<String> usersToAdd = new TreeSet<String>();
    Collection<String> currentLdapUsers = new TreeSet<String>();
    Collection<String> currentLocalUsers = new TreeSet<String>();
    Collection<String> exitingUsers = new TreeSet<String>();

    if (type == UserType.LDAPUSER) {
      usersToAdd = (Collection<String>) w.getAttribute("users");
      currentLdapUsers = roles.getLdapUsers();
      // Local users are collected only for LDAP users. For groups the set stays empty, so no group
      // is held back as a local user clash.
      currentLocalUsers = roles.getLocalUsers();
    } else if (type == UserType.LDAPGROUP) {
      usersToAdd = (Collection<String>) w.getAttribute("groups");
      currentLdapUsers = roles.getLdapGroups();
    }

    // Cancelling the picker or choosing nothing leaves without redrawing any panel.
    if (usersToAdd == null || usersToAdd.isEmpty()) {
      return;
    }

    for (String userToAdd : usersToAdd) {
      if (contains(currentLdapUsers, userToAdd)) {
        continue;
      }

      if (contains(currentLocalUsers, userToAdd)) {
        exitingUsers.add(userToAdd);
        continue;
      }

      try {
        // A new entry joins the hidden role and "public", the same defaults given to new local
        // users.
        roles.addToRole(type, userToAdd, "surveyor");
        roles.addToRole(type, userToAdd, "public");

        Treechildren tc = new Treechildren();
        Treeitem newTI = new Treeitem();
        if (type == UserType.LDAPUSER) {
          tc = ldapUsersTI.getTreechildren();
          newTI = createLdapUserTreeitem(userToAdd);
        } else if (type == UserType.LDAPGROUP) {
          tc = ldapGroupsTI.getTreechildren();
          newTI = createLdapGroupTreeitem(userToAdd);
        }

        // Inserts before the first label greater by case-sensitive compareTo. "carl" goes before
        // "dave" in [alice, dave]; with no greater label, newTI stays set and is appended.
        for (Treeitem ti : tc.getItems()) {
          if (userToAdd.compareTo(ti.getLabel()) < 0) {
            tc.insertBefore(newTI, ti);
            newTI = null;
            break;
          }
        }
        if (newTI != null) {
          tc.appendChild(newTI);
        }

        if (tree.getSelectedItem() == ldapUsersTI || tree.getSelectedItem() == ldapGroupsTI) {
          org.zkoss.zk.ui.event.Events.postEvent(org.zkoss.zk.ui.event.Events.ON_CLICK, tree, null);
        }

        if (type == UserType.LDAPUSER) {
          ZKUtils.logUserAction("create ldap user", userToAdd);
        } else if (type == UserType.LDAPGROUP) {
          ZKUtils.logUserAction("create ldap group", userToAdd);
        }
      } catch (Exception e) {
        logger.warn(e.getMessage());
        logger.debug("", e);
      }
    }

    // Builds a comma-joined list and drops the final comma, so {a, b} becomes "a,b". The wording
    // depends on whether one or several names clash.
    if (!exitingUsers.isEmpty()) {
      String info = "";
      for (String user : exitingUsers) {
        info += user + ",";
      }

      if (exitingUsers.size() == 1) {
        Messagebox
            .show("The user [" + info.substring(0, info.length() - 1) + "] already exists as a local user. It will not be added.",
                "Warning Adding Ldap User", Messagebox.OK, "z-messagebox-icon z-messagebox-information");
        ZKUtils.logUserAction(
            ZKUtils.getUserName(), "duplcate new ldap user", "The user [" + info.substring(0, info.length() - 1)
                + "] already exists as a local user.", Level.WARN);

      } else {

        Messagebox.show(
            "The users [" + info.substring(0, info.length() - 1) + "] already exist as local users. They will not " + "be added.",
            "Warning Adding Ldap Users", Messagebox.OK, "z-messagebox-icon z-messagebox-information");
        ZKUtils.logUserAction(ZKUtils.getUserName(), "duplcate new ldap users",
            "The users [" + info.substring(0, info.length() - 1) + "] already exist as local users.", Level.WARN);

      }
    }

    if (type == UserType.LDAPUSER) {
      showLdapUsers();
    } else if (type == UserType.LDAPGROUP) {
      showLdapGroups();
    }

  }

  /**
   * Case-insensitive membership test used for duplicates and tree pruning. s must not be null, or
   * equalsIgnoreCase is called on null.
   */
  private boolean contains(Collection<String> items, String s) {
    for (String item : items) {
      if (s.equalsIgnoreCase(item)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Shows the new user dialog. OK validates the fields, stores "user" and "password" as window
   * attributes and detaches. Cancel or close leaves them null, so addUserToRole creates nothing
   * and false is returned. isCopied and currentName only change the title and the cloning step.
   */
  private boolean newLocalUserClicked(boolean isCopied, String currentName) throws InterruptedException {
    boolean ret = false;

    final Window w = new Window("Create A New Local User", "normal", false);
    if (isCopied) {
      w.setTitle("Clone User With Roles");
    }
    w.setWidth("235px");
    w.setClosable(true);
    w.setContentStyle("padding:8px");

    Vbox vb = new Vbox();
    vb.setParent(w);

    Hbox usernameHB = new Hbox();
    usernameHB.setParent(vb);
    new Label("Username:").setParent(usernameHB);
    final Textbox userTB = new Textbox("");
    userTB.setWidth("150px");
    userTB.setParent(usernameHB);

    Hbox passwordHB = new Hbox();
    passwordHB.setParent(vb);
    new Label("Password:").setParent(passwordHB);
    final Textbox passTB = new Textbox("");
    passTB.setType("password");
    passTB.setWidth("150px");
    passTB.setParent(passwordHB);

    Hbox hb = new Hbox();
    hb.setParent(vb);
    hb.setStyle("margin-left:auto; margin-right:auto; margin-top:4px; margin-bottom:0px");

    Button okB = new Button("OK");
    okB.setWidth("60px");
    okB.setParent(hb);

    Button cancelB = new Button("Cancel");
    cancelB.setWidth("60px");
    cancelB.setParent(hb);


    okB.addEventListener(org.zkoss.zk.ui.event.Events.ON_CLICK, new EventListener() {
      public void onEvent(Event event) throws Exception {
        String user = userTB.getValue().trim();
        String pass = passTB.getValue().trim();

        if (user.length() == 0) {
          throw new WrongValueException(userTB, "You must specify a valid username");
        }
        // The name must differ, ignoring case, from every local user and every LDAP user.
        for (String existingUser : users.getUsers()) {
          if (existingUser.equalsIgnoreCase(user)) {
            throw new WrongValueException(userTB, "A user with that name already exists");
          }
        }
        for (String existingLDAPUser : roles.getLdapUsers()) {
          if (existingLDAPUser.equalsIgnoreCase(user)) {
            throw new WrongValueException(userTB, "A user with that name already exists in Ldap");
          }
        }
        // The disallowed characters come from NameWindow, so names created here follow the same
        // rule as renames.
        for (String c : NameWindow.invalidChars) {
          if (user.indexOf(c) != -1) {
            throw new WrongValueException(userTB, "'" + c + "' characters are not allowed");
          }
        }
        if (user.length() > MAX_NAME_LENGTH) {
          throw new WrongValueException(userTB, "User names cannot exceed " + MAX_NAME_LENGTH + " characters in length");
        }
        if (pass.length() > MAX_PASSWORD_LENGTH) {
          throw new WrongValueException(passTB, "Passwords cannot exceed " + MAX_PASSWORD_LENGTH + " characters in length");
        }
        if (pass.length() < MIN_PASSWORD_LENGTH) {
          throw new WrongValueException(passTB, "Passwords cannot be less than " + MIN_PASSWORD_LENGTH + " characters in length");
        }
        boolean containsUpperCaseChar = false;
        boolean containsLowerCaseChar = false;
        boolean containsDigit = false;
        boolean containsSpecialChar = false;
        for (int i = 0; i < pass.length(); i++) {
          if (Character.isUpperCase(pass.charAt(i))) {
            containsUpperCaseChar = true;
          }
          if (Character.isLowerCase(pass.charAt(i))) {
            containsLowerCaseChar = true;
          }
          if (Character.isDigit(pass.charAt(i))) {
            containsDigit = true;
          }
        }

        String[] specialCh =
            new String[] {"!", " ", "#", "$", "%", "&", "'", "(", ")", "*", "+", ",", "-", ".", "/", ":", ";", "<", "=", ">", "?", "@",
                "[", "]", "\\", "^", "_", "`", "{", "|", "}", "~", "\""};
        for (String s : specialCh) {
          if (pass.contains(s)) {
            containsSpecialChar = true;
            break;
          }
        }

        // Only the else branch acts: a password missing any of the four classes is refused.
        if (containsUpperCaseChar && containsLowerCaseChar && containsDigit && containsSpecialChar) {
        } else {
          throw new WrongValueException(passTB,
              "Passwords must contain an upper case, a lower case, a numeric and a special character");
        }

        w.setAttribute("user", user);
        w.setAttribute("password", pass);
        w.detach();
      }
    });


    cancelB.addEventListener(org.zkoss.zk.ui.event.Events.ON_CLICK, new EventListener() {
      public void onEvent(Event event) throws Exception {
        w.detach();
      }
    });

    // Add quick keys to ease creating new users.
    userTB.addForward(org.zkoss.zk.ui.event.Events.ON_OK, okB, org.zkoss.zk.ui.event.Events.ON_CLICK);
    // Pressing Enter in either box acts like clicking OK.
    passTB.addForward(org.zkoss.zk.ui.event.Events.ON_OK, okB, org.zkoss.zk.ui.event.Events.ON_CLICK);

    w.setPage(self.getPage());
    ZKUtils.doModal(w);

    String user = (String) w.getAttribute("user");
    String password = (String) w.getAttribute("password");
    ret = addUserToRole(UserType.LOCALUSER, ret, user, password, isCopied, currentName);

    return ret;
  }


  /**
   * Role dialog with the same attribute pattern: OK stores "role" and detaches, and Cancel leaves
   * it null so addPrivToRole does nothing.
   */
  private boolean newRoleClicked(boolean isCopied, String currentName) throws InterruptedException {
    boolean ret = false;

    final Window w = new Window("Create A New Role", "normal", false);
    if (isCopied) {
      w.setTitle("Create Role With Cloned Privileges");
    }
    w.setWidth("260px");
    w.setClosable(true);
    w.setContentStyle("padding:8px");

    Vbox vb = new Vbox();
    vb.setParent(w);

    new Label("Name of Role:").setParent(vb);
    final Textbox roleTB = new Textbox("");
    roleTB.setWidth("236px");
    roleTB.setParent(vb);

    Hbox hb = new Hbox();
    hb.setParent(vb);
    hb.setStyle("margin-left:auto; margin-right:auto; margin-top:4px; margin-bottom:0px");

    Button okB = new Button("OK");
    okB.setWidth("60px");
    okB.setParent(hb);

    Button cancelB = new Button("Cancel");
    cancelB.setWidth("60px");
    cancelB.setParent(hb);


    okB.addEventListener(org.zkoss.zk.ui.event.Events.ON_CLICK, new EventListener() {
      public void onEvent(Event event) throws Exception {
        String role = roleTB.getValue().trim();
        if (role.length() == 0) {
          throw new WrongValueException(roleTB, "You must specify a valid name for the role");
        }
        // Role names must differ, ignoring case, from every existing role.
        for (String existingRole : roles.getRoles()) {
          if (existingRole.equalsIgnoreCase(role)) {
            throw new WrongValueException(roleTB, "A role with that name already exists");
          }
        }
        for (String c : NameWindow.invalidChars) {
          if (role.indexOf(c) != -1) {
            throw new WrongValueException(roleTB, "'" + c + "' characters are not allowed");
          }
        }
        if (role.length() > MAX_NAME_LENGTH) {
          throw new WrongValueException(roleTB, "Role names cannot exceed " + MAX_NAME_LENGTH + " characters in length");
        }

        w.setAttribute("role", role);
        w.detach();
      }
    });

    cancelB.addEventListener(org.zkoss.zk.ui.event.Events.ON_CLICK, new EventListener() {
      public void onEvent(Event event) throws Exception {
        w.detach();
      }
    });

    // Add quick keys to ease creating new roles.
    roleTB.addForward(org.zkoss.zk.ui.event.Events.ON_OK, okB, org.zkoss.zk.ui.event.Events.ON_CLICK);

    w.setPage(self.getPage());
    ZKUtils.doModal(w);

    String role = (String) w.getAttribute("role");
    ret = addPrivToRole(ret, role, isCopied, currentName);

    return ret;
  }


  /**
   * Creates the user, then sets up roles. A clone copies the template's options and every role it
   * holds, including the hidden one; a plain user joins the two default roles. It returns true
   * after those steps and inserts a sorted tree item.
   */
  private boolean addUserToRole(UserType userType, boolean ret, String user, String password, boolean isCopied,
      String currentName) {
    if (user != null) {

      try {
        users.createUser(user, password);

        if (isCopied) {

          users.updateOptions(user, users.getOptions(currentName));

          Collection<String> userRoles = new TreeSet<String>(roles.getRolesByUser(UserType.LOCALUSER, currentName));
          for (String r : userRoles) {
            roles.addToRole(UserType.LOCALUSER, user, r);
          }
        } else {
          roles.addToRole(UserType.LOCALUSER, user, "surveyor");
          roles.addToRole(UserType.LOCALUSER, user, "public");
        }

        ret = true;

        Treechildren tc = localUsersTI.getTreechildren();
        Treeitem newTI = createUserTreeitem(user);

        for (Treeitem ti : tc.getItems()) {
          if (user.compareTo(ti.getLabel()) < 0) {
            tc.insertBefore(newTI, ti);
            newTI = null;
            break;
          }
        }
        if (newTI != null) {
          tc.appendChild(newTI);
        }

        // Posting ON_SELECT makes the select listener redraw the local users list when that folder
        // is selected.
        if (tree.getSelectedItem() == localUsersTI) {
          org.zkoss.zk.ui.event.Events.postEvent(org.zkoss.zk.ui.event.Events.ON_SELECT, tree, null);
        }

      } catch (Exception e) {
        try {
          Messagebox.show(e.getMessage(), "Error Creating User", Messagebox.OK, "z-messagebox-icon z-messagebox-error");
        } catch (Exception e1) {
        }
      }

      // The action is logged whenever a name came back from the dialog, whether or not creation
      // succeeded.
      ZKUtils.logUserAction("create local user", user);
    }

    return ret;
  }


  /**
   * Creates the role. A clone copies the template's privilege set and view privileges when they
   * are non-empty; groups and the default directory are not copied. A plain new role gets
   * ALL_GROUPS, ALL_VIEWS and PUBLISHER_REPORTS.
   */
  private boolean addPrivToRole(boolean ret, String role, boolean isCopied, String currentName) {
    if (role != null) {

      try {
        roles.createRole(role);

        if (isCopied) {
          Collection<Privilege> p = roles.getPrivilegeSet(currentName);
          if (p != null && p.size() > 0) {
            roles.setPrivileges(role, p);
          }

          Collection<Pair<String, String>> vp = roles.getViewPrivileges(currentName);
          if (vp != null && vp.size() > 0) {
            roles.setViewsToRole(role, vp);
          }
        } else {
          Collection<Privilege> p = new HashSet<Privilege>();
          p.add(Privilege.ALL_GROUPS);
          p.add(Privilege.ALL_VIEWS);
          p.add(Privilege.PUBLISHER_REPORTS);
          roles.setPrivileges(role, p);
        }

        ret = true;

        Treechildren tc = rolesTI.getTreechildren();
        Treeitem newTI = createRoleTreeitem(role);

        for (Treeitem ti : tc.getItems()) {
          if (role.compareTo(ti.getLabel()) < 0) {
            tc.insertBefore(newTI, ti);
            newTI = null;
            break;
          }
        }
        if (newTI != null) {
          tc.appendChild(newTI);
        }

        // Re-posts ON_SELECT so the select listener redraws the roles list when that folder is
        // selected.
        if (tree.getSelectedItem() == rolesTI) {
          org.zkoss.zk.ui.event.Events.postEvent(org.zkoss.zk.ui.event.Events.ON_SELECT, tree, null);
        }

      } catch (Exception e) {
        try {
          Messagebox.show(e.getMessage(), "Error Creating Role", Messagebox.OK, "z-messagebox-icon z-messagebox-error");
        } catch (Exception e1) {
        }
      }

      ZKUtils.logUserAction("create role", role);
    }

    return ret;
  }


  /**
   * The user "sa" is refused by exact name. After confirmation the user is deleted and its tree
   * item detached. A failure shows the message, and the item stays.
   */
  private void deleteLocalUser() throws InterruptedException {
    String user = tree.getSelectedItem().getLabel();
    if (user.equals("sa")) {
      Messagebox.show("The local user 'sa' cannot be deleted.");
      return;
    }
    int response = Messagebox.show("This will permanently delete this local user. Are you sure?", "Delete " + user,
        Messagebox.YES | Messagebox.NO, "z-messagebox-icon z-messagebox-question");
    if (response != Messagebox.YES) {
      return;
    }

    try {
      users.deleteUser(user);
      tree.getSelectedItem().setParent(null);
    } catch (Exception e) {
      Messagebox.show(e.getMessage(), "Error deleting user", Messagebox.OK, "z-messagebox-icon z-messagebox-error");
    }

    ZKUtils.logUserAction("delete user", user);
  }

  /**
   * Removes stored options under the lower-cased name and the user's memberships in all roles,
   * then detaches the tree item.
   */
  private void removeLdapUser() throws InterruptedException {
    String user = tree.getSelectedItem().getLabel();
    int response = Messagebox.show("This will remove the ldap user: " + user + " from Surveyor Access. Are you sure?", "Remove Users",
        Messagebox.YES | Messagebox.NO, "z-messagebox-icon z-messagebox-question");
    if (response != Messagebox.YES) {
      return;
    }

    try {
      // Options are keyed by the lower-cased LDAP name here, so "Bob" drops the options stored as
      // "bob".
      users.removeOptions(user.toLowerCase());
      roles.removeUserFromAllRoles(UserType.LDAPUSER, user);
      tree.getSelectedItem().setParent(null);
    } catch (Exception e) {
      Messagebox.show(e.getMessage(), "Error removing ldap user", Messagebox.OK, "z-messagebox-icon z-messagebox-error");
    }

    ZKUtils.logUserAction("remove Ldap user", user + " will be removed from Surveyor Access");
  }


  /**
   * Same steps as removeLdapUser, for a group.
   */
  private void removeLdapGroup() throws InterruptedException {
    String user = tree.getSelectedItem().getLabel();
    int response = Messagebox.show("This will remove the ldap group: " + user + " from Surveyor Access. Are you sure?", "Remove Groups",
        Messagebox.YES | Messagebox.NO, "z-messagebox-icon z-messagebox-question");
    if (response != Messagebox.YES) {
      return;
    }

    try {
      users.removeOptions(user.toLowerCase());
      roles.removeUserFromAllRoles(UserType.LDAPGROUP, user);
      tree.getSelectedItem().setParent(null);
    } catch (Exception e) {
      Messagebox.show(e.getMessage(), "Error removing ldap group", Messagebox.OK, "z-messagebox-icon z-messagebox-error");
    }

    ZKUtils.logUserAction("remove Ldap group", user + "will be removed from Surveyor Access");

  }


  /**
   * NameWindow receives the other group names so it can refuse a clash. A changed, trimmed name is
   * renamed in Users and in all roles, then the item label and the detail panel are updated.
   */
  private void renameLdapGroup() throws InterruptedException {
    String currentName = tree.getSelectedItem().getLabel();
    Collection<String> names = roles.getLdapGroups();
    // The current name is removed from the collection handed to NameWindow, so keeping the same
    // name is not treated as a clash.
    names.remove(currentName);
    Window renameWindow = new NameWindow("Rename Ldap Group", names, currentName, MAX_NAME_LENGTH, null);
    renameWindow.setPage(self.getPage());
    ZKUtils.doModal(renameWindow);
    String newName = (String) renameWindow.getAttribute("name");

    if (newName != null && !newName.trim().equals(currentName)) {
      newName = newName.trim();
      try {
        users.renameLdapGroup(currentName, newName);
        roles.renameLdapGroupInAllRoles(currentName, newName);

        tree.getSelectedItem().setLabel(newName);
        showUser(UserType.LDAPGROUP, newName);
      } catch (Exception e) {
        Messagebox.show(e.getMessage(), "Error Renaming User", Messagebox.OK, "z-messagebox-icon z-messagebox-error");
      }
    }

    ZKUtils.logUserAction("rename Ldap group", currentName + " to " + newName);

  }


  /**
   * superadmin is refused ignoring case. Deleting the role and detaching the item happen only
   * after a Yes.
   */
  private void deleteRole() throws InterruptedException {
    String role = tree.getSelectedItem().getLabel();
    if (role.equalsIgnoreCase("superadmin")) {
      Messagebox.show("The superadmin role cannot be deleted.");
      return;

    }

    int response = Messagebox.show("This will permanently delete this role. Are you sure?", "Delete " + role,
        Messagebox.YES | Messagebox.NO, "z-messagebox-icon z-messagebox-question");
    if (response != Messagebox.YES) {
      return;
    }

    try {
      roles.deleteRole(role);
      tree.getSelectedItem().setParent(null);
    } catch (Exception e) {
      Messagebox.show(e.getMessage(), "Error deleting role", Messagebox.OK, "z-messagebox-icon z-messagebox-error");
    }

    ZKUtils.logUserAction("delete role", role);
  }


  /**
   * superadmin and public are protected by exact name. A changed, trimmed name is renamed in
   * Roles, and then the label and the editor panel follow.
   */
  private void renameRole() throws InterruptedException {
    String currentName = tree.getSelectedItem().getLabel();
    if (currentName.equals("superadmin")) {
      Messagebox.show("The role 'superadmin' cannot be renamed", "Error Renaming Role", Messagebox.OK, "z-messagebox-icon z-messagebox-error");
      return;
    }
    if (currentName.equals("public")) {
      Messagebox.show("The role 'public' cannot be renamed", "Error Renaming Role", Messagebox.OK, "z-messagebox-icon z-messagebox-error");
      return;
    }

    Collection<String> names = roles.getRoles();
    names.remove(currentName);
    Window renameWindow = new NameWindow("Rename Role", names, currentName, MAX_NAME_LENGTH, null);
    renameWindow.setPage(self.getPage());
    ZKUtils.doModal(renameWindow);

    String newName = (String) renameWindow.getAttribute("name");
    if (newName != null && !newName.trim().equals(currentName)) {
      newName = newName.trim();
      try {
        roles.renameRole(currentName, newName);

        tree.getSelectedItem().setLabel(newName);
        showRole(newName);
      } catch (Exception e) {
        Messagebox.show(e.getMessage(), "Error Renaming Role", Messagebox.OK, "z-messagebox-icon z-messagebox-error");
      }

      ZKUtils.logUserAction("rename role", currentName + " to " + newName);
    }
  }


  /**
   * Only "sa" is protected. Users.renameUser takes the new name, and the tree label and detail
   * panel follow.
   */
  private void renameUser() throws InterruptedException {
    String currentName = tree.getSelectedItem().getLabel();
    if (currentName.equals("sa")) {
      Messagebox.show("The user 'sa' cannot be renamed", "Error Renaming User", Messagebox.OK, "z-messagebox-icon z-messagebox-error");
      return;
    }

    Collection<String> names = users.getUsers();
    names.remove(currentName);
    Window renameWindow = new NameWindow("Rename User", names, currentName, MAX_NAME_LENGTH, null);
    renameWindow.setPage(self.getPage());
    ZKUtils.doModal(renameWindow);
    String newName = (String) renameWindow.getAttribute("name");

    if (newName != null && !newName.trim().equals(currentName)) {
      newName = newName.trim();
      try {
        users.renameUser(currentName, newName);

        tree.getSelectedItem().setLabel(newName);
        showUser(UserType.LOCALUSER, newName);
      } catch (Exception e) {
        Messagebox.show(e.getMessage(), "Error Renaming User", Messagebox.OK, "z-messagebox-icon z-messagebox-error");
      }

      ZKUtils.logUserAction("rename user", currentName + " to " + newName);
    }
  }

  /**
   * The trust file and password rows are shown only while SSL is checked.
   */
  private void setVisualForSSL(final Checkbox sslCB, final Hbox sslHB, final Hbox sslPassHB) {
    if (sslCB.isChecked()) {
      sslPassHB.setVisible(true);
      sslHB.setVisible(true);
    } else {
      sslPassHB.setVisible(false);
      sslHB.setVisible(false);
    }
  }

  /**
   * Finds a category item among the root's children by comparing ViewCategory ids, not object
   * identity. Returns null when the category is not in the tree.
   */
  private Treeitem findCategoryTreeitem(ViewCategory category) {
    for (Component c : rootViewTI.getTreechildren().getChildren()) {
      Treeitem ti = (Treeitem) c;
      if (((ViewCategory) ti.getValue()).getId().equals(category.getId())) {
        return ti;
      }
    }
    return null;
  }

  /**
   * Same id search among a category's view items. Returns null when the view is absent.
   */
  private Treeitem findViewTreeitem(ViewInfo vi, Treeitem pi) {
    for (Component c : pi.getTreechildren().getChildren()) {
      Treeitem ti = (Treeitem) c;
      if (((ViewInfo) ti.getValue()).getId().equals(vi.getId())) {
        return ti;
      }
    }
    return null;
  }

  /**
   * Returns the first child of the row's first cell. This is the checkbox for both view and
   * category items, since both are built that way.
   */
  private Checkbox getViewCheckbox(Treeitem ti) {

    return (Checkbox) ((Treecell) ti.getTreerow().getChildren().get(0)).getChildren().get(0);
  }

  /**
   * Builds the view node and inserts it before the first view whose name compares greater. Adding
   * "B" to [A, C] places it between them. A category without children gets a new Treechildren, and
   * the view is appended there.
   */
  Treeitem updateTreeWithNewView(final ViewInfo newView, ViewCategory cat, Treeitem cti, boolean checked, String role) {

    Treeitem newTI = createViewTreeNode(newView, cat, checked, role);
    boolean inserted = false;

    if (cti.getTreechildren() != null) {
      List<Component> ctiChilren = cti.getTreechildren().getChildren();
      List<Treeitem> catChildrenTreeList = new ArrayList<Treeitem>();
      for (Component c : ctiChilren) {
        Treeitem ti = (Treeitem) c;
        catChildrenTreeList.add(ti);
      }
      if (catChildrenTreeList != null && !catChildrenTreeList.isEmpty()) {
        for (Treeitem existingTI : catChildrenTreeList) {
          if (((ViewInfo) existingTI.getValue()).getName().compareTo(newView.getName()) > 0) {
            cti.getTreechildren().insertBefore(newTI, existingTI);
            inserted = true;
            break;
          }
        }
      }
    } else {
      Treechildren catTC = new Treechildren();
      catTC.setParent(cti);
    }
    if (!inserted) {
      cti.getTreechildren().appendChild(newTI);
    }

    return newTI;
  }

  /**
   * Builds a view node in the same shape as createCatViewTree. The box is checked when asked, or
   * when its category box is checked, found by id. It is disabled when Roles reports ALL_VIEWS for
   * the role, whatever the All Views box on screen shows.
   */
  private Treeitem createViewTreeNode(final ViewInfo newView, ViewCategory cat, boolean checked, String role) {
    Treeitem viewTI;
    Treecell viewTCell;
    final Checkbox viewCB;

    viewTI = new Treeitem();
    viewTI.setValue(newView);

    Treerow viewTR = new Treerow();
    viewTR.setParent(viewTI);
    viewTCell = new Treecell();
    viewTCell.setParent(viewTR);
    viewTCell.setImage(ManageViewsWindow.getViewIcon(newView.isEnabled()));
    viewCB = new Checkbox(newView.getName());
    viewCB.setParent(viewTCell);
    viewCB.setAttribute("view", newView);

    if (!checked) {
      for (ViewCategory vc : catCheckboxMap.keySet()) {
        if (vc.getId().equals(cat.getId())) {
          checked = catCheckboxMap.get(vc).isChecked();
          break;
        }
      }
      viewCB.setChecked(checked);
    } else {
      viewCB.setChecked(checked);
    }

    if (roles.hasPriviledge(role, Privilege.ALL_VIEWS)) {
      viewCB.setDisabled(true);

    }

    viewCB.addEventListener(org.zkoss.zk.ui.event.Events.ON_CHECK, new EventListener() {
      public void onEvent(Event event) {
        CheckEvent ce = (CheckEvent) event;
        Treeitem tt = (Treeitem) event.getTarget().getParent().getParent().getParent().getParent().getParent();

        Checkbox cb = catCheckboxMap.get(tt.getValue());
        if (!ce.isChecked()) {
          if (cb.isChecked()) {
            cb.setChecked(false);
          }
          if (rootCB.isChecked()) {
            rootCB.setChecked(false);
          }
        }
      }
    });

    // Registers the new box in its category's set, found by id, so check-all, category toggles and
    // getPermittedViews include it.
    for (ViewCategory vc : checkboxes.keySet()) {
      if (vc.getId().equals(cat.getId())) {
        checkboxes.get(vc).add(viewCB);
        break;
      }
    }

    return viewTI;
  }

  /**
   * Inserts the new category before the first one whose name compares greater, or appends it when
   * none does.
   */
  Treeitem updateTreeWithNewCategory(ViewCategory cat, String role) {
    Treeitem newTI = createCategoryTreeNode(cat, role);
    boolean inserted = false;
    for (Component c : rootViewTI.getTreechildren().getChildren()) {
      Treeitem existingTI = (Treeitem) c;
      if (((ViewCategory) existingTI.getValue()).getName().compareTo(cat.getName()) > 0) {
        rootViewTI.getTreechildren().insertBefore(newTI, existingTI);
        inserted = true;
        break;
      }
    }
    if (!inserted) {
      rootViewTI.getTreechildren().appendChild(newTI);
    }
    return newTI;
  }

  /**
   * Builds a category node that starts unchecked with no views, and registers it in both maps with
   * the same toggling listener as createCatViewTree.
   */
  private Treeitem createCategoryTreeNode(ViewCategory cat, String role) {
    Treeitem catTI;
    Treecell catTCell;
    Checkbox catCB;

    catTI = new Treeitem();
    catTI.setValue(cat);
    catTI.setOpen(false);

    Treerow catTR = new Treerow();
    catTR.setParent(catTI);
    catTCell = new Treecell();
    catTCell.setParent(catTR);
    catTCell.setImage(ManageViewsWindow.getCategoryIcon(cat.isEnabled()));
    catCB = new Checkbox(cat.getName());
    catCB.setParent(catTCell);

    if (roles.hasPriviledge(role, Privilege.ALL_VIEWS)) {
      catCB.setDisabled(true);
    }

    catCheckboxMap.put(cat, catCB);

    catCB.addEventListener(org.zkoss.zk.ui.event.Events.ON_CHECK, new EventListener() {

      public void onEvent(Event event) {
        CheckEvent ce = (CheckEvent) event;
        Treeitem tt = (Treeitem) event.getTarget().getParent().getParent().getParent();
        for (Checkbox cb : checkboxes.get(tt.getValue())) {
          cb.setChecked(ce.isChecked());
          if (!ce.isChecked()) {
            if (rootCB.isChecked()) {
              rootCB.setChecked(false);
            }
          } else {
            boolean check = true;
            for (ViewCategory vc : catCheckboxMap.keySet()) {
              if (!catCheckboxMap.get(vc).isChecked()) {
                check = false;
                break;
              }
            }
            rootCB.setChecked(check);
          }
        }
      }
    });

    checkboxes.put(cat, new HashSet<Checkbox>());
    return catTI;
  }

  /**
   * Acts only while a role's editor is showing, which it detects by the selected item's parent
   * being the roles folder. It patches the view tree in place for deletes, renames, moves and
   * creates of views and categories, and ignores events whose category is not in the tree.
   */
  protected void handleEvent(com.sl.surveyor.event.Event<?> ev) {

    logger.debug("Role window got category/view -->EVENT=" + ev);
    Treeitem ti = tree.getSelectedItem();
    if (ti == null) {
      return;
    }
    Treeitem pi = ti.getParentItem();
    if (pi == rolesTI) {

      if (ev instanceof ViewEvent) {

        final ViewEvent ve = (ViewEvent) ev;
        ViewInfo vi = ve.getView();
        ViewCategory cat = vi.getCategory();
        Treeitem cti = findCategoryTreeitem(cat);
        if (ve.isDelete()) {
          if (cti != null) {
            removeViewTreeItem(ti, vi, cat, cti);
          }
        } else if (ve.isRename()) {
          ve.getOldName();
          if (cti != null) {
            Treeitem vti = findViewTreeitem(vi, cti);
            if (vti != null)
              getViewCheckbox(vti).setLabel(vi.getName());
          }
        } else if (ve.isMove()) {

          // A move removes the view from its old category and adds it to the new one. The view
          // stays checked in its new place only if it had been granted on its own before.
          ViewCategory oldCat = ve.getOldCategory();
          Treeitem oldCti = findCategoryTreeitem(oldCat);

          boolean checked = false;
          if (oldCti != null) {
            checked = removeViewTreeItem(ti, vi, oldCat, oldCti);
          }
          if (cti != null) {
            updateTreeWithNewView(vi, cat, cti, checked, ti.getLabel());
          }

        } else if (ve.isCreate()) {

          if (cti != null) {
            updateTreeWithNewView(vi, cat, cti, false, ti.getLabel());
          }
        }
      } else if (ev instanceof CategoryEvent) {

        final CategoryEvent ce = (CategoryEvent) ev;
        ViewCategory cat = ce.getCategory();
        if (ce.isCreate()) {

          updateTreeWithNewCategory(cat, ti.getLabel());
        } else if (ce.isDelete()) {

          Treeitem cti = findCategoryTreeitem(cat);
          if (cti != null) {
            cti.setParent(null);
            // Both maps are cleaned by id, so getPermittedViews no longer reports the deleted
            // category.
            for (ViewCategory vc : catCheckboxMap.keySet()) {
              if (vc.getId().equals(cat.getId())) {
                catCheckboxMap.remove(vc);
                checkboxes.remove(vc);
                break;
              }
            }
          }
        } else if (ce.isRename()) {

          Treeitem cti = findCategoryTreeitem(cat);
          if (cti != null) {
            getViewCheckbox(cti).setLabel(cat.getName());

            for (ViewCategory vc : catCheckboxMap.keySet()) {
              if (vc.getId().equals(cat.getId())) {
                // Renaming also updates the name on the matching map key, because
                // getPermittedViews sends key names to Roles.
                vc.setName(cat.getName());
              }
            }
          }
        }
      }
    }
  }

  /**
   * Detaches the view item and drops its box, matched by label, from the category's set. Returns
   * true only when that box was checked while the category box was not, meaning the view was
   * granted on its own. A checked view in a checked category gives false.
   */
  private boolean removeViewTreeItem(Treeitem ti, ViewInfo vi, ViewCategory cat, Treeitem cti) {
    boolean checked = false;
    final Treeitem vti = findViewTreeitem(vi, cti);
    if (vti != null) {
      vti.setParent(null);
      boolean isCatPermitted = false;
      Checkbox catCB;
      for (ViewCategory vc : catCheckboxMap.keySet()) {
        if (vc.getId().equals(cat.getId())) {
          catCB = catCheckboxMap.get(vc);
          isCatPermitted = catCB.isChecked();
          break;
        }

      }
      Set<Checkbox> viewCBSet = new HashSet<Checkbox>();
      for (ViewCategory vc : checkboxes.keySet()) {
        if (vc.getId().equals(cat.getId())) {
          viewCBSet = checkboxes.get(vc);
          break;
        }
      }
      Checkbox vcb;

      for (Checkbox vcb1 : new HashSet<Checkbox>(viewCBSet)) {
        if (vcb1.getLabel().equals(vi.getName())) {
          vcb = vcb1;
          if (!isCatPermitted && vcb.isChecked()) {
            checked = true;
          }
          viewCBSet.remove(vcb);

          break;
        }
      }
    }
    return checked;
  }


  /**
   * Removes the observer from all three registrations made or implied in doAfterCompose, after the
   * base cleanup.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void cleanup() {
    super.cleanup();
    Events.removeEventListener(dob);
    Events.removeEventListener(ViewEvent.class, dob);
    Events.removeEventListener(CategoryEvent.class, dob);

  }

  @Override
  public void destroy() {
    super.destroy();
  }

  /**
   * All Views checked gives an empty set. Otherwise a checked category gives (category, null),
   * meaning the whole category, and an unchecked one gives a pair per checked view. Category
   * "Sales" with only "Q1" checked gives {(Sales, Q1)}.
   */
  private Set<Pair<String, String>> getPermittedViews(Checkbox allViewCB) {
    Set<Pair<String, String>> views = new HashSet<>();
    if (!allViewCB.isChecked()) {
      for (ViewCategory cat : checkboxes.keySet()) {
        if (catCheckboxMap.get(cat).isChecked()) {
          views.add(new Pair<String, String>(cat.getName(), null));
        } else {
          for (Checkbox viewCB : checkboxes.get(cat)) {
            if (viewCB.isChecked()) {
              views.add(new Pair<String, String>(cat.getName(), viewCB.getLabel()));
            }
          }
        }
      }
    }
    return views;
  }

  /**
   * Re-reads the user's roles after a move. If the navigator is no longer allowed, the box is
   * disabled and unchecked. Otherwise it is enabled, keeping its checked state.
   */
  private void setReportNavigatorCB(UserType userType, String name, Checkbox navigatorCB) {
    Collection<String> tmpRoles = roles.getRolesByUser(userType, name);

    if (noReportNavigator(tmpRoles)) {
      Map<String, String> newOptions = users.getOptions(name);

      navigatorCB.setDisabled(true);
      navigatorCB.setChecked(false);
      // The option is removed from the map fetched here and the options are saved.
      if (newOptions.containsKey("report-navigator")) {
        newOptions.remove("report-navigator");
        users.updateOptions(name, newOptions);
      }
      navigatorCB.setTooltiptext("None of the user's roles are privileged to see archived reports");
    } else {
      navigatorCB.setDisabled(false);
    }
  }

  /**
   * All Groups checked gives an empty set. Otherwise renderAll first, so that selections on
   * unrendered pages count, then the selected labels.
   */
  private Set<String> getPermittedGroups(final Checkbox groupsCB, final Listbox groupLB) {

    Set<String> groups = new HashSet<String>();
    if (!groupsCB.isChecked()) {

      groupLB.renderAll();

      for (Listitem li : groupLB.getSelectedItems()) {
        groups.add(li.getLabel());
      }
    }
    return groups;

  }

}
