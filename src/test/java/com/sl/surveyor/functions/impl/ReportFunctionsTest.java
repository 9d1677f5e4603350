/*
 * Each test wraps a function XML fragment in a one-view document, loads it, runs it through
 * ReportGenerator and inspects the data or page it returns. start() boots the shared App state
 * once per JVM, and every nested class relies on it. run() calls start() itself, but tests that
 * touch App config or FunctionUtils before any run call start() first. context() gives each run a
 * fresh Cache. save() and the direct Cache puts seed the data that load elements later read by
 * key. data() and ys() unwrap the report into values to assert on.
 */
package com.sl.surveyor.functions.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sl.surveyor.App;
import com.sl.surveyor.Config;
import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.HtmlArray;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.PropertyData;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.SurveyorDataLayer;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.report.ReportGenerator;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewExportImport;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.report.store.ViewVisitorAdapter;
import com.sl.surveyor.utils.FunctionUtils;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.groovy.jsr223.GroovyScriptEngineImpl;
import org.jdom.Element;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.xy.XYSeries;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;

/**
 * Runs views given as XML the way the application does: ViewExportImport builds the functions
 * through FunFactory and ReportGenerator evaluates them, on data the tests make. The application
 * is started only as far as that needs: an in-memory internal database (app home under
 * "test_files"), the job store, the intervals, a data layer without modules and the Groovy engine.
 * One nested class per group of functions.
 */
@RunWith(Enclosed.class)
public class ReportFunctionsTest {
	/**
	 * Milliseconds per hour (60 × 60 × 1000); every run interval and point time is built as T0
	 * plus a multiple of this.
	 */
	static final long HOUR = 3600000L;
	/** Local midnight of 2024-01-01; the data made by the tests starts here. */
	static final long T0 = new java.util.GregorianCalendar(2024, 0, 1).getTimeInMillis();

	/**
	 * Static, so it is shared by all nested classes and never reset: once set, every later test
	 * reuses the same App home, database and config.
	 */
	private static boolean started;

	/**
	 * Synchronized so that two test classes running at once cannot both pass the flag check and
	 * boot the App twice.
	 */
	static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		// A fresh temp directory per boot; App home is its "test_files" subdirectory.
		File home = new File(Files.createTempDirectory("fn").toFile(), "test_files");
		new File(home, "classes").mkdirs();
		// The modules directory stays empty and is handed to SurveyorDataLayer below, so the data
		// layer starts with no modules.
		new File(home, "modules").mkdirs();
		// The internal database script must sit under the home's classes directory; it is copied
		// from the test classpath, and REPLACE_EXISTING keeps a rerun from failing on an existing
		// copy.
		try (InputStream in = ReportFunctionsTest.class.getResourceAsStream("/derbyInit.sql")) {
			Files.copy(in, new File(home, "classes/derbyInit.sql").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// The flag is only set after the last of these steps, so an exception part-way leaves it
		// false and the next call starts over in a new temp directory.
		App.setAppHome(home);
		Config config = new Config(new File(home, "application.properties"), new File(home, "user.properties"));
		App.setConfig(config);
		App.initSqlSessionFactory(App.getInternalDataSource(false, false));
		App.initSchedulingService();
		App.initJobStore();
		App.initIntervals();
		App.setDataLayer(new SurveyorDataLayer(new File(home, "modules"), config));
		App.setGroovyEngine(new GroovyScriptEngineImpl());
		started = true;
	}

	/** The evaluation context of a run over [T0, T0 + hours]. */
	static Map<String, Object> context(int hours) {
		// Example: context(24) covers [T0, T0 + 86,400,000 ms], named "test", with baseDate at the
		// end; hours * HOUR is long arithmetic, so large hour counts do not overflow int.
		Map<String, Object> ctx = new HashMap<String, Object>();
		ctx.put("interval", new IntervalDefinition(null, "test", new Date(T0), new Date(T0 + hours * HOUR)));
		ctx.put("baseDate", new Date(T0 + hours * HOUR));
		// A new Cache per context keeps keys saved by one test from being seen by another.
		ctx.put(Cache.CONTEXT_KEY, new Cache());
		return ctx;
	}

	/** Puts an hourly series (first point at T0) into the context's cache under the key. */
	static void save(Map<String, Object> ctx, String key, double... values) {
		// autoSort true and duplicate x values disallowed, per the XYSeries constructor.
		XYSeries xy = new XYSeries(key, true, false);
		for (int i = 0; i < values.length; i++) {
			// Point i lands at T0 + i hours; save(ctx, "cpu", 1, 2, 3) gives points at T0, T0 + 1h
			// and T0 + 2h.
			xy.add(T0 + i * HOUR, values[i]);
		}
		Series s = new Series(xy);
		// The interval ends one hour past the last point, so for n values it matches the end of
		// context(n).
		s.setInterval(new Interval(new Date(T0), new Date(T0 + values.length * HOUR)));
		((Cache) ctx.get(Cache.CONTEXT_KEY)).put(key, s);
	}

	/** Runs the view whose body is the given function XML and returns the report. */
	static Html run(String functionsXml, Map<String, Object> ctx) throws Exception {
		start();
		final List<ViewInfo> views = new ArrayList<ViewInfo>();
		// The fragment becomes the whole body of view 'v' in category 'c', so it must be a
		// sequence of function elements valid inside a view.
		new ViewExportImport().loadViewCategoriesFromReader(new StringReader("<?xml version='1.0' ?><views><category name='c'><view name='v'>"
				+ functionsXml + "</view></category></views>"), new ViewVisitorAdapter() {
					@Override
					public void visit(ViewInfo vi, ViewCategory vc, Element viewElem) {
						// The adapter's own handling runs before the view is recorded.
						super.visit(vi, vc, viewElem);
						views.add(vi);
					}
				});
		ViewLogger vl = new ViewLogger();
		vl.enableAll();
		// Only one view is defined, so index 0 is it; if loading yields none, get(0) throws.
		// call() runs the report synchronously on this thread.
		return new ReportGenerator(views.get(0), ctx, "tester", null, vl).call();
	}

	/** The data the report was made from (the last input of the report). */
	static Data data(Html report) {
		// A report with no data means evaluation failed; putting the body into the message shows
		// the error text the page carries.
		if (report.getData() == null) {
			throw new AssertionError("no data in report: " + report.getBodySection());
		}
		return report.getData();
	}

	/**
	 * Only y values are copied, in series order, so tests compare values regardless of their
	 * timestamps.
	 */
	static double[] ys(Series s) {
		XYSeries xy = s.getValues();
		double[] ret = new double[xy.getItemCount()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = xy.getY(i).doubleValue();
		}
		return ret;
	}

	/** Data retrieval functions: static values and values loaded from the evaluation context. */
	public static class DataRetrieval {

		@Test
		public void staticValueSpansTheRunInterval() throws Exception {
			// A static value yields exactly two points, at the run interval's start and end, both
			// with the given value.
			Html report = run("<static-value value='42.5' metric-name='limit'/>", context(24));
			Series s = (Series) data(report);
			assertArrayEquals(new double[] { 42.5, 42.5 }, ys(s), 0);
			assertEquals(T0, s.getValues().getX(0).longValue());
			assertEquals(T0 + 24 * HOUR, s.getValues().getX(1).longValue());
			assertEquals("limit", s.getMetric().getName());
		}

		@Test
		public void loadReturnsTheSavedData() throws Exception {
			Map<String, Object> ctx = context(3);
			save(ctx, "cpu", 1, 2, 3);
			Series s = (Series) data(run("<load key='cpu'/>", ctx));
			assertArrayEquals(new double[] { 1, 2, 3 }, ys(s), 0);
		}

		@Test
		public void appendCollectsEachPageUnderItsKey() throws Exception {
			// Two append elements share one key, so both template pages end up in a single
			// HtmlArray.
			HtmlArray pages = (HtmlArray) data(run("<append key='pages'><template template='one'/></append>"
					+ "<append key='pages'><template template='two'/></append>", context(1)));
			assertEquals(2, pages.getSize());
		}

		@Test
		public void badStaticValueIsReportedInThePage() throws Exception {
			Html report = run("<static-value value='abc'/>", context(1));
			// A bad property value does not throw; the failure appears as text in the page body.
			assertTrue(report.getBodySection(), report.getBodySection().contains("abc is invalid for value property"));
		}
	}

	/** Filter functions over data made by the test. */
	public static class Filters {

		private static Series filter(String attrs) throws Exception {
			Map<String, Object> ctx = context(6);
			save(ctx, "cpu", 6, 1, 7, 8, 2, 9);
			// Data 6, 1, 7, 8, 2, 9 at hours 0 to 5 are filtered by the attributes the caller
			// gives.
			return (Series) data(run("<threshold-filter " + attrs + "><load key='cpu'/></threshold-filter>", ctx));
		}

		@Test
		public void thresholdKeepsValuesAboveOrBelowTheLimit() throws Exception {
			assertArrayEquals(new double[] { 6, 7, 8, 9 }, ys(filter("limit='6' include='above'")), 0);
			// the default is below, and a value equal to the limit is kept
			assertArrayEquals(new double[] { 6, 1, 2 }, ys(filter("limit='6'")), 0);
		}

		@Test
		public void thresholdWithConsecutiveKeepsOnlyRuns() throws Exception {
			// Above 5 are 6, 7, 8 and 9, at positions 0, 2, 3 and 5; only positions 2 and 3 are
			// adjacent, so just 7 and 8 form a run of two.
			assertArrayEquals(new double[] { 7, 8 }, ys(filter("limit='5' include='above' consecutive='2'")), 0);
		}

		@Test
		public void invalidLimitIsReported() throws Exception {
			Map<String, Object> ctx = context(2);
			save(ctx, "cpu", 1, 2);
			Html report = run("<threshold-filter limit='high'><load key='cpu'/></threshold-filter>", ctx);
			assertTrue(report.getBodySection(), report.getBodySection().contains("high is invalid for limit property"));
		}

		@Test
		public void inclusiveDateRangeEndsAtTheEndHour() throws Exception {
			Map<String, Object> ctx = context(30);
			// Thirty hourly zero points cover hours 0 to 29; the one-day range keeps 24 of them.
			save(ctx, "cpu", new double[30]);
			Series day = (Series) data(run("<date-filter dates='24/01/01..24/01/01' hours='0..24' inclusive='true'><load key='cpu'/></date-filter>", ctx));
			assertEquals(24, day.getValues().getItemCount());
		}
	}

	/** Transform functions over data made by the test. */
	public static class Transforms {

		@Test
		public void statsSummarizesTheChosenCategories() throws Exception {
			Map<String, Object> ctx = context(4);
			save(ctx, "cpu", 2, 4, 6, 8);
			// Of 2, 4, 6 and 8, the average is 20 / 4 = 5, the max 8 and the min 2. Column keys
			// come back in lower case.
			CategoryData cd = (CategoryData) data(run("<stats categories='Average,Maximum,Minimum'><load key='cpu'/></stats>", ctx));
			DefaultCategoryDataset ds = cd.getCategory();
			assertEquals(3, ds.getColumnCount());
			assertEquals(5.0, ds.getValue(0, ds.getColumnIndex("average")).doubleValue(), 1e-9);
			assertEquals(8.0, ds.getValue(0, ds.getColumnIndex("maximum")).doubleValue(), 1e-9);
			assertEquals(2.0, ds.getValue(0, ds.getColumnIndex("minimum")).doubleValue(), 1e-9);
		}

		@Test
		public void summarizeSeriesSumsTheSeriesWithOrWithoutDisplayName() throws Exception {
			// The same check runs once without and once with a display-name attribute.
			for (String displayName : new String[] { "", " display-name='sum'" }) {
				Map<String, Object> ctx = context(3);
				save(ctx, "cpu", 1, 2, 3);
				save(ctx, "mem", 10, 20, 30);
				Series sum = (Series) data(run("<summarize-series" + displayName + "><load key='cpu'/><load key='mem'/></summarize-series>", ctx));
				// Point by point: 1 + 10, 2 + 20, 3 + 30.
				assertArrayEquals(new double[] { 11, 22, 33 }, ys(sum), 1e-9);
				// Without display-name the result takes the element name.
				assertEquals(displayName.isEmpty() ? "summarize-series" : "sum", sum.getName());
			}
		}

		@Test
		public void rateIsTheChangePerSecond() throws Exception {
			Map<String, Object> ctx = context(3);
			// Points one hour (3600 s) apart: (7200 − 0) / 3600 = 2 and (10800 − 7200) / 3600 = 1,
			// so three inputs give two rates.
			save(ctx, "bytes", 0, 7200, 10800);
			assertArrayEquals(new double[] { 2, 1 }, ys((Series) data(run("<rate change='rate'><load key='bytes'/></rate>", ctx))), 1e-9);
		}

		@Test
		public void hourShiftOfBothPutsTheShiftedRequestBackOnTheRun() throws Exception {
			// With the shift applied both ways, the first point lands back at the run's start, T0.
			Series s = (Series) data(run("<time-adjust type='hours' value='1' shift='both'><static-value value='5'/></time-adjust>", context(2)));
			assertEquals(T0, s.getValues().getX(0).longValue());
		}

		@Test
		public void combineMergesThePropertiesOfEveryInput() throws Exception {
			Map<String, Object> ctx = context(1);
			for (String key : new String[] { "os", "cpus" }) {
				// Each key gets its own PropertyData holding one property: os=linux and cpus=4.
				PropertyData p = new PropertyData(key);
				p.getProps().setProperty(key, key.equals("os") ? "linux" : "4");
				((Cache) ctx.get(Cache.CONTEXT_KEY)).put(key, p);
			}
			PropertyData combined = (PropertyData) data(run("<combine><load key='os'/><load key='cpus'/></combine>", ctx));
			assertEquals("linux", combined.getProps().getProperty("os"));
			assertEquals("4", combined.getProps().getProperty("cpus"));
		}

		@Test
		public void tableJoinKeepsOneColumnForASharedNameWithASpace() throws Exception {
			Map<String, Object> ctx = context(1);
			for (String key : new String[] { "a", "b" }) {
				TableData t = new TableData(key);
				// Both tables have a "Host Name" column; the join condition names it host_name.
				t.addColumn("Host Name", String.class).addColumn(key, Double.class);
				t.addRow(Arrays.asList(key.equals("a") ? "h1" : "h2", 1.0));
				((Cache) ctx.get(Cache.CONTEXT_KEY)).put(key, t);
			}
			TableData joined = (TableData) data(run("<table-join join-type='full-outer' condition='a.host_name = b.host_name'>"
					+ "<load key='a'/><load key='b'/></table-join>", ctx));
			assertEquals(Arrays.asList("Host Name", "a", "b"), joined.getColumnNames());
			// A full outer join with no matching host keeps both rows, and the shared column holds
			// each side's host.
			assertEquals(Arrays.asList("h1", "h2"), joined.getColumnValues(0));
		}

		@Test
		public void changingAColumnTypeOfACopyLeavesTheSourceTable() {
			TableData t = new TableData("t").addColumn("n", String.class).addRow(Arrays.asList("5"));
			// The copy constructor gives a table whose type change does not reach the source; "5"
			// becomes 5.0 in the copy only.
			TableData copy = new TableData(t).changeColumnType(0, Double.class);
			assertEquals(5.0, copy.getCell(0, 0));
			assertEquals(String.class, t.getColumnClass(0));
		}

		@Test
		public void aNumericColumnTypeNullsTheCellsThatAreNoNumbers() {
			TableData t = new TableData("t").addColumn("n", String.class).addRow(Arrays.<Object>asList("n/a")).addRow(Arrays.<Object>asList("5"));
			t.changeColumnType(0, Double.class);
			// "n/a" cannot be read as a number and becomes null, while "5" becomes 5.0.
			assertEquals(Arrays.asList(null, 5.0), t.getColumnValues(0));
		}

		@Test
		public void aColumnMovedPastTheLastIsRefusedAndKept() {
			TableData t = new TableData("t").addColumn("a", String.class).addColumn("b", String.class);
			// With two columns, index 2 is past the last; the call throws and the column order
			// stays a, b.
			assertThrows(IndexOutOfBoundsException.class, () -> t.moveColumn(0, 2));
			assertEquals(Arrays.asList("a", "b"), t.getColumnNames());
		}

		@Test
		public void suppressingTwoRowsDropsThoseRows() {
			TableData t = new TableData("t").addColumn("a", String.class);
			for (String row : new String[] { "r0", "r1", "r2", "r3" })
				t.addRow(Arrays.<Object>asList(row));
			// Rows 1 and 2 are suppressed, leaving r0 and r3 in their original order.
			assertEquals(Arrays.asList("r0", "r3"), t.suppressData(Arrays.asList(1, 2), true).getColumnValues(0));
		}
	}

	/** Trendline and forecasting over data made by the test. */
	public static class Forecasting {

		private static SeriesArray forecast(String xml, double... values) throws Exception {
			// The run interval has as many hours as there are values, so it ends one hour after
			// the last point.
			Map<String, Object> ctx = context(values.length);
			save(ctx, "cpu", values);
			return (SeriesArray) data(run(xml, ctx));
		}

		@Test
		public void linearTrendlineIsTheLeastSquaresLine() throws Exception {
			// For x = 0 to 3 and y = 1, 3, 2, 4, the means are 1.5 and 2.5; Sxy = 4 and Sxx = 5
			// give slope 4 / 5 = 0.8 and intercept 2.5 − 0.8 × 1.5 = 1.3. The fitted line is
			// series 1.
			SeriesArray result = forecast("<trendline><load key='cpu'/></trendline>", 1, 3, 2, 4);
			assertEquals(2, result.getCount());
			// slope 0.8 per point, intercept 1.3
			assertArrayEquals(new double[] { 1.3, 2.1, 2.9, 3.7 }, ys(result.getSeries(1)), 1e-3);
		}

		@Test
		public void polynomialForecastProjectsPastTheLastPoint() throws Exception {
			SeriesArray result = forecast("<forecasting forecasting-model='Polynomial' polynomial-order='1' projection='0.125' type='hours'"
					+ " accuracy-indicators='MSE'><load key='cpu'/></forecasting>", 1, 2, 3, 4);
			assertEquals(2, result.getCount());
			Series forecast = result.getSeries(1);
			// A first-order fit of 1, 2, 3, 4 is y = x + 1 exactly, so the projected points are 5,
			// 6, 7 and the MSE is 0.
			assertArrayEquals(new double[] { 5, 6, 7 }, ys(forecast), 1e-9);
			// The projection starts at T0 + 4h, one hour after the last data point.
			assertEquals(T0 + 4 * HOUR, forecast.getValues().getX(0).longValue());
			assertEquals(0.0, (Double) forecast.getProperty("MSE"), 1e-9);
		}

		@Test
		public void movingAverageHoldsTheLastAverageAndReportsItsError() throws Exception {
			SeriesArray result = forecast("<forecasting forecasting-model='Moving Average' period='2' projection='0.0834' type='hours'"
					+ " accuracy-indicators='MAD' projected-value='true'><load key='cpu'/></forecasting>", 1, 2, 3, 4);
			// projected-value leaves out the data and keeps only the last forecast point
			assertEquals(1, result.getCount());
			Series forecast = result.getSeries(0);
			// The last average of period 2 is (3 + 4) / 2 = 3.5.
			assertArrayEquals(new double[] { 3.5 }, ys(forecast), 1e-9);
			// Fits from the two points before: 1.5 for 3 and 2.5 for 4, each off by 1.5, so MAD =
			// 1.5.
			assertEquals(1.5, (Double) forecast.getProperty("MAD"), 1e-9);
		}

		@Test
		public void singleExponentialFitsEachPointFromTheLevelBeforeIt() throws Exception {
			// The errors are 2 − 1 = 1, 3 − 1.5 = 1.5 and 4 − 2.25 = 1.75; their sum 4.25 over
			// three fitted points gives the MAD.
			SeriesArray result = forecast("<forecasting forecasting-model='Single Exponential Smoothing' alpha='0.5' projection='0.0834'"
					+ " type='hours' accuracy-indicators='MAD' projected-value='true'><load key='cpu'/></forecasting>", 1, 2, 3, 4);
			// fits 1, 1.5, 2.25 for 2, 3, 4
			assertEquals(4.25 / 3, (Double) result.getSeries(0).getProperty("MAD"), 1e-9);
		}
	}

	/** Control flow: if/then/else and loop. */
	public static class ControlFlow {

		/**
		 * The first %s is the condition, the second any extra attributes of if. The loaded cpu
		 * series is the condition input, bound as 'a'. The then branch yields 1 and the else
		 * branch 0, so the first y shows which branch ran; '>' is written &gt; inside the
		 * attribute.
		 */
		private static final String IF = "<if expr='%s'%s><load key='cpu'/>"
				+ "<then><static-value value='1'/></then><else><static-value value='0'/></else></if>";

		private static double branch(String expr, String attrs, double... cpu) throws Exception {
			Map<String, Object> ctx = context(cpu.length);
			save(ctx, "cpu", cpu);
			// Only the first y value is needed, since either branch yields a constant series.
			return ys((Series) data(run(String.format(IF, expr, attrs), ctx)))[0];
		}

		@Test
		public void ifRunsTheBranchTheExpressionChooses() throws Exception {
			// The max of 3 and 9 exceeds 5, so the then branch runs; with 3 and 4 the else branch
			// runs.
			assertEquals(1.0, branch("a.getValues().getMaxY() &gt; 5", "", 3, 9), 0);
			assertEquals(0.0, branch("a.getValues().getMaxY() &gt; 5", "", 3, 4), 0);
		}

		@Test
		public void ifConditionErrors() throws Exception {
			// An undefined variable makes the condition fail. With on-error='else' the else branch
			// runs; without it, the failure is reported in the page.
			assertEquals(0.0, branch("nosuchvariable.size() &gt; 1", " on-error='else'", 3), 0);
			Map<String, Object> ctx = context(1);
			save(ctx, "cpu", 3);
			Html report = run(String.format(IF, "nosuchvariable.size() &gt; 1", ""), ctx);
			assertTrue(report.getBodySection(), report.getBodySection().contains("IF condition failed"));
		}

		@Test
		public void loopOverDaysEvaluatesTheBodyPerDay() throws Exception {
			Map<String, Object> ctx = context(72);
			SeriesArray days = (SeriesArray) data(run(
					"<loop over='intervals'><in type='days'/><do><static-value value='7'/></do></loop>", ctx));
			// A 72-hour run from midnight T0 splits into three days, and the body runs once per
			// day.
			assertEquals(3, days.getCount());
			for (int day = 0; day < 3; day++) {
				Series s = days.getSeries(day);
				assertArrayEquals(new double[] { 7, 7 }, ys(s), 0);
				// Inside the loop, the static value spans each day's own interval, so day d starts
				// at T0 + d × 24h.
				assertEquals(T0 + day * 24 * HOUR, s.getValues().getX(0).longValue());
			}
			// the run's own interval is put back
			assertEquals("test", ((IntervalDefinition) ctx.get("interval")).getName());
		}

		@Test
		public void aLoopOfAppendedSeriesGivesOneTypeWithOrWithoutDays() throws Exception {
			// empty-list-error='false' allows a run with no days; context(0) has a zero-length
			// interval.
			String loop = "<loop over='intervals' empty-list-error='false'><in type='days'/><do><append><static-value value='1'/></append></do></loop>";
			assertEquals(MultiSeriesArray.class, data(run(loop, context(48))).getClass());
			// no day in the run: the loop builds its holder from append's declared type
			assertEquals(MultiSeriesArray.class, data(run(loop, context(0))).getClass());
		}

		@Test
		public void scriptingEvaluatesTheInlineGroovyClass() throws Exception {
			Map<String, Object> ctx = context(3);
			save(ctx, "cpu", 1, 2, 3);
			// The script reads its first input, doubles each y into a new XYSeries and returns it
			// as a Series.
			String code = "class Doubler extends ScriptingFunctionAdapter {"
					+ " Data evaluate(Map ctx) {"
					+ "  def s = getWrappingFunction().getInputs()[0].evaluate(ctx, getLogger());"
					+ "  def xy = new org.jfree.data.xy.XYSeries('doubled', true, false);"
					+ "  s.getValues().getItems().each { xy.add(it.getX(), it.getY() * 2) };"
					+ "  return new Series(xy) } }";
			// The attribute is double-quoted because the script uses single quotes for its string.
			Series s = (Series) data(run("<scripting code=\"" + code + "\"><load key='cpu'/></scripting>", ctx));
			assertArrayEquals(new double[] { 2, 4, 6 }, ys(s), 0);
		}
	}

	/** Interactive charts (chart-interactive): the options the page draws, and the options refused. */
	public static class InteractiveCharts {

		@Test
		public void anAreaRangeOfOneSeriesIsRefusedWithItsMessage() throws Exception {
			// start() is needed here because App.getConfig() is used before any run() call.
			start();
			// the chart style default that application.properties ships
			App.getConfig().setPropValue("global.chart.style.lineWidth.default", "1");
			String cpu = "<static-value value='5' metric-name='cpu'/>";
			// Two single-value inputs make a valid line chart. The page calls .highcharts( in its
			// body and loads the library script in its head.
			Html chart = run("<ichart chart-type='line'>" + cpu + "<static-value value='8' metric-name='mem'/></ichart>", context(3));
			assertTrue(chart.getBodySection(), chart.getBodySection().contains(".highcharts("));
			assertTrue(chart.getHeadSection(), chart.getHeadSection().contains("/surveyor/javascript/highcharts.js"));
			// An area-range chart needs a multi-series input; one static series gives the error
			// message in the page instead.
			Html refused = run("<ichart chart-type='area-range'>" + cpu + "</ichart>", context(3));
			assertTrue(refused.getBodySection(), refused.getBodySection().contains("Chart type: area-range must have a multi-series input."));
		}

		@Test
		public void aTableWithALongValueColumnIsChartedPerInstance() throws Exception {
			start();
			App.getConfig().setPropValue("global.chart.style.lineWidth.default", "1");
			Map<String, Object> ctx = context(1);
			TableData t = new TableData("io");
			t.addColumn("time", Date.class).addColumn("host", String.class).addColumn("bytes", Long.class);
			// The table has a date, a host and a Long value column; the chart page carries the
			// host value web1.
			t.addRow(Arrays.asList(new Date(T0), "web1", 5L));
			((Cache) ctx.get(Cache.CONTEXT_KEY)).put("io", t);
			Html chart = run("<ichart chart-type='line'><load key='io'/></ichart>", ctx);
			assertTrue(chart.getBodySection(), chart.getBodySection().contains("web1"));
		}
	}

	public static class ViewXml {

		@Test
		public void functionXmlReadsBackTheSame() throws Exception {
			// FunctionUtils builds functions directly, without run(), so App state has to be
			// booted here.
			start();
			// 'prompt:6' puts limit in PROMPT mode with value 6, and &#10; is a newline within the
			// pre-execution attribute.
			Function f = FunctionUtils.getOuterFunction("<threshold-filter limit='prompt:6' include='above'"
					+ " pre-execution='a = 1&#10;b = 2'><load key='cpu'/></threshold-filter>");
			// The XML that f writes is parsed again, so each assertion checks that a mode, a value
			// or an input survives the round trip.
			Function g = FunctionUtils.getOuterFunction(f.toXml("  "));
			assertEquals(PropertyMode.PROMPT, g.getProperty("limit").getMode());
			assertEquals("6", g.getPropertyValue("limit"));
			assertEquals("above", g.getPropertyValue("include"));
			// The newline from &#10; is kept through toXml and the second parse.
			assertEquals("a = 1\nb = 2", g.getPropertyValue("pre-execution"));
			assertEquals("cpu", g.getInputs().get(0).getPropertyValue("key"));
		}
	}
}
