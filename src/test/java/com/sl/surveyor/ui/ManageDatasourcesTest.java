/*
 * Runs the datasource manager's dialogs against a real SurveyorDataLayer, a fresh app home and an
 * in-memory Derby database. A datasource built from the sql module's type is added, connected,
 * changed in EditDatasourceWindow and duplicated in CopyDatasourceWindow. The duplicate is then
 * removed, and a second data layer started on the same modules directory checks what was stored.
 */
package com.sl.surveyor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sl.surveyor.App;
import com.sl.surveyor.data.ShippedModules;
import com.sl.surveyor.data.SurveyorDataLayer;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.data.source.DatasourceType;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.utils.StringUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.zkoss.zk.ui.Component;
import org.zkoss.zul.Intbox;
import org.zkoss.zul.Textbox;

/**
 * Datasources as the datasource manager makes them: the new-datasource form (a field for every property
 * without a fixed value, starting at its default), the edit dialog (applied while connected, a blank
 * password keeps the stored one), the copy dialog, connect and delete.
 */
public class ManageDatasourcesTest {

	/**
	 * Searches depth-first with children in order and returns the first Textbox found, which may
	 * be c itself, or null when the tree has none.
	 */
	private static Textbox findTextbox(Component c) {
		if (c instanceof Textbox) {
			return (Textbox) c;
		}
		for (Component child : c.getChildren()) {
			Textbox tb = findTextbox(child);
			if (tb != null) {
				return tb;
			}
		}
		return null;
	}

	@Test
	public void datasourceIsCreatedFromTheFormEditedCopiedConnectedAndDeleted() throws Exception {
		File home = ShippedModules.newAppHome();
		StringUtils.initEncryption(home); // as App's start does: stored passwords are encrypted
		// The database lives only in this JVM's memory; the datasource below reaches the same one
		// through the database value memory:dsform.
		try (Connection db = DriverManager.getConnection("jdbc:derby:memory:dsform;create=true")) {
			db.createStatement().executeUpdate("create table samples (host varchar(64), ts timestamp, cpu double)");
			db.createStatement().executeUpdate("insert into samples values ('web1', current_timestamp, 1)");
		}
		SurveyorDataLayer dl = new SurveyorDataLayer(new File(home, "modules"), App.getConfig());
		App.setDataLayer(dl);
		dl.start();

		// what ManageDataNewWindow.createDatasource hands over
		DatasourceType type = dl.getModules().get("sql").getDatasourceType();
		Map<String, Object> form = new HashMap<String, Object>();
		// Like the form, every property without a fixed value except the name starts at its
		// default; the puts below then override or add what a user would type.
		for (PropertyDef pd : type.getProperties().values()) {
			if (pd.getPropertyValue() == null && !pd.getName().equals("name")) {
				form.put(pd.getName(), pd.getDefaultValue());
			}
		}
		form.put("dbType", "Derby");
		form.put("database", "memory:dsform");
		form.put("name", "Samples");
		form.put("password", "s3cret");
		Datasource ds = type.createDatasource(null, form);
		ds.test();
		dl.addDatasource(ds);
		ds.connect(true);
		// Connecting finishes in the background, so this polls every 100 ms for up to 300 tries,
		// about 30 seconds; if it never connects, the assertion message shows the datasource's
		// messages.
		for (int i = 0; i < 300 && !ds.isConnected(); i++) {
			Thread.sleep(100);
		}
		assertTrue(ds.getMessages().toString(), ds.isConnected());

		EditDatasourceWindow editWin = new EditDatasourceWindow(ds);
		// The edit dialog shows no stored password, and okClicked with the field left blank keeps
		// the stored s3cret.
		assertEquals("", ((Textbox) editWin.getFellow("password")).getValue());
		((Intbox) editWin.getFellow("dataFrequency")).setValue(120);
		editWin.okClicked();
		assertEquals(120, ds.getProperties().get("dataFrequency"));
		assertEquals("s3cret", ds.getProperties().get("password"));
		// The edit is applied while connected, and the datasource must be connected again within
		// the same 30 seconds.
		for (int i = 0; i < 300 && !ds.isConnected(); i++) {
			Thread.sleep(100);
		}
		assertTrue("reconnected after the edit", ds.isConnected());

		CopyDatasourceWindow copyWin = new CopyDatasourceWindow(ds);
		findTextbox(copyWin).setValue("Samples copy");
		copyWin.okClicked();
		Datasource copy = (Datasource) copyWin.getAttribute("datasource");
		dl.addDatasource(copy);
		// The copy gets its own id but the same database, and a lookup of Samples still finds the
		// original.
		assertNotEquals(ds.getId(), copy.getId());
		assertEquals("memory:dsform", copy.getProperties().get("database"));
		assertEquals(ds, dl.getDatasourceByName("Samples"));

		dl.removeDatasource(copy);
		dl.shutdown();
		// A second layer on the same modules directory sees only what was stored: the removed copy
		// is gone, while the edit and the password remain.
		SurveyorDataLayer restarted = new SurveyorDataLayer(new File(home, "modules"), App.getConfig());
		restarted.start();
		assertNull("a deleted datasource stays deleted", restarted.getDatasourceByName("Samples copy"));
		Datasource edited = restarted.getDatasourceByName("Samples");
		assertEquals(120, edited.getProperties().get("dataFrequency"));
		assertEquals("s3cret", edited.getProperties().get("password"));
		// the restarted layer reconnects it in the background: let that finish before the next test
		for (int i = 0; i < 300 && !edited.isConnected(); i++) {
			Thread.sleep(100);
		}
		edited.disconnect();
		restarted.shutdown();
	}
}
