/*
 * Turns series of file-system use into either health scores or months-until-full, and returns the
 * same data object it evaluated. evaluateEx checks function_result first, parses the bounds
 * through KpiCalculateFunction.thresholds, then hands everything to the recursive apply. apply
 * walks arrays and updates, point by point, the XYSeries that each Series returns from getValues.
 * The work-log line is written only after the values have been changed, and an interruption there
 * surfaces as an EvaluationException.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.utils.DASUtils;

import java.util.List;
import java.util.Map;

import org.jfree.data.xy.XYSeries;

/**
 * File system health and risk of a DAS run. The input series hold file system use in percent.
 * "health" scores each value with the efficiency score of DasCalculateEfficiency between the
 * efficiency_threshold bounds ("lower..upper"); "risk" gives the months until the file system is
 * full when its use grows by "growth" percent a month (0 when full, empty when it does not grow).
 * Series inside arrays are changed the same way; other data is handed on unchanged. With run_id
 * and work_id set, a line is written to the run's work log.
 */
public class DasFileSystemHealthAndRiskFunction extends SimpleFunction {

	public static final String NAME = "das-filesystem-health-and-risk";
	public static final String TYPE_HEALTH = "health";
	public static final String TYPE_RISK = "risk";
	public static final String[] TYPES_ALL = { TYPE_HEALTH, TYPE_RISK };

	public DasFileSystemHealthAndRiskFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def) {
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
		// A missing function_result is null and also fails this check.
		if (!TYPE_HEALTH.equals(type) && !TYPE_RISK.equals(type)) {
			throw new EvaluationException(this, "function_result must be one of health, risk");
		}
		// Parsed even for risk, where the bounds go unused, so a malformed efficiency_threshold
		// fails both types.
		double[] bounds = KpiCalculateFunction.thresholds(this, getPropString("efficiency_threshold", evalContext));
		Double growth = getPropDouble("growth", evalContext);
		// A missing growth becomes 0, which makes every risk value below 100% NaN and so empty.
		apply(data, type, bounds[0], bounds[1], growth == null ? 0 : growth);

		Integer runId = getPropInteger("run_id", evalContext);
		Integer workId = getPropInteger("work_id", evalContext);
		if (runId != null && workId != null) {
			try {
				DASUtils.logWorkMessage(runId, workId, "File system " + type + " calculated"
						+ (getPropString("service", evalContext) != null ? " for service " + getPropString("service", evalContext) : ""));
			} catch (InterruptedException e) {
				throw new EvaluationException(this, NAME + " was interrupted", e);
			}
		}
		return data;
	}

	private void apply(Data data, String type, double lower, double upper, double growth) {
		if (data instanceof Array) {
			for (Data item : ((Array) data).getItems()) {
				apply(item, type, lower, upper, growth);
			}
		} else if (data instanceof Series) {
			XYSeries values = ((Series) data).getValues();
			for (int i = 0; i < values.getItemCount(); i++) {
				Number y = values.getY(i);
				if (y == null) {
					continue;
				}
				double used = y.doubleValue();
				double value = TYPE_HEALTH.equals(type) ? DasCalculateEfficiency.getCPUScore(used, lower, upper)
						: monthsUntilFull(used, growth);
				// NaN is written as null, so points that never fill show as gaps rather than as
				// NaN numbers.
				values.updateByIndex(i, Double.isNaN(value) ? null : Double.valueOf(value));
			}
			// Only series get the function_result property; arrays and other data stay untagged.
			data.setProperty("function_result", type);
		}
	}

	/** Months until use reaches 100% at the given monthly growth; NaN when it never does. */
	static double monthsUntilFull(double usedPercent, double growthPercent) {
		// Checked before growth, so a full system reads 0 even when growth is 0 or missing.
		if (usedPercent >= 100) {
			return 0;
		}
		if (growthPercent <= 0 || usedPercent <= 0) {
			return Double.NaN;
		}
		// Solves used * (1 + g/100)^m = 100 for m; e.g. used 50 with growth 10 gives ln 2 / ln 1.1
		// ≈ 7.27 months.
		return Math.log(100.0 / usedPercent) / Math.log(1 + growthPercent / 100.0);
	}
}
