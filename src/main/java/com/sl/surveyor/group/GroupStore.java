package com.sl.surveyor.group;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.db.DBException;
import com.sl.surveyor.db.DBUtils;
import com.sl.util.Pair;
import com.sl.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.ibatis.executor.BatchResult;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores groups.  Uses MyBatis front end.
 *
 */
public class GroupStore {
	private static final Logger logger = LoggerFactory.getLogger(GroupStore.class);

    /** Name of the root group. */
    public static final String ROOT_GROUP_NAME = "__SURVEYOR_MASTER_GROUP_AE75";

    /** ID of the root group. */
    private Integer rootGroupID;

    /** ID of the exclusion group. */
    private Integer exclusionGroupID;

    /** Session factory used to construct a SQL session. */
    private SqlSessionFactory ssFactory;

    /**
     * Constructor.
     *
     * @param ssFactory Session factory for getting an SQL session for the internal
     *          database.
     */
    public GroupStore(SqlSessionFactory ssFactory) {
        this.ssFactory = ssFactory;

        // Get the ID of the root and exclusion groups.
        SqlSession session = ssFactory.openSession();
        try {
            // Both IDs are read once here and cached for the life of the store. An ID that is not
            // found stays null, and the getters then report -1.
            rootGroupID = session.getMapper(GroupMapper.class).getGroupIDFromName(ROOT_GROUP_NAME);
            exclusionGroupID = session.getMapper(GroupMapper.class).getGroupIDFromName("Exclusion Group");
        } catch (PersistenceException e) {
            String msg = "Problems getting the IDs for the root group and exclusion group.";
            logger.error(msg, e);
            // Rethrown so that construction fails outright instead of leaving a store with unknown
            // root and exclusion IDs.
            throw new DBException(msg, e);
        } finally {
            session.close();
        }
    }

    /**
     * Gets the surveyor installation groups root group.
     *
     * @return The index assigned to the root group.
     *          -1 if this was unable to be found.
     */
    public int getRootGroupID() {
        return rootGroupID != null ? rootGroupID.intValue() : -1;
    }

    /**
     * Gets the exclusion group id.
     * @return the exclusionGroupID
     */
    public int getExclusionGroupID() {
        return exclusionGroupID != null ? exclusionGroupID.intValue() : -1;
    }

    /**
     * Adds the specified group to the Database.
     * Assumes that the group DOESN'T already exist.
     * Also, an open SqlSession must be passed.
     *
     * Should only be called from within this class.
     *
     * @param group the group to add.
     * @param parentGroup the parent group.
     * @param session The SQL Session to use.
     *
     * @return The DB-enabled wrapped group.
     */
    private AnGroupImpl addGroupToDB(AnGroupImpl group, AnGroup parentGroup, SqlSession session) {
        GroupMapper mapper = session.getMapper(GroupMapper.class);
        // The insert is expected to fill in the group's generated ID. The parent link below needs
        // that ID.
        mapper.addGroupToDB(group);

        Integer newGroupID = group.getId();
        // Thrown as a PersistenceException so that the caller's catch rolls back the insert
        // already made on this session.
        if (newGroupID == null)
            throw new PersistenceException("New group wasn't assigned an ID.");

        // A null parent adds the group with no membership row. This runs on the caller's session,
        // so commit and rollback stay with the caller.
        if (parentGroup != null)
            mapper.addGroupToGroupMembers(parentGroup.getId(), newGroupID);

        // Returns the same instance it was given, which is what lets addDynamicGroup cast the
        // result back.
        return group;
    }

    /**
     * Adds a new static group to the specified parent group, as well as the DB.
     * The group MUST have a unique name (should have a clean object type) to be
     * successful.
     *
     * @param name the group name.
     * @param alias the group alias.
     * @param memberType the member type of the group.
     * @param exclusion should this be an exclusion grouping?
     * @param parentGroup The parent group.
     *
     * @return The new group.
     */
    public AnGroup addStaticGroup(String name, String alias, ObjectType memberType, boolean exclusion, AnGroup parentGroup) {
        AnGroupImpl group = new AnGroupImpl(name, memberType);
        group.setAlias(alias);
        group.setExclusion(exclusion);

        // Not autocommit: the group row and its parent link are committed together or rolled back
        // together.
        SqlSession session = ssFactory.openSession(false);
        try {
            group = addGroupToDB(group, parentGroup, session);
            session.commit();
        } catch (PersistenceException e) {
            logger.warn("Problems adding group '" + name + " to '" + String.valueOf(parentGroup) + "' in the internal DB.\n", e);
            session.rollback();
            throw new DBException("Problems adding group '" + name + " to '" + String.valueOf(parentGroup) + "' in the internal DB. Possibly a duplicate group name.", e);
        } finally {
            session.close();
        }
        return group;
    }

    /**
     * Adds a new dynamic group to the specified parent group, as well as the DB.
     * The group MUST have a unique name within its member_type in order to be
     * successful.
     *
     * @param name the group name.
     * @param alias the group alias.
     * @param memberType the member type of the group.
     * @param condition the grouping condition.
     * @param parentGroup The parent group.
     * @param creatorName name of the user name who created this dynamic group.
     * 			Null if not started by executing a meta group.
     *
     * @return The new group.
     */
    public AnDynamicGroupImpl addDynamicGroup(String name, String alias, ObjectType memberType, String condition, AnGroup parentGroup, String creatorName) {
        AnDynamicGroupImpl group = new AnDynamicGroupImpl(name, condition, memberType);
        group.setAlias(alias);
        group.setCreatorName(creatorName);

        SqlSession session = ssFactory.openSession(false);
        try {
            // The group row, the parent link and the dynamic-group row all share this one
            // transaction.
            group = (AnDynamicGroupImpl)addGroupToDB(group, parentGroup, session);
            session.getMapper(GroupMapper.class).addToDynamicGroups(group);
            // Attached before commit. If commit throws, the rollback below still runs and the
            // group is not returned.
            group.setGroups(App.getGroups());
            session.commit();
        } catch (PersistenceException e) {
            logger.warn("Problems adding group '" + name + " to '" + String.valueOf(parentGroup) + "' in the internal DB.\n", e);
            session.rollback();
            throw new DBException("Problems adding group '" + name + " to '" + String.valueOf(parentGroup) + "' in the internal DB. Possibly a duplicate group name.", e);
        } finally {
            session.close();
        }
        return group;
    }

    /**
     * Updates the members of a static group.
     *
     * @param group The group to update.
     * @param membersToDelete Objects to delete from group.
     * @param membersToAdd Objects to add to group.
     *
     * @return True if this was successful,
     *          false otherwise.
     */
    public boolean updateMembersOfStaticGroup(AnGroup group, Collection<AnObject> membersToDelete, Collection<AnObject> membersToAdd) {
        // BATCH is required here. The helper reads flushStatements().get(0), and non-batch
        // executors return an empty list from flushStatements.
        SqlSession session = ssFactory.openSession(ExecutorType.BATCH);
        boolean success = false;
        try {
            success = updateMembersOfStaticGroup(group, membersToDelete, membersToAdd, session);
            // This commits even when the helper returns false, so whatever rows the batches did
            // change are kept.
            session.commit();
        } catch (PersistenceException e) {
            logger.warn("Problems updating the members of a static group.", e);
            session.rollback();
            throw new DBException("Problems updating the members of a static group.", e);
        } finally {
            session.close();
        }

        return success;
    }

    /**
     * Updates the members of a static group.
     *
     * @param group The group to update.
     * @param membersToDelete Objects to delete from group.
     * @param membersToAdd Objects to add to group.
     * @param session The SQL session to use.  If this is in BATCH mode
     *          flushStatements will be called successively for the delete and add batches.
     *
     * @return True if this was successful,
     *          false otherwise.
     */
    private boolean updateMembersOfStaticGroup(AnGroup group, Collection<AnObject> membersToDelete, Collection<AnObject> membersToAdd, SqlSession session) {
        boolean deleteSuccess = true;
        boolean addSuccess = true;

        GroupMapper mapper = session.getMapper(GroupMapper.class);
        // Deletes run before adds, so an object that appears in both collections ends up a member.
        // Nothing is queued or flushed for an empty collection.
        if (Utils.isNotEmpty(membersToDelete)) {
            // First get the objects that aren't groups.
            Collection<AnObject> nonGroupObjects = new ArrayList<AnObject>();
            Collection<AnGroup> groupObjects = new ArrayList<AnGroup>();

            // Member groups are referenced by ID and other objects by name and type, so each kind
            // needs its own statement.
            for (AnObject obj : membersToDelete) {
                if (obj instanceof AnGroup)
                    groupObjects.add((AnGroup)obj);
                else
                    nonGroupObjects.add(obj);
            }

            if (Utils.isNotEmpty(nonGroupObjects)) {
                for (AnObject obj : nonGroupObjects)
                    mapper.deleteNonGroupFromGroupMembers(group.getId(), obj.getName(), obj.getType());

                // Each flush holds only one statement kind, so it yields a single BatchResult. If
                // kinds were mixed before a flush, get(0) would miss the later results.
                BatchResult deleteResult = session.flushStatements().get(0);
                deleteSuccess = DBUtils.processBatchResultCodes(deleteResult).getFirst();
            }
            if (Utils.isNotEmpty(groupObjects)) {
                for (AnGroup memberGroup : groupObjects)
                    mapper.deleteGroupFromGroupMembers(group.getId(), memberGroup.getId());

                BatchResult deleteResult = session.flushStatements().get(0);
                // A failed non-group batch keeps the result false, but the group batch has already
                // been sent.
                deleteSuccess = deleteSuccess && DBUtils.processBatchResultCodes(deleteResult).getFirst();
            }
        }

        if (Utils.isNotEmpty(membersToAdd)) {
            // First get the objects that aren't groups.
            Collection<AnObject> nonGroupObjects = new ArrayList<AnObject>();
            Collection<AnGroup> groupObjects = new ArrayList<AnGroup>();

            for (AnObject obj : membersToAdd) {
                if (obj instanceof AnGroup)
                    groupObjects.add((AnGroup)obj);
                else
                    nonGroupObjects.add(obj);
            }

            if (Utils.isNotEmpty(nonGroupObjects)) {
                for (AnObject obj : nonGroupObjects)
                    mapper.addObjectToGroupMembers(group.getId(), obj.getName(), obj.getType());

                BatchResult addResult = session.flushStatements().get(0);
                addSuccess = DBUtils.processBatchResultCodes(addResult).getFirst();
            }
            if (Utils.isNotEmpty(groupObjects)) {
                for (AnGroup memberGroup : groupObjects)
                    mapper.addGroupToGroupMembers(group.getId(), memberGroup.getId());

                BatchResult addResult = session.flushStatements().get(0);
                addSuccess = addSuccess && DBUtils.processBatchResultCodes(addResult).getFirst();
            }
        }

        // False means some batch codes reported failure. No exception is thrown and nothing is
        // rolled back here.
        return deleteSuccess && addSuccess;
    }

    /**
     * Updates the grouping condition (and creator name) for the indicated
     * dynamic group.
     *
     * @param groupID id number of the dynamic group to update.
     * @param newCondition the new grouping condition.
     * @param creatorName the meta group that created this dynamic group's name.
     * @return True if the data was updated,
     *          False otherwise.
     */
    public boolean updateDynamicGroup(int groupID, String newCondition, String creatorName) {
        int rowsAffected = 0;
        // Autocommit: a single statement needs no explicit commit or rollback.
        SqlSession session = ssFactory.openSession(true);
        try {
            rowsAffected = session.getMapper(GroupMapper.class).updateDynamicGroup(groupID, newCondition, creatorName);
        } catch (PersistenceException e) {
            logger.warn("Problems updating dynamic group.", e);
            throw new DBException("Problems updating dynamic group.", e);
        } finally {
            session.close();
        }

        // 0 rows means no dynamic group row matched groupID.
        return rowsAffected > 0;
    }

    /**
     * Deletes the specified group, as well as references to the group in other
     * groups.
     *
     * @param groupID Number of the group to delete.
     *
     * @return A list of the IDs of the parents of the deleted group.  Returns
     *          null if the delete wasn't successful.
     */
    public Collection<Integer> deleteGroup(int groupID) {
        // Read in a separate session before the delete, so the parents are known after the group's
        // references are removed.
        Collection<Integer> parentIDs = getParentIDs(groupID);
        int rowsAffected = 0;
        SqlSession session = ssFactory.openSession(true);
        try {
            rowsAffected = session.getMapper(GroupMapper.class).deleteGroup(groupID);
        } catch (PersistenceException e) {
            logger.warn("Problems deleting group from internal DB.", e);
            throw new DBException("Problems deleting group from internal DB.", e);
        } finally {
            session.close();
        }

        // Null only when no row was deleted. A deleted group with no parents returns whatever the
        // parent query gave, possibly empty.
        return rowsAffected > 0 ? parentIDs : null;
    }

    /**
     * Delete all normal groups from the internal DB, keeping the root and
     * exclusion groups.
     *
     * @return True if something was deleted,
     *          false otherwise.
     */
    public boolean deleteAllGroups() {
        int rowsAffected = 0;
        SqlSession session = ssFactory.openSession(true);
        try {
            // Either ID is -1 here when that group was not found at construction.
            rowsAffected = session.getMapper(GroupMapper.class).deleteAllNormalGroups(getRootGroupID(), getExclusionGroupID());
        } catch (PersistenceException e) {
            logger.warn("Problems deleting all groups from internal DB.", e);
            throw new DBException("Problems deleting all groups from internal DB.", e);
        } finally {
            session.close();
        }

        return rowsAffected > 0;
    }

    /**
     * Renames a group in the data store (the internal db).
     *
     * @param groupID The id of the group.
     * @param newName The new name, without member type.
     * @param newAlias The new alias.
     *
     * @return True if the rename was done,
     *          false otherwise.
     */
    public boolean renameGroup(int groupID, String newName, String newAlias) {
        int rowsAffected = 0;

        SqlSession session = ssFactory.openSession(true);
        try {
            rowsAffected = session.getMapper(GroupMapper.class).renameGroup(groupID, newName, newAlias);
        } catch (PersistenceException e) {
            logger.warn("Problems renaming a group in the internal DB.", e);
            throw new DBException("Problems renaming a group in the internal DB.", e);
        } finally {
            session.close();
        }

        return rowsAffected > 0;
    }

    /**
     * Updates the member type of a group in the data store (the internal db).
     *
     * @param groupID The id of the group.
     * @param newMemberType The new member type.
     *
     * @return True if the update was done,
     *          false otherwise.
     */
    public boolean updateMemberType(int groupID, ObjectType newMemberType) {
        int rowsAffected = 0;

        SqlSession session = ssFactory.openSession(true);
        try {
            // Stored as the type's path. A null type throws NullPointerException, which this catch
            // does not handle.
            rowsAffected = session.getMapper(GroupMapper.class).updateMemberType(groupID, newMemberType.getPath());
        } catch (PersistenceException e) {
            String msg = "Problems updating group member_type:" + newMemberType + " in the internal DB.";
            logger.warn(msg, e);
            throw new DBException(msg, e);
        } finally {
            session.close();
        }

        return rowsAffected > 0;
    }

    /**
     * Gets the ids of the parent groups of the given group.
     *
     * @param groupID The id of the group.
     * @return A list of parent ids.
     */
    private Collection<Integer> getParentIDs(int groupID) {
        Collection<Integer> result = new HashSet<Integer>();

        SqlSession session = ssFactory.openSession(true);
        try {
            result = session.getMapper(GroupMapper.class).getParentGroupIDs(groupID);
        } catch (PersistenceException e) {
            logger.warn("Problems renaming a group in the internal DB.", e);
            throw new DBException("Problems renaming a group in the internal DB.", e);
        } finally {
            session.close();
        }

        return result;
    }

    /**
     * Retrieves all dynamic group definitions from the DB.
     *
     * @return All of the dynamic groups in the DB.  The keys
     *          consist of the group ids.
     */
    public Map<Integer, AnDynamicGroupImpl> getDynamicGroups() {
        // ConcurrentHashMap rejects null keys, so every loaded dynamic group must have an ID.
        Map<Integer, AnDynamicGroupImpl> dynamicGroups = new ConcurrentHashMap<Integer, AnDynamicGroupImpl>();
        SqlSession session = ssFactory.openSession();

        try {
            List<AnDynamicGroupImpl> dynGroups = session.getMapper(GroupMapper.class).getDynamicGroups();
            for (AnDynamicGroupImpl dynGroup : dynGroups) {
                // Each group gets the application's group set, as addDynamicGroup does for new
                // ones.
                dynGroup.setGroups(App.getGroups());
                dynamicGroups.put(dynGroup.getId(), dynGroup);
            }
        } catch (PersistenceException e) {
            logger.warn("Problems getting dynamic groups.", e);
            throw new DBException("Problems getting dynamic groups.", e);
        } finally {
            session.close();
        }

        return dynamicGroups;
    }

    /**
     * Gets all of the static groups in the DB and the reference id's for groups in groups.
     *
     * @return All of the normal groups in the DB.  The keys
     *          consist of the group ids.
     */
    public Pair<Map<Integer, AnGroupImpl>, Map<AnGroup, Collection<Integer>>> getStaticGroups() {
        Map<Integer, AnGroupImpl> staticGroupMap = new ConcurrentHashMap<Integer, AnGroupImpl>();
        List<AnGroupImpl> staticGroups = null;
        Map<AnGroup, Collection<Integer>> parentToChildGroups = new HashMap<AnGroup, Collection<Integer>>();

        SqlSession session = ssFactory.openSession();

        try {
            GroupMapper mapper = session.getMapper(GroupMapper.class);
            staticGroups = mapper.getStaticGroups();
            // All static groups are mapped first, so a member row can find its parent whatever
            // order the rows come in.
            for (AnGroupImpl staticGroup : staticGroups) {
                staticGroupMap.put(staticGroup.getId(), staticGroup);
            }

            List<GroupMemberRecord> members = mapper.getStaticGroupMembers();
            for (GroupMemberRecord member : members) {
                AnGroupImpl parentGroup = staticGroupMap.get(member.getGroupID());
                Integer memberGroupID = member.getMemberGroupID();
                String objectName = member.getMemberObjectName();
                ObjectType objectType = member.getMemberObjectType();
                // Member groups are only recorded by ID here; linking them to their parent is left
                // to the caller.
                if (memberGroupID != null) {
                    Collection<Integer> childGroups = parentToChildGroups.get(parentGroup);
                    // A set, so duplicate child IDs for the same parent are kept once.
                    if (childGroups == null) {
                        childGroups = new HashSet<Integer>();
                        parentToChildGroups.put(parentGroup, childGroups);
                    }
                    childGroups.add(memberGroupID);
                } else if (objectName != null && objectType != null) {
                    AnObject child = App.getData().getObject(objectType, objectName);
                    // Objects absent from the current data are dropped without a warning.
                    if (child != null)
                        parentGroup.addChild(child);
                }
            }
        } catch (PersistenceException e) {
            logger.warn("Problems getting static groups.", e);
            throw new DBException("Problems getting static groups.", e);
        } finally {
            session.close();
        }

        return new Pair<Map<Integer,AnGroupImpl>, Map<AnGroup,Collection<Integer>>>(staticGroupMap, parentToChildGroups);
    }
}
