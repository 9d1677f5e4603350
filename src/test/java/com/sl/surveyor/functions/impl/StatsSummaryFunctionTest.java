/*
 * Checks that a stats-summary function asked only for "intercept" gives a one-column CategoryData
 * holding the regression intercept of its input. A fixed series is wrapped in an anonymous
 * SimpleFunction, the categories property is preset, and the built instance is evaluated with an
 * empty context.
 */
package com.sl.surveyor.functions.impl;

import static org.junit.Assert.assertEquals;

import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class StatsSummaryFunctionTest {

	/** Each statistic asked for gives one column; the intercept is the regression line's, at x = 0. */
	@Test
	public void interceptAloneGivesTheRegressionIntercept() throws Exception {
		final Series s = new Series("cpu");
		s.setMetric(new Metric("cpu"));
		// x is the time in milliseconds, 1 to 4, and y = 2x + 5 gives 7, 9, 11 and 13: an exact
		// line with slope 2, so the fit crosses x = 0 at 5.
		for (int x = 1; x <= 4; x++) {
			s.addOrUpdate(new Date(x), 2 * x + 5);
		}
		StatsSummaryFunctionDef def = new StatsSummaryFunctionDef();
		Map<String, PropertyDef> props = new HashMap<>();
		for (PropertyDef pd : def.getProperties())
			props.put(pd.getName(), pd);
		// Only one statistic is listed, which is why exactly one column is expected below.
		props.get("categories").moveToMode(PropertyMode.PRESET, "intercept");
		Function input = new SimpleFunction(null, null, null) {
			@Override
			public String getName() {
				return "fixed";
			}

			@Override
			public Data evaluateEx(@SuppressWarnings("rawtypes") Map context) {
				return s;
			}
		};
		CategoryData cd = (CategoryData) def.createInstance(Collections.singletonList(input), props)
				.evaluate(new HashMap<String, Object>(), null);
		assertEquals(1, cd.getColumnCount());
		assertEquals(5.0, cd.getValue(0, 0).doubleValue(), 1e-9);
	}
}
