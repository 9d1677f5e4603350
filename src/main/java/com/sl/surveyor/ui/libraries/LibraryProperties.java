package com.sl.surveyor.ui.libraries;

import com.sl.surveyor.App;
import com.sl.surveyor.event.DesktopObserver;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.libraries.LibrariesFile;
import com.sl.surveyor.libraries.LibraryEditCodeEvent;
import com.sl.surveyor.libraries.SurveyorLibrary;
import com.sl.surveyor.libraries.SurveyorLibraryEvent;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.ui.DesktopRemovedEvent;
import com.sl.surveyor.ui.NameConstraint;
import com.sl.surveyor.ui.UIUtils;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.SuspendNotAllowedException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.util.GenericForwardComposer;
import org.zkoss.zul.Button;
import org.zkoss.zul.Label;
import org.zkoss.zul.Textbox;

/**
 * Properties window for a library folder or entry; every field change is saved immediately.
 * activeEdits lets only one desktop edit a library's code at a time.
 */
public class LibraryProperties extends GenericForwardComposer implements Observer {
	private static final long serialVersionUID = 1L;
	private static final Logger logger=LoggerFactory.getLogger(LibraryProperties.class);
	
	/**
	 * Shared by all desktops; maps each library whose code is being edited to the desktop editing
	 * it.
	 */
	private static final ConcurrentMap<SurveyorLibrary, Desktop> activeEdits=new ConcurrentHashMap<SurveyorLibrary, Desktop>();
	
	static{
		//desktop removed event should stop editing library
		Events.addEventListener(DesktopRemovedEvent.class, new Observer() {
			
			@Override
			public void update(Observable o, Object arg) {
				// Without this, a closed desktop would leave its libraries marked as edited and
				// their code buttons disabled everywhere.
				stopEditing(((DesktopRemovedEvent)arg).getSource());
			}
		});
	}
	
	private static boolean isBeingEdited(SurveyorLibrary lib){
		return activeEdits.containsKey(lib);
	}
	
	private static boolean startEditing(SurveyorLibrary lib,Desktop desktop){
		// putIfAbsent makes the claim atomic: if two desktops press the code button together, only
		// one gets true.
		return activeEdits.putIfAbsent(lib, desktop)==null;
	}
	
	private static Desktop stopEditing(SurveyorLibrary lib){
		return activeEdits.remove(lib);
	}
	
	//removes all edits by given desktop
	private static void stopEditing(Desktop desktop){
		for(Iterator<Map.Entry<SurveyorLibrary,Desktop>> iter=activeEdits.entrySet().iterator();iter.hasNext();){
			Map.Entry<SurveyorLibrary,Desktop> entry=iter.next();
			
			// Desktops are compared by identity. Removing through the iterator is allowed on a
			// ConcurrentHashMap while iterating.
			if(entry.getValue()==desktop)
				iter.remove();
		}
	}
	
	//our observer, we listen for library editing events
	//while the library is being edited anywhere, the code button is disabled
	@Override
	public void update(Observable o, Object arg) {
		// Runs for every LibraryEditCodeEvent from any desktop, so the button follows the shared
		// edit state.
		codeB.setDisabled(isBeingEdited(library));
	}
	
	public static final String LIBRARY_PROP="library";
	
	private Label pathLabel;
	private Textbox nameTB;
	private Label libraryTypeLabel;
	private Textbox descriptionTB;
	private Button codeB;
	private Textbox authorTB;
	private Textbox companyTB;
	private Textbox versionTB;
	
	private Label createdLabel;
	private Label lastModifiedLabel;
	private Label lastModifiedByLabel;
	private Label refCountLabel;
	
	private SurveyorLibrary library;
	private String code;
	private String detailDesc;
	private DesktopObserver dObs;
	
	@SuppressWarnings("unchecked")
	@Override
	public void doAfterCompose(Component comp) throws Exception {
		super.doAfterCompose(comp);

		library=(SurveyorLibrary)arg.get(LIBRARY_PROP);
		
		//allow other editors know about each other
		dObs=new DesktopObserver(desktop, this);
		// Removed again in onClose$libraryProps; otherwise this window would keep receiving
		// events.
		Events.addEventListener(LibraryEditCodeEvent.class, dObs);
		
		SurveyorLibrary parent=library.getParent();
		// Sibling names exclude this library's own, so keeping the current name passes the
		// constraint. "/" is never allowed in a name.
		Collection<String> existingNames=new ArrayList<String>(parent.size());
		
		//names of siblings may not be reused
		for(SurveyorLibrary lib:parent)
			if(lib!=library)
				existingNames.add(lib.getName());
		
		nameTB.setConstraint(new NameConstraint(existingNames, Arrays.asList(new String[]{"/"}), null));
		
		synchronized (library) {
			pathLabel.setValue("Path: "+library.getPath());
			nameTB.setValue(library.getName());
			
			
			descriptionTB.setValue(library.getDescription());
			ZKUtils.addChangeModifier(descriptionTB,null);
			
			//if entry, fill up all fields
			if(library.isLeaf()){
				code=library.getCode();
				
				codeB.setDisabled(isBeingEdited(library));
				
				detailDesc=library.getDetailDescription();
				
				libraryTypeLabel.setValue(library.getType().name());
				
				authorTB.setValue(library.getAuthor());
				ZKUtils.addChangeModifier(authorTB,null);
				
				companyTB.setValue(library.getCompany());
				ZKUtils.addChangeModifier(companyTB,null);
				
				if(library.getVersion()!=null){
					versionTB.setValue(library.getVersion());
				}
				
				ZKUtils.addChangeModifier(versionTB,"onChange");
				
				//setup other fields
				createdLabel.setValue(library.getCreatedDate()!=null?
					library.getCreatedDate().toString():null);
				
				lastModifiedLabel.setValue(library.getModifiedDate()!=null?
					library.getModifiedDate().toString():null);
				
				lastModifiedByLabel.setValue(library.getModifiedBy());

				//search for references
				String attribName=library.getType()==SurveyorLibrary.LibraryType.script?"library-script":"library-template";
				String xpathExpr=String.format("//*[@%s=\"%s\"]", attribName,library.getPath());
				
				refCountLabel.setValue(Integer.toString(App.getViews().countMatches(xpathExpr)));
			}
		}
	}
	
	public void onClose$libraryProps(Event ev){
		logger.debug("Closing libraryProps.");
		Events.removeEventListener(LibraryEditCodeEvent.class, dObs);
	}
	
	public void onClick$viewCodeB(Event ev) throws SuspendNotAllowedException, InterruptedException{
		ZKUtils.buildLibraryViewer(library);
	}
	
	public void onClick$codeB(Event ev) throws Exception{
		// If another desktop already holds the claim, the click does nothing.
		if(startEditing(library,desktop)){
			try{
				Events.throwEventAsynch(new LibraryEditCodeEvent(library, LibraryEditCodeEvent.Type.START, desktop));
				
				String newContent=library.getType()==SurveyorLibrary.LibraryType.script?
					ZKUtils.buildGroovyEditor(code,false,true):ZKUtils.buildTextEditor(code);
				
				// Saves only when the editor returned content that differs from the current code.
				if(newContent!=null && !Utils.equals(code, newContent)){
					if(logger.isDebugEnabled())
						logger.debug("New code contents for "+library.getPath());
					
					code=newContent;
					//description should stay intact since we are not touching it here
					saveChanges();
				}
			} finally{
				// The claim is released even if the editor or the save throws. The FINISH event
				// lets other windows re-enable their buttons.
				stopEditing(library);
				codeB.setDisabled(isBeingEdited(library));
				
				Events.throwEventAsynch(new LibraryEditCodeEvent(library, LibraryEditCodeEvent.Type.FINISH, desktop));
			}
		}
	}
	
	public void onClick$detailDescB(Event ev) throws Exception{
		String newContent=ZKUtils.buildTextEditor(detailDesc);
		
		if(newContent!=null && !Utils.equals(newContent, detailDesc)){
			if(logger.isDebugEnabled())
				logger.debug("New detailed description for "+library.getPath());
			
			detailDesc=newContent;
			//description should stay intact since we are not touching it here
			saveChanges();
		}
	}
	
	public void onChange$nameTB(Event ev) throws Exception{
		saveChanges();
	}
	
	public void onChange$descriptionTB(Event ev) throws Exception{
		saveChanges();
	}
	
	public void onChange$authorTB(Event ev) throws Exception{
		saveChanges();
	}
	
	public void onChange$companyTB(Event ev) throws Exception{
		saveChanges();
	}
	
	public void onChange$versionTB(Event ev) throws Exception{
		saveChanges();
	}

	/**
	 * Builds a detached copy from the form fields, and updateState merges it and returns the names
	 * of the changed properties. Nothing is logged, announced or written to disk when that list is
	 * empty.
	 */
	public void saveChanges() throws Exception {
		//changes have been made, create new in-memory object and give it to library
		//to merge changes and persist if new info is present
		LibrariesFile libFile=App.getSurveyorLibraries();
		
		String oldPath=library.getPath();
		
		SurveyorLibrary tempLib;
		
		// A null type marks a folder, which only has a name and a description.
		if(library.getType()==null){//folder
			tempLib=new SurveyorLibrary(nameTB.getValue());
		} else{//entry
			//we lock library to prevent from changing meta simultaneously from different sources
			synchronized (library) {
				tempLib=new SurveyorLibrary(nameTB.getValue(), library.getType(), versionTB.getValue(), authorTB.getValue(), companyTB.getValue(), detailDesc, code);
			}
			
			ZKUtils.resetChangeModifier(authorTB,companyTB,versionTB);
		}
		
		tempLib.setDescription(descriptionTB.getValue());
		ZKUtils.resetChangeModifier(descriptionTB);
		
		//used to update references to us
		//if we have empty list, we either have no name change or no references
		Collection<ViewInfo> views=Collections.emptyList();
		
		//if we have name change, gather all references
		if(!Utils.equals(oldPath, tempLib.getPath()))
			views=UIUtils.findReferencesInViews(library.getType(), oldPath);
		
		Collection<String> changes=library.updateState(tempLib);
		
		if(!changes.isEmpty()){
			//check if we can unload script
			if(changes.contains("code") && library.getType()==SurveyorLibrary.LibraryType.script)
				App.getSurveyorLibraries().removeScriptClass(library);

			// A rename rewrites every view that referenced the old path, then announces both the
			// old and the new path.
			if(changes.contains("name")){//renaming
				//references are updated
				//we signal that references in given views needs to be updated
				
				for(ViewInfo vi:views){
					//template or script, we fix references
					App.getViews().updateView(vi);
				}
				
				ZKUtils.logUserAction("rename library", oldPath+" to "+library.getPath());
				
				//send event
				Events.throwEventAsynch(SurveyorLibraryEvent.getRenamed(library,oldPath));
			} else{//no name change, only content change
				ZKUtils.logUserAction("update library properties",library.getPath());
				
				Events.throwEventAsynch(SurveyorLibraryEvent.getUpdated(library));
			}
			
			libFile.saveToDisk();
		}
	}
}
