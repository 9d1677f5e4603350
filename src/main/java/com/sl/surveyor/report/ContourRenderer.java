/*
 * Draws a contour chart with dates along the domain axis, hour of day from 0 to 23 on the range
 * axis, and a colour bar for the z values. Only the first data input sets the dates, and
 * setPlotAxis gives the plot the dataset at the index passed to it. Renderers, target ranges,
 * shared axes and reordering do not apply and return null or the plot unchanged.
 */
package com.sl.surveyor.report;

import com.sl.surveyor.data.ChartStyle;
import com.sl.surveyor.data.ContourData;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.utils.DateUtils;

import java.util.List;
import java.util.Map;

import org.jfree.chart.axis.Axis;
import org.jfree.chart.axis.ColorBar;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.SymbolAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.ContourPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.renderer.AbstractRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContourRenderer extends ChartRenderer {
	private static final Logger logger = LoggerFactory.getLogger(ContourRenderer.class);

	@Override
	public boolean hasData(Plot plot) {
		return true;
	}

	@Override
	public Plot reverseOrder(Plot plot) {
		return plot;
	}

	@Override
	public AbstractRenderer getRenderer(AxisProperties ap, AnChart chart) {
		return null;
	}

	@Override
	public SymbolAxis getBaseAxis(AnChart chart, Map evalContext, String optx) {
        // Only the first data input is used; its start and end dates become the axis symbols in
        // the chart's date format.
        Data data = ((List<Data>) evalContext.get("data-list")).get(0);
		ContourData cd = (ContourData) data;
		Interval dr = new Interval(cd.getSD(), cd.getED());

		SymbolAxis sa = null;

		sa = new SymbolAxis("Date", DateUtils.datesToSymbols(dr, chart.getDateFormat()));
		sa.setVerticalTickLabels(chart.getXAxisOrientation().equalsIgnoreCase("vertical"));

		return sa;
	}

	@Override
	public ContourPlot createPlot(Axis baseAxis) {
		ContourPlot plot = new ContourPlot(null, null, null, null);
		plot.setDomainAxis((ValueAxis) baseAxis);
		NumberAxis na = new NumberAxis("Hour of Day");
		// Hours are fixed at 0 to 23 with a label every 2 hours, whatever the data holds.
		na.setRange(0, 23);
		na.setTickUnit(new NumberTickUnit(2));
		plot.setRangeAxis(na);
		return plot;
	}

	@Override
	public ContourPlot setPlotAxis(Plot plot, int i, NumberAxis axis, AbstractRenderer renderer, AxisProperties axisdetail, Map<String, ChartStyle> dataStyles, Map evalContext, AnChart chart,
			ViewLogger vl) {
		Data data = null;
		boolean isInverted = false;
		try {
			Data d = ((List<Data>) evalContext.get("data-list")).get(i);
			data = d.copy();
		} catch (Exception e) {
			logger.info("There was a problem getting the data.");
		}
		ContourPlot cplot = (ContourPlot) plot;
		cplot.setDataset(((ContourData) data).getData());
		ColorBar zbar = new ColorBar("");
		zbar.getAxis().setTickMarksVisible(true);
		if (!axisdetail.hasLowerbound()) {
			axis.setAutoRangeIncludesZero(false);
		}
		// Colour bar bounds: a fixed scale uses the configured min and max; auto scale without a
		// lower bound uses the data's z range; auto scale with a lower bound starts at 0. Example:
		// z values 3, 7 and 12 with auto scale and a lower bound give a bar from 0 to 12.
		double min = 0, max = Double.MAX_VALUE;
		double[] range = null;
		if (!axisdetail.auto_scale) {
			min = axisdetail.getMin();
			max = axisdetail.getMax();
		} else if (!axisdetail.hasLowerbound()) {
			range = this.getRange(((ContourData) data).getCategory().getZValues());
			min = range[0];
			max = range[1];
		}

		zbar.setMinimumValue(min);
		// A max still at Double.MAX_VALUE, i.e. unset, is taken from the data unless the range was
		// already computed.
		if (max == Double.MAX_VALUE && range == null) {
			range = this.getRange(((ContourData) data).getCategory().getZValues());
			max = range[1];
		}
		zbar.setMaximumValue(max);
		// Inverted data flips the palette so high and low values swap colours.
		if (((ContourData) data).isInverted()) {
			zbar.getColorPalette().invertPalette();
		}
		cplot.setColorBarAxis(zbar);
		return cplot;
	}

	@Override
	public Plot addRanges(Plot plot, AxisProperties axisdetail, int i) {
		return plot;
	}

	@Override
	public Plot setSharedAxis(Plot plot, int item, String axis) {
		return plot;
	}

	private double[] getRange(Number[] yvals) {
		// max starts at 0, so all-negative values give a max of 0; an empty array returns
		// {Double.MAX_VALUE, 0}.
		double max = 0, min = Double.MAX_VALUE;
		for (int i = 0; i < yvals.length; i++) {
			double val = yvals[i].doubleValue();
			if (val > max) {
				max = val;
			}
			if (val < min) {
				min = val;
			}
		}
		return new double[] { min, max };
	}

}
