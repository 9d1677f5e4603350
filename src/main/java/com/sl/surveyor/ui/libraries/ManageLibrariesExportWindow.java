package com.sl.surveyor.ui.libraries;

import com.sl.surveyor.App;
import com.sl.surveyor.libraries.SurveyorLibrary;
import com.sl.surveyor.ui.SurveyorForwardComposer;
import com.sl.surveyor.ui.TreeNodeTreeModel;
import com.sl.surveyor.ui.ZKUtils;

import java.io.IOException;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zul.Button;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Filedownload;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Tree;
import org.zkoss.zul.TreeModel;
import org.zkoss.zul.Treeitem;

/**
 * Export dialog: the user checks libraries in a tree, and OK downloads them as one zip file.
 */
public class ManageLibrariesExportWindow extends SurveyorForwardComposer{
	private static final long serialVersionUID = 1L;
	private static final Logger logger=Logger.getLogger(ManageLibrariesExportWindow.class);
	
	private Tree tree;
	private Button okB;
	
	private SurveyorLibrary preselected;
	
	@SuppressWarnings("unchecked")
	@Override
	public void doAfterCompose(Component comp) throws Exception{
		super.doAfterCompose(comp);
		
		SurveyorLibrary root=App.getSurveyorLibraries().getLibraries();
		
		//init trees
		tree.setTreeitemRenderer(new LibraryTreeitemRenderer(true,false));
		TreeModel treeModel=new TreeNodeTreeModel<SurveyorLibrary>(root);
		tree.setModel(treeModel);
		
		//see if we have pre-selected template or script
		preselected=(SurveyorLibrary)Executions.getCurrent().getArg().get("library");
		
		// Posted as an event so the preselection runs after composition, once the tree model is in
		// place.
		Events.postEvent("onTreeRender", comp, null);
	}
	
	//triggered when tree is rendered so we can enable selected library
	public void onTreeRender$libraryExport() {
		//if we have some selected library entry, find it in tree and check to-be-exported checkboxes
		if(preselected!=null){
			
			// Null when the preselected library is not found in the tree, in which case nothing is
			// checked.
			Treeitem item=tree.renderItemByNode(preselected);
			
			if(item!=null){
				//mark this one for later export
				Checkbox cb=ZKUtils.getCheckboxInTreeitem(item);
				
				if(cb!=null)
					cb.setChecked(true);
				
				//if category is selected, need to select all children
				if(!preselected.isLeaf()){
					//we need to process all subnodes so we ensure all nodes are rendered and their state can be set
					ZKUtils.renderRecursively(tree, preselected);
					
					ZKUtils.updateDescendantState(item, true);
				}
			}
		}
	}
	
	//bound to cancel button
	public void onClick$cancelB(Event e){
		self.detach();
	}
	
	//bound to ok button
	public void onClick$okB(Event e) throws IOException, InterruptedException{
		// Only leaf entries are exported; a checked folder contributes only through its checked
		// descendants.
		Collection<SurveyorLibrary> libraries=ZKUtils.gatherSelectedLeafNodes(tree);
		
		if(libraries.isEmpty()){
			// The dialog stays open so the user can make a selection.
			Messagebox.show("Select at least one library to export.", "Export Libraries", Messagebox.OK,Messagebox.ERROR);
		} else{
			String outputFilename="export_libraries";
			
			//choose filename
			if(libraries.size()==1)
				outputFilename=libraries.iterator().next().getName();
			
			Filedownload.save(App.getSurveyorLibraries().makeExportStream(libraries),"application/zip", outputFilename+".zip");
			
			self.detach();
		}
	}
}
