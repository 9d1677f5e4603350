/*
 * Renders one metric of a model-backed tree as a row with a folder or leaf icon, its name and a
 * tooltip from its description, optionally inside a checkbox. With checkboxes enabled, checking a
 * folder first renders its subtree and then pushes the new checked state down to the descendant
 * items through ZKUtils. Checking a leaf changes nothing else.
 */
package com.sl.surveyor.ui.module;

import com.sl.surveyor.data.Metric;
import com.sl.surveyor.ui.ZKUtils;

import org.apache.log4j.Logger;
import org.zkoss.zk.ui.event.CheckEvent;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Treecell;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.TreeitemRenderer;
import org.zkoss.zul.Treerow;
import org.zkoss.zul.impl.LabelImageElement;

public class MetricTreeitemRenderer implements TreeitemRenderer{

	private static final Logger logger = Logger.getLogger(MetricTreeitemRenderer.class);
	private boolean withCheckboxes;
	public MetricTreeitemRenderer(boolean withCheckboxes){
		this.withCheckboxes = withCheckboxes;
	}
	
	@Override
	public void render(final Treeitem item, Object data, int index) throws Exception {
		final Metric metric = (Metric) data;
		
		Treecell tc = new Treecell();
		LabelImageElement o;
		// The label and image go on the checkbox when one is used, and on the cell itself
		// otherwise.
		if(withCheckboxes){
			Checkbox metricCB = new Checkbox();
			metricCB.setParent(tc);
			metricCB.addEventListener("onCheck", new EventListener(){
	
				@Override
				public void onEvent(Event event) throws Exception {
					
					if(metric.isFolder()){
						ZKUtils.renderRecursively(item.getTree(), metric);
						
						ZKUtils.updateDescendantState(item, ((CheckEvent) event).isChecked());
						
					}
				}});
			
			o = metricCB;
		}
		else{
			o = tc;
		}
			
		o.setLabel(metric.getName());
		Treerow tr = item.getTreerow();
		item.setValue(data);
		item.setTooltiptext(metric.getDescription());
		if(tr == null){
			tr = new Treerow();
			tr.setParent(item);
		}
		else{
			// A reused item keeps its row but loses its old cells, so rendering the same item
			// again does not add a second set of cells.
			tr.getChildren().clear();
		}

		

		if(metric.isFolder()){
			o.setImage("/images/Folder Open Flat 16 n g.gif");
		}
		else{
			o.setImage("/images/run.gif");
		}
		
		tc.setParent(tr);
	}
}
