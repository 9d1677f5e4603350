/*
 * Evaluates the first input, counts the systems it holds and records one KPI run through the
 * KpiRun method matching function_result, then returns a one-line Html message. The interval comes
 * from the input data, with the "interval" property and the context's "baseDate" as fallback.
 * collectSystems walks arrays recursively and fills two sets, which give the analyzed and in-group
 * counts. The group name comes from the context's "group" entry.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * "kpi-store-data" (capacity-management mode), the KPI counterpart of das-store-data: records a
 * KPI run of the kind named by function_result in the KPI datasource (KpiRun) for the systems its
 * input holds: the input's interval, the storage time (now), the systems with data, the systems in
 * the input, and the group of the evaluation context. Returns an Html summary.
 */
public class KpiStoreDataFunction extends SimpleFunction {

	public static final String NAME = "kpi-store-data";
	public static final String HEALTH = "health";
	public static final String RISK = "risk";
	public static final String EFFICIENCY = "efficiency";
	public static final String CHARGEBACK_ALLOCATION = "chargeback-allocation";
	public static final String CHARGEBACK_UTILIZATION = "chargeback-utilization";
	public static final String RECLAMATION = "reclamation";
	public static final String SYSTEM_COUNT = "system-count";
	/**
	 * TYPES_ALL is also the option list of kpi-delete-data's function_result, so a type added here
	 * needs its own branch in evaluateEx or storing it fails as unknown.
	 */
	public static final String[] TYPES_ALL = { HEALTH, RISK, EFFICIENCY, CHARGEBACK_ALLOCATION, CHARGEBACK_UTILIZATION,
			RECLAMATION, SYSTEM_COUNT };

	public KpiStoreDataFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def) {
		super(inputs, props, def);
	}

	@Override
	public String getName() {
		return NAME;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Data evaluateEx(Map evalContext) throws EvaluationException {
		Data data = inputs.get(0).evaluate(evalContext, getViewLogger());
		String type = getPropString("function_result", evalContext);
		Interval ivl = data.getInterval();
		if (ivl == null) {
			ivl = getPropInterval("interval", "baseDate", evalContext);
		}
		if (ivl == null) {
			throw new EvaluationException(this, "The input of " + NAME + " has no interval");
		}
		// Sets keep each name once, so a system appearing in several rows or array items counts
		// only once.
		Set<String> all = new HashSet<String>();
		Set<String> withData = new HashSet<String>();
		collectSystems(data, all, withData);
		Object g = evalContext.get("group");
		// A group object gives its name, any other value its toString, and a missing entry an
		// empty string, which leaves the group out of the message.
		String group = g instanceof AnObject ? ((AnObject) g).getName() : (g != null ? g.toString() : "");
		Date start = ivl.getStart(), end = ivl.getEnd(), now = new Date();
		// Example: a table whose system column reads sys1, sys2, sys1 gives analyzed 2 and inGroup
		// 2; for non-table data, a system without data raises inGroup alone.
		int analyzed = withData.size(), inGroup = all.size();
		if (HEALTH.equals(type)) {
			KpiRun.health(start, end, now, analyzed, inGroup, group, true);
		} else if (RISK.equals(type)) {
			KpiRun.risk(start, end, now, analyzed, inGroup, group, true);
		} else if (EFFICIENCY.equals(type)) {
			KpiRun.efficiency(start, end, now, analyzed, inGroup, group, true);
		} else if (CHARGEBACK_ALLOCATION.equals(type)) {
			KpiRun.chargebackAllocation(start, end, now, analyzed, inGroup, group, true);
		} else if (CHARGEBACK_UTILIZATION.equals(type)) {
			KpiRun.chargebackUtilization(start, end, now, analyzed, inGroup, group, true);
		} else if (RECLAMATION.equals(type)) {
			KpiRun.reclamation(start, end, now, analyzed, inGroup, group, true);
		} else if (SYSTEM_COUNT.equals(type)) {
			KpiRun.systemCount(start, end, now, analyzed, inGroup, group, true);
		} else {
			throw new EvaluationException(this, "Unknown function_result '" + type + "'");
		}
		String msg = "Stored the " + type + " KPI run of " + analyzed + " of " + inGroup + " systems"
				+ (group.length() > 0 ? " in group " + group : "");
		return new Html(NAME, null, null, "", msg);
	}

	/** The names of the systems in the data (table rows by their "system" or "object" column). */
	private void collectSystems(Data data, Set<String> all, Set<String> withData) {
		if (data instanceof Array) {
			for (Data item : ((Array) data).getItems()) {
				collectSystems(item, all, withData);
			}
		} else if (data instanceof TableData) {
			TableData t = (TableData) data;
			int col = t.getColumnNum("system");
			if (col < 0) {
				col = t.getColumnNum("object");
			}
			// The col >= 0 test ends the loop at once when the table has neither a "system" nor an
			// "object" column, so such a table adds nothing; every named row counts as a system
			// with data.
			for (int row = 0; col >= 0 && row < t.getRowCount(); row++) {
				Object name = t.getCell(row, col);
				if (name != null) {
					all.add(name.toString());
					withData.add(name.toString());
				}
			}
		} else if (data != null) {
			AnObject top = data.getTopLevelObject();
			if (top != null) {
				all.add(top.getName());
				// A non-table item with a top-level object always counts toward all, but toward
				// withData only when hasData reports values.
				if (data.hasData()) {
					withData.add(top.getName());
				}
			}
		}
	}
}
