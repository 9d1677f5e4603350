/*
 * Lets the user pick a destination folder for a library. It builds a tree with buildNewFolderTree
 * from the application's library store and shows it. On OK it stores the selected item's path as
 * the "folderPath" attribute, then detaches. The OK button is enabled only while a tree item is
 * selected.
 */
package com.sl.surveyor.ui.libraries;

import com.sl.surveyor.App;
import com.sl.surveyor.libraries.SurveyorLibrary;
import com.sl.surveyor.ui.SurveyorForwardComposer;

import java.io.IOException;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zul.Button;
import org.zkoss.zul.Tree;
import org.zkoss.zul.Treeitem;

public class ManageLibrariesMoveWindow extends SurveyorForwardComposer {

	private static final long serialVersionUID = 1L;
	private Tree tree;
	private Button okB;

	@Override
	public void doAfterCompose(Component comp) throws Exception {
		super.doAfterCompose(comp);

		SurveyorLibrary preselected = (SurveyorLibrary) Executions.getCurrent().getArg().get("library");
		// A leaf argument passes null to buildNewFolderTree, and a folder passes itself.
		SurveyorLibrary root = App.getSurveyorLibraries().getLibraries().buildNewFolderTree(preselected.isLeaf() ? null : preselected);
		ManageLibrariesWindow.createTreeNode(root, true).setParent(tree.getTreechildren());

		// Calling the handler with null syncs OK's disabled state to the initial selection; the
		// handler never reads its event.
		onSelect$tree(null);
	}

	public void onSelect$tree(Event e) {
		okB.setDisabled(tree.getSelectedItem() == null);
	}

	public void onClick$cancelB(Event e) {
		self.detach();
	}

	public void onClick$okB(Event e) throws IOException, InterruptedException {
		Treeitem item = tree.getSelectedItem();
		if (item != null) {
			// With no selection the window detaches without a folderPath attribute, the same as
			// cancel.
			self.setAttribute("folderPath", ((SurveyorLibrary) item.getValue()).getPath());
		}
		self.detach();
	}
}
