/*
 * Drives ViewMapper directly in one auto-commit session. It inserts a category and a view, writes
 * the view's body and required properties in a separate call, reads everything back by id, and
 * searches bodies by XPath, both listing and counting matches.
 */
package com.sl.surveyor.report.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sl.surveyor.InternalDBTestSupport;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.BeforeClass;
import org.junit.Test;

public class ViewMapperTest {
	private static SqlSessionFactory factory;

	@BeforeClass
	public static void startDB() throws Exception {
		factory = InternalDBTestSupport.start();
	}

	@Test
	public void viewWithBodyIsStoredAndFoundByXPath() {
		// openSession(true) commits each statement, and try-with-resources closes the session.
		try (SqlSession session = factory.openSession(true)) {
			ViewMapper mapper = session.getMapper(ViewMapper.class);
			ViewCategory cat = new ViewCategory("Capacity", true);
			mapper.insertCategory(cat);
			DBViewInfo vi = new DBViewInfo();
			vi.setName("CPU report");
			vi.setDescription("daily");
			vi.setEnabled(true);
			vi.setLastModified(new Date(1000L));
			// The view joins the category before insertView; the read-back expects the category's
			// id as the view's category id.
			cat.add(vi);
			mapper.insertView(vi);
			vi.setBody("<functions><get-data metric=\"/CPU/It's busy\"/></functions>");
			vi.setRequiredPropsStr("a=1");
			// The body and required properties are written by this call; insertView does not store
			// them.
			mapper.setViewBodyAndReqProps(vi);

			DBViewInfo read = mapper.selectView(vi.getId());
			assertEquals("CPU report", read.getName());
			assertEquals(cat.getId(), read.getCategoryId());
			assertEquals(new Date(1000L), read.getLastModified());
			assertEquals("a=1", read.getRequiredPropsStr());
			assertEquals("Capacity", mapper.selectCategory(cat.getId()).getName());
			assertTrue(mapper.selectViewBody(vi.getId()).contains("get-data"));

			// XPath literals may hold single quotes (ViewStore.xpathLiteral)
			String xpath = "//*[contains(@metric, \"It's\")]";
			List<DBViewInfo> found = mapper.findViewsWithBody(xpath);
			assertEquals(1, found.size());
			assertTrue(found.get(0).getBody().contains("It's busy"));
			assertEquals(1, mapper.countMatches(xpath));
			// A path that matches no stored body counts 0.
			assertEquals(0, mapper.countMatches("//*[@metric=\"/Memory\"]"));
		}
	}
}
