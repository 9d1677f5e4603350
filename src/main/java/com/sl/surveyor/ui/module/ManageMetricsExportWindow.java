/*
 * Dialog that lets a user pick metrics of one module and object type and download them as a zip.
 * doAfterCompose reads the module, the object type and an optional preselected metric from the
 * execution arguments, seeds the selection from the preselection and builds a checkbox tree of the
 * metric hierarchy. Every checkbox uses one shared listener that keeps selectedMetrics in step. OK
 * exports that set and closes the window.
 */
package com.sl.surveyor.ui.module;

import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.MetricImport;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.ui.TreeNodeComparator;
import com.sl.surveyor.ui.ZKUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.CheckEvent;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.util.GenericForwardComposer;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Filedownload;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Tree;
import org.zkoss.zul.Treecell;
import org.zkoss.zul.Treechildren;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Treerow;
import org.zkoss.zul.Window;

public class ManageMetricsExportWindow extends GenericForwardComposer<Window> {
	private static final long serialVersionUID = 1L;
	public static final String MODULE_ARG = "module";
	public static final String OBJECTTYPE_ARG = "object-type";
	public static final String METRIC_ARG = "metric";
	
	private Module module;
	private ObjectType objectType;
	private Tree tree;
	/**
	 * Metrics chosen for export; each checkbox's starting state and the final export both read
	 * this set.
	 */
	private Set<Metric> selectedMetrics = new HashSet<Metric>();
	
	EventListener<CheckEvent> el = new EventListener<CheckEvent>() {
				@Override
				public void onEvent(CheckEvent event) throws Exception {
					Checkbox cb = (Checkbox) event.getTarget();
					// Climbs from checkbox to cell to row to item, matching the nesting that
					// createTreeNode builds.
					Treeitem ti = (Treeitem)cb.getParent().getParent().getParent();
					Metric m = (Metric) ti.getValue();
					if(event.isChecked()){
						// Adds or removes the whole collection from m.getAllNodes(), so one click
						// on a folder changes the selection for all of those nodes at once.
						selectedMetrics.addAll(m.getAllNodes());
					}
					else{
						selectedMetrics.removeAll(m.getAllNodes());
					}
					
					if(m.isFolder()){
						// Only the direct children's boxes are set here; the selection set was
						// already changed above.
						for(Treeitem ti2:ti.getTreechildren().getItems()){
							Checkbox cb2 = ZKUtils.getCheckboxInTreeitem(ti2);
							cb2.setChecked(event.isChecked());
						}
					}
				}
			};
	private Metric preselected;

	public void doAfterCompose(Window comp) throws Exception {
		super.doAfterCompose(comp);
		module = (Module) Executions.getCurrent().getArg().get(MODULE_ARG);
		objectType = (ObjectType) Executions.getCurrent().getArg().get(OBJECTTYPE_ARG);
		preselected = (Metric) Executions.getCurrent().getArg().get(METRIC_ARG);
		if(preselected != null){
			selectedMetrics.addAll(preselected.getAllNodes());
		}
		
		buildTree();
	}
	
	private void buildTree(){
		Metric root = module.getMetrics(objectType);
		TreeNodeComparator tnc = new TreeNodeComparator();
		
		// The tree must already have a Treechildren from the page markup; the root item is
		// appended there and then opened.
		createTreeNode(root, true, tnc).setParent(tree.getTreechildren());
		((Treeitem)tree.getTreechildren().getFirstChild()).setOpen(true);
	}
	
	public Treeitem createTreeNode(Metric m, boolean checked, TreeNodeComparator tnc){
		Treeitem catTI = new Treeitem();
		catTI.setValue(m);
		Treerow folderTR = new Treerow();
		folderTR.setParent(catTI);
		folderTR.setStyle("white-space: nowrap");
		Checkbox cb = new Checkbox();
		// The checked state comes from membership in the selection set, so nodes seeded from the
		// preselection start ticked.
		cb.setChecked(selectedMetrics.contains(m));
		catTI.setOpen(false);
		// Opens each node whose path is contained in the preselected metric's path; other branches
		// stay closed.
		if(preselected != null && preselected.getPath().contains(m.getPath()))
			catTI.setOpen(true);
		Treecell tc = new Treecell("");
		tc.setParent(folderTR);
		if(m.isRoot()){
			cb.setLabel("Metrics");
		}
		else{
			cb.setLabel(m.getName());
		}
		if (m.isFolder()) {
			cb.setImage("/images/Folder Open Flat 16 n g.gif");
		} else {
			cb.setImage("/images/run.gif");
		}
		cb.addEventListener("onCheck", el);
		cb.setParent(tc);
		if (m.isFolder()){
			Treechildren folderTC = new Treechildren();
			folderTC.setParent(catTI);
			List<Metric> sortedChildren = new ArrayList<Metric>(m.getChildren());
			// Children are sorted with the shared comparator before recursing, so each level is
			// built in that order.
			Collections.sort(sortedChildren, tnc);
			for(Metric child:sortedChildren){
				createTreeNode(child, false, tnc).setParent(folderTC);
			}
		}
		return catTI;
	}

	
	
	
	public void onClick$cancelB(Event e){
		self.detach();
	}
	
	public void onClick$okB(Event e) throws IOException, InterruptedException{
		// An empty selection shows an error and leaves the dialog open.
		if(selectedMetrics.isEmpty()){
			Messagebox.show("Select at least one metric to export.", "Export Metric", Messagebox.OK, Messagebox.ERROR);
			return;
		}
		byte[] zippedBytes = MetricImport.exportMetrics(module, objectType, selectedMetrics);
		String outputFilename = "metrics";
		// A single selected metric names the zip file, so a lone metric named Load gives Load.zip;
		// any larger selection gives metrics.zip.
		if(selectedMetrics.size() == 1)
			outputFilename = selectedMetrics.iterator().next().getName();
		
		InputStream inputstream = new ByteArrayInputStream(zippedBytes);
		Filedownload.save(inputstream, "application/zip", outputFilename+".zip");
		
		self.detach();
	}
	
}
