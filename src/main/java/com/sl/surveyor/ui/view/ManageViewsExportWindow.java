/*
 * Drives a view-export dialog. doAfterCompose builds a tree with one collapsed node per category
 * (sorted) and one checkbox per view under it (also sorted). Each view checkbox holds its ViewInfo
 * in the attribute "view". A category checkbox toggles its own views and selectAllCB toggles
 * everything. onClick$okB copies the checked views into new categories and writes them to XML with
 * ViewExportImport, which also gathers the groups, enums, intervals and libraries they reference.
 * It zips all of these in memory and offers the result for download as views.pkg.
 */
package com.sl.surveyor.ui.view;

import com.sl.surveyor.App;
import com.sl.surveyor.Config;
import com.sl.surveyor.CurrentVersion;
import com.sl.surveyor.functions.PropEnum;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.group.GroupExportImport;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.libraries.SurveyorLibrary;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewExportImport;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.report.store.ViewStore;
import com.sl.surveyor.ui.SurveyorForwardComposer;
import com.sl.surveyor.ui.UIUtils;
import com.sl.surveyor.utils.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipOutputStream;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.CheckEvent;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Filedownload;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Treecell;
import org.zkoss.zul.Treechildren;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Treerow;

/**
 * Select views, grouped by category, and export them as a downloadable package.
 */
public class ManageViewsExportWindow extends SurveyorForwardComposer {

	/**
	 * Generated Serial Version UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Parent of the category tree items; it is not assigned in this class and is used only after
	 * super.doAfterCompose.
	 */
	private Treechildren rootTreeChildren;

	/**
	 * Maps each category to its view checkboxes. Every category gets an entry, even one with no
	 * views, so the get calls in the listeners and in onClick$okB never return null.
	 */
	Map<ViewCategory, Set<Checkbox>> checkboxes = new HashMap<ViewCategory, Set<Checkbox>>();

	private Checkbox selectAllCB;

	/**
	 * Holds each category's own checkbox; only the select-all listener reads it.
	 */
	Map<ViewCategory, Checkbox> catCheckboxMap;

	@Override
	public void doAfterCompose(Component comp) throws Exception {
		super.doAfterCompose(comp);

		ViewStore viewstore = App.getViews();

		catCheckboxMap = new HashMap<ViewCategory, Checkbox>();

		// Sort categories
		List<ViewCategory> sortedCats = new ArrayList<ViewCategory>();
		sortedCats.addAll(viewstore.getCategories());
		// Categories are sorted by the comparator as it is named in UIUtils; view order inside a
		// category uses its companion below.
		Collections.sort(sortedCats, UIUtils.VEIW_CATEGORY_COMPARATOR);

		// Tree of categories with a checkbox for each view in each
		for (ViewCategory cat : sortedCats) {
			Treeitem catTI = new Treeitem();
			catTI.setValue(cat);
			// Categories start collapsed, so views are hidden until a category is expanded.
			catTI.setOpen(false);
			catTI.setParent(rootTreeChildren);
			Treerow catTR = new Treerow();
			catTR.setParent(catTI);
			Treecell catTCell = new Treecell();
			catTCell.setParent(catTR);
			Checkbox catCB = new Checkbox(cat.getName());
			catCB.setParent(catTCell);
			catCheckboxMap.put(cat, catCB);

			catCB.addEventListener("onCheck", new EventListener() {
				@Override
				public void onEvent(Event event) throws UiException {
					CheckEvent ce = (CheckEvent) event;
					// Select/Deselect all views in category
					for (Checkbox cb : checkboxes.get(((Treeitem) event.getTarget().getParent().getParent()
							.getParent()).getValue())) {
						// The loop header climbs from the checkbox through Treecell and Treerow to
						// the Treeitem, whose value is the category. It uses that category to look
						// up the view checkboxes.
						cb.setChecked(ce.isChecked());
					}
				}
			});

			checkboxes.put(cat, new HashSet<Checkbox>());

			Treechildren catTC = new Treechildren();
			catTC.setParent(catTI);

			List<ViewInfo> sortedViews = new ArrayList<ViewInfo>(cat.getViews());
			Collections.sort(sortedViews, UIUtils.VEIW_INFO_COMPARATOR);
			for (ViewInfo view : sortedViews) {
				Treeitem viewTI = new Treeitem();
				viewTI.setValue(view);
				viewTI.setParent(catTC);
				Treerow viewTR = new Treerow();
				viewTR.setParent(viewTI);
				Treecell viewTCell = new Treecell();
				viewTCell.setParent(viewTR);
				Checkbox viewCB = new Checkbox(view.getName());
				viewCB.setParent(viewTCell);
				// onClick$okB recovers the ViewInfo from this attribute.
				viewCB.setAttribute("view", view);
				checkboxes.get(cat).add(viewCB);
			}
		}

		selectAllCB.addEventListener("onCheck", new EventListener() {
			@Override
			public void onEvent(Event event) {
				CheckEvent ce = (CheckEvent) event;
				// Sets every category checkbox and every view checkbox to the select-all state.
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

	public void onClick$cancelB(Event e) {
		self.detach();
	}

	public void onClick$okB(Event e) throws IOException, InterruptedException {
		// Process and export views
		// Group by category
		Map<String, ViewCategory> cats = new HashMap<String, ViewCategory>();
		App.getViews();
		for (ViewCategory cat : checkboxes.keySet()) {
			for (Checkbox viewCB : checkboxes.get(cat)) {
				if (viewCB.isChecked()) {
					// New ViewCategory copies are keyed by name, so the export holds only the
					// checked views. Two categories sharing a name would be merged into one entry.
					ViewCategory vc = cats.get(cat.getName());
					if (vc == null) {
						vc = new ViewCategory(cat.getId(), cat.getName(), cat.isEnabled());
						cats.put(cat.getName(), vc);
					}
					ViewInfo vi = (ViewInfo) viewCB.getAttributes().get("view");
					vc.add(vi);
				}
			}
		}

		// Check at least one view checked
		if (cats.values().isEmpty()) {
			Messagebox.show("Select at least one view for export.", "Export Views", Messagebox.OK,
					"z-messagebox-icon z-messagebox-error");
			return;
		}

		ViewExportImport exporter = new ViewExportImport();
		StringWriter viewsOut = new StringWriter();
		Set<AnGroup> refGroups = new HashSet<AnGroup>();
		Set<PropEnum> enums = new HashSet<PropEnum>();
		Set<IntervalDefinition> intervals = new HashSet<IntervalDefinition>();
		Set<SurveyorLibrary> refLibraries = new HashSet<SurveyorLibrary>();

		// Besides writing the XML, the exporter fills the four sets with what the selected views
		// reference. Those sets decide which extra entries go into the package.
		exporter.writeAsXMLAndClose(cats.values(), viewsOut, true, refGroups, enums, intervals, refLibraries);

		// Export groups
		String groupsStr = null;
		if (!refGroups.isEmpty()) {
			StringWriter sw = new StringWriter();
			new GroupExportImport().export(refGroups, sw, true);
			groupsStr = sw.toString();
		}

		String userProps = null;
		if (!enums.isEmpty() || !intervals.isEmpty()) {
			// Write user defined system properties used in views
			File userPropsFile = File.createTempFile("user", "props");
			Config conf = new Config(new File(App.getAppHome(), "application.properties"), userPropsFile);

			for (PropEnum pe : enums) {
				try {
					conf.addEnum(pe);
				} catch (Exception e1) {
					// Ignore
				}
			}

			for (IntervalDefinition ivlDef : intervals) {
				try {
					conf.addIntervalDef(ivlDef);
				} catch (Exception e1) {
					// Ignore
				}
			}

			userProps = FileUtils.loadFromFile(userPropsFile).trim();
			// A blank result is turned into null so no empty user.properties entry is added.
			if (userProps.length() == 0) {
				userProps = null;
			}

			// The temporary file is deleted once its content has been read.
			userPropsFile.delete();
		}
		
		String libraryStr = null;
		if (!refLibraries.isEmpty()) {
			libraryStr = App.getSurveyorLibraries().makeExportString(refLibraries);
		}

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(bout);

		// all_views.xml and version.properties are always added; the other entries only when their
		// strings are non-null. For example, views that reference groups but no enums, intervals
		// or libraries give three entries: all_views.xml, groups.xml and version.properties.
		FileUtils.addZipEntry(out, "all_views.xml", viewsOut.toString().getBytes("UTF-8"));
		if (groupsStr != null) {
			FileUtils.addZipEntry(out, "groups.xml", groupsStr.getBytes("UTF-8"));
		}
		if (userProps != null) {
			FileUtils.addZipEntry(out, "user.properties", userProps.getBytes("UTF-8"));
		}
		if (libraryStr != null) {
			FileUtils.addZipEntry(out, "libraries.xml", libraryStr.getBytes("UTF-8"));
		}
		FileUtils.addZipEntry(out, "version.properties", CurrentVersion.getVersioning());
		// Closing finishes the zip stream before its bytes are taken for the download.
		out.close();
		InputStream inputstream = new ByteArrayInputStream(bout.toByteArray());
		// The package is offered as views.pkg with the zip MIME type, and the dialog then closes.
		Filedownload.save(inputstream, "application/zip", "views.pkg");
		self.detach();
	}
}
