/*
 * Keeps in-memory indexes of the groups loaded from GroupStore: by ID, by name, static
 * non-exclusion groups and dynamic groups. It also caches each dynamic group's members, keyed by
 * condition string. Add, delete, rename and membership calls write to the store first and change
 * the indexes only once the store reports success. A SystemsUpdatedEvent listener recomputes
 * cached dynamic contents and refreshes the static groups' object references. Group property
 * definitions and per-group values go through GroupPropertyStore and can be exported, imported or
 * restored as tab-delimited text. loadGroups must run before other calls, and shutdown detaches
 * the listener.
 */
package com.sl.surveyor.group;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.SetMultimap;
import com.sl.surveyor.App;
import com.sl.surveyor.CurrentVersion;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.SystemsUpdatedEvent;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.PropEnum;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.functions.PropertyUtils;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.ui.UIUtils;
import com.sl.surveyor.utils.DataUtils;
import com.sl.surveyor.utils.FileUtils;
import com.sl.surveyor.utils.StringUtils;
import com.sl.util.Pair;
import com.sl.util.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.zip.ZipOutputStream;

import javax.script.ScriptEngine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Groups {

	private static final Logger logger = LoggerFactory.getLogger(Groups.class);
	private GroupStore groupStore;
	private GroupPropertyStore groupPropertyStore;
	
	// all groups (GROUP, APPLICATION, DATABASE, COMPUTER, etc.)
	// keyed by group ID
	protected Map<Integer, AnGroupImpl> allGroupsByID;

	// all groups (GROUP, APPLICATION, DATABASE, etc.)
	// keyed by group name
	protected Map<String, AnGroupImpl> allGroupsByName;
	
	// all non-dynamic groups (GROUP, APPLICATION, DATABASE, etc.)
	// keyed by group ID	
	protected Map<Integer, AnGroupImpl> normalStaticGroups;
	
	// all dynamic groups (DYNAMIC_*)
	// keyed by ID	
	protected Map<Integer, AnDynamicGroupImpl> dynamicGroups; 
	
	// all the dynamic group contents indexed by query
	// TODO: for now, we can assume different group names don't have the same queries
	// (i.e. only update/delete/add queries, no names)
	private ConcurrentMap<String,Set<AnObject>> dynamicGroupContents;

	/**
	 * Definitions keyed by name, each holding its default already converted to a typed object.
	 * addProperty, removeProperty, loadPropertyDefs and restoreProperties all change this map
	 * together with idToPropDefRecord.
	 */
	private Map<String, PropertyDef> nameToPropDef;
	/**
	 * Raw definition records keyed by store ID. Lookups by name in getGroupPropertyDefRecord and
	 * getGroupPropertyDefID scan this map linearly.
	 */
	private Map<Integer, GroupPropertyDefRecord> idToPropDefRecord;
	
	// Listen for when SURVEYAL data has been updated
	private Observer observer;
	
	/**
	 * Does not create dynamicGroups or register the event listener. loadGroups does both, so it
	 * must be called before any member that reads dynamicGroups.
	 */
	public Groups(GroupStore groupStore, GroupPropertyStore groupPropertyStore) {
		this.groupStore = groupStore;
		this.groupPropertyStore = groupPropertyStore;
		allGroupsByID = new ConcurrentHashMap<Integer, AnGroupImpl>();
		allGroupsByName = new ConcurrentHashMap<String,AnGroupImpl>();
		dynamicGroupContents = new ConcurrentHashMap<String,Set<AnObject>>();
		normalStaticGroups = new ConcurrentHashMap<Integer,AnGroupImpl>();
		nameToPropDef = new ConcurrentHashMap<String, PropertyDef>();
		idToPropDefRecord = new ConcurrentHashMap<Integer, GroupPropertyDefRecord>();
	}
	
	/**
	 * Fills every index from the store, links parents to children through proxies, registers the
	 * SystemsUpdatedEvent listener and loads property definitions when a property store exists.
	 * Returns this so it can be chained after construction.
	 */
	public Groups loadGroups() {
		
		// this is an efficient way of loading all groups and their parents all at once
		dynamicGroups = groupStore.getDynamicGroups();
		// Dynamic groups go into the ID index first. Their IDs are then used below to choose the
		// proxy type for nested children.
		allGroupsByID.putAll(dynamicGroups);

		// The first part of the pair maps every static group by ID. The second maps each static
		// group to the IDs of its nested child groups.
		Pair<Map<Integer, AnGroupImpl>, Map<AnGroup, Collection<Integer>>> allStaticGroups = 
				groupStore.getStaticGroups();
		allGroupsByID.putAll(allStaticGroups.getFirst());
		
		for (Entry<Integer, AnGroupImpl> entry : allStaticGroups.getFirst().entrySet()) {
			AnGroupImpl group = entry.getValue();
			// Exclusion groups stay out of normalStaticGroups, but they remain reachable through
			// allGroupsByID and allGroupsByName.
			if(!group.isExclusion()) { normalStaticGroups.put(entry.getKey(), group); }
			Collection<Integer> nestedGroupIDs = allStaticGroups.getSecond().get(group);
			if (nestedGroupIDs == null) { continue; }
			// Children are stored as proxies holding the child ID, the parent ID and this Groups,
			// not the child objects themselves. A child ID found among the dynamic groups gets an
			// AnDynamicGroupProxy; any other ID gets an AnGroupProxy.
			for (Integer nestedGroupID : nestedGroupIDs) {
				if (dynamicGroups.containsKey(nestedGroupID)) {
					group.addChild(new AnDynamicGroupProxy(nestedGroupID, group.getId(), this));
				} else {
					group.addChild(new AnGroupProxy(nestedGroupID, group.getId(), this));
				}
			}
		}
		
		// The name index is built from the combined ID map, so it covers static and dynamic groups
		// alike. If two groups shared a name, whichever came later in iteration would win the key.
		for (AnGroupImpl group : allGroupsByID.values()) {
			allGroupsByName.put(group.getName(), group);
		}

		
		// Every SystemsUpdatedEvent triggers refreshContents. The cast assumes the event argument
		// is the SystemsUpdatedEvent itself.
		observer = new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				refreshContents((SystemsUpdatedEvent) arg);		
			}
		};
		Events.addEventListener(SystemsUpdatedEvent.class, observer);
		
		if (groupPropertyStore != null) {
			loadPropertyDefs();
		}
		
		return this;
	}
	
	private void loadPropertyDefs() {
		if (groupPropertyStore == null) {
			return;
		}
		// Only the name map is cleared here. Entries in idToPropDefRecord are overwritten by ID,
		// so a record missing from the store would stay in that map.
		nameToPropDef.clear();
		
		Collection<GroupPropertyDefRecord> propDefsDB = groupPropertyStore.getAllDefRecords(); 
		for (GroupPropertyDefRecord r : propDefsDB) {
			String propName = r.getName();
			int type = PropertyDef.getType(r.getType());
			
			// key = property name
			// first convert blob back to original type
			Object defaultVal = PropertyUtils.toObject("def", type, r.getDefaultValue(), false);
			nameToPropDef.put(propName, new PropertyDef(propName, type, defaultVal));
			
			// key = property ID
			idToPropDefRecord.put(r.getId(), r);
		}
	}	
	
	/**
	 * Iterates every known definition, not just the group's stored records. The result therefore
	 * has one entry per definition: the group's stored string where a record exists, otherwise the
	 * definition's default string, each converted by PropertyUtils.toObject. Without a property
	 * store the result is an empty immutable map.
	 */
	public Map<String,Object> getProperties(AnGroup group) {
		
		if (groupPropertyStore == null) {
			return Collections.emptyMap();
		}
		Map<Integer,GroupPropertyRecord> propIDToRecord = groupPropertyStore.getPropRecords(group.getId());
		Map<String, Object> props = new HashMap<String, Object>();
		// Loops over definitions rather than records, so definitions with no stored value still
		// get their default.
		for ( Entry<Integer, GroupPropertyDefRecord> entry : idToPropDefRecord.entrySet()) {
			
			GroupPropertyDefRecord propDefRecord = entry.getValue();
			String propName = propDefRecord.getName();
			PropertyDef pd = nameToPropDef.get(propName);
			if (pd == null) {
				logger.warn("Could not find group-property: " + propName);
				continue;
			}				
			GroupPropertyRecord propRecord = propIDToRecord.get(entry.getKey());
			// if there isn't a record, then there isn't a non-default value
			String propValStr = propRecord != null ? propRecord.getPropertyValue() : propDefRecord.getDefaultValue();
			props.put(propName, PropertyUtils.toObject(pd, propValStr));
		}	
		return props;
	}

	
	/**
	 * Returns only values that have a stored record for this group. Because setProperty skips
	 * writing values equal to the default, these are normally the overridden ones. Records whose
	 * definition ID or name is not loaded are logged and skipped.
	 */
	public Map<String,Object> getNonDefaultProperties(AnGroup group) {
		if (groupPropertyStore == null) {
			return Collections.emptyMap();
		}
		Map<Integer,GroupPropertyRecord> propIDToRecord = groupPropertyStore.getPropRecords(group.getId());
		Map<String, Object> props = new HashMap<String, Object>(propIDToRecord.size());
		for ( Entry<Integer, GroupPropertyRecord> entry : propIDToRecord.entrySet()) {
			GroupPropertyDefRecord propDefRecord = idToPropDefRecord.get(entry.getKey());
			if (propDefRecord == null) {
				logger.warn("Definition for group-property with ID " + 
						entry.getKey() + " could not be found.");
				continue;
			}
			String propName = propDefRecord.getName();
			PropertyDef pd = nameToPropDef.get(propName);
			if (pd == null) {
				logger.warn("Could not find group-property: " + propName);
				continue;
			}
			GroupPropertyRecord propRecord = entry.getValue();
			String propValStr = propRecord.getPropertyValue() ;
			props.put(propName, PropertyUtils.toObject(pd, propValStr));
		}	
		return props;
	}
	
	
	/**
	 * Writes one line per definition in the form name TAB type-string TAB default, with an empty
	 * default field when the default is null. An IOException is printed, and the same File is
	 * returned whether or not writing succeeded.
	 */
	public synchronized File exportDefinitionsFile(File defFile) {
		try {
			PrintWriter out = new PrintWriter(new FileWriter(defFile));
			// group-property-defs.txt
			for (PropertyDef pd : nameToPropDef.values()) {
				String def = pd.getDefaultValue() == null ? "" : pd.getDefaultValue().toString();
				out.println(pd.getName() + "\t" + PropertyDef.getString(pd.getType()) + "\t" + def);
			}
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return defFile;
	}
	
	/**
	 * Writes one line per group that has stored values: the group name, then a TAB-separated name
	 * and value for each property. For example, a group "web" with owner=bob gives
	 * "web\towner\tbob". The TreeMap sorts the lines by group name, and groups with an empty
	 * property map produce no line.
	 */
	public synchronized File exportPropertiesFile(File propsFile) {
		try {
			PrintWriter out = new PrintWriter(new FileWriter(propsFile));
			// group-properties.txt
			Map<String,Map<String,Object>> groupProps = new TreeMap<String, Map<String,Object>>();
			buildGroupProperties(groupProps);
		    // write to group-properties.txt file
		    for (Entry<String, Map<String, Object>> entry : groupProps.entrySet()) {
		        Map<String, Object> props = entry.getValue();
		        if (!props.isEmpty()) {
		        	// assume each group name and property is tab-delimited
			        out.print(entry.getKey());
			        for (Entry<String, Object> entry2 : props.entrySet()) {
			        	// assume converting each type of value to string is valid
						out.print("\t" + entry2.getKey() + "\t" + entry2.getValue());
			        }
		        	out.println();
		        }
			}
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return propsFile;
	}
	

	/**
	 * Definitions are written before values, matching the order in which importProperties and
	 * restoreProperties read them back.
	 */
	public synchronized void exportProperties(File defFile, File propsFile) {
		exportDefinitionsFile(defFile);
		exportPropertiesFile(propsFile);
	}
	
	/**
	 * Groups every stored value record by the name of its group, converting each value string with
	 * its definition. Only groups that have records appear, and a record whose property name has
	 * no loaded definition is logged and left out.
	 */
	private void buildGroupProperties(Map<String, Map<String, Object>> groupProps) {
		if (groupPropertyStore == null) {
			return;
		}
		for (GroupPropertyRecord r : groupPropertyStore.getAllPropRecords()) {
			String groupName = getGroup(r.getGroupId()).getName();
			Map<String, Object> props = groupProps.get(groupName);
			if (props == null) {
				props = new HashMap<String, Object>();
				groupProps.put(groupName, props);
			}
			String propName = idToPropDefRecord.get(r.getPropertyId()).getName();
			String propValue = r.getPropertyValue();
			// convert the value from string back to object
			PropertyDef pd = nameToPropDef.get(propName);
			if (pd != null) {
				props.put(propName, PropertyUtils.toObject(pd, propValue));
			} else {
				logger.warn("Could not find group-property: " + propName);				
			}
		}		
	}
	
	/**
	 * Produces the same two text formats as exportDefinitionsFile and exportPropertiesFile, but
	 * with the platform line separator and entirely in memory. Both texts are encoded as UTF-8 and
	 * zipped together with a version.properties entry. The whole archive is held in a byte array
	 * and returned as a stream over it.
	 */
	public synchronized InputStream exportPropertiesInZip() throws IOException {
		
		//
		// First create group-property-defs.txt and 
		//	save file contents as a string
		//
		StringWriter defsOut = new StringWriter();
		StringWriter propsOut = new StringWriter();
		String eol = StringUtils.lineSeparator();
		try {
			
		    // group-property-defs.txt
		    Collection<PropertyDef> defs = nameToPropDef.values();
		    for (PropertyDef pd : defs) {
		        // assume each property is tab-delimited
		        String def = pd.getDefaultValue() == null ? "" : pd.getDefaultValue().toString();
		        defsOut.write(pd.getName() + "\t" + PropertyDef.getString(pd.getType()) + "\t" + def + eol);
		    }
			
		} 
		finally { defsOut.close(); }
		
		
		//
		// Then create group-properties.txt then
		//		save file contents as a string
		//
		
		try {

		    // group-properties.txt
			Map<String,Map<String,Object>> groupProps = new TreeMap<String, Map<String,Object>>();
			buildGroupProperties(groupProps);
		    
		    for (Entry<String, Map<String, Object>> entry : groupProps.entrySet()) {
		        Map<String, Object> props = entry.getValue();
		        if (!props.isEmpty()) {
		        	// assume each group name and property is tab-delimited
		        	propsOut.write(entry.getKey());
			        for (Entry<String, Object> entry2 : props.entrySet()) {
			        	// assume converting each type of value to string is valid
						propsOut.write("\t" + entry2.getKey() + "\t" + entry2.getValue());
			        }
		        	propsOut.write(eol);
		        }
			}
		    
		} 
		finally { propsOut.close(); }
		
		
		// build zip file as input stream from group properties defs + vals
		
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// The zip stream must be closed before toByteArray is read, so the archive's closing data
		// is in the buffer.
		ZipOutputStream out = new ZipOutputStream(bout);
        FileUtils.addZipEntry(out, "group-property-defs.txt", defsOut.toString().getBytes("UTF-8"));
        FileUtils.addZipEntry(out, "group-properties.txt", propsOut.toString().getBytes("UTF-8"));
        FileUtils.addZipEntry(out, "version.properties", CurrentVersion.getVersioning());

        out.close();
        
		return new ByteArrayInputStream(bout.toByteArray());
	}	
		
	
	/**
	 * Merges definitions and values into the current ones instead of replacing them; problems go
	 * to messages rather than exceptions. Pass one adds definitions whose names are new and keeps
	 * existing ones. An existing name with a different type goes into conflictDef, and pass two
	 * then skips that property's values for every group. Pass two applies each value through
	 * setProperty, so values equal to the default are not stored.
	 */
	public synchronized void importProperties(Reader defIn, Reader propsIn, List<String> messages) {
		
		List<String> conflictDef = new ArrayList<String>();
		
		try {
			BufferedReader br = new BufferedReader(defIn);
			int linecount = 0;
			String line = br.readLine();
			while (line != null) {
				line = line.trim();
				// Blank lines are skipped. trim also strips a trailing tab, so "size\tINT\t"
				// becomes "size\tINT", splits into two fields and imports with a null default.
				if (line.length() == 0) { line = br.readLine(); linecount++; continue; }
				// tab-delimited
				String[] sArray = line.split("\t");
				// Lines with a single field carry no type and are ignored.
				if (sArray.length > 1) {
					String propName = sArray[0];
					int type = PropertyDef.getType(sArray[1]);
					if (nameToPropDef.containsKey(propName)) {
						// check for conflict
						if (type != nameToPropDef.get(propName).getType()) {
							conflictDef.add(propName);
							messages.add("'" + propName + "' - Type mismatch: " + 
									PropertyDef.getString(nameToPropDef.get(propName).getType()) + 
									" does not match: " + PropertyDef.getString(type) + ".");
						}
						// This message is added for every existing name, including ones already
						// reported as a type mismatch.
						messages.add("Using existing property definition for '" + propName + "'.");
					} else {
						Object def = null;
						// A default is read only when there are exactly three fields. Lines with a
						// fourth field get a null default.
						if (sArray.length == 3) { 
							def = PropertyUtils.toObject("def", type, sArray[2], false); 
						}
						addProperty(new PropertyDef(propName, type, def));
					}
				}
				line = br.readLine();
				linecount++;
			}
		} catch (IOException e) {
			String msg = "Problem importing group property defs.";
			logger.warn(msg, e);
			messages.add(msg);
		} finally {
			try {
				if (defIn != null) { defIn.close(); }
			} catch (IOException e) {
				logger.error("", e);
			}
		}		
	
		// propsIn may be null, in which case only definitions are imported.
		if (propsIn != null) {

			try {
				BufferedReader br = new BufferedReader(propsIn);
				int linecount = 0;
				String line = br.readLine();
				
				while (line != null) {
					line = line.trim();
					if (line.length() == 0) { line = br.readLine(); linecount++; continue; }
					// tab-delimited
					String[] sArray = line.split("\t");
					// A value line needs a group name and at least one property name. After the
					// group name, fields are read as name/value pairs, and a trailing name with no
					// value gets an empty string. For example, "web\towner\tbob\ttier" gives
					// owner="bob" and tier="".
					if (sArray.length > 2) {
						String groupName = sArray[0];
						// The group is looked up through App.getGroups(), not directly on this
						// instance.
						AnGroup g = (AnGroup) App.getGroups().getGroupByName(groupName);
						if (g == null) {
							messages.add("Group '" + groupName + "' does not exist.");
						} else {
							for (int i = 1; i < sArray.length; i+=2) {
								String propName = sArray[i];
								if (conflictDef.contains(propName)) {
									messages.add("Property '" + propName + "' not imported for the group '" + 
											groupName + "'. Type mismatch.");
									continue;
								}
								String propValueStr = i + 1 < sArray.length ? sArray[i+1] : "";
								PropertyDef pd = nameToPropDef.get(propName);
								if (pd != null) {
									Object valueObj = null;
									// A failure converting or storing one value adds a message and
									// moves on to the next pair, so one bad value does not stop
									// the rest of the line.
									try {
										valueObj = PropertyUtils.toObject(pd, propValueStr);
										setProperty(g, propName, valueObj);
									} catch (Exception e) {
										messages.add("Error importing " + propName + ":" +  PropertyDef.getString(pd.getType()) +
												" for the group '" + groupName + "' - " + propValueStr);
										continue;
									}
								} else {
									messages.add("Could not find group-property: " + propName);
								}
								
							}
						}
					}
					line = br.readLine();
					linecount++;
				}
			} catch (IOException e) {
				String msg = "Problem importing group properties: " + e.getMessage();
				logger.warn(msg);
				logger.debug("", e);
				messages.add(msg);
			} finally {
				try {
					if (propsIn != null) { propsIn.close(); }
				} catch (IOException e) {
					logger.error("", e);
				}
			}
		}

	}
		
	
	
	/**
	 * Replaces rather than merges. Every definition record is removed from the store and both
	 * definition maps are cleared before the definitions are reloaded. Unlike importProperties,
	 * value strings are written straight to the store as new records, with no conversion and no
	 * comparison against the default. Unknown property names are only logged, not added to
	 * messages. Without a property store nothing is removed or read.
	 */
	public synchronized void restoreProperties(Reader defIn, Reader propsIn, List<String> messages) {
		
		if (groupPropertyStore == null) {
			return;
		}
		
		// Iterates a copy of the records while removing each one from the store.
		for (GroupPropertyDefRecord r : new ArrayList<GroupPropertyDefRecord>(idToPropDefRecord.values())) {
			groupPropertyStore.removeDef(r);
		}
		idToPropDefRecord.clear();
		nameToPropDef.clear();
		
		try {
			BufferedReader br = new BufferedReader(defIn);
			int linecount = 0;
			String line = br.readLine();
			while (line != null) {
				line = line.trim();
				if (line.length() == 0) { line = br.readLine(); linecount++; continue; }
				// tab-delimited
				String[] sArray = line.split("\t");
				if (sArray.length > 1) {
					String propName = sArray[0];
					int type = PropertyDef.getType(sArray[1]);
					Object def = null;
					// As in importProperties, a default is parsed only from a line with exactly
					// three fields.
					if (sArray.length == 3) { def = PropertyUtils.toObject("def", type, sArray[2], false); }
					addProperty(new PropertyDef(propName, type, def));
				}
				line = br.readLine();
				linecount++;
			}
		} catch (IOException e) {
			String msg = "Problem restoring group property defs from backup.";
			logger.warn(msg, e);
			messages.add(msg);
		} finally {
			try {
				if (defIn != null) {
					defIn.close();
				}
			} catch (IOException e) {
				logger.error("", e);
			}
		}		
	
		if (propsIn != null) {

			try {
				BufferedReader br = new BufferedReader(propsIn);
				int linecount = 0;
				String line = br.readLine();
				
				while (line != null) {
					line = line.trim();
					if (line.length() == 0) { line = br.readLine(); linecount++; continue; }
					// tab-delimited
					String[] sArray = line.split("\t");
					if (sArray.length > 2) {
						String groupName = sArray[0];
						AnGroup g = (AnGroup) App.getGroups().getGroupByName(groupName);
						for (int i = 1; i < sArray.length; i+=2) {
							String propName = sArray[i];
							String propValue = i + 1 < sArray.length ? sArray[i+1] : "";
							PropertyDef pd = nameToPropDef.get(propName);
							if (pd != null) {
								// Each value is stored as the raw string from the file under the
								// definition ID just created by addProperty.
								GroupPropertyRecord gpr = new GroupPropertyRecord(g.getId(), getGroupPropertyDefID(propName), propValue.toString());
								groupPropertyStore.addProperty(gpr);
							} else {									
								logger.warn("Could not find group-property: " + propName);								
							}
						}
					}
					line = br.readLine();
					linecount++;
				}
			} catch (IOException e) {
				String msg = "Problem restoring group properties from backup.";
				logger.warn(msg, e);
				messages.add(msg);
			} finally {
				try {
					if (propsIn != null) {
						propsIn.close();
					}
				} catch (IOException e) {
					logger.error("", e);
				}
			}
		}
	}
	
	
	public AnGroup getGroup(Integer id) {
		return allGroupsByID.get(id);
	}
	
	public AnObject getGroupByName(String groupName) {
		return allGroupsByName.get(groupName);
	}
	
	public Collection<AnGroupImpl> getGroups() {
		return Collections.unmodifiableCollection(allGroupsByID.values());
	}
	
	/**
	 * Collections2.filter returns a live filtered view of allGroupsByID, so groups added or
	 * removed later show up in it. The predicate compares the requested type with each group's
	 * member type.
	 */
	public Collection<AnGroupImpl> getGroups(final ObjectType memberType){
		return Collections2.filter(allGroupsByID.values(), new Predicate<AnGroupImpl>(){
			public boolean apply(AnGroupImpl group){
				return memberType.equals(group.getMemberType());
			}
		});
	}
	
	/**
	 * The root and exclusion groups are refused. The store deletes first and returns the IDs of
	 * the group's parents; null from the store means failure and leaves memory untouched. Each
	 * parent then drops the group, and the group is removed from every index.
	 */
	public boolean deleteGroup(AnGroup group) {
		if(getRootGroup().equals(group) || getExclusionGroup().equals(group)) {
			logger.warn("You cannot delete the root or exclusion groups.");
			return false;
		}
		
		Integer groupID = group.getId();
		Collection<Integer> parentGroupIDs = groupStore.deleteGroup(groupID);
		if(parentGroupIDs == null) { return false; }
		for(Integer parentGroupID : parentGroupIDs) {
			AnGroup parentGroup = this.getGroup(parentGroupID);
			parentGroup.removeChild((AnObject) group);
		}
		
		String groupName = group.getName();
		
		// For a dynamic group, the cached contents for its condition are dropped along with the
		// index entry.
		AnDynamicGroup dynGroup = dynamicGroups.remove(groupID);
		boolean removedDynamic = dynGroup != null;
		if(removedDynamic) {
			dynamicGroupContents.remove(dynGroup.getCondition());
		}
		
		// success ends up true only if the group was found in dynamicGroups or normalStaticGroups
		// and also in both the name and ID indexes. A static group missing from
		// normalStaticGroups, such as an exclusion group, gives false even though it is still
		// removed from both indexes.
		boolean success = removedDynamic || normalStaticGroups.remove(groupID) != null;
		
		// The remove call sits to the left of &&, so it still runs when success is already false.
		success = allGroupsByName.remove(groupName) != null && success;
		success = allGroupsByID.remove(groupID) != null && success;
		
		return success;
	}
	
	/**
	 * The root and exclusion groups are captured before the indexes are cleared, because
	 * getRootGroup and getExclusionGroup read allGroupsByID. After a successful store delete, the
	 * indexes are rebuilt with only those two groups. The exclusion group is linked back under the
	 * root as a direct child object, not through a proxy, and the root also goes back into
	 * normalStaticGroups.
	 */
	public boolean deleteAllGroups() {
		AnGroupImpl rootGroup = (AnGroupImpl) getRootGroup();
		AnGroupImpl exclusionGroup = (AnGroupImpl) getExclusionGroup();
		
		boolean deleted = groupStore.deleteAllGroups();
		if(deleted) {
			rootGroup.clearChildren();
			if(exclusionGroup!=null) { exclusionGroup.clearChildren(); }
			dynamicGroups.clear();
			normalStaticGroups.clear();
			allGroupsByName.clear();
			allGroupsByID.clear();
			
			if(exclusionGroup!=null) {
				rootGroup.addChild(exclusionGroup);
				Integer exclusionGroupId = exclusionGroup.getId();
				allGroupsByID.put(exclusionGroupId,exclusionGroup);
				allGroupsByName.put(exclusionGroup.getName(), exclusionGroup);
			}
			Integer rootGroupID = rootGroup.getId();
			normalStaticGroups.put(rootGroupID,rootGroup);
			allGroupsByID.put(rootGroupID, rootGroup);
			allGroupsByName.put(rootGroup.getName(), rootGroup);
		}
		
		return deleted;
	}

	/**
	 * When the type is unchanged, returns false without calling the store. Otherwise the store is
	 * updated before the in-memory group.
	 */
	public boolean updateMemberType(AnGroup group, ObjectType newMemberType) {
		if(!group.getMemberType().equals(newMemberType)) {
			groupStore.updateMemberType(group.getId(), newMemberType);
			group.setMemberType(newMemberType);
			return true;
		}
		return false;
	}
	
	/**
	 * Returns false without changes when both name and alias are unchanged, or when the store
	 * refuses the rename. An alias-only change, for example same name with alias "A" to "B", still
	 * goes through.
	 */
	public boolean renameGroup(AnGroup group, String newName, String newAlias) {
		if (	// no change
				(group.getName().equals(newName) && Utils.equals(group.getAlias(), newAlias)) ||
				// already used
				!groupStore.renameGroup(group.getId(), newName, newAlias))
		{
			return false;
		}
		// The name index is re-keyed from the old name to the new one. Both the indexed instance
		// and the argument are updated, since the argument may be a different object that
		// represents the same group.
		AnGroupImpl mappedGroup = allGroupsByName.remove(group.getName());
		mappedGroup.setName(newName);
		mappedGroup.setAlias(newAlias);
		group.setName(newName);
		group.setAlias(newAlias);
		allGroupsByName.put(newName, mappedGroup);
		return true;
	}
	
	public AnGroup getRootGroup() {
		return getGroup(groupStore.getRootGroupID());
	}
	
	public AnGroup getExclusionGroup() {
		return getGroup(groupStore.getExclusionGroupID());
	}
	
	public AnGroup getStaticGroup(Integer id) {
		return normalStaticGroups.get(id);
	}
	
	public Collection<AnGroupImpl> getNormalStaticGroups() {
		return Collections.unmodifiableCollection(normalStaticGroups.values());
	}
	
	/**
	 * Any call with exclusion set is rejected with IllegalArgumentException, so groups created
	 * here are never exclusion groups. The circularity check runs before anything is written to
	 * the store. A null from the store returns null without touching the indexes.
	 */
	public AnGroup addStaticGroup(String name, String alias, ObjectType memberType, AnGroup parentGroup, Collection<AnObject> members, boolean exclusion) {
		if(exclusion) { throw new IllegalArgumentException("An exclusion group already exists for the memberType " + memberType); }
		this.checkForCircularityException(parentGroup, members);
		AnGroup newGroup = groupStore.addStaticGroup(name, alias, memberType, exclusion, parentGroup);
		
		if(newGroup == null) { return null; }
		
		// The group must be in the ID index before addToStaticGroup runs, so that members and
		// proxies can resolve it by ID.
		allGroupsByID.put(newGroup.getId(), (AnGroupImpl) newGroup);

		addToStaticGroup(newGroup, members);
		allGroupsByName.put(newGroup.getName(), (AnGroupImpl) newGroup);
		if(!exclusion) {
			normalStaticGroups.put(newGroup.getId(), (AnGroupImpl) newGroup);
		}
		
		// The parent gets a proxy for the new group, matching how loadGroups links nested groups.
		if (parentGroup != null) {
			AnObject newGroupProxy = new AnGroupProxy(newGroup.getId(), parentGroup.getId(), this);
			parentGroup.addChild(newGroupProxy);
		}
		return newGroup;
	}

	/**
	 * @param prototype
	 * @param parent
	 * @param overwriteExisting
	 * @return A Pair containing the group (null if a dynamic group of that name exists or adding failed)
	 * and a boolean indicating whether the group was added
	 */
	public Pair<AnGroup,Boolean> addStaticGroup(AnGroup prototype, AnGroup parent, boolean overwriteExisting) {
		AnGroup existingGroup = (AnGroup) this.getGroupByName(prototype.getName());
		if (existingGroup instanceof AnDynamicGroupImpl) {
			// FIXME: not sure what we should do in this case: possible enhancement
			return new Pair<AnGroup,Boolean>(null, false);
		} else if (existingGroup != null) {
			// Because the names already match, this rename can only change the alias. It runs only
			// when overwriting is requested and the aliases differ.
			if (overwriteExisting && !Utils.equals(existingGroup.getAlias(), prototype.getAlias())) {
				this.renameGroup(existingGroup, prototype.getName(), prototype.getAlias());
			}
			return new Pair<AnGroup,Boolean>(existingGroup, false);
		}
		
		// A prototype flagged as an exclusion group makes the called overload throw
		// IllegalArgumentException.
		AnGroup group = this.addStaticGroup(prototype.getName(), prototype.getAlias(), prototype.getMemberType(), 
								parent, Collections.<AnObject>emptyList(), prototype.isExclusion());
		return new Pair<AnGroup,Boolean>(group, group != null);
	}
	
	// Use addToStaticGroup to add members if you don't need to delete them
	public boolean updateStaticGroup(AnGroup group, Collection<AnObject> members) {
		if(group instanceof AnDynamicGroup) { throw new IllegalArgumentException("This method only works with static groups."); }
		this.checkForCircularityException(group, members);
		Collection<AnObject> originalMembers = group.getChildren();
		
		Collection<AnObject> membersToDelete = new HashSet<AnObject>(originalMembers);
		membersToDelete.removeAll(members);
		
		Collection<AnObject> membersToAdd = new HashSet<AnObject>(members);
		membersToAdd.removeAll(originalMembers);
		
		return updateStaticGroup(group,membersToDelete,membersToAdd);
	}
	
	// TODO: check that you're only adding objects of the memberType
	boolean addToStaticGroup(AnGroup group, Collection<AnObject> members) {
		if(group instanceof AnDynamicGroup) { throw new IllegalArgumentException("This method only works with static groups."); }
		this.checkForCircularityException(group, members);
		return updateStaticGroup(group,Collections.<AnObject>emptyList(),members);
	}
	
	// TODO: check that you're only adding objects of the memberType
	private boolean updateStaticGroup(AnGroup group, Collection<AnObject> membersToDelete, Collection<AnObject> membersToAdd) {
		if(membersToDelete.isEmpty() && membersToAdd.isEmpty()) { return false; }
		boolean updated = groupStore.updateMembersOfStaticGroup(group, membersToDelete, membersToAdd);
		if(updated) {
			for(AnObject obj : membersToDelete) {
				group.removeChild(obj);
			}
			for (AnObject obj : membersToAdd) {
				// Child groups are attached as proxies keyed by this group's ID, dynamic or static
				// to match the child's type. Other objects are replaced by the instance that
				// App.getData() returns for the same type and name.
				if (obj instanceof AnGroup) {
					AnGroup childGroup = (AnGroup) obj;
					if (obj instanceof AnDynamicGroup) {
						group.addChild(new AnDynamicGroupProxy(childGroup.getId(), group.getId(), this));
					} else {
						group.addChild(new AnGroupProxy(childGroup.getId(), group.getId(), this));
					}
				} else {
					AnObject object = App.getData().getObject(obj.getType(), obj.getName());
					group.addChild(object);
				}
			}
		}
		return updated;
	}

	/**
	 * Checks for a circularity between an ancestor Group and a descendant Group
	 * @param ancestor
	 * @param descendant
	 * @return true if the ancestor equals the descendant or is one of its descendants
	 */
	public boolean checkForCircularity(AnGroup ancestor, AnGroup descendant) {
		// For example, making B a child of A is circular when B is A, or when A is already among
		// B's group descendants.
		return ancestor.equals(descendant) || descendant.getDescendants(ObjectType.GROUP, true, false).contains(ancestor);
	}
	
	public void checkForCircularityException(AnGroup ancestor, Collection<AnObject> descendants) {
		AnObject circularDescendant = checkForCircularity(ancestor, descendants);
		if(circularDescendant != null) {
			throw new IllegalArgumentException(circularDescendant + " can't be a descendant of " + ancestor + 
					" since it would cause a circularity.");
		}
	}
	
	/**
	 * Checks among the descendants for a circularity (i.e. one of them is an ancestor)
	 * @param ancestor
	 * @param descendants
	 * @return the possible AnObject in descendants that could cause a circularity
	 */
	public AnObject checkForCircularity(AnGroup ancestor, Collection<AnObject> descendants) {
		// Returns the first group in descendants that would create a cycle under ancestor, or null
		// when there is none. Non-group members are skipped, and a null argument gives null.
		if(ancestor == null || descendants == null) { return null; }
		AnObject circularDescendant = null;
		for(AnObject descendant : descendants) {
			if(!(descendant instanceof AnGroup)) { continue; }
			if(checkForCircularity(ancestor, (AnGroup) descendant)) {
				circularDescendant = descendant;
				break;
			}
		}
		return circularDescendant;
	}

	public AnDynamicGroup getDynamicGroup(Integer id) {
		return dynamicGroups.get(id);
	}
	
	/**
	 * Returns null when the name belongs to a static group or to no group.
	 */
	public AnDynamicGroup getDynamicGroup(String name) {
		AnGroupImpl group = allGroupsByName.get(name);
		if(group instanceof AnDynamicGroup) {
			return (AnDynamicGroup) group;
		}
		return null;
	}
	
	public Collection<? extends AnDynamicGroup> getDynamicGroups() {
		return Collections.unmodifiableCollection(dynamicGroups.values());
	}

	/**
	 * Conditions longer than MAX_CONDITION_LENGTH are rejected before the store is called. After
	 * the store creates the group, its contents are computed and cached under its condition before
	 * the group appears in the indexes. The parent, if given, gets a dynamic proxy.
	 */
	public AnDynamicGroupImpl addDynamicGroup(String name, String alias, ObjectType memberType, String condition, 
			AnGroup parentGroup, String creatorName) {
		
		if(condition.length()>AnDynamicGroup.MAX_CONDITION_LENGTH) { 
			throw new IllegalArgumentException("Condition length " + condition.length() + 
					" longer than maximum of " + AnDynamicGroup.MAX_CONDITION_LENGTH);
		}
		
		AnDynamicGroupImpl newGroup = groupStore.addDynamicGroup(name, alias, memberType, condition, parentGroup, creatorName);
		if(newGroup == null) { return null; }
		
		// update dynamicGroupContents
		getDynamicGroupContents(memberType, condition);
		
		dynamicGroups.put(newGroup.getId(), newGroup);
		allGroupsByID.put(newGroup.getId(), newGroup);
		allGroupsByName.put(newGroup.getName(), newGroup);
		
		if(parentGroup != null) {
			AnObject newGroupProxy = new AnDynamicGroupProxy(newGroup.getId(), parentGroup.getId(), this);
			parentGroup.addChild(newGroupProxy);
		}

		return newGroup;
	}

	/**
	 * An existing dynamic group of the same name is returned. When overwriting is requested, its
	 * alias is updated and its condition and creator are replaced first. An existing static group
	 * of that name gives null. Otherwise a new dynamic group is created from the prototype.
	 */
	public AnDynamicGroupImpl addDynamicGroup(AnDynamicGroup prototype, AnGroup parent, boolean overwriteExisting) {
		AnGroup existingGroup = (AnGroup) this.getGroupByName(prototype.getName());
		if (existingGroup != null) {
			if (existingGroup instanceof AnDynamicGroupImpl) {
				AnDynamicGroupImpl existingDynGroup = (AnDynamicGroupImpl) existingGroup;
				if (overwriteExisting) {
					this.renameGroup(existingGroup, prototype.getName(), prototype.getAlias());
					this.updateDynamicGroup((AnDynamicGroupImpl) existingGroup, prototype.getCondition(), prototype.getCreatorName());
				}
				return existingDynGroup;
			} else {
				return null;
			}
		}
		
		return this.addDynamicGroup(prototype.getName(), prototype.getAlias(), prototype.getMemberType(), 
				prototype.getCondition(), parent, prototype.getCreatorName());
	}
	
	/**
	 * Checks the condition length, then updates the store. Only after the store succeeds is memory
	 * changed: if the condition changed, the old cache entry is dropped and the new condition's
	 * contents are computed. The creator name is set in either case.
	 */
	public boolean updateDynamicGroup(AnDynamicGroup group, String newCondition, String creatorName) {
		
		if(newCondition.length()>AnDynamicGroup.MAX_CONDITION_LENGTH) { 
			throw new IllegalArgumentException("Condition length " + newCondition.length() + 
					" longer than maximum of " + AnDynamicGroup.MAX_CONDITION_LENGTH);
		}
		
		if(groupStore.updateDynamicGroup(group.getId(), newCondition, creatorName)) {
			String prevCondition = group.getCondition();
			if(!Utils.equals(prevCondition, newCondition)) {
				group.setCondition(newCondition);
				this.dynamicGroupContents.remove(prevCondition);
				getDynamicGroupContents(group.getMemberType(), newCondition);
			}
			group.setCreatorName(creatorName);
			return true;
		}
		return false;
	}


	// for now, we can assume different group names don't have the same queries
	// (i.e. only update/delete/add queries, no names)
	// if getting contents because of a change in expression, we need to make sure that old cached group 
	// contents are refreshed when needed
	public Set<AnObject> getDynamicGroupContents(ObjectType memberType, String condition) {
		
		// The cache is keyed only by condition, so dynamic groups with the same condition share
		// one contents set.
		Set<AnObject> contents = dynamicGroupContents.get(condition);
		if(contents == null) {
			
			Set<AnObject> newContents = new ConcurrentSkipListSet<AnObject>();
			
			// Using putIfAbsent to avoid race condition
			contents = dynamicGroupContents.putIfAbsent(condition, newContents);
			// Only the caller whose putIfAbsent returns null fills the new set. Other callers get
			// the same instance, which may still be being filled.
			if(contents == null) {
				// no other thread put in another set in the meantime
				contents = newContents;
				
				try {
					ScriptEngine engine = App.getJSEngine();
					// Top-level objects of the member type are narrowed by getIncludedObjects. The
					// condition is then evaluated over them through the JavaScript engine, using
					// the property keys of that set of objects.
					Collection<AnObject> allObjs = App.getData().getTopLevelObjects(memberType);
					allObjs = DataUtils.getIncludedObjects(allObjs);
					contents.addAll(DataUtils.filterSystems(allObjs, condition, DataUtils.getPropKeys(allObjs), engine));
				} catch (Exception e) {
					logger.warn("Problem getting group contents for condition: " + condition);
					logger.debug("", e);
				}	
			}
		}	
		// Callers get a read-only view of the cached set, so later refreshes show through it.
		return Collections.unmodifiableSet(contents);	
	}


	/**
	 * Dynamic contents are updated first. Then every normal static group and the exclusion group,
	 * but never the root group, have their non-group members replaced with the instances
	 * App.getData() currently holds for the same type and name.
	 */
	public synchronized void refreshContents(SystemsUpdatedEvent ev) { 
		if(logger.isDebugEnabled()) { logger.debug("About to refresh group contents."); }
		refreshDynamicContents(ev);
		// FIXME: shouldn't need to refresh static groups, might cause problems
		Collection<AnGroupImpl> allStaticGroups = new HashSet<AnGroupImpl>(this.normalStaticGroups.values());
		// The exclusion group is added explicitly because it is not in normalStaticGroups.
		allStaticGroups.add((AnGroupImpl) this.getExclusionGroup());
		int rootGroupID = groupStore.getRootGroupID();
	    for (AnGroupImpl staticGroup : allStaticGroups) {
	    	// Don't update the RootGroup
	    	if(staticGroup.getId() == rootGroupID) { continue; }
	    	Collection<AnObject> nonGroupChildren = staticGroup.getDescendants(staticGroup.getMemberType(), false, false);
	    	Collection<AnObject> freshChildren = new ArrayList<AnObject>(nonGroupChildren.size());
	    	for (AnObject child : nonGroupChildren) {
	    		AnObject obj = App.getData().getObject(child.getType(),child.getName());
	    		freshChildren.add(obj);
	    	}
	    	// FIXME: have this method return the number removed, allowing us to add this up and log it (only if greater than zero)
	    	staticGroup.refreshNonGroupChildren(freshChildren);
	    }
	    
		if(logger.isDebugEnabled()) { logger.debug("Finished refreshing group contents."); }
	}
	
	/**
	 * For each cached condition: removed systems are dropped, added systems that match are added,
	 * and updated systems are evaluated again. Updated matches are added and non-matches removed.
	 * For example, if a condition matches x and the update holds {x, y}, x is kept or added and y
	 * is removed. Property keys are computed once per added or updated type.
	 */
	private void refreshDynamicContents(SystemsUpdatedEvent ev) {
		ScriptEngine engine = App.getJSEngine();
		SetMultimap<ObjectType,AnObject> removedMap = ev.getSystemsRemoved();
		SetMultimap<ObjectType,AnObject> addedMap = ev.getSystemsAdded();
		SetMultimap<ObjectType,AnObject> updatedMap = ev.getSystemsUpdated();
		Map<ObjectType,Set<String>> propKeysByType = new HashMap<ObjectType,Set<String>>();
		Collection<ObjectType> addedAndUpdatedTypes = new HashSet<ObjectType>(addedMap.keySet());
		addedAndUpdatedTypes.addAll(updatedMap.keySet());
		// Property keys come from all current top-level objects of the type, not only the changed
		// ones.
		for(ObjectType type : addedAndUpdatedTypes) {
			propKeysByType.put(type,DataUtils.getPropKeys(App.getData().getTopLevelObjects(type)));
		}
		for (Entry<String, Set<AnObject>> entry : dynamicGroupContents.entrySet()) {
			String condition = entry.getKey();
			Set<AnObject> groupContents = entry.getValue();
			groupContents.removeAll(removedMap.values());
			// setting memberType roughly implies should only process systems of this type, whether in folder or not...
			for(Entry<ObjectType, Collection<AnObject>> addedEntry : addedMap.asMap().entrySet()) {
				try {
					Collection<AnObject> included = DataUtils.getIncludedObjects(addedEntry.getValue());
					if (!included.isEmpty()) {
						groupContents.addAll(DataUtils.filterSystems(included, condition, propKeysByType.get(addedEntry.getKey()), engine));	
					}
				} catch (Exception e) {
					logger.warn("Problems filtering added systems with condition: " + condition);
					logger.debug("", e);
				}
			}
			for(Entry<ObjectType,Collection<AnObject>> updatedEntry : updatedMap.asMap().entrySet()) {
				try {
					Collection<AnObject> updatedToInclude = DataUtils.filterSystems(
							DataUtils.getIncludedObjects(updatedEntry.getValue()), 
							condition, 
							propKeysByType.get(updatedEntry.getKey()), 
							engine);
					groupContents.addAll(updatedToInclude);
					// The removal set starts from all updated objects, not just those kept by
					// getIncludedObjects. Updated objects that getIncludedObjects leaves out are
					// therefore removed as well.
					Collection<AnObject> updatedToRemove = new HashSet<AnObject>(updatedEntry.getValue());
					updatedToRemove.removeAll(updatedToInclude);
					groupContents.removeAll(updatedToRemove);
				} catch (Exception e) {
					logger.warn("Problems filtering updated systems with condition: " + condition);
					logger.debug("", e);
				}
			}
		}
	}

	/**
	 * Renames a group and updates what refers to it. First, views that mention the old name are
	 * scanned. A GROUP pick-list property has the group renamed in its enum, and the view is
	 * recorded if that changed anything. A single GROUP value is recorded when it equals the
	 * group. Then the group itself is renamed, each recorded view is saved, and every global enum
	 * that contained the old name is rewritten and saved. The old name and alias are captured
	 * before renameGroup changes the group.
	 */
	public void updateGroupReferences(final AnGroup group, final String newName, final String newAlias) {
		final String oldName = group.getName();
		final String oldAlias = group.getAlias();
        final Collection<ViewInfo> updatedViewInfos = new HashSet<ViewInfo>();
		// Handler replacing old group-names with new ones
		UIUtils.PropertyHandler groupHandler = new UIUtils.PropertyHandler() {
			@Override
			public void handle(ViewCategory vc, ViewInfo v, List<Function> funcPath, PropertyDef pd) {
				// type = 12 should only represent group-type objects
				if (pd.getType() == PropertyDef.GROUP) {
					// FIXME: also need to handle groups like All{*}, entered as a property manually...
					if (pd.getMode() == PropertyMode.PICK_LIST) {
						boolean updated = renameGroupInEnum(oldName, newName, oldAlias, newAlias, (PropEnum) pd.getPropertyValue());
						if(updated) {
							updatedViewInfos.add(v);
						}
					} 
					else if (group.equals(pd.getPropertyValue())) {
						updatedViewInfos.add(v);
					}
				}
			}
		};
		List<ViewCategory> categories = App.getViews().findCatsAndViewsContaining("group", "", oldName, true);
		// The handler runs before renameGroup, so enum values are still compared against the old
		// name.
		UIUtils.processAllProperties(categories, groupHandler);
		// first update group name, which makes a separate database call. Will need to see how this 
		// will effect performance if group names being swapped
		// FIXME: one option is to just delete the old group relationships since we no longer allow multiple 
		// 	(could delete allGroupsWithName in Enum, though shouldn't be many in...). Though 
		//	would need to decide whether to propagate the delete to groups' children. If so, get allGroupsWithName and 
		//	delete when updating name, but don't add these in the group associations (these are kept in propEnum).
		//	This could be more efficient. 
		renameGroup(group, newName, newAlias);
        for(ViewInfo vi : updatedViewInfos) {
        	// we're probably only changing the props in the viewinfo, but just in case...
        	App.getViews().updateView(vi);
        }
        // need to rename groups in enum separately. FIXME: should delete only allGroupsWithName, then and add old
        for(PropEnum pe : PropertyDef.getEnums()) {
        	if (renameGroupInEnum(oldName, newName, oldAlias, newAlias, pe)) {
        		App.getConfig().updateEnum(pe);
        	}
        }
	}
	
	/**
	 * Rewrites the first enum entry whose value prints as the old name; later matches are left
	 * alone. The value object is kept and only its display key may change. The key is replaced
	 * only when it showed the old alias, or the old name when there was no alias. For example,
	 * with old name "web", old alias "Web Tier", new name "web2" and no new alias, the key "Web
	 * Tier" becomes "web2", while a key "custom" would stay. LinkedHashMap keeps the entries'
	 * original order.
	 */
	private boolean renameGroupInEnum(String oldName, String newName, String oldAlias, String newAlias, PropEnum pe) {
		if (pe != null && pe.getType() == PropertyDef.GROUP) {
			boolean renamed = false;
			Map<String, Object> enumValues = pe.getValues();
			Map<String,Object> newValues = new LinkedHashMap<String,Object>();
			for (Entry<String,Object> entry : enumValues.entrySet()) {									
				if (!renamed && entry.getValue().toString().equals(oldName)) {
					renamed = true;
					String display = entry.getKey();
					boolean wasUsingAlias = (oldAlias == null && display.equals(oldName)) || (oldAlias != null && display.equals(oldAlias));
					if(wasUsingAlias) {
						newValues.put(newAlias != null ? newAlias : newName, entry.getValue());
					} else {
						newValues.put(display, entry.getValue());						
					}
				} else {
					newValues.put(entry.getKey(), entry.getValue());
				}
			}
			if (renamed) { 
				pe.setAll(newValues);
			}
			return renamed;
		}
		return false;
	}

	public Collection<PropertyDef> getAllPropertyPrefs() {
		// Returns the map's live values view, so later definition changes show through it.
		return nameToPropDef.values();
	}

	// Return the value of the property for this group
	public Object getPropertyValue(AnGroup group, String propName) {
		if (groupPropertyStore == null) {
			return null;
		}
		GroupPropertyDefRecord propertyDefRecord = getGroupPropertyDefRecord(propName);
		if(propertyDefRecord == null) {
			logger.warn("Property '" + propName + "' not found.");
			return null;
		}

		int propType = PropertyDef.getType(propertyDefRecord.getType());
		GroupPropertyRecord propRecord = groupPropertyStore.getSinglePropRecord(group.getId(), propertyDefRecord.getId());
		String valStr = propRecord == null ? propertyDefRecord.getDefaultValue() : propRecord.getPropertyValue();
		return PropertyUtils.toObject(propName, propType, valStr, false);
	}
	
	public void checkForDuplicatePropertyName(String propName) {
		if (nameToPropDef.containsKey(propName)) {
			throw new IllegalArgumentException("A property of that name already exists");
		}
	}

	/**
	 * A null default is stored as an empty string. The ID is read after addDef, so the map key is
	 * whatever ID the record holds once the store has handled it.
	 */
	public void addProperty(PropertyDef prop) {
		if (groupPropertyStore == null) {
			return;
		}
		// blob default value from object to string
		String def = prop.getDefaultValue() == null ? "" : prop.getDefaultValue().toString();
		GroupPropertyDefRecord r = new GroupPropertyDefRecord(prop.getName(), PropertyDef.getString(prop.getType()), def);
		groupPropertyStore.addDef(r);
		idToPropDefRecord.put(r.getId(), r);
		nameToPropDef.put(prop.getName(), prop);
	}

	/**
	 * The stored default is converted so it can be compared with the new value. With no existing
	 * record, a value equal to the default is not written; for example, setting 0 where the
	 * default is 0 stores nothing. With a record, the store is updated only when the converted
	 * stored value differs. Resetting a value to its default therefore updates the record rather
	 * than deleting it. Values are stored using toString.
	 */
	public synchronized void setProperty(AnGroup group, String propName, Object propValue) {
		if (groupPropertyStore == null) {
			return;
		}
		Integer groupID = group.getId();
		GroupPropertyDefRecord propertyDefRecord = getGroupPropertyDefRecord(propName);
		Integer propDefID = propertyDefRecord.getId();
		int propType = PropertyDef.getType(propertyDefRecord.getType());
		
		GroupPropertyRecord propRecord = groupPropertyStore.getSinglePropRecord(groupID, propDefID);
		Object defaultVal = PropertyUtils.toObject(propName, propType, propertyDefRecord.getDefaultValue(), false);
		if (propRecord == null) {
			// because we add non-empty properties which might be being reset to the default, 
			// property not required to be stored in db
			if (!propValue.equals(defaultVal)) {
				GroupPropertyRecord gpr = new GroupPropertyRecord(groupID, propDefID, propValue.toString());
				groupPropertyStore.addProperty(gpr);
			}
		} else {
			Object prop = PropertyUtils.toObject(propName, propType, propRecord.getPropertyValue(), false);
			if (!prop.equals(propValue)) {
				groupPropertyStore.updatePropValue(groupID, propDefID, propValue.toString());
			}
		}
	}
	
	/**
	 * Deletes the value records of the given groups for this property; the definition itself
	 * stays.
	 */
	public synchronized void removeProperty(Collection<? extends AnGroup> groups, String propName) {
		if (groupPropertyStore == null) {
			return;
		}
		Integer defID = getGroupPropertyDefID(propName);
		for (AnGroup g : groups) {
			groupPropertyStore.removePropertyByID(g.getId(), defID);
		}
	}

	public synchronized void removeProperty(PropertyDef pd) {
		if (groupPropertyStore == null) {
			return;
		}
		// The name entry is removed first, but the record lookup that follows scans
		// idToPropDefRecord, which still holds the record at that point.
		nameToPropDef.remove(pd.getName());
		GroupPropertyDefRecord r = this.getGroupPropertyDefRecord(pd.getName());
		if (r != null) {
			groupPropertyStore.removeDef(r);
			idToPropDefRecord.remove(r.getId());
		}
	}

	/**
	 * Updates the PropertyDef object, the cached record and the store. Existing value records are
	 * not touched. Groups without a record report the new default afterwards, because
	 * getProperties falls back to the cached record's default string.
	 */
	public void updateDefaultValue(PropertyDef pd, Object newDefault) {
		if (groupPropertyStore == null) {
			return;
		}
		pd.setDefaultValue(newDefault);
		GroupPropertyDefRecord r = this.getGroupPropertyDefRecord(pd.getName()); 
		r.setDefaultValue(newDefault.toString());
		groupPropertyStore.updateDefaultValue(r.getId(), newDefault.toString());
	}

	/**
	 * Linear scan that returns the ID of the first record with this name, or null if none matches.
	 */
	private Integer getGroupPropertyDefID(String def) {
		for (Entry<Integer,GroupPropertyDefRecord> entry : idToPropDefRecord.entrySet()) {
			if (def.equals(entry.getValue().getName())) {
				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * Same linear scan as getGroupPropertyDefID, but returns the record itself, or null if none
	 * matches.
	 */
	private GroupPropertyDefRecord getGroupPropertyDefRecord(String def) {
		for (GroupPropertyDefRecord testRecord : idToPropDefRecord.values()) {
			if (def.equals(testRecord.getName())) {
				return testRecord;
			}
		}
		return null;
	}
	
	/**
	 * Removes the listener added in loadGroups, so later SystemsUpdatedEvents no longer refresh
	 * group contents.
	 */
	public void shutdown() {
		Events.removeEventListener(SystemsUpdatedEvent.class, observer);
	}
	

}
