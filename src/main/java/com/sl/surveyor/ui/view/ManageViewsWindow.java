package com.sl.surveyor.ui.view;

import com.sl.security.UserPrivileges;
import com.sl.surveyor.App;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.report.CategoryEvent;
import com.sl.surveyor.report.ViewEvent;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.report.store.ViewStore;
import com.sl.surveyor.report.store.ViewVisitorAdapter;
import com.sl.surveyor.ui.SurveyorForwardComposer;
import com.sl.surveyor.ui.UIUtils;
import com.sl.surveyor.ui.ZKUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeSet;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zul.Button;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Tab;
import org.zkoss.zul.Tabbox;
import org.zkoss.zul.Tabpanel;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Tree;
import org.zkoss.zul.Treecell;
import org.zkoss.zul.Treechildren;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Treerow;
import org.zkoss.zul.Vlayout;
import org.zkoss.zul.Window;

/**
 * The view manager (/admin/manage_views.zul): a tree of categories and views; new category, new
 * view, delete, export and import; and for the selected view its description, whether it is
 * enabled and its function XML, which can be saved and run in a preview tab.
 */
public class ManageViewsWindow extends SurveyorForwardComposer {

	private static final long serialVersionUID = 1L;

	private static final String CATEGORY_ICON = "/images/Folder Open Flat 16 n p.png";
	private static final String CATEGORY_ICON_DISABLED = "/images/Folder Open Flat 16 n g.gif";
	private static final String VIEW_ICON = "/images/Line Graph 16 n g.png";
	private static final String VIEW_ICON_DISABLED = "/images/MultiLine Graph 16 n g.png";

	private Tree viewTree;
	private Treechildren rootTC;
	private Vlayout editorBox;
	private Label viewNameL;
	private Textbox descriptionTB;
	private Checkbox enabledCB;
	private Textbox xmlTB;
	private Button saveB;
	private Button runB;
	private Button deleteB;
	private Tabbox previewTabbox;

	private ViewInfo currentView;

	public static String getCategoryIcon(boolean enabled) {
		return enabled ? CATEGORY_ICON : CATEGORY_ICON_DISABLED;
	}

	public static String getViewIcon(boolean enabled) {
		return enabled ? VIEW_ICON : VIEW_ICON_DISABLED;
	}

	@Override
	public void doAfterCompose(Component comp) throws Exception {
		super.doAfterCompose(comp);
		ZKUtils.addPrivilegeCheck(window, UserPrivileges.Privilege.EDIT_VIEWS);
		buildTree();
		showView(null);
	}

	private void buildTree() {
		rootTC.getChildren().clear();
		List<ViewCategory> cats = new ArrayList<ViewCategory>(App.getViews().getCategories());
		Collections.sort(cats, UIUtils.VEIW_CATEGORY_COMPARATOR);
		for (ViewCategory vc : cats) {
			Treeitem catTI = newItem(vc.getName(), getCategoryIcon(vc.isEnabled()), vc);
			catTI.setOpen(false);
			catTI.setParent(rootTC);
			Treechildren tc = new Treechildren();
			tc.setParent(catTI);
			List<ViewInfo> views = new ArrayList<ViewInfo>(vc.getViews());
			Collections.sort(views, UIUtils.VEIW_INFO_COMPARATOR);
			for (ViewInfo vi : views) {
				newItem(vi.getName(), getViewIcon(vi.isEnabled()), vi).setParent(tc);
			}
		}
	}

	private static Treeitem newItem(String label, String image, Object value) {
		Treeitem ti = new Treeitem();
		ti.setValue(value);
		Treerow tr = new Treerow();
		tr.setParent(ti);
		Treecell tc = new Treecell(label, image);
		tc.setParent(tr);
		return ti;
	}

	private ViewCategory getSelectedCategory() {
		Treeitem ti = viewTree.getSelectedItem();
		if (ti == null) {
			return null;
		}
		Object v = ti.getValue();
		return v instanceof ViewCategory ? (ViewCategory) v : ((ViewInfo) v).getCategory();
	}

	public void onSelect$viewTree(Event e) {
		Treeitem ti = viewTree.getSelectedItem();
		showView(ti != null && ti.getValue() instanceof ViewInfo ? (ViewInfo) ti.getValue() : null);
		deleteB.setDisabled(ti == null);
	}

	private void showView(ViewInfo vi) {
		currentView = vi;
		editorBox.setVisible(vi != null);
		if (vi == null) {
			return;
		}
		if (vi.isFromViewstore() && !vi.isLoaded()) {
			App.getViews().loadView(vi);
		}
		viewNameL.setValue(vi.getCategory().getName() + " / " + vi.getName());
		descriptionTB.setValue(vi.getDescription());
		enabledCB.setChecked(vi.isEnabled());
		StringBuilder sb = new StringBuilder("<functions>\n");
		for (Function f : vi.getInputs()) {
			sb.append(f.toXml("  ")).append('\n');
		}
		sb.append("</functions>");
		xmlTB.setValue(sb.toString());
	}

	public void onClick$newCategoryB(Event e) throws InterruptedException {
		Window w = (Window) Executions.createComponents("/admin/manage_views_new_category.zul", null, null);
		ZKUtils.doModal(w);
		String name = (String) w.getAttribute("name");
		if (name == null) {
			return;
		}
		ViewCategory vc = App.getViews().createCategory(name);
		ZKUtils.logUserAction("create category", name);
		CategoryEvent ce = new CategoryEvent(vc, window);
		ce.setCreate(true);
		Events.throwEventAsynch(ce);
		buildTree();
	}

	public void onClick$newViewB(Event e) throws Exception {
		final ViewStore vs = App.getViews();
		List<ViewCategory> cats = new ArrayList<ViewCategory>(new TreeSet<ViewCategory>(vs.getCategories()));
		if (cats.isEmpty()) {
			Messagebox.show("Create a category first.", "New View", Messagebox.OK, Messagebox.EXCLAMATION);
			return;
		}
		ViewCategory selected = getSelectedCategory();
		Object selectedCat = null;
		for (ViewCategory c : cats) {
			if (selected != null && c.getName().equals(selected.getName())) {
				selectedCat = c;
			}
		}
		CreateViewWindow w = new CreateViewWindow(selectedCat, new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>) arg;
				ViewCategory cat = (ViewCategory) map.get("category");
				ViewInfo vi = new ViewInfo(((String) map.get("text")).trim());
				vi.setEnabled(true);
				vi.setLastModified(new Date());
				vs.create(vi, cat);
				ZKUtils.logUserAction("create view", vi.toLogString());
				ViewEvent ve = new ViewEvent(vi, window);
				ve.setCreate(true);
				Events.throwEventAsynch(ve);
				buildTree();
				selectView(cat.getName(), vi.getName());
			}
		}, cats);
		w.setVisible(true);
		ZKUtils.doModal(w);
	}

	private void selectView(String catName, String viewName) {
		for (Component c : rootTC.getChildren()) {
			Treeitem catTI = (Treeitem) c;
			if (((ViewCategory) catTI.getValue()).getName().equals(catName)) {
				catTI.setOpen(true);
				for (Component v : catTI.getTreechildren().getChildren()) {
					Treeitem viewTI = (Treeitem) v;
					if (((ViewInfo) viewTI.getValue()).getName().equals(viewName)) {
						viewTree.setSelectedItem(viewTI);
						showView((ViewInfo) viewTI.getValue());
						deleteB.setDisabled(false);
						return;
					}
				}
			}
		}
	}

	public void onClick$saveB(Event e) throws InterruptedException {
		if (currentView == null) {
			return;
		}
		ViewVisitorAdapter visitor = new ViewVisitorAdapter();
		List<Function> inputs = ViewStore.buildFunctions(xmlTB.getValue(), visitor);
		if (!visitor.getMessages().isEmpty() || inputs == null) {
			Messagebox.show("The view XML could not be read: " + visitor.getMessages(), "Save View", Messagebox.OK,
					Messagebox.ERROR);
			return;
		}
		currentView.getInputs().clear();
		currentView.getInputs().addAll(inputs);
		currentView.setDescription(descriptionTB.getValue());
		currentView.setEnabled(enabledCB.isChecked());
		currentView.setLastModified(new Date());
		currentView.validate();
		App.getViews().updateView(currentView);
		ZKUtils.logUserAction("save view", currentView.toLogString());
		ViewEvent ve = new ViewEvent(currentView, window);
		ve.setUpdate(true);
		Events.throwEventAsynch(ve);
		String cat = currentView.getCategory().getName();
		String name = currentView.getName();
		buildTree();
		selectView(cat, name);
	}

	public void onClick$runB(Event e) {
		if (currentView == null) {
			return;
		}
		ViewInfo vi = currentView.copy(true, true);
		Tab tab = new Tab(vi.getName());
		tab.setClosable(true);
		tab.setParent(previewTabbox.getTabs());
		Tabpanel panel = new Tabpanel();
		panel.setParent(previewTabbox.getTabpanels());
		Window w = (Window) Executions.createComponents("/admin/preview.zul", panel, null);
		w.setAttribute("view", vi);
		w.setAttribute("run", Boolean.TRUE);
		previewTabbox.setSelectedTab(tab);
	}

	public void onClick$deleteB(Event e) throws InterruptedException {
		Treeitem ti = viewTree.getSelectedItem();
		if (ti == null) {
			return;
		}
		Object v = ti.getValue();
		if (v instanceof ViewInfo) {
			ViewInfo vi = (ViewInfo) v;
			if (Messagebox.show("Delete the view " + vi.getName() + "?", "Delete View", Messagebox.YES | Messagebox.NO,
					Messagebox.QUESTION) != Messagebox.YES) {
				return;
			}
			App.getViews().deleteView(vi);
			ZKUtils.logUserAction("delete view", vi.toLogString());
			ViewEvent ve = new ViewEvent(vi, window);
			ve.setDelete(true);
			Events.throwEventAsynch(ve);
		} else {
			ViewCategory vc = (ViewCategory) v;
			if (!vc.getViews().isEmpty()) {
				Messagebox.show("Only an empty category can be deleted.", "Delete Category", Messagebox.OK,
						Messagebox.EXCLAMATION);
				return;
			}
			if (Messagebox.show("Delete the category " + vc.getName() + "?", "Delete Category",
					Messagebox.YES | Messagebox.NO, Messagebox.QUESTION) != Messagebox.YES) {
				return;
			}
			App.getViews().deleteCategory(vc);
			ZKUtils.logUserAction("delete category", vc.getName());
			CategoryEvent ce = new CategoryEvent(vc, window);
			ce.setDelete(true);
			Events.throwEventAsynch(ce);
		}
		buildTree();
		showView(null);
	}

	public void onClick$exportB(Event e) {
		Window w = (Window) Executions.createComponents("/admin/manage_views_export.zul", null, null);
		w.doHighlighted();
	}

	public void onClick$refreshB(Event e) {
		buildTree();
		showView(null);
	}
}
