// Stand-in for PhantomJS running the Highcharts export script highcharts-convert.js, the renderer that
// UIUtils.saveIChartAsPNG starts as WEB-INF/bin/highcharts-export/phantomjs (the shell script beside this file)
// to turn the options of an interactive chart into an image for PDF, Word and e-mail output. It is no browser:
//   phantomjs <script> -infile <file> -outfile <file> [-constr Chart]
// evaluates the options in the infile (a JavaScript object literal) with the "js" script engine, draws their
// series with JFreeChart (pie, column or bar over categories, lines or columns over x values or dates; title,
// size and colours from the options) and writes the outfile: a PNG, or for an .svg outfile an SVG holding that
// PNG. An .svg infile (one that this stand-in wrote) is turned back into its PNG. The script is not read.
package phantomjs;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.json.simple.parser.JSONParser;

public final class HighchartsConvertStandIn {

	private HighchartsConvertStandIn() {
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> opts = new HashMap<String, String>();
		// The loop starts at 1 because args[0] is the script path, which is never read; an option
		// left without a value at the end is dropped.
		for (int i = 1; i + 1 < args.length; i += 2) {
			opts.put(args[i], args[i + 1]);
		}
		String in = opts.get("-infile");
		String out = opts.get("-outfile");
		if (in == null || out == null) {
			System.out.println("Usage: phantomjs highcharts-convert.js -infile <options or svg> -outfile <png or svg> [-constr Chart]");
			System.exit(1);
		}
		String text = new String(Files.readAllBytes(Paths.get(in)), StandardCharsets.UTF_8);
		byte[] png;
		try {
			if (in.endsWith(".svg")) {
				// An .svg infile must hold an embedded base64 PNG like the one written below;
				// anything else ends with exit code 2.
				Matcher m = Pattern.compile("data:image/png;base64,([A-Za-z0-9+/=]+)").matcher(text);
				if (!m.find()) {
					throw new IllegalArgumentException("no image in " + in);
				}
				png = Base64.getDecoder().decode(m.group(1));
			} else {
				png = draw(text);
			}
		} catch (Exception e) {
			System.out.println("Error converting " + in + ": " + e);
			System.exit(2);
			return;
		}
		if (out.endsWith(".svg")) {
			java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(png));
			String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" width=\""
					+ img.getWidth() + "\" height=\"" + img.getHeight() + "\"><image width=\"" + img.getWidth() + "\" height=\""
					+ img.getHeight() + "\" xlink:href=\"data:image/png;base64," + Base64.getEncoder().encodeToString(png) + "\"/></svg>";
			Files.write(Paths.get(out), svg.getBytes(StandardCharsets.UTF_8));
		} else {
			Files.write(Paths.get(out), png);
		}
	}

	/** Draws the chart that the options describe and returns it as a PNG. */
	@SuppressWarnings("unchecked")
	static byte[] draw(String options) throws Exception {
		ScriptEngine js = new ScriptEngineManager().getEngineByName("js");
		// The "js" engine accepts JavaScript literals that are not strict JSON, such as unquoted
		// keys, and JSON.stringify turns them into JSON for the parser. If no engine is named js,
		// the engine is null, and the resulting exception ends the run with exit code 2.
		Map<String, Object> o = (Map<String, Object>) new JSONParser().parse((String) js.eval("JSON.stringify((" + options + "))"));
		Map<String, Object> chart = map(o.get("chart"));
		String title = (String) map(o.get("title")).get("text");
		Object xAxis = o.get("xAxis") instanceof List ? ((List<Object>) o.get("xAxis")).get(0) : o.get("xAxis");
		List<Object> categories = (List<Object>) map(xAxis).get("categories");
		boolean dates = "datetime".equals(map(xAxis).get("type"));
		List<Object> series = o.get("series") instanceof List ? (List<Object>) o.get("series") : new java.util.ArrayList<Object>();
		String type = String.valueOf(chart.get("type"));
		if (!series.isEmpty() && map(series.get(0)).get("type") != null) {
			type = String.valueOf(map(series.get(0)).get("type"));
		}

		// Highcharts allows series of the same name, the datasets don't: a repeated name gets its number.
		List<String> names = new java.util.ArrayList<String>();
		for (Object so : series) {
			String name = String.valueOf(map(so).get("name"));
			// For example, the names A, A, B become A, A (2), B.
			names.add(names.contains(name) ? name + " (" + (names.size() + 1) + ")" : name);
		}

		JFreeChart jfc;
		if ("pie".equals(type)) {
			DefaultPieDataset pie = new DefaultPieDataset();
			List<Object> data = (List<Object>) map(series.get(0)).get("data");
			for (int i = 0; i < data.size(); i++) {
				Number y = y(data.get(i));
				pie.setValue(label(data.get(i), categories, i), y == null ? 0 : y.doubleValue());
			}
			jfc = ChartFactory.createPieChart(title, pie, true, false, false);
		} else if (categories != null || type.contains("gauge")) {
			DefaultCategoryDataset ds = new DefaultCategoryDataset();
			for (int n = 0; n < series.size(); n++) {
				List<Object> data = (List<Object>) map(series.get(n)).get("data");
				for (int i = 0; data != null && i < data.size(); i++) {
					ds.addValue(y(data.get(i)), names.get(n), label(data.get(i), categories, i));
				}
			}
			boolean lines = type.contains("line") || type.contains("area");
			PlotOrientation orient = "bar".equals(type) ? PlotOrientation.HORIZONTAL : PlotOrientation.VERTICAL;
			jfc = lines ? ChartFactory.createLineChart(title, null, null, ds, orient, true, false, false)
					: ChartFactory.createBarChart(title, null, null, ds, orient, true, false, false);
		} else {
			XYSeriesCollection xy = new XYSeriesCollection();
			for (int n = 0; n < series.size(); n++) {
				XYSeries s = new XYSeries(names.get(n), false, true);
				List<Object> data = (List<Object>) map(series.get(n)).get("data");
				for (int i = 0; data != null && i < data.size(); i++) {
					Object p = data.get(i);
					Number x = p instanceof List ? (Number) ((List<Object>) p).get(0) : p instanceof Map ? (Number) map(p).get("x") : null;
					// A point with no x takes its index as x.
					s.add(x != null ? x : Integer.valueOf(i), y(p));
				}
				xy.addSeries(s);
			}
			boolean columns = type.contains("column") || type.contains("bar");
			jfc = columns ? ChartFactory.createXYBarChart(title, null, dates, null, xy, PlotOrientation.VERTICAL, true, false, false)
					: dates ? ChartFactory.createTimeSeriesChart(title, null, null, xy, true, false, false)
					: ChartFactory.createXYLineChart(title, null, null, xy, PlotOrientation.VERTICAL, true, false, false);
		}

		List<Object> colors = (List<Object>) o.get("colors");
		for (int i = 0; colors != null && i < colors.size(); i++) {
			Color c = color(String.valueOf(colors.get(i)));
			if (c == null) {
				continue;
			}
			if (jfc.getPlot() instanceof XYPlot) {
				((XYPlot) jfc.getPlot()).getRenderer().setSeriesPaint(i, c);
			} else if (jfc.getPlot() instanceof CategoryPlot) {
				((CategoryPlot) jfc.getPlot()).getRenderer().setSeriesPaint(i, c);
			} else if (jfc.getPlot() instanceof PiePlot && i < ((PiePlot) jfc.getPlot()).getDataset().getItemCount()) {
				((PiePlot) jfc.getPlot()).setSectionPaint(((PiePlot) jfc.getPlot()).getDataset().getKey(i), c);
			}
		}
		Color bg = color(String.valueOf(chart.get("backgroundColor")));
		if (bg != null) {
			jfc.setBackgroundPaint(bg);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// Width and height fall back to 600 by 400 when they are missing or not numeric; "500px"
		// gives 500.
		ChartUtilities.writeChartAsPNG(png, jfc, size(chart.get("width"), 600), size(chart.get("height"), 400));
		return png.toByteArray();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object o) {
		return o instanceof Map ? (Map<String, Object>) o : new HashMap<String, Object>();
	}

	/** The value of a point given as a number, as [x, y] or as {y: ...}. */
	private static Number y(Object p) {
		if (p instanceof List) {
			List<?> l = (List<?>) p;
			p = l.get(l.size() > 1 ? 1 : 0);
		}
		p = p instanceof Map ? map(p).get("y") : p;
		return p instanceof Number ? (Number) p : null;
	}

	/** The name of the i-th point: its own (a "name" or a leading text), else its category or its number. */
	private static String label(Object p, List<Object> categories, int i) {
		Object name = p instanceof List && !((List<?>) p).isEmpty() && ((List<?>) p).get(0) instanceof String ? ((List<?>) p).get(0)
				: map(p).get("name");
		if (name != null) {
			return String.valueOf(name);
		}
		return categories != null && i < categories.size() ? String.valueOf(categories.get(i)) : String.valueOf(i + 1);
	}

	private static int size(Object v, int dflt) {
		try {
			return (int) Double.parseDouble(String.valueOf(v).replace("px", "").trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	/** A colour given as #rgb, #rrggbb or rgb(r, g, b), else null. */
	private static Color color(String s) {
		try {
			if (s.matches("#[0-9a-fA-F]{3}")) {
				s = "#" + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2) + s.charAt(3) + s.charAt(3);
			}
			if (s.matches("#[0-9a-fA-F]{6}")) {
				return Color.decode(s);
			}
			Matcher m = Pattern.compile("rgba?\\((\\d+),\\s*(\\d+),\\s*(\\d+)").matcher(s);
			return m.find() ? new Color(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))) : null;
		} catch (RuntimeException e) {
			return null;
		}
	}
}
