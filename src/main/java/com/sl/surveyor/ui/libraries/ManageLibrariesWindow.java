/*
 * A ZK composer for the library management window that shows the application's SurveyorLibrary
 * tree as Treeitems and edits it: create, copy/paste, move, delete, export, import and extract
 * inline code into entries. Every edit changes the shared LibrariesFile model, saves it to disk
 * and fires a SurveyorLibraryEvent asynchronously rather than touching the tree directly. update()
 * receives those events through a DesktopObserver and patches the matching Treeitems, so the same
 * path also reflects edits made from other windows. Selecting a node swaps in
 * library_properties.zul in the centre panel, and the paste clipboard is held as an attribute on
 * this component.
 */
package com.sl.surveyor.ui.libraries;

import com.sl.security.UserPrivileges;
import com.sl.surveyor.App;
import com.sl.surveyor.CurrentVersion;
import com.sl.surveyor.event.DesktopObserver;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.Unavailable;
import com.sl.surveyor.libraries.LibrariesFile;
import com.sl.surveyor.libraries.SurveyorLibrary;
import com.sl.surveyor.libraries.SurveyorLibraryEvent;
import com.sl.surveyor.libraries.UnavailableLibrary;
import com.sl.surveyor.report.ViewEvent;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.ui.SurveyorForwardComposer;
import com.sl.surveyor.ui.TreeNodeComparator;
import com.sl.surveyor.ui.UIUtils;
import com.sl.surveyor.ui.WindowLock;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.surveyor.utils.FileUtils;
import com.sl.surveyor.utils.FileValidationService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.jdom.JDOMException;
import org.zkoss.util.media.Media;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.SuspendNotAllowedException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zul.Center;
import org.zkoss.zul.Fileupload;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Tree;
import org.zkoss.zul.Treecell;
import org.zkoss.zul.Treechildren;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Treerow;
import org.zkoss.zul.Window;

/**
 * ZK composer
 * Edits the library tree.
 */
public class ManageLibrariesWindow extends SurveyorForwardComposer implements Observer {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = Logger.getLogger(ManageLibrariesWindow.class);

    /**
     * Initial code for new script entries, read once at class load from Template.groovy in the
     * application home; newClicked uses it only when the chosen type is script.
     */
    private static final String defaultScript;
    static {
        String tempVal;
        try {
            tempVal = FileUtils.loadFromFile(new File(App.getAppHome(), "Template.groovy"));
        } catch (IOException ioe) {
            // Falling back to an empty template lets the class still load when the file is
            // missing; the failure is only logged.
            tempVal = "";
            logger.error("Unable to find default scripting template.", ioe);
        }
        defaultScript = tempVal;
    }

    public static final String TREE_MODEL = "treeModel";
    /**
     * Key under which buildPropertiesPanel passes the selected SurveyorLibrary to
     * library_properties.zul in the creation arguments.
     */
    public static final String LIB_ARG = "library";

    private Tree libraryTree;
    private Center mainPanel;
    private Menuitem pastePopupFolderMI;
    private Menuitem pastePopupLeafMI;

    /**
     * The application-wide library model from App.getSurveyorLibraries(); every successful
     * mutation in this class ends with libFile.saveToDisk().
     */
    private LibrariesFile libFile;

    /**
     * Bridges library events to update() on this desktop; registered in doAfterCompose and
     * unregistered in onClose$manageLibraries, so it lives exactly as long as the window.
     */
    private DesktopObserver dObs;

    public ManageLibrariesWindow() {}

    @Override
    public void doAfterCompose(Component comp) throws Exception {
        // The superclass call comes first so the window and component fields are available before
        // the privilege check and tree build use them.
        super.doAfterCompose(comp);

        ZKUtils.addPrivilegeCheck(window, UserPrivileges.Privilege.EDIT_LIBRARIES);

        libFile = App.getSurveyorLibraries();

        // The observer is built from this desktop and this composer and registered for
        // SurveyorLibraryEvent, so events thrown by any of the handlers below come back in through
        // update().
        dObs = new DesktopObserver(desktop, this);
        Events.addEventListener(SurveyorLibraryEvent.class, dObs);

        // Initial population; the same method is reused when an import event requires a full
        // refresh.
        rebuildTree();
    }

    private void rebuildTree() {
        // Every existing node is dropped and the properties panel cleared before the single root
        // node is rebuilt, so no stale Treeitem or panel for a removed library survives.
        libraryTree.getTreechildren().getChildren().clear();
        buildPropertiesPanel(null);

        // The root is created open, while createTreeNode leaves all its descendants closed.
        createTreeNode(libFile.getLibraries(), true).setParent(libraryTree.getTreechildren());
    }

    /**
     * Create a treenode for the given library, adding all children nodes.
     * @param lib the library to add.
     * @param open the value to pass to setOpen for the new Treeitem.
     * @return The newly created Treeitem.
     */
    public static Treeitem createTreeNode(SurveyorLibrary lib, boolean open) {
        // The context popup id depends on the node kind: leaves get libraryLeafPopup, folders
        // libraryFolderPopup, and the root is overridden to libraryRootPopup whatever its leaf
        // flag. These ids select which of the onClick handlers below a right-click can reach.
        Treeitem catTI = new Treeitem();
        catTI.setContext(lib.isLeaf() ? "libraryLeafPopup" : "libraryFolderPopup");
        if (lib.isRoot()) {
            catTI.setContext("libraryRootPopup");
        }
        // The Treeitem value holds the library object itself; findTreeitem, getSelected and update
        // all rely on matching it by identity.
        catTI.setValue(lib);
        catTI.setOpen(open);
        Treerow folderTR = new Treerow();
        folderTR.setParent(catTI);
        folderTR.setStyle("white-space: nowrap");
        Treecell folderTCell = new Treecell(lib.getName());
        folderTCell.setParent(folderTR);
        if (lib.isRoot()) {
            // The root always shows the label "Libraries" instead of its stored name.
            folderTCell.setLabel("Libraries");
        }
        folderTCell.setImage(LibraryTreeitemRenderer.IMAGES_BY_TYPE.get(lib.getType()));

        // Folders get a Treechildren even when empty, which addLibraryToFolderTI needs in order to
        // insert into them later.
        if (!lib.isLeaf()) {
            Treechildren folderTC = new Treechildren();
            folderTC.setParent(catTI);
            // Children are copied before sorting so the library's own child collection is not
            // reordered; TreeNodeComparator sets the display order that addLibraryToFolderTI also
            // keeps.
            List<SurveyorLibrary> sortedChildren = new ArrayList<>(lib.getChildren());
            Collections.sort(sortedChildren, new TreeNodeComparator());
            for (SurveyorLibrary child : sortedChildren) {
                createTreeNode(child, false).setParent(folderTC);
            }
        }

        return catTI;
    }

    @SuppressWarnings("unused")
    public void onSelect$libraryTree(Event ev) throws Exception {
        buildPropertiesPanel(libraryTree.getSelectedItem());
    }

    @SuppressWarnings("Duplicates")
    private void buildPropertiesPanel(Treeitem selectedItem) {
        // A null selection, as passed by rebuildTree, simply clears the panel.
        SurveyorLibrary currentValue = selectedItem != null ? (SurveyorLibrary)selectedItem.getValue() : null;

        // Only one properties component lives in mainPanel at a time. onClose is posted (queued,
        // not dispatched now) to the old child so it can wind down, and the child is detached
        // right away so the new one can replace it.
        if (!mainPanel.getChildren().isEmpty()) {
            // If not empty, then there must be one kid, a library group or entry properties core.  Close it down and remove it.
            Component firstChild = mainPanel.getFirstChild();
            org.zkoss.zk.ui.event.Events.postEvent("onClose", firstChild, null);
            mainPanel.removeChild(firstChild);
        }

        // The root has no properties page, so selecting it leaves the panel empty.
        if (currentValue != null && !currentValue.isRoot()) {
            Map<String, Object> arg = new HashMap<>();
            arg.put(LIB_ARG, currentValue);

            Executions.createComponents("library_properties.zul", mainPanel, arg);
        }
    }

    /**
     * Menu items, buttons and popup entries with different ids are wired by name to the same few
     * actions; each handler just forwards to the shared method.
     */
    public void onClick$movePopupFolderMI(Event ev) throws Exception {
        moveClicked();
    }
    public void onClick$pastePopupFolderMI(Event ev) throws Exception {
        pasteClicked();
    }
    public void onClick$pastePopupRootFolderMI(Event ev) throws Exception {
        pasteClicked();
    }
    public void onClick$newFolderMI(Event ev) throws Exception {
        newClicked(false);
    }
    public void onClick$newEntryMI(Event ev) throws Exception {
        newClicked(true);
    }
    public void onClick$exportMI(Event ev) throws Exception {
        exportClicked();
    }
    public void onClick$importMI(Event ev) throws Exception {
        importClicked();
    }
    public void onClick$extractTemplatesMI(Event ev) throws Exception {
        extractTemplatesClicked();
    }
    public void onClick$extractScriptsMI(Event ev) throws Exception {
        extractScriptsClicked();
    }
    public void onClick$newFolderB(Event ev) throws Exception {
        newClicked(false);
    }
    public void onClick$newEntryB(Event ev) throws Exception {
        newClicked(true);
    }
    public void onClick$deleteB(Event ev) throws Exception {
        deleteClicked();
    }
    public void onClick$newFolderPopupMI(Event ev) throws Exception {
        newClicked(false);
    }
    public void onClick$expandPopupMI(Event ev) throws Exception {
        expandTree();
    }
    public void onClick$expandRootPopupMI(Event ev) throws Exception {
        expandTree();
    }
    public void onClick$newEntryPopupMI(Event ev) throws Exception {
        newClicked(true);
    }
    public void onClick$newRootEntryPopupMI(Event ev) throws Exception {
        newClicked(true);
    }
    public void onClick$newRootFolderPopupMI(Event ev) throws Exception {
        newClicked(false);
    }
    public void onClick$exportPopupFolderMI(Event ev) throws Exception {
        exportClicked();
    }
    public void onClick$deletePopupFolderMI(Event ev) throws Exception {
        deleteClicked();
    }
    public void onClick$movePopupLeafMI(Event ev) throws Exception {
        moveClicked();
    }
    public void onClick$copyPopupLeafMI(Event ev) throws Exception {
        copyClicked();
    }
    public void onClick$pastePopupLeafMI(Event ev) throws Exception {
        pasteClicked();
    }
    public void onClick$exportPopupLeafMI(Event ev) throws Exception {
        exportClicked();
    }
    public void onClick$deletePopupLeafMI(Event ev) throws Exception {
        deleteClicked();
    }

    /**
     * On close, the open properties child is sent onClose synchronously so it finishes before the
     * window goes, and the event listener is removed so update() is no longer called for this
     * desktop.
     */
    public void onClose$manageLibraries(Event ev) {
        if (!mainPanel.getChildren().isEmpty()) {
            Component firstChild = mainPanel.getFirstChild();
            org.zkoss.zk.ui.event.Events.sendEvent(new Event("onClose", firstChild));
        }

        boolean removed = Events.removeEventListener(SurveyorLibraryEvent.class, dObs);
        if (logger.isDebugEnabled()) {
            logger.debug("Library event listener removed on close: " + removed);
        }
    }

    /**
     * Paste is enabled only when copyClicked has stored something in the clipboard attribute.
     */
    public void onOpen$libraryFolderPopup(Event ev) {
        pastePopupFolderMI.setDisabled(self.getAttribute("clipboard") == null);
    }

    public void onOpen$libraryLeafPopup(Event ev) {
        pastePopupLeafMI.setDisabled(self.getAttribute("clipboard") == null);
    }

    /**
     * Creates a folder or entry under the selection, where a selected leaf means its parent folder
     * and no selection means the root. The tree itself is not modified here; the Added event later
     * makes update() insert the node.
     */
    private void newClicked(boolean leaf) throws SuspendNotAllowedException, InterruptedException, IOException {
        // Find the selected tree item.
        Treeitem selectedItem = libraryTree.getSelectedItem();
        SurveyorLibrary parent = selectedItem == null ? libFile.getLibraries() : (SurveyorLibrary)selectedItem.getValue();

        // If a leaf is selected, create the new item in its parent folder.
        if (parent.isLeaf()) {
            // Both the library and the Treeitem move up one level together, so
            // selectedItem.setOpen below opens the folder that actually receives the child.
            parent = parent.getParent();
            selectedItem = selectedItem.getParentItem();
        }

        // The dialog reads parent and leaf to set up its fields and writes back name and type
        // attributes.
        Map<String, Object> args = new HashMap<>(1);
        args.put("parent", parent);
        args.put("leaf", leaf);
        Window w = (Window) Executions.createComponents("manage_libraries_new.zul", null, args);
        w.setTitle(leaf ? "New Entry" : "New Folder");
        ZKUtils.doModal(w);

        // A null name means the dialog was cancelled and nothing is created.
        String name = (String)w.getAttributes().get("name");
        SurveyorLibrary.LibraryType type =
                (SurveyorLibrary.LibraryType)w.getAttributes().get("type");
        if (name != null) {
            // Only script entries start with the default template; other types get null code.
            String code = type == SurveyorLibrary.LibraryType.script ? defaultScript : null;

            // A null type builds a folder with the name-only constructor; otherwise an entry is
            // stamped with the build number and current user name.
            SurveyorLibrary child = type == null ? new SurveyorLibrary(name) :
                    new SurveyorLibrary(name, type, CurrentVersion.getBuildNumber(), ZKUtils.getUserName(), null, null, code);
            parent.add(child);
            if (selectedItem != null) {
                selectedItem.setOpen(true);
            }
            // update() handles this event by adding a Treeitem under the parent's node in sorted
            // position.
            Events.throwEventAsynch(SurveyorLibraryEvent.getAdded(child));

            if (leaf) {
                ZKUtils.logUserAction("create library", child.getPath() + " type=" + type);
            } else {
                ZKUtils.logUserAction("create library folder", child.getPath());
            }

            libFile.saveToDisk();
        }
    }

    /**
     * Stores a reference to the selected library, not a copy; the copy is made in pasteClicked, so
     * edits to the original between copy and paste are carried into the pasted entry.
     */
    private void copyClicked() {
        // Find the selected tree item.
        Treeitem selectedItem = libraryTree.getSelectedItem();
        if (selectedItem != null) {
            self.setAttribute("clipboard", selectedItem.getValue());
        }
    }

    @SuppressWarnings("Duplicates")
    private void pasteClicked() {
        SurveyorLibrary clipboardLib = (SurveyorLibrary) self.getAttribute("clipboard");
        if (clipboardLib == null) {
            logger.warn("Nothing in clipboard to paste.");
            return;
        }

        // Find the selected tree item.
        Treeitem selectedItem = libraryTree.getSelectedItem();
        // Same target rule as newClicked: a selected leaf means its parent folder, no selection
        // means the root.
        SurveyorLibrary parent = selectedItem == null ? libFile.getLibraries() : (SurveyorLibrary)selectedItem.getValue();
        if (parent.isLeaf()) {
            parent = parent.getParent();
        }

        // getUniqueChildName lets a copy be pasted into its own folder without colliding with the
        // original's name.
        String newName = parent.getUniqueChildName(clipboardLib.getName());
        // The copy constructor duplicates the clipboard library before renaming, so the stored
        // clipboard object is never changed and can be pasted again.
        SurveyorLibrary copy = new SurveyorLibrary(clipboardLib);
        copy.setName(newName);
        parent.add(copy);
        if (logger.isDebugEnabled()) {
            logger.debug("Pasted " + copy.getName() + " into " + parent);
        }
        Events.throwEventAsynch(SurveyorLibraryEvent.getAdded(copy));

        ZKUtils.logUserAction("paste library", "Pasted " + copy.getName() + " into " + parent);

        // A failed save is only logged; the pasted copy stays in the in-memory model and the tree.
        try {
            libFile.saveToDisk();
        } catch (Exception e) {
            logger.error("Unable to save libraries after paste.", e);
        }
    }

    /**
     * Deletes the selected non-root library after confirmation. When views reference it, the user
     * confirms through library_references.zul and each reference is replaced by an
     * UnavailableLibrary; deletion goes ahead only if every affected view could be locked.
     */
    @SuppressWarnings("Duplicates")
    private void deleteClicked() throws IOException, InterruptedException, JDOMException {
        Treeitem selectedItem = libraryTree.getSelectedItem();
        if (selectedItem == null) {
            return;
        }

        SurveyorLibrary selectedLib = (SurveyorLibrary)selectedItem.getValue();
        if (selectedLib != null && !selectedLib.isRoot()) {
            // The map is keyed by a string that becomes the UnavailableLibrary's argument, and
            // each value maps views to the property definitions inside them that refer to the
            // library.
            Map<String, Map<ViewInfo, Set<PropertyDef>>> viewPropMaps = UIUtils.findReferencesInViews(selectedLib);
            // If there are no views to fix, then just ask for confirmation
            if (viewPropMaps.isEmpty()) {
                if (Messagebox.show("Are you sure you wish to delete '" + selectedLib.getName() +
                        "'?", "Delete From Library", Messagebox.YES | Messagebox.NO,
                        "z-messagebox-icon z-messagebox-question") != Messagebox.YES) {
                    return;
                }
            } else {
                // collect the views to be fixed into one set
                Collection<ViewInfo> views = new HashSet<>();
                // A view can appear under several keys, so gathering into a HashSet lists each
                // view once in the dialog.
                for (Map<ViewInfo, Set<PropertyDef>> viewPropMap : viewPropMaps.values()) {
                    views.addAll(viewPropMap.keySet());
                }

                Map<String, Object> args = Collections.singletonMap("views", (Object)views);
                Window w = (Window) Executions.createComponents("library_references.zul", null, args);
                ZKUtils.doModal(w);
                // The dialog sets the OK attribute only when the user accepts; anything else
                // aborts before any view is touched.
                if (w.getAttribute("OK") == null) {
                    return;
                }

                // Replace all references in views with a wrapper "unavailable" property as needed.
                Collection<ViewInfo> failedViews = new HashSet<>();
                for (Map.Entry<String, Map<ViewInfo, Set<PropertyDef>>> entry : viewPropMaps.entrySet()) {
                    failedViews.addAll(makeReferencesUnavailable(new UnavailableLibrary(entry.getKey()), entry.getValue()));
                }

                // If any view was locked by another editor the library is kept so that view's
                // references stay resolvable; views that could be locked have already been
                // rewritten and saved.
                if (!failedViews.isEmpty()) {
                    Collection<String> failedViewNames = new ArrayList<>(failedViews.size());
                    for (ViewInfo view : failedViews) {
                        failedViewNames.add(view.getName());
                    }
                    Messagebox.show("The library entry cannot be deleted. It has been removed from all views except " + failedViewNames +
                        " which are locked for edit. Please try again later.");
                    return;
                }
            }

            ZKUtils.logUserAction("delete library", selectedLib.getPath());

            // The order matters: the script class is removed from libFile, the library is detached
            // from its parent, and the model is saved before the Removed event lets update() drop
            // the Treeitem.
            libFile.removeScriptClass(selectedLib);
            selectedLib.getParent().remove(selectedLib);
            libFile.saveToDisk();

            Events.throwEventAsynch(SurveyorLibraryEvent.getRemoved(selectedLib));
        } else {
            // Reached both for the root and for a Treeitem whose value is null.
            Messagebox.show("The top-level item cannot be deleted", "Delete Library", Messagebox.OK,
                    "z-messagebox-icon z-messagebox-error");
        }
    }

    /**
     * This replaces all references to the given library entry in the views with the given substitute.
     * @param substitute the substitute value to use.
     * @param viewPropMap the views to make the substitution in.  It will only succeed for views that can be
     *                    locked for edit.
     * @return The views that could not be fixed.
     */
    @SuppressWarnings("SameParameterValue")
    private Set<ViewInfo> makeReferencesUnavailable(Unavailable substitute, Map<ViewInfo, Set<PropertyDef>> viewPropMap) {
        // Views that could not be locked, and views that were changed.
        Set<ViewInfo> failedLockViews = new HashSet<>();
        // Views whose properties were rewritten; they are saved in a second pass after all locks
        // have been released.
        Set<ViewInfo> changedViews = new HashSet<>();

        // Get views locked and replace refs.
        for (Map.Entry<ViewInfo, Set<PropertyDef>> entry : viewPropMap.entrySet()) {
            ViewInfo v = entry.getKey();

            WindowLock lock = App.getViews().getLock(v);
            // tryLock does not wait, so a view being edited elsewhere is reported as failed rather
            // than blocking this request.
            if (lock.tryLock(window, ZKUtils.getUserName())) {
                try {
                    for (PropertyDef pd : entry.getValue()) {
                        pd.setPropertyValue(substitute);
                    }
                    changedViews.add(v);
                } finally {
                    // The lock is released in finally so a failing setPropertyValue cannot leave
                    // the view locked.
                    lock.unlock();
                }

                // Notify listeners that the view was updated.
                ViewEvent ve = new ViewEvent(v, window);
                ve.setUpdate(true);
                Events.throwEventAsynch(ve);
            } else {
                failedLockViews.add(v);
            }
        }

        // Update the changed views.
        for (ViewInfo vi : changedViews) {
            // Persisting after the loop keeps the save apart from the lock-and-edit step above.
            App.getViews().updateView(vi);
        }
        return failedLockViews;
    }

    @SuppressWarnings("Duplicates")
    private void expandTree() {
        Treeitem selectedItem = libraryTree.getSelectedItem();
        if (selectedItem != null) {
            // Expands the selected node and all its descendants; does nothing without a selection.
            ZKUtils.expandAll(selectedItem, true);
        }
    }

    @SuppressWarnings("Duplicates")
    private void moveClicked() throws Exception {
        Treeitem selectedItem = libraryTree.getSelectedItem();
        if (selectedItem == null) {
            return;
        }

        Map<String, Object> args = new HashMap<>();
        SurveyorLibrary selectedLib = (SurveyorLibrary)selectedItem.getValue();
        args.put("library", selectedLib);
        // The move dialog receives the selected library and returns the chosen target as a
        // folderPath attribute.
        Window w = (Window) Executions.createComponents("manage_libraries_move.zul", null, args);

        ZKUtils.doModal(w);

        String folderPath = (String) w.getAttribute("folderPath");
        if (folderPath != null) { // Can be null on cancel.
            SurveyorLibrary targetFolder = App.getSurveyorLibraries().getLibraries().getByPath(folderPath);
            // A same-named child in the target would clash, so the move is refused and nothing
            // changes.
            SurveyorLibrary childWithSameName = targetFolder.get(selectedLib.getName());
            if (childWithSameName != null) {
                Messagebox.show("Error: An item called '" + selectedLib.getName() + "' already exists in that folder", "Move Library", Messagebox.OK, "z-messagebox-icon z-messagebox-error");
                return;
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Request to move '" + selectedLib + "' to '" + folderPath + "'");
            }

            String oldPath = selectedLib.getPath();

            // Find views using the given library
            Collection<ViewInfo> views = UIUtils.findReferencesInViews(selectedLib.getType(), selectedLib.getPath());

            // The target is looked up again through libFile; getByPath must resolve folderPath or
            // the move cannot proceed.
            selectedLib.moveTo(libFile.getLibraries().getByPath(folderPath));

            // Force an update of all views impacted.
            for (ViewInfo vi : views) {
                // Each affected view is re-saved so its stored references follow the new path.
                App.getViews().updateView(vi);
            }

            libFile.saveToDisk();

            // The old path travels with the event; update() reacts by re-inserting the Treeitem
            // under the new parent.
            Events.throwEventAsynch(SurveyorLibraryEvent.getMoved(selectedLib, oldPath));
        }
    }

    private void exportClicked() throws SuspendNotAllowedException, InterruptedException {
        // With no selection the export dialog receives no library argument.
        Map<String, Object> args = new HashMap<>();
        Treeitem selectedItem = libraryTree.getSelectedItem();
        if (selectedItem != null) {
            SurveyorLibrary scriptLibrary = (SurveyorLibrary)selectedItem.getValue();
            args.put("library", scriptLibrary);
        }

        Window w = (Window) Executions.createComponents("manage_libraries_export.zul", null, args);
        ZKUtils.doModal(w);
    }

    /**
     * Import libraries with enhanced security and safe temporary file handling
     */
    @SuppressWarnings("Duplicates")
    private void importClicked() throws SuspendNotAllowedException, InterruptedException, IOException {
        try {
            // Initialize file validation service
            FileValidationService fileValidator = FileValidationService.getInstance();
            
            // Fileupload.get blocks until the user picks a file and returns null on cancel, which
            // ends the import quietly.
            Media media = Fileupload.get("Select a libraries file for import  ", "Import Libraries", true);
            if (media == null) {
                return;
            }
            // The lower-cased extension picks the parser: zip or pkg for packages, xml for a plain
            // libraries file. A name with no extension yields an empty string and falls to the
            // rejection branch.
            String extension = FilenameUtils.getExtension(media.getName()).toLowerCase();

            if ("zip".equals(extension) || "pkg".equals(extension)) {
                // Handle ZIP packages with enhanced security
                try {
                    // Process and validate ZIP upload with zip bomb protection
                    Map<String, byte[]> extractedFiles = fileValidator.processAndValidateZipUpload(media);
                    
                    // Validate required library files are present
                    if (!containsLibraryContent(extractedFiles)) {
                        Messagebox.show("The uploaded file does not contain valid library content.", 
                                      "Invalid Library Package", 
                                      Messagebox.OK, "z-messagebox-icon z-messagebox-error");
                        return;
                    }
                    
                    // Create secure temporary file
                    File tempFile = fileValidator.createSecureTempFile("lib_import", ".zip");
                    
                    try {
                        // Write validated ZIP data to secure temporary file
                        try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                            if (media.inMemory()) {
                                fos.write(media.getByteData());
                            } else {
                                IOUtils.copy(media.getStreamData(), fos);
                            }
                        }
                        
                        // Process the validated ZIP file
                        SurveyorLibrary rootLibrary = libFile.getRootLibraryFromZippedBytes(Files.readAllBytes(tempFile.toPath()));
                        
                        // Show import dialog
                        Map<String, Object> args = new HashMap<>();
                        args.put("library", rootLibrary);
                        Window w = (Window) Executions.createComponents("manage_libraries_import.zul", null, args);
                        ZKUtils.doModal(w);

                        // isCancelled checks the dialog's libraries attribute; only a completed
                        // dialog leads to a merge.
                        if (!ZKUtils.isCancelled(w, "libraries")) {
                            // Get the selected root element
                            SurveyorLibrary selectedRoot = (SurveyorLibrary)w.getAttribute("libraries");
                            // The dialog chooses which subtree to import and whether same-named
                            // entries replace existing ones; mergeInTree applies that choice to
                            // the live model before it is saved.
                            boolean overwrite = (Boolean)w.getAttribute("overwrite");

                            libFile.getLibraries().mergeInTree(selectedRoot, overwrite);
                            libFile.saveToDisk();
                            
                            // Set secure permissions on the saved file
                            File librariesFile = new File(App.getAppHome(), "libraries.xml");
                            if (librariesFile.exists()) {
                                fileValidator.setSecurePermissions(librariesFile);
                            }

                            ZKUtils.logUserAction("import library", "importing libraries root is " + selectedRoot.getPath());
                            // The Imported event makes update() rebuild the whole tree, since a
                            // merge can touch any branch.
                            Events.throwEventAsynch(SurveyorLibraryEvent.getImported());
                        }
                        
                    } finally {
                        // Clean up temporary file
                        if (tempFile.exists()) {
                            tempFile.delete();
                        }
                    }
                    
                } catch (SecurityException ex) {
                    logger.error("Security violation during library import", ex);
                    Messagebox.show("Security error: " + ex.getMessage(), "Import Libraries", 
                                  Messagebox.OK, "z-messagebox-icon z-messagebox-error");
                    return;
                }
                
            } else if ("xml".equals(extension)) {
                // Handle XML files with enhanced security
                try {
                    // Process and validate XML upload
                    byte[] xmlData = fileValidator.processAndValidateXmlUpload(media);
                    
                    // Create secure temporary file
                    File tempFile = fileValidator.createSecureTempFile("lib_import", ".xml");
                    
                    try {
                        // Write validated XML data
                        Files.write(tempFile.toPath(), xmlData);
                        
                        // Process the validated XML
                        SurveyorLibrary rootLibrary = libFile.getRootLibraryFromStringReader(new StringReader(new String(xmlData)));
                        
                        // Show import dialog
                        Map<String, Object> args = new HashMap<>();
                        args.put("library", rootLibrary);
                        Window w = (Window) Executions.createComponents("manage_libraries_import.zul", null, args);
                        ZKUtils.doModal(w);

                        if (!ZKUtils.isCancelled(w, "libraries")) {
                            // Get the selected root element
                            SurveyorLibrary selectedRoot = (SurveyorLibrary)w.getAttribute("libraries");
                            boolean overwrite = (Boolean)w.getAttribute("overwrite");

                            libFile.getLibraries().mergeInTree(selectedRoot, overwrite);
                            libFile.saveToDisk();
                            
                            // Set secure permissions on the saved file
                            File librariesFile = new File(App.getAppHome(), "libraries.xml");
                            if (librariesFile.exists()) {
                                fileValidator.setSecurePermissions(librariesFile);
                            }

                            ZKUtils.logUserAction("import library", "importing libraries root is " + selectedRoot.getPath());
                            Events.throwEventAsynch(SurveyorLibraryEvent.getImported());
                        }
                        
                    } finally {
                        // Clean up temporary file
                        if (tempFile.exists()) {
                            tempFile.delete();
                        }
                    }
                    
                } catch (SecurityException ex) {
                    logger.error("Security violation during library import", ex);
                    Messagebox.show("Security error: " + ex.getMessage(), "Import Libraries", 
                                  Messagebox.OK, "z-messagebox-icon z-messagebox-error");
                    return;
                }
                
            } else {
                // Reject any other file type.
                Messagebox.show("Invalid file format detected. Please select a valid file for upload.", 
                              "File Type Error", 
                              Messagebox.OK, "z-messagebox-icon z-messagebox-error");
                return;
            }

        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                throw (InterruptedException) e;
            }
            logger.error("Error while importing libraries", e);
            Messagebox.show(e.getMessage(), "Error While Importing Libraries", Messagebox.OK,
                    "z-messagebox-icon z-messagebox-error");
        }
    }
    
    /**
     * Checks if the extracted ZIP files contain valid library content
     */
    private boolean containsLibraryContent(Map<String, byte[]> files) {
        // A package is accepted when any one of these four entry names is present; for example an
        // upload containing only a templates entry passes.
        return files.containsKey("libraries.xml") || 
               files.containsKey("library.xml") ||
               files.containsKey("scripts") || 
               files.containsKey("templates");
    }
    
    /**
     * Reads byte data from an input stream
     */
    private ByteArrayOutputStream readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream ret = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            ret.write(buf, 0, len);
        }
        ret.close();
        return ret;
    }

    /**
     * extractTemplatesClicked and extractScriptsClicked differ only in the LibraryType passed on.
     */
    private void extractTemplatesClicked() throws Exception {
        extractLibraryEntries(SurveyorLibrary.LibraryType.template);
    }

    private void extractScriptsClicked() throws Exception {
        extractLibraryEntries(SurveyorLibrary.LibraryType.script);
    }

    /**
     * Extract inline template/script codes into library entries
     * @param type the type of library entry.
     */
    private void extractLibraryEntries(SurveyorLibrary.LibraryType type) throws Exception {
        // First get mapping of existing codes to their library entries
        Collection<SurveyorLibrary> libraries = new ArrayList<>();
        SurveyorLibrary.getLeafNodes(App.getSurveyorLibraries().getLibraries(), type, libraries);
        Map<String, SurveyorLibrary> codeToLibrary = new HashMap<>();
        for (SurveyorLibrary library : libraries) {
            String code = library.getCode();
            if (code != null) {
                // Trimming makes code that differs only in surrounding whitespace match one entry;
                // if two entries have the same trimmed code, the later one in getLeafNodes order
                // wins.
                codeToLibrary.put(code.trim(), library);
            }
        }

        // Next get all the views that have something related to the given type
        Collection<ViewCategory> categories;
        if (type == SurveyorLibrary.LibraryType.script) {
            // Scripts are searched in views by the "code" property and templates by "template";
            // any other type is rejected.
            categories = App.getViews().findViews("code", false);
        } else if (type == SurveyorLibrary.LibraryType.template) {
            categories = App.getViews().findViews("template", false);
        } else {
            throw new IllegalArgumentException("Unknown library type: " + type);
        }

        // A TreeSet both sorts the problem messages and drops duplicates before they are shown.
        TreeSet<String> msgs = new TreeSet<>();
        boolean changesMade = UIUtils.processAllFunctions(window, categories, new LibrariesFunctionHandler(codeToLibrary, type), msgs);

        // Four outcomes: nothing found gives an information box; changes alone are saved with an
        // Imported event to rebuild the tree; problems alone are reported; both save and then
        // report.
        if (!changesMade && msgs.isEmpty()) {
            Messagebox.show("No inline items were found to extract into the library.", "No Items To Extract",
                    Messagebox.OK, "z-messagebox-icon z-messagebox-information");
        } else {
            if (changesMade) {
                libFile.saveToDisk();
                Events.throwEventAsynch(SurveyorLibraryEvent.getImported());
            }

            if (!msgs.isEmpty()) {
                StringBuilder sb = new StringBuilder("Problems occurred while extracting:");
                for (String msg : msgs) {
                    sb.append('\n');
                    sb.append(msg);
                }
                Messagebox.show(sb.toString(), "Problems Extracting", Messagebox.OK,
                        "z-messagebox-icon z-messagebox-exclamation");
            }
        }
    }

    /**
     * Update the tree for a library event.
     * @param o The observable.
     * @param arg The event.
     */
    @Override
    public void update(Observable o, Object arg) {
        // Every event arrives through dObs; the cast relies on it being registered only for
        // SurveyorLibraryEvent.
        SurveyorLibraryEvent event = (SurveyorLibraryEvent)arg;
        SurveyorLibrary lib = event.getLibrary();
        if (event.isAdded()) {
            // The new node goes under the Treeitem of the library's parent, in sorted position.
            addLibraryToFolderTI(lib, findTreeitem(lib.getParent()));
        } else if (event.isRemoved()) {
            Treeitem libTI = findTreeitem(lib);

            // If the removed library is selected its properties panel is closed before its
            // Treeitem is detached.
            if (getSelected() == lib) {
                buildPropertiesPanel(null);
            }
            libTI.setParent(null);
        } else if (event.isUpdated() || event.isRenamed() || event.isMoved()) {
            // Treeitems are matched by identity with the library object carried by the event.
            for (Treeitem ti : libraryTree.getItems()) {
                if (ti.getValue() == lib) {
                    // The name may have change since we are using the value as the label, move the Treeitem.
                    if (event.isRenamed() || event.isMoved()) {
                        ti.setParent(null);
                        Treeitem newTI = addLibraryToFolderTI(lib, findTreeitem(lib.getParent()));
                        newTI.setSelected(ti.isSelected());
                    }
                    break;
                }
            }

            // The properties panel is rebuilt for the selected library so it shows the updated
            // values.
            if (getSelected() == lib) {
                buildPropertiesPanel(libraryTree.getSelectedItem());
            }
        } else if (event.isImported()) {
            // An import can change any part of the tree, so everything is rebuilt instead of
            // patched.
            rebuildTree();
            buildPropertiesPanel(null);
        }
    }

    /**
     * Add the given library to the folder TI, putting it in the proper sort order among the children.
     * @param lib The library to add.
     * @param folderTI The folder Treeitem to add to.
     * @return the created Treeitem.
     */
    @SuppressWarnings("Duplicates")
    private Treeitem addLibraryToFolderTI(SurveyorLibrary lib, Treeitem folderTI) {
        // The new node is created open, unlike the closed children createTreeNode builds during a
        // full rebuild.
        Treeitem newTI = createTreeNode(lib, true);

        // Since we cannot insert after, we have to first find the sibling to insert before.
        TreeNodeComparator comp = new TreeNodeComparator();
        Treeitem other = null;
        for (Component c : folderTI.getTreechildren().getChildren()) {
            Treeitem ti = (Treeitem)c;
            // The new node goes before the first sibling whose comparison with lib is greater than
            // -1. For example, with siblings B and D, inserting C stops at D and lands between
            // them; if no sibling qualifies, other stays null and insertBefore appends at the end.
            if (comp.compare((SurveyorLibrary)ti.getValue(), lib) > -1) {
                other = ti;
                break;
            }
        }

        folderTI.getTreechildren().insertBefore(newTI, other);
        return newTI;
    }

    /**
     * Returns the library behind the selected Treeitem, or null when nothing is selected.
     */
    SurveyorLibrary getSelected() {
        SurveyorLibrary ret = null;
        if (libraryTree.getSelectedItem() != null) {
            ret = (SurveyorLibrary)libraryTree.getSelectedItem().getValue();
        }
        return ret;
    }

    Treeitem findTreeitem(SurveyorLibrary lib) {
        // Treechildren.getItems returns every descendant Treeitem, so this walks the whole tree by
        // identity and returns null when the library has no node.
        for (Treeitem ti : libraryTree.getTreechildren().getItems()) {
            if (ti.getValue() == lib) {
                return ti;
            }
        }
        return null;
    }
}
