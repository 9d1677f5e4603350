/*
 * Renders one object type of a model-backed tree as a row with a fixed icon, its name and its
 * description as a tooltip. It also attaches a context menu that selects or clears the type and
 * its subtree. A checkbox is drawn only when checkboxes are enabled and checkedTypes allows the
 * type. Both menu actions set the item's own checkbox if it has one, render the whole subtree, and
 * then apply the state to the descendants through ZKUtils.
 */
package com.sl.surveyor.ui.module;

import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.ui.ZKUtils;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Popup;
import org.zkoss.zul.Treecell;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.TreeitemRenderer;
import org.zkoss.zul.Treerow;
import org.zkoss.zul.impl.LabelImageElement;

public class ObjectTypeTreeitemRenderer  implements TreeitemRenderer{

	private static final Logger logger = Logger.getLogger(ObjectTypeTreeitemRenderer.class);
	private boolean withCheckboxes;
	/**
	 * Paths of the types that may show a checkbox; null allows every type.
	 */
	private Collection<String> checkedTypes;
	public ObjectTypeTreeitemRenderer(boolean withCheckboxes, Collection<String> checkedTypes){
		this.withCheckboxes = withCheckboxes;
		this.checkedTypes = checkedTypes;
	}
	
	@Override
	public void render(final Treeitem item, Object data, int index) throws Exception {
		final ObjectType type = (ObjectType) data;
		
		Treecell tc = new Treecell();
		LabelImageElement o;
		// For example, if checkedTypes holds a single path, every other type is shown as a plain
		// cell with no checkbox.
		if(withCheckboxes && (checkedTypes == null || checkedTypes.contains(type.getPath()))){
			Checkbox checkbox = new Checkbox();
			checkbox.setParent(tc);
			
			o = checkbox;
		}
		else
			o = tc;
		o.setLabel(type.getName());
		Treerow tr = item.getTreerow();
		item.setValue(data);
		item.setTooltiptext(type.getDescription());
		if(tr == null){
			tr = new Treerow();
			tr.setParent(item);
		}
		else{
			// Clearing a reused row's cells keeps repeated renders from stacking duplicate cells.
			tr.getChildren().clear();
		}
		
		o.setImage("/images/Network Drive 16 n p.png");
		// The label element gets its own tooltip only when the description is non-empty.
		if(type.getDescription() != null && type.getDescription().length() > 0){
			o.setTooltiptext(type.getDescription());
		}
		
		tc.setParent(tr);
		Popup p = new Menupopup();
		p.setParent(tc);
		Menuitem mi = new Menuitem("Select All");
		mi.setParent(p);
		mi.addEventListener("onClick", new EventListener(){
			@Override
			public void onEvent(Event event) throws Exception {
				Checkbox cb = ZKUtils.getCheckboxInTreeitem(item);
				if (cb!=null)
					cb.setChecked(true);
				
				ZKUtils.renderRecursively(item.getTree(), (ObjectType) item.getValue());
				ZKUtils.updateDescendantState(item, true);
			}});
		
		mi = new Menuitem("Deselect All");
		mi.setParent(p);
		mi.addEventListener("onClick", new EventListener(){
			@Override
			public void onEvent(Event event) throws Exception {
				Checkbox cb = ZKUtils.getCheckboxInTreeitem(item);
				if (cb!=null)
					cb.setChecked(false);
				
				
				ZKUtils.renderRecursively(item.getTree(), (ObjectType) item.getValue());
				ZKUtils.updateDescendantState(item, false);
			}});

		item.setContext(p);
	}
}
