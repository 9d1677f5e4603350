/*
 * Adds imported categories and views to a ViewStore as the view tree is walked, and records each
 * view it adds or overwrites. A category is created only when the store has none with that name. A
 * view is created when missing; an existing one is overwritten only when overwrite is set and no
 * one else holds its lock. Either way it is loaded through the importer first, its state is
 * stored, and then it is unloaded.
 */
package com.sl.surveyor.report.store;

import com.sl.surveyor.log.EventMessage;
import com.sl.util.Pair;

import java.util.Collection;
import java.util.HashSet;

import org.jdom.Element;

/**
 * Implementation of the visitor pattern class for adding views to
 * a view store.
 * <p>
 * This class works together with ViewExportImport, which loads the views.
 */
public class ImportViewVisitor extends ViewVisitorAdapter {
	
	private final ViewStore viewStore;
	private final ViewExportImport importer;
	
	private boolean overwrite;
	
	/**
	 * Name pairs in the form (category, view); the set keeps a view imported twice as a single
	 * entry.
	 */
	private Collection<Pair<String, String>> importedViews = new HashSet<Pair<String, String>>();
	
	public ImportViewVisitor(ViewStore viewStore, ViewExportImport importer, 
			boolean overwrite) {
		this.viewStore = viewStore;
		this.importer = importer;
		this.overwrite = overwrite;
	}

	@Override
	public void visit(ViewCategory vc) {
        ViewCategory existingCategory = viewStore.getCategory(vc.getName(), false);
        
        // If new category, create it and add accordingly
        if (existingCategory == null) {
        	viewStore.addCategory(vc);
        }
	}

	@Override
	public void visit(ViewInfo vi, ViewCategory vc, Element viewElem) {
        // Lookup category id if needed
        if (vc.getId() == null) {
           // An imported category with no id is replaced by the store's category of the same name,
           // which visit(ViewCategory) adds when it is missing.
           vc = viewStore.getCategory(vc.getName(), false);
        }
        
        ViewInfo existingView = viewStore.getView(vc.getName(), vi.getName());
        if (existingView == null) {
        	// If loadView returns false, the view is skipped and no message is added here.
        	if (importer.loadView(vi, viewElem, this)) {
        		viewStore.create(vi, vc);
        		vi.unload();
        		importedViews.add(new Pair<String, String>(vc.getName(), vi.getName()));
        		addMessage(EventMessage.Type.INFO, "View " + vc.getName() + "/" + vi.getName() + 
        				" was added");
        	}
        }
        else if (overwrite) {
        	// Locked views are reported as errors and left unchanged. When overwrite is false, an
        	// existing view is skipped without any message.
        	if (viewStore.getLock(existingView).isLockedByAnother(null)) {
        		addMessage(EventMessage.Type.ERROR, "View " + vc.getName() + "/" +
        				vi.getName() + " was not imported. It is locked");
        	}
        	else {
        		if (importer.loadView(vi, viewElem, this)) {
        			// The freshly loaded state is copied onto the stored view, so updateView keeps
        			// the existing view object and its identity.
        			existingView.copyState(vi, true);
        			viewStore.updateView(existingView);
        			vi.unload();
        			importedViews.add(new Pair<String, String>(vc.getName(), vi.getName()));
        			addMessage(EventMessage.Type.INFO, "View " + vc.getName() + "/" +
                			vi.getName() + " was overwritten");
        		}
        	}
        }
	}	
	
	public Collection<Pair<String, String>> getImportedViews() {
		return importedViews;
	}
}
