/*
 * Renders SurveyorLibrary nodes into a ZK tree, one cell per item showing the node's name, a
 * description tooltip and an icon for its type. Optional checkboxes let a check on a folder
 * propagate to all its descendants. Optional popups attach a context menu chosen by whether the
 * node is a leaf. Items can be rendered more than once, so an existing row is cleared and reused.
 */
package com.sl.surveyor.ui.libraries;

import com.sl.surveyor.libraries.SurveyorLibrary;
import com.sl.surveyor.ui.ZKUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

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

public final class LibraryTreeitemRenderer implements TreeitemRenderer{
	private static final Logger logger=Logger.getLogger(LibraryTreeitemRenderer.class);

	public static final Map<SurveyorLibrary.LibraryType, String> IMAGES_BY_TYPE;  
    
	private final boolean withCheckboxes;
	private final boolean withPopups;
	
    static{
    	Map<SurveyorLibrary.LibraryType, String> tempImagesByType= new HashMap<SurveyorLibrary.LibraryType, String>(3);

    	// Folders have a null type, so the null key supplies their icon; HashMap accepts a null
    	// key.
    	tempImagesByType.put(null, "/images/Folder Open Flat 16 n p.png");
    	tempImagesByType.put(SurveyorLibrary.LibraryType.script, "/images/Script 16 n p.png");
    	tempImagesByType.put(SurveyorLibrary.LibraryType.template, "/images/Web Document 16 n p.png");
    	
    	IMAGES_BY_TYPE=Collections.unmodifiableMap(tempImagesByType);
    }
    
    public LibraryTreeitemRenderer(boolean withCheckboxes,boolean withPopups) {
		super();
		this.withCheckboxes = withCheckboxes;
		this.withPopups=withPopups;
	}

	@Override
	public void render(final Treeitem item, Object data, int index) throws Exception {
		
		item.invalidate();//force the item to be redrawn
		
		final SurveyorLibrary node = (SurveyorLibrary) data;
		Treecell tc=new Treecell();
		final LabelImageElement lie;
		
		if(withCheckboxes){
			final Checkbox catCB=new Checkbox();
			catCB.setParent(tc);
			catCB.addEventListener("onCheck", new EventListener() {
				@Override
				public void onEvent(Event event) throws Exception{
					// Leaf checks need no propagation. For a folder, descendants are rendered
					// before their state is set, so their checkboxes exist to be updated.
					if(!node.isLeaf()){
						//we need to process all subnodes
						//render them before updating state below
						ZKUtils.renderRecursively(item.getTree(), node);
						
						ZKUtils.updateDescendantState(item, ((CheckEvent)event).isChecked());
					}
				}
			});
			
			lie=catCB;
		} else
			lie=tc;

		lie.setLabel(node.getName());
		
		Treerow tr=item.getTreerow();
		
		// Stores the node as the item value so that selection handlers can get the library back.
		item.setValue(data);//allow to process on selection
		
		item.setTooltiptext(node.getDescription());
		
		// Clearing the old children keeps a re-render from adding a second cell to the row.
		if(tr==null){
			tr=new Treerow();
			tr.setParent(item);
		} else
			tr.getChildren().clear();
		
		if(withPopups)
			item.setContext(node.isLeaf()?"libraryLeafPopup":"libraryFolderPopup");

		//set correct image based on type
		lie.setImage(IMAGES_BY_TYPE.get(node.getType()));
		
		//attach the cell to the tree row
		tc.setParent(tr);
	}
}
