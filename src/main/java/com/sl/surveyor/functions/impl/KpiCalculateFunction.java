/*
 * Computes one KPI number per input series and returns them as rows of a new table. evaluateEx
 * flattens the input into a list of series with collect. For allocation only, it first sums every
 * series so that each row can be a share of that total. The kind field, fixed when the definition
 * creates the instance, picks the formula for each series. thresholds is also used by the
 * file-system function to parse "lower..upper" bounds.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.UnsupportedInputException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jfree.data.xy.XYSeries;

/**
 * The kpi-calculate-* functions (capacity-management mode). Each input series holds the
 * utilisation (percent) of one system; the result is a table with one row per system (columns
 * "system", "metric", "value"):
 * <ul>
 * <li>efficiency: the efficiency score (DasCalculateEfficiency) of the average utilisation between
 * the efficiency_threshold bounds ("lower..upper");</li>
 * <li>chargeback-allocation: the system's share of the summed utilisation of all systems, times
 * "cost";</li>
 * <li>chargeback-utilization: the average utilisation (percent) times "cost" / 100;</li>
 * <li>reclamation: the capacity (percent) that stays unused below "threshold" at peak
 * utilisation, max(0, threshold - peak).</li>
 * </ul>
 */
public class KpiCalculateFunction extends SimpleFunction {

	public static final String EFFICIENCY = "efficiency";
	public static final String CHARGEBACK_ALLOCATION = "chargeback-allocation";
	public static final String CHARGEBACK_UTILIZATION = "chargeback-utilization";
	public static final String RECLAMATION = "reclamation";

	private final String kind;

	public KpiCalculateFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def, String kind) {
		super(inputs, props, def);
		this.kind = kind;
	}

	@Override
	public String getName() {
		// Includes the kind, e.g. "kpi-calculate-efficiency", and names both the result table and
		// the error messages.
		return "kpi-calculate-" + kind;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Data evaluateEx(Map evalContext) throws EvaluationException {
		Data data = inputs.get(0).evaluate(evalContext, getViewLogger());
		List<Series> series = new ArrayList<Series>();
		collect(data, series);

		TableData result = new TableData(getName());
		result.addColumn("system", String.class);
		result.addColumn("metric", String.class);
		result.addColumn("value", Double.class);
		result.setAttributes(data);

		double total = 0;
		// The total must be known before any row, since each allocation divides by the sum over
		// all series; empty ones add 0.
		if (CHARGEBACK_ALLOCATION.equals(kind)) {
			for (Series s : series) {
				total += sum(s.getValues());
			}
		}
		for (Series s : series) {
			XYSeries xy = s.getValues();
			// Series without points get no row, so the table can have fewer rows than there are
			// inputs.
			if (xy.getItemCount() == 0) {
				continue;
			}
			double value;
			if (EFFICIENCY.equals(kind)) {
				// Read for each series, so a malformed property fails at the first series that has
				// points.
				double[] bounds = thresholds(this, getPropString("efficiency_threshold", evalContext));
				value = DasCalculateEfficiency.getCPUScore(average(xy), bounds[0], bounds[1]);
			} else if (CHARGEBACK_ALLOCATION.equals(kind)) {
				// E.g. sums 30 and 70 with cost 200: shares 0.3 and 0.7 give 60 and 140. A zero
				// total gives 0 instead of dividing.
				value = total == 0 ? 0 : sum(xy) / total * cost(evalContext);
			} else if (CHARGEBACK_UTILIZATION.equals(kind)) {
				value = average(xy) * cost(evalContext) / 100.0;
			} else {
				Double threshold = getPropDouble("threshold", evalContext);
				// Any kind other than the three above, reclamation included, takes this branch;
				// e.g. threshold 80 with peak 65 gives 15, and peak 90 gives 0.
				value = Math.max(0, (threshold == null ? 100.0 : threshold) - xy.getMaxY());
			}
			AnObject top = s.getTopLevelObject();
			// The system column prefers the top-level object's name and falls back to the series
			// name; the metric column may be null.
			result.addRow(Arrays.asList(top != null ? top.getName() : s.getName(),
					s.getMetric() != null ? s.getMetric().getName() : null, Double.valueOf(value)));
		}
		return result;
	}

	@SuppressWarnings("rawtypes")
	private double cost(Map context) throws EvaluationException {
		Double cost = getPropDouble("cost", context);
		return cost == null ? 1.0 : cost;
	}

	/** The "lower..upper" bounds of an efficiency_threshold property, the defaults when not given. */
	static double[] thresholds(Function function, String text) throws EvaluationException {
		double[] ret = { DasCalculateEfficiency.DEFAULT_LOWER_THRESHOLD, DasCalculateEfficiency.DEFAULT_UPPER_THRESHOLD };
		if (text != null && text.contains("..")) {
			// Splits on a literal ".."; e.g. "20..80" gives 20 and 80. "20.." leaves one part, and
			// the index error becomes an EvaluationException. Text without ".." quietly keeps the
			// defaults.
			String[] parts = text.split("\\.\\.");
			try {
				ret[0] = Double.parseDouble(parts[0].trim());
				ret[1] = Double.parseDouble(parts[1].trim());
			} catch (RuntimeException e) {
				throw new EvaluationException(function, "efficiency_threshold must read lower..upper: " + text);
			}
		}
		return ret;
	}

	private static double sum(XYSeries xy) {
		double s = 0;
		for (int i = 0; i < xy.getItemCount(); i++) {
			if (xy.getY(i) != null) {
				s += xy.getY(i).doubleValue();
			}
		}
		return s;
	}

	/** The average of the non-null Y values, 0 when there are none. */
	private static double average(XYSeries xy) {
		int n = 0;
		for (int i = 0; i < xy.getItemCount(); i++) {
			if (xy.getY(i) != null) {
				n++;
			}
		}
		// Divides by the count of non-null values, so nulls do not drag the average down: 10,
		// null, 30 averages 20.
		return n == 0 ? 0 : sum(xy) / n;
	}

	private void collect(Data data, List<Series> series) throws EvaluationException {
		if (data instanceof Series) {
			series.add((Series) data);
		} else if (data instanceof Array) {
			for (Data item : ((Array) data).getItems()) {
				collect(item, series);
			}
		} else if (data == null) {
			// A null input is reported by name; any other data that is neither series nor array is
			// rejected as unsupported input.
			throw new EvaluationException(this, getName() + " has no input data");
		} else {
			throw new UnsupportedInputException(this, data);
		}
	}
}
