/*
 * Drives a dialog for choosing which metrics of an import to bring into a module. doAfterCompose
 * rebuilds the imported metrics into one tree under a synthetic root and renders it directly as
 * checkbox tree items, with no model. Check events keep selectedMetrics in step with the ticks.
 * okB stores that set and the overwrite choice as window attributes before detaching.
 */
package com.sl.surveyor.ui.module;

import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.MetricImport;
import com.sl.surveyor.ui.TreeNodeComparator;
import com.sl.surveyor.ui.ZKUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.CheckEvent;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.util.GenericForwardComposer;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Tree;
import org.zkoss.zul.Treecell;
import org.zkoss.zul.Treechildren;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Treerow;
import org.zkoss.zul.Window;

public class ImportMetricsWindow extends GenericForwardComposer<Window>
{
	private static final long serialVersionUID = 1L;
	public static final String MODULE_ARG = "module";
	public static final String METRIC_ARG = "metric";

	private Tree tree;
	private Checkbox overwriteCB;
	
	/**
	 * Holds the union of getAllNodes for each ticked metric. createTreeNode reads it for the
	 * initial ticks, and okB returns it.
	 */
	private Set<Metric> selectedMetrics = new HashSet<Metric>();
	
	@Override
	public void doAfterCompose(Window comp) throws Exception
	{
		super.doAfterCompose(comp);

		MetricImport mi = (MetricImport) Executions.getCurrent().getArg().get("metrics-import");
		Metric root = buildTree(mi);
		comp.setTitle("Import " + mi.getObjectType() + " Metrics Into The " + mi.getModuleName() + " Module");
		
        createTreeNode(root, false, new TreeNodeComparator()).setParent(tree.getTreechildren());
	}

	/**
	 * One listener is shared by every checkbox. It climbs three parents, from checkbox to
	 * Treecell, Treerow and Treeitem, matching the layout built in createTreeNode, then adds or
	 * removes the metric's getAllNodes. For a folder it sets each direct child's checkbox to
	 * match; the set itself was already updated above.
	 */
	EventListener<CheckEvent> el = new EventListener<CheckEvent>()
	{
		@Override
		public void onEvent(CheckEvent event)
				throws Exception
		{
			Checkbox cb = (Checkbox)event.getTarget();
			Treeitem ti = (Treeitem) cb.getParent().getParent().getParent();
			Metric m = ti.getValue();
			
			if (event.isChecked())
				selectedMetrics.addAll(m.getAllNodes());
			else
			{
				selectedMetrics.removeAll(m.getAllNodes());
			}
			
			if (m.isFolder())
			{
				for (Treeitem childItem : ti.getTreechildren().getItems())
				{
					Checkbox childCB = ZKUtils.getCheckboxInTreeitem(childItem);
					
					childCB.setChecked(event.isChecked());
				}
			}
		}
	};

	/**
	 * Builds a Treeitem > Treerow > Treecell > Checkbox structure for m and, for a folder,
	 * recurses into its children sorted by the comparator. Each tick comes from selectedMetrics.
	 * The root is labelled Metrics, opened and disabled so it cannot be ticked; other nodes start
	 * collapsed.
	 */
	public Treeitem createTreeNode(Metric m, boolean checked, TreeNodeComparator tnc)
	{
		Treeitem catTI = new Treeitem();
		catTI.setValue(m);
		
		Treerow folderTR = new Treerow();
		folderTR.setParent(catTI);
	    folderTR.setStyle("white-space: nowrap");
		Checkbox cb = new Checkbox();
		
		cb.setChecked(selectedMetrics.contains(m));
		if (m.isRoot())
			cb.setDisabled(true);
		
		catTI.setOpen(false);
		if (m.isRoot())
			catTI.setOpen(true);
		
        Treecell tc=new Treecell("");
        tc.setParent(folderTR);
		
		if (m.isRoot())
			cb.setLabel("Metrics");
		else
			cb.setLabel(m.getName());
		
		if (m.isFolder())
			cb.setImage("/images/Folder Open Flat 16 n g.gif");
		else
			cb.setImage("/images/run.gif");
		
        cb.addEventListener(Events.ON_CHECK, el);
        cb.setParent(tc);

        if (m.isFolder())
        {
			Treechildren folderTC = new Treechildren();
			folderTC.setParent(catTI);

			List<Metric> sortedChildren = new ArrayList<Metric>(m.getChildren());
			Collections.sort(sortedChildren, tnc);
			for (Metric child : sortedChildren)
				createTreeNode(child, false, tnc).setParent(folderTC);
        }
        
		return catTI;
	}
	
	private Metric buildTree(MetricImport metricImport)
	{
		Metric ret = new Metric("root");
		
		for (Metric m : metricImport.getMetrics())
			ensureExists(m, ret);
		
		return ret;
	}

	/**
	 * Returns the node in tree at m's path, creating it if absent only after ensuring its parent
	 * exists. For a metric two levels deep with nothing yet built, the grandparent is added first,
	 * then the parent, then the metric. Imported metrics that share ancestors reuse the same
	 * folder nodes.
	 */
	private Metric ensureExists(Metric m, Metric tree)
	{
		Metric ret = tree.getByPath(m.getPath());
		
		if (ret == null)
		{
			Metric parent = ensureExists(m.getParent(), tree);

			ret = new Metric(m);
			
			parent.add(ret);
		}
		
		return ret;
	}
	
	public void onClick$cancelB(Event e)
	{
		self.detach();
	}
	
	public void onClick$okB(Event e) throws IOException, InterruptedException
	{
		// The selection set itself is stored, not a copy.
		Collection<Metric> metrics = selectedMetrics;
			
		if (metrics.isEmpty())
		{
			Messagebox.show(
					"Select at least one metric to import.",
					"Import Metric", 
					Messagebox.OK,
					Messagebox.ERROR);
			
			return;
		}
			
		self.setAttribute("metrics", metrics);
		self.setAttribute("overwrite", overwriteCB.isChecked());
			
		self.detach();
	}
	
}
