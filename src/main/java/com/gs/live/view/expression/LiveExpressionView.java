/*
 * An Eclipse view that shows a tree of live debug expressions. Around the tree it builds a main
 * toolbar, a vertical side toolbar, a right-click menu and a refresh-rate field, and it hands
 * almost every action to the shared LiveFactory, which holds the expression list, refresh rate,
 * parse-mode flag and viewer. init passes the saved memento to the factory before any widget
 * exists. createPartControl builds the actions first, because the later widgets and listeners use
 * them. When a session binds, updateViewContent enables the refresh actions and refreshes after a
 * short delay. clearViewContent and afterCloseServer undo that and restore the expressions from
 * the last memento.
 */
package com.gs.live.view.expression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.cdt.dsf.debug.service.IExpressions.IExpressionDMData.BasicType;
import org.eclipse.cdt.dsf.gdb.service.IGDBBackend;
import org.eclipse.cdt.dsf.mi.service.command.events.MIStoppedEvent;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.embedcdt.debug.gdbjtag.core.live.AbstractLiveView;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class LiveExpressionView extends AbstractLiveView {
	/**
	 * Latest memento from init or saveState; afterCloseServer restores the expressions from it
	 * once a session closes.
	 */
	private IMemento memento = null;
	public static final String ID = "test.a.LiveExpressionView"; //$NON-NLS-1$
	/**
	 * Editable refresh period in milliseconds; its verify listener admits only empty text or whole
	 * numbers from 0 to 10000.
	 */
	private Text rateText;
	/**
	 * Read-only display next to the rate field, shown as "000,000" until something writes to it.
	 */
	public Text realRatetext;
	/**
	 * Created with this view; nearly every action forwards to it, and dispose clears its fView
	 * link.
	 */
	public LiveFactory factory = new LiveFactory(this);
	/**
	 * Non-null from updateViewContent until clearViewContent; the selection listener checks it to
	 * allow Reparse, Graph and CSV export.
	 */
	GDBFactory gFactory = null;
	private TreeColumnLayout tcl_composite;
	private TreeViewer fTreeViewer;
	public Action refreshAction = null;
	public Action autoRefreshAction = null;
	public Action removeAllAction = null;
	public Action fixAction = null;
	public Action updateChangeAction = null;
	public Action copyAction = null;
	public Action copyExpNameAction = null;

	private Action btnAdd;
	private Action btnRemove;
	private Action btnEnable;
	private Action btnDisable;
	private Action btnRecall;
	private Action graphButton;
	private Action upButton;
	private Action btnDown;
	private Action btnTest;
	private Action csvExportAction;
	private Action elfParseAction;
	private Action gdbParseAction;

	/**
	 * Value-format actions, enabled only while the selection has a node and shown through the
	 * Format submenu.
	 */
	private Action formatAction_binary = null;
	private Action formatAction_decimal = null;
	private Action formatAction_hexadecimal = null;
	private Action formatAction_octal = null;
	private Action formatAction_natural = null;
	private Action formatAction_zero_hexadecimal = null;
	private Action formatAction1_hexadecimal = null;
	private Action formatAction1_natural = null;
	/**
	 * Context menu built for the tree in initializeMenu.
	 */
	public Menu fMenu = null;

	@Override
	public void init(IViewSite site, IMemento memento) throws PartInitException {
		// The superclass gets the memento first; the factory then rebuilds its expression list
		// from the same memento, before createPartControl builds any control.
		super.init(site, memento);
		this.memento = memento;
		factory.initExpr(memento);
	}

	/**
	 * All of the work is queued through factory.asyncExec, so the title, the parse-mode enablement
	 * and the refresh rate change when that task runs, not when this returns.
	 */
	void updateTitle() {
		factory.asyncExec(() -> {
			// Parsing mode can only be switched while no session is bound
			if (elfParseAction != null)
				elfParseAction.setEnabled(!isBound());
			if (gdbParseAction != null)
				gdbParseAction.setEnabled(!isBound());

			if (!isBound()) {
				// While unbound, the title shows only the factory's version string.
				setContentDescription("Version:" + factory.version);
			}
			else {
				System.out.println(getLiveService().getLiveTypeIndex());
				// The mode tag is the caption of the matching parse action, so the title reads
				// like "[Turbo] Project:[p (cfg)]    LinkType:[t]    ".
				String mod = factory.elfParseEnabled ? elfParseAction.getText() : gdbParseAction.getText();
				String projName = this.getLiveService().getVersion().projectName;
				String projConfigTypeName = this.getLiveService().getVersion().launchName;
				String linkType = this.getLiveService().getVersion().launchType;
				StringBuilder str = new StringBuilder();
				str.append("[").append(mod).append("] ");
				str.append("Project:[").append(projName).append(" (").append(projConfigTypeName).append(")")
						.append("]    ");
				str.append("LinkType:[").append(linkType).append("]    ");
				setContentDescription(str.toString());
				try {
					// Empty or non-numeric text leaves the previous refresh rate in place; 0 becomes
					// 500, as when it is typed.
					int newI = Integer.parseInt((rateText.getText()).strip());
					factory.refreshRate = newI <= 0 ? 500 : newI;
				} catch (NumberFormatException ex) {
				}
			}
		});
	}

	@Override
	public void saveState(IMemento memento) {
		// Keeping the new memento means a later afterCloseServer restores what was saved here
		// rather than the startup state.
		this.memento = memento;
		// The factory writes its expressions before the superclass saves its own state into the
		// same memento.
		factory.saveState(memento);
		super.saveState(this.memento);
	}

	@Override
	public void dispose() {
		// Charts are disposed before the factory loses its link to the view.
		factory.disposeAllChart();
		// Marks the view as gone so afterCloseServer does not restore expressions into disposed
		// widgets.
		unused = true;
		// The factory's tasks and refresh loop see the view as gone once fView is null.
		factory.fView = null;
		super.dispose();
	}

	/**
	 * Create contents of the view part.
	 *
	 * @param parent
	 */
	@Override
	public void createPartControl(Composite parent) {
		// The title update is only queued here; the order below matters because the side toolbar
		// and the selection listener use the actions, and the context menu needs the viewer.
		updateTitle();
		parent.setLayout(new GridLayout(1, false));
		createActions();
		createContainerControl(parent);
		initializeToolBar();
		initializeMenu();
		// Cleared only after every control exists, which lets afterCloseServer restore expressions
		// again.
		unused = false;
	}

	/**
	 * 中间区域（表达式树）与底部刷新率区域
	 *
	 * @param parent
	 */
	private void createContainerControl(Composite parent) {
		// The upper composite grabs all spare space for the tree; the lower row keeps its natural
		// height with no vertical margin.
		Composite centerComp = new Composite(parent, SWT.NONE);
		centerComp.setLayout(new GridLayout(2, false));
		centerComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		createContainerControlCenter(centerComp);
		Composite buttonComp = new Composite(parent, SWT.NONE);
		GridLayout gl_buttonComp = new GridLayout(3, false);
		gl_buttonComp.marginHeight = 0;
		buttonComp.setLayout(gl_buttonComp);
		buttonComp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		createContainerControlButton(buttonComp);
	}

	/**
	 * 表达式树 + 右侧竖向工具栏
	 *
	 * @param parent
	 */
	private void createContainerControlCenter(Composite parent) {
		// Made before the side toolbar so the tree sits in the left column of the two-column grid
		// and the buttons in the right.
		Composite liveTreeComp = new Composite(parent, SWT.NONE);
		Composite upDownComposite = new Composite(parent, SWT.NONE);
		upDownComposite.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, true, 1, 1));
		upDownComposite.setLayout(new FillLayout(SWT.VERTICAL));
		createUpDown(upDownComposite);
		liveTreeComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		tcl_composite = new TreeColumnLayout();
		liveTreeComp.setLayout(tcl_composite);
		// Multi-selection matters because up, down, enable, disable and copy act on every selected
		// row; hash lookup lets JFace map elements to items quickly, relying on the elements'
		// equals and hashCode.
		fTreeViewer = new TreeViewer(liveTreeComp, SWT.FULL_SELECTION | SWT.MULTI | SWT.BORDER);
		fTreeViewer.setUseHashlookup(true);
		// The factory drives refreshes and selection through this same viewer.
		factory.fTreeViewer = fTreeViewer;

		Tree liveTree = fTreeViewer.getTree();
		liveTree.setHeaderVisible(true);
		liveTree.setLinesVisible(true);
		// Column creation and layout are left to ColumnControl, which gets the factory, viewer and
		// column layout.
		new ColumnControl(factory, fTreeViewer, tcl_composite);

		fTreeViewer.addTreeListener(new ITreeViewerListener() {
			@Override
			public void treeExpanded(TreeExpansionEvent event) {
				Object element = event.getElement();
				if (element instanceof ExpressionNode) {
					ExpressionNode node = (ExpressionNode) element;
					if (node.isChildParsed)
						factory.refreshValues();
				}
			}

			@Override
			public void treeCollapsed(TreeExpansionEvent event) {
				Object element = event.getElement();
			}
		});

		// 根据选中项更新按钮状态
		fTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent arg0) {
				// Each change starts by disabling every selection-dependent action and resetting
				// its tooltip, so nothing stays enabled from the previous selection.
				ExpressionNode node = factory.getSelectNode();

				// 先禁用所有与选中项相关的按钮
				btnRemove.setEnabled(false);
				btnRemove.setToolTipText("Remove first selected expression");
				btnRecall.setEnabled(false);
				btnRecall.setToolTipText("Reparse first selected expression");
				graphButton.setEnabled(false);
				graphButton.setToolTipText("Open graph with first selected expression");
				csvExportAction.setEnabled(false);
				upButton.setEnabled(false);
				upButton.setToolTipText("Move selected root expression(s) up");
				btnDown.setEnabled(false);
				btnDown.setToolTipText("Move selected root expression(s) down");
				btnEnable.setEnabled(false);
				btnEnable.setToolTipText("Enable first selected root expression");
				btnDisable.setEnabled(false);
				btnDisable.setToolTipText("Disable first selected expression");
				copyExpNameAction.setEnabled(false);
				copyAction.setEnabled(false);
				formatAction_binary.setEnabled(false);
				formatAction_decimal.setEnabled(false);
				formatAction_hexadecimal.setEnabled(false);
				formatAction_natural.setEnabled(false);
				formatAction_octal.setEnabled(false);
				formatAction_zero_hexadecimal.setEnabled(false);
				// With nothing selected, every action above stays disabled.
				if (node != null) {
					// 根据选中Item状态来判断是否可以
					formatAction_binary.setEnabled(true);
					formatAction_decimal.setEnabled(true);
					formatAction_hexadecimal.setEnabled(true);
					formatAction_natural.setEnabled(true);
					formatAction_octal.setEnabled(true);
					formatAction_zero_hexadecimal.setEnabled(true);
					copyExpNameAction.setEnabled(true);
					copyAction.setEnabled(true);


					// 选中任何一个Item， 则删除按钮可用
					btnRemove.setEnabled(true);
					btnRemove.setToolTipText("Remove first selected expression:" + node.name);

					// 存在调试会话
					if(gFactory != null) {
						// 已启用的节点，重解析按钮可用。
						btnRecall.setEnabled(node.isEnable);
						btnRecall.setToolTipText("Reparse first selected expression:" + node.name);

						// 是否为解析良好的基本数据类型数组，是否有效，是否为全局，激活"open graph".
						if(node.isEnable && node.isValid && node.isGlobal &&
								(node.fBasicType == BasicType.basic || node.fBasicType == BasicType.array)) {
							graphButton.setEnabled(true);
							graphButton.setToolTipText("Open graph with first selected expression" + node.name);
						}

						// 有效的数组/结构体-激活导出按钮
						// CSV导出需要DWARF解析模式
						if (node.isEnable && node.isValid &&
								(node.fBasicType == BasicType.array || node.fBasicType == BasicType.composite)) {
							// Even a valid array or struct enables CSV export only when ELF/DWARF
							// parsing is on.
							csvExportAction.setEnabled(factory.elfParseEnabled);
						}
					}

					// 是否都是顶层节点，以及是否存在enable/disable的顶层Item
					List<ExpressionNode> selNodes = factory.getSelectNodes();
					boolean hasEnabledRoot = false;
					boolean hasDisabledRoot = false;
					// Starts false for an empty list, so Up and Down stay off when nothing is
					// selected.
					boolean allRoot = !selNodes.isEmpty();
					for (ExpressionNode n : selNodes) {
						if(n.parent == null) {
							if (n.isEnable) {
								hasEnabledRoot = true;
							}else {
								hasDisabledRoot = true;
							}
						}else {
							allRoot = false;
						}
					}
					if (allRoot) {
						// 选中Item中仅有根节点，允许上下移动
						upButton.setEnabled(true);
						upButton.setToolTipText("Move selected root expression(s) up");
						btnDown.setEnabled(true);
						btnDown.setToolTipText("Move selected root expression(s) down");
					}
					if (hasEnabledRoot) {
						// 选中Item中包含已启用的顶层节点，允许点击Disable
						btnDisable.setEnabled(true);
						btnDisable.setToolTipText("Disable selected root expressions");
					}
					if (hasDisabledRoot) {
						// 选中Item中包含已禁用的顶层节点，允许点击Enable
						btnEnable.setEnabled(true);
						btnEnable.setToolTipText("Enable selected root expressions");
					}
				}
			}
		}
		);
		liveTree.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Ctrl+C copies the selected names
				if ((e.stateMask & SWT.CTRL) != 0)
					if (e.keyCode == 'c') {
						// Mode 0 is the same call as the "Copy Selected Names" menu item; the
						// "Copy Selected Lines" item uses 999.
						factory.copyAction(0);
					}
				super.keyPressed(e);
			}
		});
		// The content provider is set before the input; the input wraps factory.rootExprList, so
		// the roots of the tree are that live list.
		fTreeViewer.setContentProvider(new LiveTreeContentProvider(factory));
		// LiveInput receives rootExprList as the tree's root input.
		fTreeViewer.setInput(new LiveInput(factory.rootExprList));
	}

	/**
	 * 表达式树右侧的竖向工具栏
	 */
	private void createUpDown(Composite parent) {
		// Buttons appear top to bottom in the order added; update(true) creates the tool items
		// now, before the first selection.
		ToolBar toolBar = new ToolBar(parent, SWT.FLAT | SWT.LEFT | SWT.VERTICAL);
		toolBar.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, true, 1, 1));
		ToolBarManager toolBarManager = new ToolBarManager(toolBar);
		toolBarManager.setStyle(SWT.FLAT | SWT.LEFT | SWT.VERTICAL);
		toolBarManager.add(btnRemove);
		toolBarManager.add(btnEnable);
		toolBarManager.add(btnDisable);
		toolBarManager.add(btnRecall);
		toolBarManager.add(graphButton);
		toolBarManager.add(upButton);
		toolBarManager.add(btnDown);
		toolBarManager.update(true);
	}

	/** 底部的刷新率输入框与实际刷新率显示 */
	private void createContainerControlButton(Composite parent) {
		// The bottom row holds, from left to right, a label, the editable rate and the read-only
		// actual rate.
		Label buttonLabel = new Label(parent, SWT.NONE);
		buttonLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		buttonLabel.setText("Auto Refresh [ms]:");
		rateText = new Text(parent, SWT.BORDER);
		// Starts from the factory's current rate, which init may have restored from the memento.
		rateText.setText(String.valueOf(this.factory.refreshRate));
		GridData gd_text = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_text.widthHint = 91;
		rateText.setLayoutData(gd_text);
		realRatetext = new Text(parent, SWT.CENTER);
		realRatetext.setEditable(false);
		realRatetext.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		realRatetext.setText("000,000");
		GridData gd_text_1 = new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 1);
		gd_text_1.widthHint = 113;
		realRatetext.setLayoutData(gd_text_1);
		rateText.addVerifyListener(new VerifyListener() {/* 只允许输入空或0~10000的整数 */
			@Override
			public void verifyText(VerifyEvent e) {
				Text text = (Text) e.getSource();
				// get new text and insert the new string
				final String oldS = text.getText();
				// The text the edit would produce is built by putting e.text in place of the range
				// from e.start to e.end; for example, typing "0" after "50" yields "500", which
				// passes.
				String newS = oldS.substring(0, e.start) + e.text + oldS.substring(e.end);
				newS = newS.strip();
				// Empty text is let through so the field can be cleared while typing, even though
				// it sets no rate.
				if (newS.isEmpty()) {
					e.doit = true;
				} else
					try {
						final int newI = Integer.parseInt(newS);
						// The upper bound is inclusive at 10000: "10000" passes, "10001" is
						// refused, and "-5" is refused as a negative.
						e.doit = newI >= 0 && newI < 10001;
					} catch (NumberFormatException ex) {
						e.doit = false;
					}
			}
		});
		rateText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				Text text = (Text) e.getSource();
				String str = text.getText();
				try {
					int newI = Integer.parseInt(str.strip());
					// A typed 0 becomes 500; empty text throws and keeps the last rate.
					newI = newI <= 0 ? 500 : newI;
					factory.refreshRate = newI;
				} catch (NumberFormatException ex) {
				}
			}
		});
	}

	/** 创建工具栏、右侧工具栏及右键菜单使用的所有Action */
	private void createActions() {
		// Stays disabled until updateViewContent enables it after a session binds.
		this.refreshAction = new Action("Once Refresh", IAction.AS_PUSH_BUTTON) {
			@Override
			public void run() {
				factory.refreshAll(true);
			}
		};// end new Action
		this.refreshAction.setToolTipText("Once Refresh");
		this.refreshAction.setImageDescriptor(UIImages.getImageDescriptor("icons/hpec/refresh.png"));
		refreshAction.setEnabled(false);

		this.autoRefreshAction = new Action("Auto Refresh", IAction.AS_CHECK_BOX) {
			@Override
			public void run() {
				// Runs synchronously on the factory's display, storing the check state before
				// passing it to tryAutoRefresh.
				factory.getDisplay().syncExec(
						() -> {
							factory.enableLiveRefresh = autoRefreshAction.isChecked();
							factory.tryAutoRefresh(factory.enableLiveRefresh);
						}
						);
			}
		};// end new Action
		this.autoRefreshAction.setToolTipText("Auto Refresh");
		this.autoRefreshAction.setImageDescriptor(UIImages.getImageDescriptor("icons/hpec/refreshAllTime.png"));
		this.autoRefreshAction.setEnabled(false);

		this.removeAllAction = new Action("Remove ALL", IAction.AS_PUSH_BUTTON) {
			@Override
			public void run() {
				factory.removeAllAction();
			}
		};// end new Action
		this.removeAllAction.setToolTipText("Remove ALL");
		this.removeAllAction.setImageDescriptor(UIImages.getImageDescriptor("icons/hpec/deleteAll.png"));
		// Enabled from the start, with or without a session.
		this.removeAllAction.setEnabled(true);

		this.fixAction = new Action("Fix Refresh", IAction.AS_PUSH_BUTTON) {
			@Override
			public void run() {
				// Does nothing unless bound; after the service fix, the whole viewer is refreshed
				// when there are no roots, otherwise refreshTree is called on the first root.
				if (isBound()) {
					getLiveService().tryFixLive();
					factory.asyncExec(() -> {
						if (factory.rootExprList.isEmpty()) {
							fTreeViewer.refresh();
						} else {
							factory.refreshTree(factory.rootExprList.get(0), true);
						}
					}
					);
				}
			}
		};
		this.fixAction.setToolTipText("Fix Refresh");
		this.fixAction.setImageDescriptor(UIImages.getImageDescriptor("icons/hpec/quickfix.png"));
		this.fixAction.setEnabled(false);
		this.updateChangeAction = new Action("Updata Model Change", IAction.AS_CHECK_BOX) {
			@Override
			public void run() {
				// The check state is written into the factory's isNeedMode flag from a task queued
				// through asyncExec.
				factory.asyncExec(() -> factory.isNeedMode.set(updateChangeAction.isChecked()));
			}
		};
		this.updateChangeAction.setToolTipText("Updata Model Change");
		this.updateChangeAction.setImageDescriptor(UIImages.getImageDescriptor("icons/obj16/breakpoint_disabled.gif"));
		this.updateChangeAction.setEnabled(true);

		this.copyAction = new Action("Copy Selected Lines", IAction.AS_PUSH_BUTTON) {
			@Override
			public void run() {
				// 999 selects whole-line copying, as against 0 for names only.
				factory.copyAction(999);
			}
		};
		this.copyAction.setToolTipText("Copy Selected Lines");
		ISharedImages images = PlatformUI.getWorkbench().getSharedImages();
		this.copyAction.setImageDescriptor(images.getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
		this.copyAction.setEnabled(false);

		this.copyExpNameAction = new Action("Copy Selected Names(Ctrl-c)", IAction.AS_PUSH_BUTTON) {
			@Override
			public void run() {
				factory.copyAction(0);
			}
		};
		this.copyExpNameAction.setToolTipText("Copy Selected Names(Ctrl-c)");
		this.copyExpNameAction.setImageDescriptor(images.getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
		this.copyExpNameAction.setEnabled(false);

		// Add expression button
		btnAdd = new Action("Add...", IAction.AS_PUSH_BUTTON) {
			@Override
			public void run() {
				// Starts the add flow with an empty expression text; this button is never
				// disabled.
				factory.asyncExec(
						() -> factory.addAction("")
						);
			}
		};
		btnAdd.setToolTipText("Add expression");
		btnAdd.setImageDescriptor(UIImages.getImageDescriptor("icons/hpec/correction_add.gif"));

		// Remove expression button
		btnRemove = new Action("Remove", IAction.AS_PUSH_BUTTON) {
			@Override
			public void run() {
				factory.removeAction();
			}
		};
		btnRemove.setToolTipText("Remove first selected expression");
		btnRemove.setImageDescriptor(UIImages.getImageDescriptor("icons/hpec/delete.png"));
		btnRemove.setEnabled(false);

		// Enable expression button
		btnEnable = new Action("Enable", IAction.AS_PUSH_BUTTON) {
			@Override
			public void run() {
				factory.enableAction();
			}
		};
		btnEnable.setToolTipText("Enable first selected root expression");
		btnEnable.setImageDescriptor(UIImages.getImageDescriptor("icons/hpec/enabled_co.gif"));
		btnEnable.setEnabled(false);

		// Disable expression button
		btnDisable = new Action("Disable", IAction.AS_PUSH_BUTTON) {
			@Override
			public void run() {
				factory.disableAction();
			}
		};
		btnDisable.setToolTipText("Disable first selected expression");
		btnDisable.setImageDescriptor(UIImages.getImageDescriptor("icons/hpec/disabled_co.gif"));
		btnDisable.setEnabled(false);

		// Reparse expression button
		btnRecall = new Action("Reparse", IAction.AS_PUSH_BUTTON) {
			@Override
			public void run() {
				factory.reCallAction();
			}
		};
		btnRecall.setToolTipText("Reparse first selected expression");
		btnRecall.setImageDescriptor(UIImages.getImageDescriptor("icons/hpec/redo.png"));
		btnRecall.setEnabled(false);

		// Graph button
		graphButton = new Action("Graph", IAction.AS_PUSH_BUTTON) {
			@Override
			public void run() {
				factory.graphAction();
			}
		};
		graphButton.setToolTipText("Open graph with first selected expression");
		graphButton.setImageDescriptor(UIImages.getImageDescriptor("icons/hpec/hpec-livegraph-16.png"));
		graphButton.setEnabled(false);

		// CSV Export button
		csvExportAction = new Action("Export CSV", IAction.AS_PUSH_BUTTON) {
			@Override
			public void run() {
				// The dialog gets the factory so it can reach the current selection and data.
				ExportCSVDialog dlg = new ExportCSVDialog(getViewSite().getShell(), factory);
				dlg.open();
			}
		};
		csvExportAction.setToolTipText("Export selected variable to CSV");
		csvExportAction.setImageDescriptor(UIImages.getImageDescriptor("icons/hpec/csv.png"));
		csvExportAction.setEnabled(false);

		// Parsing Mode - Turbo (ELF/DWARF) - default
		elfParseAction = new Action("Turbo", IAction.AS_CHECK_BOX) {
			@Override
			public void run() {
				// While bound, only the check marks are put back to match the current flag, so a
				// click cannot switch mode mid-session; unbound, the flag is set to ELF first.
				if (isBound()) {
					applyParseMode();
				} else {
					factory.elfParseEnabled = true;
					applyParseMode();
				}
			}
		};
		elfParseAction.setToolTipText("Use ELF/DWARF parsing (default)");
		elfParseAction.setChecked(factory.elfParseEnabled);
		elfParseAction.setEnabled(!isBound());

		// Parsing Mode - Normal (GDB)
		gdbParseAction = new Action("Normal", IAction.AS_CHECK_BOX) {
			@Override
			public void run() {
				// Same rule as Turbo: unbound, the click picks GDB parsing; bound, it only
				// restores both check marks.
				if (isBound()) {
					applyParseMode();
				} else {
					factory.elfParseEnabled = false;
					applyParseMode();
				}
			}
		};
		gdbParseAction.setToolTipText("Use pure GDB parsing (LiveExport disabled)");
		gdbParseAction.setChecked(!factory.elfParseEnabled);
		gdbParseAction.setEnabled(!isBound());

		// Move UP Expr button
		upButton = new Action("UP", IAction.AS_PUSH_BUTTON) {
			@Override
			public void run() {
				factory.upAction();
			}
		};
		upButton.setToolTipText("Move selected root expression(s) up");
		upButton.setImageDescriptor(UIImages.getImageDescriptor("icons/hpec/up.png"));
		upButton.setEnabled(false);

		// Move Down Expr button
		btnDown = new Action("Down", IAction.AS_PUSH_BUTTON) {
			@Override
			public void run() {
				factory.downAction();
			}
		};
		btnDown.setToolTipText("Move selected root expression(s) down");
		btnDown.setImageDescriptor(UIImages.getImageDescriptor("icons/hpec/down.png"));
		btnDown.setEnabled(false);

		//TEST button
		btnTest = new Action("Test", IAction.AS_PUSH_BUTTON) {
			@Override
			public void run() {
				factory.testActive();
			}
		};
		btnTest.setImageDescriptor(UIImages.getImageDescriptor("icons/obj16/flask.png"));
		btnTest.setEnabled(true);

		// Each format action passes a format keyword to factory.formatAction, here "binary";
		// ZeroHex passes "zero".
		formatAction_binary = new Action("Binary") { // 2
			@Override
			public void run() {
				factory.formatAction("binary");
			}
		};
		formatAction_decimal = new Action("Decimal") { // 10
			@Override
			public void run() {
				factory.formatAction("decimal");
			}
		};
		formatAction_hexadecimal = new Action("Hex") { // 16
			@Override
			public void run() {
				factory.formatAction("hexadecimal");
			}
		};
		formatAction_natural = new Action("Default" /*natural*/) {
			@Override
			public void run() {
				factory.formatAction("natural");
			}
		};
		formatAction_octal = new Action("Octal") { // 8
			@Override
			public void run() {
				factory.formatAction("octal");
			}
		};
		formatAction_zero_hexadecimal = new Action("ZeroHex") { // 0x **
			@Override
			public void run() {
				factory.formatAction("zero");
			}
		};
		formatAction_binary.setToolTipText("binary");
		formatAction_decimal.setToolTipText("decimal");
		formatAction_hexadecimal.setToolTipText("hexadecimal");
		formatAction_natural.setToolTipText("natural");
		formatAction_octal.setToolTipText("octal");
		formatAction_zero_hexadecimal.setToolTipText("zero_hexadecimal");
		formatAction_binary.setImageDescriptor(UIImages
				.getImageDescriptor("icons/hpec/format.png"));
		formatAction_decimal.setImageDescriptor(UIImages
				.getImageDescriptor("icons/hpec/format.png"));
		formatAction_hexadecimal.setImageDescriptor(UIImages
				.getImageDescriptor("icons/hpec/format.png"));
		formatAction_natural.setImageDescriptor(UIImages
				.getImageDescriptor("icons/hpec/format.png"));
		formatAction_octal.setImageDescriptor(UIImages
				.getImageDescriptor("icons/hpec/format.png"));
		formatAction_zero_hexadecimal.setImageDescriptor(UIImages
				.getImageDescriptor("icons/hpec/format.png"));
		formatAction_binary.setEnabled(false);
		formatAction_decimal.setEnabled(false);
		formatAction_hexadecimal.setEnabled(false);
		formatAction_natural.setEnabled(false);
		formatAction_octal.setEnabled(false);
		formatAction_zero_hexadecimal.setEnabled(false);
	}


	/**
	 * Apply selected parsing mode
	 */
	private void applyParseMode() {
		// Both check-box actions toggle themselves on click, so setting both from the one flag
		// makes them act as a pair where exactly one is checked.
		elfParseAction.setChecked(factory.elfParseEnabled);
		gdbParseAction.setChecked(!factory.elfParseEnabled);
		// Leaving ELF mode turns CSV export off at once; it can come back only through the
		// selection listener once ELF is on again.
		if (!factory.elfParseEnabled) {
			csvExportAction.setEnabled(false);
		}
	}

	/**
	 * 视图工具栏
	 */
	private void initializeToolBar() {
		IToolBarManager toolbarManager = getViewSite().getActionBars().getToolBarManager();
		// Toolbar order from left to right, with separators between groups; Test and the format
		// actions are not placed here.
		toolbarManager.add(btnAdd);
		toolbarManager.add(refreshAction);
		toolbarManager.add(autoRefreshAction);
		toolbarManager.add(new Separator());
		toolbarManager.add(removeAllAction);
		toolbarManager.add(new Separator());
		toolbarManager.add(fixAction);
		toolbarManager.add(updateChangeAction);
		toolbarManager.add(new Separator());
		toolbarManager.add(elfParseAction);
		toolbarManager.add(gdbParseAction);
	}

	/** pop up 右键菜单 */
	private void initializeMenu() {

		MenuManager formatMgr = new MenuManager("Format");
		// With remove-all-when-shown and this listener, the submenu is emptied and refilled each
		// time it opens.
		formatMgr.setRemoveAllWhenShown(true);
		formatMgr.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				manager.add(formatAction_hexadecimal);
				manager.add(formatAction_binary);
				manager.add(formatAction_decimal);
				manager.add(formatAction_natural);
				manager.add(formatAction_octal);
				manager.add(formatAction_zero_hexadecimal);
			}
		});

		//Menu manager
		MenuManager menuMgr = new MenuManager("#PopUp");
		// The popup is rebuilt the same way on each show, so each action's current enabled state
		// is what the user sees.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				manager.add(btnAdd);
				manager.add(btnRemove);
				manager.add(removeAllAction);
				manager.add(new Separator());
				manager.add(btnEnable);
				manager.add(btnDisable);
				manager.add(new Separator());
				manager.add(btnRecall);
				manager.add(new Separator());
				manager.add(graphButton);
				manager.add(csvExportAction);
				manager.add(new Separator());
				manager.add(formatMgr);
				manager.add(fixAction);
				manager.add(copyExpNameAction);
				manager.add(copyAction);
			}
		});
		// The menu is created on the viewer's tree and kept in fMenu.
		fMenu = menuMgr.createContextMenu(fTreeViewer.getTree());
	}

	/**
	 * Pass the focus request to the viewer's control.
	 */
	@Override
	public void setFocus() {
		if (fTreeViewer != null)
			fTreeViewer.getControl().setFocus();
	}

	public ExpressionNode getSelectedFirstNode() {
		// Returns the first selected element only when it is an ExpressionNode; an empty selection
		// or any other element type gives null.
		final IStructuredSelection selection = (IStructuredSelection) fTreeViewer.getSelection();
		Object obj;
		if (null != (obj = selection.getFirstElement()) &&
				obj instanceof ExpressionNode) {
			return (ExpressionNode) obj;
		}
		return null;
	}

	public List<ExpressionNode> getDisplayedNode() {// 可见节点
		List<ExpressionNode> allINodes = new ArrayList<>();
		final Tree tree = fTreeViewer.getTree();
		// A disposed tree yields an empty immutable list, so callers must not add to the result.
		if (tree.isDisposed()) {
			return Collections.emptyList();
		}
		final Rectangle clientArea = tree.getClientArea();
		final int itemHight = tree.getItemHeight();
		// Visible row count is client height divided by item height, rounding down: 200 px with 18
		// px items gives 11 rows, and a partly shown last row is not probed.
		final int size = clientArea.height / itemHight;
		final TreeItem topItem = tree.getTopItem();
		// With no top item the tree is empty, and the new, empty list is returned.
		if (topItem != null) {
			topItem.getBounds();
			for (int i = 0; i < size; i++) {
				// Each row is probed at its middle, one item height apart, at the right edge of the
				// client area. The list stops at the first row with no ExpressionNode, for example
				// below the last item.
				TreeItem tempItem = tree.getItem(new Point(clientArea.width - 1, itemHight * i + itemHight / 2));
				if (tempItem == null || !(tempItem.getData() instanceof ExpressionNode))
					return allINodes;
				allINodes.add((ExpressionNode) tempItem.getData());
			}
		}
		return allINodes;
	}

	/** 可见节点 +diplay */
	public List<ExpressionNode> getDisplayedNodeByWalk() {
		// Unlike getDisplayedNode, this walks the model and the viewer's expanded state instead of
		// hit-testing rows on screen.
		List<ExpressionNode> allINodes = new ArrayList<>();
		final Tree tree = fTreeViewer.getTree();
		final Rectangle clientArea = tree.getClientArea();
		final int itemHight = tree.getItemHeight();
		final int size = clientArea.height / itemHight;
		final TreeItem topItem = tree.getTopItem();
		for (TreeItem t : tree.getItems()) {
			if (t.getData() instanceof ExpressionNode) {
				// Every root is walked, but only nodes from the top visible item onward are
				// collected, up to the visible row count.
				collectAllItems((ExpressionNode) t.getData(), topItem.getData(), size, allINodes);
			}
		}
		return allINodes;
	}

	/** 从顶部可见节点开始，收集至多listSize个展开后的可见节点 */
	private void collectAllItems(ExpressionNode node, Object startNode, int listSize, List<ExpressionNode> visibleItems) {
		if (node != null) {
			// Pre-order walk: before startNode is met nothing is added, though the walk still
			// descends through expanded nodes to find it.
			if (visibleItems.isEmpty() && node == startNode) {
				visibleItems.add(node);
			} else if (!visibleItems.isEmpty() && visibleItems.size() < listSize) {
				visibleItems.add(node);
			}
			// Once the list reaches listSize, this stops the walk below and, through the callers,
			// beyond this node.
			if (!(visibleItems.size() < listSize))
				return;
			// Collapsed nodes are not descended, matching what the tree shows: with listSize 3,
			// root A expanded over A1 and A2, then root B, and A1 at top, the list is A1, A2, B.
			if (!fTreeViewer.getExpandedState(node))
				return;
			for (ExpressionNode child : node.children) {
				collectAllItems(child, startNode, listSize, visibleItems);
			}
		}
		return;
	}

	public void updateViewContent() {
		// An existing GDBFactory is reused; its links to this view, the factory and the viewer
		// are set again each time. It is there as soon as the view is bound, so a refresh asked
		// for while the update below waits finds it.
		if (gFactory == null)
			gFactory = new GDBFactory();
		gFactory.factory = this.factory;
		gFactory.fView = this;
		gFactory.fTreeViewer = fTreeViewer;
		// The background thread waits 600 ms, then queues the title update, enables Refresh, Auto
		// Refresh and Fix, and refreshes everything.
		Thread th = new Thread(() -> {
			try {
				Thread.sleep(600);
			} catch (InterruptedException e) {
				// An interrupt during the wait ends the thread without enabling any action or
				// refreshing.
				return;
			}
			updateTitle();

			refreshAction.setEnabled(true);
			autoRefreshAction.setEnabled(true);
			fixAction.setEnabled(true);
			factory.refreshAll(true);
		});
		th.start();
	}

	public void clearViewContent() {
		// Refreshing is switched off at once, before afterCloseServer's queued tasks run.
		factory.enableAllRefresh = false;
		afterCloseServer();
		// With gFactory null, the next selection change keeps Reparse, Graph and CSV export
		// disabled.
		gFactory = null;
	}

	public void afterCloseServer() {
		// The factory's refresh flag is cleared in the first queued task; the UI reset is queued
		// from inside it, so it runs after tasks that were already waiting.
		factory.asyncExec(() -> {
			factory.enableAllRefresh = false;
			factory.asyncExec(() -> {
				factory.disableAllChart();
				// Auto refresh is unchecked as well as disabled, so a later session starts with it
				// off.
				autoRefreshAction.setChecked(false);
				refreshAction.setEnabled(false);
				updateTitle();
				autoRefreshAction.setEnabled(false);
				fixAction.setEnabled(false);
				csvExportAction.setEnabled(false);
				// Expressions are reloaded from the latest memento unless dispose has marked the
				// view unused.
				if (!unused)
					factory.restoreExpressions(memento);
			});
		});
	}

	/**
	 * DSF calls these on break and stop events, but their bodies are empty, so those events change
	 * nothing in this view.
	 */
	@DsfServiceEventHandler
	public void eventDispatched(IGDBBackend.PreBreak e) {
	}

	@DsfServiceEventHandler
	public void eventDispatched(IGDBBackend.PostBreak e) {
	}

	@DsfServiceEventHandler
	public void eventDispatched(MIStoppedEvent e) {
	}
}
