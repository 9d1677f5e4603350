/*
 * Drives a dialog that lets the user tick object types of a module and download them as a zip.
 * doAfterCompose reads the module and an optional preselected type from the creation arguments,
 * narrows the hierarchy to that type's branch, and binds it to the tree through a
 * TreeNodeTreeModel. A posted onTreeRender event then ticks the preselected type once the tree has
 * its model. okB exports the ticked types with TypeImportExport and detaches the dialog.
 */
package com.sl.surveyor.ui.module;

import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.TypeImportExport;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.ui.TreeNodeTreeModel;
import com.sl.surveyor.ui.ZKUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.util.GenericForwardComposer;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Filedownload;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Tree;
import org.zkoss.zul.TreeModel;
import org.zkoss.zul.Treeitem;

public class ExportTypesWindow extends GenericForwardComposer
{
	private static final long serialVersionUID = 1L;
	public static final String MODULE_ARG = "module";
	public static final String TYPE_ARG = "type";
	private Module module;
	private Tree tree;
	private ObjectType preselected;

	private ObjectType root;
	
	@Override
	public void doAfterCompose(Component comp) throws Exception
	{
		super.doAfterCompose(comp);
		
		preselected = (ObjectType) Executions.getCurrent().getArg().get("type");
		module = (Module) Executions.getCurrent().getArg().get("module");
		
		root = filterTree(module.getObjectHierarchy(), preselected);
		
		tree.setItemRenderer(new ObjectTypeTreeitemRenderer(true, null));
		
		TreeModel<ObjectType> treeModel = new TreeNodeTreeModel<ObjectType>(root);
		
		tree.setModel(treeModel);
		
		Events.postEvent("onTreeRender", comp, null);
	}
	
	/**
	 * For a non-root preselected type, returns a new hierarchy: a copy of that type's subtree
	 * under newly made ancestors, one per real ancestor and carrying its name. For example, a type
	 * under Hosts under root becomes root > Hosts > copy. Otherwise returns the module's whole
	 * hierarchy unchanged.
	 */
	private ObjectType filterTree(ObjectType objectHierarchy, ObjectType preselected)
	{
		if (preselected != null && !preselected.isRoot())
		{
			ObjectType ret = preselected.copy(true);
			
			ObjectType p = preselected.getParent();
			while (p != null)
			{
				ObjectType newParent = new ObjectType(p.getName(), null);
				newParent.add(ret);
				ret.setParent(newParent);
				ret=newParent;
				
				p = p.getParent();
			}
				
			return ret;
		}
		
		return objectHierarchy;
	}

	public void onClick$cancelB(Event e)
	{
		self.detach();
	}
	
	public void onClick$okB(Event e) throws IOException, InterruptedException
	{
		Collection<ObjectType> types = ZKUtils.gatherSelectedNodes(tree, false);
			
		if (types.isEmpty())
		{
			Messagebox.show(
					"Select at least one type to export.",
					"Export Object Types", 
					Messagebox.OK,
					Messagebox.ERROR);
			
			return;
		}
			
		byte [] zippedBytes = TypeImportExport.export(module, types);
			
		String outputFilename = "types";
		// Names the download after the type when exactly one is ticked, for example Server.zip,
		// and types.zip otherwise.
		if (types.size() == 1)
			outputFilename = types.iterator().next().getName();

		InputStream inputstream = new ByteArrayInputStream(zippedBytes);

		Filedownload.save(inputstream, "application/zip", outputFilename+".zip");
			
		self.detach();
	}

	/**
	 * Runs from the event posted in doAfterCompose. The preselected type is replaced by its
	 * counterpart in the filtered root, found by path, because the filtered tree holds copies
	 * rather than the module's own objects. renderItemByPath then renders the branch down to that
	 * item so its checkbox exists and can be ticked.
	 */
	public void onTreeRender$objectTypeExport(Event e)
	{
		if (preselected != null)
		{
			preselected = root.getByPath(preselected.getPath());
			
			int [] path = tree.getModel().getPath(preselected);
			Treeitem item = tree.renderItemByPath(path);
			
			if (item != null)
			{
				Checkbox cb = ZKUtils.getCheckboxInTreeitem(item);
				
				if (cb != null)
					cb.setChecked(true);
			}
		}
	}

}
