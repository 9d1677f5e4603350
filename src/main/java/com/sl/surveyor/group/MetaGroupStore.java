/*
 * Persists meta group definitions in the internal database and rebuilds MetaGroup objects from its
 * rows. Each public method gets its own connection from the data source, runs its statements and
 * closes the connection before returning. SQL errors are logged and rethrown as DBException.
 * Adding and updating run in a single transaction together with the excluded-name changes. The two
 * private updateExcludedNames helpers apply those changes as batched inserts and deletes on the
 * caller's connection. An update changes the in-memory MetaGroup only after the commit.
 */
package com.sl.surveyor.group;

import com.sl.surveyor.App;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.UnavailableObjectType;
import com.sl.surveyor.db.DBException;
import com.sl.surveyor.db.DBUtils;
import com.sl.util.Pair;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Used to store information about MetaGroups in the internal
 * DB
 */
public class MetaGroupStore {
	private static final Logger logger = Logger.getLogger(MetaGroupStore.class);
	/**
	 * The left join gives one row per excluded name, or one row with a null excluded_name for a
	 * meta group with none, so the reader has to merge rows that share an id.
	 */
	private static final String GET_META_GROUPS =
		"select meta_groups.id, name, member_type, property_name, creation_name_template,\n"
		+ "target_parent_id, scheduled, additional_condition, excluded_name from meta_groups\n"
		+ "left join meta_group_excludes\n"
		+ "on meta_groups.id = meta_group_excludes.meta_group_id";
	/**
	 * The column order here fixes parameter indexes 1 to 7 in addMetaGroup; scheduled is stored as
	 * a string produced by DBUtils.booleanToYNString.
	 */
	private static final String INSERT_META_GROUP =
		"insert into meta_groups (name, member_type, property_name, creation_name_template, target_parent_id, scheduled, additional_condition) values (?, ?, ?, ?, ?, ?, ?)";
	/**
	 * member_type is absent, so a meta group's member type cannot be changed by an update; the id
	 * is parameter 7.
	 */
	private static final String UPDATE_META_GROUP =
		"update meta_groups set name = ?, property_name = ?, creation_name_template = ?,\n"
		+ "target_parent_id = ?, scheduled = ?, additional_condition = ?\n"
		+ "where id = ?";
	private static final String INSERT_EXCLUDED_NAME =
		"insert into meta_group_excludes (meta_group_id, excluded_name) values (?, ?)";
	/**
	 * Matches on both id and name, so each batch entry removes only that one exclusion of that one
	 * meta group.
	 */
	private static final String DELETE_EXCLUDED_NAME =
		"delete from meta_group_excludes where meta_group_id = ? AND excluded_name = ?";
	private static final String DELETE_META_GROUP =
		"delete from meta_groups where id = ?";
	private static final String DELETE_ALL_META_GROUPS =
		"delete from meta_groups";

	/**
	 * Source of every connection this class opens.
	 */
	private DataSource internalDS;

	public MetaGroupStore(DataSource internalDS) {
		this.internalDS = internalDS;
	}

	/**
	 * @return Map from MetaGroup database IDs to MetaGroups
	 */
	public Map<Integer, MetaGroup> getMetaGroups() {
		// MetaGroups.loadMetaGroups keeps this map as its id index, so it is built as a
		// ConcurrentHashMap here rather than copied there.
		Map<Integer, MetaGroup> metaGroups = new ConcurrentHashMap<Integer, MetaGroup>();
		Connection connection = null;

		try {
			connection = internalDS.getConnection();
			PreparedStatement statement = connection.prepareStatement(GET_META_GROUPS);
			ResultSet groupsRS = statement.executeQuery();

			while(groupsRS.next()) {
				Integer id = (Integer) groupsRS.getObject(1);
				String name = groupsRS.getString(2);
				String memberTypeStr = groupsRS.getString(3);
				// A member type path that no longer resolves is wrapped in UnavailableObjectType,
				// so the meta group still loads instead of being dropped.
				ObjectType memberType = App.getData().getObjectTypes().getByPath(memberTypeStr);
				if(memberType == null) memberType = new UnavailableObjectType(memberTypeStr);
				String propertyName = groupsRS.getString(4);
				String creationNameTemplate = groupsRS.getString(5);
				Integer targetParentID = (Integer) groupsRS.getObject(6);
				boolean scheduled = DBUtils.stringToBoolean(groupsRS.getString(7));
				String additionalCondition = groupsRS.getString(8);
				String excludedName = groupsRS.getString(9);
				// Example: meta group 5 with excludes "a" and "b" arrives as two rows; the first
				// creates the MetaGroup and adds "a", the second finds it by id and only adds "b",
				// ignoring its repeated columns 2 to 8.
				MetaGroup metaGroup = metaGroups.get(id);

				if(metaGroup == null) {
					metaGroup = new MetaGroup(id, name, memberType, propertyName, creationNameTemplate, targetParentID, scheduled, additionalCondition);
					metaGroups.put(id, metaGroup);
				}

				// A null here comes from the left join finding no exclude rows, not from a stored
				// exclusion.
				if(excludedName != null) {
					metaGroup.addExcludedName(excludedName);
				}
			}

			DBUtils.closeResource(statement, logger);
		} catch (SQLException e) {
			DBUtils.logSQLExceptionChain(e, logger, Level.WARN);
			throw new DBException("Problems getting MetaGroups from the internal DB.", e);
		} finally {
			DBUtils.closeResource(connection, logger);
		}

		return metaGroups;
	}

	public MetaGroup addMetaGroup(String name, ObjectType memberType, String propertyName, String creationNameTemplate, Integer targetParentID, boolean scheduled, String additionalCondition, Collection<String> excludedNames) {
		// Stays -1 if the driver returns no generated key, which makes the method return null
		// below.
		int newMetaGroupID = -1;
		Connection connection = null;
		PreparedStatement statement = null;

		try {
			connection = internalDS.getConnection();
			// With auto-commit off, the meta_groups row and its exclude rows are committed or
			// rolled back together.
			connection.setAutoCommit(false);
			statement = connection.prepareStatement(
				INSERT_META_GROUP,
				Statement.RETURN_GENERATED_KEYS
			);
			statement.setString(1, name);
			statement.setString(2, memberType.getPath());
			statement.setString(3, propertyName);
			statement.setString(4, creationNameTemplate);
			// A null parent is stored as SQL NULL; buildGroups reads a null target parent as the
			// root group.
			if(targetParentID != null) statement.setInt(5, targetParentID); else statement.setNull(5, Types.INTEGER);
			statement.setString(6, DBUtils.booleanToYNString(scheduled));
			statement.setString(7, additionalCondition);
			statement.executeUpdate();
			ResultSet generatedKeySet = statement.getGeneratedKeys();
			if(generatedKeySet.next()) newMetaGroupID = generatedKeySet.getInt(1);
			// The new group has no stored exclusions yet, so only inserts are needed and null is
			// passed for deletions; the batch runs on the same connection and transaction.
			updateExcludedNames(newMetaGroupID, excludedNames, null, connection);
			connection.commit();
		} catch (SQLException e) {
			DBUtils.logSQLExceptionChain(e, logger, Level.WARN);
			// Undoes the meta_groups insert if any exclude insert failed.
			DBUtils.rollback(connection, logger);
			throw new DBException("Problems adding MetaGroup to the internal DB.", e);
		} finally {
			DBUtils.closeResource(statement, logger);
			DBUtils.closeResource(connection, logger);
		}

		// The returned object is built only once the row is committed and its key is known;
		// MetaGroups.addMetaGroup caches nothing when this yields null.
		if(newMetaGroupID > 0) {
			MetaGroup metaGroup = new MetaGroup(newMetaGroupID, name, memberType, propertyName, creationNameTemplate, targetParentID, scheduled, additionalCondition);
			if(excludedNames != null) metaGroup.addExcludedNames(excludedNames);
			return metaGroup;
		}

		return null;
	}

	/**
	 * Writes the changed fields and the new excluded-name set in one transaction, then returns
	 * whether the meta_groups row was found.
	 */
	public boolean updateMetaGroup(
		MetaGroup metaGroup,
		String name,
		String propertyName,
		String creationNameTemplate,
		Integer targetParentID,
		boolean scheduled,
		String additionalCondition,
		Collection<String> excludedNames
	) {
		Connection connection = null;
		PreparedStatement statement = null;
		int rowsAffected = 0;

		try {
			connection = internalDS.getConnection();
			connection.setAutoCommit(false);
			statement = connection.prepareStatement(UPDATE_META_GROUP);
			statement.setString(1, name);
			statement.setString(2, propertyName);
			statement.setString(3, creationNameTemplate);
			if(targetParentID != null) statement.setInt(4, targetParentID); else statement.setNull(4, Types.INTEGER);
			statement.setString(5, DBUtils.booleanToYNString(scheduled));
			statement.setString(6, additionalCondition);
			statement.setInt(7, metaGroup.getId());
			rowsAffected = statement.executeUpdate();
			// This overload diffs the requested names against the object's current set and updates
			// that set itself.
			updateExcludedNames(metaGroup, excludedNames, connection);
			connection.commit();
		} catch (SQLException e) {
			DBUtils.logSQLExceptionChain(e, logger, Level.WARN);
			DBUtils.rollback(connection, logger);
			throw new DBException("Problems updating MetaGroup in internal DB.", e);
		} finally {
			DBUtils.closeResource(statement, logger);
			DBUtils.closeResource(connection, logger);
		}

		// Zero rows means no meta group has this id; the scalar fields are then left as they were,
		// while the excluded names were already synced by the helper.
		boolean updated = rowsAffected > 0;

		if(updated) {
			metaGroup.setName(name);
			metaGroup.setPropertyName(propertyName);
			metaGroup.setCreationNameTemplate(creationNameTemplate);
			metaGroup.setTargetParentID(targetParentID);
			metaGroup.setScheduled(scheduled);
			metaGroup.setAdditionalCondition(additionalCondition);
		}

		return updated;
	}

	/**
	 * Example: current {a, b} and requested {b, c} give namesToInsert {c} and namesToDelete {a}; b
	 * issues no SQL at all.
	 */
	private boolean updateExcludedNames(MetaGroup metaGroup, Collection<String> excludedNames, Connection connection) throws SQLException {
		// A null request means the meta group should have no exclusions, so every current name is
		// deleted.
		if(excludedNames == null) excludedNames = Collections.emptySet();
		Collection<String> namesToInsert = new HashSet<>(excludedNames);
		namesToInsert.removeAll(metaGroup.getExcludedNames());
		Collection<String> namesToDelete = new HashSet<>(metaGroup.getExcludedNames());
		namesToDelete.removeAll(excludedNames);

		boolean updated = updateExcludedNames(metaGroup.getId(), namesToInsert, namesToDelete, connection);

		// The in-memory set changes only when both batches report success.
		if(updated) {
			metaGroup.addExcludedNames(namesToInsert);
			metaGroup.removeExcludedNames(namesToDelete);
		}

		return updated;
	}

	/**
	 * Null or empty collections issue no statement and count as success, so the result is false
	 * only when an executed batch reports failure.
	 */
	private boolean updateExcludedNames(int metaGroupID, Collection<String> namesToInsert, Collection<String> namesToDelete, Connection connection) throws SQLException {
		boolean insertSuccess = false;

		if(namesToInsert != null && !namesToInsert.isEmpty()) {
			PreparedStatement insertName = connection.prepareStatement(INSERT_EXCLUDED_NAME);

			for(String name : namesToInsert) {
				insertName.setInt(1, metaGroupID);
				insertName.setString(2, name);
				insertName.addBatch();
			}

			// The first element of the returned pair is used as the success flag for the whole
			// batch.
			Pair<Boolean, Integer> insertResults = DBUtils.processBatchResultCodes(insertName.executeBatch());
			DBUtils.closeResource(insertName, logger);
			insertSuccess = insertResults.getFirst();
		} else {
			insertSuccess = true;
		}

		boolean deleteSuccess = false;

		if(namesToDelete != null && !namesToDelete.isEmpty()) {
			PreparedStatement deleteName = connection.prepareStatement(DELETE_EXCLUDED_NAME);

			for(String name : namesToDelete) {
				deleteName.setInt(1, metaGroupID);
				deleteName.setString(2, name);
				deleteName.addBatch();
			}

			// Same handling as the insert batch, for the removed names.
			Pair<Boolean, Integer> deleteResults = DBUtils.processBatchResultCodes(deleteName.executeBatch());
			DBUtils.closeResource(deleteName, logger);
			deleteSuccess = deleteResults.getFirst();
		} else {
			deleteSuccess = true;
		}

		return insertSuccess && deleteSuccess;
	}

	/**
	 * Runs with the connection's default commit mode and returns true only if a row with this id
	 * was deleted.
	 */
	public boolean deleteMetaGroup(int metaGroupID) {
		Connection connection = null;
		int rowsAffected = 0;

		try {
			connection = internalDS.getConnection();
			PreparedStatement statement = connection.prepareStatement(DELETE_META_GROUP);
			statement.setInt(1, metaGroupID);
			rowsAffected = statement.executeUpdate();
			DBUtils.closeResource(statement, logger);
		} catch (SQLException e) {
			DBUtils.logSQLExceptionChain(e, logger, Level.WARN);
			throw new DBException("Problems deleting MetaGroup from internal DB.", e);
		} finally {
			DBUtils.closeResource(connection, logger);
		}

		return rowsAffected > 0;
	}

	/**
	 * Returns false when the table was already empty, even though nothing failed.
	 */
	public boolean deleteAllMetaGroups() {
		Connection connection = null;
		int rowsAffected = 0;

		try {
			connection = internalDS.getConnection();
			PreparedStatement statement = connection.prepareStatement(DELETE_ALL_META_GROUPS);
			rowsAffected = statement.executeUpdate();
			DBUtils.closeResource(statement, logger);
		} catch (SQLException e) {
			DBUtils.logSQLExceptionChain(e, logger, Level.WARN);
			throw new DBException("Problems deleting all MetaGroups from the internal DB.", e);
		} finally {
			DBUtils.closeResource(connection, logger);
		}

		return rowsAffected > 0;
	}
}
