package com.gs.live.view.expression;

import java.util.List;

import org.eclipse.cdt.dsf.debug.service.IExpressions;
import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * The LiveTreeContentProvider is responsible for providing the content
 * displayed in the Live View.
 */
public class LiveTreeContentProvider implements ITreeContentProvider {

	private LiveFactory factory;

	public LiveTreeContentProvider(LiveFactory factory) {
		this.factory = factory;
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		// Unparsed nodes trigger an expansion and report no children yet
		if (parentElement instanceof ExpressionNode) {
			ExpressionNode node = (ExpressionNode) parentElement;
			if (node.isChildParsed) {
				return node.children.toArray();
			} else {
				factory.expandNode(node);
				return new Object[]{};
			}
		}

		// The children of a list is every element of the list
		if (parentElement instanceof List) {
			return ((List<?>)parentElement).toArray();
		}

		// The children of the LiveInput are the rootExprList and the EmptyExprList
		if (parentElement instanceof LiveInput) {
			return ((LiveInput)parentElement).getInput().toArray();
		}

		return new Object[]{};
	}

	/**
	 * Returns the parent of the given element, or <code>null</code> if the parent is
	 * unknown or <code>element</code> is a root.
	 *
	 * @param element the element
	 * @return the parent element, or <code>null</code> if it has none or if the parent
	 *   cannot be computed
	 */
	@Override
	public Object getParent(Object element) {
		if (element instanceof ExpressionNode) {
			return ((ExpressionNode)element).parent;
		}
		return null;
	}

	@Override
	public Object[] getElements(Object inputElement) {
		// Delegates to getChildren, so List and LiveInput inputs both supply the top-level rows.
		return getChildren(inputElement);
	}

	@Override
	public boolean hasChildren(Object element) {
		if (element instanceof ExpressionNode) {
			ExpressionNode node = (ExpressionNode) element;
			// Unparsed or invalid nodes show no expander. A positive childNum always shows one.
			// Basic, unknown and function types never do. Any other type shows one even with
			// childNum 0, so it can be expanded lazily.
			if (!node.isParsed) {
				return false;
			}
			if (!node.isValid) {
				return false;
			}
			if (node.childNum > 0) {
				return true;
			}
			else if (node.fBasicType == IExpressions.IExpressionDMData.BasicType.basic
					|| node.fBasicType == IExpressions.IExpressionDMData.BasicType.unknown
					|| node.fBasicType == IExpressions.IExpressionDMData.BasicType.function) {
				return false;
			}
			else {
				return true;
			}
		}

		return false;
	}

}
