/*
 * Runs an import dialog: it takes a library tree from the opener's "library" argument and shows it
 * as a selectable tree. On OK it builds a pruned tree from the chosen leaves and stores it, with
 * the overwrite checkbox state, as the "libraries" and "overwrite" attributes on the window before
 * detaching. Cancelling detaches without setting either attribute.
 */
package com.sl.surveyor.ui.libraries;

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
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Tree;
import org.zkoss.zul.TreeModel;

public class ManageLibrariesImportWindow extends SurveyorForwardComposer {

	private static final long serialVersionUID = 1L;
	@SuppressWarnings("unused")
	private static final Logger logger = Logger.getLogger(ManageLibrariesImportWindow.class);
	private Tree tree;
	private Checkbox overwriteCB;
	private SurveyorLibrary importRoot;

	@SuppressWarnings({ "unchecked", "unused" })
	@Override
	public void doAfterCompose(Component comp) throws Exception {
		super.doAfterCompose(comp);

		// The opener must pass a "library" argument; importRoot is kept because the OK handler
		// builds its result from it.
		this.importRoot = (SurveyorLibrary) Executions.getCurrent().getArg().get("library");

		tree.setTreeitemRenderer(new LibraryTreeitemRenderer(true, false));
		// The model wraps the given root directly, so the tree shows that library hierarchy as
		// passed in.
		TreeModel treeModel = new TreeNodeTreeModel<SurveyorLibrary>(importRoot);
		tree.setModel(treeModel);
	}

	public void onClick$cancelB(Event e) {
		self.detach();
	}

	public void onClick$okB(Event e) throws IOException, InterruptedException {
		@SuppressWarnings("unchecked")
		Collection<SurveyorLibrary> libraries = ZKUtils.gatherSelectedLeafNodes(tree);

		if (libraries.isEmpty()) {
			Messagebox.show("Select at least one library to import.", "Import Libraries", Messagebox.OK, Messagebox.ERROR);
			return;
		}

		// The attribute holds a new tree from buildNewTree rather than importRoot itself.
		SurveyorLibrary newRoot = importRoot.buildNewTree(libraries);
		self.setAttribute("libraries", newRoot);
		self.setAttribute("overwrite", overwriteCB.isChecked());
		self.detach();
	}
}
