/*
 * Builds a view's functions from XML, derives the inputs they require, and checks input strings of
 * a schedule target against them with ManageSchedulesWindow.checkInputs. The events, scheduling
 * and intervals are set up first because the function definitions read the intervals.
 */
package com.sl.surveyor.ui.view;

import static org.junit.Assert.assertEquals;

import com.sl.surveyor.App;
import com.sl.surveyor.InternalDBTestSupport;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.publisher.ReportTarget;
import com.sl.surveyor.report.store.ViewStore;
import com.sl.surveyor.report.store.ViewVisitorAdapter;
import com.sl.surveyor.ui.publisher.ManageSchedulesWindow;
import com.sl.surveyor.ui.publisher.ManageSchedulesWindow.ValidInputStatus;
import com.sl.surveyor.utils.FunctionUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Saving a view that schedules publish (ManageViewsWindow): the inputs of their targets are checked
 * against the inputs the edited view requires, and save_referenced_view.zul shows the result.
 */
public class SaveReferencedViewTest {

	/**
	 * Wraps the inputs string in a single ReportTarget, so each assertion checks one target.
	 */
	private static ValidInputStatus check(Map<String, String> required, String inputs) {
		ReportTarget t = new ReportTarget("reports/x");
		t.setInputs(inputs);
		return ManageSchedulesWindow.checkInputs(required, Collections.singletonList(t));
	}

	@Test
	public void theSchedulesInputsAreCheckedAgainstTheEditedView() throws Exception {
		InternalDBTestSupport.start();
		if (App.getIntervals() == null) {
			// function definitions read the intervals
			Events.initialize();
			App.initSchedulingService();
			App.initIntervals();
		}
		final List<Function> inputs = ViewStore.buildFunctions("<functions><threshold-filter limit='prompt:6'"
				+ " include='above'><load key='cpu'/></threshold-filter></functions>", new ViewVisitorAdapter());
		Map<String, String> required = FunctionUtils.buildRequiredProps(() -> inputs, new HashMap<String, Object>());
		// The only prompt is limit, so required has one key; its id is read back from the map
		// rather than written out.
		String limitId = required.keySet().iterator().next();

		// The test expects an error when no inputs are given, a valid result when the limit is
		// supplied with summary-type=false, and a warning when the limit comes with the extra key
		// system.
		assertEquals(ValidInputStatus.error, check(required, ""));
		assertEquals(ValidInputStatus.valid, check(required, limitId + "=5&summary-type=false"));
		assertEquals(ValidInputStatus.warning, check(required, limitId + "=5&system=web1"));
	}
}
