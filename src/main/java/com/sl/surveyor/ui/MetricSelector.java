/*
 * Builds a metric picker: a bordered row shows the selected metric's name, an edit icon opens a
 * cascading menu of metrics, and a browse icon opens a MetricOpenDialog. The constructor builds
 * the menu tree from the data layer's metrics for the object type. It filters them by the numeric
 * type code, the allowed data types and an optional metrics map. init() must be called afterwards
 * to place the icons and label. Choosing a menu item or receiving an onMetricSelected event sets
 * selectedMetric, rebuilds the label tooltip and posts onChange to this component.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.App;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.DataLayer;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.PropertyData;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.data.UnavailableMetric;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.functions.Unavailable;
import com.sl.surveyor.utils.DataUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Hlayout;
import org.zkoss.zul.Html;
import org.zkoss.zul.Image;
import org.zkoss.zul.Label;
import org.zkoss.zul.Menu;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Popup;
import org.zkoss.zul.Space;

public class MetricSelector extends Hbox {

	private static final long serialVersionUID = 1L;
	private static final String BOOKS_ICON_PATH = "/images/Books 16 n p.png";
	private Image editIcon;
	private Image browseIcon;
	private Label label;
	private Popup tooltipPopup;
	private Hbox labelHB;
	/**
	 * Numeric mode supplied by the caller; the values 15, 6 and 26 change which subtrees are
	 * listed in getMetricsFor and addMetricChildren.
	 */
	private int type;
	private Metric selectedMetric;
	private ObjectType objectType;
	/**
	 * When non-null, only leaves whose path is a key of this map are offered, and in multi-module
	 * mode a module is listed only if it has a datasource whose status is not inactive.
	 */
	private Map<String, Metric> metrics;
	/**
	 * When non-null, a leaf is offered only if its data type class is in this set.
	 */
	private Set<Class<? extends Data>> allowedTypes;
	private MetricOpenDialog browsePopup;
	private Hlayout innerHB;
	
	public MetricSelector(Hbox labelHB, ObjectType ot, Metric metric, int type, Set<Class<? extends Data>> allowedTypes, Map<String, Metric> metrics) {
		super();
		
		//make sure the metric is current
		if ((metric != null) && (!(metric instanceof Unavailable))) {
			// Looks the metric up by path in the current metric tree; if a different instance is
			// found, the passed metric is replaced so that the label and the dialog use current
			// data.
			Metric m = App.getData().getMetrics(ot).getByPath(metric.getPath());
			if (m != metric) {
				if (m == null) {
					m = new UnavailableMetric(metric.getPath());
				} else {
					metric = m;
				}
			}
		}
		// For an unavailable object type the selector shows only a text label and leaves editIcon
		// null, so a later init() does nothing.
		if (ot instanceof Unavailable) {
			//mark unknown object type
			new Label(ot + " is unknown").setParent(this);
			return;
		}

		this.type = type;
		this.metrics=metrics;
		this.objectType=ot;
		this.allowedTypes = allowedTypes;
		this.labelHB = labelHB;


		innerHB=new Hlayout();
		innerHB.setStyle("background-color:white; color:black; padding:0px 0px 0px 4px; border-style:solid; border-width:1px; border-color:#E3E3E3");
		innerHB.setParent(this);

		this.setSpacing("0px");
		this.setHflex("true");
		innerHB.setHflex("true");
		innerHB.setHeight("24px");

		//generate gui elements:
		editIcon=new Image("/images/Edit Metric 16 n p8.png");
		browseIcon=new Image("/images/Folder Open Flat 16 n p.png");
		label=new Label();
		label.setStyle("color:#555555");

		if(null != metric) {
			setMetricTooltip(metric);
			label.setValue(metric.getDisplayName());
		}
		
		browsePopup = new MetricOpenDialog(metric, this, type, allowedTypes, metrics, objectType);
		
		Menupopup metricPopup = new Menupopup();
		DataLayer dataLayer = App.getData();
		
		// Any module named cmdb, in any case, is left out of the module count, so two modules
		// where one is cmdb take the flat single-module path.
		int cmdbReduction=0;
		for(Module m : dataLayer.getModules().values()) {
			//cmdb module is not counted
			if( m.getName().equalsIgnoreCase("cmdb")) cmdbReduction=1;
		}
		Metric root = App.getData().getMetrics(objectType);
		if(dataLayer.getModules().size()-cmdbReduction == 1) {
			//special case when only one module - so just list metrics
			root=getMetricsFor(root,type);
			addSortedChildren(metricPopup, root, false);
		} else {
			//when more than one - also add <Common> menu
			for(Module m : dataLayer.getModules().values()) {
				if(!m.containsType(objectType)) continue;
				if(metrics != null) {
					//only show module with active datasource
					boolean moduleDatasourcesFound = false;
					for(Datasource ds : dataLayer.getDatasources().values()) {
						if((ds.getStatus() != Datasource.Status.inactive) && (ds.getModule() == m)) moduleDatasourcesFound=true;
					}
					if(!moduleDatasourcesFound) continue;
				}
				Metric moduleMetrics = m.getMetrics(objectType);
				moduleMetrics=getMetricsFor(moduleMetrics,type);
				if(moduleMetrics == null || moduleMetrics.isEmpty()) continue;

				Menu menu = new Menu("[ " + m.getName() + " ]");
				menu.setParent(metricPopup);
				menu.setTooltiptext("Select from "+m.getName()+" metrics");
				Menupopup mp = new Menupopup();
				mp.setParent(menu);
				addSortedChildren(mp, moduleMetrics, false);			
			}

			// The Common submenu is filled from the merged root with onlyShowCommon set, so it is
			// attached only if some leaf exists in two or more modules.
			Menupopup mp = new Menupopup();
			addSortedChildren(mp, getMetricsFor(root,type), true);
			if(!mp.getChildren().isEmpty()) {
				Menu menu = new Menu("< Common >");
				menu.setImage(BOOKS_ICON_PATH);
				menu.setParent(metricPopup);
				menu.setTooltiptext("Select from metrics common to more than one module");
				mp.setParent(menu);
			}
		}

		// Detaches any earlier fellow with the id metricPopup in this ID space before the new
		// popup is appended.
		Component oldPopup=getFellowIfAny("metricPopup");
		if(null != oldPopup) {
			oldPopup.setParent(null);		
		}

		if(metricPopup.getChildren().isEmpty()) {
			new Menuitem("No metrics available").setParent(metricPopup);
		}

		this.appendChild(metricPopup);

		this.appendChild(browsePopup);


		editIcon.setPopup(metricPopup);
		browseIcon.setPopup(browsePopup);

		// Lets other components push a choice by posting onMetricSelected with the Metric as the
		// event data; events with null data are ignored.
		this.addEventListener("onMetricSelected", new EventListener() {
			@Override
			public void onEvent(Event event) throws IOException {

				if(event.getData() !=null) {

					Metric data = (Metric)event.getData();				
					setSelectedMetric(data);
				}
			}				
		});
	}

	//for type 15 only the "instances" subtree is used
	private Metric getMetricsFor(Metric root, int type) {
		// Returns null when the root has no instances child; addSortedChildren and the module loop
		// both treat null as no metrics.
		if(type == 15)
			return root.get("instances");
		return root;
	}

	private Space createSpace(String spacing) {
		Space space=new Space();
		space.setSpacing(spacing);
		return space;
	}


	/** called to commit
	 * 
	 */
	public void init() {
		// Placement happens here rather than in the constructor; the browse icon goes into the
		// caller's labelHB when one was given, otherwise after a 5px space inside this box.
		if(null != editIcon) {
			editIcon.setParent(innerHB);
			label.setParent(innerHB);
			if( null != labelHB) {
				browseIcon.setParent(labelHB);
			} else {
				createSpace("5px").setParent(this);
				browseIcon.setParent(this);
			}
			if(tooltipPopup != null  ) {
				tooltipPopup.setParent(this);						
			}

		}
	}

	/**
	 * add menuitems for metric and all its children to parent p
	 * @param p parent component
	 * @param metric metric to add
	 * @param onlyShowCommon only add metrics common to more than one module
	 * @return true if a common metric was added
	 */
	boolean addMetricChildren(Component p, final Metric metric, boolean onlyShowCommon) {
		// The result is true when this metric, or any leaf beneath it, was shown with the common
		// icon, so parent menus can show the same icon.
		boolean ret = false;

		//skip <instances> for types 6 and 26
		if( (type == 6 || type == 26) && metric.getName().equals("instances") ) {
			return ret;
		}
		//skip /discover metrics for type 15
		if( (type == 15)  ) {
			if(metric.getPath().indexOf("/discover") != -1  ) {
				return ret;
			}
		}

		// The description is normalised to end with a period, so the item tooltip reads e.g. "CPU
		// busy. Data-type: series".
		String description="";
		if(metric.getDescription() != null && metric.getDescription().trim().length() > 0) {
			description=metric.getDescription().trim();
			if(!metric.getDescription().trim().endsWith(".")) description+=".";
		}

		
		// A leaf with no children becomes a menu item only after passing each filter in turn:
		// allowed data type, the metrics map, then commonness when onlyShowCommon is set.
		if(metric.isEmpty()) {
			//add leaf metric
			//check filters:
			boolean shown=true;
			if(allowedTypes != null) shown=allowedTypes.contains(metric.getDataType());
			if(shown && metrics != null) shown=metrics.containsKey(metric.getPath());
			if(shown && onlyShowCommon) shown=isCommon(objectType, metric);
			
			if(shown) {
				final Menuitem mi=new Menuitem(metric.getDisplayName());

				// Inside module submenus onlyShowCommon is false, but leaves found in several
				// modules still get the common icon.
				boolean showCommonIcon = onlyShowCommon || isCommon(objectType, metric);
				if(showCommonIcon) {
					mi.setImage(MetricSelector.BOOKS_ICON_PATH);
					ret = true;
				}

				mi.setParent(p);
				mi.addEventListener("onClick", new EventListener() {
					@Override
					public void onEvent(Event event) throws UiException {
						
						// A click records the choice, refreshes and attaches the label tooltip,
						// syncs the browse dialog and notifies listeners with onChange.
						selectedMetric = metric;
						setMetricTooltip(metric).setParent(MetricSelector.this);
						browsePopup.setSelectedMetric(selectedMetric);
						Events.postEvent("onChange", MetricSelector.this, null);
					}
				});

				mi.setTooltiptext(description + " Data-type: "+getMetricDataType(metric)+ (showCommonIcon?". Common across modules":""));
			}
		} else {
			//add menu and parent it to component
			Menupopup mp=new Menupopup();
			// Branches recurse through addSortedChildren, and the submenu is attached only if it
			// ended up with children, so branches whose leaves were all filtered out do not
			// appear.
			ret=addSortedChildren(mp,metric, onlyShowCommon);
			if(!mp.getChildren().isEmpty()) {
				Menu menu=new Menu(metric.getName());
				menu.setTooltiptext(description);
				if(ret) menu.setImage(MetricSelector.BOOKS_ICON_PATH);
				mp.setParent(menu);
				menu.setParent(p);
			}
		}
		return ret;
	}
	/**
	 * @return true if more than one module contains the metric path
	 */
	private boolean isCommon(ObjectType ot, Metric metric) {
		// Counts the modules that have this object type and a metric at the same path; a path
		// found in two modules gives a count of 2 and returns true.
		int count = 0;

		String path=metric.getPath();
		//count modules containing same metric path
		for(Module m : App.getData().getModules().values()) {
			if(m.containsType(ot) && m.getMetrics(ot).getByPath(path)!=null) {
				count++;				
			}
		}
		return (count > 1);
	}

/**
 * adds the sorted children of metric to mp
 * @return true if a common metric was added
 */
private boolean  addSortedChildren(Menupopup mp, Metric metric, boolean common) {
	// Null comes from getMetricsFor when type 15 finds no instances subtree.
	if(metric == null) return false;
	
	List<Metric> sortedChildren = new ArrayList<Metric>(metric.getChildren());
	sortMetricList(sortedChildren);
	
	boolean ret= false;
	for(Metric child : sortedChildren) {
			ret = addMetricChildren(mp, child, common) || ret;
	}
	return ret;
}
	/**
	 * Detaches the previous tooltip popup, sets the label text, and builds an HTML popup with the
	 * name, path, data type, description and supported platforms. The popup is returned
	 * unparented, so the caller must attach it.
	 */
	Popup setMetricTooltip(Metric metric) {
		if(tooltipPopup!=null) {
			tooltipPopup.setParent(null);
		}
		label.setValue(metric.getDisplayName());


		String desc=metric.getDescription()!=null?metric.getDescription():"No Metric Description";
		String platformsString=DataUtils.getPlatformsString(App.getData().getPlatforms(objectType,metric));
		String dataType = getMetricDataType(metric);



		String htmlTooltip="<b>"+metric.getDisplayName()+"</b>"+"<p/>"
				+"<b>Path:</b> "+metric.getPath()+"<p />"
				+"<b>Data-type:</b> "+dataType+"<p />"
				+desc
				+"<p/>"
				+"<b>Supported Platforms:</b> "+platformsString;


		tooltipPopup=new Popup();
		tooltipPopup.setStyle("background:lightyellow");
		tooltipPopup.setWidth("350px");
		Html html = new Html(htmlTooltip);
		html.setParent(tooltipPopup);
		label.setTooltip(tooltipPopup);
		return tooltipPopup;
	}

	/**
	 * Maps the data type class to a short word; any other class, or null, gives an empty string.
	 */
	private String getMetricDataType(Metric metric) {
		String dataType="";
		if(metric.getDataType()==Series.class)
			dataType="series";
		else if(metric.getDataType()==SeriesArray.class)
			dataType="multi-series";
		else if(metric.getDataType()==PropertyData.class)
			dataType="properties";
		else if(metric.getDataType()==TableData.class)
			dataType="table";
		return dataType;
	}

	public Metric getSelectedMetric() {
		return selectedMetric;
	}

	/**
	 * Unlike the menu click handler, this does not update the browse dialog's selection.
	 */
	public void setSelectedMetric(Metric selected) {
		this.selectedMetric=selected;
		setMetricTooltip(selected).setParent(this);
		Events.postEvent("onChange", this, null);
	}

	public Popup getMetricOpenDialog() {		
		return browsePopup;
	}
	
	/**
	 * When exactly one of the two metrics has a null data type, the null one sorts first;
	 * otherwise, including when both are null, they are ordered by display name ignoring case.
	 */
	private void sortMetricList(List list) {
		  Collections.sort(list, new Comparator(){

			@Override
			public int compare(Object o1, Object o2) {
				
				//metrics without data type come first, otherwise sort by display name
				if(((Metric) o1).getDataType() != ((Metric) o2).getDataType() && (((Metric) o1).getDataType() == null || ((Metric) o2).getDataType() == null)) {
					if(((Metric) o2).getDataType() == null) {
						return 1;
					} else {
						return (-1);
					}
				} else {
					return ((Metric) o1).getDisplayName().compareToIgnoreCase(((Metric) o2).getDisplayName());
				}
			}
		  });
	}
}
