package com.gs.live.view.xychart;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.nebula.visualization.xygraph.figures.Annotation;
import org.eclipse.nebula.visualization.xygraph.figures.Trace;
import org.eclipse.nebula.widgets.opal.preferencewindow.PWTab;
import org.eclipse.nebula.widgets.opal.preferencewindow.PreferenceWindow;
import org.eclipse.nebula.widgets.opal.preferencewindow.widgets.PWCheckbox;
import org.eclipse.nebula.widgets.opal.preferencewindow.widgets.PWColorChooser;
import org.eclipse.nebula.widgets.opal.preferencewindow.widgets.PWCombo;
import org.eclipse.nebula.widgets.opal.preferencewindow.widgets.PWSpinner;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog for configuring the chart's display settings using a preference window.
 */
public class ChartConfigDialog {

    private ChartConfigDialog() {} 

    /**
     * Opens the configuration dialog, allowing the user to modify the chart's appearance.
     * 
     * @param parentShell The parent shell for the preference window.
     * @param initialData A map containing the current settings to populate the dialog.
     * @return A map with the updated settings if the user clicks 'OK', otherwise null if canceled.
     */
    public static Map<String, Object> open(Shell parentShell, Map<String, Object> initialData) {
        // With no traces or annotations, only the Display and Axes tabs are shown.
        return open(parentShell, initialData, null, null);
    }

    public static Map<String, Object> open(Shell parentShell, Map<String, Object> initialData,
            List<Trace> traces) {
        return open(parentShell, initialData, traces, null);
    }

    /**
     * Opens the configuration dialog, allowing the user to modify the chart's appearance.
     *
     * @param parentShell The parent shell for the preference window.
     * @param initialData A map containing the current settings to populate the dialog.
     * @param traces The list of traces to configure (optional).
     * @param annotations The list of annotations to configure (optional).
     * @return A map with the updated settings if the user clicks 'OK', otherwise null if canceled.
     */
    public static Map<String, Object> open(Shell parentShell, Map<String, Object> initialData,
            List<Trace> traces, List<Annotation> annotations) {
        
        // 1. Ensure default data if none provided
        if (initialData == null) {
            // Defaults apply only when no map is given. A supplied map with missing keys is not
            // filled in.
            initialData = new HashMap<>();
            initialData.put("lineWidth", 2);
            initialData.put("showGrid", true);
            initialData.put("showLegend", true);
            initialData.put("traceType", "Solid");
            initialData.put("annotationColor", new RGB(255, 0, 0));
            initialData.put("annotationFontSize", 10); // Default font size
            initialData.put("xAxisSize", 300);   // Default X-axis size
            initialData.put("windowGroups", 3);  // Default window groups
            initialData.put("groupSize", 100);   // Default group size
        }

        // Initialize per-trace and per-annotation map entries
        if (traces != null) {
            for (Trace t : traces) {
                // Keys are built from trace names, so traces sharing a name share one color entry.
                // A value already in the map wins over the trace's current color. The caller's map
                // is modified in place.
                String key = "traceColor." + t.getName();
                if (initialData.get(key) == null && t.getTraceColor() != null) {
                    initialData.put(key, t.getTraceColor().getRGB());
                }
            }
        }

        if (annotations != null) {
            for (Annotation a : annotations) {
                String colorKey = "annotationColor." + a.getName();
                if (initialData.get(colorKey) == null && a.getAnnotationColor() != null) {
                    initialData.put(colorKey, a.getAnnotationColor().getRGB());
                }
                String fontKey = "annotationFontSize." + a.getName();
                if (initialData.get(fontKey) == null && a.getFont() != null) {
                    // The size comes from the first FontData of the annotation's font.
                    initialData.put(fontKey, a.getFont().getFontData()[0].getHeight());
                }
            }
        }

        // The window is created after the per-trace and per-annotation keys are added, so its data
        // includes them.
        PreferenceWindow window = PreferenceWindow.create(parentShell, initialData);

        // Create dummy image for tabs (valid simple image)
        Image blankImage = new Image(parentShell.getDisplay(), 1, 1);

        PWTab displayTab = window.addTab(blankImage, "Display");
        displayTab.add(new PWSpinner("Line Width:", "lineWidth", 1, 10));
        displayTab.add(new PWCombo("Line Style:", "traceType", new String[] { "Solid", "Dash", "Dot", "Dash-Dot",
                "Dash-Dot-Dot" }));

        PWTab axesTab = window.addTab(blankImage, "Axes");
        axesTab.add(new PWCheckbox("Show Grid", "showGrid"));
        axesTab.add(new PWCheckbox("Show Legend", "showLegend"));
        axesTab.add(new PWSpinner("X Axis Size:", "xAxisSize", 10, 5000));
        axesTab.add(new PWSpinner("Window Groups:", "windowGroups", 1, 50));
        axesTab.add(new PWSpinner("Group Size:", "groupSize", 10, 1000));

        // Per-trace color tab
        if (traces != null && !traces.isEmpty()) {
            PWTab traceTab = window.addTab(blankImage, "Per Trace");
            for (Trace t : traces) {
                String key = "traceColor." + t.getName();
                traceTab.add(new PWColorChooser(t.getName() + " Color:", key));
            }
        }

        // Annotation color and font tab
        if (annotations != null && !annotations.isEmpty()) {
            PWTab annTab = window.addTab(blankImage, "Annotations");
            for (Annotation a : annotations) {
                String colorKey = "annotationColor." + a.getName();
                annTab.add(new PWColorChooser(a.getName() + " Color:", colorKey));
                String fontKey = "annotationFontSize." + a.getName();
                annTab.add(new PWSpinner(a.getName() + " Font:", fontKey, 8, 36));
            }
        }

        // Index 0 is the Display tab, the first one added.
        window.setSelectedTab(0);

        // Save default locale and force English for the dialog
        Locale oldLocale = Locale.getDefault();
        // The default locale is JVM-wide, so anything formatting text while the dialog is open
        // also sees English. The finally block restores the old locale even if open throws.
        Locale.setDefault(Locale.ENGLISH);

        try {
            // The settings map is returned only when open reports OK. Otherwise the method falls
            // through to null.
            if (window.open()) {
                // User clicked OK, return new values
                return window.getValues();
            }
        } finally {
            // Restore locale
            Locale.setDefault(oldLocale);
            // The tabs' image is no longer shown once the window has closed.
            blankImage.dispose();
        }

        return null; // User canceled
    }
}
