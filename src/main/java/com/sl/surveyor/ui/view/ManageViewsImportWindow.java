/*
 * Runs a dialog that takes an uploaded zip of exported views, reads its entries into pending
 * state, shows a checkbox tree of the exported categories and views, and on import leaves the
 * chosen views and options on the window component as attributes before detaching. The upload
 * handler requires a version.properties entry. It then registers enums and collects intervals from
 * user.properties through a throwaway Config, parses groups.xml and libraries.xml, and loads
 * all_views.xml into categories while recording each view's XML element. buildUITree runs after
 * that load, and the import handler reads both the checkbox map it fills and the view-to-element
 * map the load fills.
 */
package com.sl.surveyor.ui.view;

import com.sl.surveyor.App;
import com.sl.surveyor.Config;
import com.sl.surveyor.CurrentVersion;
import com.sl.surveyor.functions.PropEnum;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.group.GroupExportImport;
import com.sl.surveyor.group.GroupResults;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.libraries.LibrariesFile;
import com.sl.surveyor.libraries.SurveyorLibrary;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewExportImport;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.report.store.ViewVisitorAdapter;
import com.sl.surveyor.ui.SurveyorForwardComposer;
import com.sl.surveyor.utils.FileUtils;
import com.sl.surveyor.utils.FileValidationService;

import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.zkoss.util.media.Media;
import org.zkoss.zk.ui.event.CheckEvent;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.UploadEvent;
import org.zkoss.zul.Button;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Radiogroup;
import org.zkoss.zul.Treecell;
import org.zkoss.zul.Treechildren;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Treerow;
import org.zkoss.zul.Vbox;

public class ManageViewsImportWindow extends SurveyorForwardComposer {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = Logger.getLogger(ManageViewsImportWindow.class);

    /**
     * Attribute keys under which onClick$importB leaves its results on the window for the caller
     * to read after the window detaches; cancelling sets none of them.
     */
    public static final String RET_VERSION = "version";

    public static final String RET_INTERVAL_MAP = "interval-map";

    public static final String RET_GROUP_RESULTS = "group-results";

    /**
     * Holds the id of the radio selected in rgViews; RET_CONFLICT_LIBRARIES holds the id from
     * rgLibraries in the same way.
     */
    public static final String RET_CONFLICT_VIEWS = "conflict-views";

    public static final String RET_CONFLICT_LIBRARIES = "conflict-libraries";

    /**
     * Holds the Boolean state of importDisabledCB at the time of import.
     */
    public static final String RET_DISABLED = "disabled";

    // Return value: the categories holding the views selected for import
    public static final String RET_CATEGORIES = "categories";

    // This maps view to its export element (for the views from the uploaded file)...
    public static final String RET_VIEW_ELEM_MAP = "viewElemMap";

    public static final String RET_LIBRARIES = "libraries";

    private Vbox box1;

    private Vbox box2;
    private Treechildren rootTreeChildren;
    private Radiogroup rgViews;
    private Radiogroup rgLibraries;
    private Button importB;
    private Checkbox importDisabledCB;
    private Checkbox selectAllCB;

    private Listbox catLB;

    /**
     * Set by an upload so that the next close event from the upload control leaves this window
     * open; onClose$fileUL then resets it to false.
     */
    private boolean dontClose = false;

    /**
     * For each exported category, the checkboxes of its views; the category checkbox and the
     * select-all checkbox toggle these sets, and the import handler reads them.
     */
    Map<ViewCategory, Set<Checkbox>> checkboxes = new HashMap<ViewCategory, Set<Checkbox>>();

    /**
     * Filled while all_views.xml is loaded; the import handler skips any checked view that has no
     * element here.
     */
    Map<ViewInfo, Element> viewToElem = new HashMap<ViewInfo, Element>();

    GroupResults groupResults = null;

    SurveyorLibrary libraries = null;

    private String exportVersion = null;

    /**
     * Keyed by each definition's own name, not by the key from getIntervalDefs, so two definitions
     * with the same name keep only the later one.
     */
    Map<String, IntervalDefinition> intervals = new HashMap<String, IntervalDefinition>();

    /**
     * Category checkbox for each exported category; it is recreated on every upload and read by
     * the select-all listener.
     */
    Map<ViewCategory, Checkbox> catCheckboxMap;

    /**
     * Detaches without setting any result attribute, so the caller finds none of the RET_ keys.
     */
    public void onClick$cancelB() {
        self.detach();
    }

    public void onUpload$fileUL(UploadEvent event) {

        // Set before the media check, so even an upload without media keeps the window open on the
        // following close event.
        dontClose = true;

        Media media = event.getMedia();

        if (media != null) {

            // A TreeSet, so buildUITree sees the categories in ViewCategory's natural order.
            Collection<ViewCategory> categories = new TreeSet<ViewCategory>();

            catCheckboxMap = new HashMap<ViewCategory, Checkbox>();

            try {
                // Validate and process the uploaded file
                FileValidationService fileValidator = FileValidationService.getInstance();
                Map<String, byte[]> files;
                try {
                    // A SecurityException from unpacking shows a format message and returns before
                    // any entry is read; other failures reach the outer handlers.
                    files = fileValidator.processAndValidateZipUpload(media);
                } catch (SecurityException e) {
                    Messagebox.show("Invalid file format detected. Please select a valid file for upload.",
                                   "File Type Error", Messagebox.OK, Messagebox.ERROR);
                    return;
                }

                // Without this entry nothing is parsed and only the missing-version message is
                // shown.
                if (files.containsKey("version.properties")) {

                    exportVersion = CurrentVersion.getVersion(files.get("version.properties"));

                    byte[] userPropsData = files.get("user.properties");

                    if (userPropsData != null) {

                        // Processing with temporary files for config
                        File appPropsFile = fileValidator.createSecureTempFile("app", "props");
                        // Only the user file receives uploaded bytes here; both files are passed
                        // to the temporary Config and deleted in the finally block.
                        File userPropsFile = fileValidator.createSecureTempFile("user", "props");

                        try {
                            FileUtils.saveToFile(userPropsData, userPropsFile);

                            // We create a temporary config object to parse in the user.properties...
                            // ...(we don't overwrite the app global config) - we just need access to...
                            // ...the enums and the intervals.
                            Config tmpConf = new Config(appPropsFile, userPropsFile);

                            Set<PropEnum> enums = tmpConf.getEnums();

                            // Each enum goes into the global config and the PropertyDef registry;
                            // one that fails is logged at debug level, and the loop goes on with
                            // the rest.
                            for (PropEnum pe : enums) {
                                try {
                                    App.getConfig().addEnum(pe);
                                    PropertyDef.registerEnum(pe.getName(), pe);
                                } catch (Exception e) {
                                    // Continue without registering an enum that cannot be added
                                    logger.debug("Error registering enum: " + pe.getName(), e);
                                }
                            }

                            for (Map.Entry<String, IntervalDefinition> e : tmpConf.getIntervalDefs().entrySet())
                                intervals.put(e.getValue().getName(), e.getValue());
                        } finally {
                            // Secure cleanup - always delete temp files
                            if (appPropsFile.exists()) {
                                // Runs whether or not Config parsing threw, so the temp files do
                                // not outlive the upload.
                                appPropsFile.delete();
                            }
                            if (userPropsFile.exists()) {
                                userPropsFile.delete();
                            }
                        }
                    }

                    // now parse the groups...
                    byte[] groupsData = files.get("groups.xml");
                    if (groupsData != null) {
                        fileValidator.validateFileSize(groupsData, "groups.xml");
                        GroupExportImport gei = new GroupExportImport();
                        // new String(byte[]) decodes with the platform default charset; the same
                        // applies to libraries.xml and all_views.xml below.
                        groupResults = gei.getGroups(new StringReader(new String(groupsData)));
                    }

                    byte[] librariesData = files.get("libraries.xml");
                    if (librariesData != null) {
                        fileValidator.validateFileSize(librariesData, "libraries.xml");
                        LibrariesFile libFile = App.getSurveyorLibraries();
                        libraries = libFile.getRootLibraryFromStringReader(new StringReader(new String(librariesData)));
                    }

                    byte[] viewsData = files.get("all_views.xml");
                    if (viewsData != null) {
                        fileValidator.validateFileSize(viewsData, "all_views.xml");
                        Reader in = new StringReader(new String(viewsData));
                        // The visitor adds each category to the sorted set and each view to its
                        // category, recording the view's element for the import step.
                        new ViewExportImport().loadViewCategoriesFromReader(in, new ViewVisitorAdapter() {

                            @Override
                            public void visit(ViewCategory vc) {
                                categories.add(vc);
                            }

                            @Override
                            public void visit(ViewInfo vi, ViewCategory vc, Element viewElem) {
                                vc.add(vi);
                                viewToElem.put(vi, viewElem);
                            }
                        });
                    }

                    catLB.getItems().clear();
                    // This first item has no value, so when it stays selected the import handler
                    // reads a null target and keeps each view in its exported category.
                    new Listitem("< Exported Categories >").setParent(catLB);

                    // Default to importing into the exported categories
                    catLB.setSelectedIndex(0);

                    // Existing categories are copied into a TreeSet for sorted display, and each
                    // item carries its category as its value, which becomes the import target.
                    for (ViewCategory vc : new TreeSet<ViewCategory>(App.getViews().getCategories())) {
                        new Listitem(vc.getName(), vc).setParent(catLB);
                    }

                    buildUITree(categories);
                } else {
                    Messagebox.show("Invalid package: Missing version information",
                                   "Import Views", Messagebox.OK, Messagebox.ERROR);
                }

            } catch (SecurityException e) {
                logger.error("Security violation during view import", e);
                Messagebox.show("Security error: " + e.getMessage(),
                               "Import Views", Messagebox.OK, Messagebox.ERROR);
            } catch (Exception e) {
                logger.warn("Error during view import: " + e.getMessage());
                logger.debug("Import error details", e);
                Messagebox.show("Error: " + e.getMessage(),
                               "Import Views", Messagebox.OK, Messagebox.ERROR);
            }
        }

    }

    /**
     * Builds one closed tree item per category, holding a category checkbox and one child item per
     * view with its own checkbox. It then swaps the upload box for the selection box and enables
     * the import button.
     */
    private void buildUITree(Collection<ViewCategory> categories) {

        for (final ViewCategory cat : categories) {

            Treeitem catTI = new Treeitem();
            catTI.setValue(cat);
            catTI.setOpen(false);
            catTI.setParent(rootTreeChildren);

            Treerow catTR = new Treerow();
            catTR.setParent(catTI);

            Treecell catTCell = new Treecell();
            catTCell.setParent(catTR);
            catTCell.setImage(ManageViewsWindow.getCategoryIcon(cat.isEnabled()));

            Checkbox catCB = new Checkbox(cat.getName());
            catCB.setParent(catTCell);

            catCheckboxMap.put(cat, catCB);

            // Toggles every view checkbox of this category; the category is read back from the
            // tree item's value.
            catCB.addEventListener("onCheck", new EventListener() {

                @Override
                public void onEvent(Event event) {

                    CheckEvent ce = (CheckEvent) event;

                    // Climbs checkbox, Treecell, Treerow to the Treeitem, matching the nesting
                    // built above; changing that nesting breaks this cast.
                    Treeitem tt = (Treeitem) event.getTarget().getParent().getParent().getParent();

                    for (Checkbox cb : checkboxes.get(tt.getValue())) {
                        cb.setChecked(ce.isChecked());
                    }
                }
            });

            // The empty set is registered before the view loop so that each view checkbox can be
            // added to it.
            checkboxes.put(cat, new HashSet<Checkbox>());

            Treechildren catTC = new Treechildren();
            catTC.setParent(catTI);

            List<ViewInfo> sortedViews = new ArrayList<ViewInfo>(cat.getViews());
            Collections.sort(sortedViews);

            for (ViewInfo view : sortedViews) {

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
                // The import handler reads this attribute back to find the view behind a checked
                // box.
                viewCB.setAttribute("view", view);

                checkboxes.get(cat).add(viewCB);
            }
        }

        box1.setVisible(false);
        box2.setVisible(true);
        importB.setDisabled(false);

        // Checks or unchecks every category checkbox and every view checkbox together.
        selectAllCB.addEventListener("onCheck", new EventListener() {

            @Override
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
    }

    public void onClose$fileUL() {

        // Detaches only when no upload has just happened; either way the flag is cleared for the
        // next close.
        if (!dontClose)
            self.detach();

        dontClose = false;
    }

    /**
     * Gathers checked views into fresh categories keyed by name, so the exported category objects
     * are not changed. It aborts on the first name clash, otherwise it sets all result attributes
     * and detaches.
     */
    public void onClick$importB() throws InterruptedException {

        Map<String, ViewCategory> cats = new HashMap<String, ViewCategory>();
        Map<ViewInfo, Element> importViewToElem = new HashMap<ViewInfo, Element>();

        // Null while the "< Exported Categories >" item is selected, since that item has no value.
        ViewCategory targetCat = (ViewCategory) catLB.getSelectedItem().getValue();

        for (ViewCategory cat : checkboxes.keySet()) {

            for (Checkbox viewCB : checkboxes.get(cat)) {

                if (viewCB.isChecked()) {

                    // With a target chosen, every checked view lands in that one category. For
                    // example, views named A from exported categories X and Y, both checked, clash
                    // in the target, so the second A triggers the conflict message.
                    if (targetCat != null)
                        cat = targetCat;

                    String cname = cat.getName();

                    ViewCategory vc = cats.get(cname);

                    if (vc == null) {
                        // Copies only the name and enabled flag; views are added to this new
                        // category, not to the exported one.
                        vc = new ViewCategory(cat.getName(), cat.isEnabled());
                        cats.put(cat.getName(), vc);
                    }

                    ViewInfo viToAdd = (ViewInfo) viewCB.getAttributes().get("view");

                    Element viewElem = viewToElem.get(viToAdd);

                    if (viewElem != null) {

                        // Only clashes within this import are caught here; the return leaves no
                        // attributes set, so nothing is imported.
                        if (vc.getView(viToAdd.getName()) != null) {

                            Messagebox.show("Multiple views called '" + viToAdd.getName()
                                            + "' cannot be imported into the category '"
                                            + vc.getName() + "'",
                                            "Conflicting View Import", Messagebox.OK,
                                            Messagebox.ERROR);

                            return;
                        }

                        vc.add(viToAdd);
                        importViewToElem.put(viToAdd, viewElem);
                    }

                }
            }
        }

        // Also reached when every checked view lacked an element.
        if (cats.isEmpty()) {
            Messagebox.show("Select at least one view for import.", "Import Views", Messagebox.OK,
                            Messagebox.ERROR);
            return;
        }

        self.setAttribute(RET_CATEGORIES, cats.values());
        self.setAttribute(RET_VIEW_ELEM_MAP, importViewToElem);

        // The raw id of the chosen radio is passed on; the caller decides what each id means.
        self.setAttribute(RET_CONFLICT_VIEWS, rgViews.getSelectedItem().getId());
        self.setAttribute(RET_CONFLICT_LIBRARIES, rgLibraries.getSelectedItem().getId());
        self.setAttribute(RET_DISABLED, importDisabledCB.isChecked());

        self.setAttribute(RET_GROUP_RESULTS, groupResults);
        self.setAttribute(RET_INTERVAL_MAP, intervals);
        self.setAttribute(RET_LIBRARIES, libraries);
        self.setAttribute(RET_VERSION, exportVersion);

        self.detach();
    }
}
