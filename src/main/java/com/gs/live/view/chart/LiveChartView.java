/*
 * Eclipse view that shows a LiveChart above a row with the auto-refresh interval (read-only) and
 * the X-axis point limit. It owns a LiveChartFactory, gives it the chart, and passes it a node
 * through the four-argument setChartTitle; the factory sends data back through addData. Auto
 * refresh itself is run by the attached LiveFactory, which the toolbar check box turns on and off.
 * Hiding or disposing the view marks the factory unused, clears its node and resets the chart.
 */
package com.gs.live.view.chart;

import com.gs.live.view.expression.LiveFactory;
import com.gs.live.view.expression.UIImages;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class LiveChartView extends ViewPart {
	/**
	 * 设置节点之后，依次调用
	 * 		parseNode(IMICommandControl fCommandControl,RequestMonitor rm)
	 * 				(用来创建子节点，收集gdbName,用RequestMonitor rm返回给下面的函数)
	 * 		checkNodeValid()
	 * 即可绘制
	 * */
	
	public static String ID = "com.gs.live.view.livechart"; 
	/**
	 * Created along with the view so the factory can set titles and push data back to it.
	 */
	public LiveChartFactory factory = new LiveChartFactory(this);  
	/*
	 * 包含点击节点和相关信息
	 */
	

	public LiveFactory lFactory = null;
	private Action autoRefreshAction = null;
	/**
	 * Follows the auto-refresh check box; it is reset to false on restart, disable and server
	 * close.
	 */
	public volatile boolean enableChartRefresh=false;
	
	private LiveChart chart=null;
	
	private Text timeText=null;
	
	private Text showSizeText=null;


 
	public void createPartControl(Composite parentComposite) {

		parentComposite.setLayout(new GridLayout(1, false));  
		
		chart=new LiveChart(parentComposite, "ChartTitle", "X Titile", "Y Title");
		chart.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		Composite infoComp=new Composite(parentComposite,SWT.NONE);
		infoComp.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false, 1, 1));
		// Four columns: the interval label and field, then the size label and field.
		infoComp.setLayout(new GridLayout(4, false));
		 
		Label timeLabel=new Label(infoComp,SWT.NONE);
		timeLabel.setText("Auto Refresh [ms]:");
		
		timeText=new Text(infoComp,SWT.BORDER);
		GridData gd_timeText=new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1);
		gd_timeText.widthHint=50;
		timeText.setLayoutData(gd_timeText);
		// The interval field is for display only and is filled through setTimeText, up to 6
		// characters.
		timeText.setTextLimit(6);
		timeText.setEditable(false);
		
		Label showSizeLabel=new Label(infoComp,SWT.NONE);
		showSizeLabel.setText("  X Axis Size:");
		
		showSizeText=new Text(infoComp,SWT.BORDER);
		GridData gd_showSizeText=new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1);
		gd_showSizeText.widthHint=50;
		showSizeText.setLayoutData(gd_showSizeText);
		showSizeText.setText(""+chart.lineSizeLimit);
		
		// Checks the text as it would read after the edit. Empty is allowed so the field can be
		// cleared; anything else must be an integer from 1 to 5000, so typing 0, 5001 or a letter
		// is rejected.
		showSizeText.addVerifyListener(new VerifyListener() {
			public void verifyText(VerifyEvent e) {
				Text text = (Text)e.getSource();

				String oldS = text.getText();
				String newS = oldS.substring(0, e.start) + e.text + oldS.substring(e.end);
				newS=newS.strip();
				if(newS.isEmpty())e.doit=true;
				else {
					int newI;
					try {
						newI = Integer.parseInt(newS);
						e.doit=(newI>0&&newI<=5000);
					} catch (NumberFormatException e1) {
						e.doit=false;
					} 
				}
			}
		});
		
		showSizeText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Applies the new limit later on the UI thread and redraws. An empty or
				// non-numeric field keeps the current limit, and a value of 0 or less becomes 100.
				getViewSite().getShell().getDisplay().asyncExec(() -> { 

					Text text = (Text)e.getSource();
					String str=text.getText();
					int newI;
					try {
						newI = Integer.parseInt(str.strip());
						if(newI<=0)newI=100;
						chart.lineSizeLimit=newI;
						chart.redrawChart();
					} catch (NumberFormatException e1) { 
					}
					

				});
			}
		});

		showSizeText.addMouseWheelListener(new MouseWheelListener() {
			@Override
			public void mouseScrolled(MouseEvent e) {
				//e.count默认是±3，
				if(e.count==3) {//向上滚动
					showSizeText.setText(String.valueOf(chart.lineSizeLimit+1));
				}else if(e.count==-3) {
					showSizeText.setText(String.valueOf(chart.lineSizeLimit-1));
				}
			}
		}); 
		
		makeAction();
		addToolBar();

		// The factory draws into this chart and is marked in use again.
		factory.chart=chart;
		factory.unused=false; 
		 
		// If no node has been set 100 ms after the view is created, the view hides itself; a view
		// already closed (factory unused) is left as it is.
		new Thread(() -> {
			Job checkJob = new Job("Check Chart View") {
				protected IStatus run(IProgressMonitor monitor) {
					PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
						if(factory.node==null && !factory.unused)
							hideView();
					});

					return Status.OK_STATUS;
				}
			};
			checkJob.schedule(100);
		}).start();
		 
	}
	
	
 
	
	public void reStart() {
			enableChartRefresh=false;
			autoRefreshAction.setChecked(false);
			autoRefreshAction.setEnabled(true);
			
		 
	}
	
	/**
	 * The factory is marked unused after the view is hidden, so later data and the startup check
	 * leave it alone.
	 */
	public void hideView(){
		disableView();
		
		final IWorkbenchPage page = getSite().getPage();  
		page.hideView(this);
		
		factory.unused=true;

	}
  
	
	/**
	 * Turns refresh off, disables the action, clears the node, resets the chart if it still exists
	 * and drops the LiveFactory link.
	 */
	public void disableView() {
		enableChartRefresh=false;
		autoRefreshAction.setChecked(false);
		autoRefreshAction.setEnabled(false);
		if(factory.node!=null)
			factory.node.clear();
		if(!chart.isDisposed())
			chart.init();
		lFactory=null;
	}
	
	@Override
	public void dispose() {
		factory.unused=true;
		// Kept before disableView sets lFactory to null, so auto refresh can still be stopped
		// afterwards.
		LiveFactory liveFactory=lFactory;
		disableView();
		
		if(liveFactory!=null)
			liveFactory.tryAutoRefresh(false);

		super.dispose();
	}
	
	
	@Override
	public void setFocus() {
		chart.setFocus();
	}
	
	private void makeAction() { 
		// The check box only records the choice; lFactory starts or stops the refresh,
		// synchronously on its display.
		autoRefreshAction = new Action("Auto Refresh", Action.AS_CHECK_BOX) {//图表中的刷新功能放在lFactory里统一处理
			public void run() {
				lFactory.getDisplay().syncExec(() -> {
					enableChartRefresh=autoRefreshAction.isChecked();
					lFactory.tryAutoRefresh(enableChartRefresh);
				});
			}
		};
		autoRefreshAction.setToolTipText("Refresh");
		autoRefreshAction.setImageDescriptor(UIImages.getImageDescriptor("icons/hpec/refreshAllTime.png")); 
		autoRefreshAction.setEnabled(true);
	}
	
	private void addToolBar() {
		IToolBarManager bars = getViewSite().getActionBars().getToolBarManager();
		bars.add(autoRefreshAction); 
	}
	
	
	/**
	 * Sets the check box to match refresh state changed elsewhere; setChecked does not run the
	 * action.
	 */
	public void setAutoRefresh(boolean isRuning) {
		enableChartRefresh=isRuning;
		autoRefreshAction.setChecked(isRuning); 
	}
	
	public boolean isRefreshEnabledForAction() {
		return autoRefreshAction.isChecked();
	}

	public void setTimeText(String str) {
		timeText.setText(str);
	}

	public void setShowSizeText(int size) {
		showSizeText.setText(""+size);
	}

 

	/**
	 * The node is handed to the factory before the titles are set.
	 */
	public void setChartTitle(String title,ChartNode node,String xTitle,String yTitle) {
		factory.setNode(node);
		chart.setTitle(title,xTitle,yTitle); 
	}
	
	public void setChartTitle(String title) {
		chart.setTitle(title); 
	}
	
	public void setChartTitle(String xTitle,String yTitle) {
		chart.setTitle(xTitle,yTitle);  
	}
	
 
 
	/**
	 * Adds one sample per value and redraws; the factory calls it on the UI thread.
	 */
	public void addData(List<Double> yDatalist) {
		chart.addData(yDatalist);
		chart.redrawChart();
	}

 

  

	/**
	 * Turns refresh off and disables the action until reStart enables it again.
	 */
	public void afterCloseServer() {
		enableChartRefresh=false;
		autoRefreshAction.setChecked(false);
		autoRefreshAction.setEnabled(false); 
	}
}
