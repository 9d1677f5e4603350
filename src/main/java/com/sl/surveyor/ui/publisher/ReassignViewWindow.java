/*
 * Dialog for choosing a replacement view for a schedule; the window carries a PUBLISHER_ADMIN
 * privilege check. doAfterCompose parses the first target's inputs into params and fills the
 * category list. Selecting a category fills the view list with that category's enabled views.
 * Selecting a view checks that each of the view's required properties appears in params, and warnL
 * shows a warning if one is missing. onClick$okB requires both selections and returns the chosen
 * view as the "view" attribute.
 */
package com.sl.surveyor.ui.publisher;

import com.sl.security.UserPrivileges;
import com.sl.surveyor.App;
import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.publisher.ReportTarget;
import com.sl.surveyor.publisher.ScheduleStore;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.report.store.ViewStore;
import com.sl.surveyor.servlets.ServletUtils;
import com.sl.surveyor.ui.SurveyorForwardComposer;
import com.sl.surveyor.ui.ZKUtils;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;

public class ReassignViewWindow extends SurveyorForwardComposer {

	private static final long serialVersionUID = 1L;
	private Listbox surveyorCatLB;
	private Listbox surveyorViewLB;
	private Label warnL;
	private ReportSchedule s;
	private ViewInfo vi;
	private ViewStore vs;
	/**
	 * Inputs of the schedule's first target, parsed from its query string; it stays null when
	 * there are no targets, and then the compatibility check is skipped.
	 */
	private Map<String, Object> params = null;

	@Override
	public void doAfterCompose(Component comp) throws Exception {
		super.doAfterCompose(comp);

		ZKUtils.addPrivilegeCheck(window, UserPrivileges.Privilege.PUBLISHER_ADMIN);
		s = (ReportSchedule) arg.get("schedule");
		ScheduleStore ss = App.getScheduleStore();
		List<ReportTarget> targets = ss.getTargets(s);
		if (targets != null) {
			if (!targets.isEmpty()) {
				params = ServletUtils.convertQueryStringToMap(targets.get(0).getInputs());
			}
		}
		vs = App.getViews();
		populateSurveyorCategories();
	}

	private void populateSurveyorCategories() throws InterruptedException {
		// The case-insensitive TreeMap sorts categories by name regardless of case and keeps only
		// those with enabled views; two names differing only in case keep the later one.
		final Map<String, ViewCategory> sortedVisibleCategories = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (final ViewCategory vc : vs.getCategories()) {
			if (vc.hasEnabledViews()) {
				sortedVisibleCategories.put(vc.getName(), vc);
			}
		}
		for (Map.Entry<String, ViewCategory> entry : sortedVisibleCategories.entrySet()) {
			Listitem li = new Listitem(entry.getKey(), entry.getValue());
			li.setParent(surveyorCatLB);
			// Preselects the view category whose name equals the schedule's category name, case
			// included.
			if (entry.getKey().equals(s.getCategory().getName())) {
				li.setSelected(true);
			}
		}

		if (surveyorCatLB.getItemCount() > 0 && surveyorCatLB.getSelectedIndex() == -1) {
			surveyorCatLB.setSelectedIndex(0);
		}
		// Firing onSelect here fills the view list for the preselected category without user
		// action.
		Events.sendEvent("onSelect", surveyorCatLB, null);
	}

	public void onSelect$surveyorCatLB(Event ev) {
		// No category is selected when none has enabled views
		if (surveyorCatLB.getSelectedItem() != null) {
			populateViews((ViewCategory) surveyorCatLB.getSelectedItem().getValue());
		}
	}

	public void onSelect$surveyorViewLB(Event ev) {
		if (surveyorViewLB.getSelectedIndex() > -1) {
			vi = (ViewInfo) surveyorViewLB.getSelectedItem().getValue();

			final Map<?, ?> requiredProps = vi.getRequiredProperties();
			if (params != null) {
				// More required properties than inputs means at least one is missing; for example,
				// 3 required and 2 inputs shows the warning at once.
				if (requiredProps.size() > params.size()) {
					buildErrorMessage();
					return;
				}

				for (Map.Entry<?, ?> pd : requiredProps.entrySet()) {
					// A required key that is absent, or mapped to null, counts as missing.
					if (params.get(pd.getKey()) == null) {
						buildErrorMessage();
						return;
					}
				}
				// A compatible view clears any earlier warning; the warning never blocks OK.
				warnL.setValue(null);
			}
		}
	}

	private void buildErrorMessage() {
		final String msg = "The current inputs are not compatible with the required inputs for the view. "
				+ "You can edit each instance's inputs to fix this problem.";
		warnL.setValue(msg);
		warnL.setStyle("color:red;font-style:italic");
	}

	public void onClick$cancelB(Event ev) {
		self.detach();
	}

	public void onClick$okB(Event ev) throws Exception {
		try {
			if (surveyorCatLB.getSelectedItem() == null) {
				throw new WrongValueException(surveyorCatLB, "You need to select Surveyor Category.");
			}

			if (surveyorViewLB.getSelectedItem() == null) {
				throw new WrongValueException(surveyorViewLB, "You need to select Surveyor View.");
			}
		} catch (Exception e) {
			throw new WrongValueException(e);
		}

		// Returns vi, the view last handled by onSelect$surveyorViewLB, whether or not its inputs
		// matched.
		self.setAttribute("view", vi);
		self.detach();
	}

	/**
	 * Populate surveyorViewLB with the enabled views of the category
	 * 
	 * @param vc
	 */
	private void populateViews(ViewCategory vc) {
		surveyorViewLB.getItems().clear();
		// Names sort case-insensitively, and each item gets its view back through vc.getView by
		// name, so names differing only in case collapse to one item.
		final Collection<String> sortedViewNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		for (ViewInfo v : vc.getViews()) {
			if (v.isEnabled())
				sortedViewNames.add(v.getName());
		}
		for (String name : sortedViewNames) {
			Listitem li = new Listitem(name, vc.getView(name));
			li.setParent(surveyorViewLB);
		}
		if (surveyorViewLB.getItemCount() > 0) {
			// Auto-selecting the first view also runs its input check through the onSelect event.
			surveyorViewLB.setSelectedIndex(0);
			Events.sendEvent("onSelect", surveyorViewLB, null);
		}
	}
}
