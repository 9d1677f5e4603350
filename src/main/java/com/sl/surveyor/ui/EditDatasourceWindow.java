/*
 * Builds one grid row per editable property of the datasource's type: a select for SELECT, an
 * integer box for INTEGER and a text box otherwise. It records in shown the text each field
 * started with. okClicked reads every field back as text and keeps only the values that differ
 * from shown. It hands those to the handler in one update; when nothing changed the datasource is
 * left untouched but is still returned.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.App;
import com.sl.surveyor.data.source.DataServiceDatasourceHandler;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Button;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Intbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Window;

/**
 * Edits an existing datasource's properties (those without a fixed value, except its name). The
 * changed values go, as text, through DataServiceDatasourceHandler.updateDatasource, the way the
 * data service updates a datasource: it disconnects the datasource, updates and stores it and
 * connects it again when it was connected. A password is never shown; left blank it keeps its
 * stored value. On OK the datasource is handed back through the "datasource" attribute.
 */
class EditDatasourceWindow extends Window {
	private static final long serialVersionUID = 1L;
	private final Datasource ds;
	/**
	 * Insertion order keeps the rows, and the later update, in the order of the type's properties.
	 */
	private final Map<PropertyDef, Component> fields = new LinkedHashMap<PropertyDef, Component>();
	/**
	 * Starting text per property name. okClicked sends only the fields whose text differs from it,
	 * so an untouched field is never rewritten.
	 */
	private final Map<String, String> shown = new HashMap<String, String>();

	public EditDatasourceWindow(Datasource ds) {
		super("Edit Datasource " + ds.getName(), "normal", false);
		this.ds = ds;
		setWidth("450px");
		Grid grid = new Grid();
		grid.setParent(this);
		Rows rows = new Rows();
		rows.setParent(grid);
		for (PropertyDef pd : ds.getType().getProperties().values()) {
			// Properties with a fixed value, and the name, are not editable here.
			if (pd.getPropertyValue() != null || pd.getName().equals("name")) {
				continue;
			}
			Object value = ds.getProperties().get(pd.getName());
			// A password starts as "" in shown as well, so an empty password box compares equal
			// and is skipped, keeping the stored password.
			String text = value == null || pd.getType() == PropertyDef.PASSWORD ? ""
					: PropertyUtils.toString(pd.getName(), pd.getType(), value);
			shown.put(pd.getName(), text);
			Component field;
			if (pd.getType() == PropertyDef.SELECT) {
				Listbox lb = new Listbox();
				lb.setMold("select");
				for (Object option : pd.getOptions()) {
					Listitem li = lb.appendItem(String.valueOf(option), null);
					// The option whose label equals the stored value's text is preselected.
					if (li.getLabel().equals(text)) {
						lb.setSelectedItem(li);
					}
				}
				field = lb;
			} else if (pd.getType() == PropertyDef.INTEGER) {
				Intbox ib = new Intbox();
				// Only an Integer value fills the box; any other stored type leaves it empty.
				ib.setValue(value instanceof Integer ? (Integer) value : null);
				field = ib;
			} else {
				Textbox tb = new Textbox(text);
				tb.setWidth("200px");
				if (pd.getType() == PropertyDef.PASSWORD) {
					tb.setType("password");
					tb.setPlaceholder("unchanged");
				}
				field = tb;
			}
			Row row = new Row();
			row.setParent(rows);
			new Label(pd.getName()).setParent(row);
			field.setId(pd.getName());
			field.setParent(row);
			fields.put(pd, field);
		}

		Hbox hb = new Hbox();
		hb.setParent(this);
		Button ok = new Button("OK");
		ok.setParent(hb);
		Button cancel = new Button("Cancel");
		cancel.setParent(hb);
		ok.addEventListener("onClick", new EventListener<Event>() {
			@Override
			public void onEvent(Event event) throws Exception {
				okClicked();
			}
		});
		cancel.addEventListener("onClick", new EventListener<Event>() {
			@Override
			public void onEvent(Event event) throws Exception {
				detach();
			}
		});
	}

	@SuppressWarnings("unchecked")
	protected void okClicked() {
		JSONObject changed = new JSONObject();
		for (Map.Entry<PropertyDef, Component> e : fields.entrySet()) {
			PropertyDef pd = e.getKey();
			Component c = e.getValue();
			String text;
			if (c instanceof Listbox) {
				Listitem li = ((Listbox) c).getSelectedItem();
				text = li == null ? "" : li.getLabel();
			} else if (c instanceof Intbox) {
				Integer i = ((Intbox) c).getValue();
				text = i == null ? "" : i.toString();
			} else {
				text = ((Textbox) c).getValue();
			}
			// Example: a value shown as "db1" and still "db1" is skipped; changed to "db2", it
			// goes into changed as "db2".
			if (text.equals(shown.get(pd.getName()))) {
				continue;
			}
			// the handler takes passwords encrypted, as the data service sends them
			changed.put(pd.getName(), pd.getType() == PropertyDef.PASSWORD ? App.encryptPassword(text) : text);
		}
		if (!changed.isEmpty()) {
			// A reconnect is requested unless the datasource is inactive.
			DataServiceDatasourceHandler.updateDatasource(ds.getModule(), ds,
					ds.getStatus() != Datasource.Status.inactive, changed);
		}
		// Set even when nothing changed, so the caller refreshes after any OK; Cancel detaches
		// without it.
		setAttribute("datasource", ds);
		detach();
	}
}
