/*
 * Shows live values as line traces in a Nebula XYGraph drawn on an SWT canvas, with an info bar
 * for the refresh time and the X window width, and a toolbar for zoom, annotations, snapshot, CSV
 * export, cloning, auto refresh and configuration. createPartControl builds the widgets, seeds the
 * config map with defaults, then creates the actions and fills the toolbar, in that order. The
 * data source is attached afterwards through the public factory and lFactory fields, and
 * initFactoryConfig and onFirstVariable then push the config's window values into that factory.
 * The config map is the shared state: the configure dialog replaces it, applyConfig applies it to
 * traces, annotations and the factory, and setXAxisSize keeps its "xAxisSize" entry, the text box
 * and the factory in step. Auto refresh is held both in the enableChartRefresh flag and in the
 * check state of the auto-refresh action, and the methods below set the two together.
 */
package com.gs.live.view.xychart;

import com.gs.live.TestPlugin;
import com.gs.live.view.expression.LiveExpressionView;
import com.gs.live.view.expression.LiveFactory;
import com.gs.live.view.expression.UIImages;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.cdt.dsf.mi.service.IMICommandControl;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.nebula.visualization.internal.xygraph.toolbar.AddAnnotationDialog;
import org.eclipse.nebula.visualization.internal.xygraph.toolbar.RemoveAnnotationDialog;
import org.eclipse.nebula.visualization.xygraph.dataprovider.CircularBufferDataProvider;
import org.eclipse.nebula.visualization.xygraph.dataprovider.IDataProvider;
import org.eclipse.nebula.visualization.xygraph.dataprovider.ISample;
import org.eclipse.nebula.visualization.xygraph.figures.Trace;
import org.eclipse.nebula.visualization.xygraph.figures.XYGraph;
import org.eclipse.nebula.visualization.xygraph.figures.ZoomType;
import org.eclipse.nebula.visualization.xygraph.util.XYGraphMediaFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchImages;
import org.eclipse.ui.part.ViewPart;

public class XYChartView extends ViewPart {

	/**
	 * EMPTY until the first variable arrives, when onFirstVariable fixes it once. ARRAY limits the
	 * X axis size to 1..500, and the other types limit it to 10..5000.
	 */
	public static enum ChartType { EMPTY, SIMPLE, ARRAY }
	public ChartType chartType = ChartType.EMPTY;
	
	public static final String ID = "com.gs.live.view.xychart";

	public XYGraph xyGraph;
	public Canvas  canvas;
	/**
	 * Hosts xyGraph as the canvas contents; it is created in createPartControl together with the
	 * canvas.
	 */
	private LightweightSystem lws;

	// Actions
	private Action autoRefreshAction;
	private Action snapshotAction;
	private Action configureAction;
	private Action panningAction;
	private Action hZoomAction;
	private Action vZoomAction;
	private Action dynZoomAction;
	private Action noneAction;
	private Action undoAction;
	private Action resetZoomAction;
	private Action exportCsvAction;
	private Action cloneAction;
	private Action addAnnotationAction;
	private Action delAnnotationAction;

	// Configuration
	private Map<String, Object> config = new HashMap<>();
	/** Annotation fonts made by applyConfig: each is disposed once replaced, the rest with the view. */
	private final List<org.eclipse.swt.graphics.Font> annotationFonts = new java.util.ArrayList<>();

	// Back reference
	public LiveFactory  lFactory;
	/**
	 * Null until a caller attaches a factory. Most methods that use it return early, or skip that
	 * step, while it is null.
	 */
	public XYChartFactory factory;
	/**
	 * Passed to CloneConfirmDialog so the clone dialog knows which live view this chart belongs
	 * to.
	 */
	public String liveViewId;
	/**
	 * Appears in the title built by updateTitle as "Chart#<chartId>".
	 */
	public int  chartId;
	/**
	 * Volatile, so a write made by a UI action is seen by any other thread that reads it.
	 */
	public volatile boolean enableChartRefresh = true;

	// Info bar widgets
	private Text xAxisSizeText;
	/**
	 * Read-only box that syncRefreshTime fills from the live view. It is reset to "000,000" when
	 * auto refresh is switched off.
	 */
	private Text timeText;
	// Static chart ID counter (across all chart views)
	private static int nextChartId = 1;

	public XYChartView() {
		super();
		// Takes the next value of a static counter: the first view gets 1 and the next gets 2. Ids
		// are not reused when a view closes.
		this.chartId = nextChartId++;
	}

	/**
	 * The chart and the info bar share one column, and only the canvas grows to fill the space.
	 * The wheel listener reads noneAction, so it depends on makeActions having run before any
	 * wheel event arrives.
	 */
	@Override
	public void createPartControl(Composite parent) {
		parent.setLayout(new GridLayout(1, false));

		canvas = new Canvas(parent, SWT.NONE);
		canvas.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		lws = new LightweightSystem(canvas);

		xyGraph = new XYGraph(new ReadableAxesFactory());
		xyGraph.setTitle("Live Chart");
		xyGraph.getPrimaryXAxis().setTitle("");
		xyGraph.getPrimaryYAxis().setTitle("Value");
		xyGraph.getPrimaryYAxis().setAutoScale(true);
		lws.setContents(xyGraph);

		// Default config
		config.put("traceColor", new RGB(0, 0, 255));
		// These defaults are shown until Configure is used. onFirstVariable replaces the 300 with
		// 100 for simple variables or 1 for arrays.
		config.put("lineWidth", 2);
		config.put("showGrid", true);
		config.put("showLegend", true);
		config.put("traceType", "Solid");
		config.put("annotationColor", new RGB(255, 0, 0));
		config.put("annotationFontSize", 10);
		config.put("xAxisSize", 300);
		config.put("windowGroups", 3);
		config.put("groupSize", 100);

		// Info bar below the chart with aligned layout
		Composite infoComp = new Composite(parent, SWT.NONE);
		infoComp.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
		// Four columns hold the refresh label, the time box, the X size label and the X size box,
		// all in one row.
		infoComp.setLayout(new GridLayout(4, false));
		infoComp.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));

		// Row 1: Auto Refresh [ms] | data time  (cols 1-2, small)
		//         X Axis Size                    (cols 3-4)
		org.eclipse.swt.widgets.Label rLabel = new org.eclipse.swt.widgets.Label(infoComp, SWT.NONE);
		rLabel.setText("Auto Refresh [ms]:");
		rLabel.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));

		timeText = new Text(infoComp, SWT.CENTER);
		timeText.setEditable(false);
		timeText.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		timeText.setText("000,000");
		GridData rgd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		rgd.widthHint = 113;
		timeText.setLayoutData(rgd);

		org.eclipse.swt.widgets.Label xLabel = new org.eclipse.swt.widgets.Label(infoComp, SWT.NONE);
		xLabel.setText("X Axis Size:");
		xLabel.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));

		xAxisSizeText = new Text(infoComp, SWT.BORDER);
		GridData textGd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		textGd.widthHint = 50;
		xAxisSizeText.setLayoutData(textGd);
		xAxisSizeText.setText(String.valueOf(config.get("xAxisSize")));
		// Tests the text as it would read after the edit. With "30", typing "a" gives "30a", which
		// is rejected. Deleting everything gives "", which is allowed so the field can be retyped.
		xAxisSizeText.addVerifyListener(e -> {
			String cur = xAxisSizeText.getText();
			String newS = cur.substring(0, e.start) + e.text + cur.substring(e.end);
			e.doit = newS.isEmpty() || newS.matches("\\d+");
		});
		// Only values inside the range for the chart type are applied. While typing "50" for a
		// simple chart, the first "5" is below 10 and is left alone until the entry becomes valid.
		// Empty text throws NumberFormatException, which is ignored.
		xAxisSizeText.addModifyListener(e -> {
			try {
				int val = Integer.parseInt(xAxisSizeText.getText().strip());
				int min = chartType == ChartType.ARRAY ? 1 : 10;
				int max = chartType == ChartType.ARRAY ? 500 : 5000;
				if (val >= min && val <= max) setXAxisSize(val);
			} catch (NumberFormatException ex) {
				// ignore partial input
			}
		});
		// Each wheel notch steps by 1 for array charts and by 10 otherwise. For example, 100
		// scrolled up gives 110. setXAxisSize clamps the result, so 5000 scrolled up stays 5000.
		xAxisSizeText.addMouseWheelListener(e -> {
			try {
				int cur = Integer.parseInt(xAxisSizeText.getText().strip());
				int delta = (e.count > 0) ? 1 : -1;
				if (chartType != ChartType.ARRAY) delta *= 10;
				setXAxisSize(cur + delta);
			} catch (NumberFormatException ex) { /* ignore */ }
		});

		// Mouse wheel zoom handler
		canvas.addListener(SWT.MouseWheel, event -> {
			// Wheel zoom works only while a zoom or pan tool is selected, not in the None mode.
			if (noneAction.isChecked()) return;
			// Wheel up shrinks the span and zooms in, wheel down widens it. For a range of 0..100,
			// the center is 50 and the half span is 50; zooming in gives a half span of 42.5, so
			// the new range is 7.5..92.5.
			double factor = (event.count > 0) ? 0.85 : 1.18;

			if ((event.stateMask & SWT.CTRL) != 0) {
				// Ctrl+wheel = Y zoom
				org.eclipse.nebula.visualization.xygraph.linearscale.Range yRange = xyGraph.getPrimaryYAxis().getRange();
				if (yRange == null) return;
				double center = (yRange.getLower() + yRange.getUpper()) / 2;
				double halfSpan = (yRange.getUpper() - yRange.getLower()) / 2;
				double newHalf = halfSpan * factor;
				xyGraph.getPrimaryYAxis().setRange(center - newHalf, center + newHalf);
			} else {
				// Wheel = X zoom (logical range)
				org.eclipse.nebula.visualization.xygraph.linearscale.Range xRange = xyGraph.getPrimaryXAxis().getRange();
				if (xRange == null) return;
				double center = (xRange.getLower() + xRange.getUpper()) / 2;
				double halfSpan = (xRange.getUpper() - xRange.getLower()) / 2;
				double newHalf = halfSpan * factor;
				// The X half span never goes below 2, so the visible X range stays at least 4
				// units wide. Y zoom has no such floor.
				if (newHalf < 2) newHalf = 2;
				xyGraph.getPrimaryXAxis().setRange(center - newHalf, center + newHalf);
			}
		});

		// addToolBar reads the action fields, so it must run after makeActions.
		makeActions();
		addToolBar();
	}

	/**
	 * Most icons are loaded through XYGraphMediaFactory and turned into descriptors from their
	 * image data. When an image is null, the action shows its text only.
	 */
	private void makeActions() {
		// Auto Refresh toggle
		autoRefreshAction = new Action("Auto Refresh", IAction.AS_CHECK_BOX) {
			@Override
			public void run() {
				// For a check box action, JFace has already toggled the check state when run is
				// called, so this value is the new state.
				boolean checked = autoRefreshAction.isChecked();
				enableChartRefresh = checked;
				// Reset time display when turning off
				if (!checked && timeText != null && !timeText.isDisposed())
					timeText.setText("000,000");
				// Before lFactory is attached, only the local flag and the time box change.
				if (lFactory != null)
					lFactory.tryAutoRefresh(checked);
			}
		};
		autoRefreshAction.setToolTipText("Auto Refresh");
		autoRefreshAction.setImageDescriptor(UIImages.getImageDescriptor("icons/hpec/refreshAllTime.png"));
		autoRefreshAction.setChecked(false);

		// Snapshot
		snapshotAction = new Action("Snapshot") {
			@Override
			public void run() {
				saveSnapshot();
			}
		};
		snapshotAction.setToolTipText("Save Snapshot");
		Image camImg = XYGraphMediaFactory.getInstance().getImage("images/camera.png");
		if (camImg != null)
			snapshotAction.setImageDescriptor(ImageDescriptor.createFromImageData(camImg.getImageData()));

		// Configure
		configureAction = new Action("Configure") {
			@Override
			public void run() {
				// A null result, as on cancel, leaves everything unchanged. Otherwise the result
				// replaces config, and applyConfig pushes it to the graph and the factory.
				Map<String, Object> result = ChartConfigDialog.open(getViewSite().getShell(), config,
						xyGraph.getPlotArea().getTraceList(),
						xyGraph.getPlotArea().getAnnotationList());
				if (result != null) {
					config = result;
					applyConfig(result);
				}
			}
		};
		configureAction.setToolTipText("Configure Chart");
		configureAction.setImageDescriptor(WorkbenchImages.getImageDescriptor("IMG_LCL_VIEW_MENU"));

		// Zoom actions
		panningAction = createZoomAction("Panning", ZoomType.PANNING, "images/Panning.png");
		hZoomAction = createZoomAction("Horizontal Zoom", ZoomType.HORIZONTAL_ZOOM, "images/HorizontalZoom.png");
		vZoomAction = createZoomAction("Vertical Zoom", ZoomType.VERTICAL_ZOOM, "images/VerticalZoom.png");
		dynZoomAction = createZoomAction("Rubberband Zoom", ZoomType.RUBBERBAND_ZOOM, "images/RubberbandZoom.png");

		// None zoom (mouse arrow)
		noneAction = new Action("None", IAction.AS_CHECK_BOX) {
			@Override
			public void run() {
				panningAction.setChecked(false);
				hZoomAction.setChecked(false);
				vZoomAction.setChecked(false);
				dynZoomAction.setChecked(false);
				noneAction.setChecked(true);
				xyGraph.setZoomType(ZoomType.NONE);
			}
		};
		noneAction.setToolTipText("No Zoom");
		noneAction.setChecked(true);
		Image noneImg = XYGraphMediaFactory.getInstance().getImage("images/MouseArrow.png");
		if (noneImg != null)
			noneAction.setImageDescriptor(ImageDescriptor.createFromImageData(noneImg.getImageData()));

		// Add Annotation
		addAnnotationAction = new Action("Add Annotation") {
			@Override
			public void run() {
				AddAnnotationDialog dialog = new AddAnnotationDialog(getViewSite().getShell(), xyGraph);
				if (dialog.open() == Dialog.OK)
					xyGraph.addAnnotation(dialog.getAnnotation());
			}
		};
		addAnnotationAction.setToolTipText("Add Annotation...");
		Image addAnnImg = XYGraphMediaFactory.getInstance().getImage("images/Add_Annotation.png");
		if (addAnnImg != null)
			addAnnotationAction.setImageDescriptor(ImageDescriptor.createFromImageData(addAnnImg.getImageData()));

		// Delete Annotation
		delAnnotationAction = new Action("Remove Annotation") {
			@Override
			public void run() {
				RemoveAnnotationDialog dialog = new RemoveAnnotationDialog(getViewSite().getShell(), xyGraph);
				// The dialog may return OK without a selection, so a null annotation is skipped.
				if (dialog.open() == Dialog.OK && dialog.getAnnotation() != null)
					xyGraph.removeAnnotation(dialog.getAnnotation());
			}
		};
		delAnnotationAction.setToolTipText("Remove Annotation...");
		Image delAnnImg = XYGraphMediaFactory.getInstance().getImage("images/Del_Annotation.png");
		if (delAnnImg != null)
			delAnnotationAction.setImageDescriptor(ImageDescriptor.createFromImageData(delAnnImg.getImageData()));

		// Undo
		undoAction = new Action("Undo") {
			@Override
			public void run() {
				xyGraph.getOperationsManager().undo();
			}
		};
		undoAction.setToolTipText("Undo");
		Image undoImg = XYGraphMediaFactory.getInstance().getImage("images/Undo.png");
		if (undoImg != null)
			undoAction.setImageDescriptor(ImageDescriptor.createFromImageData(undoImg.getImageData()));

		// Reset Zoom
		resetZoomAction = new Action("Reset Zoom") {
			@Override
			public void run() {
				// The factory resets the X axis to its window, then the Y axis is autoscaled with
				// force and the canvas is redrawn.
				if (factory != null)
					factory.resetXAxisToWindow();
				xyGraph.getPrimaryYAxis().performAutoScale(true);
				canvas.redraw();
			}
		};
		resetZoomAction.setToolTipText("Reset Zoom to Fit Data");
		Image asImg = XYGraphMediaFactory.getInstance().getImage("images/AutoScale.png");
		if (asImg != null)
			resetZoomAction.setImageDescriptor(ImageDescriptor.createFromImageData(asImg.getImageData()));

		// Export CSV
		exportCsvAction = new Action("Export CSV") {
			@Override
			public void run() {
				exportCSV();
			}
		};
		exportCsvAction.setToolTipText("Export Chart Data as CSV");
		exportCsvAction.setImageDescriptor(UIImages.getImageDescriptor("icons/hpec/csv.png"));

		// Clone Chart
		cloneAction = new Action("Clone Chart") {
			@Override
			public void run() {
				doClone();
			}
		};
		cloneAction.setToolTipText("Clone: create new chart with same variables");
		cloneAction.setImageDescriptor(WorkbenchImages.getImageDescriptor("IMG_ETOOL_NEW_PAGE"));
	}

	// ===== X Axis Size =====

	/** Set the visible X axis size (scroll window width). Also syncs to config and info bar. */
	private void setXAxisSize(int value) {
		// Returns before touching anything while no factory is attached. The value is clamped to
		// the range for the chart type, so 0 becomes 1 for ARRAY and 6000 becomes 5000 otherwise.
		if (factory == null) return;
		int min = chartType == ChartType.ARRAY ? 1 : 10;
		int max = chartType == ChartType.ARRAY ? 500 : 5000;
		value = Math.max(min, Math.min(max, value));
		config.put("xAxisSize", value);
		factory.setDisplayXAxisSize(value);
		if (xAxisSizeText != null && !xAxisSizeText.isDisposed()) {
			String cur = xAxisSizeText.getText().strip();
			// setText fires the modify listener, which calls this method again. Writing only when
			// the text differs ends that loop after one round.
			if (!String.valueOf(value).equals(cur))
				xAxisSizeText.setText(String.valueOf(value));
		}
		// Rescales Y to the data inside the new X window, without forcing it.
		xyGraph.getPrimaryYAxis().performAutoScale(false);
	}

	/** Initialize factory display size, window groups and group size from config. */
	public void initFactoryConfig() {
		// Meant to be called once the factory is attached. The casts assume config still holds
		// Integer values for these keys.
		if (factory == null) return;
		setXAxisSize((Integer) config.get("xAxisSize"));
		factory.setWindowGroups((Integer) config.get("windowGroups"));
		factory.setGroupSize((Integer) config.get("groupSize"));
	}

	/** On the first variable, fix the chart type and apply its default X axis size. */
	public void onFirstVariable(boolean isArray) {
		// Only the first call takes effect; later calls keep the chart type already set, whatever
		// isArray they pass.
		if (chartType != ChartType.EMPTY) return;
		chartType = isArray ? ChartType.ARRAY : ChartType.SIMPLE;
		int defaultVal = isArray ? 1 : 100;
		// Written before setXAxisSize so the default is stored even when no factory is attached
		// yet, because setXAxisSize returns early in that case.
		config.put("xAxisSize", defaultVal);
		setXAxisSize(defaultVal);
	}

	/**
	 * The returned action captures type and sets that zoom type on the graph when run.
	 */
	private Action createZoomAction(String text, ZoomType type, String imgPath) {
		Action a = new Action(text, IAction.AS_CHECK_BOX) {
			@Override
			public void run() {
				// Uncheck all others
				panningAction.setChecked(false);
				hZoomAction.setChecked(false);
				vZoomAction.setChecked(false);
				dynZoomAction.setChecked(false);
				noneAction.setChecked(false);
				// Checks this action again after the loop above cleared it, so clicking the active
				// tool keeps it selected.
				setChecked(true);
				xyGraph.setZoomType(type);
			}
		};
		a.setToolTipText(text);
		Image img = XYGraphMediaFactory.getInstance().getImage(imgPath);
		if (img != null)
			a.setImageDescriptor(ImageDescriptor.createFromImageData(img.getImageData()));
		return a;
	}

	private void addToolBar() {
		// Separators split the toolbar into annotations, zoom tools, undo and reset, output and
		// clone, and refresh and configure.
		IToolBarManager tb = getViewSite().getActionBars().getToolBarManager();
		tb.add(addAnnotationAction);
		tb.add(delAnnotationAction);
		tb.add(new Separator());
		tb.add(hZoomAction);
		tb.add(vZoomAction);
		tb.add(dynZoomAction);
		tb.add(panningAction);
		tb.add(noneAction);
		tb.add(new Separator());
		tb.add(undoAction);
		tb.add(resetZoomAction);
		tb.add(new Separator());
		tb.add(snapshotAction);
		tb.add(exportCsvAction);
		tb.add(cloneAction);
		tb.add(new Separator());
		tb.add(autoRefreshAction);
		tb.add(configureAction);
	}

	// --- Export CSV ---
	private void exportCSV() {
		String title = xyGraph.getTitle();
		// Falls back to "chart_data" when the chart has no title.
		if (title == null || title.isEmpty()) title = "chart_data";

		FileDialog dialog = new FileDialog(getViewSite().getShell(), SWT.SAVE);
		dialog.setFilterExtensions(new String[] { "*.csv" });
		dialog.setFileName(title + ".csv");
		String path = dialog.open();
		if (path == null) return;

		// The writer is closed by try-with-resources. A write failure is reported in an error
		// dialog with the path.
		try (FileWriter writer = new FileWriter(path)) {
			// Header: Sample,var1,var2,...
			List<Trace> traces = xyGraph.getPlotArea().getTraceList();
			StringBuilder header = new StringBuilder("Sample");
			for (Trace t : traces)
				header.append(",").append(t.getName());
			writer.write(header + "\n");

			// Get data from circular buffers
			CircularBufferDataProvider[] providers = new CircularBufferDataProvider[traces.size()];
			int maxSize = 0;
			for (int i = 0; i < traces.size(); i++) {
				IDataProvider dp = traces.get(i).getDataProvider();
				if (dp instanceof CircularBufferDataProvider) {
					providers[i] = (CircularBufferDataProvider) dp;
					maxSize = Math.max(maxSize, providers[i].getSize());
				}
			}

			// Writes as many rows as the longest buffer holds. The first column is the row index
			// in the buffer, not the sample's X value. For example, with trace A holding 3 samples
			// and trace B holding 2, row 2 reads "2,<A value>,".
			for (int row = 0; row < maxSize; row++) {
				writer.write(String.valueOf(row));
				for (int col = 0; col < traces.size(); col++) {
					CircularBufferDataProvider p = providers[col];
					if (p != null && row < p.getSize()) {
						ISample s = p.getSample(row);
						if (s != null && !Double.isNaN(s.getYValue()))
							writer.write(String.format(Locale.ROOT, ",%.3f", s.getYValue()));
						else
							writer.write(",");
					} else {
						writer.write(",");
					}
				}
				writer.write("\n");
			}
		} catch (IOException e) {
			MessageDialog.openError(getViewSite().getShell(), "Export CSV",
					"Failed to write " + path + ": " + e.getMessage());
		}
	}

	// --- Clone Chart ---
	private void doClone() {
		if (factory == null) return;
		Collection<XYChartNode> nodes = factory.getNodes();
		if (nodes.isEmpty()) {
			showCloneError("No variables to clone");
			return;
		}

		// Check type consistency
		boolean isArray = nodes.iterator().next().isArray;
		int elemCount = nodes.iterator().next().elemCount;
		for (XYChartNode n : nodes) {
			if (n.isArray != isArray) { showCloneError("Type mismatch: " + n.name); return; }
			if (isArray && n.elemCount != elemCount) { showCloneError("Array size mismatch: " + n.name); return; }
		}

		// Find available Live Views
		String firstLiveViewId = "com.gs.live.expression1";
		String secondLiveViewId = "com.gs.live.expression2";
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		boolean has1 = isLiveViewAvailable(page, firstLiveViewId);
		boolean has2 = isLiveViewAvailable(page, secondLiveViewId);

		String targetLiveViewId;
		// With both live views connected, the user picks the target. With only one connected, that
		// one is used. With neither, the clone stops with an error.
		if (has1 && has2) {
			CloneConfirmDialog dlg = new CloneConfirmDialog(getViewSite().getShell(), liveViewId);
			if (dlg.open() != Dialog.OK) return;
			targetLiveViewId = dlg.getSelectedLiveViewId();
		} else if (has1) {
			targetLiveViewId = firstLiveViewId;
		} else if (has2) {
			targetLiveViewId = secondLiveViewId;
		} else {
			showCloneError("No Live View available");
			return;
		}

		try {
			// The chosen view is looked up again and checked before use, and each missing part
			// reports its own error.
			LiveExpressionView targetView = (LiveExpressionView) page.findView(targetLiveViewId);
			if (targetView == null || targetView.factory == null || targetView.getLiveService() == null) {
				showCloneError("Target Live View not available");
				return;
			}
			var cc = targetView.getLiveService().getService(IMICommandControl.class);
			if (cc == null) {
				showCloneError("Target Live View not connected");
				return;
			}

			// showView opens a separate instance of the view for each distinct secondary id.
			String secondID = TestPlugin.getDebugTime();
			XYChartView chartView = (XYChartView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
					.showView(XYChartView.ID, secondID, IWorkbenchPage.VIEW_ACTIVATE);

			// Transfer state
			chartView.lFactory = targetView.factory;
			// The new view gets its factory before initFactoryConfig runs, because that method
			// returns early on a null factory. Auto refresh follows the target view's toggle, and
			// the view is then registered with the target factory before the variables are added.
			chartView.liveViewId = targetLiveViewId;
			chartView.factory = new XYChartFactory(chartView);
			chartView.factory.setCommandControl(cc);
			chartView.initFactoryConfig();
			chartView.setAutoRefresh(targetView.autoRefreshAction.isChecked());

			// Register with the target live factory
			targetView.factory.xyChartList.add(chartView);

			// Add copies of all variables
			for (XYChartNode n : nodes)
				chartView.factory.addVariable(new XYChartNode(n), null);
		} catch (PartInitException e) {
			// Raised by showView when the new view cannot be created.
			showCloneError("Failed to create clone chart");
		}
	}

	private void showCloneError(String msg) {
		MessageBox mb = new MessageBox(getViewSite().getShell(), SWT.ICON_ERROR | SWT.OK);
		mb.setText("Clone Chart");
		mb.setMessage(msg);
		mb.open();
	}

	private boolean isLiveViewAvailable(IWorkbenchPage page, String id) {
		LiveExpressionView v = (LiveExpressionView) page.findView(id);
		// A view counts as available only if it exists, has a factory and a live service, and that
		// service provides IMICommandControl.
		return v != null && v.factory != null && v.getLiveService() != null
				&& v.getLiveService().getService(IMICommandControl.class) != null;
	}

	// --- Snapshot ---
	private void saveSnapshot() {
		// The image data is kept and the image disposed right away. The data is then saved as a
		// PNG once the user picks a path.
		Image image = xyGraph.getImage();
		org.eclipse.swt.graphics.ImageData imageData = image.getImageData();
		image.dispose();
		if (imageData == null) return;

		String title = xyGraph.getTitle();
		if (title == null || title.isEmpty()) title = "chart_snapshot";

		FileDialog dialog = new FileDialog(getViewSite().getShell(), SWT.SAVE);
		dialog.setFilterExtensions(new String[] { "*.png" });
		dialog.setFileName(title + ".png");
		String path = dialog.open();
		if (path == null) return;

		org.eclipse.swt.graphics.ImageLoader loader = new org.eclipse.swt.graphics.ImageLoader();
		loader.data = new org.eclipse.swt.graphics.ImageData[] { imageData };
		loader.save(path, SWT.IMAGE_PNG);
	}

	@Override
	public void setFocus() {
		if (canvas != null && !canvas.isDisposed())
			canvas.setFocus();
	}

	@Override
	public void dispose() {
		// Marks the factory unused and turns refresh off. If a live factory is attached, it also
		// switches its auto refresh off and unregisters this chart from it.
		if (factory != null) factory.unused = true;
		disableView();
		if (lFactory != null) {
			lFactory.tryAutoRefresh(false);
			lFactory.xyChartList.remove(this);
		}
		super.dispose();
		// The annotation fonts this view made are disposed after the part itself.
		annotationFonts.forEach(org.eclipse.swt.graphics.Font::dispose);
	}

	// ===== Auto-Refresh Control =====

	public void hideView() {
		// Does the same detaching as dispose, except for the tryAutoRefresh call, then asks the
		// page to hide this view.
		disableView();
		if (factory != null) factory.unused = true;
		if (lFactory != null) lFactory.xyChartList.remove(this);
		getSite().getPage().hideView(this);
	}

	/**
	 * Leaves the auto-refresh toggle disabled, so the user cannot turn it on again until reStart
	 * runs.
	 */
	public void disableView() {
		enableChartRefresh = false;
		autoRefreshAction.setChecked(false);
		autoRefreshAction.setEnabled(false);
	}

	/**
	 * Enables the toggle again but leaves refresh off until it is checked.
	 */
	public void reStart() {
		enableChartRefresh = false;
		autoRefreshAction.setChecked(false);
		autoRefreshAction.setEnabled(true);
	}

	/**
	 * Changes only the flag and the check mark. It neither enables the action nor notifies
	 * lFactory.
	 */
	public void setAutoRefresh(boolean enable) {
		enableChartRefresh = enable;
		autoRefreshAction.setChecked(enable);
	}

	public boolean isRefreshEnabledForAction() {
		return autoRefreshAction.isChecked();
	}

	/** Sync refresh time from lFactory to info bar. */
	public void syncRefreshTime() {
		// Copies text from the live view's rate widget into timeText. Both are SWT widgets, so
		// this must run on the UI thread.
		if (lFactory != null && timeText != null && !timeText.isDisposed())
			timeText.setText(lFactory.fView.realRatetext.getText());
	}

	// Update chart title: Chart#<id>##var1##var2...
	public void updateTitle() {
		// asyncExec runs the update later on the UI thread, so callers on other threads can use
		// this method. Chart 3 with traces x and y gets the title "Chart#3##x##y".
		Display.getDefault().asyncExec(() -> {
			if (xyGraph == null) return;
			StringBuilder sb = new StringBuilder("Chart#").append(chartId);
			for (Trace t : xyGraph.getPlotArea().getTraceList())
				sb.append("##").append(t.getName());
			xyGraph.setTitle(sb.toString());
		});
	}

	// Apply config to the graph
	private void applyConfig(Map<String, Object> cfg) {
		// Each key is applied only when present with the expected type, so missing or wrongly
		// typed entries leave that setting unchanged.
		Object showGrid = cfg.get("showGrid");
		if (showGrid instanceof Boolean)
			xyGraph.getPrimaryXAxis().setShowMajorGrid(((Boolean) showGrid));

		Object showLegend = cfg.get("showLegend");
		if (showLegend instanceof Boolean)
			xyGraph.setShowLegend((Boolean) showLegend);

		// X Axis size (from config)
		Object xas = cfg.get("xAxisSize");
		// Goes through setXAxisSize, so the value is clamped and the text box and factory are
		// updated too.
		if (xas instanceof Integer && factory != null)
			setXAxisSize((Integer) xas);

		// Window groups & group size
		Object wg = cfg.get("windowGroups");
		if (wg instanceof Integer && factory != null) {
			factory.setWindowGroups((Integer) wg);
			xyGraph.getPrimaryYAxis().performAutoScale(false);
		}
		Object gs = cfg.get("groupSize");
		if (gs instanceof Integer && factory != null) factory.setGroupSize((Integer) gs);

		// Apply trace config per-trace (per-variable colors from dialog)
		Object lineWidth = cfg.get("lineWidth");
		Object traceType = cfg.get("traceType");
		List<Trace> traces = xyGraph.getPlotArea().getTraceList();
		for (Trace t : traces) {
			// Set trace color from dialog if set
			String varKey = "traceColor." + t.getName();
			Object varRgb = cfg.get(varKey);
			if (varRgb instanceof RGB)
				t.setTraceColor(new Color(Display.getDefault(), (RGB) varRgb));
			if (lineWidth instanceof Integer)
				t.setLineWidth((Integer) lineWidth);
			if (traceType instanceof String)
				t.setTraceType(traceTypeFromString((String) traceType));
		}

		// Apply annotation config per-annotation (per-variable colors from dialog)
		List<org.eclipse.nebula.visualization.xygraph.figures.Annotation> anns = xyGraph.getPlotArea().getAnnotationList();
		for (org.eclipse.nebula.visualization.xygraph.figures.Annotation a : anns) {
			// Per-variable annotation color
			String varKey = "annotationColor." + a.getName();
			// Annotations likewise take a color or font size only when an entry keyed by their own
			// name exists.
			Object varRgb = cfg.get(varKey);
			if (varRgb instanceof RGB)
				a.setAnnotationColor(new Color(Display.getDefault(), (RGB) varRgb));

			// Per-variable annotation font size
			String vFontKey = "annotationFontSize." + a.getName();
			Object vFont = cfg.get(vFontKey);
			if (vFont instanceof Integer && a.getFont() != null) {
				// Copies the first FontData, changes only its height, and builds a new Font from
				// it. The font it replaces is disposed if an earlier apply made it.
				org.eclipse.swt.graphics.Font old = a.getFont();
				org.eclipse.swt.graphics.FontData fd = old.getFontData()[0];
				fd.setHeight((Integer) vFont);
				a.setFont(new org.eclipse.swt.graphics.Font(Display.getDefault(), fd));
				annotationFonts.add(a.getFont());
				// remove returns true only for a font this view made earlier, so fonts created
				// elsewhere are never disposed here.
				if (annotationFonts.remove(old)) old.dispose();
			}
		}
	}

	/**
	 * A null input, "Solid" or any unknown name gives a solid line.
	 */
	private static Trace.TraceType traceTypeFromString(String s) {
		if (s == null) return Trace.TraceType.SOLID_LINE;
		return switch (s) {
			case "Dash" -> Trace.TraceType.DASH_LINE;
			case "Dot" -> Trace.TraceType.DOT_LINE;
			case "Dash-Dot" -> Trace.TraceType.DASHDOT_LINE;
			case "Dash-Dot-Dot" -> Trace.TraceType.DASHDOTDOT_LINE;
			default -> Trace.TraceType.SOLID_LINE;
		};
	}

}
