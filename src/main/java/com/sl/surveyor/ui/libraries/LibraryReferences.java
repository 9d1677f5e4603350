/*
 * Runs a dialog listing the views passed in the "views" argument, one row per view showing its
 * category name and view name. Pressing OK sets the window attribute "OK" to TRUE and detaches the
 * window, so the caller can tell a confirmation from any other close.
 */
package com.sl.surveyor.ui.libraries;

import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.ui.SurveyorForwardComposer;

import java.util.Collection;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Button;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listitem;

public class LibraryReferences extends SurveyorForwardComposer {
	private static final long serialVersionUID = 1L;

	private Listbox viewsList;
	private Button okB;
	
	@SuppressWarnings("unchecked")
	@Override
	public void doAfterCompose(Component comp) throws Exception {
		super.doAfterCompose(comp);
		
		//setup list
		Collection<ViewInfo> views=(Collection<ViewInfo>)arg.get("views");
		
		for(ViewInfo view:views){
			Listitem li=new Listitem();
			li.setParent(viewsList);
			
			new Listcell(view.getCategory().getName()).setParent(li);
			new Listcell(view.getName()).setParent(li);
		}
		
		okB.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				self.setAttribute("OK", Boolean.TRUE);
				self.detach();
			}
		});
	}
}
