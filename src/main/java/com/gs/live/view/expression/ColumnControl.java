/*
 * Builds the five columns of an expression tree viewer and wires its mouse, scroll and resize
 * behaviour. The constructor creates the Name, Type, Value, Address and Size columns in that
 * order. Each column gets a sorting comparator and a label provider that read fields of
 * ExpressionNode rows, and rows that are not ExpressionNode get empty text and a fixed sort
 * answer. A right-button release shows the view's menu. A double-click either edits a value
 * through a dialog or passes the row's full expression to the factory, and scrolling or resizing
 * triggers a debounced value refresh through the shared factory.
 */
package com.gs.live.view.expression;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.debug.internal.ui.CDebugImages;
import org.eclipse.cdt.dsf.debug.service.IExpressions.IExpressionDMData.BasicType;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.Widget;

public class ColumnControl {

	/**
	 * Shared factory whose view, menu, asyncExec, refreshValues, editValue and addAction the
	 * listeners below call.
	 */
	private LiveFactory factory;
	private TreeViewer fTreeViewer;
	private TreeColumnLayout tcl_composite;
	
	/**
	 * Pending debounced refresh, or null when none is scheduled; only the scroll/resize listener
	 * and the runnable itself read or replace it.
	 */
	private Runnable scrollDebounce = null;
	
	/**
	 * The order of the create calls fixes the left-to-right column order; the double-click handler
	 * finds the Value column by its header text, not its index, so the header text and that check
	 * must stay in step.
	 */
	public ColumnControl(LiveFactory factory, TreeViewer fTreeViewer, TreeColumnLayout tcl_composite) {
		this.factory = factory;
		this.fTreeViewer = fTreeViewer;
		this.tcl_composite = tcl_composite;
		enableToolTip();
		createTreeCol_Name();
		createTreeCol_Type();
		createTreeCol_Value();
		createTreeCol_Address();
		createTreeCol_Size();
		
		fTreeViewer.getTree().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// Button 3 is the right mouse button; the menu is shown on release rather than on
				// press.
				if(e.button ==3) {
					factory.fView.fMenu.setVisible(true);
				}
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// Deferred through factory.asyncExec; the click coordinates come from the captured
				// event when the task runs.
				factory.asyncExec(()->{
					String fullExp = "";
					Point clickedPoint = new Point(0, 0);
			        clickedPoint.x = e.x;
			        clickedPoint.y = e.y;
			        ViewerCell cell = fTreeViewer.getCell(clickedPoint);
			        // A double-click on empty space with no cell still calls addAction, passing an
			        // empty expression.
			        if(cell == null) {
			        	factory.addAction(fullExp);
			        	return;
			        }
			        String colName = fTreeViewer.getTree().getColumn(cell.getColumnIndex()).getText();
			        // Value cells are handled separately: an editable node in a bound view opens
			        // the edit dialog, and the handler returns without calling addAction whatever
			        // the dialog outcome.
			        if("Value".equals(colName)) {
			        	Widget widget = cell.getItem();
			            if(widget != null && widget.getData() instanceof ExpressionNode) {
			        		ExpressionNode expressionNode = (ExpressionNode)widget.getData();
			        		if(expressionNode.isEditable() && factory.fView.isBound()) {
			        			ExpressionValueEditDialog d = new ExpressionValueEditDialog(fTreeViewer.getControl().getShell(), expressionNode);
			        			if(d.open() == Window.OK) {
			        				String newValue = d.getValue();
			        				// Cancelled or unchanged input sends nothing; for example, a
			        				// value of "5" re-entered as "5" skips editValue.
			        				if (newValue!= null && !expressionNode.value.equals(newValue)) {
			        					factory.editValue(expressionNode, newValue);
			        				}
			        			}
			        		}
			        	}
			            return;
					}
			        Widget widget = cell.getItem();
		        	// Any other column passes the row's full expression to addAction; a row
		        	// without ExpressionNode data passes an empty string.
		        	if (widget != null && widget.getData() != null && widget.getData() instanceof ExpressionNode) {
		        		ExpressionNode expressionNode = (ExpressionNode)widget.getData();
		        		fullExp = expressionNode.fullExpression;    		
		        	}
					factory.addAction(fullExp);
				});
			}	
		});
		
		Listener refreshShownRows = e -> {
        	// Debounce: each scrollbar or resize event cancels the pending refresh (a delay of -1
        	// cancels) and schedules a new one 300 ms out. Values therefore refresh once, after
        	// scrolling or resizing has paused for 300 ms.
        	if (scrollDebounce != null) {
                Display.getCurrent().timerExec(-1, scrollDebounce);
            }
			scrollDebounce= () -> {
				if(factory.fView != null && factory.fView.isBound()) {
					factory.refreshValues();
					// Cleared only after a refresh runs; if the view is unbound when the timer
					// fires, the field keeps the spent runnable, and the next event's cancel of it
					// has no effect.
					scrollDebounce = null;
				}
			};
			Display.getCurrent().timerExec(300, scrollDebounce);
        };
		fTreeViewer.getTree().getVerticalBar().addListener(SWT.Selection, refreshShownRows);
		// Rows that a larger view brings into sight are read like rows scrolled into sight.
		fTreeViewer.getTree().addListener(SWT.Resize, refreshShownRows);
	}

	private void enableToolTip() {
		// RECREATE makes the viewer build a fresh tooltip each time, using the label providers'
		// tooltip text, delay and shift.
		ColumnViewerToolTipSupport.enableFor(fTreeViewer, ToolTip.RECREATE);
	}

	/**
	 * Matches a whole name made of letters followed by optional digits, such as "var12" or "x";
	 * underscores, brackets or a leading digit make the match fail.
	 */
	private static final Pattern STR_NUM_PATTERN = Pattern.compile("([a-zA-Z]+)(\\d*)");

	/**
	 * Returns {letters, digits}: "var12" gives {"var","12"} and "x" gives {"x",""}. A non-matching
	 * "arr[3]" gives {"arr[3]","0"}, so its whole name is compared as the prefix.
	 */
	private static String[] splitString(String str) {
		Matcher matcher = STR_NUM_PATTERN.matcher(str);
		if (matcher.matches()) {
			return new String[] { matcher.group(1), matcher.group(2) };
		} else {
			return new String[] { str, "0" };
		}
	}
	
	private void createTreeCol_Name() {
		// Name
		TreeViewerColumn treeViewerColumn = new TreeViewerColumn(fTreeViewer, SWT.NONE);
		TreeColumn trclmn = treeViewerColumn.getColumn();
		trclmn.setText("Name");
		// Weights are relative: Name and Value take 300 and the other three columns 150 each, so
		// of 1050 in total Name gets 2/7 of the width. 20 is the minimum width, and true lets the
		// user resize the column.
		tcl_composite.setColumnData(trclmn, new ColumnWeightData(300, 20, true));
		new CommonColComparator(fTreeViewer, treeViewerColumn) {
			@Override
			protected int doCompare(int direction, Viewer viewer, Object e1, Object e2) {
				if (e1 instanceof ExpressionNode && e2 instanceof ExpressionNode) {
					ExpressionNode node1 = (ExpressionNode)e1;
					ExpressionNode node2 = (ExpressionNode)e2;
					String[] parts1 = splitString(node1.name);
	                String[] parts2 = splitString(node2.name);
	                
	                // Prefixes compare case-insensitively first, then the digit runs compare
	                // numerically, so "var2" sorts before "var10", unlike a plain string compare;
	                // a digit run beyond int range makes Integer.parseInt throw.
	                int prefixCompare = parts1[0].toLowerCase().compareTo(parts2[0].toLowerCase());
	                if (prefixCompare != 0) {
	                    return prefixCompare;
	                }
	                
	                // An empty digit run counts as 0, so "x" and "x0" compare equal.
	                int num1 = parts1[1].isEmpty() ? 0 : Integer.parseInt(parts1[1]);
	                int num2 = parts2[1].isEmpty() ? 0 : Integer.parseInt(parts2[1]);
	                return Integer.compare(num1, num2);	
				}else {
				   // When either element is not an ExpressionNode, the comparator ignores the
				   // contents and answers 1 for direction 1 and -1 otherwise.
				   if (direction == 1) {
	                   return 1; 
	               }else {
	            	   return -1; 
	               }
				}
			}
		};
		treeViewerColumn.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public Image getImage(Object element) {
				if (element instanceof ExpressionNode) {
					ExpressionNode expressionNode = (ExpressionNode)element;
					// Unparsed nodes get the watch icon before any type test. Arrays get one icon
					// at the root and another below it, function types reuse the pointer icon, and
					// unknown types fall back to the simple-variable icon.
					if (!expressionNode.isParsed) {
						return UIImages.getImage("icons/hpec/watch_exp.gif");
					} else if (expressionNode.parent == null && expressionNode.fBasicType == BasicType.array) {
						return CDebugImages.get("org.eclipse.cdt.debug.ui.var_aggr.gif");
					} else if (expressionNode.parent != null && expressionNode.fBasicType == BasicType.array) {
						return CDebugImages.get("org.eclipse.cdt.debug.ui.arraypartition_obj.gif");
					} else if (expressionNode.fBasicType == BasicType.basic) {
						return CDebugImages.get("org.eclipse.cdt.debug.ui.var_simple.gif");
					} else if (expressionNode.fBasicType == BasicType.pointer) {
						return CDebugImages.get("org.eclipse.cdt.debug.ui.var_pointer.gif");
					} else if (expressionNode.fBasicType == BasicType.function) {
						return CDebugImages.get("org.eclipse.cdt.debug.ui.var_pointer.gif");
					} else if (expressionNode.fBasicType == BasicType.composite) {
						return CDebugImages.get("org.eclipse.cdt.debug.ui.var_aggr.gif");
					} else {
						return CDebugImages.get("org.eclipse.cdt.debug.ui.var_simple.gif");
					}
				}
				return null;
			}

			@Override
			public String getText(Object element) {
				if (element instanceof ExpressionNode) {
					ExpressionNode expressionNode = (ExpressionNode)element;
					return expressionNode.name;
				}
				return "";
			}
			
			@Override
			public String getToolTipText(Object element) {
				if(element instanceof ExpressionNode) {
					ExpressionNode expressionNode = (ExpressionNode)element;
					// Only invalid nodes have a tooltip, which carries their error text; other
					// nodes return null and show none.
					if(!expressionNode.isValid) {
						return expressionNode.errorInfo;
					}
				}
				return null;
			}
			
			@Override
			public int getToolTipDisplayDelayTime(Object element	) {
				if(element instanceof ExpressionNode) {
					ExpressionNode expressionNode = (ExpressionNode)element;
					if(!expressionNode.isValid) {
						// Invalid nodes show their error tooltip after 1 ms, other rows after 5000
						// ms.
						return 1;
					}
				}
				return 5000;
			}
			
			@Override 
			public Point getToolTipShift(Object object) {	
				// Offsets the tooltip 30 pixels to the right of the mouse position.
				return new Point(30, 0);	
			}
		});
	}
	
	private void createTreeCol_Type() {
		// Type
		TreeViewerColumn treeViewerColumn = new TreeViewerColumn(fTreeViewer, SWT.NONE);
		TreeColumn trclmn = treeViewerColumn.getColumn();
		trclmn.setText("Type");
		tcl_composite.setColumnData(trclmn, new ColumnWeightData(150, 20, true));
		new CommonColComparator(fTreeViewer, treeViewerColumn) {
			@Override
			protected int doCompare(int direction, Viewer viewer, Object e1, Object e2) {
				if (e1 instanceof ExpressionNode && e2 instanceof ExpressionNode) {
					ExpressionNode node1 = (ExpressionNode)e1;
					ExpressionNode node2 = (ExpressionNode)e2;
					// Types sort as text, ignoring case.
					return node1.type.compareToIgnoreCase(node2.type);	
				}else {
					if (direction == 1) {
						return 1; 
					}else {
						return -1; 
					}
				}
			}
		};
		treeViewerColumn.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public Color getBackground(Object element) {
				if (element instanceof ExpressionNode) {
					ExpressionNode expressionNode = (ExpressionNode)element;
				}
				return null;
			}
			
			@Override
			public String getText(Object element) {
				if (element instanceof ExpressionNode) {
					ExpressionNode expressionNode = (ExpressionNode)element;
					return expressionNode.type;
				}
				return "";
			}

			@Override
			public Image getImage(Object element) {
				if (element instanceof ExpressionNode) {
					ExpressionNode expressionNode = (ExpressionNode)element;
					// Valid nodes that are not global get the local-variable icon; global or
					// invalid nodes get no icon.
					if(expressionNode.isValid && !expressionNode.isGlobal) {
						return UIImages.getImage("icons/hpec/variable_local_obj.gif");
					}
				}
				return null;
			}
		});
	}
	
	private void createTreeCol_Value() {
		// Value
		TreeViewerColumn treeViewerColumn = new TreeViewerColumn(fTreeViewer, SWT.NONE);
		TreeColumn trclmn = treeViewerColumn.getColumn();
		trclmn.setText("Value");
		tcl_composite.setColumnData(trclmn, new ColumnWeightData(300, 20, true));
		new CommonColComparator(fTreeViewer, treeViewerColumn) {
			@Override
			protected int doCompare(int direction, Viewer viewer, Object e1, Object e2) {
				if (e1 instanceof ExpressionNode && e2 instanceof ExpressionNode) {
					ExpressionNode node1 = (ExpressionNode)e1;
					ExpressionNode node2 = (ExpressionNode)e2;
					// Enabled state sorts first: a disabled node compares lower than an enabled
					// one whatever their values, and nodes with equal states fall back to
					// case-insensitive value text.
					if (node1.isEnable != node2.isEnable) {
						return node1.isEnable ? 1 : -1;
					}
					return node1.value.compareToIgnoreCase(node2.value);
				}else {
					if (direction == 1) {
						return 1; 
					}else {
						return -1; 
					}
				}
			}
		};
		treeViewerColumn.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public Color getBackground(Object element) {
				if (element instanceof ExpressionNode) {
					ExpressionNode expressionNode = (ExpressionNode)element;
					// Green marks a changed value for basic-type nodes only; arrays, pointers and
					// composites keep the default background.
					if (expressionNode.isValueChanged && expressionNode.fBasicType == BasicType.basic) {
						return Display.getCurrent().getSystemColor(SWT.COLOR_GREEN);
					}
				}
				return null;
			}
			
			@Override
			public String getText(Object element) {
				if (element instanceof ExpressionNode) {
					ExpressionNode expressionNode = (ExpressionNode)element;
					// Checks run in priority order: disabled, then optimized out, then invalid
					// (showing the error text), then the value with an optional format suffix.
					if (!expressionNode.isEnable) {
						return "(disabled)";	
					} else if (expressionNode.isOptimized) {
						return "<optimized out>";
					} else {
						if (!expressionNode.isValid) {
							return expressionNode.errorInfo;
						}else {
							// Known format names add a label: value "0x1f" with format
							// "hexadecimal" shows "0x1f (Hex)"; an unknown or blank format shows
							// the bare value.
							if(!expressionNode.format.trim().isEmpty()) {
							   String formatStr = "";
							   if(expressionNode.format.equals("binary")) {
								   formatStr = "Binary";
							   }else if(expressionNode.format.equals("decimal")) {
								   formatStr = "Decimal";
							   }else if(expressionNode.format.equals("hexadecimal")) {
								   formatStr = "Hex";
							   }else if(expressionNode.format.equals("octal")) {
								   formatStr = "Octal";
							   }else if(expressionNode.format.equals("zero")) {
								   formatStr = "ZeroHex";
							   }
							   if(!formatStr.trim().isEmpty()) {
                                   return expressionNode.value + " ("+formatStr+")";
							   }
						    }
                        }
						return expressionNode.value;
					}
				}
				return "";
			}

			@Override
			public Image getImage(Object element) {
				if (element instanceof ExpressionNode) {
					ExpressionNode expressionNode = (ExpressionNode)element;
					if (expressionNode.isParsed) {
						// Shows the error icon only for parsed nodes that are invalid for a reason
						// other than being optimized out.
						if (!expressionNode.isValid && !expressionNode.isOptimized) {
							return UIImages.getImage("icons/obj16/error_obj.gif");
						}
					}
				}
				return null;
			}
		});
	}

	private void createTreeCol_Address() {
		// Address
		TreeViewerColumn treeViewerColumn = new TreeViewerColumn(fTreeViewer, SWT.NONE);
		TreeColumn trclmn = treeViewerColumn.getColumn();
		trclmn.setText("Address");
		tcl_composite.setColumnData(trclmn, new ColumnWeightData(150, 20, true));
		new CommonColComparator(fTreeViewer, treeViewerColumn) {
			@Override
			protected int doCompare(int direction, Viewer viewer, Object e1, Object e2) {
				if (e1 instanceof ExpressionNode && e2 instanceof ExpressionNode) {
					ExpressionNode node1 = (ExpressionNode)e1;
					ExpressionNode node2 = (ExpressionNode)e2;
					// Addresses sort as text ignoring case, not as numbers.
					return node1.address.compareToIgnoreCase(node2.address);
					
				}else {
					if (direction == 1) {
	                   return 1; 
	               }else {
	            	   return -1; 
	               }
				
				}
			}
		};
		treeViewerColumn.setLabelProvider(new ColumnLabelProvider() {

			@Override
			public String getText(Object element) {
				if (element instanceof ExpressionNode) {
					ExpressionNode expressionNode = (ExpressionNode)element;
					// Optimized-out variables show no address.
					if (expressionNode.isOptimized) {
						return "";
					} else {
						return expressionNode.address;
					}
				}
				return "";
			}
		});
	}
	
	private void createTreeCol_Size() {
		// Size
		TreeViewerColumn treeViewerColumn = new TreeViewerColumn(fTreeViewer, SWT.NONE);
		TreeColumn trclmn = treeViewerColumn.getColumn();
		trclmn.setText("Size");
		tcl_composite.setColumnData(trclmn, new ColumnWeightData(150, 20, true));
		new CommonColComparator(fTreeViewer, treeViewerColumn) {
			@Override
			protected int doCompare(int direction, Viewer viewer, Object e1, Object e2) {
				if (e1 instanceof ExpressionNode && e2 instanceof ExpressionNode) {
					ExpressionNode node1 = (ExpressionNode)e1;
					ExpressionNode node2 = (ExpressionNode)e2;
					// Sizes compare as strings, so "16" sorts before "8" because '1' precedes '8'.
					return node1.size.compareToIgnoreCase(node2.size);
									
				}else {
					if (direction == 1) {
	                   return 1; 
	               }else {
	            	   return -1; 
	               }
				}
			}
		};
		treeViewerColumn.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof ExpressionNode) {
					ExpressionNode expressionNode = (ExpressionNode)element;
					return expressionNode.size;
				}
				return "";
			}
		});
	}
}
