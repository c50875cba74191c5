/*
 * Plots a rolling line chart of samples, each a list of one or more doubles. addData appends
 * samples to a bounded history; redrawChart takes the newest lineSizeLimit samples, flattens them
 * into one series and builds category labels: the primary x axis labels a thinned set of sample
 * indices and, when samples hold several values, a second red x axis labels positions within each
 * sample.
 */
package com.gs.live.view.chart;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swtchart.Chart;
import org.eclipse.swtchart.IAxis;
import org.eclipse.swtchart.ILineSeries;
import org.eclipse.swtchart.ISeries;

public class LiveChart extends Chart{
	
	/**
	 * Most samples kept in yList; addData drops the oldest once this count is reached.
	 */
	private static final int XYLISTSizeLimit =5000 ;
	private String fTitle = "";
	private String fXTitle = "";
	private String fYTitle = "";
	private String fLineTitle = "line series";
	private ILineSeries<?> lineSeries =null;
	/**
	 * Number of newest samples redrawChart shows; with the default 1 only the latest sample is
	 * drawn.
	 */
	public int lineSizeLimit = 1;
	/**
	 * Upper bound on how many sample indices get a label on the primary x axis.
	 */
	private int plotShowLimit = 10;
	private List<List<Double>> yList = Collections.synchronizedList(new ArrayList<>());

	private ILineSeries<?> lineSeries2;

	private IAxis xAxis2 = null;
	
	private LiveChart(Composite parent, int style) {
		super(parent, style);
	}
	public LiveChart(Composite parent, String title,String xTitle,String yTitle) {
		super(parent, SWT.NONE);
		
        fTitle = title;
        fXTitle =xTitle;
        fYTitle = yTitle;
        init();
	}
	
	public void init() {
		
		yList.clear();
		getTitle().setText(fTitle);
        
        getAxisSet().getXAxis(0).getTitle().setText(fXTitle);
        getAxisSet().getYAxis(0).getTitle().setText(fYTitle);
        
        lineSeries = (ILineSeries<?>) getSeriesSet().createSeries(ISeries.SeriesType.LINE, fLineTitle);
        lineSeries.setSymbolType(ILineSeries.PlotSymbolType.NONE);
        lineSeries.setYSeries(new double[] { 0 });
        lineSeries.setVisibleInLegend(false);
        getAxisSet().getXAxis(0).enableCategory(true);
        // The second axis and its hidden series are created only when the chart has exactly one x
        // axis, so a repeated init does not add another.
        if(getAxisSet().getXAxisIds().length ==1 ) {
        	
        	int axisId =getAxisSet().createXAxis();
            xAxis2 = getAxisSet().getXAxis(axisId);
            
            xAxis2.setPosition(IAxis.Position.Primary);
			Color RED = Display.getDefault().getSystemColor(SWT.COLOR_RED);
            xAxis2.getTick().setForeground(RED);
            xAxis2.getTitle().setForeground(RED);
            xAxis2.getTitle().setText("line 2");
            xAxis2.getTitle().setVisible(false);
            xAxis2.getTick().setVisible(true);
            
            xAxis2.enableCategory(true);

            lineSeries2 = (ILineSeries<?>) getSeriesSet().createSeries(ISeries.SeriesType.LINE, "line series 2");

            lineSeries2.setLineColor(RED);
            lineSeries2.setVisible(false);
            lineSeries2.setVisibleInLegend(false);
            lineSeries2.setXAxisId(xAxis2.getId());
			
        }
        // When more samples are stored than the window shows, a tick value is shifted by the count
        // left out: 8 stored with lineSizeLimit 5 turns "2" into "5".
        getAxisSet().getXAxis(0).getTick().setFormat(new Format() {

			@Override
			public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
				int ySize = yList.size();
				if(ySize>lineSizeLimit) {
					int offset = ySize-lineSizeLimit;
					int objIndex = Integer.parseInt(obj.toString());
					toAppendTo.append(""+(offset+objIndex));
				}else {
					toAppendTo.append(obj.toString());
				}
					
				return toAppendTo;
			}

			@Override
			public Object parseObject(String source, ParsePosition pos) {
				return null;
			}
        	
        });
	}
	
	public void setTitle(String title,String xTitle,String yTitle) {
        fTitle = title;
        fXTitle =xTitle;
        fYTitle = yTitle;
        getTitle().setText(fTitle);
        
        getAxisSet().getXAxis(0).getTitle().setText(fXTitle);
        getAxisSet().getYAxis(0).getTitle().setText(fYTitle);
	}

	public void setTitle(String title) {

        fTitle = title;
        
        getTitle().setText(fTitle);
       
	}

	public void setTitle(String xTitle,String yTitle) {
        fXTitle =xTitle;
        fYTitle = yTitle;
        getAxisSet().getXAxis(0).getTitle().setText(fXTitle);
        getAxisSet().getYAxis(0).getTitle().setText(fYTitle);
	}
	
	public void addData(double yDouble) {
		// Dropping the head before adding keeps the size at most XYLISTSizeLimit.
		if(yList.size() ==XYLISTSizeLimit) {
			yList.remove(0);
		}
		
		List<Double> aList = Collections.singletonList(yDouble);
		yList.add(aList);
	}
	public void addData(List<Double> yDatalist) {
		if(yList.size() ==XYLISTSizeLimit) {
			yList.remove(0);
		}
		// Copied so later changes to the caller's list do not alter the stored history.
		List<Double> aList = new ArrayList<>(yDatalist);
		yList.add(aList);
	}

	public void redrawChart() {
		
		int curSize = yList.size();
		// Window start: with 8 samples and lineSizeLimit 5, oindex is 3, so samples 3 to 7 are
		// shown as window indices 0 to 4.
		int oindex = Math.max(curSize-lineSizeLimit, 0);
		List<List<Double>> curYLList = yList.subList(oindex, curSize);
		List<Integer> canShowXList = new ArrayList<Integer>();
		for (int i = 0; i < curYLList.size(); i++) {
			canShowXList.add(i);
		}
		// Thins the window indices to plotShowLimit labels when there are more.
		canShowXList = adjustInterval(canShowXList, this.plotShowLimit);
		List<Double> curYList = new ArrayList<Double>();
		List<String> curXList = new ArrayList<String>();
		for (int i = 0; i < curYLList.size(); i++) {
			List<Double> tmpYList = curYLList.get(i);
			curYList.addAll(tmpYList);
			// One empty label per value leaves those points unlabelled. A chosen sample then labels
			// only its last value, using its window index.
			List<String> tmpList = tmpYList.stream().mapToInt(Double::intValue).mapToObj(element -> "").toList();
			

			curXList.addAll(tmpList);
			if (canShowXList.contains(i)) {
				int s = tmpYList.size();
				// After addAll, the last position belongs to the current sample, so its last value
				// carries the label.
				int xIndex = curYList.size() - 1;
				curXList.set(xIndex, "" + i);
			}
		}
		
		double[] curYDoubles = curYList.stream().mapToDouble(Double::valueOf).toArray();
		lineSeries.setYSeries(curYDoubles);
		// The value count of the first sample in the window decides whether the second axis is
		// used.
		int count = curYLList.size()>0?curYLList.get(0).size():0;
		
		if(count>1) {
			List<String> curX2List = new ArrayList<String>();
			for (int i = 0; i < curYLList.size(); i++) {
				List<Double> tmpYList = curYLList.get(i);
				
				List<String> tmpList = new ArrayList<String>();
				tmpList.addAll(tmpYList.stream().mapToInt(Double::intValue).mapToObj(element -> "").toList());
				
				List<Integer> canShowX2List = new ArrayList<Integer>();
				for (int j = 0; j < tmpList.size(); j++) {
					canShowX2List.add(j);
				}
				if(i ==0) {
					// With a single sample, up to 10 positions are labelled; with several, step 1
					// makes adjustInterval keep only the last position of each sample longer than
					// one, e.g. "3" for four values.
					canShowX2List  = adjustInterval(canShowX2List,curYLList.size()==1?10:1);
				}else {
					canShowX2List  = adjustInterval(canShowX2List,curYLList.size()==1?10:1);
				}
				for (int j = 0; j < tmpList.size(); j++) {
					if(canShowX2List.contains(j)) {
						tmpList.set(j, ""+j);
					}
				}
					
				curX2List.addAll(tmpList);
				
			}
			xAxis2.setCategorySeries(curX2List.toArray((length) -> { return new String[length]; }));
			xAxis2.getTick().setVisible(true);
			xAxis2.getGrid().setVisible(true);
		}else {
			xAxis2.getTick().setVisible(false);
			xAxis2.getGrid().setVisible(false);
		}
		getAxisSet().getXAxis(0).setCategorySeries(curXList.toArray((length) -> { return new String[length]; }));
		getAxisSet().adjustRange();
		this.redraw();
	}
	/**
	 * Picks stepSize evenly spaced elements ending with the last, or returns the list itself when
	 * it has no more than stepSize elements. For indices 0 to 19 and step 10, targetInterval is
	 * 19/9, about 2.11, and the loop picks 0, 3, 5, 7, 9, 11, 13, 15, 17, then 19 is appended.
	 */
	private static <T> List<T> adjustInterval(List<T> originalList, int stepSize) {
        List<T> adjustedList = new ArrayList<>();

        // 检查空列表和步长是否大于或等于列表的大小
        if (originalList.isEmpty() || originalList.size() <= stepSize) {
            return originalList;
        }
		// 计算新间隔的实际值
        double currentInterval = (double) (originalList.size() - 1) / (originalList.size() - 1);
        double targetInterval = currentInterval * (originalList.size() - 1) / (stepSize - 1);

        // 遍历新列表，选择合适的采样点
        int currentIndex = 0;
        for (int i = 0; i < stepSize - 1; i++) {
            double targetPosition = i * targetInterval;
            // 在合适的范围内选择一个采样点
            while (currentIndex < originalList.size() - 1 && currentIndex < targetPosition) {
                currentIndex++;
            }
            adjustedList.add(originalList.get(currentIndex));
        }

        // 总是包括列表的第一个和最后一个元素
        adjustedList.add(originalList.get(originalList.size() - 1));

        return adjustedList;
    }
}
