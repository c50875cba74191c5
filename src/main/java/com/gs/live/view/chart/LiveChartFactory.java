/*
 * Keeps the data for one chart node and feeds its values to the view. parseNode creates debugger
 * variables for the node and, for an array, one child per element named expr[k], filling
 * gdbNameList and valueList as it goes. refreshOnce parses the node first if needed; refresh then
 * runs the pre-step, update and post-step in order, each finishing through a RequestMonitor.
 * update either reads an array's whole memory block in one command and slices it per child, or
 * asks UpdateFunc for values by gdb name. Both paths end by checking the node with checkNodeValid
 * and passing valueList to view.addData on the UI thread, unless the factory is marked unused.
 */
package com.gs.live.view.chart;

import com.gs.live.view.command.out.MILiveChangeVar;
import com.gs.live.view.command.out.MILiveListVar;
import com.gs.live.view.command.out.MILiveVar;
import com.gs.live.view.expression.CreateOrDeleteExpression;
import com.gs.live.view.expression.MemoryFormatEngine;
import com.gs.live.view.expression.UpdateFunc;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.dsf.concurrent.ImmediateDataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.service.IExpressions.IExpressionDMData;
import org.eclipse.cdt.dsf.mi.service.IMICommandControl;
import org.eclipse.cdt.dsf.mi.service.command.commands.MIDataReadMemoryBytes;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataReadMemoryBytesInfo;
import org.eclipse.debug.core.model.MemoryByte;

public class LiveChartFactory {
	/**
	 * Set to true by the view when it is hidden or disposed; checkNodeValid then returns false and
	 * no data is added.
	 */
	public boolean unused=false;
	
	public LiveChartView view;//主界面
	public ChartNode node;//必须

	public LiveChart chart=null;
	/*
	 * 是不是需要初次解析该节点
	 * true:不需要解析
	 * false:需要解析
	 * */
	
	private volatile boolean isParsed = false;
	
	public LiveChartFactory(LiveChartView view){//不需要执行其他任何操作
		this.view=view;
	}
	
	
	/**
	 * A basic node needs no parsing, so its own gdb name is added to gdbNameList here; any other
	 * type is marked for parseNode, which clears the list first.
	 */
	public void setNode(ChartNode node) {//外部调用，设置图表节点
		this.node=node;
		if (node.fBasicType == IExpressionDMData.BasicType.basic) {
			isParsed=true;
			gdbNameList.add(node.gdbName);
		} else isParsed=false;
		view.setChartTitle("99999999999"); 
	}

	//收集所有gdbName以及当前显示值
	List<String>  gdbNameList=new ArrayList<String>();
	/**
	 * Values to plot: one per array child, or a single value for any other type; checkNodeValid
	 * rebuilds it on each draw.
	 */
	List<Double> valueList=new ArrayList<Double>();

	/**
	 * Message that checkNodeValid sets when an array child is unusable or the child count differs
	 * from the name count.
	 */
	public String errInfo="";
	/**
	 * Rebuilds valueList from the node and reports whether it can be drawn. An array needs at
	 * least one child, and every child needs a value, a valid flag and a gdb name. The child count
	 * must also equal the number of gdb names, so 8 children with 7 names fails. Any other type
	 * passes, plotting 0 when its value is null.
	 */
	public boolean checkNodeValid(){//用来作图
		errInfo="";
		if(unused)return false;
		if(node==null||view==null)return false;
		valueList.clear();//谨防重复添加
		if(node.fBasicType == IExpressionDMData.BasicType.array) 
		{
			if(node.children.isEmpty())return false;
			// The loop variable hides the node field, but every child is still visited, so
			// valueList is filled and errInfo ends up naming the last bad child.
			for(ChartNode node:node.children) {
				if(node.value==null||!node.isValid||node.gdbName==null) {
					errInfo=node.fullExpression+" isn't vaild expression in chart,please check if the variables are correct.";
				}
				valueList.add(node.value);
			}
			if(!errInfo.isEmpty())return false;
			/*
			 * 子节点数量与gdbNameList的数量不相等时，无法绘图
			 * */
			if(!(node.children.size()==gdbNameList.size())) {
				errInfo=node.fullExpression+" isn't vaild expression in chart,please check if the variables are correct.";
				return false;
			}
			 
		}else{
			valueList.add(node.value==null?0:node.value);
		}
		return true;
	}
	
	/**
	 * Runs in two steps on the DSF executor. First it creates the variable for the node itself,
	 * which sets fBasicType and childNum. Only after that can an array node create its children
	 * through parseRM.
	 */
	public void parseNode(IMICommandControl fCommandControl,RequestMonitor rm) {//用来初次解析node
		// Both lists are emptied so parsing starts with no names; they are filled again as
		// variables are created.
		gdbNameList.clear();
		valueList.clear();
		
		// All work runs on the DSF session executor; the createVarList call at the end of this
		// block starts the chain.
		fCommandControl.getSession().getExecutor().execute(() -> {
			// Second step, started only for arrays once childNum is known. It builds children
			// named fullExpression[k] for k from 0 to childNum-1, e.g. buf[0] to buf[3] for
			// childNum 4, then creates all their variables in one call.
			ImmediateRequestMonitor parseRM=new ImmediateRequestMonitor() {
				@Override
				protected void handleCompleted() {
					/*
					 * 创建children
					 * */
					List<String> nameList=new ArrayList<String>();//list of fullExpression or name,在下面返回的list中查找value，alias，size等属性
					// Children are cleared so that parsing again does not add duplicate children.
					LiveChartFactory.this.node.children.clear();
					String tmpExpr=LiveChartFactory.this.node.fullExpression;
					for(int k=0,indexBegin=0,indexEnd=LiveChartFactory.this.node.childNum;k<indexEnd;k++) {
						String tmpFullExpr=tmpExpr+"["+k+"]";
						ChartNode childNode=new ChartNode();
						childNode.name=tmpFullExpr;
						childNode.fullExpression=tmpFullExpr;
						LiveChartFactory.this.node.children.add(childNode);
						nameList.add(childNode.fullExpression);
					}
				
					/*
					 * 创建变量
					 * */
					if(nameList.isEmpty()) {//没有子节点
						rm.done();
					}else {
						final CreateOrDeleteExpression cde=new CreateOrDeleteExpression();
						cde.createVarList(nameList, fCommandControl, new ImmediateDataRequestMonitor<List<MILiveVar>>() {
							@Override
							protected void handleCompleted() {
								List<MILiveVar> curData=cde.getList();
								if(curData==null||curData.size()==0) {
									rm.done();
									return;
								}
								
								// Each result is matched to a child by its expression text, and
								// that child's gdb name and value are appended in the order the
								// results arrive.
								for(MILiveVar var:curData) {
									String expr=var.getExp();
									for(ChartNode childNode:LiveChartFactory.this.node.children) {
										if(childNode.fullExpression.equals(expr)) {
											childNode.setCreateInfo(var);
											gdbNameList.add(childNode.gdbName);
											valueList.add(childNode.value);
											break;
										} 
									}
								}
								rm.done();
							}	
						});
					}

				}
			};
			
			List<String> nameList=new ArrayList<String>();//list of fullExpression or name,在下面返回的list中查找value，alias，size等属性
			nameList.add(LiveChartFactory.this.node.fullExpression);

			CreateOrDeleteExpression cde=new CreateOrDeleteExpression();
			// First step: create the node's own variable and apply the matching result with
			// setCreateInfo before the type is checked, since the branches below depend on it.
			cde.createVarList(nameList, fCommandControl, new ImmediateDataRequestMonitor<List<MILiveVar>>() {
				@Override
				protected void handleCompleted() {
					List<MILiveVar> curData=cde.getList();
					if(curData==null||curData.size()==0) {
						rm.done();
						return;
					}
					for(MILiveVar var:curData) {
						String expr=var.getExp();
						if(LiveChartFactory.this.node.fullExpression.equals(expr)) {
							LiveChartFactory.this.node.setCreateInfo(var);
							break;
						}
					}
					/*
					 * for array
					 * */
					if(LiveChartFactory.this.node.fBasicType == IExpressionDMData.BasicType.array) {
						// Arrays hand over to parseRM, which completes rm once the children exist.
						parseRM.done();
						return;
					}
					/*
					 * for basic
					 * */
					if (LiveChartFactory.this.node.fBasicType == IExpressionDMData.BasicType.basic) {
						// Widgets may only be touched on the UI thread, so the axis size of 10 is
						// set there.
						view.getViewSite().getShell().getDisplay().asyncExec(() -> {
							view.setShowSizeText(10);
						});
						
						gdbNameList.add(LiveChartFactory.this.node.gdbName);
						valueList.add(LiveChartFactory.this.node.value);
						
						rm.done();
					} else {
						rm.done();
					}
					
				}	
			});
		});
	}
	

	/**
	 * Hook run before each update; it does no work and completes rm at once so refresh can go on.
	 */
	private void touchPreAction(RequestMonitor rm) {
		/*
		 *前处理
		 */

		rm.done();
	}
	
	private void touchPostAction(RequestMonitor rm) {
		/*
		 * 后处理
		 */
		rm.done();
	}
	
	/**
	 * Fetches new values and pushes them to the chart. An array with an address and a positive
	 * numeric size is read in one memory command; otherwise the values come from UpdateFunc for
	 * the names in gdbNameList.
	 */
	private void update(boolean justUpdateNeed,IMICommandControl fCommandControl,RequestMonitor rm) {
		/*
		 * for array expressions, 一次读取整块内存
		 */
		
		if(
				node.fBasicType == IExpressionDMData.BasicType.array
				&&!node.address.isEmpty()
				&&!node.size.isEmpty()
				
				) 
		{ 
            try {
				// A non-numeric size throws here and falls through to the per-variable path below.
				int totalSize=Integer.parseInt(node.size);
	            if(totalSize>0) {//已经知道子节点的数量和子节点的大小
					fCommandControl.getSession().getExecutor().execute(() -> {
	   					fCommandControl.queueCommand(
								new MIDataReadMemoryBytes(fCommandControl.getContext(),node.address, 0, totalSize),
								new ImmediateDataRequestMonitor<MIDataReadMemoryBytesInfo>(rm) {
									@Override
									protected void handleCompleted() {
										MemoryByte[] blockData=getData()==null?null:getData().getMIMemoryBlock();
										if(blockData==null||LiveChartFactory.this.node.children.isEmpty())
										{
											/*
											 * 数组无法读内存或者没有子节点时，使用旧的合法值
											 */
										}else{
											// Elements are taken as equal in size: size 40 with
											// childNum 10 gives 4 bytes each, so child 3 is
											// formatted from offset 12.
											int eleSize=totalSize/LiveChartFactory.this.node.childNum;
											for(int i=0;i<LiveChartFactory.this.node.children.size();i++) {
												ChartNode child=LiveChartFactory.this.node.children.get(i);
												int off=i*eleSize;
												String val=MemoryFormatEngine.formatBytes(blockData, off,eleSize, child.type, child.format, 0);
												// A child whose bytes cannot be formatted keeps its
												// previous value.
												if(val!=null) {//合法值
													child.setValue(val);
												}
											}
										}
										// rm is completed only after the chart has been updated on
										// the UI thread.
										view.getViewSite().getShell().getDisplay().asyncExec(() -> {
											if(checkNodeValid()&&!unused)
												view.addData(valueList);
											
											rm.done();//最后处理完成，才算是rm完成
										});
									}
								});
					});
	    			// Returning here keeps the per-variable path from also running.
	    			return;
	            }
			} catch (NumberFormatException e) {
			}
        }
         
		// justUpdateNeed chooses between only the changed variables (getNeedList) and the full
		// state of every variable (getAllList).
		if(checkNodeValid()) {//仅在节点合法时更新
			UpdateFunc func=new UpdateFunc();
			boolean isSingleOnce=false;
			func.run(false,justUpdateNeed,gdbNameList, fCommandControl,new ImmediateRequestMonitor() {
				@Override
				protected void handleCompleted() {
					// Results are applied on a new thread and rm completes as soon as that thread
					// starts, so the chart update may come after the caller has moved on.
					new Thread(() -> {
						if(justUpdateNeed) {//获取更新的节点变化信息
							List<MILiveChangeVar> curData=func.getNeedList();
							if(curData == null) return;
							for(MILiveChangeVar curVar:curData) {
								String curGDBName=curVar.getVarName();
								
								if(LiveChartFactory.this.node.fBasicType == IExpressionDMData.BasicType.array) 
								{
									// An array child is found at the index its gdb name has in
									// gdbNameList.
									LiveChartFactory.this.node.children.get(gdbNameList.indexOf(curGDBName)).setUpdateInfo(curVar);
								}else{
									LiveChartFactory.this.node.setUpdateInfo(curVar);
								}
								
							}
							
						}else {//获取所有节点状态信息
							List<MILiveListVar> curData=func.getAllList();
							if(curData == null) return;
							for(MILiveListVar curVar:curData) {
								String curGDBName=curVar.getVarName();
								
								if(LiveChartFactory.this.node.fBasicType == IExpressionDMData.BasicType.array) 
								{
									LiveChartFactory.this.node.children.get(gdbNameList.indexOf(curGDBName)).setOtherInfo(curVar);
								}else{
									LiveChartFactory.this.node.setOtherInfo(curVar);
								}
							}
						}
						view.getViewSite().getShell().getDisplay().asyncExec(() -> {
							if(checkNodeValid()&&!unused)
								view.addData(valueList);
						});
					}).start();
					rm.done();
				}
			});
		}else {
			rm.done();
		}
		
		 

	}
	
	/**
	 * Entry point for one refresh: when node.isParsed is false it parses first, then runs refresh;
	 * rm completes when the whole chain ends.
	 */
	public void refreshOnce(boolean justUpdateNeed,IMICommandControl fCommandControl,RequestMonitor rm) {
		/*
		 * 单次刷新
		 */
		//1--是否需要解析
		ImmediateRequestMonitor iq=new ImmediateRequestMonitor() { 
			@Override
			protected void handleCompleted() {
				refresh(justUpdateNeed,fCommandControl,rm);
			}
		};
		if(node.isParsed) {
			iq.done();
		} else {
			parseNode(fCommandControl,iq);
		} 
	}
	
	/**
	 * Runs touchPreAction, update and touchPostAction, each started when the previous one
	 * completes, then completes rm.
	 */
	private void refresh(boolean justUpdateNeed,IMICommandControl fCommandControl,RequestMonitor rm) {
		/*
		 * 刷新：前处理、更新、后处理
		 */
		
		ImmediateRequestMonitor crm = new ImmediateRequestMonitor() {  
			@Override
			protected void handleCompleted() {
				//2--update exprs
				update(justUpdateNeed,fCommandControl,new ImmediateRequestMonitor() {

					@Override
					protected void handleCompleted() {
						touchPostAction(new ImmediateRequestMonitor() {

							@Override
							protected void handleCompleted() {
								rm.done();
							}
								
						});
					}
				
				});
			}
		};

		touchPreAction(crm);
	}
	
}
