/*
 * Turns the first of a list of data items into a JFreeChart flat or 3D pie plot. buildPlot reduces
 * series input to one category table of averages, or takes category data as it is. It then reads
 * that table's first column as the pie sections. Sections are coloured first from a
 * comma-separated default colour property, then from per-row styles that buildDataStyles gets by
 * running a data-style script once per row through buildDataStyle. Only buildPlot, hasData and the
 * style builders do work; the axis, renderer and ordering overrides return null.
 */
package com.sl.surveyor.report;

import com.sl.surveyor.App;
import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.ChartStyle;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.utils.ColorUtils;
import com.sl.surveyor.utils.StringUtils;

import java.awt.Color;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.jfree.chart.axis.Axis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.renderer.AbstractRenderer;
import org.jfree.data.category.CategoryToPieDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.util.TableOrder;

public class PieChartRenderer extends ChartRenderer {
	private static final String AVERAGE_KEY = "Average";
	
	public PieChartRenderer(boolean _display) {
		displayData = _display;
	}
	
	@Override
	public Plot addRanges(Plot plot, AxisProperties axisdetail, int i) {
		return null;
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected PiePlot buildPlot(List<Data> dataList, AnChart chart, String dataStyleStr, ChartStyle chartStyle, Map evalContext,
			ScriptEngine engine, ViewLogger vl) throws Exception {

		// Only the first item decides the input kind; further list items are read only when the
		// first is a Series.
		Data data = dataList.get(0);

		CategoryData input = new CategoryData(data.getName());

		if (data instanceof SeriesArray) {
			for (int i = 0; i < ((SeriesArray) data).getCount(); i++) {
				Series s = ((SeriesArray) data).getSeries(i);
				// Each series adds its average keyed by its own name and AVERAGE_KEY, so a
				// three-series array gives three sections.
				input.add(s.getAverage(), s.getName(), AVERAGE_KEY);
			}
		} else if (data instanceof Series) {
			input.add(((Series) data).getAverage(), ((Series) data).getName(), AVERAGE_KEY);

			// Starts at 1 because the first series was added above; items that are not Series are
			// skipped.
			for (int i = 1; i < dataList.size(); i++) {
				Data d = dataList.get(i);
				if (d instanceof Series) {
					input.add(((Series) d).getAverage(), ((Series) d).getName(), AVERAGE_KEY);
				}
			}
		} else if (data instanceof CategoryData) {
			input = (CategoryData) data;
		} else {
			throw new Exception("Unsupported input type for Pie chartl.");
		}
		
		// With no script, no per-row styles are built and only the default colours apply.
		Map<String,ChartStyle> dataStyles = StringUtils.isEmpty(dataStyleStr) ? Collections.<String,ChartStyle>emptyMap() :
			buildDataStyles(Arrays.asList(new CategoryData[] {input}), chart, dataStyleStr, chartStyle, evalContext, engine, vl);
		
		// BY_COLUMN with index 0 takes the values of the first column, giving one section per row
		// key.
		PieDataset dataset = new CategoryToPieDataset(input.getCategory(), TableOrder.BY_COLUMN, 0);
		// Type "pie" in any letter case gives a flat plot; any other type gives the 3D plot.
		PiePlot plot = chart.getType().equalsIgnoreCase("pie") 
				? new PiePlot(dataset) : new PiePlot3D(dataset);
		
		String defaultColors = App.getProperties()
			.getProperty("global.chart.style.data.series.colors.default");
		String [] defaultColorsArray = null;
		int defaultColorsIndex = 0;
		
		if (defaultColors != null && !defaultColors.equals("")) {
			defaultColorsArray = defaultColors.split(",");
		}
		
		if (defaultColorsArray != null) {
			for (int i = 0; i < dataset.getItemCount(); i++) {
				// NaN sections are skipped without using up a colour, so the next real section
				// gets that colour.
				if (((Double) dataset.getValue(i)).isNaN())
					continue;
				plot.setSectionPaint(dataset.getKey(i), ColorUtils.get(defaultColorsArray[defaultColorsIndex]));
				
				// Wraps the index so colours repeat: with three colours, the fourth coloured
				// section reuses the first.
				if (++defaultColorsIndex >= defaultColorsArray.length) {
					defaultColorsIndex = 0;
				}
			}
		}
		
		// Runs after the defaults, so a script-set colour replaces the default for that section
		// key, while a null colour leaves the default in place.
		for (Map.Entry<String,ChartStyle> entry : dataStyles.entrySet()) {
		    try {
			    Color sectionColor = ColorUtils.get(entry.getValue().getFgColor());
			    if (sectionColor != null) {
				    plot.setSectionPaint(entry.getKey(),  sectionColor);
			    }
		    } catch (IllegalArgumentException e) {
		    	// An IllegalArgumentException for one section is logged, and the remaining
		    	// sections are still coloured.
		    	vl.error(e.getMessage());
		    }
		}
		// With display off there is no label generator; otherwise each label shows the section key
		// and its percentage.
		plot.setLabelGenerator(!displayData ? null :
			new StandardPieSectionLabelGenerator("{0} = {2}"));
		
		return plot;
	}


	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	protected Map<String,ChartStyle> buildDataStyles(List<? extends Data> dataList, AnChart chart, String dataStyleStr, ChartStyle chartStyle, Map evalContext, ScriptEngine engine, ViewLogger vl) {
		CategoryData catData = (CategoryData) dataList.get(0);

		Map<String,ChartStyle> dataStyles = new HashMap<String,ChartStyle>();
		
		int rowCount = catData.getCategory().getRowCount();

		Map<String,Object> variables = new HashMap<String,Object>();
		
		// One variables map is shared by every row; buildDataStyle overwrites index and data in it
		// before each evaluation.
		variables.put("_context", evalContext);
		variables.put("inputs", dataList);
		variables.put("input", 0);
		
		for (int i = 0; i < rowCount; i++) {
			buildDataStyle(catData, variables, chart, dataStyleStr, dataStyles, i, chartStyle, engine, vl);
		}
		
		return dataStyles;
	}

	@Override
	protected void buildDataStyle(Data data, Map<String,Object> variables, AnChart chart, String script, Map<String,ChartStyle> dataStyles, int dataIndex, 
			ChartStyle chartStyle, ScriptEngine engine, ViewLogger vl) {
		Data row = ((CategoryData)data).getRow(dataIndex);

		// Each row starts from a new ChartStyle built from the chart-wide style.
		ChartStyle dataStyle = new ChartStyle(chartStyle);

		Bindings bindings = engine.createBindings();
		if (!StringUtils.isEmpty(script)) {
			variables.put("index", dataIndex);
			variables.put("data", row);
			
			// The style's values go into the bindings first so the script can read and change
			// them; setFromMap reads them back afterwards.
			dataStyle.putIntoMap(bindings);
			
		    for (Map.Entry<String,Object> entry : variables.entrySet()) {
		        bindings.put(entry.getKey(), entry.getValue());
		    }

				// On a script error the message and script are logged, and the style is still read
				// back and stored.
				try {
					engine.eval(script, bindings);
				} catch (ScriptException e) {
					vl.error("Error in data-style script: " +  e.getMessage());
					vl.error("Script is: " + script);
				}
			
			dataStyle.setFromMap(bindings);
		    
		}
		
		// Keyed by row name, which matches the section keys coloured in buildPlot; a repeated row
		// name keeps the last style.
		dataStyles.put(row.getName(), dataStyle);		
	}


	@Override
	public Plot createPlot(Axis baseAxis) {
		return null;
	}


	@Override
	public Axis getBaseAxis(AnChart chart, @SuppressWarnings("rawtypes") Map context, String xlabel) {
		return null;
	}


	@Override
	public AbstractRenderer getRenderer(AxisProperties axisdetail, AnChart chart) {
		return null;
	}


	@Override
	public boolean hasData(Plot plot) {
		PieDataset d = ((PiePlot)plot).getDataset();
		// A missing dataset or one with zero sections counts as no data.
		return d != null && d.getItemCount() > 0;
	}


	@Override
	public Plot reverseOrder(Plot plot) {
		return null;
	}


	@Override
	public Plot setPlotAxis(Plot plot, int i, NumberAxis axis, AbstractRenderer renderer, AxisProperties axisdetail,
			Map<String, ChartStyle> dataStyles, @SuppressWarnings("rawtypes") Map evalContext, AnChart chart, ViewLogger vl) {
		return null;
	}


	@Override
	public Plot setSharedAxis(Plot plot, int item, String axis) {
		return null;
	}
}
