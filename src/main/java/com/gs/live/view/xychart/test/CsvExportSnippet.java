/*
 * Shows two traces on an XYGraph in an SWT window and writes their Y values to a CSV file when the
 * Export CSV button is pressed. run builds the shell and fills one CircularBufferDataProvider per
 * trace. It records each trace with its provider and name in the traces list, then runs the event
 * loop. exportCSV reads that same list, so CSV columns follow the order in which run added traces.
 * The export writes a header, finds the longest buffer, skips leading rows where no trace has a
 * number, and writes one row per sample index, leaving a cell empty for a NaN or missing sample.
 */
package com.gs.live.view.xychart.test;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.nebula.visualization.xygraph.dataprovider.CircularBufferDataProvider;
import org.eclipse.nebula.visualization.xygraph.dataprovider.ISample;
import org.eclipse.nebula.visualization.xygraph.figures.Trace;
import org.eclipse.nebula.visualization.xygraph.figures.XYGraph;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * CSV Export Snippet — 导出全部 Trace 的所有 Y 值
 */
public class CsvExportSnippet {

    /**
     * Number of samples given to each trace; it also sets the X axis range, 0 to 199.
     */
    private static final int DATA_LEN = 200;
    /**
     * Count of leading NaN samples in the second trace and also the count of real values after
     * them, so both traces hold DATA_LEN samples.
     */
    private static final int NAN_LEAD = 100;

    private XYGraph xyGraph;
    /**
     * Filled by run before the event loop starts; exportCSV iterates it for the header and for
     * every row, so list order is column order.
     */
    private List<TraceData> traces = new ArrayList<>();

    /**
     * Keeps the display name next to the provider so the export can read samples and label columns
     * without going through the Trace.
     */
    static class TraceData {
        Trace trace;
        CircularBufferDataProvider provider;
        String name;
        TraceData(Trace t, CircularBufferDataProvider p, String n) {
            trace = t; provider = p; name = n;
        }
    }

    public static void main(String[] args) {
        new CsvExportSnippet().run();
    }

    public void run() {
        Display display = new Display();
        Shell shell = new Shell(display);
        shell.setText("CSV Export \u2014 Multi Trace");
        shell.setSize(800, 550);
        shell.setLayout(new GridLayout(1, false));

        Button exportBtn = new Button(shell, SWT.PUSH);
        exportBtn.setText("Export CSV");
        exportBtn.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));

        Canvas canvas = new Canvas(shell, SWT.NONE);
        canvas.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        LightweightSystem lws = new LightweightSystem(canvas);

        xyGraph = new XYGraph();
        xyGraph.setTitle("CSV Export Multi Trace");
        xyGraph.getPrimaryXAxis().setTitle("Sample");
        xyGraph.getPrimaryYAxis().setTitle("Value");
        lws.setContents(xyGraph);

        String[] names = {"Signal", "Temperature"};
        int[] colors = {SWT.COLOR_BLUE, SWT.COLOR_RED};

        // Trace 1: 全程正常（Y = 1 到 200）
        CircularBufferDataProvider p1 = new CircularBufferDataProvider(true);
        // 5000 is well above the 200 samples written, so no sample is overwritten and buffer index
        // i holds the i-th value added.
        p1.setBufferSize(5000);
        for (int i = 0; i < DATA_LEN; i++) {
            p1.setCurrentYData(i + 1.0);
        }
        Trace t1 = new Trace(names[0], xyGraph.getPrimaryXAxis(), xyGraph.getPrimaryYAxis(), p1);
        t1.setTraceColor(display.getSystemColor(colors[0]));
        t1.setTraceType(Trace.TraceType.SOLID_LINE);
        t1.setLineWidth(2);
        xyGraph.addTrace(t1);
        traces.add(new TraceData(t1, p1, names[0]));

        // Trace 2: 前100 NaN，后100 正常
        CircularBufferDataProvider p2 = new CircularBufferDataProvider(true);
        p2.setBufferSize(5000);
        // NaN samples count toward getSize, so this trace reports 200 samples even though only the
        // last 100 hold numbers, running from 7.0 to 106.0.
        for (int i = 0; i < NAN_LEAD; i++) p2.setCurrentYData(Double.NaN);
        for (int i = 0; i < NAN_LEAD; i++) p2.setCurrentYData(7.0 + i);
        Trace t2 = new Trace(names[1], xyGraph.getPrimaryXAxis(), xyGraph.getPrimaryYAxis(), p2);
        t2.setTraceColor(display.getSystemColor(colors[1]));
        t2.setTraceType(Trace.TraceType.SOLID_LINE);
        t2.setLineWidth(2);
        xyGraph.addTrace(t2);
        traces.add(new TraceData(t2, p2, names[1]));

        xyGraph.setShowLegend(true);
        xyGraph.getPrimaryXAxis().setRange(0, DATA_LEN - 1);
        xyGraph.getPrimaryYAxis().performAutoScale(true);

        exportBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                exportCSV(shell, display);
            }
        });

        shell.open();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) display.sleep();
        }
        display.dispose();
    }

    private void exportCSV(Shell shell, Display display) {
        FileDialog dialog = new FileDialog(shell, SWT.SAVE);
        dialog.setFilterExtensions(new String[]{"*.csv"});
        dialog.setFileName("chart_data.csv");
        String path = dialog.open();
        // A null path means the dialog was cancelled, and nothing is written.
        if (path == null) return;

        try (FileWriter w = new FileWriter(path)) {
            // 表头
            StringBuilder header = new StringBuilder("Sample");
            for (TraceData td : traces) {
                header.append(",").append(td.name);
            }
            // The header is written before any size check, so the file always gets at least this
            // line.
            w.write(header + "\n");

            // 确定最大长度
            int maxSize = 0;
            for (TraceData td : traces) {
                maxSize = Math.max(maxSize, td.provider.getSize());
            }
            // With no samples at all the file holds only the header; try-with-resources still
            // closes the writer, and no beep sounds.
            if (maxSize == 0) return;

            // 找到第一个有有效数据的点，跳过开头全为NaN的行
            int dataStart = 0;
            // Scans indices in order and stops at the first one where any trace has a non-NaN
            // sample. With the data from run, trace one holds 1.0 at index 0, so dataStart stays
            // 0. If every sample is NaN, no index qualifies and dataStart also stays 0, so all
            // rows are written.
            for (int i = 0; i < maxSize; i++) {
                boolean hasData = false;
                for (TraceData td : traces) {
                    if (i < td.provider.getSize()) {
                        ISample s = td.provider.getSample(i);
                        if (s != null && !Double.isNaN(s.getYValue())) {
                            hasData = true;
                            break;
                        }
                    }
                }
                if (hasData) {
                    dataStart = i;
                    break;
                }
            }

            // 逐索引写入（从 dataStart 开始）
            for (int i = dataStart; i < maxSize; i++) {
                // The first column is the buffer index, not the sample's X value.
                w.write(String.valueOf(i));
                for (TraceData td : traces) {
                    if (i < td.provider.getSize()) {
                        ISample s = td.provider.getSample(i);
                        if (s != null && !Double.isNaN(s.getYValue())) {
                            // Locale.ROOT keeps a dot as the decimal separator whatever the
                            // default locale, so a comma decimal cannot split a cell; 7.0 is
                            // written as ",7.000".
                            w.write(String.format(Locale.ROOT, ",%.3f", s.getYValue()));
                        } else {
                            // A NaN or null sample still emits a comma so later columns stay
                            // aligned.
                            w.write(",");
                        }
                    } else {
                        // A trace shorter than maxSize gets empty cells for the indices it lacks.
                        w.write(",");
                    }
                }
                w.write("\n");
            }

            // Reached only when every write succeeded, so the beep signals a complete file.
            display.beep();
        } catch (IOException ex) {
            // A write failure is only printed, so the user gets no beep and no message.
            ex.printStackTrace();
        }
    }
}
