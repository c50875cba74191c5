/*
 * A TreeViewer for the Live View that keeps a reference to a LiveFactory. It expands or collapses
 * a tree item only if the item is still alive.
 */
package com.gs.live.view.expression;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class LiveTreeViewer extends TreeViewer {

	/**
	 * Every constructor stores the factory after the matching TreeViewer constructor has run.
	 */
	private LiveFactory factory = null;

	public LiveTreeViewer(LiveFactory factory, Composite parent) {
		super(parent);
		this.factory = factory;
	}

	public LiveTreeViewer(LiveFactory factory, Tree tree) {
		super(tree);
		this.factory = factory;
	}

	public LiveTreeViewer(LiveFactory factory, Composite parent, int style) {
		super(parent, style);
		this.factory = factory;
	}

	@Override
	protected Object[] getRawChildren(Object parent) {
		// The children come from the content provider, as in any TreeViewer.
		return super.getRawChildren(parent);
	}

	/**
	 * Items can be disposed while the tree is refreshing, and calling setExpanded on a disposed
	 * TreeItem throws an SWT exception.
	 */
	@Override
	protected void setExpanded(Item node, boolean expand) {
		TreeItem treeItem = (TreeItem) node;
		if (treeItem.isDisposed()) {
			// if already disposed do nothing.
			return;
		}
		treeItem.setExpanded(expand);
	}
}
