/*
 * SWT launcher that lists each registered snippet by title in a single-selection list; a default
 * selection (double-click or Enter) calls run on that snippet's instance. The snippets are created
 * once in the static block and kept in insertion order, so the list follows the order of the add
 * calls.
 */
package com.gs.live.view.xychart.test;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

/**
 * Snippet 启动器：列出所有示例，双击列表项运行对应示例。
 */
public class SnippetLauncher {
  /**
   * Keyed by getTitle; a second snippet with an existing title replaces the first and is listed
   * once, in the first one's position.
   */
  private static final Map<String, BaseSnippet> SNIPPETS = new LinkedHashMap<>();

  static {
    add(new BasicLineChartSnippet());
    add(new MultiTraceSnippet());
    add(new ThresholdColoringSnippet());
    add(new FreezeTraceSnippet());
    add(new RealtimeWindowSnippet());
    add(new CategoryAxisSnippet());
    add(new DualAxisAnnotationSnippet());
    add(new AnomalyDataSnippet());
    add(new LargeDatasetSnippet());
  }

  private static void add(BaseSnippet s) {
    SNIPPETS.put(s.getTitle(), s);
  }

  public static void main(String[] args) {
    Display display = new Display();
    Shell shell = new Shell(display);
    shell.setText("XYGraph Snippet Launcher");
    shell.setLayout(new GridLayout(1, false));

    List list = new List(shell, SWT.BORDER | SWT.V_SCROLL | SWT.SINGLE);
    list.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    int idx = 0;
    for (String key : SNIPPETS.keySet()) {
      list.add(key);
      // Each row's snippet is stored as widget data under its row index as a string, which the
      // handler reads back through getSelectionIndex.
      list.setData("" + idx, SNIPPETS.get(key));
      idx++;
    }
    list.addSelectionListener(new SelectionAdapter() {
      public void widgetDefaultSelected(SelectionEvent e) {
        String key = list.getSelection()[0];
        BaseSnippet snippet = (BaseSnippet) list.getData("" + list.getSelectionIndex());
        if (snippet != null)
          snippet.run();
      }
    });

    shell.setSize(400, 300);
    shell.open();
    while (!shell.isDisposed()) {
      if (!display.readAndDispatch())
        display.sleep();
    }
    display.dispose();
  }
}
