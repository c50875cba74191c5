package com.gs.live.view.expression;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Tree;

/**
 * Sorts the tree by one column. The first click on the column's header sorts ascending
 * (direction 1), each further click toggles to descending (-1) and back.
 */
public abstract class CommonColComparator extends ViewerComparator {
	private int direction = 1;

	public CommonColComparator(TreeViewer viewer, TreeViewerColumn column) {
		column.getColumn().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean same = viewer.getComparator() == CommonColComparator.this;
				direction = same ? -direction : 1;
				Tree tree = viewer.getTree();
				tree.setSortColumn(column.getColumn());
				tree.setSortDirection(direction == 1 ? SWT.UP : SWT.DOWN);
				if (same) {
					viewer.refresh();
				} else {
					viewer.setComparator(CommonColComparator.this);
				}
			}
		});
	}

	/**
	 * Descending order negates the result; doCompare's answer for rows that are no expression
	 * (-1 when descending) then keeps the blank rows last in both directions.
	 */
	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		return direction * doCompare(direction, viewer, e1, e2);
	}

	protected abstract int doCompare(int direction, Viewer viewer, Object e1, Object e2);
}
