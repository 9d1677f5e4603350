/*
 * Draws each item of a box-and-whisker dataset as a line from its minimum to its maximum, with a
 * short cross tick at each end and the item's shape at the mean. Any other dataset goes to the
 * parent renderer for both drawing and range bounds. findRangeBounds and drawItem read the same
 * regular minimum and maximum, so the axis range worked out before drawing covers every line
 * drawn.
 */
package com.sl.surveyor.chart;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.chart.renderer.category.MinMaxCategoryRenderer;
import org.jfree.data.Range;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.statistics.BoxAndWhiskerCategoryDataset;
import org.jfree.ui.RectangleEdge;
import org.jfree.util.ShapeUtilities;

/**
 * Renderer of the "min-max-average" chart type. For a box-and-whisker dataset (the summary the MMA
 * chart builds) each item is a line from its minimum to its maximum with a marker at its average,
 * each series placed side by side in its category. Any other category dataset is drawn as
 * JFreeChart's MinMaxCategoryRenderer draws it: the values as markers, joined per category from
 * the lowest to the highest.
 */
public class MinMaxAverageRenderer extends MinMaxCategoryRenderer {

	private static final long serialVersionUID = 1L;

	/** For a box-and-whisker dataset the range spans every item's minimum and maximum. */
	@Override
	public Range findRangeBounds(CategoryDataset dataset) {
		// Other datasets keep the parent's bounds, just as drawItem hands them to the parent.
		if (!(dataset instanceof BoxAndWhiskerCategoryDataset)) {
			return super.findRangeBounds(dataset);
		}
		BoxAndWhiskerCategoryDataset baw = (BoxAndWhiskerCategoryDataset) dataset;
		// Both bounds start at the opposite infinity, so the first non-null minimum and maximum
		// set them.
		double lower = Double.POSITIVE_INFINITY;
		double upper = Double.NEGATIVE_INFINITY;
		for (int row = 0; row < baw.getRowCount(); row++) {
			for (int column = 0; column < baw.getColumnCount(); column++) {
				Number min = baw.getMinRegularValue(row, column);
				Number max = baw.getMaxRegularValue(row, column);
				if (min != null) {
					lower = Math.min(lower, min.doubleValue());
				}
				if (max != null) {
					upper = Math.max(upper, max.doubleValue());
				}
			}
		}
		// Items with min 3 and max 8, and with min 1 and max 5, give Range(1, 8). The result is
		// null when no minimum or no maximum was found at all, since one bound then stays infinite
		// and lower exceeds upper.
		return lower <= upper ? new Range(lower, upper) : null;
	}

	@Override
	public void drawItem(Graphics2D g2, CategoryItemRendererState state, Rectangle2D dataArea, CategoryPlot plot,
			CategoryAxis domainAxis, ValueAxis rangeAxis, CategoryDataset dataset, int row, int column, int pass) {
		if (!(dataset instanceof BoxAndWhiskerCategoryDataset)) {
			super.drawItem(g2, state, dataArea, plot, domainAxis, rangeAxis, dataset, row, column, pass);
			return;
		}
		BoxAndWhiskerCategoryDataset baw = (BoxAndWhiskerCategoryDataset) dataset;
		Number min = baw.getMinRegularValue(row, column);
		Number max = baw.getMaxRegularValue(row, column);
		Number mean = baw.getMeanValue(row, column);
		// An item missing any of the three values draws nothing and adds no entity.
		if (min == null || max == null || mean == null) {
			return;
		}
		// Kept at least 1 so the slot width below never divides by zero.
		int seriesCount = Math.max(1, state.getVisibleSeriesCount());
		// A series that is not visible has a negative visible index and is not drawn.
		int visibleRow = state.getVisibleSeriesIndex(row);
		if (visibleRow < 0) {
			return;
		}
		RectangleEdge domainEdge = plot.getDomainAxisEdge();
		RectangleEdge rangeEdge = plot.getRangeAxisEdge();
		// series share the category's width, each at the middle of its own slot
		double start = domainAxis.getCategoryStart(column, dataset.getColumnCount(), dataArea, domainEdge);
		double end = domainAxis.getCategoryEnd(column, dataset.getColumnCount(), dataArea, domainEdge);
		// The category is split into one slot per visible series. For a category from 100 to 160
		// with 3 visible series, slot is 20, and visible series 1 is centred at 100 + 20 + 10 =
		// 130.
		double slot = (end - start) / seriesCount;
		double x = start + slot * visibleRow + slot / 2.0;
		double yMin = rangeAxis.valueToJava2D(min.doubleValue(), dataArea, rangeEdge);
		double yMax = rangeAxis.valueToJava2D(max.doubleValue(), dataArea, rangeEdge);
		double yMean = rangeAxis.valueToJava2D(mean.doubleValue(), dataArea, rangeEdge);

		Paint paint = getItemPaint(row, column);
		Stroke stroke = getItemStroke(row, column);
		g2.setPaint(paint);
		g2.setStroke(stroke);
		Shape shape = getItemShape(row, column);
		// The end tick's half-length is a quarter of the slot, held between 2 and 6 pixels. Slot
		// 20 gives 5, slot 4 gives 2 (1 raised), and slot 40 gives 6.
		double tick = Math.max(2.0, Math.min(slot / 4.0, 6.0));
		// In a horizontal plot the range axis runs across, so the value coordinates become x and
		// the slot centre becomes y.
		if (plot.getOrientation() == PlotOrientation.HORIZONTAL) {
			g2.draw(new Line2D.Double(yMin, x, yMax, x));
			g2.draw(new Line2D.Double(yMin, x - tick, yMin, x + tick));
			g2.draw(new Line2D.Double(yMax, x - tick, yMax, x + tick));
			// The item shape is moved to the mean point. The moved shape is also the one used as
			// the entity area below.
			shape = ShapeUtilities.createTranslatedShape(shape, yMean, x);
		} else {
			g2.draw(new Line2D.Double(x, yMin, x, yMax));
			g2.draw(new Line2D.Double(x - tick, yMin, x + tick, yMin));
			g2.draw(new Line2D.Double(x - tick, yMax, x + tick, yMax));
			shape = ShapeUtilities.createTranslatedShape(shape, x, yMean);
		}
		// The shape is filled and then outlined, both with the item's paint and stroke set above.
		g2.fill(shape);
		g2.draw(shape);

		// The entity collection is null when no entity information is being gathered; otherwise
		// the mean marker becomes the item's hotspot.
		EntityCollection entities = state.getEntityCollection();
		if (entities != null) {
			addItemEntity(entities, dataset, row, column, shape);
		}
	}

}
