/*
 * Dialog that asks for a name and clones an existing Datasource under that name. The constructor
 * prefills the textbox with the original's name and adds a NameConstraint built from every current
 * datasource name, nine forbidden characters and 50. It wires up OK, Cancel and Enter. okClicked
 * creates the new datasource and stores it in the window's "datasource" attribute before
 * detaching, so a caller can read it after the window closes. Cancel detaches without setting that
 * attribute.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.App;
import com.sl.surveyor.data.source.Datasource;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Button;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Window;

class CopyDatasourceWindow extends Window{
	private static final long serialVersionUID = 1L;
	private Textbox nameTB;
	private Datasource orig = null;

	public CopyDatasourceWindow(Datasource origDs) {
		super("Copy Datasource from existing datasource", "normal", false);
		orig = origDs;

		setWidth("300px");

		Vbox vb = new Vbox();
		vb.setParent(this);

		new Label("New datasource name:").setParent(vb);
		nameTB = new Textbox();
		nameTB.setParent(vb);
		nameTB.setText(origDs.getName());

		Collection<String> existingDatasourceNames = new HashSet<String>();
		for(Datasource ds : App.getData().getDatasources().values()){
			existingDatasourceNames.add(ds.getName());
		}
		nameTB.setConstraint(new NameConstraint(existingDatasourceNames,
				Arrays.asList(new String[] { ":", "\\", "=", ";", ",", "'", "\t",
						"<", ">" }), 50));

		Hbox hb = new Hbox();
		hb.setParent(vb);
		hb.setStyle("margin-top:4px; margin-bottom:0px");

		Button ok = new Button("OK");
		ok.setWidth("60px");
		ok.setParent(hb);

		Button cancel = new Button("Cancel");
		cancel.setWidth("60px");
		cancel.setParent(hb);

		cancel.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				detach();
			}
		});

		EventListener okListener = new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				okClicked();
			}
		};

		ok.addEventListener("onClick", okListener);
		// Pressing Enter in the name box is forwarded as a click on OK, so both paths go through
		// okClicked.
		nameTB.addForward("onOK", ok, "onClick");
	}

	protected void okClicked() throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		// An invalid name leaves the window open and creates nothing.
		if(!nameTB.isValid()){
			return;
		}
		
		// A shallow copy of the original's properties with only "name" replaced, so the original's
		// own map is not changed. The new datasource is created from the same type.
		Map<String, Object> props = new HashMap<String, Object>(orig.getProperties());
		props.put("name", nameTB.getValue());

		Datasource ds = orig.getType().createDatasource(null, props);

		setAttribute("datasource", ds);
		detach();
	}
}
