/*
 * Wraps GroupPropertyMapper so that each call opens its own SqlSession and closes it in a finally
 * block. Callers therefore never manage sessions, and nothing is cached between calls. Reads use a
 * default session that is closed without committing. Writes open with autocommit so each change
 * commits as its statement runs. The int results are the row counts the mapper reports.
 */
package com.sl.surveyor.group;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupPropertyStore
{
	private static final Logger logger = LoggerFactory.getLogger(GroupPropertyStore.class);

	public static final String VERSION = "version";
	public static final String ID = "id";

	/**
	 * Shared by every method; each one opens a separate session from it.
	 */
	private SqlSessionFactory ssFactory;

	public GroupPropertyStore(SqlSessionFactory ssFactory)
	{
		this.ssFactory = ssFactory;
	}

	public Collection<GroupPropertyDefRecord> getAllDefRecords()
	{
		List<GroupPropertyDefRecord> groupPropDefs = null;
		// A plain session is enough here because the call only reads; closing it ends the session
		// without a commit.
		SqlSession session = ssFactory.openSession();
		try
		{
			GroupPropertyMapper groupPropertyMapper = session.getMapper(GroupPropertyMapper.class);
			groupPropDefs = groupPropertyMapper.selectGroupPropertyDefs();
		}
		finally
		{
			session.close();
		}
		return groupPropDefs;
	}

	public Collection<GroupPropertyRecord> getAllPropRecords()
	{
		List<GroupPropertyRecord> groupProperties = null;
		SqlSession session = ssFactory.openSession();
		try
		{
			GroupPropertyMapper groupPropertyMapper = session.getMapper(GroupPropertyMapper.class);
			groupProperties = groupPropertyMapper.selectAllGroupProperties();
		}
		finally
		{
			session.close();
		}
		return groupProperties;
	}


	/**
	 * Keys the group's rows by property definition id. For example, rows (id 5, propertyId 2) and
	 * (id 9, propertyId 3) give {2→row 5, 3→row 9}. If two rows share a propertyId, the row with
	 * the higher id wins, because the query orders by id.
	 */
	public Map<Integer, GroupPropertyRecord> getPropRecords(int groupId)
	{
		List<GroupPropertyRecord> groupProperties = null;
		SqlSession session = ssFactory.openSession();
		try
		{
			GroupPropertyMapper groupPropertyMapper = session.getMapper(GroupPropertyMapper.class);
			groupProperties = groupPropertyMapper.selectGroupProperties(groupId);
		}
		finally
		{
			session.close();
		}

		// The empty map returned here is immutable, unlike the HashMap built below.
		if (groupProperties == null)
			return Collections.emptyMap();

		Map<Integer, GroupPropertyRecord> propIDToRecord = new HashMap<Integer, GroupPropertyRecord>(
			groupProperties.size());
		for (GroupPropertyRecord r : groupProperties)
			propIDToRecord.put(r.getPropertyId(), r);
		return propIDToRecord;
	}

	/**
	 * Returns null when the group has no value for that definition.
	 */
	public GroupPropertyRecord getSinglePropRecord(int groupId, int propId)
	{
		SqlSession session = ssFactory.openSession();
		GroupPropertyRecord propRecord = null;
		try
		{
			GroupPropertyMapper groupPropertyMapper = session.getMapper(GroupPropertyMapper.class);
			propRecord = groupPropertyMapper.selectSingleGroupProperty(groupId, propId);
		}
		finally
		{
			session.close();
		}
		return propRecord;
	}

	/**
	 * A null record returns 0 without opening a session.
	 */
	public int removeDef(GroupPropertyDefRecord r)
	{
		if (r == null)
			return 0;
		return removeDefByID(r.getId());
	}

	private int removeDefByID(int id)
	{
		// Autocommit makes the delete permanent when the session closes; no commit call is needed.
		SqlSession session = ssFactory.openSession(true);
		int updateCount = 0;
		try
		{
			GroupPropertyMapper groupPropertyMapper = session.getMapper(GroupPropertyMapper.class);
			updateCount = groupPropertyMapper.deleteGroupPropertyDef(id);
		}
		finally
		{
			session.close();
		}
		return updateCount;
	}

	
	/**
	 * Deletes by the record's row id. Use removePropertyByID to delete by group and definition
	 * instead.
	 */
	public int removeProperty(GroupPropertyRecord r)
	{
		if (r == null)
			return 0;
		SqlSession session = ssFactory.openSession(true);
		int updateCount = 0;
		try
		{
			GroupPropertyMapper groupPropertyMapper = session.getMapper(GroupPropertyMapper.class);
			updateCount = groupPropertyMapper.deleteGroupProperty(r.getId());
		}
		finally
		{
			session.close();
		}
		return updateCount;
	}

	/**
	 * Returns 0 when the group has no value for that definition.
	 */
	public int removePropertyByID(int groupID, int defID)
	{
		SqlSession session = ssFactory.openSession(true);
		int updateCount = 0;
		try
		{
			GroupPropertyMapper groupPropertyMapper = session.getMapper(GroupPropertyMapper.class);
			updateCount = groupPropertyMapper.deleteGroupPropertyByID(groupID, defID);
		}
		finally
		{
			session.close();
		}
		return updateCount;
	}

	public int addDef(GroupPropertyDefRecord r)
	{
		// Opened with autocommit, like every write in this class, so the insert commits when it
		// runs.
		SqlSession session = ssFactory.openSession(true);
		int updateCount = 0;
		try
		{
			GroupPropertyMapper groupPropertyMapper = session.getMapper(GroupPropertyMapper.class);
			updateCount = groupPropertyMapper.insertGroupPropertyDef(r);
		}
		finally
		{
			session.close();
		}
		return updateCount;
	}

	public int addProperty(GroupPropertyRecord r)
	{
		SqlSession session = ssFactory.openSession(true);
		int updateCount = 0;
		try
		{
			GroupPropertyMapper groupPropertyMapper = session.getMapper(GroupPropertyMapper.class);
			updateCount = groupPropertyMapper.insertGroupProperty(r);
		}
		finally
		{
			session.close();
		}
		return updateCount;
	}

	/**
	 * Returns one definition or null; the lookup runs through a single-result select.
	 */
	public GroupPropertyDefRecord getDefRecordsByName(String name)
	{
		GroupPropertyDefRecord groupPropDef = null;
		SqlSession session = ssFactory.openSession();
		try
		{
			GroupPropertyMapper groupPropertyMapper = session.getMapper(GroupPropertyMapper.class);
			groupPropDef = groupPropertyMapper.selectGroupPropertyDefByName(name);
		}
		finally
		{
			session.close();
		}
		return groupPropDef;
	}

	/**
	 * The id is unboxed for the mapper's int parameter, so a null id throws a NullPointerException
	 * before any SQL runs.
	 */
	public int updateDefaultValue(Integer id, String newDefault)
	{
		SqlSession session = ssFactory.openSession(true);
		int updateCount = 0;
		try
		{
			GroupPropertyMapper groupPropertyMapper = session.getMapper(GroupPropertyMapper.class);
			updateCount = groupPropertyMapper.updateDefaultValue(id, newDefault);
		}
		finally
		{
			session.close();
		}
		return updateCount;
	}

	/**
	 * Changes only an existing value row; it returns 0, and adds nothing, when the group has no
	 * value for that definition.
	 */
	public int updatePropValue(int groupID, int defID, String newValue)
	{
		SqlSession session = ssFactory.openSession(true);
		int updateCount = 0;
		try
		{
			GroupPropertyMapper groupPropertyMapper = session.getMapper(GroupPropertyMapper.class);
			updateCount = groupPropertyMapper.updatePropValue(groupID, defID, newValue);
		}
		finally
		{
			session.close();
		}
		return updateCount;
	}
}
