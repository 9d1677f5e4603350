/*
 * Exercises the MyBatis GroupMapper and GroupPropertyStore directly against the internal test
 * database, without the Groups layer. The first test inserts a static and a dynamic group, links
 * members both by name and by group id, and reads them back through the listing and lookup
 * queries. It then deletes the static group. The second test defines a group property, then sets,
 * updates and removes a value through the store. Both tests share one SqlSessionFactory, started
 * once per class.
 */
package com.sl.surveyor.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.sl.surveyor.InternalDBTestSupport;
import com.sl.surveyor.data.ObjectType;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.BeforeClass;
import org.junit.Test;

public class GroupMappersTest {
	/**
	 * Shared by both tests and assigned once in startDB, before any test runs.
	 */
	private static SqlSessionFactory factory;

	@BeforeClass
	public static void startDB() throws Exception {
		factory = InternalDBTestSupport.start();
	}

	/**
	 * Linear search by id that returns null when absent; the listing queries return every group,
	 * so the one under test has to be picked out.
	 */
	private static AnGroupImpl find(List<? extends AnGroupImpl> groups, int id) {
		for (AnGroupImpl g : groups) {
			if (g.getId() == id) {
				return g;
			}
		}
		return null;
	}

	@Test
	public void staticAndDynamicGroupsAndMembersRoundTrip() {
		// openSession(true) auto-commits each statement, so no commit call is needed before
		// reading back.
		try (SqlSession session = factory.openSession(true)) {
			GroupMapper mapper = session.getMapper(GroupMapper.class);
			AnGroupImpl group = new AnGroupImpl(0, "Web servers", ObjectType.MIXED);
			group.setAlias("web");
			mapper.addGroupToDB(group);
			// The group was built with id 0; addGroupToDB writes the generated key back, so the id
			// is only read after the insert.
			int id = group.getId();
			// A member named by text and type rather than by group id; below it is the record
			// whose member group id is null.
			mapper.addObjectToGroupMembers(id, "Databases", ObjectType.GROUP);

			AnDynamicGroupImpl dyn = new AnDynamicGroupImpl(0, "Big", "cpus > 4", ObjectType.MIXED);
			mapper.addGroupToDB(dyn);
			// After addGroupToDB has given it an id, addToDynamicGroups stores its condition,
			// which getDynamicGroups later reads back.
			mapper.addToDynamicGroups(dyn);
			mapper.addGroupToGroupMembers(id, dyn.getId());

			AnGroupImpl read = find(mapper.getStaticGroups(), id);
			assertEquals("Web servers", read.getName());
			assertEquals("web", read.getAlias());
			assertEquals(ObjectType.MIXED, read.getMemberType());
			assertNull("a dynamic group is not listed as static", find(mapper.getStaticGroups(), dyn.getId()));
			AnDynamicGroupImpl readDyn = (AnDynamicGroupImpl) find(mapper.getDynamicGroups(), dyn.getId());
			assertEquals("cpus > 4", readDyn.getCondition());
			assertEquals(Integer.valueOf(id), mapper.getGroupIDFromName("Web servers"));
			// The dynamic group has exactly one parent, the static group it was just added to.
			assertEquals(List.of(id), mapper.getParentGroupIDs(dyn.getId()));

			// Two member rows are expected for the static group: the named "Databases" entry and
			// the dynamic group.
			int members = 0;
			for (GroupMemberRecord r : mapper.getStaticGroupMembers()) {
				if (r.getGroupID() == id) {
					members++;
					if (r.getMemberGroupID() == null) {
						assertEquals("Databases", r.getMemberObjectName());
						assertEquals(ObjectType.GROUP, r.getMemberObjectType());
					}
				}
			}
			assertEquals(2, members);

			mapper.deleteGroup(id);
			// Once the group is deleted, looking it up by name gives null rather than an id.
			assertNull(mapper.getGroupIDFromName("Web servers"));
		}
	}

	@Test
	public void groupPropertiesThroughTheStore() {
		GroupPropertyStore store = new GroupPropertyStore(factory);
		int groupId;
		try (SqlSession session = factory.openSession(true)) {
			AnGroupImpl group = new AnGroupImpl(0, "Owners", ObjectType.MIXED);
			session.getMapper(GroupMapper.class).addGroupToDB(group);
			groupId = group.getId();
		}
		GroupPropertyDefRecord def = new GroupPropertyDefRecord("owner", "string", "nobody");
		// addDef returns the number of rows inserted, 1 for a single definition.
		assertEquals(1, store.addDef(def));
		assertNotNull("the generated id is written back", def.getId());
		store.addProperty(new GroupPropertyRecord(groupId, def.getId(), "alice"));

		assertEquals("nobody", store.getDefRecordsByName("owner").getDefaultValue());
		// Values come keyed by definition id, so the lookup below uses the id written back by
		// addDef.
		Map<Integer, GroupPropertyRecord> props = store.getPropRecords(groupId);
		assertEquals("alice", props.get(def.getId()).getPropertyValue());

		store.updatePropValue(groupId, def.getId(), "bob");
		assertEquals("bob", store.getSinglePropRecord(groupId, def.getId()).getPropertyValue());
		store.updateDefaultValue(def.getId(), "root");
		assertEquals("root", store.getDefRecordsByName("owner").getDefaultValue());
		// Removing returns the rows deleted, 1 here; afterwards the single-record lookup gives
		// null.
		assertEquals(1, store.removePropertyByID(groupId, def.getId()));
		assertNull(store.getSinglePropRecord(groupId, def.getId()));
	}
}
