/*
 * A ZK popup lets the user browse a metric tree one folder at a time and pick a single leaf
 * metric, which it posts to the MetricSelector as ON_METRIC_SELECTED. The constructor first fills
 * commonPaths from the combined tree, then builds the listbox and calls setSelectedMetric to
 * choose the starting folder. The fields metricFolder and inCommon decide what populateMetricBox
 * lists. okClicked changes them to move between folders, or posts the chosen leaf and closes.
 * initialFolder and initialInCommon hold the position that each ON_OPEN returns to.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.App;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.UnavailableMetric;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.functions.Unavailable;
import com.sl.surveyor.utils.DataUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.MouseEvent;
import org.zkoss.zk.ui.event.OpenEvent;
import org.zkoss.zul.Borderlayout;
import org.zkoss.zul.Button;
import org.zkoss.zul.Center;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listhead;
import org.zkoss.zul.Listheader;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Popup;
import org.zkoss.zul.South;

public class MetricOpenDialog extends Popup {

	private static final String FOLDER_ICON = "/images/Folder Open Flat 16 n p.png";

	private static final long serialVersionUID = 1L;

	/**
	 * Folder currently listed; null means the top level, which lists modules and the Common entry.
	 */
	private Metric metricFolder;
	private Listbox folderLB;
	MetricSelector ms;
	public final static String ON_FOLDER_SELECTED = "onFolderSelected";
	public final static String ON_METRIC_SELECTED = "onMetricSelected";
	private Listheader folderLHR;
	/**
	 * When non-null, only leaves whose path is a key here are shown.
	 */
	private Map<String, Metric> metrics;
	/**
	 * When non-null, a leaf is shown only if its data type is in this set.
	 */
	private Set<Class<? extends Data>> allowedTypes;
	private int type;
	private Metric initialFolder;
	private ObjectType objectType;

	/**
	 * Paths found in more than one supporting module, filled once by buildCommonPaths; it stays
	 * empty when fewer than two modules support the object type.
	 */
	private Set<String> commonPaths = new TreeSet<String>();
	/**
	 * Sentinel list value that okClicked recognises by identity, not by name.
	 */
	private Metric COMMON_FOLDER = new Metric("< Common >");

	/**
	 * True while browsing the combined tree limited to commonPaths, rather than a single module's
	 * tree.
	 */
	private boolean inCommon = false;
	private boolean initialInCommon = false;

	public MetricOpenDialog(Metric initial, MetricSelector ms, int type,
			Set<Class<? extends Data>> allowedTypes,
			Map<String, Metric> metrics, ObjectType objType) {
		objectType = objType;
		if (objectType == null)
			objectType = DataUtils.getDefaultObjectType();
		this.allowedTypes = allowedTypes;
		this.metrics = metrics;
		this.ms = ms;
		this.type = type;
		// Must run before setSelectedMetric below, which reads commonPaths to decide whether to
		// start in common mode.
		buildCommonPaths(App.getData().getMetrics(objectType));
		setWidth("280px");
		setHeight("300px");

		Borderlayout bl = new Borderlayout();
		bl.setHeight("100%");
		bl.setWidth("100%");
		bl.setParent(this);
		// CENTER
		Center center = new Center();
		center.setParent(bl);
		// SOUTH
		South south = new South();
		south.setParent(bl);
		south.setBorder("none");
		// LIST BOX FOLDERS
		folderLB = new Listbox();
		Listhead folderLH = new Listhead();
		folderLH.setParent(folderLB);
		folderLHR = new Listheader();
		folderLHR.setParent(folderLH);
		folderLHR.setHflex("min");
		folderLB.setSpan(true);
		folderLB.setVflex(true);
		folderLB.setParent(center);

		setSelectedMetric(initial);
		// Hbox containing buttons
		Hbox buttonBox = new Hbox();
		buttonBox.setParent(south);
		// Centre the buttons horizontally
		buttonBox.setStyle("margin-left:auto; margin-right:auto;"
				+ " margin-top:4px; margin-bottom:2px");
		// Buttons
		Button okB = new Button("OK");
		okB.setWidth("60px");
		okB.setParent(buttonBox);
		Button cancelB = new Button("Cancel");
		cancelB.setWidth("60px");
		cancelB.setParent(buttonBox);
		cancelB.addEventListener(Events.ON_CLICK, new EventListener<MouseEvent>() {

			@Override
			public void onEvent(MouseEvent event) throws Exception {
				close();
			}
		});

		folderLB.addEventListener(Events.ON_DOUBLE_CLICK,
				new EventListener<MouseEvent>() {

					@Override
					public void onEvent(MouseEvent event) throws Exception {
						okClicked();
					}

				});
		okB.addEventListener(Events.ON_CLICK, new EventListener<MouseEvent>() {

			@Override
			public void onEvent(MouseEvent event) throws Exception {
				okClicked();

			}

		});
		// Each open resets to the remembered position, so folders browsed before a Cancel are not
		// kept.
		addEventListener(Events.ON_OPEN, new EventListener<OpenEvent>() {

			@Override
			public void onEvent(OpenEvent event) throws Exception {
				metricFolder = initialFolder;
				inCommon = initialInCommon;
				populateMetricBox();
			}

		});

	}

	/**
	 * Returns true when a common metric exists at or below m. A folder is first added if its own
	 * path is common, then removed if none of its descendants is common, so folders are kept only
	 * on the way to a common leaf. Example: /cpu and /cpu/load in modules A and B but /cpu/idle
	 * only in A keeps both /cpu and /cpu/load. The path /instances itself is never added.
	 */
	private boolean buildCommonPaths(Metric m) {
		if (getSupportingModules().size() < 2)
			return false;
		boolean ret = isCommon(m);
		if (!m.isRoot() && ret
				&& !m.getPath().equalsIgnoreCase("/instances"))
			commonPaths.add(m.getPath());
		if (m.isFolder()) {
			ret = false;
			for (Metric child : m)
				ret = buildCommonPaths(child) || ret;
			if (!ret)
				commonPaths.remove(m.getPath());
		}
		return ret;
	}

	/**
	 * Counts the supporting modules whose own tree has this path; at least two are required.
	 */
	private boolean isCommon(Metric metric) {
		int count = 0;
		String path = metric.getPath();
		for (Module m : getSupportingModules()) {
			if (m.getMetrics(objectType).getByPath(path) != null)
				count++;
		}
		return count > 1;
	}

	/**
	 * Builds the header label from the current mode and folder.
	 */
	private String getDisplayname() {
		String displayName = "";
		if (inCommon) {
			if (metricFolder != null && !metricFolder.isRoot())
				displayName = COMMON_FOLDER.getName() + " : "
						+ metricFolder.getName();
			else
				displayName = "Metrics Common Across Modules";
		} else {
			if (metricFolder != null
					&& !(metricFolder instanceof UnavailableMetric)) {
				if (metricFolder.isRoot())
					displayName = metricFolder.getModule().getName()
							+ " Metrics";
				else if (metricFolder.getModule() != null)
					displayName = metricFolder.getModule().getName() + " : "
							+ metricFolder.getDisplayName();
				else
					displayName = metricFolder.getDisplayName();
			} else
				displayName = "Unspecified";

		}
		return displayName;
	}

	@SuppressWarnings("unchecked")
	protected void okClicked() {
		// With nothing selected, OK just closes without posting anything.
		if(folderLB.getSelectedItem()==null){
			this.close();
			return;
		}
		Metric m = folderLB.getSelectedItem().getValue();

		// Entering common mode lists the combined tree, filtered later by commonPaths.
		if (m == COMMON_FOLDER) {
			inCommon = true;
			metricFolder = App.getData().getMetrics(objectType);
			populateMetricBox();
		} else if (m == null || m.isFolder()) {
			// A null value leads back to the top level
			if (m == null) {
				inCommon = false;
			}
			metricFolder = m;
			populateMetricBox();

		} else {
			// A leaf was chosen: remember its parent folder and the mode so the next open returns
			// here, then post the metric to ms as event data.
			metricFolder = m.getParent();
			initialFolder = metricFolder;
			initialInCommon = inCommon;
			Events.postEvent(ON_METRIC_SELECTED, ms, m);
			this.close();
		}
	}

	/**
	 * Rebuilds the list from metricFolder and inCommon. The label is computed before the
	 * Unavailable and single-module adjustments below, and is replaced with "Top Level" when the
	 * top level is listed.
	 */
	private void populateMetricBox() {
		// When type is 15, a module root is swapped for its "instances" child.
		if (type == 15
				&& (metricFolder != null && metricFolder.isRoot()))
			metricFolder = metricFolder.get("instances");
		folderLB.getItems().clear();
		String displayName = getDisplayname();

		if (metricFolder instanceof Unavailable)
			metricFolder = null;
		List<Module> supportingModules = getSupportingModules();
		// With a single supporting module the top level is skipped and that module's root is
		// opened; the recursive call runs once, because metricFolder is then non-null.
		if (metricFolder == null && supportingModules.size() == 1) {
			metricFolder = supportingModules.get(0).getMetrics(objectType);
			populateMetricBox();
			return;
		}

		if (metricFolder == null) {
			displayName = "Top Level";
			// First show Modules that we can access
			for (Module module : App.getData().getModules().values()) {
				if (module.getName().equalsIgnoreCase("cmdb"))
					continue;
				if (!module.containsType(objectType))
					continue;
				Listitem li = createListitem(module);
				li.setParent(folderLB);
			}
			// The Common entry appears only when at least one common path was found.
			if (!commonPaths.isEmpty()) {
				Listitem li = new Listitem(COMMON_FOLDER.getName(),
						COMMON_FOLDER);
				li.setImage(FOLDER_ICON);
				li.setParent(folderLB);
			}
		} else {
			// Allow user to go up a level (if metricFolder != null and it's not
			// the only module)
			if(supportingModules.size() != 1 || !metricFolder.isRoot()){
			Listitem upLI = new Listitem("..",
					metricFolder.getParent());
			upLI.setImage(FOLDER_ICON);
			upLI.setParent(folderLB);
			// If we are selecting instances it is top level
			if (type == 15
					&& metricFolder.getDepth() == 1)
				upLI.setValue(null);
			}
			folderLHR.setTooltiptext("Path: " + metricFolder.getPath());
			List<Metric> sortedChildren = new ArrayList<>(
					metricFolder.getChildren());
			// Sort children (those with a data type first, then those without,
			// alphabetically within each group)
			Collections.sort(sortedChildren, new Comparator<Metric>() {
				@Override
				public int compare(Metric o1, Metric o2) {
					if (o1.getDataType() == o2.getDataType()
							|| (o1.getDataType() != null && o2.getDataType() != null))
						return o1.getDisplayName().compareToIgnoreCase(
								o2.getDisplayName());
					else {
						if (o2.getDataType() == null) {
							return -1;
						}
						return 1;
					}
				}

			});

			// Folders are added in a first pass and leaves in a second, so all folders appear
			// above the leaves.
			for (Metric m : sortedChildren) {
				if (m.isFolder()) {
					// In common mode a folder needs a common path; otherwise it needs at least one
					// shown leaf somewhere below it.
					if (inCommon && !commonPaths.contains(m.getPath()))
						continue;
					if (!inCommon && !containsAnyMetrics(m))
						continue;
					// Folders named "instances" are hidden unless type is 15.
					if (type == 15
							|| !m.getName().equals("instances")) {
						Listitem li = createListitem(m);
						li.setParent(folderLB);
					}
				}
			}
			for (Metric m : sortedChildren) {
				if (m.isLeaf()) {
					if (inCommon && !commonPaths.contains(m.getPath()))
						continue;

					// Filter on metric type
					boolean shown = isShown(m);

					if (shown) {
						// Only add if filters permit
						Listitem li = new Listitem(m.getDisplayName(), m);

						// Icon chosen by data type: Series and SeriesArray get graph icons,
						// anything else a table icon.
						Class<? extends Data> dataType = m.getDataType();
						if (dataType != null) {
							if (dataType == Series.class)
								li.setImage("/images/Line Graph 16 n g.png");
							else if (dataType == SeriesArray.class)
								li.setImage("/images/MultiLine Graph 16 n g.png");
							else
								li.setImage("/images/Insert Table 16 n p8.png");

						} else
							li.setImage("/images/Insert Table 16 n p8.png");
						setTooltip(m, li);
						li.setParent(folderLB);
					}
				}
			}
		}

		folderLHR.setLabel(displayName);
		folderLB.invalidate();

	}

	/**
	 * Modules other than one named "cmdb" (any case) that contain the object type; when type is 15
	 * a module also needs an "instances" child at its root.
	 */
	private List<Module> getSupportingModules() {
		List<Module> supportingModules = new ArrayList<Module>();
		for (Module module : App.getData().getModules().values()) {
			if (module.getName().equalsIgnoreCase("cmdb"))
				continue;
			if (!module.containsType(objectType))
				continue;

			if (type == 15) {
				if (module.getMetrics(objectType).get("instances") != null)
					supportingModules.add(module);
			} else
				supportingModules.add(module);
		}
		return supportingModules;
	}

	// Listitem getter
	private Listitem createListitem(Object value) {
		String name = "";
		String tooltip = "";
		String image = FOLDER_ICON;
		Metric liValue = null;
		if (value instanceof Module) {
			Module module = (Module) value;
			name = "[ " + module.getName() + " ]";
			tooltip = module.getFullName();
			liValue = module.getMetrics(objectType);
		} else if (value instanceof Metric) {
			Metric m = (Metric) value;
			name = m.getDisplayName();
			liValue = m;
			tooltip = m.getPath();
			if (!m.isFolder()) {
				Class<? extends Data> dataType = m.getDataType();
				if (dataType != null) {
					if (dataType == Series.class)
						image = "/images/Line Graph 16 n g.png";
					else if (dataType == SeriesArray.class)
						image = "/images/MultiLine Graph 16 n g.png";
					else
						image = "/images/Insert Table 16 n p8.png";
				} else
					image = "/images/Insert Table 16 n p8.png";

			}
		}
		Listitem li = new Listitem(name, liValue);
		li.setImage(image);
		li.setTooltiptext(tooltip);
		return li;
	}

	// whether any shown leaf exists below the folder (at any level)
	private boolean containsAnyMetrics(Metric folder) {
		boolean ret = false;
		for (Metric child : folder) {
			if (child.isLeaf() && isShown(child))
				ret = true;
			else if (child.isFolder()) {
				ret = containsAnyMetrics(child);
			}
			if (ret)
				break;
		}
		return ret;
	}

	/**
	 * Applies the type filter, then the path filter, and when type is 15 also hides any metric
	 * whose name contains "discover".
	 */
	private boolean isShown(Metric m) {
		boolean shown = true;
		if (this.allowedTypes != null) {
			shown = allowedTypes.contains(m.getDataType());
		}

		if (shown && (metrics != null)) {
			shown = metrics.containsKey(m.getPath());
		}

		if (type == 15) {
			if (m.getName().indexOf("discover") > -1)
				shown = false;
		}
		return shown;
	}

	/**
	 * Combines the description with the platforms string. Example: "CPU load" becomes "CPU load.
	 * Platforms: …", while a description ending in "." only gets a space added. Nothing is set
	 * when both parts are empty.
	 */
	private void setTooltip(Metric m, Listitem li) {
		String description = "";
		description += (m.getDescription() == null ? "" : m.getDescription());
		if (App.getData().getPlatforms(objectType, m) != null) {
			String platformsString = DataUtils.getPlatformsString(App.getData().getPlatforms(
					objectType, m));
			if (!platformsString.trim().isEmpty()) {
				if (!description.isEmpty()) {
					if (description.trim().endsWith("."))
						description += " Platforms: " + platformsString;
					else
						description += ". Platforms: " + platformsString;
				} else
					description = "Platforms: " + platformsString;
			}
		}
		if (!description.isEmpty())
			li.setTooltiptext(description);
	}

	/**
	 * Maps the given metric's path onto a node of one module's tree, or of the combined tree when
	 * the path is common. A leaf opens at its parent folder, and the result becomes the remembered
	 * starting position.
	 */
	public void setSelectedMetric(Metric selected) {
		if (selected != null && !(selected instanceof Unavailable)) {
			String selectedPath = selected.getPath();
			inCommon = commonPaths.contains(selectedPath);
			if (!inCommon){
				// Use the module-level metric with the same path
				for (Module module : App.getData().getModules().values()) {
					
					// The first module in map order holding the path wins; if none holds it, the
					// metric passed in is kept.
					if(module.containsType(objectType)){
					Metric moduleMetric = module.getMetrics(objectType).getByPath(
							selectedPath);
					if (moduleMetric != null) {
						selected = moduleMetric;
						break;
					}
					}
				}
			}
			else{
				selected = App.getData().getMetrics(objectType).getByPath(
						selectedPath);
			}
			this.metricFolder = selected;

			if (selected.isLeaf())
				metricFolder = selected.getParent();
		} else {
			// No metric so clear
			metricFolder = null;
		}

		this.initialFolder = metricFolder;
		this.initialInCommon = inCommon;
		populateMetricBox();
	}

}
