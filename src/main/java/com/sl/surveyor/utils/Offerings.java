package com.sl.surveyor.utils;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.data.source.SqlDatasource;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.group.Groups;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Imports the offering catalog into static groups under the "Services" group, keeping existing
 * groups in step by name. importOfferingsOld builds a nested tree of groups and systems linked by
 * parent_id; importOfferings builds one level of user services, each holding its active systems.
 * The retrieve* methods fill the TableData fields and column indexes that every later step reads,
 * so they must run first.
 */
public class Offerings
{
  private static final Logger logger = Logger.getLogger(Offerings.class);

  // All of the Offering data is hard-coded to "/offering_catalog".
  private static final String TOP_LEVEL_GROUP_NAME = "Services";
  public static final String IMPORT_OFFERINGS = "import-offerings";

  /**
   * Values of the "type" column. Validation rejects any row whose type is neither of these, so
   * later code treats anything that is not GROUP_TYPE as a system.
   */
  private static final int GROUP_TYPE = 1;
  private static final int SYSTEM_TYPE = 5;
  /**
   * A status of 0 marks an inactive system. An inactive system may lack a valid parent and is
   * never added to a group.
   */
  private static final int INACTIVE_OFFERING = 0;

  private static final String OFFERING_OBJECT_PATH = "/offering_catalog";
  private static final String OFFERING_OBJECT_NAME = "catalog";

  private static final String OFFERING_METRIC_PATH = "/Offerings";

  private static final String OFFERING_TABLE_LABEL = "label";
  private static final String OFFERING_TABLE_NAME = "name";
  private static final String OFFERING_TABLE_TYPE = "type";
  private static final String OFFERING_TABLE_STATUS = "status";
  private static final String OFFERING_TABLE_ID = "id";
  private static final String OFFERING_TABLE_PAR_ID = "parent_id";
  private static final String DYNAMIC_OFFERINGS = "Dynamic Offerings";

  /**
   * Set only by retrieveOfferingData. It is read by validation, hierarchy building and population,
   * all of which expect it to be non-null.
   */
  private TableData offeringData;

  /**
   * Column positions in offeringData, looked up by column name after a successful retrieval. All
   * cell reads use these instead of fixed positions.
   */
  private int label_index;
  private int name_index;
  private int type_index;
  private int status_index;
  private int id_index;
  private int parent_id_index;

  private static final int INACTIVE_SYSTEM_OFFERING = 0;

  private static final String USER_SERVICE_OFFERING_LABEL = "label";

  private static final String USER_SERVICE_ID = "id";

  private static final String USER_SYSTEM_OFFERING_LABEL = "label";
  private static final String USER_SYSTEM_STATUS = "status";
  private static final String USER_SYSTEM_PARENT_ID = "parent_id";

  /**
   * Two tables filled by retrieveUserOfferingData: service rows (label, id) and system rows
   * (label, status, parent_id), where parent_id points at a service id.
   */
  private TableData serviceOfferingData;
  private TableData systemOfferingData;

  private int service_label_index;
  private int service_id_index;

  private int system_label_index;
  private int system_status_index;
  private int system_parent_id_index;

  private void logTableDataOfferings()
  {
    logger.debug("********** Offering TableData Response **********");

    logger.debug("Row Count = " + offeringData.getRowCount());

    StringBuilder rowOutput = new StringBuilder();

    int columnCount = offeringData.getColumnCount();

    for (int colIndex = 0; (colIndex < columnCount); colIndex++)
    {
      rowOutput.append("| " + offeringData.getColumnName(colIndex) + " ");
    }
    logger.debug(rowOutput.toString());

    int rowCount = offeringData.getRowCount();
    for (int rowIndex = 0; (rowIndex < rowCount); rowIndex++)
    {
      rowOutput.setLength(0);
      for (int colIndex = 0; (colIndex < columnCount); colIndex++)
      {
        Object cell = offeringData.getCell(rowIndex, colIndex);
        if (null == cell)
        {
          rowOutput.append("| <null> ");
        } else
        {
          rowOutput.append("| " + cell.toString() + " ");
        }
      }
      logger.debug(rowOutput.toString());
    }
    logger.debug("");
  }

  /**
   * The count logged is the number of active child rows, groups and systems together, not just the
   * nested OfferingGroups visited below.
   */
  private void logOfferingGroup(String fullPathName, OfferingGroup offering, StringBuilder builder)
  {
    builder.setLength(0);
    builder.append(fullPathName + " (Child Count: " + offering.getChildRowIndexes().size() + ")");
    logger.debug(builder.toString());

    for (OfferingGroup child : offering.getChildren())
    {
      String fullChildPathName = fullPathName + "/" + child.getName();
      logOfferingGroup(fullChildPathName, child, builder);
    }
  }

  private void logOfferingGroupHierarchy(List<OfferingGroup> topLevelOfferingGroups)
  {
    logger.debug("*********** Offering Group Hierarchy ************");

    logger.debug("Top-Level OfferingGroup Count = " + topLevelOfferingGroups.size());

    String rootPathName = "/";
    if (!TOP_LEVEL_GROUP_NAME.isEmpty())
    {
      rootPathName = rootPathName + TOP_LEVEL_GROUP_NAME + "/";
    }

    StringBuilder builder = new StringBuilder();
    for (OfferingGroup offering : topLevelOfferingGroups)
    {
      String fullPathName = rootPathName + offering.getName();
      logOfferingGroup(fullPathName, offering, builder);
    }

    logger.debug("");
  }

  /**
   * Prints this group's path and recurses into its static child groups. The builder is cleared,
   * but the path goes straight to the logger.
   */
  private void logStaticGroup(String fullPathName, AnGroup group, StringBuilder builder)
  {
    builder.setLength(0);

    logger.debug(fullPathName);

    Collection<AnObject> childGroups = group.getDescendants(ObjectType.GROUP, false, true);
    if ((null == childGroups) || (childGroups.isEmpty()))
    {
      return;
    }

    for (AnObject child : childGroups)
    {
      AnGroup childGroup = (AnGroup) child;

      // The Groups class will return Dynamic and Static groups, but we only want Static ones
      // There's also one called "Dynamic Offerings" in the Services hierarchy that we don't want either
      if ((App.getGroups().getStaticGroup(childGroup.getId()) == null) || (childGroup.getName().equalsIgnoreCase(DYNAMIC_OFFERINGS)))
      {
        continue;
      }

      String fullChildPathName = fullPathName + "/" + childGroup.getName();
      logStaticGroup(fullChildPathName, childGroup, builder);
    }
  }

  private void logStaticGroupHierarchy(AnGroup rootGroup)
  {
    logger.debug("*********** Existing Static Group Hierarchy ************");

    String rootPathName = "/";
    if (!TOP_LEVEL_GROUP_NAME.isEmpty())
    {
      rootPathName = rootPathName + TOP_LEVEL_GROUP_NAME + "/";
    }

    Collection<AnObject> topLevelGroups = rootGroup.getDescendants(ObjectType.GROUP, false, true);
    if ((null != topLevelGroups) && (!topLevelGroups.isEmpty()))
    {
      StringBuilder builder = new StringBuilder();
      for (AnObject object : topLevelGroups)
      {
        AnGroup group = (AnGroup) object;

        // The Groups class will return Dynamic and Static groups, but we only want Static ones
        // There's also one called "Dynamic Offerings" in the Services hierarchy that we don't want either
        if ((App.getGroups().getStaticGroup(group.getId()) == null) || (group.getName().equalsIgnoreCase(DYNAMIC_OFFERINGS)))
        {
          continue;
        }

        String fullPathName = rootPathName + group.getName();
        logStaticGroup(fullPathName, group, builder);
      }
    }

    logger.debug("");
  }

  /**
   * Turns a slash path into a chain of ObjectTypes under a synthetic "ROOT" and returns the
   * deepest one. For example, "/a/b" gives b -> a -> ROOT, and "/offering_catalog" gives
   * offering_catalog -> ROOT. A leading slash is dropped so split does not yield an empty first
   * part.
   */
  private ObjectType buildObjectType(String path)
  {
    if (path.startsWith("/"))
    {
      path = path.substring(1);
    }

    String[] parts = path.split("/");
    ObjectType ret = new ObjectType("ROOT", null);
    for (int i = 0; i < parts.length; i++)
      ret = new ObjectType(parts[i], ret);
    return ret;
  }

  /**
   * Fetches the whole offering table through the "/Offerings" metric over the all-data interval.
   * It returns false on a missing metric, a null or non-table response, or an interrupt; in those
   * cases offeringData and the column indexes are left untouched.
   */
  private boolean retrieveOfferingData()
  {
    // Build the catalog object
    ObjectType objectType = buildObjectType(OFFERING_OBJECT_PATH);
    AnObject object = new AnObject(OFFERING_OBJECT_NAME, objectType);

    boolean status = false;

    // Retrieve the Metric
    String metricPath = OFFERING_METRIC_PATH;
    Metric metric = App.getData().getMetrics(objectType).getByPath(metricPath);
    if (metric == null)
    {
      logger.error("Unable to retrieve the offerings metric : " + metricPath);
    } else
    {
      // Retrieve the Interval
      IntervalDefinition allDataIntervalDef = App.getIntervals().getAllDataInterval();
      Interval ivl = allDataIntervalDef.buildInterval(null);

      // Retrieve the Table data
      Map<String, Object> props = new HashMap<>();
      try
      {
        Data response = App.getData().getData(object, ivl, metric, props);
        if ((null == response) || (!(response instanceof TableData)))
        {
          logger.error("Null or invalid data type returned for metric : " + metricPath);
        } else
        {
          offeringData = (TableData) response;
          status = true;
        }
      } catch (InterruptedException ie)
      {
        logger.error("Exception caught retrieving offerings metric data : " + metricPath + " : " + ie.getMessage());
      }
    }

    // Column indexes are only available when the data was retrieved
    if (status)
    {
      label_index = offeringData.getColumnNum(OFFERING_TABLE_LABEL);
      name_index = offeringData.getColumnNum(OFFERING_TABLE_NAME);
      type_index = offeringData.getColumnNum(OFFERING_TABLE_TYPE);
      status_index = offeringData.getColumnNum(OFFERING_TABLE_STATUS);
      id_index = offeringData.getColumnNum(OFFERING_TABLE_ID);
      parent_id_index = offeringData.getColumnNum(OFFERING_TABLE_PAR_ID);
    }

    return status;
  }

  /**
   * Runs before any group is changed, so a bad catalog aborts the import with nothing modified. An
   * empty table is refused rather than treated as "remove everything".
   */
  private boolean validateOfferingData()
  {
    // Do a validation pass over the offerings to make sure they are valid
    int rowCount = offeringData.getRowCount();

    if (rowCount <= 0)
    {
      logger.warn("Unable to import offerings: No offerings were retrieved from the database.");
      return false;
    }

    String name;
    Integer type;
    Integer status;
    Integer parent_id;

    // Group names and IDs must be unique
    Set<String> groupNames = new HashSet<>();
    Set<Integer> groupIDs = new HashSet<>();
    for (int rowIndex = 0; (rowIndex < rowCount); rowIndex++)
    {
      // The type cell is unboxed in the comparison below, so a null type throws
      // NullPointerException rather than being reported as an invalid type.
      type = (Integer)offeringData.getCell(rowIndex, type_index);
      
      if ((type == GROUP_TYPE) || (type == SYSTEM_TYPE))
      {
        // Do nothing
      } else
      {
        name = (String) offeringData.getCell(rowIndex, name_index);
        logger.error("Unable to import offerings: Offering \"" + name + "\" has an invalid type: " + type);
        return false;
      }
      
      if (type == GROUP_TYPE)
      {
        name = (String)offeringData.getCell(rowIndex, name_index);
        // Group names must be unique because the rest of the import finds groups by name alone.
        // The name "Services" is refused because it would collide with the root group; this check
        // is case-sensitive here.
        if (groupNames.contains(name))
        {
          logger.error("Unable to import offerings: Duplicate Group Name encountered in offerings: \"" + name + "\"");
          return false;
        } else if (TOP_LEVEL_GROUP_NAME.equals(name))
        {
          logger.error("Unable to import offerings: An offering group name of \"" + name + "\" is not allowed.");
          return false;
        } else
        {
          groupNames.add(name);
          // Only group ids are collected, because only groups may be parents. Duplicate ids are
          // not detected; the set simply keeps one.
          groupIDs.add((Integer)offeringData.getCell(rowIndex, id_index));
        }
      }
    }

    // Make sure all systems' parents are valid
    for (int rowIndex = 0; (rowIndex < rowCount); rowIndex++)
    {
      type = (Integer)offeringData.getCell(rowIndex, type_index);
      parent_id = (Integer)offeringData.getCell(rowIndex, parent_id_index);

      // A system must point at a known group id. The only exception is a system with a non-null
      // status of 0. A null status counts as active here, so an orphan with a null status fails
      // validation.
      if (type == SYSTEM_TYPE)
      {
        // Really only care about a system with no parent if the system is active
        if ((null == parent_id) || (!groupIDs.contains(parent_id)))
        {
          status = (Integer)offeringData.getCell(rowIndex, status_index);
          if ((null != status) && (status == INACTIVE_OFFERING))
          {
            continue;
          }

          name = (String)offeringData.getCell(rowIndex, name_index);
          logger.error("Unable to import offerings: System offering \"" + name + "\" does not have a valid parent.");
          return false;
        }
      } else if (null != parent_id)
      {
        // A Group with no parent is the top-level offering
        // All other real groups must be valid
        if (!groupIDs.contains(parent_id))
        {
          name = (String)offeringData.getCell(rowIndex, name_index);
          logger.error("Unable to import offerings: Group offering \"" + name + "\" does not have a valid parent.");
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Builds OfferingGroups from the rows and returns only the top-level ones (null parent_id), with
   * children linked beneath them. Rows may come in any order: a parent seen first only as a
   * parent_id gets a placeholder, which is filled in when its own row arrives.
   */
  private List<OfferingGroup> createTopLevelOfferingGroups()
  {
    List<OfferingGroup> topLevelOfferingGroups = new ArrayList<>();
    Map<Integer, OfferingGroup> idToOfferingGroupMap = new HashMap<>();

    int rowCount = offeringData.getRowCount();
    for (int rowIndex = 0; (rowIndex < rowCount); rowIndex++)
    {
      // Fill in the Data for this group
      // Note that the data for a specific OfferingGroup may be set/reset multiple times
      Integer type = (Integer) offeringData.getCell(rowIndex, type_index);
      Integer parent_id = (Integer) offeringData.getCell(rowIndex, parent_id_index);

      OfferingGroup offering = null;
      if (type == GROUP_TYPE)
      {
        Integer id = (Integer) offeringData.getCell(rowIndex, id_index);
        String name = (String) offeringData.getCell(rowIndex, name_index);

        // An existing entry here is a placeholder made for an earlier child row, so its parent and
        // name are overwritten with this row's values.
        offering = idToOfferingGroupMap.get(id);
        if (null == offering)
        {
          // Create a new OfferingGroup and store it in the map
          offering = new OfferingGroup(id, parent_id, name);
          idToOfferingGroupMap.put(id, offering);
        } else
        {
          // Set the parent and name of the OfferingGroup
          offering.setParentID(parent_id);
          offering.setName(name);
        }

        // Top-level groups are added only from their own row, so a placeholder whose row never
        // appears is not returned.
        if (null == parent_id)
        {
          // This is a top-level offering: add it to the list
          topLevelOfferingGroups.add(offering);
        }
      }

      // If the offering has a parent, make sure all of the links are in place
      if (null != parent_id)
      {
        // Inactive System offerings are not added as children
        boolean activeOffering = true;
        if (type == SYSTEM_TYPE)
        {
          Integer status = (Integer) offeringData.getCell(rowIndex, status_index);
          // Unlike validation, a null status counts as inactive here, so such systems pass
          // validation only if they have a valid parent, and then they are still skipped.
          if ((null == status) || (status == INACTIVE_OFFERING))
          {
            activeOffering = false;
          }
        }

        if (activeOffering)
        {
          OfferingGroup parentOffering = idToOfferingGroupMap.get(parent_id);
          if (null == parentOffering)
          {
            // Create a new OfferingGroup that has only the parent ID set
            parentOffering = new OfferingGroup(parent_id);
            // The placeholder is put in the map so the parent's own row and any siblings find the
            // same object.
            idToOfferingGroupMap.put(parent_id, parentOffering);
          }

          // Record this row as a child of the parent
          parentOffering.addChildRowIndex(rowIndex);

          // Only need to set parent/child links if this is a real OfferingGroup
          if (null != offering)
          {
            // Systems have no OfferingGroup (offering stays null). They are reachable only through
            // the parent's child row indexes, which populateStaticGroup and getChildSystems
            // resolve later.
            offering.setParent(parentOffering);
            parentOffering.add(offering);
          }
        }
      }
    }

    return topLevelOfferingGroups;
  }

  private Set<String> getTopLevelOfferingGroupNames(List<OfferingGroup> topLevelOfferingGroups)
  {
    // TreeSet gives sorted, de-duplicated names for the comparison and the debug log.
    Set<String> topLevelOfferingGroupNames = new TreeSet<>();

    for (OfferingGroup offering : topLevelOfferingGroups)
    {
      topLevelOfferingGroupNames.add(offering.getName());
    }

    return topLevelOfferingGroupNames;
  }

  /**
   * Collects the names of the root's static child groups, skipping dynamic groups and any group
   * named "Dynamic Offerings" in any case, so those are never marked for removal.
   */
  private Set<String> getTopLevelStaticGroupNames(AnGroup rootGroup)
  {
    Set<String> topLevelStaticGroupNames = new TreeSet<>();

    Collection<AnObject> topLevelGroups = rootGroup.getDescendants(ObjectType.GROUP, false, true);
    if ((null == topLevelGroups) || (topLevelGroups.isEmpty()))
    {
      return topLevelStaticGroupNames;
    }

    for (AnObject object : topLevelGroups)
    {
      AnGroup group = (AnGroup) object;

      // The Groups class will return Dynamic and Static groups, but we only want Static ones
      // There's also one called "Dynamic Offerings" in the Services hierarchy that we don't want either
      if ((App.getGroups().getStaticGroup(group.getId()) == null) || (group.getName().equalsIgnoreCase(DYNAMIC_OFFERINGS)))
      {
        continue;
      }

      topLevelStaticGroupNames.add(group.getName());
    }

    return topLevelStaticGroupNames;
  }

  private void deleteTopLevelStaticGroups(List<String> groupNamesToRemove)
  {
    for (String groupName : groupNamesToRemove)
    {
      // The lookup is by name across all groups, not only under the root. This relies on names
      // being unique.
      AnGroup group = (AnGroup) App.getGroups().getGroupByName(groupName);
      deleteGroupHierarchy(group);
    }
  }

  /**
   * Creates static groups for the whole subtree below parentOffering and appends each created one
   * to offerings for later population. Groups are created with a null parent; they become members
   * of their parent only when populateStaticGroup lists them among the parent's children.
   */
  private void createOfferingChildrenStaticGroups(OfferingGroup parentOffering, List<OfferingGroup> offerings)
  {
    List<OfferingGroup> children = parentOffering.getChildren();
    for (OfferingGroup childOffering : children)
    {
      // If creation fails, that branch is skipped entirely, so no grandchildren are created under
      // a missing group.
      AnGroup childGroup = createOfferingStaticGroup(null, childOffering);
      if (null != childGroup)
      {
        // Only create populate static group children if this child static group was actually created
        offerings.add(childOffering);
  
        // Recursively create sub-groups for children of children
        createOfferingChildrenStaticGroups(childOffering, offerings);
      }
    }
  }

  /**
   * Replaces the group's members with the groups and systems named by the offering's child rows.
   * Child groups are found by name and systems by label; a name that resolves to nothing is
   * dropped without any log.
   */
  private void populateStaticGroup(AnGroup group, OfferingGroup offering)
  {
    // Convert the OfferingGroup to a real list of static group children
    Groups groups = App.getGroups();
    // A TreeSet keeps the member set ordered and drops any objects that compare as equal.
    Collection<AnObject> realChildren = new TreeSet<>();
    for (Integer offeringRowIndex : offering.getChildRowIndexes())
    {
      AnObject realChild = null;
      Integer type = (Integer) offeringData.getCell(offeringRowIndex, type_index);
      if (type == GROUP_TYPE)
      {
        // This is an offering group: Get the group with the associated name
        String name = (String) offeringData.getCell(offeringRowIndex, name_index);
        realChild = groups.getGroupByName(name);
      } else
      {
        // This is a system: Get the system with the associated label
        String label = (String) offeringData.getCell(offeringRowIndex, label_index);
        realChild = App.getData().getObject(ObjectType.SYSTEM, label);
      }

      if (null != realChild)
      {
        realChildren.add(realChild);
      }
    }

    // If nothing resolves, the update is skipped and the group keeps its current members. A newly
    // created group therefore stays empty.
    if (!realChildren.isEmpty())
    {
      groups.updateStaticGroup(group, realChildren);
    }
  }

  /**
   * Creation runs in two passes because populateStaticGroup finds child groups by name. If a
   * parent were populated before its children existed, those children would resolve to null and be
   * left out.
   */
  private void addTopLevelStaticGroups(AnGroup rootGroup, List<OfferingGroup> topLevelOfferingGroups, List<String> groupNamesToAdd)
  {
    List<OfferingGroup> offerings = new ArrayList<>();

    // Create all sub-groups first, then populate them
    // This is necessary so that sub-groups exist before they're referenced
    // Note that this is done recursively

    // Create the top-level static groups that are to be added
    for (OfferingGroup offering : topLevelOfferingGroups)
    {
      // Only top-level offerings chosen for addition are created here. Existing ones are handled
      // by updateTopLevelStaticGroups.
      if (!groupNamesToAdd.contains(offering.getName()))
      {
        continue;
      }

      AnGroup group = createOfferingStaticGroup(rootGroup, offering);
      if (null != group)
      {
        // Only create populate static group children if this static group was actually created
        // This prevents us from trying to create children of non-existent groups, which would likely not behave well
        offerings.add(offering);
  
        // Recursively create sub-groups
        createOfferingChildrenStaticGroups(offering, offerings);
      }
    }

    // Each created offering holds its new group through setAnGroup. Offerings whose creation
    // failed were never added to the list.
    for (OfferingGroup offering : offerings)
    {
      AnGroup group = offering.getAnGroup();
      if (null != group)
      {
        populateStaticGroup(group, offering);
      }
    }
  }

  /**
   * Resolves only the system child rows to system objects by label. Group rows and unknown labels
   * are ignored.
   */
  private Collection<AnObject> getChildSystems(OfferingGroup offering)
  {
    Collection<AnObject> childSystems = new TreeSet<>();

    for (Integer offeringRowIndex : offering.getChildRowIndexes())
    {
      AnObject nextSystem = null;
      Integer type = (Integer) offeringData.getCell(offeringRowIndex, type_index);
      if (type == SYSTEM_TYPE)
      {
        // Try to find this System
        String label = (String) offeringData.getCell(offeringRowIndex, label_index);
        nextSystem = App.getData().getObject(ObjectType.SYSTEM, label);
      }

      if (null != nextSystem)
      {
        childSystems.add(nextSystem);
      }
    }

    return childSystems;
  }

  /**
   * Finds existing groups whose name matches no offering. Matching is exact and case-sensitive,
   * and it compares every group with every offering.
   */
  private Collection<AnObject> getGroupsToRemove(List<OfferingGroup> offerings, Collection<AnObject> groups)
  {
    Collection<AnObject> groupsToRemove = new ArrayList<>();

    for (AnObject group : groups)
    {
      boolean found = false;
      for (OfferingGroup offering : offerings)
      {
        if (group.getName().equals(offering.getName()))
        {
          found = true;
          break;
        }
      }

      if (!found)
      {
        groupsToRemove.add(group);
      }
    }

    return groupsToRemove;
  }

  /**
   * The reverse of getGroupsToRemove: offerings with no same-named group, which will be created.
   */
  private Collection<OfferingGroup> getOfferingsToAdd(List<OfferingGroup> offerings, Collection<AnObject> groups)
  {
    Collection<OfferingGroup> offeringsToAdd = new ArrayList<>();

    for (OfferingGroup offering : offerings)
    {
      boolean found = false;
      for (AnObject group : groups)
      {
        if (offering.getName().equals(group.getName()))
        {
          found = true;
          break;
        }
      }

      if (!found)
      {
        offeringsToAdd.add(offering);
      }
    }

    return offeringsToAdd;
  }

  /**
   * Existing groups that have a same-named offering. These are kept and updated in place.
   */
  private Collection<AnObject> getGroupsThatMatch(List<OfferingGroup> offerings, Collection<AnObject> groups)
  {
    Collection<AnObject> groupsToUpdate = new ArrayList<>();

    for (AnObject group : groups)
    {
      boolean found = false;
      for (OfferingGroup offering : offerings)
      {
        if (group.getName().equals(offering.getName()))
        {
          found = true;
          break;
        }
      }

      if (found)
      {
        groupsToUpdate.add(group);
      }
    }

    return groupsToUpdate;
  }

  /**
   * Creates the given offerings under parentGroup, along with their whole subtrees, then populates
   * them. It uses the same create-then-populate order as addTopLevelStaticGroups, for the same
   * reason. Only the directly created groups are returned, for the parent's member list.
   */
  private Collection<AnObject> addNewChildGroups(AnGroup parentGroup, Collection<OfferingGroup> childOfferingsToAdd)
  {
    Collection<AnObject> childGroupsAdded = new ArrayList<>();

    List<OfferingGroup> offerings = new ArrayList<>();

    for (OfferingGroup childOffering : childOfferingsToAdd)
    {
      AnGroup childGroup = createOfferingStaticGroup(parentGroup, childOffering);
      if (null != childGroup)
      {
        // Only populate this static group if it was actually created
        offerings.add(childOffering);
        
        // Add the new static group to the return set
        childGroupsAdded.add((AnObject) childGroup);

        // Recursively create sub-groups
        createOfferingChildrenStaticGroups(childOffering, offerings);
      }
    }

    for (OfferingGroup offering : offerings)
    {
      AnGroup group = offering.getAnGroup();
      if (null != group)
      {
        populateStaticGroup(group, offering);
      }
    }

    return childGroupsAdded;
  }

  /**
   * Returns the first match or null. Group names are unique after validation, so there is at most
   * one.
   */
  private OfferingGroup getOfferingByName(List<OfferingGroup> offerings, String offeringName)
  {
    for (OfferingGroup offering : offerings)
    {
      if (offering.getName().equals(offeringName))
      {
        return offering;
      }
    }

    return null;
  }

  /**
   * Depth-first pruning: any child group of this group that no longer has a same-named child
   * offering is deleted with its whole subtree. The walk then continues into the child groups that
   * still match.
   */
  private void deleteGroupsInHierarchy(AnGroup group, OfferingGroup offering)
  {
    // Create a List<OfferingGroup> of the children
    List<OfferingGroup> childOfferings = offering.getChildren();

    // Create a Collection<AnObject> of the children of the hierarchy
    Collection<AnObject> childGroups = group.getDescendants(ObjectType.GROUP, false, true);

    // Get the groups to remove from the hierarchy and delete them
    Collection<AnObject> childGroupsToRemove = getGroupsToRemove(childOfferings, childGroups);
    Collection<AnObject> childGroupsToSearch = getGroupsThatMatch(childOfferings, childGroups);

    for (AnObject childGroup : childGroupsToRemove)
    {
      deleteGroupHierarchy((AnGroup)childGroup);
    }

    // For all of the remaining child groups, do a depth-first search
    for (AnObject childGroup : childGroupsToSearch)
    {
      // Cannot be null: childGroupsToSearch holds only names that getGroupsThatMatch found among
      // childOfferings.
      OfferingGroup childOffering = getOfferingByName(childOfferings, childGroup.getName());
      deleteGroupsInHierarchy((AnGroup)childGroup, childOffering);
    }
  }

  /**
   * Brings one existing group in line with its offering. It creates missing child groups, then
   * sets the members to the kept groups, the new groups and the resolved systems. It recurses only
   * into kept groups; new groups were already populated by addNewChildGroups.
   */
  private void updateGroupsInHierarchy(AnGroup group, OfferingGroup offering)
  {
    // Create a List<OfferingGroup> of the children
    List<OfferingGroup> childOfferings = offering.getChildren();
    
    // Create a Collection<AnObject> of the children of the hierarchy
    Collection<AnObject> childGroups = group.getDescendants(ObjectType.GROUP, false, true);
    Collection<AnObject> childSystems = getChildSystems(offering);
    
    // Get the groups to add to the hierarchy and create them
    Collection<OfferingGroup> childOfferingsToAdd = getOfferingsToAdd(childOfferings, childGroups);
    Collection<AnObject> childGroupsToUpdate = getGroupsThatMatch(childOfferings, childGroups);

    // This must run before updateStaticGroup below: the new groups have to exist so they can be
    // listed as members.
    Collection<AnObject> childGroupsAdded = addNewChildGroups(group, childOfferingsToAdd);
    
    // Create the new list of static group children
    Collection<AnObject> realChildren = new TreeSet<>();
    realChildren.addAll(childGroupsToUpdate);
    realChildren.addAll(childGroupsAdded);
    realChildren.addAll(childSystems);
    
    // *** Note that this method must be called after addNewChildGroups so their actual children can be populated
    App.getGroups().updateStaticGroup(group, realChildren);

    // For all of the groups to update, recursively call this method
    for (AnObject childGroup : childGroupsToUpdate)
    {
      OfferingGroup childOffering = getOfferingByName(childOfferings, childGroup.getName());
      updateGroupsInHierarchy((AnGroup)childGroup, childOffering);
    }
  }

  /**
   * All deletions across every top-level tree run before any creation or update. By the time
   * groups are created or re-populated, every stale name has already been removed.
   */
  private void updateTopLevelStaticGroups(List<OfferingGroup> topLevelOfferingGroups, List<String> existingGroupNames)
  {
    // Delete all sub-groups first, then create and populate new ones
    // Note that this is done recursively

    // First do a depth-first search of existing static groups to remove any that no longer are in the list of offerings
    for (OfferingGroup offering : topLevelOfferingGroups)
    {
      if (!existingGroupNames.contains(offering.getName()))
      {
        continue;
      }

      AnGroup group = (AnGroup)App.getGroups().getGroupByName(offering.getName());
      // A top-level name is in existingGroupNames only if a static group of that name was found
      // under the root, so the name lookup is expected to succeed.
      deleteGroupsInHierarchy(group, offering);
    }
    
    // Second, create/populate any new static groups
    for (OfferingGroup offering : topLevelOfferingGroups)
    {
      if (!existingGroupNames.contains(offering.getName()))
      {
        continue;
      }

      AnGroup group = (AnGroup)App.getGroups().getGroupByName(offering.getName());
      updateGroupsInHierarchy(group, offering);
    }
  }

  // Returns lists of the top-level groups added and removed
  public Pair<List<String>, List<String>> importOfferingsOld()
  {
    // The Pair holds these two lists, which are filled in below. Every early return therefore
    // yields the same Pair with both lists empty.
    List<String> addedGroupNames = new ArrayList<>();
    List<String> removedGroupNames = new ArrayList<>();
    Pair<List<String>, List<String>> addedRemovedGroups = new Pair<>(addedGroupNames, removedGroupNames);

    // Get the top-level offering group to add the new groups to
    AnGroup rootOfferingsGroup = null;
    // An empty TOP_LEVEL_GROUP_NAME means groups go directly under the application's root group.
    // Otherwise the named group is used and created on first import.
    if (TOP_LEVEL_GROUP_NAME.isEmpty())
    {
      rootOfferingsGroup = App.getGroups().getRootGroup();
    } else
    {
      rootOfferingsGroup = (AnGroup) App.getGroups().getGroupByName(TOP_LEVEL_GROUP_NAME);
      if (null == rootOfferingsGroup)
      {
        // Create the "Services" group if it doesn't exist
        rootOfferingsGroup = App.getGroups().addStaticGroup(TOP_LEVEL_GROUP_NAME, "", ObjectType.SYSTEM, App.getGroups().getRootGroup(), Collections.emptyList(), false);
        if (null == rootOfferingsGroup)
        {
          logger.error("Unable to create top-level group to import offerings into: \"" + TOP_LEVEL_GROUP_NAME + "\"");
          return addedRemovedGroups;
        }
        logger.debug("Created top-level static GROUP : \"" + TOP_LEVEL_GROUP_NAME + "\"");
      }
    }

    // Read the Offering TableData and validate it
    if (!retrieveOfferingData())
    {
      return addedRemovedGroups;
    }
    // Nothing has been deleted or created yet, so a validation failure leaves the existing groups
    // unchanged.
    if (!validateOfferingData())
    {
      return addedRemovedGroups;
    }

    // Dumping the table and both hierarchies walks every row and group, so it only runs when debug
    // is enabled.
    if (logger.isDebugEnabled())
    {
      logTableDataOfferings();
    }

    // Create a list of top-level OfferingGroups
    List<OfferingGroup> topLevelOfferingGroups = createTopLevelOfferingGroups();

    if (logger.isDebugEnabled())
    {
      logOfferingGroupHierarchy(topLevelOfferingGroups);
      logStaticGroupHierarchy(rootOfferingsGroup);
    }

    // *** Since we only care about the top-level groups, that's all we'll compare

    // Create a list of the top-level offering groups
    Set<String> topLevelOfferingGroupNames = getTopLevelOfferingGroupNames(topLevelOfferingGroups);
    logger.debug("Top-level offering groups: " + topLevelOfferingGroupNames);

    // Create a list of the top-level static groups
    Set<String> topLevelStaticGroupNames = getTopLevelStaticGroupNames(rootOfferingsGroup);
    logger.debug("Top-level static groups: " + topLevelStaticGroupNames);

    // Get the names of static groups that are to be removed
    for (String groupName : topLevelStaticGroupNames)
    {
      // The added and removed lists are decided by top-level names only; deeper differences are
      // handled by updateTopLevelStaticGroups.
      if (!topLevelOfferingGroupNames.contains(groupName))
      {
        removedGroupNames.add(groupName);
      }
    }

    logger.debug("Top-level static groups to REMOVE: " + removedGroupNames);

    // Get the names of static groups that are to be added
    // The remaining groups are those that have an existing match
    List<String> existingGroupNames = new ArrayList<>();
    // Iterating the sorted set keeps the added and existing names in alphabetical order.
    for (String offeringName : topLevelOfferingGroupNames)
    {
      if (!topLevelStaticGroupNames.contains(offeringName))
      {
        addedGroupNames.add(offeringName);
      } else
      {
        existingGroupNames.add(offeringName);
      }
    }

    logger.debug("Top-level static groups to ADD: " + addedGroupNames);
    logger.debug("Top-level static groups to UPDATE: " + existingGroupNames);

    logger.debug("");
    logger.debug("*********** Performing Offering Updates **********");

    // Remove the static groups that were marked for remove
    // These are *top-level* group names
    if (!removedGroupNames.isEmpty())
    {
      // The order is removals, then updates, then additions. Stale trees are gone before any group
      // is created or re-populated.
      deleteTopLevelStaticGroups(removedGroupNames);
    }

    // Process static groups that already exist and need to be updated
    // These are *top-level* group names
    if (!existingGroupNames.isEmpty())
    {
      updateTopLevelStaticGroups(topLevelOfferingGroups, existingGroupNames);
    }

    // Add the top-level offerings as static groups
    if (!addedGroupNames.isEmpty())
    {
      addTopLevelStaticGroups(rootOfferingsGroup, topLevelOfferingGroups, addedGroupNames);
    }

    return addedRemovedGroups;
  }

  /**
   * Loads the user service table and the user system table. It returns true only when both are
   * non-null. If the first call succeeds and the second fails, serviceOfferingData is still
   * replaced.
   */
  private boolean retrieveUserOfferingData()
  {
    boolean status = false;

    String amdbDSName = App.getConfig().getAMDBDatasourceName();
    // The datasource is looked up only to check that it exists. The data itself is fetched through
    // SurveyorAPI.
    SqlDatasource amdbDS = (SqlDatasource) App.getData().getDatasourceByName(amdbDSName);
    if (amdbDS == null)
    {
      logger.error("Required datasource \"" + amdbDSName + "\" does not exist.");
    } else
    {
      try
      {
        SurveyorAPI s = new SurveyorAPI();
        TableData td = (TableData)s.getData(s.getObject("catalog", "/offering_catalog"), s.getMetric("/UserOfferings", "/offering_catalog"), s.getInterval("All Data"));

        if (null != td)
        {
          serviceOfferingData = td;

          service_label_index = serviceOfferingData.getColumnNum(USER_SERVICE_OFFERING_LABEL);
          service_id_index = serviceOfferingData.getColumnNum(USER_SERVICE_ID);

          // Only reached when the service table was returned, so both tables and all five column
          // indexes are set whenever status becomes true.
          td = (TableData)s.getData(s.getObject("catalog", "/offering_catalog"), s.getMetric("/UserOfferingSystems", "/offering_catalog"), s.getInterval("All Data"));
          if (null != td)
          {
            systemOfferingData = td;

            system_label_index = systemOfferingData.getColumnNum(USER_SYSTEM_OFFERING_LABEL);
            system_status_index = systemOfferingData.getColumnNum(USER_SYSTEM_STATUS);
            system_parent_id_index = systemOfferingData.getColumnNum(USER_SYSTEM_PARENT_ID);

            status = true;
          }
        }
      } catch (InterruptedException ie)
      {
        logger.error("Exception caught retrieving user service offering data: " + ie.getMessage());
      }
    }

    return status;
  }

  /**
   * Validation for the user import. It requires at least one service, unique service labels, no
   * reserved labels, and a valid parent for every system that is not inactive.
   */
  private boolean validateUserOfferingData()
  {
    int rowCount = serviceOfferingData.getRowCount();

    if (rowCount <= 0)
    {
      logger.warn("Unable to import user offerings: No user service offerings exist in the database.");
      return false;
    }

    // All service offerings have a unique name and ID
    String label;

    Set<String> serviceNames = new HashSet<>();
    Set<Integer> serviceIDs = new HashSet<>();
    for (int rowIndex = 0; (rowIndex < rowCount); rowIndex++)
    {
      label = (String)serviceOfferingData.getCell(rowIndex, service_label_index);
      // Both reserved names are compared ignoring case. "Services" would collide with the root
      // group, and "Dynamic Offerings" is excluded in the same way elsewhere.
      if (serviceNames.contains(label))
      {
        logger.error("Unable to import user offerings: Duplicate service name encountered in offerings: \"" + label + "\"");
        return false;
      } else if ((TOP_LEVEL_GROUP_NAME.equalsIgnoreCase(label)) || (DYNAMIC_OFFERINGS.equalsIgnoreCase(label)))
      {
        logger.error("Unable to import user offerings: A user service name of \"" + label + "\" is not allowed.");
        return false;
      } else
      {
        serviceNames.add(label);
        // Duplicate service ids are not detected. In createOfferingGroupMap, a repeated id keeps
        // only the last row.
        serviceIDs.add((Integer)serviceOfferingData.getCell(rowIndex, service_id_index));
      }
    }

    // Make sure all of the systems have a valid parent
    rowCount = systemOfferingData.getRowCount();
    // An empty system table is valid; each service then becomes an empty group.
    for (int rowIndex = 0; (rowIndex < rowCount); rowIndex++)
    {
      Integer parent_id = (Integer)systemOfferingData.getCell(rowIndex, system_parent_id_index);
      if ((null == parent_id) || (!serviceIDs.contains(parent_id)))
      {
        Integer status = (Integer)systemOfferingData.getCell(rowIndex, system_status_index);
        // Only a non-null status of 0 excuses a missing parent. A null status counts as active, so
        // a null-status orphan fails validation.
        if ((null != status) && (status == INACTIVE_SYSTEM_OFFERING))
        {
          if (logger.isDebugEnabled())
          {
            label = (String)systemOfferingData.getCell(rowIndex, system_label_index);
            logger.debug("System offering \"" + label + "\" is inactive.");
          }
          continue;
        }

        label = (String)systemOfferingData.getCell(rowIndex, system_label_index);
        logger.error("Unable to import user offerings: System offering \"" + label + "\" does not have a valid parent.");
        return false;
      }
    }

    return true;
  }

  private void logUserOfferingData(TableData data, String header)
  {
    logger.debug(header);

    if (null != data)
    {
      logger.debug("Row Count = " + data.getRowCount());

      StringBuilder rowOutput = new StringBuilder();

      int columnCount = data.getColumnCount();

      for (int colIndex = 0; (colIndex < columnCount); colIndex++)
      {
        rowOutput.append("| " + data.getColumnName(colIndex) + " ");
      }
      logger.debug(rowOutput.toString());

      int rowCount = data.getRowCount();
      for (int rowIndex = 0; (rowIndex < rowCount); rowIndex++)
      {
        rowOutput.setLength(0);
        for (int colIndex = 0; (colIndex < columnCount); colIndex++)
        {
          Object cell = data.getCell(rowIndex, colIndex);
          if (null == cell)
          {
            rowOutput.append("| <null> ");
          } else
          {
            rowOutput.append("| " + cell.toString() + " ");
          }
        }
        logger.debug(rowOutput.toString());
      }
    }

    logger.debug("");
  }

  private void logUserServiceOfferings()
  {
    // Either table may still be null if retrieval failed, so the summary is skipped.
    if ((null == serviceOfferingData) || (null == systemOfferingData))
    {
      return;
    }

    logger.debug("Active Service Offerings - " + serviceOfferingData.getRowCount());
    int systemRowCount = systemOfferingData.getRowCount();
    logger.debug("Total System Offerings   - " + systemRowCount);

    int activeCount = 0;
    for (int rowIndex = 0; (rowIndex < systemRowCount); rowIndex++)
    {
      Integer status = (Integer)systemOfferingData.getCell(rowIndex, system_status_index);
      // Active means a non-null status other than 0. This is the same rule createOfferingGroupMap
      // uses to decide membership.
      boolean activeOffering = ((null != status) && (status != INACTIVE_SYSTEM_OFFERING));
      if (activeOffering)
      {
        activeCount++;
      }
    }

    logger.debug("Active System Offerings  - " + activeCount);
    logger.debug("");

    // Output a list of offerings with the system and active System offerings for each
    StringBuilder rowOutput = new StringBuilder();
    int serviceRowCount = serviceOfferingData.getRowCount();
    for (int rowIndex = 0; (rowIndex < serviceRowCount); rowIndex++)
    {
      String label = (String)serviceOfferingData.getCell(rowIndex, service_label_index);
      Integer id = (Integer)serviceOfferingData.getCell(rowIndex, service_id_index);

      rowOutput.setLength(0);
      if ((null == label) || (null == id))
      {
        rowOutput.append("<null> - 0 Systems");
      } else
      {
        rowOutput.append("\"" + label + "\" - ");

        // Calculate how many systems reference this offering and how many are active
        activeCount = 0;
        int systemCount = 0;

        for (int systemRowIndex = 0; (systemRowIndex < systemRowCount); systemRowIndex++)
        {
          Integer parent_id = (Integer)systemOfferingData.getCell(systemRowIndex, system_parent_id_index);
          // Uses equals because both values are Integer objects. With ==, ids outside the small
          // Integer cache range, such as 1000, would compare by reference and never match.
          if ((null != parent_id) && (parent_id.equals(id)))
          {
            systemCount++;

            Integer status = (Integer)systemOfferingData.getCell(systemRowIndex, system_status_index);
            if ((null != status) && (status != INACTIVE_SYSTEM_OFFERING))
            {
              activeCount++;
            }
          }
        }

        rowOutput.append(activeCount + " of " + systemCount + " Active Systems");
      }
      logger.debug(rowOutput.toString());  
    }
    logger.debug("");
  }

  /**
   * Maps each service id to a flat OfferingGroup whose child row indexes point into
   * systemOfferingData, for active systems only.
   */
  private Map<Integer, OfferingGroup> createOfferingGroupMap()
  {
    Map<Integer, OfferingGroup> offeringGroupMap = new HashMap<>();

    // Add all of the service offerings to the top level of the hierarchy
    int rowCount = serviceOfferingData.getRowCount();
    for (int rowIndex = 0; (rowIndex < rowCount); rowIndex++)
    {
      String label = (String)serviceOfferingData.getCell(rowIndex, service_label_index);
      Integer id = (Integer)serviceOfferingData.getCell(rowIndex, service_id_index);
      // Services have no parent, and -1 only marks that.
      OfferingGroup offering = new OfferingGroup(id, -1, label);
      offeringGroupMap.put(id, offering);
    }

    // Add the System offerings to the service object that is it's parent
    rowCount = systemOfferingData.getRowCount();
    for (int rowIndex = 0; (rowIndex < rowCount); rowIndex++)
    {
      Integer status = (Integer)systemOfferingData.getCell(rowIndex, system_status_index);
      boolean activeOffering = ((null != status) && (status != INACTIVE_SYSTEM_OFFERING));
      if (activeOffering)
      {
        Integer parent_id = (Integer)systemOfferingData.getCell(rowIndex, system_parent_id_index);
        // Not null after validation: every active system has a parent_id that is a service id.
        // Without validation, an orphan active system would throw a NullPointerException here.
        OfferingGroup parentOffering = offeringGroupMap.get(parent_id);
        parentOffering.addChildRowIndex(rowIndex);
      }
    }

    return offeringGroupMap;
  }

  /**
   * Names come from the map, so a service whose id repeated contributes only the label of its last
   * row.
   */
  private Set<String> getImportedServiceOfferingNames(Map<Integer, OfferingGroup> offeringGroupMap)
  {
    Set<String> userServiceOfferingNames = new TreeSet<>();

    for (OfferingGroup offering : offeringGroupMap.values())
    {
      userServiceOfferingNames.add(offering.getName());
    }

    return userServiceOfferingNames;
  }

  /**
   * Like getTopLevelStaticGroupNames, a group named "Dynamic Offerings" is excluded here. Every
   * other static child group of the root takes part, and any name not imported is marked for removal.
   */
  private Set<String> getCurrentServiceOfferingNames(AnGroup rootGroup)
  {
    Set<String> currentServiceOfferingNames = new TreeSet<>();

    Collection<AnObject> serviceGroups = rootGroup.getDescendants(ObjectType.GROUP, false, true);
    if ((null == serviceGroups) || (serviceGroups.isEmpty()))
    {
      // Nothing to do - empty list will be returned
      return currentServiceOfferingNames;
    }

    for (AnObject object : serviceGroups)
    {
      AnGroup group = (AnGroup) object;

      // The Groups class will return Dynamic and Static groups, but we only want Static ones
      // There's also one called "Dynamic Offerings" in the Services hierarchy that we don't want either
      if ((App.getGroups().getStaticGroup(group.getId()) == null) || (group.getName().equalsIgnoreCase(DYNAMIC_OFFERINGS)))
      {
        continue;
      }

      currentServiceOfferingNames.add(group.getName());
    }

    return currentServiceOfferingNames;
  }

  /**
   * Post-order delete: group children are deleted before the group itself. Non-group children
   * (systems) are not deleted, only dropped with their group. A failed delete is logged and the
   * walk continues.
   */
  private void deleteGroupHierarchy(AnGroup group)
  {
    Collection<AnObject> children = group.getChildren();
    for (AnObject child : children)
    {
      if (child.getType().isGroup())
      {
        deleteGroupHierarchy((AnGroup)child);
      }
    }

    // Delete the current group after all of its descendants are deleted
    String groupName = group.getName();
    if (!App.getGroups().deleteGroup(group))
    {
      logger.error("Unable to delete group: \"" + groupName + "\"");
    } else if (logger.isDebugEnabled())
    {
      logger.debug("Deleted GROUP : \"" + groupName + "\"");
    }
  }

  private void deleteUserServices(List<String> serviceNamesToRemove)
  {
    for (String serviceName : serviceNamesToRemove)
    {
      // The lookup is by name across all groups. The name came from a static group under the root,
      // so a match is expected.
      AnGroup group = (AnGroup)App.getGroups().getGroupByName(serviceName);
      deleteGroupHierarchy(group);
    }
  }

  /**
   * Replaces the whole member set with the active systems resolved by label. The update is applied
   * even when the set is empty, so a service that no longer has active, resolvable systems is
   * emptied, unlike in populateStaticGroup.
   */
  private void updateUserServiceSystems(AnGroup group, OfferingGroup offering)
  {
    // Populate the active children of this service offering
    // By definition, user services only contain active systems
    Collection<AnObject> children = new TreeSet<>();
    for (Integer offeringRowIndex : offering.getChildRowIndexes())
    {
      // 1) Get the label of the System
      // 2) Find the AnObject with that label
      // 3) Add it to the creation set
      String label = (String)systemOfferingData.getCell(offeringRowIndex, system_label_index);
      AnObject child = App.getData().getObject(ObjectType.SYSTEM, label);
      if (null != child)
      {
        children.add(child);
      }
    }

    App.getGroups().updateStaticGroup(group, children);
  }

  /**
   * Updates only the services whose names already exist as static groups. New services are handled
   * by addUserServices.
   */
  private void updateUserServices(Map<Integer, OfferingGroup> offeringGroupMap, List<String> existingServiceNames)
  {
    for (OfferingGroup offering : offeringGroupMap.values())
    {
      if (!existingServiceNames.contains(offering.getName()))
      {
        continue;
      }

      // Find the matching service group and update it
      AnGroup group = (AnGroup)App.getGroups().getGroupByName(offering.getName());
      updateUserServiceSystems(group, offering);
    }
  }

  private AnGroup createOfferingStaticGroup(AnGroup parent, OfferingGroup offering)
  {
    // Creates an empty static group of systems under parent; a null parent is passed for nested
    // offering groups. A null return is treated as failure, and the caller skips that branch.
    AnGroup newGroup = App.getGroups().addStaticGroup(offering.getName(), "", ObjectType.SYSTEM, parent, Collections.emptyList(), false);
    if (null == newGroup)
    {
      logger.error("Unable to create GROUP : \"" + offering.getName() + "\"");
      return null;
    } else if (logger.isDebugEnabled())
    {
      logger.debug("Created GROUP : \"" + offering.getName() + "\"");
    }

    // Stores the created group on the offering so the populate pass can reach it without another
    // name lookup.
    offering.setAnGroup(newGroup);
    return newGroup;
  }

  /**
   * Creates each new service group under the root and fills it with its active systems right away.
   * Services contain no sub-groups, so no separate populate pass is needed.
   */
  private void addUserServices(AnGroup rootGroup, Map<Integer, OfferingGroup> offeringGroupMap, List<String> addedServiceNames)
  {
    for (OfferingGroup offering : offeringGroupMap.values())
    {
      if (!addedServiceNames.contains(offering.getName()))
      {
        continue;
      }

      AnGroup group = createOfferingStaticGroup(rootGroup, offering);
      if (null != group)
      {
        // Only add the services if they were actually created
        updateUserServiceSystems(group, offering);
      }
    }
  }

  // Returns lists of the user services added and removed
  public Pair<List<String>, List<String>> importOfferings()
  {
    // The returned Pair holds these lists. They stay empty on any early return, and are filled
    // once the name comparison below runs.
    List<String> addedServiceNames = new ArrayList<>();
    List<String> removedServiceNames = new ArrayList<>();
    Pair<List<String>, List<String>> addedRemovedServices = new Pair<>(addedServiceNames, removedServiceNames);

    // The root group is found or created before the data is read, so "Services" exists even when
    // retrieval or validation later fails.
    AnGroup rootOfferingsGroup = (AnGroup) App.getGroups().getGroupByName(TOP_LEVEL_GROUP_NAME);
    if (null == rootOfferingsGroup)
    {
      // Create the "Services" group if it doesn't exist
      rootOfferingsGroup = App.getGroups().addStaticGroup(TOP_LEVEL_GROUP_NAME, "", ObjectType.SYSTEM, App.getGroups().getRootGroup(), Collections.emptyList(), false);
      if (null == rootOfferingsGroup)
      {
        logger.error("Unable to create top-level group to import user offerings into: \"" + TOP_LEVEL_GROUP_NAME + "\"");
        return addedRemovedServices;
      }
      logger.debug("Created top-level static GROUP : \"" + TOP_LEVEL_GROUP_NAME + "\"");
    }

    // Read the Offering TableData and validate it
    // Note that there are 2 datasets: 1 for user services and 1 for the systems the services contain
    if (!retrieveUserOfferingData())
    {
      return addedRemovedServices;
    }
    // Nothing has been deleted or created under the root yet, so an invalid catalog leaves the
    // existing services unchanged.
    if (!validateUserOfferingData())
    {
      return addedRemovedServices;
    }

    logger.debug("*********** Performing Offering Updates **********");

    if (logger.isDebugEnabled())
    {
      logUserServiceOfferings();
    }

    // Create a new hierarchy with the user service offerings at level 1 and Systems as children of the service offering
    Map<Integer, OfferingGroup> offeringGroupMap = createOfferingGroupMap();

    // Get a set of the offering names
    Set<String> importedServiceOfferingNames = getImportedServiceOfferingNames(offeringGroupMap);
    // Sorted set of imported labels. It has the same size as the map unless labels repeat, which
    // validation rules out.
    logger.debug("Imported User Service offerings: " + importedServiceOfferingNames);

    // Get the current static group offerings
    Set<String> currentServiceOfferingNames = getCurrentServiceOfferingNames(rootOfferingsGroup);
    logger.debug("Current User Service offerings: " + currentServiceOfferingNames);

    // Get the names of static service group offerings that are to be removed
    for (String serviceName : currentServiceOfferingNames)
    {
      if (!importedServiceOfferingNames.contains(serviceName))
      {
        removedServiceNames.add(serviceName);
      }
    }

    logger.debug("User services to REMOVE: " + removedServiceNames);

    // Get the names of static service groups that are to be added
    // The remaining groups are those that have an existing match
    List<String> existingServiceNames = new ArrayList<>();
    for (String serviceName : importedServiceOfferingNames)
    {
      if (!currentServiceOfferingNames.contains(serviceName))
      {
        addedServiceNames.add(serviceName);
      } else
      {
        existingServiceNames.add(serviceName);
      }
    }

    logger.debug("User services to ADD: " + addedServiceNames);
    logger.debug("User services to UPDATE: " + existingServiceNames);

    // Remove the static groups that were marked for remove
    // These services no longer exist in the user services offerings
    if (!removedServiceNames.isEmpty())
    {
      // The order is removals, then updates, then additions, the same as in the nested import.
      deleteUserServices(removedServiceNames);
    }

    // Process static groups that already exist and need to be updated
    if (!existingServiceNames.isEmpty())
    {
      updateUserServices(offeringGroupMap, existingServiceNames);
    }

    // Add any static groups that don't already exist
    if (!addedServiceNames.isEmpty())
    {
      addUserServices(rootOfferingsGroup, offeringGroupMap, addedServiceNames);
    }

    logger.debug("");
    return addedRemovedServices;
  }
}
