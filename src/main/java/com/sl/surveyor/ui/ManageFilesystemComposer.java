/*
 * Shows the files and folders under a top directory as a ZK tree and lets the user create, copy
 * and paste, delete, move, import, export and refresh them, keeping disk and tree in step.
 * doAfterCompose must run first: it stores the directory, type name and view usage, builds the
 * tree, and registers a desktop observer that applies FilesystemEvents thrown by other windows.
 * Each local change writes to disk, updates the tree through createFileTreeNode, addFileToFolderTC
 * and findFile, logs the user action and throws an asynchronous FilesystemEvent. Delete and move
 * also rewrite view properties that hold the file's topDir-relative path. Subclasses supply
 * display, file creation, icon and MIME type.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.App;
import com.sl.surveyor.event.DesktopObserver;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.PropEnum;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.utils.FileUtils;
import com.sl.util.Pair;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.jdom.JDOMException;
import org.zkoss.util.media.Media;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.SuspendNotAllowedException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.ForwardEvent;
import org.zkoss.zul.Center;
import org.zkoss.zul.Filedownload;
import org.zkoss.zul.Fileupload;
import org.zkoss.zul.LayoutRegion;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Tree;
import org.zkoss.zul.Treechildren;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.West;
import org.zkoss.zul.Window;

public abstract class ManageFilesystemComposer extends SurveyorForwardComposer{
	private static final long serialVersionUID = 1L;
	private static final Logger logger= Logger.getLogger(ManageFilesystemComposer.class);
	private Tree tree;
	private Treeitem rootTI;
	private West leftPanel;
	private Center mainPanel;
	/**
	 * Windows opened per file; the observer closes a file's window when the file is deleted
	 * elsewhere and warns when it is updated, and closing this window posts onClose to each of
	 * them.
	 */
	protected Map<File,Window> subWindows = new HashMap<>();
	DesktopObserver dObs;
	File topDir;
	private String typeName;
	/**
	 * Property type and name identifying which view properties store paths to these files;
	 * findViewsUsing matches on both.
	 */
	private ManageFilesystemComposer.ViewUse vu;
	
	public class ViewUse {
		int propType;
		String propName;
		public ViewUse(int propType, String propName) {
			this.propType = propType;
			this.propName = propName;
		}		
	}

	protected Tree getTree() {
		return tree;
	}

	protected LayoutRegion getLeftPanel() {
		return leftPanel;
	}

	protected LayoutRegion getContentPanel() {
		return mainPanel;
	}
	
	/**
	 * Called with null to clear the content panel after a delete or move.
	 */
	protected abstract void show(Treeitem selectedItem);
	
	/**
	 * Receives the file built from the chosen directory and name plus the type attribute; the
	 * returned file is the one added to the tree and announced.
	 */
	protected abstract File createNewFile(File dir, String type) throws IOException;

	protected abstract String getIcon();


	
	
	/**
	 * typeName and topDir must be set before createRootTreeitem runs, since it uses both for the
	 * root label and value.
	 */
	public void doAfterCompose(final Component comp, ManageFilesystemComposer.ViewUse viewUsage, File topDirectory, String typeName) throws Exception {		
        super.doAfterCompose(comp);
		topDir = topDirectory;
		this.typeName=typeName;
		vu = viewUsage;		
		rootTI = createRootTreeitem();

		for(File f: FileUtils.getFiles(topDir)) {
			Treeitem ti= createFileTreeNode(f);
			ti.setParent(rootTI.getTreechildren());
		}
		
		// Events thrown by this window are skipped because the local handler has already updated
		// the tree.
		dObs=new DesktopObserver(window.getDesktop(), new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				try {
					FilesystemEvent se=(FilesystemEvent)arg;
					if(se.getSource()==window) return; //Process events from other windows
					// Plain prefix comparison of absolute paths, so events for files anywhere
					// below topDir pass.
					if(!se.getFile().getAbsolutePath().startsWith(topDir.getAbsolutePath())) return; //Only process events relevant to this dir
					// Captured before a delete or move detaches the item, so the old selection can
					// still be compared.
					Treeitem selectedTI=tree.getSelectedItem();
					if(se.isCreate()) {						
						// The search starts at the tree's top level, so a file directly in topDir
						// resolves to the root item, whose value is topDir.
						final Treechildren parentTC= 
								findFile(se.getFile().getParentFile(), tree.getTreechildren()).getTreechildren();
						addFileToFolderTC(se.getFile(), parentTC);
					}else if(se.isUpdate()) {
						Treeitem ti=findFile(se.getFile(), tree.getTreechildren());
						if(ti.isSelected()) show(ti);
						Window w=subWindows.get(se.getFile());
						if(w!=null) {
							Messagebox.show(
							"The file you are viewing has been modified by another user", 
							typeName+" Modified",
							Messagebox.OK, Messagebox.INFORMATION);
						}
					}else if(se.isDelete()) {
						Treeitem ti=findFile(se.getFile(), tree.getTreechildren());
						ti.setParent(null);
						if(selectedTI==ti) show(null); 
						Window w=subWindows.get(se.getFile());
						if(w!=null) {
							w.detach();
							subWindows.remove(se.getFile());
						}
					}else if(se.isMove()) {
						Treeitem ti=findFile(se.getOldFile()
								, tree.getTreechildren());
						ti.setParent(null);  //remove old TI
						Treechildren dirTC=null;
						// If the destination folder has no node, the file is put at the tree's top
						// level.
						Treeitem newDirTI=findFile(se.getFile().getParentFile(), tree.getTreechildren());
						if(newDirTI!=null) dirTC=newDirTI.getTreechildren();
						else dirTC=tree.getTreechildren();
						Treeitem newTI=addFileToFolderTC(se.getFile(), dirTC);
						// A moved item that was selected keeps the selection at its new place and
						// is shown again.
						if(ti==selectedTI){
							newTI.setSelected(true);							
							show(newTI);
						}
					}
				}catch(Exception e) {
					// Any exception while applying an event is logged here and not passed on.
					logger.warn("Error handling file event", e);
				}
			}			
		});
		Events.addEventListener(FilesystemEvent.class, dObs);
		
		// Closing this window also closes its file windows and unregisters dObs so it stops
		// receiving filesystem events.
		window.addEventListener("onClose", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				for(Map.Entry<File, Window> e: subWindows.entrySet()) 
					org.zkoss.zk.ui.event.Events.postEvent(new Event("onClose", e.getValue()));
				Events.removeEventListener(dObs);
			}
		});
	}

	/**
	 * The root item's value is topDir, which lets findFile and getDirectoryNodesOf treat it like
	 * any folder node.
	 */
	private Treeitem createRootTreeitem() {
		Treeitem rootTI = new Treeitem(typeName+"s", topDir);
		rootTI.setImage("/images/Folder Open Flat 16 n p.png");
		rootTI.setContext("folderPopup");
		final Treechildren tcr=new Treechildren();
		tcr.setParent(rootTI);
		rootTI.setParent(tree.getTreechildren());
		return rootTI;
	}
	
	/**
	 * The clicked component's type attribute selects the kind of file to create; null means a
	 * folder (see isLeaf in newFileClicked).
	 */
	public void onNew(ForwardEvent ev) throws Exception{
		String mode= (String)ev.getOrigin().getTarget().getAttribute("type");		
		newFileClicked(mode);
	}
	
	/**
	 * Get directory where new file / folder is to be created + its tree container
	 */
	private Pair<File, Treechildren> getDirectoryNodesOf(Treeitem selectedItem) {
		File parentDir=null;
		Treechildren tc=null;
		if(selectedItem==null){ //Operation on root folder			
			parentDir=topDir;
			// With nothing selected the root item, the first child of the tree's top level,
			// receives the new node.
			tc=tree.getTreechildren().getItems().iterator().next().getTreechildren();
		}else{ 				
			parentDir=(File)selectedItem.getValue();
			tc=selectedItem.getTreechildren();
			// When a file is selected, its folder and that folder's children are used instead; an
			// item with no parent item falls back to the tree's top level.
			if(!parentDir.isDirectory()){ //Selected node is a file
				parentDir=parentDir.getParentFile();
				if(selectedItem.getParentItem()==null) tc=tree.getTreechildren();
				else tc=selectedItem.getParentItem().getTreechildren();
			}				
		}
		return new Pair<>(parentDir, tc);
	}
	
	private void newFileClicked(String type) throws SuspendNotAllowedException, InterruptedException, IOException {
		boolean isLeaf=type!=null;
		Pair<File, Treechildren> addSpot=getDirectoryNodesOf(tree.getSelectedItem());
		File parentDir=addSpot.getFirst();
		Treechildren tc=addSpot.getSecond();
		
		// For a leaf only same-type files are blocked, each twice: lowercased full name and base
		// name, so "Budget.xlsx" adds "budget.xlsx" and "Budget". For a folder every existing
		// entry name is blocked.
		Set<String> invalidNames=new HashSet<>();
		String[] filesInDir = parentDir.list();
		if(isLeaf) {
			for(String file: filesInDir) {
				if (typeName.equals("Spreadsheet")) {
					if (file.toLowerCase().endsWith(".xls") || file.toLowerCase().endsWith(".xlsx")) {
						invalidNames.add(file.toLowerCase());   // add the original XLS file									
						invalidNames.add(file.substring(0, file.lastIndexOf('.')));
					}
				} else if (typeName.equals("HTML Template") && 		// include .html as well
						(file.toLowerCase().endsWith(".htm") || file.toLowerCase().endsWith(".html"))) {
						invalidNames.add(file.toLowerCase());   // add the original HTML file									
						invalidNames.add(file.substring(0, file.lastIndexOf('.')));
				}
			}
		}else {
			invalidNames.addAll(Arrays.asList(filesInDir));
		}
		Window w=new NameWindow("New "+(isLeaf?typeName:"Folder"), 
				invalidNames,
				50,
				Arrays.asList(",","/",">","<",":","\\","\"","?","|","*"));
		w.setPage(window.getPage());
		ZKUtils.doModal(w);
		// Nothing is created unless the dialog set the name attribute.
		if(w.getAttribute("name")!=null){		
			File newFile=new File(parentDir, (String)w.getAttribute("name"));
			if(isLeaf) {
				newFile=createNewFile(newFile,type);
			}
			else newFile.mkdir();
			// The parent lookup returns the root item when the new file sits directly in topDir.
			addFileToFolderTC(newFile, 
					findFile(newFile.getParentFile(), tree.getTreechildren()).getTreechildren());
			ZKUtils.logUserAction(typeName+" created", newFile.getAbsolutePath());
			// Other windows add the node on receipt; this window ignores it because it is the
			// source.
			Events.throwEventAsynch(FilesystemEvent.newCreateEvent(window, newFile));
		}
	}

	/**
	 * Builds the whole subtree recursively from disk, with folders collapsed and files given the
	 * subclass icon and the leaf context menu.
	 */
	Treeitem createFileTreeNode(File file) {
		Treeitem ti = new Treeitem(file.getName(), file);
		if(file.isDirectory()) {					
			ti.setImage("/images/Folder Open Flat 16 n p.png");
			ti.setContext("folderPopup");
			final Treechildren tc=new Treechildren();
			tc.setParent(ti);
			List<File> children=FileUtils.getFiles(file);
			for(File child:children) {
				tc.appendChild(createFileTreeNode(child));
			}
			ti.setOpen(false);
		}else {
			ti.setImage(getIcon());
			ti.setContext("leafPopup");
		}
		return ti;
	}
	
	/**
	 * Inserts in sorted order: newTI goes before the first child that compares equal to or greater
	 * than f. With children "a", "c" and f "b", it lands before "c"; if none qualifies, other
	 * stays null and insertBefore appends at the end.
	 */
	private Treeitem addFileToFolderTC(File f, Treechildren folderTC) {
		Treeitem newTI=createFileTreeNode(f);
		FileUtils.FileComparator comp=new FileUtils.FileComparator();
		Treeitem other=null;
		for(Component c:folderTC.getChildren()) {
			Treeitem ti=(Treeitem)c;
			if(comp.compare((File)ti.getValue(), f)>-1) {
				other=ti;
				break;
			}
		}
		folderTC.insertBefore(newTI, other);
		return newTI;
	}
	
	public void onCopy() {
		Treeitem selectedItem=tree.getSelectedItem();
		// Only the File is stored; the copy happens at paste time, so later changes to the source
		// are included.
		if(selectedItem!=null) self.setAttribute("clipboard", selectedItem.getValue());
	}
	
	public void onPaste() throws IOException{
		File clipboardFile=(File)self.getAttribute("clipboard");
		if(clipboardFile==null) {
			logger.warn("Nothing in clipboard to paste.");
			return;
		}
		Pair<File, Treechildren> addSpot=getDirectoryNodesOf(tree.getSelectedItem());
		File pasteDir=addSpot.getFirst();;
		Treechildren tc=addSpot.getSecond();
		// The pasted name is made unique against every entry already in the target directory.
		String newName=UIUtils.getUniqueName(clipboardFile.getName(), 
				Arrays.asList(pasteDir.list()),
				99);
		File newFile=new File(pasteDir, newName);
		if(clipboardFile.isFile()) 
			org.apache.commons.io.FileUtils.copyFile(clipboardFile,newFile);
		else 
			org.apache.commons.io.FileUtils.copyDirectory(clipboardFile, newFile);
		// Unlike addFileToFolderTC, the pasted node is appended at the end rather than in sorted
		// position.
		createFileTreeNode(newFile).setParent(tc);;
		ZKUtils.logUserAction(typeName+" created", toStringValue(newFile));
		Events.throwEventAsynch(FilesystemEvent.newCreateEvent(window, newFile));
	}
	
	
	public void onDelete(Event e) throws IOException, InterruptedException, JDOMException {
		Treeitem selectedItem=tree.getSelectedItem();
		if(selectedItem==null) return;
		// The root maps to topDir itself and must survive.
		if(selectedItem==rootTI){
			Messagebox.show("Cannot delete root directory.");
			return;
		}
		
		File selectedFile=(File)selectedItem.getValue();
		String path=toStringValue(selectedFile);
		
		// An empty folder is deleted at once, without confirmation or any view update; a non-empty
		// one is refused.
		if(selectedFile.isDirectory()){
			if(selectedFile.list().length>0){
				Messagebox.show("Deletion of non-empty directories is not supported.");
				return;
			}else{
				selectedFile.delete();
				selectedItem.setParent(null);
				show(null);
				ZKUtils.logUserAction(typeName+" dir deleted", toStringValue(selectedFile));
				Events.throwEventAsynch(FilesystemEvent.newDeleteEvent(window, selectedFile));
				return;
			}
		}
		String msg="Are you sure you wish to delete '"+selectedFile.getName()+"'?";
		if(Messagebox.show(msg,
				"Delete "+typeName, Messagebox.YES|Messagebox.NO, Messagebox.QUESTION)!=Messagebox.YES)
			return;
		
		
		Map<ViewInfo, Set<PropertyDef>> viewPropMap = findViewsUsing(selectedFile);
		// Passing null as the new value removes the file's path from every matching view; the
		// result names views that could not be changed, or is null when all were.
		String failedViews=UIUtils.replacePropertyInViewsAndEnums(vu.propType, path, null, viewPropMap);
		
		// The file is removed from disk only when every referencing view was updated, so no view
		// is left pointing at a missing file.
		if(failedViews==null){
			selectedFile.delete();
			selectedItem.setParent(null);
			show(null);
			ZKUtils.logUserAction(typeName+" deleted", toStringValue(selectedFile));
			Events.throwEventAsynch(FilesystemEvent.newDeleteEvent(window, selectedFile));
			return;
		}
		Messagebox.show("The "+typeName+" cannot be deleted. It has been delete from all views except "+failedViews+" which are locked for edit. Please try again later.");
	}
	
	public void onExpandTree() {
		Treeitem selItem=tree.getSelectedItem();
		if(selItem!=null)
			ZKUtils.expandAll(selItem,true);
	}
	
	public void onMove(Event e) throws InterruptedException, IOException {
		// Only forwarded events are handled; a direct onMove event is ignored.
		if(!(e instanceof ForwardEvent)) return;
		Treeitem selectedItem=tree.getSelectedItem();
		if(selectedItem==null) return;
		if(selectedItem==rootTI){
			Messagebox.show("Cannot move root directory.");
			return;
		}
		File origFile=(File)selectedItem.getValue();
		if(origFile.isDirectory()){
			Messagebox.show("Move operations are not supported for folders.","Moving Folders", Messagebox.OK, Messagebox.EXCLAMATION);
			return;
		}

		Window w=new FileSaveDialog(topDir, origFile, getIcon());
		w.setPage(window.getPage());
		w.setTitle("Enter New "+typeName+ " Location");
		ZKUtils.doModal(w);
		File newFile=(File)w.getAttribute("file");
		if(newFile==null) return;
		if(newFile.equals(origFile)) return; //File moved to same location - ignore
		String origExtension=FilenameUtils.getExtension(origFile.getName()).toLowerCase();
		String newExtension=FilenameUtils.getExtension(newFile.getName()).toLowerCase();
		// A changed extension is replaced by the original: moving "a.xls" to "b.csv" gives
		// "b.xls". If that rebuilt path is the original file itself, nothing is moved and the user
		// is told.
		if(!origExtension.equals(newExtension)) {	//Extension has changed - the original extension is kept.
			if(!origExtension.isEmpty()){
				newFile=new File(newFile.getParentFile(), 
						FilenameUtils.getBaseName(newFile.getName())+"."+origExtension);
				if(newFile.getCanonicalPath().equals(origFile.getCanonicalPath())) {
					Messagebox.show("File extension cannot be changed. The original extension '."+origExtension+"' has been preserved.","Extension Preserved", Messagebox.OK, Messagebox.INFORMATION);
					return;
				}
			}
		}
		
		String origPath=toStringValue(origFile);
		String newPath=toStringValue(newFile);		
		// Views are looked up by the original path before anything on disk changes.
		Map<ViewInfo, Set<PropertyDef>> viewPropMap = findViewsUsing(origFile);
		
		Treeitem newTI=null;
		// Overwriting an existing file reuses its node instead of creating another.
		if(newFile.exists()){ //Overwrite an existing file
			newTI=findFile(newFile,tree.getTreechildren());
		}else{			
			Treechildren tc=null;
			if(newFile.getParentFile()==topDir) //New file will be created in the root dir
				tc=tree.getTreechildren();
			else{
				Treeitem dirTI=findFile(newFile.getParentFile(), tree.getTreechildren());
				tc= dirTI!=null?dirTI.getTreechildren(): tree.getTreechildren(); //If moving to a new dir
				newTI=createFileTreeNode(newFile);
				newTI.setParent(tc);
			}
		}			
		// The file is copied first and the original deleted only after all views point to the new
		// path; otherwise both copies remain and only a create event is announced.
		org.apache.commons.io.FileUtils.copyFile(origFile,newFile);		
		String failedViews=UIUtils.replacePropertyInViewsAndEnums(vu.propType,
				origPath, newPath, viewPropMap);
		if(failedViews==null){ //Either no views were locked or the views were modified
			origFile.delete();
			selectedItem.setParent(null);
			show(null);
			ZKUtils.logUserAction(typeName+" moved", origPath+" -> "+newPath);
			Events.throwEventAsynch(FilesystemEvent.newMoveEvent(newFile, window, origFile));
		}else{
			Messagebox.show("The "+typeName+" cannot be deleted. It has been renamed in all views except "+failedViews+" which are locked for edit. Please try again later.");
			Events.throwEventAsynch(FilesystemEvent.newCreateEvent(window, newFile));
		}
	}
			
	/**
	 * Builds the path relative to topDir with "/" separators by walking parents until topDir, e.g.
	 * topDir/reports/q1.xls gives "reports/q1.xls"; f must lie below topDir. This string is what
	 * view properties store.
	 */
	public String toStringValue(File f) {
		StringBuilder sb=new StringBuilder(f.getName());
		File td = topDir;
		f=f.getParentFile();
		while(! f.equals(td)){
			sb.insert(0, f.getName()+"/");
			f=f.getParentFile();
		}
		return sb.toString();
	}
	
	protected Map<ViewInfo,Set<PropertyDef>> findViewsUsing(File f) {
		Map<ViewInfo,Set<PropertyDef>> viewPropMap=new HashMap<>();
		final String filePath = toStringValue(f);
		// Collects, per view, the property definitions whose value refers to f's relative path.
		UIUtils.processAllProperties(App.getViews().findViews(vu.propName, true), new UIUtils.PropertyHandler() {
			@Override
			public void handle(ViewCategory vc, ViewInfo v, List<Function> funcPath, PropertyDef pd) {
				if(pd.getType() == vu.propType && pd.getName().equals(vu.propName)){
					// Pick-list properties match when an unnamed enum contains the path; other
					// properties must hold exactly the path string.
					if(pd.getMode()==PropertyMode.PICK_LIST){
						PropEnum pe=(PropEnum) pd.getPropertyValue();
						if(pe.getName()!=null) return; //Named enums are skipped
						if(pe.containsValue(filePath))
							addViewToPropMap(viewPropMap, v, pd);
					}else{
						String path= (String)pd.getPropertyValue();
						if(path!=null && path.equals(filePath))
							addViewToPropMap(viewPropMap, v, pd);
					}
				}
			}
			
			// Groups matches by view, creating each view's set on first use, so a view appears
			// once however many properties refer to the file.
			void addViewToPropMap(Map<ViewInfo,Set<PropertyDef>> viewPropMap, ViewInfo v, PropertyDef pd){
				Set<PropertyDef> viewPropsUsed=viewPropMap.get(v);
				if(viewPropsUsed==null) {
					viewPropsUsed=new HashSet<>();
					viewPropMap.put(v, viewPropsUsed);
				}
				viewPropsUsed.add(pd);
			}
		});
		return viewPropMap;
	}
	
	/**
	 * Depth-first search by node value through all descendants; returns null when tc is null or
	 * the file is not found.
	 */
	Treeitem findFile(File f, Treechildren tc) {
		if(tc==null) return null;
		Treeitem found=null;
		for(Component c:tc.getChildren()) {
			Treeitem ti=(Treeitem)c;
			if(ti.getValue().equals(f)) {
				found=ti;
				break;
			}else {
				found=findFile(f, ti.getTreechildren());
				if(found!=null) break;
			}
		}
		return found;
	}

	public void onExport(Event e) throws InterruptedException, IOException {
		Treeitem selectedItem=tree.getSelectedItem();
		if(selectedItem!=null) {
			File f=(File)selectedItem.getValue();
			// Folders cannot be exported; a file is sent whole with the subclass MIME type and its
			// own name.
			if(f.isDirectory()) {
				Messagebox.show("Select a file for export.");
			}else {
				Filedownload.save(org.apache.commons.io.FileUtils.readFileToByteArray(f), this.getMimeType(), f.getName());
			}
		}		
	}

	protected abstract String getMimeType();
	
	 public void onImport(Event e) throws SuspendNotAllowedException, InterruptedException, IOException {
        // Returns when the upload dialog yields no media; the bytes are read fully before the save
        // dialog opens.
        Media media = Fileupload.get("Select a "+typeName+" for import  ", "Import "+typeName, true); 
        byte[] ssBytes=null;
        if (media==null) return;
        
        if (media.inMemory())
        	ssBytes=media.getByteData();
        else {
        	InputStream in= media.getStreamData();        	
        	ssBytes=IOUtils.toByteArray(in);
        	in.close();
        }
		// The save dialog starts in the selected folder, the selected file's folder, or topDir
		// when nothing is selected.
		File dir=topDir;
		if(tree.getSelectedItem()!=null) {
			dir = (File)tree.getSelectedItem().getValue();
			if(dir.isFile()) dir=dir.getParentFile();
		}
		Window w=new FileSaveDialog(topDir, new File(dir, media.getName()), getIcon());
		w.setTitle("Save Uploaded File As");
		w.setPage(window.getPage());
		ZKUtils.doModal(w);
		File saveFile=(File)w.getAttribute("file");
		if(saveFile!=null) {
			// Computed before writing, since after the write the file always exists.
			boolean overwrite=saveFile.exists() && saveFile.isFile(); 
			org.apache.commons.io.FileUtils.writeByteArrayToFile(saveFile, ssBytes);
			ZKUtils.logUserAction(typeName+" imported", toStringValue(saveFile));
			// A new file gets a tree node and a create event; an overwritten one gets an update
			// event and is shown again if selected.
			if(!overwrite) {
				Treechildren tc=tree.getTreechildren();
				Treeitem ti = findFile(saveFile.getParentFile(), tree.getTreechildren());
				if(ti!=null) tc=ti.getTreechildren();
				createFileTreeNode(saveFile).setParent(tc);
				Events.throwEventAsynch(FilesystemEvent.newCreateEvent(window, saveFile));
			}else {
				Events.throwEventAsynch(FilesystemEvent.newUpdateEvent(window, saveFile));
				if(tree.getSelectedItem()!=null &&
						saveFile.equals(tree.getSelectedItem().getValue()))
					show(tree.getSelectedItem());
			}
		}
	}
	
	/**
	 * Rebuilds the whole tree from disk, dropping the old root and its expanded state.
	 */
	public void onClick$refreshMI(Event ev) {
		rootTI.detach();
		rootTI=createRootTreeitem();
		for(File f: FileUtils.getFiles(topDir)) {
			Treeitem ti= createFileTreeNode(f);
			ti.setParent(rootTI.getTreechildren());
		}
	}
	
	/**
	 * Every selection change shows the newly selected item in the content panel.
	 */
	public void onSelect$tree(Event e) {
		show(tree.getSelectedItem());
	}
}
