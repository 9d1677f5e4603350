/*
 * Builds the model table in three stages. evaluateEx reads the system, interval, workload set,
 * summary type and text-only flag. collect flattens the results of all inputs into a list of
 * series, and each series is summarised into one row. The rows are rendered either as escaped
 * comma separated lines in a pre block or as an escaped Html table, both attached to the system.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.jfree.data.xy.XYSeries;

/**
 * "model-export": exports the workload model of one system (the "object" property) over the
 * interval for a workload set: a header (system, workload set, interval, point size) and one line
 * per input series with its metric, instance, point count, minimum, average and maximum. With
 * text-only the model is plain comma separated text, otherwise an Html table.
 */
public class ModelExportFunction extends SimpleFunction {

	public static final String NAME = "model-export";

	public ModelExportFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def) {
		super(inputs, props, def);
	}

	@Override
	public String getName() {
		return NAME;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Data evaluateEx(Map evalContext) throws EvaluationException {
		AnObject system = getPropAnObject("object", evalContext);
		if (system == null) {
			throw new EvaluationException(this, "No system was given to " + NAME);
		}
		// A missing interval is allowed and leaves the start and end cells empty; present times
		// are written as epoch milliseconds.
		Interval ivl = getPropInterval("interval", "baseDate", evalContext);
		String workloadSet = getPropString("workload-set", evalContext);
		// The summary type fills the point-size cell, or leaves it empty when unset.
		String summary = getPropString("summary-type", evalContext);
		boolean textOnly = getPropBoolean("text-only", evalContext);

		List<Series> series = new ArrayList<Series>();
		for (Function input : inputs) {
			collect(input.evaluate(evalContext, getViewLogger()), series);
		}

		List<String[]> rows = new ArrayList<String[]>();
		rows.add(new String[] { "system", "workload-set", "start", "end", "point-size" });
		rows.add(new String[] { system.getName(), workloadSet, ivl != null ? String.valueOf(ivl.getStart().getTime()) : "",
				ivl != null ? String.valueOf(ivl.getEnd().getTime()) : "", summary != null ? summary : "" });
		rows.add(new String[] { "metric", "instance", "points", "minimum", "average", "maximum" });
		for (Series s : series) {
			XYSeries xy = s.getValues();
			// The average skips null y values, while the point count covers every item: y values
			// 2, null and 4 give 3 points, minimum 2, average 3 and maximum 4.
			double sum = 0;
			int counted = 0;
			for (int i = 0; i < xy.getItemCount(); i++) {
				if (xy.getY(i) != null) {
					sum += xy.getY(i).doubleValue();
					counted++;
				}
			}
			int n = xy.getItemCount();
			// A series without a metric is labelled by its own name; an empty series leaves
			// minimum and maximum blank, and a series with no non-null value leaves the average
			// blank.
			rows.add(new String[] { s.getMetric() != null ? s.getMetric().getName() : s.getName(),
					s.getInstance() != null ? s.getInstance().getName() : "", String.valueOf(n),
					n > 0 ? String.valueOf(xy.getMinY()) : "", counted > 0 ? String.valueOf(sum / counted) : "",
					n > 0 ? String.valueOf(xy.getMaxY()) : "" });
		}

		StringBuilder sb = new StringBuilder();
		if (textOnly) {
			for (String[] row : rows) {
				// Text rows are joined by commas with no quoting, and the whole block is HTML
				// escaped once so characters such as < show as written.
				sb.append(String.join(",", row)).append('\n');
			}
			return new Html(NAME, system, null, "", "<pre>" + StringEscapeUtils.escapeHtml(sb.toString()) + "</pre>");
		}
		sb.append("<table class='model-export'>");
		for (String[] row : rows) {
			sb.append("<tr>");
			for (String cell : row) {
				sb.append("<td>").append(StringEscapeUtils.escapeHtml(cell)).append("</td>");
			}
			sb.append("</tr>");
		}
		sb.append("</table>");
		return new Html(NAME, system, null, "", sb.toString());
	}

	/**
	 * Nested arrays are walked recursively in item order; anything that is neither a Series nor an
	 * Array, null included, adds nothing.
	 */
	public static void collect(Data data, List<Series> series) {
		if (data instanceof Series) {
			series.add((Series) data);
		} else if (data instanceof Array) {
			for (Data item : ((Array) data).getItems()) {
				collect(item, series);
			}
		}
	}
}
