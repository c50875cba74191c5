/*
 * A horizontal row of SWT controls that act on one XYGraph passed in. The controls are a panning
 * toggle, auto-scale of every Y axis, undo through the graph's operations manager, a window-size
 * text box, PNG snapshot export, and a Configure button. Configure opens ChartConfigDialog with
 * fixed starting values and hands the returned map to an optional listener. The window text box
 * only holds text, which callers read and write through getWindowText and setWindowText. The
 * toolbar sets its own GridData, so its parent must use a GridLayout.
 */
package com.gs.live.view.xychart.test;

import com.gs.live.view.xychart.ChartConfigDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.nebula.visualization.xygraph.figures.Axis;
import org.eclipse.nebula.visualization.xygraph.figures.XYGraph;
import org.eclipse.nebula.visualization.xygraph.figures.ZoomType;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class XYChartToolbar extends Composite {
    
    private XYGraph xyGraph;
    private Button panningBtn;
    private Text windowInput;
    
    // 配置回调
    private Consumer<Map<String, Object>> configListener;
    
    public XYChartToolbar(Composite parent, XYGraph xyGraph, int windowSize) {
        super(parent, SWT.NONE);
        this.xyGraph = xyGraph;
        setLayout(new RowLayout(SWT.HORIZONTAL));
        // Fills the width but not the height; this requires the parent to use a GridLayout.
        setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        buildUI(windowSize);
    }
    
    private void buildUI(int windowSize) {
        // 1. Panning 切换按钮
        panningBtn = new Button(this, SWT.TOGGLE);
        // As a toggle, its selection state decides the graph's zoom tool each time it is clicked.
        panningBtn.setText("Panning");
        panningBtn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                if (panningBtn.getSelection()) {
                    // Deselecting the button sets ZoomType.NONE, not a previous tool, so no zoom
                    // tool remains active.
                    xyGraph.setZoomType(ZoomType.PANNING);
                } else {
                    xyGraph.setZoomType(ZoomType.NONE);
                }
            }
        });
        
        new Label(this, SWT.SEPARATOR | SWT.VERTICAL);
        
        // 2. Auto Scale
        Button scaleBtn = new Button(this, SWT.PUSH);
        scaleBtn.setText("Auto Scale");
        scaleBtn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Covers every Y axis, not only the primary one; the instanceof check skips any
                // entry that is not an Axis.
                for (Object ax : xyGraph.getYAxisList()) {
                    if (ax instanceof Axis) {
                        ((Axis) ax).performAutoScale(false);
                    }
                }
            }
        });
        
        // 3. Undo
        Button undoBtn = new Button(this, SWT.PUSH);
        undoBtn.setText("Undo");
        undoBtn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Reverts the most recent operation recorded by the graph's own operations
                // manager.
                xyGraph.getOperationsManager().undo();
            }
        });
        
        new Label(this, SWT.SEPARATOR | SWT.VERTICAL);
        
        // 4. 窗口宽度输入框
        new Label(this, SWT.NONE).setText("Window:");
        windowInput = new Text(this, SWT.BORDER);
        windowInput.setText("" + windowSize);
        // Fixes the box at 50 pixels wide and lets the height follow the font.
        windowInput.setLayoutData(new RowData(50, SWT.DEFAULT));
        windowInput.addModifyListener(e -> {
            try {
                Integer.parseInt(windowInput.getText().trim());
            } catch (NumberFormatException ignored) {}
        });
        
        new Label(this, SWT.SEPARATOR | SWT.VERTICAL);
        
        // 5. Snapshot
        Button snapBtn = new Button(this, SWT.PUSH);
        snapBtn.setText("Snapshot");
        snapBtn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                saveSnapshot();
            }
        });
        
        // 6. Configure
        Button cfgBtn = new Button(this, SWT.PUSH);
        cfgBtn.setText("Configure");
        cfgBtn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                Map<String, Object> initial = new HashMap<>();
                // These starting values are the same on every click and are not read back from the
                // graph.
                initial.put("traceColor", new RGB(0, 0, 255));
                initial.put("lineWidth", 2);
                initial.put("showGrid", true);
                initial.put("showLegend", true);
                initial.put("traceType", "Solid");
                // The dialog opens on the toolbar's shell, and the call returns the map that the
                // handler passes on.
                Map<String, Object> result = ChartConfigDialog.open(getShell(), initial);
                // Without a listener the dialog's result is simply dropped; with one, it is passed
                // exactly as returned.
                if (configListener != null) {
                    configListener.accept(result);
                }
            }
        });
    }
    
    private void saveSnapshot() {
        Dimension size = xyGraph.getSize();
        // Before layout the figure has no usable size, so no image is taken.
        if (size == null || size.width <= 0 || size.height <= 0) return;
        
        // 在 SWT 线程中同步获取图表图像
        Image image = xyGraph.getImage();
        // getImage renders the current figure on the UI thread, since this code only runs from a
        // button handler. ImageData copies out the pixels as plain data.
        ImageData imageData = image.getImageData();
        // Disposing right after copying frees the native image; the ImageData stays valid for
        // saving.
        image.dispose();
        if (imageData == null) return;
        
        FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
        dialog.setFilterExtensions(new String[]{"*.png"});
        dialog.setFileName("chart_snapshot.png");
        String path = dialog.open();
        // A null path means the dialog was cancelled.
        if (path == null) return;
        
        ImageLoader loader = new ImageLoader();
        loader.data = new ImageData[]{imageData};
        // Writes the single frame as PNG; an IO failure surfaces as an SWTException that is not
        // caught here.
        loader.save(path, SWT.IMAGE_PNG);
    }
    
    /** 设置配置回调 */
    public void setConfigListener(Consumer<Map<String, Object>> listener) {
        // Replaces any earlier listener; passing null turns off delivery of dialog results.
        this.configListener = listener;
    }
    
    /** 获取当前窗口宽度输入值 */
    public String getWindowText() {
        // Returns the raw text with no parsing or validation.
        return windowInput.getText();
    }
    
    /** 设置窗口宽度输入值 */
    public void setWindowText(String text) {
        windowInput.setText(text);
    }
}
