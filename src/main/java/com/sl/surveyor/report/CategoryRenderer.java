/*
 * Builds JFreeChart category plots: a category base axis, a renderer picked from each axis's type
 * string, per-row styles computed by running a data-style script, and one dataset, renderer and
 * range axis per data index. buildDataStyles stores each style under the row name followed by the
 * input index, and setPlotAxis looks styles up with the same key, so the two must stay in step.
 * The defaultColorCount field lives across setPlotAxis calls on one instance, so successive
 * datasets keep walking the default colour list instead of restarting it. setSharedAxis can then
 * force several range axes onto one scale.
 */
package com.sl.surveyor.report;

import com.sl.surveyor.App;
import com.sl.surveyor.chart.MinMaxAverageRenderer;
import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.ChartStyle;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.utils.ColorUtils;
import com.sl.surveyor.utils.StringUtils;

import java.awt.Color;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.apache.log4j.Logger;
import org.jfree.chart.axis.Axis;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.StandardCategoryToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.renderer.AbstractRenderer;
import org.jfree.chart.renderer.category.AbstractCategoryItemRenderer;
import org.jfree.chart.renderer.category.AreaRenderer;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.category.StackedAreaRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer3D;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.data.Range;
import org.jfree.data.category.CategoryDataset;
import org.jfree.ui.Layer;

public class CategoryRenderer extends ChartRenderer {
	private static final Logger logger = Logger.getLogger(CategoryRenderer.class);
	/**
	 * Position in the configured default colour list; it wraps to 0 and is not reset between
	 * datasets.
	 */
	private int defaultColorCount = 0;

	@Override
	public boolean hasData(Plot plot) {

		// Only dataset 0 is checked; a dataset with zero columns counts as no data.
		if (((CategoryPlot) plot).getDataset().getColumnCount() == 0) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public CategoryPlot reverseOrder(Plot plot) {
		CategoryPlot cplot = (CategoryPlot) plot;
		// JFreeChart's CategoryPlot defaults to REVERSE, so switching to FORWARD draws dataset 0
		// first and lets higher-indexed datasets paint over it.
		cplot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
		return cplot;
	}

	@Override
	public AbstractCategoryItemRenderer getRenderer(AxisProperties ap, AnChart chart) {

		String type = ap.getType();
		Object o;
		// Types are matched ignoring case; any unrecognised type, including an empty one, falls
		// through to a line renderer.
		if (type.equalsIgnoreCase("area")) {
			o = new AreaRenderer();
		} else if (type.equalsIgnoreCase("stacked-area")) {
			o = new StackedAreaRenderer();
		} else if (type.equalsIgnoreCase("stacked-bar")) {
			o = new StackedBarRenderer();
			((StackedBarRenderer) o).setShadowVisible(false);
			((StackedBarRenderer) o).setBarPainter(new StandardBarPainter());
			((BarRenderer) o).setMaximumBarWidth(5);
		} else if (type.equalsIgnoreCase("bar")) {
			o = new BarRenderer();
			((BarRenderer) o).setShadowVisible(false);
			((BarRenderer) o).setBarPainter(new StandardBarPainter());
			((BarRenderer) o).setMaximumBarWidth(.15);
		} else if (type.equalsIgnoreCase("3dstacked-bar")) {
			o = new StackedBarRenderer3D();
		} else if (type.equalsIgnoreCase("3dbar")) {
			o = new BarRenderer3D();
		} else if (type.equalsIgnoreCase("scatter")) {
			LineAndShapeRenderer r = new LineAndShapeRenderer();
			// A scatter is a line renderer with its connecting lines turned off, leaving only the
			// point shapes.
			r.setBaseLinesVisible(false);
			o = r;
		} else if (type.equalsIgnoreCase("min-max-average")) {
			o = new MinMaxAverageRenderer();
		} else {
			o = new LineAndShapeRenderer();
			if (!chart.getShapes()) {
				((LineAndShapeRenderer) o).setBaseShapesVisible(false);
			}
		}
		((AbstractCategoryItemRenderer) o).setBaseOutlinePaint(Color.black);
		((AbstractCategoryItemRenderer) o).setBaseToolTipGenerator(getTooltipGenerator(chart.getType()));
		return (AbstractCategoryItemRenderer) o;
	}

	private StandardCategoryToolTipGenerator getTooltipGenerator(String type) {
		StandardCategoryToolTipGenerator ttg;
		// The dod, wow and mom types keep the generator's default format; every other type shows
		// series, category and a locale-formatted value, for example "(Sales, Mon) = 1,234".
		if (type.equalsIgnoreCase("dod") || type.equalsIgnoreCase("wow") || type.equalsIgnoreCase("mom")) {
			ttg = new StandardCategoryToolTipGenerator();
		} else {
			ttg = new StandardCategoryToolTipGenerator("({0}, {1}) = {2}", NumberFormat.getInstance());
		}
		return ttg;
	}

	@Override
	protected Map<String, ChartStyle> buildDataStyles(List<? extends Data> dataList, AnChart chart, String dataStyleStr, ChartStyle chartStyle, Map evalContext, ScriptEngine engine,
			ViewLogger vl) {

		// One variables map is reused for every row; buildDataStyle adds index, data and logger to
		// it, and "input" is overwritten per dataset.
		Map<String, Object> variables = new HashMap<String, Object>();
		variables.put("_context", evalContext);
		variables.put("inputs", dataList);
		Map<String, ChartStyle> dataStyles = new HashMap<String, ChartStyle>();

		for (int i = 0; i < dataList.size(); i++) {

			CategoryData catData = (CategoryData) dataList.get(i);
			int rowCount = catData.getCategory().getRowCount();

			// Set before the row loop because buildDataStyle reads it back to build the style key.
			variables.put("input", i);

			for (int j = 0; j < rowCount; j++) {
				buildDataStyle(catData, variables, chart, dataStyleStr, dataStyles, j, chartStyle, engine, vl);
			}
		}

		return dataStyles;
	}

	@Override
	protected void buildDataStyle(Data data, Map<String, Object> variables, AnChart chart, String script, Map<String, ChartStyle> dataStyles, int dataIndex, ChartStyle chartStyle,
			ScriptEngine engine, ViewLogger vl) {
		Data row = ((CategoryData) data).getRow(dataIndex);
		// Each row starts from a style built from the chart-wide style, so a row the script leaves
		// alone keeps the chart defaults.
		ChartStyle dataStyle = new ChartStyle(chartStyle);
		if (!StringUtils.isEmpty(script)) {
			variables.put("index", dataIndex);
			variables.put("data", row);
			variables.put("logger", vl);
			// Fresh bindings per row keep one row's script variables out of the next. Style values
			// go in first, so a variable with the same name replaces that style value.
			Bindings bindings = engine.createBindings();
			dataStyle.putIntoMap(bindings);
			for (Map.Entry<String, Object> entry : variables.entrySet()) {
				bindings.put(entry.getKey(), entry.getValue());
			}
			try {
				engine.eval(script, bindings);
			} catch (ScriptException e) {
				vl.error("Error in data-style script: " + e.getMessage());
				vl.error("Script is: " + script);
			}
			dataStyle.setFromMap(bindings);
		}
		int input = (Integer) variables.get("input");
		// The key is the row name followed by the dataset index, e.g. row "Sales" in input 1 gives
		// "Sales1"; a repeated row name in one dataset overwrites the earlier style.
		dataStyles.put(row.getName() + input, dataStyle);
	}

	@Override
	public CategoryAxis getBaseAxis(AnChart chart, Map evalContext, String optx) {
		String xlabel = chart.getXaxis();
		List<Data> dataList = (List<Data>) evalContext.get("data-list");
		// An explicit, non-blank x-axis label wins over optx; if both are absent the chart's own
		// value is used unchanged as the label.
		if (xlabel != null && xlabel.trim().length() > 0) {
			xlabel = getTitleString(xlabel, dataList, chart.getInterval(), evalContext);
		} else if (optx != null) {
			xlabel = getTitleString(optx, dataList, chart.getInterval(), evalContext);
		}

		CategoryAxis baseAxis = new CategoryAxis(xlabel);
		// Five percent of the axis length is shared out as gaps between categories.
		baseAxis.setCategoryMargin(.05);

		if (chart.getXAxisOrientation().equalsIgnoreCase("vertical")) {
			baseAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_90);
		}
		return baseAxis;
	}

	@Override
	protected Plot buildPlot(List<Data> dataList, AnChart chart, String dataStyleStr, ChartStyle chartStyle, Map evalContext, ScriptEngine engine, ViewLogger vl) throws Exception {
		Plot plot = super.buildPlot(dataList, chart, dataStyleStr, chartStyle, evalContext, engine, vl);
		// A category-line-bar chart is always drawn forward, whatever its plot order setting.
		if (chart.getType().equalsIgnoreCase("category-line-bar") || chart.getPlotOrder().equals("reverse")) {
			plot = reverseOrder(plot);
		}
		return plot;
	}

	@Override
	public CategoryPlot createPlot(Axis baseAxis) {
		CategoryPlot plot = new CategoryPlot();
		plot.setDomainAxis((CategoryAxis) baseAxis);
		return plot;
	}

	@Override
	public CategoryPlot setPlotAxis(Plot plot, int i, NumberAxis axis, AbstractRenderer renderer, AxisProperties axisdetail, Map<String, ChartStyle> dataStyles, Map evalContext, AnChart chart,
			ViewLogger vl) {
		Data data = null;
		try {
			@SuppressWarnings("unchecked")
			Data d = ((List<Data>) evalContext.get("data-list")).get(i);
			// The data at index i of the context's "data-list" is copied; any failure is logged
			// and the plot is returned without a dataset for this index.
			data = d.copy();
		} catch (Exception e) {
			logger.warn("There was a problem getting the data.");
			logger.debug("", e);
		}
		CategoryPlot catplot = (CategoryPlot) plot;
		if (data == null) {
			return catplot;
		}
		CategoryDataset category = ((CategoryData) data).getCategory();
		catplot.setDataset(i, category);
		catplot.setRenderer(i, (AbstractCategoryItemRenderer) renderer);
		catplot.setRangeAxis(i, axis);
		// Dataset i is bound to range axis i, so each data input gets its own axis.
		catplot.mapDatasetToRangeAxis(i, i);
		// A comma-separated colour list; each row takes the next colour and the counter wraps.
		// With three colours, a two-row dataset uses colours 0 and 1, and the next two-row dataset
		// uses 2 and 0.
		String defaultColors = App.getProperties().getProperty("global.chart.style.data.series.colors.default");
		String defaultColorsArray[] = null;
		if (defaultColors != null && !defaultColors.equals("")) {
			defaultColorsArray = defaultColors.split(",");
		}
		if (defaultColorsArray != null) {
			for (int row = 0; row < category.getRowCount(); row++) {
				renderer.setSeriesPaint(row, ColorUtils.get(defaultColorsArray[defaultColorCount]));
				defaultColorCount++;
				if (defaultColorCount >= defaultColorsArray.length) {
					defaultColorCount = 0;
				}
			}
		}

		List<Comparable<Object>> rowKeys = category.getRowKeys();

		// A row with its own foreground colour in the data styles overrides the default palette;
		// an invalid colour is reported and the earlier paint stays.
		for (int row = 0; row < category.getRowCount(); row++) {
			String rowKeyStr = rowKeys.get(row).toString();
			ChartStyle dataStyle = dataStyles.get(rowKeyStr + i);
			if (dataStyle != null) {
				try {
					Color fgColor = ColorUtils.get(dataStyle.getFgColor());
					if (fgColor != null) {
						renderer.setSeriesPaint(row, fgColor);
					}
				} catch (IllegalArgumentException e) {
					vl.error(e.getMessage());
				}
			}
		}

		if (!axisdetail.autoScale()) {
			Range r = axis.getRange();
			double min = axisdetail.getMin();
			double max = axisdetail.getMax();
			// Double.MAX_VALUE means no maximum was given, so the axis keeps its current upper
			// bound.
			if (max == Double.MAX_VALUE) {
				max = r.getUpperBound();
			}
			axis.setRange(min, max);
		} else {
			Range r = axis.getRange();
			// An auto range that is symmetric around zero, such as -1 to 1 or 0 to 0, is replaced
			// with 0 to 5.
			if (r.getUpperBound() == -r.getLowerBound()) {
				axis.setRange(0, 5d);
			}
		}
		// Without a configured lower bound the auto range is not forced to reach zero.
		if (!axisdetail.hasLowerbound()) {
			axis.setAutoRangeIncludesZero(false);
		}
		double tick = axisdetail.getTick();
		if (tick > 0) {
			// A positive tick fixes the tick unit; clearing the standard tick units stops
			// automatic selection from replacing it.
			axis.setAutoTickUnitSelection(false);
			axis.setTickUnit(new NumberTickUnit(tick));
			axis.setStandardTickUnits(null);
		}
		catplot.setRangeAxis(i, axis);
		return catplot;
	}

	@Override
	public CategoryPlot addRanges(Plot plot, AxisProperties axisdetail, int i) {
		IntervalMarker[] ima = getTargetRanges(axisdetail, i);
		CategoryPlot catplot = (CategoryPlot) plot;
		for (int j = 0; j < ima.length; j++) {
			// Target bands go on range axis i in the background layer, so they sit behind the
			// data.
			catplot.addRangeMarker(i, ima[j], Layer.BACKGROUND);
		}
		return catplot;
	}

	private IntervalMarker[] getTargetRanges(AxisProperties ap, int axisno) {

		int trCount = ap.getTargets().size();

		IntervalMarker[] im = new IntervalMarker[trCount];

		for (int tr = 0; tr < trCount; tr++) {
			AxisTarget targetRange = (AxisTarget) ap.getTargets().get(tr);
			im[tr] = new IntervalMarker(targetRange.getMin(), targetRange.getMax());
			// Three spaces on each side keep the label text away from the band's edges.
			im[tr].setLabel("   " + targetRange.getLabel() + "   ");
			im[tr].setPaint(targetRange.getColor());
			im[tr].setAlpha(targetRange.getAlpha());
			im[tr].setLabelAnchor(targetRange.getAlignment());
			im[tr].setLabelTextAnchor(targetRange.getVerticalAlignment());
			// The font size is applied to the marker's default label font, keeping its face and
			// style.
			im[tr].setLabelFont(im[tr].getLabelFont().deriveFont(targetRange.getFontSize()));
		}

		return im;
	}

	@Override
	public CategoryPlot setSharedAxis(Plot plot, int item, String axis) {
		CategoryPlot catplot = (CategoryPlot) plot;
		int axisno = 0;
		Range peakrange;
		if (axis.equalsIgnoreCase("primary")) {
			peakrange = catplot.getRangeAxis(0).getRange();
		} else {
			peakrange = catplot.getRangeAxis(secondaryAxis).getRange();
			axisno = secondaryAxis;
		}

		if (item == -1) {
			for (int i = 1; i < catplot.getRangeAxisCount(); i++) {
				Range range = catplot.getRangeAxis(i).getRange();
				if (range.getUpperBound() > peakrange.getUpperBound()) {
					peakrange = range;
				}
			}
		} else {
			Range range = catplot.getRangeAxis(item).getRange();
			if (range.getUpperBound() > peakrange.getUpperBound()) {
				peakrange = range;
			}
		}
		ValueAxis va0 = new NumberAxis(catplot.getRangeAxis(axisno).getLabel());
		va0.setRange(peakrange);
		catplot.setRangeAxis(0, va0);
		if (item == -1) {
			for (int i = 1; i < catplot.getRangeAxisCount(); i++) {
				ValueAxis va = new NumberAxis(catplot.getRangeAxis(i).getLabel());
				va.setRange(peakrange);
				va.setVisible(false);
				catplot.setRangeAxis(i, va);
			}
		} else {
			ValueAxis va = new NumberAxis(catplot.getRangeAxis(item).getLabel());
			va.setRange(peakrange);
			va.setVisible(false);
			catplot.setRangeAxis(item, va);
		}
		return catplot;
	}

}
