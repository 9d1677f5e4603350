// Stand-in for StandardXYItemRenderer.setSeriesShapesVisible of the patched JFreeChart 1.0.x this code was built
// against (no such release is served): 1.0.19's StandardXYItemRenderer shows shapes for all series or none.
package org.jfree.chart.renderer.xy;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataset;
import org.jfree.util.BooleanList;

/**
 * Adds per-series shape visibility to StandardXYItemRenderer: drawItem records the series being
 * drawn, and getBaseShapesVisible answers from the per-series list while that series is recorded.
 */
public class SeriesShapesXYItemRenderer extends StandardXYItemRenderer {
    private static final long serialVersionUID = 1L;

    private final BooleanList seriesShapesVisible = new BooleanList();
    private transient int drawingSeries = -1;

    public SeriesShapesXYItemRenderer(int type) {
        super(type);
    }

    /** Shapes shown (or not) for one series; null falls back to the base setting. */
    public void setSeriesShapesVisible(int series, Boolean visible) {
        seriesShapesVisible.setBoolean(series, visible);
        fireChangeEvent();
    }

    /** While an item is drawn, answers for that item's series. */
    @Override
    public boolean getBaseShapesVisible() {
        Boolean b = drawingSeries >= 0 ? seriesShapesVisible.getBoolean(drawingSeries) : null;
        return b != null ? b : super.getBaseShapesVisible();
    }

    @Override
    public void drawItem(Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea, PlotRenderingInfo info,
            XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataset, int series, int item,
            CrosshairState crosshairState, int pass) {
        drawingSeries = series;
        try {
            super.drawItem(g2, state, dataArea, info, plot, domainAxis, rangeAxis, dataset, series, item, crosshairState, pass);
        } finally {
            drawingSeries = -1;
        }
    }
}
