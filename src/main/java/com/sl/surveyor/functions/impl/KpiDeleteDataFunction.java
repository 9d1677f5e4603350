/*
 * Runs one parameterized SQL DELETE against the KPI datasource and reports how many rows it
 * removed as Html. evaluateEx builds the interval from the "interval" property and the context's
 * "baseDate". When function_result is set, it narrows the delete to one run type, converted by
 * toRunType. The function takes no inputs, and try-with-resources closes the connection and the
 * statement.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.datastorage.AppDatabaseConnector;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Deletes from the KPI datasource the runs (table "Run", see KpiRun) stored within the interval,
 * only those of the run type named by function_result when it is set. Returns an Html summary.
 */
public class KpiDeleteDataFunction extends SimpleFunction {

	public static final String NAME = "kpi-delete-data";

	public KpiDeleteDataFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def) {
		super(inputs, props, def);
	}

	@Override
	public String getName() {
		return NAME;
	}

	/** The RunType label KpiRun stores for a function_result value ("chargeback-allocation" gives "ChargebackAllocation"). */
	static String toRunType(String type) {
		// Splits on hyphens and capitalises each non-empty part, so a leading, trailing or doubled
		// hyphen adds nothing and an empty string gives an empty label; evaluateEx calls it only
		// when function_result is set, so it never sees null.
		StringBuilder sb = new StringBuilder();
		for (String part : type.split("-")) {
			if (part.length() > 0) {
				sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
			}
		}
		return sb.toString();
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Data evaluateEx(Map evalContext) throws EvaluationException {
		Interval ivl = getPropInterval("interval", "baseDate", evalContext);
		if (ivl == null) {
			throw new EvaluationException(this, "'$interval' has not been defined for " + getName());
		}
		String type = getPropString("function_result", evalContext);
		// The RunType condition and its third parameter go together: without a type only two
		// placeholders exist, and the "::" cast turns the bound string into the RunType column
		// type; both time bounds are inclusive.
		String sql = "DELETE FROM \"Run\" WHERE \"TimeStorage\" >= ? AND \"TimeStorage\" <= ?"
				+ (type != null ? " AND \"RunType\" = ?::\"RunType\"" : "");
		int count;
		try (Connection conn = AppDatabaseConnector.getConnection(App.getConfig().getKpiDatasourceName());
				PreparedStatement ps = conn.prepareStatement(sql)) {
			// Interval ends are bound as epoch milliseconds, the unit TimeStorage is compared in.
			ps.setLong(1, ivl.getStart().getTime());
			ps.setLong(2, ivl.getEnd().getTime());
			if (type != null) {
				ps.setString(3, toRunType(type));
			}
			count = ps.executeUpdate();
		} catch (SQLException e) {
			throw new EvaluationException(this, "Unable to delete KPI data - " + e.getMessage(), e);
		}
		return new Html(NAME, null, null, "", count + " KPI run(s) deleted");
	}
}
