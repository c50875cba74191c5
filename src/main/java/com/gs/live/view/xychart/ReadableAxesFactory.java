package com.gs.live.view.xychart;

import org.eclipse.nebula.visualization.xygraph.figures.Axis;
import org.eclipse.nebula.visualization.xygraph.figures.IAxesFactory;
import org.eclipse.nebula.visualization.xygraph.linearscale.AbstractScale;
import org.eclipse.nebula.visualization.xygraph.linearscale.LinearScale;

/**
 * A factory for creating human-readable axes for the XY Graph.
 * This implementation provides a custom Y-axis that formats numbers using either
 * plain decimal notation for reasonable values or scientific notation for very
 * large or very small numbers.
 */
public class ReadableAxesFactory implements IAxesFactory {

    /**
     * A plain axis with the library's default number formatting. Only the Y axis gets the custom
     * formatter.
     */
    @Override
    public Axis createXAxis()
    {
        Axis newAxis = new Axis("X-Axis", false); //$NON-NLS-1$
        newAxis.setOrientation(LinearScale.Orientation.HORIZONTAL);
        newAxis.setTickLabelSide(AbstractScale.LabelSide.Primary);
        return newAxis;
    }

    @Override
    public Axis createYAxis()
    {
        // Uses ReadableYAxis so tick labels switch between plain and scientific notation by
        // magnitude.
        Axis newAxis = new ReadableYAxis("Y-Axis");
        newAxis.setOrientation(LinearScale.Orientation.VERTICAL);
        newAxis.setTickLabelSide(AbstractScale.LabelSide.Primary);
        return newAxis;
    }
}
