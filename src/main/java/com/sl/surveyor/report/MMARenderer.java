/*
 * Builds min/max/average category charts for the ChartRenderer framework. Each data series is
 * copied, turned into a box-and-whisker dataset and given its own range axis on a single
 * CategoryPlot. setPlotAxis is called once per series index i and applies scaling, ticks and
 * default series colours. addRanges adds target bands, and setSharedAxis folds the axes onto one
 * common range. The colour cursor defaultColorCount is held by the instance, so colours continue
 * across successive setPlotAxis calls on the same renderer.
 */
package com.sl.surveyor.report;

import com.sl.surveyor.App;
import com.sl.surveyor.chart.MinMaxAverageRenderer;
import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.ChartStyle;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.utils.ColorUtils;
import com.sl.surveyor.utils.DataUtils;

import java.util.List;
import java.util.Map;

import org.jfree.chart.axis.Axis;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.renderer.AbstractRenderer;
import org.jfree.chart.renderer.category.AbstractCategoryItemRenderer;
import org.jfree.data.Range;
import org.jfree.ui.Layer;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.TextAnchor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MMARenderer extends ChartRenderer {

	private static final Logger logger = LoggerFactory.getLogger(MMARenderer.class);

	/**
	 * Index of the next colour in the configured default list; it wraps to 0 at the end of the
	 * list.
	 */
	private int defaultColorCount = 0;

	@Override
	public boolean hasData(Plot plot) {
		return ((CategoryPlot)plot).getDataset().getColumnCount() != 0;
	}

	@Override
	public Plot reverseOrder(Plot plot) {
		return plot;
	}

	@Override
	public MinMaxAverageRenderer getRenderer(AxisProperties ap, AnChart chart) {
		return new MinMaxAverageRenderer();
	}

	@Override
	public CategoryAxis getBaseAxis(AnChart chart, Map evalContext, String optx) {
		return new CategoryAxis(chart.getXaxis());
	}

	@Override
	public CategoryPlot createPlot(Axis baseAxis) {
		CategoryPlot plot = new CategoryPlot();
		plot.setDomainAxis((CategoryAxis) baseAxis);
		return plot;
	}

	@SuppressWarnings({ "unchecked"})
	@Override
	public CategoryPlot setPlotAxis(Plot plot, 
			                      int i, 
			                      NumberAxis axis, 
			                      AbstractRenderer renderer, 
		                          AxisProperties axisdetail,
		                          Map<String, ChartStyle> dataStyles, 
		                          Map evalContext,
		                          AnChart chart,
		                          ViewLogger vl) {

		Data data = null;
		try{
			// Works on a copy of the i-th entry of the evaluation context's data-list. On any
			// failure, data stays null and only an info message is logged.
			Data d = (Data)((List)evalContext.get("data-list")).get(i);
			data = d.copy();
		}catch(Exception e){
			logger.info("There was a problem getting the data.");
		}
		CategoryPlot catplot = (CategoryPlot)plot;
		catplot.setDataset(i, DataUtils.category2bawcs((CategoryData)data));
		catplot.setRenderer(i, (AbstractCategoryItemRenderer)renderer);
		catplot.setRangeAxis(i, axis);
		// Dataset i is drawn against range axis i, so each series has its own axis.
		catplot.mapDatasetToRangeAxis(i, i);

		String defaultColors = App.getProperties().getProperty("global.chart.style.data.series.colors.default");
		String[] defaultColorsArray = null;
		if(defaultColors != null && !defaultColors.equals("")){
			defaultColorsArray = defaultColors.split(",");
		}

		// Colours are assigned once per row of dataset 0. Example: with three colours and two
		// rows, the first call uses colours 0 and 1 and the next call uses colours 2 and 0.
		if(defaultColorsArray != null){
			for(int row=0; row < catplot.getDataset().getRowCount(); row++){
				renderer.setSeriesPaint(row, ColorUtils.get(defaultColorsArray[defaultColorCount]));
				defaultColorCount++;
				
				if(defaultColorCount >= defaultColorsArray.length){
					defaultColorCount = 0;
				}
			}
		}
		
		if (!axisdetail.auto_scale) {
			// Override JFreeChart's auto-scale behaviour...
			// get JFreeChart generated range
			Range r=axis.getRange();
			
			// set axis using min specified
			double min = axisdetail.getMin();

			// get Max specified - or use JFreeChart's scaled max if none specified
			double max = axisdetail.getMax();
			// Double.MAX_VALUE marks an unset maximum. In that case the top of JFreeChart's auto
			// range is kept, while the configured minimum is still applied.
			if (max == Double.MAX_VALUE)
				max = r.getUpperBound();
			
			axis.setRange(min, max);
		} else {
			// get JFreeChart generated range
			Range r=axis.getRange();
			
			// if the range JF gives back is centred on zero, we set to default of 0-5
			if (r.getUpperBound() == -r.getLowerBound()) {
				// A range symmetric about zero, such as -1 to 1, has an upper bound equal to minus
				// its lower bound and is replaced by 0 to 5.
				axis.setRange(0, 5);
			}
		}
		
		if (!axisdetail.hasLowerbound()) {
			// Without a configured lower bound, the auto range may start above zero and fit the
			// data more tightly.
			axis.setAutoRangeIncludesZero(false);
		}
		
		double tick = axisdetail.getTick();
		// A positive tick fixes the tick spacing and clears the standard units, so JFreeChart
		// cannot pick other units. Zero or a negative value leaves automatic ticks in place.
		if (tick > 0) {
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
		CategoryPlot catplot = (CategoryPlot)plot;
		for(int j=0; j < ima.length; j++){
			catplot.addRangeMarker(i, ima[j], Layer.BACKGROUND);
		}
		return catplot;
	}

	/**
	 * Create JFreeChart IntervalMarkers for target ranges
	 */
	private IntervalMarker[] getTargetRanges(AxisProperties ap, int axisno) {
		int trCount = ap.getTargets().size();

		IntervalMarker[] im = new IntervalMarker[trCount];

		AxisTarget targetRange;
		for (int tr=0; tr<trCount; tr++) {
			targetRange = (AxisTarget) ap.getTargets().get(tr);

			im[tr] = new IntervalMarker(targetRange.getMin(), targetRange.getMax());

			im[tr].setLabel("   " + targetRange.getLabel() + "   ");

			// Even axis numbers anchor labels on the left and odd ones on the right. A negative
			// axis number gives -1 and falls to default, leaving the marker's own anchors.
			switch (axisno % 2) {
				case 0:
					(im[tr]).setLabelAnchor(RectangleAnchor.LEFT);
					(im[tr]).setLabelTextAnchor(TextAnchor.CENTER_LEFT);
					break;
				case 1:
					(im[tr]).setLabelAnchor(RectangleAnchor.RIGHT);
					(im[tr]).setLabelTextAnchor(TextAnchor.CENTER_RIGHT);
					break;
				default:
					break;
			}

		}

		return im;
	}

	@Override
	public CategoryPlot setSharedAxis(Plot plot, int item, String axis) {
		// Takes as its peak the range with the highest upper bound. It compares the start axis
		// with all axes from 1 up when item is -1, or otherwise with axis item alone. It then
		// rebuilds axis 0, labelled like the start axis, and those axes with the peak range, and
		// hides every axis except axis 0. Example: axis 0 at 0 to 10 and axis 1 at 0 to 25 both
		// become 0 to 25, and axis 1 is hidden.
		CategoryPlot catplot = (CategoryPlot)plot;

		int axisno = 0;
		Range peakrange;
		if(axis.equalsIgnoreCase("primary")){
			peakrange = catplot.getRangeAxis(0).getRange();
		}else{
			peakrange = catplot.getRangeAxis(secondaryAxis).getRange();
			axisno = secondaryAxis;
		}
		//This is set false as MMA does not need the ranges on other axes
		boolean makeInvisible = false;
		ValueAxis va0 = new NumberAxis(catplot.getRangeAxis(axisno).getLabel());

		Range range;
		if(item == -1){
			for(int i=1; i < catplot.getRangeAxisCount(); i++){
				 range = catplot.getRangeAxis(i).getRange();
				 if(range.getUpperBound() > peakrange.getUpperBound()){
					 peakrange = range;
				 }
			}
		}else{
			range = catplot.getRangeAxis(item).getRange();
			if(range.getUpperBound() > peakrange.getUpperBound()){
				peakrange = range;
			}
		}

		va0.setRange(peakrange);
		catplot.setRangeAxis(0, va0);

		ValueAxis va;
		if(item == -1){
			for(int i=1; i < catplot.getRangeAxisCount(); i++){
				va = new NumberAxis(catplot.getRangeAxis(i).getLabel());
				va.setRange(peakrange);
				va.setVisible(makeInvisible);
				catplot.setRangeAxis(i, va);
			}
		}else{
			va = new NumberAxis(catplot.getRangeAxis(item).getLabel());
			va.setRange(peakrange);
			va.setVisible(makeInvisible);
			catplot.setRangeAxis(item, va);
		}


		return catplot;
	}

}
