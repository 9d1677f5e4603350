/*
 * Drives a dialog for choosing which object types of an import to bring into a module.
 * doAfterCompose rebuilds the imported types into one tree under a synthetic root and binds it
 * through a TreeNodeTreeModel. It also passes the renderer the paths of all imported types. okB
 * collects the ticked types and stores them, with the overwrite choice, as window attributes
 * before detaching.
 */
package com.sl.surveyor.ui.module;

import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.TypeImportExport;
import com.sl.surveyor.ui.TreeNodeTreeModel;
import com.sl.surveyor.ui.ZKUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.util.GenericForwardComposer;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Tree;
import org.zkoss.zul.TreeModel;
import org.zkoss.zul.Window;

public class ImportTypesWindow extends GenericForwardComposer
{
	private static final long serialVersionUID = 1L;
	public static final String MODULE_ARG = "module";

	private Tree tree;
	private Checkbox overwriteCB;
	
	@Override
	public void doAfterCompose(Component comp) throws Exception
	{
		super.doAfterCompose(comp);

		TypeImportExport mi = (TypeImportExport) Executions.getCurrent().getArg().get("import");
		ObjectType root = buildTree(mi);
		
		Collection<String> checkedTypes = new HashSet<String>();
		for (ObjectType t : mi.getTypes())
			checkedTypes.add(t.getPath());
			
		tree.setTreeitemRenderer(new ObjectTypeTreeitemRenderer(true, checkedTypes));
		
		TreeModel treeModel = new TreeNodeTreeModel<ObjectType>(root);
		
		tree.setModel(treeModel);
		
		((Window)comp).setTitle("Import Types Into " + mi.getModuleName());
	}
	
	private ObjectType buildTree(TypeImportExport typeImport)
	{
		ObjectType ret = new ObjectType("root", null);
		
		for (ObjectType t : typeImport.getTypes())
			ensureExists(t, ret);
		
		return ret;
	}
	
	/**
	 * Finds or creates the type at t's path, ensuring its ancestors first so that shared ancestors
	 * are created once. A new node gets its parent through the constructor and takes t's
	 * description, icon, persistent and visible settings.
	 */
	private ObjectType ensureExists(ObjectType t, ObjectType tree)
	{
		ObjectType ret = tree.getByPath(t.getPath());
		
		if (ret == null)
		{
			ObjectType parent = ensureExists(t.getParent(), tree);

			ret = new ObjectType(t.getName(), parent);
			ret.setDescription(t.getDescription());
			ret.setIcon(t.getIcon());
			ret.setPersistent(t.isPersistent());
			ret.setVisible(t.isVisible());
		}
		
		return ret;
	}
	
	public void onClick$cancelB(Event e)
	{
		self.detach();
	}
	
	/**
	 * An empty selection keeps the dialog open behind an error message.
	 */
	public void onClick$okB(Event e) throws IOException, InterruptedException
	{
		Collection<ObjectType> types = ZKUtils.gatherSelectedNodes(tree, false);
			
		if (types.isEmpty())
		{
			Messagebox.show(
					"Select at least one type to import.",
					"Import Types", 
					Messagebox.OK,
					Messagebox.ERROR);
			
			return;
		}
			
		self.setAttribute("types", types);
		self.setAttribute("overwrite", overwriteCB.isChecked());
			
		self.detach();
	}
}
