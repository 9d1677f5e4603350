/*
 * Imports groups from an uploaded file in one of two modes and hands the user's choices back to
 * the opener through window attributes when it detaches. An .xml upload goes through
 * DomainsImporter and lists domains (static groups plus any exclusion group), which the user can
 * prune while viewing each domain's children. A .zip or .pkg upload reads groups.xml with
 * GroupExportImport, splits its groups into top-level and orphan lists and lists its meta-groups.
 * perceiveGroups records which mode the last upload set, and importGroups uses it to decide which
 * attributes to publish.
 */
package com.sl.surveyor.ui.group;

import com.sl.security.UserPrivileges;
import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.group.AnDynamicGroup;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.group.DomainsImporter;
import com.sl.surveyor.group.GroupExportImport;
import com.sl.surveyor.group.GroupResults;
import com.sl.surveyor.group.MetaGroup;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.surveyor.utils.FileValidationService;
import com.sl.util.Pair;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FilenameUtils;
import org.zkoss.util.media.Media;
import org.zkoss.zk.ui.event.CheckEvent;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.UploadEvent;
import org.zkoss.zul.Button;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Intbox;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.ListModelSet;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.ListitemRenderer;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Radiogroup;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Window;

public class ManageGroupsImportWindow extends Window {
	private static final long serialVersionUID = 4955346784472692639L;
	private Vbox box1, box2;
	private Vbox surveyorBox;
	private Hbox copyBox;
	private Listbox groupsLB;
	private Listbox metaGroupsLB;
	private Checkbox overwriteCB;
	private Checkbox replaceCB;
	private Checkbox importAllCB;
	private Vbox perceiveBox;
	private Listbox domainsLB;
	private Listbox compsLB;
	private Radiogroup rg;
	private Button okB;
	private Intbox copyCountBox;
	
	/**
	 * Set on upload so that the close event following it does not detach the window; doClose
	 * clears it.
	 */
	boolean dontClose = false;
	/**
	 * True after an XML upload and false after a package upload; it selects which set of
	 * attributes importGroups writes.
	 */
	boolean perceiveGroups = true;
	
	DomainsImporter di = null;
	GroupResults groupResults = null;
	
	/**
	 * Models behind the four listboxes; groups and metaGroupsModel allow multiple selection, and
	 * their selections drive importGroups.
	 */
	private ListModelList<AnGroup> domains = new ListModelList<AnGroup>();
	private ListModelSet<AnObject> comps = new ListModelSet<AnObject>();
	private ListModelList<AnGroup> groups = new ListModelList<AnGroup>();
	private ListModelList<Pair<MetaGroup,String>> metaGroupsModel = new ListModelList<Pair<MetaGroup,String>>();
	
	/**
	 * Filled on package upload. Top-level holds the root's direct children, and orphans holds the
	 * remaining groups that are not under a static top-level group; both are sorted.
	 */
	private Collection<AnGroup> topLevelGroups;	
	private Collection<AnGroup> orphanGroups;
	private Button replaceAllB;
	
	public void onCreate() {
		ZKUtils.addPrivilegeCheck(this, UserPrivileges.Privilege.IMPORT_GROUPS);

		// Shared renderer for the domain and component lists; it stores each object as the item
		// value, which doDomainSelect and doRemoveSelected read back.
		ListitemRenderer<Object> ir = new ListitemRenderer<Object>() {
			public void render(Listitem li, Object o, int index) {
				li.setLabel(o.toString());
				li.setValue(o);
			}
		};
		
		box1 = (Vbox) getFellow("box1");
		box2 = (Vbox) getFellow("box2");
		perceiveBox = (Vbox) getFellow("perceiveBox");
		surveyorBox = (Vbox) getFellow("surveyorBox");
		copyBox = (Hbox) getFellow("copyBox");
		groupsLB = (Listbox) getFellow("groupsLB");
		groups.setMultiple(true);
		groupsLB.setModel(groups);
		
		metaGroupsLB = (Listbox) getFellow("metaGroupsLB");
		metaGroupsModel.setMultiple(true);
		metaGroupsLB.setModel(metaGroupsModel);
		
		metaGroupsLB.setItemRenderer(new ListitemRenderer<Pair<MetaGroup,String>>() {
			@Override
			public void render(Listitem li, Pair<MetaGroup, String> pair, int index) throws Exception {
				MetaGroup metaGroup = pair.getFirst();
				String targetGroupName = pair.getSecond();
				
				li.setValue(pair);
				
				Listcell nameCell = new Listcell(metaGroup.getName());
				Listcell typeCell = new Listcell(metaGroup.getMemberType().getName());
				Listcell propertyCell = new Listcell(metaGroup.getPropertyName());
				// A null target group name is shown as Top-Level.
				Listcell parentCell = new Listcell(targetGroupName != null ? targetGroupName : "Top-Level");
				
				li.appendChild(nameCell);
				li.appendChild(typeCell);
				li.appendChild(propertyCell);
				li.appendChild(parentCell);
			}
			
		});
		
		domainsLB = (Listbox) getFellow("domainsLB");
		domainsLB.setItemRenderer(ir);
		domainsLB.setModel(domains);

		compsLB = (Listbox) getFellow("compsLB");
		compsLB.setItemRenderer(ir);
		compsLB.setModel(comps);
		
		rg = (Radiogroup) getFellow("rg");
		okB = (Button) getFellow("okB");
		replaceAllB = (Button) getFellow("replaceAllB");
		copyCountBox = (Intbox) getFellow("copyCountBox");
		overwriteCB = (Checkbox) getFellow("overwriteCB");
		replaceCB = (Checkbox) getFellow("replaceCB");
		importAllCB = (Checkbox) getFellow("importAllCB");
		
		// While import-all is checked the selection lists are hidden, because importGroups then
		// ignores their selections.
		importAllCB.addEventListener("onCheck", new EventListener<CheckEvent>() {
			@Override
			public void onEvent(CheckEvent event) throws Exception {
				groupsLB.setVisible(!event.isChecked());
				metaGroupsLB.setVisible(!event.isChecked());
			}
		});
	}
	
	/**
	 * Skips the close that directly follows an upload, then re-arms so the next close detaches.
	 */
	public void doClose() {
		if (!dontClose)
			detach();
		dontClose = false;
	}
	
	public void doUpload(UploadEvent event) throws InterruptedException {
		dontClose = true;
		
		Media media = event.getMedia();
		if (media != null) {
			try {
				FileValidationService fileValidator = FileValidationService.getInstance();
				
				// Pre-validate file extension
				String extension = FilenameUtils.getExtension(media.getName()).toLowerCase();
				// Only xml, zip and pkg are accepted, in any letter case; any exception in this
				// method, including the wrapped ones below, ends in the same generic error dialog.
				if (!("xml".equals(extension) || "zip".equals(extension) || "pkg".equals(extension))) {
					throw new Exception("Invalid file type");
				}
				
				if ("xml".equals(extension)) {
					// Process XML file using secure validation
					try {
						byte[] xmlData = fileValidator.processAndValidateXmlUpload(media);
						perceiveGroups = true;
						
						// The validated bytes are parsed as text, and the domain list is rebuilt
						// in sorted order with the exclusion group, if any, added last.
						di = new DomainsImporter(new StringReader(new String(xmlData)));
						di.processFile();
						domains.clear();
						domains.addAll(new TreeSet<AnGroup>(di.getStaticGroups()));
						
						AnGroup eg = di.getExclusionGroup();
						if (eg != null) {
							domains.add(eg);
						}
						
						box1.setVisible(false);
						box2.setVisible(true);
						perceiveBox.setVisible(true);
						okB.setDisabled(false);
					}
					catch (SecurityException | IOException ex) {
						throw new Exception("Invalid XML file: " + ex.getMessage());
					}
					
				} else {
					// Process ZIP/PKG file using secure validation
					try {
						Map<String, byte[]> files = fileValidator.processAndValidateZipUpload(media);
						
						perceiveGroups = false;
						
						// A package must contain a groups.xml entry; without it an error is shown
						// and nothing is listed.
						byte[] groupsXmlData = files.get("groups.xml");
						if (groupsXmlData == null) {
							Messagebox.show("No groups found in package", "Error", Messagebox.OK, Messagebox.ERROR);
							return;
						}
						
						// Additional size validation for specific file
						fileValidator.validateFileSize(groupsXmlData, "groups.xml");
						
						// A null result, or one without a root group, is reported as not a valid
						// package.
						groupResults = new GroupExportImport().getGroups(new StringReader(new String(groupsXmlData)));
						if (groupResults != null && groupResults.getRootGroup() != null) {
							// Starts from every dynamic and static group and strikes out those
							// already placed; whatever remains is an orphan.
							Collection<AnGroup> allGroups = new HashSet<>(groupResults.getDynGroups());
							allGroups.addAll(groupResults.getStaticGroups());
							
							topLevelGroups = new TreeSet<>();
							orphanGroups = new TreeSet<>();
							
							for (AnObject g : groupResults.getRootGroup().getChildren()) {
								topLevelGroups.add((AnGroup)g);
								
								allGroups.remove(g);
								
								// Only static top-level groups also strike out their group
								// descendants. Example: with root children A (static, containing
								// B) and D (dynamic), and groups A, B, C and D, the only orphan is
								// C.
								if (g instanceof AnGroup && !(g instanceof AnDynamicGroup)) {
									allGroups.removeAll(((AnGroup)g).getDescendants(ObjectType.GROUP, true, false));
								}
							}
							
							orphanGroups.addAll(allGroups);
							
							// Orphans are listed after the top-level groups and rendered in italics
							final int firstOrphan = topLevelGroups.size();
							
							groupsLB.setItemRenderer(new ListitemRenderer<AnGroup>() {
								@Override
								public void render(Listitem li, AnGroup group, int index) throws Exception {
									li.setLabel(group.getName());
									li.setValue(group);
									
									// Relies on the model holding the top-level groups first and
									// the orphans after them, as added below. With 3 top-level
									// groups, indexes 0 to 2 render normally and index 3 onward
									// render in italics with the orphan attribute.
									if (index >= firstOrphan) {
										((Listcell) li.getFirstChild()).setStyle("font-style:italic");
										li.setAttribute("orphan", Boolean.TRUE);
										li.setTooltiptext("Orphaned Group");
									}
								}
							});
							
							groups.addAll(topLevelGroups);
							groups.addAll(orphanGroups);
							
							metaGroupsModel.clear();
							
							Collection<Pair<MetaGroup, String>> metaGroups = groupResults.getMetaGroups();
							if (metaGroups != null && !metaGroups.isEmpty()) {
								metaGroupsModel.addAll(metaGroups);
							}
							
							box1.setVisible(false);
							box2.setVisible(true);
							surveyorBox.setVisible(true);
							// The copy-count controls appear only in testing mode.
							copyBox.setVisible(App.getConfig().isTestingMode());
							okB.setDisabled(false);
							replaceAllB.setDisabled(false);
						}
						else {
							Messagebox.show("Not a valid groups package", "Error", Messagebox.OK, Messagebox.ERROR);
						}
					}
					catch (SecurityException | IOException ex) {
						throw new Exception("Invalid package file: " + ex.getMessage());
					}
				}
			}
			catch (Exception ex) {
				Messagebox.show("Invalid file format detected. Please select a valid file for upload.", "File Type Error", 
				               Messagebox.OK, Messagebox.ERROR);
				return;
			}
		}
	}
	
	/**
	 * Shows the children of the selected domain, or nothing when no domain is selected.
	 */
	public void doDomainSelect() {
		comps.clear();
		
		if (domainsLB.getSelectedItem() != null)
			comps.addAll(((AnObject) domainsLB.getSelectedItem().getValue()).getChildren());
	}
	
	public void doRemoveSelected() {
		// Iterates over a copy because removing entries from the model changes the listbox
		// selection.
		for (Listitem li : new HashSet<Listitem>(domainsLB.getSelectedItems())) {
			// An item that has not been rendered yet has no value, so it is rendered first,
			// letting the shared renderer attach its domain.
			if (li.getValue() == null)
				domainsLB.renderItem(li);
			domains.remove(li.getValue());
		}
		comps.clear();
	}
	
	public void okClicked() throws InterruptedException {
		importGroups(false);
	}
	
	public void replaceAllClicked() throws InterruptedException {
		int r = Messagebox.show("This will replace all of your existing groups with those imported. Are you sure?", "Replace All Groups", Messagebox.NO|Messagebox.YES, Messagebox.QUESTION);
		if (r==Messagebox.YES)
			importGroups(true);
	}
	
	/**
	 * Writes the results as attributes and detaches. In package mode it returns early and leaves
	 * the window open when import-all is off and nothing is selected.
	 */
	private void importGroups(boolean replaceAll) throws InterruptedException {
		if (perceiveGroups) {
			// XML mode returns only the pruned domains and the id of the selected radio button;
			// none of the package options are written.
			setAttribute("domains", domains);
			setAttribute("resolve", rg.getSelectedItem().getId());
		}
		else {
			if (!importAllCB.isChecked() && groups.isSelectionEmpty() && metaGroupsModel.isSelectionEmpty()) {
				Messagebox.show("Select at least one group or group builder for import", "Error", Messagebox.OK, Messagebox.ERROR);
				return;
			}
			
			Collection<AnGroup> groupsToImport = new HashSet<AnGroup>();
			Collection<AnGroup> orphansToImport = new HashSet<AnGroup>();
			Collection<Pair<MetaGroup,String>> metaGroupsToImport = new HashSet<>();
			
			// An empty copy count counts as 1. Any value below 2 imports the original groups,
			// while 2 or more imports that many renamed copies instead.
			int copyCount = copyCountBox.getValue() != null ? copyCountBox.getValue() : 1;
			
			if (importAllCB.isChecked()) {
				if (copyCount < 2) {
					groupsToImport = topLevelGroups;
					orphansToImport = orphanGroups;
					
					metaGroupsToImport = groupResults.getMetaGroups();
				}
				else {
					// Each copy gets its index appended to its name, so a copy count of 3 turns
					// group Sales into Sales1, Sales2 and Sales3; meta-groups are left to the
					// unfiltered results passed below.
					for (AnGroup grp : topLevelGroups) {
						for (int i=1; i<=copyCount; ++i) {
							AnGroup copy = (AnGroup) grp.copy();
							copy.setName(copy.getName() + i);
							groupsToImport.add(copy);
						}
					}
					
					for (AnGroup grp : orphanGroups) {
						for (int i=1; i<=copyCount; ++i) {
							AnGroup copy = (AnGroup) grp.copy();
							copy.setName(copy.getName() + i);
							orphansToImport.add(copy);
						}
					}
				}
			}
			else {
				Set<AnGroup> selectedGroups = groups.getSelection();
				
				for (AnGroup grp : selectedGroups) {
					// A selected group that is not top-level is treated as an orphan.
					if (topLevelGroups.contains(grp)) {
						if (copyCount < 2) {
							groupsToImport.add(grp);
						}
						else {
							for (int i=1; i<=copyCount; ++i) {
								AnGroup copy = (AnGroup) grp.copy();
								copy.setName(copy.getName() + i);
								groupsToImport.add(copy);
							}
						}
					}
					else {
						if (copyCount < 2) {
							orphansToImport.add(grp);
						}
						else {
							for (int i=1; i<=copyCount; ++i) {
								AnGroup copy = (AnGroup) grp.copy();
								copy.setName(copy.getName() + i);
								orphansToImport.add(copy);
							}
						}
					}
				}
				
				//Adds cherry-picked meta-groups to be imported.
				Set<Pair<MetaGroup,String>> selectedMetaGroups = metaGroupsModel.getSelection();
				if (selectedMetaGroups != null && !selectedMetaGroups.isEmpty()) {
					metaGroupsToImport.addAll(selectedMetaGroups);
				}
			}
			
			//Reset and filter group results "meta-groups" so that it only has cherry-picked meta-groups.
			if (importAllCB.isChecked() || (metaGroupsToImport.isEmpty() && metaGroupsToImport.equals(groupResults.getMetaGroups()))){
				setAttribute("group-results", groupResults);
			}
			else {
				GroupResults filteredResults = new GroupResults(groupResults.getRootGroup(), new ArrayList<>(groupResults.getDynGroups()), new ArrayList<>(groupResults.getStaticGroups()));
				filteredResults.setMetaGroups(new ArrayList<Pair<MetaGroup,String>>(metaGroupsToImport));
				setAttribute("group-results", filteredResults);
			}
			
			// The opener reads the chosen groups, the orphans and the three option flags from
			// these attributes after the window detaches.
			setAttribute("groups", groupsToImport);
			setAttribute("orphans", orphansToImport);
			setAttribute("replace-children", replaceCB.isChecked());
			setAttribute("overwrite", overwriteCB.isChecked());
			setAttribute("replace-all", replaceAll);
		}
		
		detach();
	}
	
	/**
	 * Selects every entry in both the group and meta-group models; onDeselectAll clears both
	 * selections.
	 */
	public void onSelectAll() {
		groups.setSelection(new HashSet<>(groups));
		metaGroupsModel.setSelection(new HashSet<>(metaGroupsModel));
	}
	
	public void onDeselectAll() {
		groups.clearSelection();
		metaGroupsModel.clearSelection();
	}
}
