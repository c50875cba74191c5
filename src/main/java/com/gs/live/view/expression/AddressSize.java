/*
 * Evaluates, through the MI command queue, three expressions per ExpressionNode: its full
 * expression, its address expression and its size expression. It writes the value, address,
 * symbolic address text, size and parse status back onto each node. In per-node mode, index groups
 * run strictly one after another through myloop, with the shared index field tracking progress.
 * Otherwise each phase, value first and then address and size side by side, probes the first
 * node's expression before evaluating all nodes in chunks. Expressions containing a space go one
 * per single-expression command and the rest share one list command, with the parent request
 * monitor told when everything finishes.
 */
package com.gs.live.view.expression;

import com.gs.live.view.command.MILiveDataEvaluateExprlist;
import com.gs.live.view.command.MIliveDataEvaluateExpression;
import com.gs.live.view.command.out.MILiveDataEvaluateExprlistInfo;
import com.gs.live.view.command.out.MILiveDataVar;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.dsf.concurrent.CountingRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateDataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.mi.service.IMICommandControl;
import org.eclipse.cdt.dsf.mi.service.command.AbstractMIControl;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataEvaluateExpressionInfo;

public class AddressSize {
	/**
	 * Position of the next group in myloop's sequence. It is reset by runAndCheckEach and advanced
	 * only from the completion callback, so at most one group is in flight.
	 */
	private int index=0;
	private List<ExpressionNode> nodeList;

	/**
	 * Work starts inside the constructor and runs asynchronously. The caller learns of completion
	 * only through parentRequestMonitor, and the nodes are updated in place.
	 */
	public AddressSize(List<ExpressionNode> nodeList,boolean needCheckEach,
	IMICommandControl fCommandControl,
	RequestMonitor parentRequestMonitor) {
		this.nodeList=nodeList;
		if (needCheckEach) {
			runAndCheckEach(fCommandControl, parentRequestMonitor);
		}else {
			// The value phase must succeed before address and size are tried. If it fails, the
			// parent is completed without running either of them.
			runExprAndCheckFirst(fCommandControl, new ImmediateRequestMonitor() {
				@Override
				protected void handleCompleted() {
					if (isSuccess()) {
						// Address and size phases run concurrently. The parent completes only
						// after both have called done, hence the count of 2.
						CountingRequestMonitor crq=new CountingRequestMonitor(ImmediateExecutor.getInstance(), parentRequestMonitor);
						crq.setDoneCount(2);
						runAddressAndCheckFirst(fCommandControl, crq);
						runSizeAndCheckFirst(fCommandControl, crq);
					}else {
						parentRequestMonitor.done();
					}
				}
			});
		}
		
	}

	/**
	 * Grouping with a chunk size of 1 lets batchEval handle the nodes one at a time, in list
	 * order.
	 */
	private void runAndCheckEach(IMICommandControl fCommandControl,
			RequestMonitor parentRequestMonitor) {
		List<List<Integer>> listList=GDBFactory.splitChildrenItems(nodeList.size(),1);
		index=0;
		myloop(listList,fCommandControl,parentRequestMonitor);
		
	}

	/**
	 * Recursion through the completion callback serialises the groups. When index equals the
	 * number of groups, including the case of no groups at all, the parent is completed.
	 */
	private void myloop(final List<List<Integer>> listList,final IMICommandControl fCommandControl,final  RequestMonitor parentRequestMonitor) {
		if (index==listList.size()) {
			parentRequestMonitor.done();
		}else {
			batchEval(listList.get(index),fCommandControl,new ImmediateRequestMonitor() {
				@Override
				protected void handleCompleted() {
					// Advancing here, after the group's monitor completes, is what keeps the next
					// group from starting early.
					index++;
					myloop(listList,fCommandControl,parentRequestMonitor);
				}
			});
		}
	}

	/**
	 * Each index in tmpList gets one evaluation round for its node's value, address and size. crq
	 * counts one done per index, whether from the empty-expression shortcut or from batchRM.
	 */
	private void batchEval(List<Integer> tmpList,final IMICommandControl fCommandControl, final RequestMonitor parentRequestMonitor) {
		CountingRequestMonitor crq=new CountingRequestMonitor(ImmediateExecutor.getInstance(), parentRequestMonitor);
		crq.setDoneCount(tmpList.size());
		for (int exprIndex:tmpList) {
			// A one-element view, so in the callbacks indexOf on the three expression lists always
			// yields 0 for a match.
			List<ExpressionNode> curNodeList = nodeList.subList(exprIndex,exprIndex+1);
			
			// Before each node's commands are queued, the calling thread sleeps for getRxsize()
			// times GDBFactory.RxSleepTime. An interrupt only cuts the sleep short.
			if (fCommandControl != null && fCommandControl instanceof AbstractMIControl) {
				AbstractMIControl tmpContral = (AbstractMIControl) fCommandControl;
				if (tmpContral.getRxsize()>0)
				{
					try {
						Thread.sleep(tmpContral.getRxsize()*GDBFactory.RxSleepTime);
					} catch (InterruptedException e) {}
				}
			}
			
			List<String> curexprList=getExprs(curNodeList);
			List<String> curAexprList=getAddressExprs(curNodeList);
			List<String> curSexprList=getSizeExprs(curNodeList);
			// expressions containing spaces are evaluated one at a time, the rest in one list command
			List<String> noSpaceList=new ArrayList<>();
			List<String> spaceList=new ArrayList<>();
			for (String e:curexprList) {
				(e.contains(" ") ? spaceList:noSpaceList).add(e);
			}
			for (String e:curAexprList) {
				(e.contains(" ") ? spaceList:noSpaceList).add(e);
			}
			for (String e:curSexprList) {
				(e.contains(" ") ? spaceList:noSpaceList).add(e);
			}
			
			int noSpaceCount = noSpaceList.size();
			int spaceCount = spaceList.size();
			// Nothing to send still counts as finished for this index. Otherwise crq would never
			// reach its count.
			if (noSpaceCount==0 && spaceCount==0 ) {
				crq.done();
				continue;
			}
			
			// batchRM waits for up to two parts, the list command and the spaced group, and then
			// reports this index to crq.
			final CountingRequestMonitor batchRM = new CountingRequestMonitor(ImmediateExecutor.getInstance(),  new ImmediateRequestMonitor() {
				@Override
				protected void handleCompleted() {
					crq.done();
				}
			});
			// Example: if the value expression has no space but the address and size expressions
			// do, subTasks is 2, with one list command and two single commands.
			int subTasks = 0;
			if (noSpaceCount > 0) {
				subTasks++;
			}
			if (spaceCount > 0) {
				subTasks++;
			}
			batchRM.setDoneCount(subTasks);
			
			if (noSpaceCount > 0) {
				// The list command's completion ignores isSuccess and relies on the data. A null
				// result or an error result marks every node of this index with the message, and
				// batchRM.done runs in all cases.
				fCommandControl.queueCommand(
						new MILiveDataEvaluateExprlist(fCommandControl.getContext(), 2,
								 noSpaceList.toArray(i -> new String[i])),
						new DataRequestMonitor<MILiveDataEvaluateExprlistInfo>(
								ImmediateExecutor.getInstance(), null) {
							@Override
							protected void handleCompleted() {
								MILiveDataEvaluateExprlistInfo curData=getData();
								if (curData==null) {
									for(ExpressionNode node:curNodeList) {
										node.setValue("GDB ERROR");
										node.parsedStatus(false, "GDB ERROR");
									}			
								}else if (curData.isError()) {
									String err=curData.getErrorMsg();
									for(ExpressionNode node:curNodeList) {
										node.setValue(err);
										node.parsedStatus(false, err);
									}		
								}else if(curData.getVarList().length>0) {
									// Returned entries are matched back by exact expression text.
									// An entry whose text is in none of the three lists changes
									// nothing.
									for (MILiveDataVar curvar : curData.getVarList()) {
										// The value list is checked before the address and size
										// lists, so text shared by two kinds is treated as the
										// value expression.
										if (curexprList.contains(curvar.getExp())) {
											ExpressionNode node=curNodeList.get(curexprList.indexOf(curvar.getExp()));
											node.setValue(curvar.getValue());
											node.parsedStatus(true, "");
											// Status is first set to success and then overwritten
											// when the entry carries an error, so the last call
											// decides.
											if (curvar.isERROR()) {
												node.parsedStatus(false, curvar.getValue());
											}
										}else if (curAexprList.contains(curvar.getExp())){
											ExpressionNode node=curNodeList.get(curAexprList.indexOf(curvar.getExp()));
											node.parsedStatus(true, "");
											// The address and symbolicAddrValue are kept only on success.
											if (!(curvar.isERROR())) {
												node.address=MemoryFormatEngine.extractAddress(curvar.getValue());
												node.symbolicAddrValue=curvar.getValue();
											}
																					
											if (curvar.isERROR()) {
												node.parsedStatus(false, curvar.getValue());
												node.setValue(curvar.getValue());
											}
										}else if (curSexprList.contains(curvar.getExp())){
											// The size is stored as the raw returned text even
											// when it is an error. The error text then also
											// becomes the node's value.
											ExpressionNode node=curNodeList.get(curSexprList.indexOf(curvar.getExp()));
											node.size=curvar.getValue();
											node.parsedStatus(true, "");
											if (curvar.isERROR()) {
												node.parsedStatus(false, curvar.getValue());
												node.setValue(curvar.getValue());
											}
										}
									}		
								}batchRM.done();
							}
						}
						);
			}
		
			//space one by one
			if (spaceCount>0)	{
				// spaceRM waits for one reply per spaced expression. Only then does it count as
				// one part toward batchRM.
				final CountingRequestMonitor spaceRM = new CountingRequestMonitor(ImmediateExecutor.getInstance(),  new ImmediateRequestMonitor() {
					@Override
					protected void handleCompleted() {
						batchRM.done();
					}
				});
				spaceRM.setDoneCount(spaceList.size());
				for (String expr : spaceList) {
					fCommandControl.queueCommand(new MIliveDataEvaluateExpression<MIDataEvaluateExpressionInfo>(fCommandControl.getContext(), expr), new ImmediateDataRequestMonitor<MIDataEvaluateExpressionInfo>() {
						@Override
						protected void handleCompleted() {
							// A failed single command marks every node in curNodeList, here just
							// one, with "GDB ERROR", whichever of the three expressions failed.
							if (!isSuccess()) {
								for (ExpressionNode node:curNodeList) {
									node.parsedStatus(false, "GDB ERROR");
									node.setValue("GDB ERROR");
								}
							}else {
								// A successful reply without data is treated as an empty string.
								String val=getData()!=null?getData().getValue():"";
								if (curexprList.contains(expr)) {
									ExpressionNode node=curNodeList.get(curexprList.indexOf(expr));
									node.setValue(val);
									node.parsedStatus(true, "");
								}else if (curAexprList.contains(expr)){
									ExpressionNode node=curNodeList.get(curAexprList.indexOf(expr));
									node.address= MemoryFormatEngine.extractAddress(val);
									node.symbolicAddrValue=val;
									node.parsedStatus(true, "");
									
								}else if (curSexprList.contains(expr)){
									ExpressionNode node=curNodeList.get(curSexprList.indexOf(expr));
									node.size=val;
									node.parsedStatus(true, "");	
								}	
							}
							spaceRM.done();
						}
					});
				}	
			}
			
		}
	}

	/**
	 * Each of these three helpers reads nodeList.get(0), so the per-type path needs at least one
	 * node.
	 */
	private void runExprAndCheckFirst(IMICommandControl fCommandControl, RequestMonitor parentRequestMonitor) {
		checkFirst(0,nodeList.get(0).fullExpression,fCommandControl,parentRequestMonitor);
	}
	private void runAddressAndCheckFirst(IMICommandControl fCommandControl, RequestMonitor parentRequestMonitor) {
		checkFirst(1,nodeList.get(0).getAddressExpr(),fCommandControl,parentRequestMonitor);
	}
	private void runSizeAndCheckFirst(IMICommandControl fCommandControl, RequestMonitor parentRequestMonitor) {
		checkFirst(2,nodeList.get(0).getSizeExpr(),fCommandControl,parentRequestMonitor);	
	}
	
	/**
	 * type 0, 1 or 2 selects value, address or size. Only the first node's expression is sent as a
	 * probe. If it fails, every node gets the error and the failing status is copied to
	 * parentRequestMonitor. On success, runExpression then evaluates that type for all nodes, the
	 * first one included.
	 */
	private void checkFirst(final int type,String firstExpr,final IMICommandControl fCommandControl, 
			final RequestMonitor parentRequestMonitor) {
		
		if (fCommandControl != null && fCommandControl instanceof AbstractMIControl) {
			AbstractMIControl tmpContral = (AbstractMIControl) fCommandControl;
			if (tmpContral.getRxsize()>0)
			{
				try {
					Thread.sleep(tmpContral.getRxsize()*GDBFactory.RxSleepTime);
				} catch (InterruptedException e) {}
			}
		}
		
		// A null expression fails this test and goes to the list command below.
		if (firstExpr!=null && firstExpr.contains(" ")) {
			fCommandControl.queueCommand(new MIliveDataEvaluateExpression<MIDataEvaluateExpressionInfo>(fCommandControl.getContext(), firstExpr), new ImmediateDataRequestMonitor<MIDataEvaluateExpressionInfo>() {
				@Override
				protected void handleCompleted() {
					if (!isSuccess()) {
						// On failure, the reply's value is used as the message if any data came
						// back, otherwise "GDB ERROR".
						String err=getData()!=null?getData().getValue():"GDB ERROR";
						for (ExpressionNode node:nodeList) {
							node.setValue(err);
							node.parsedStatus(false, err);
						}
						parentRequestMonitor.setStatus(getStatus());
						parentRequestMonitor.done();
					}else {
						runExpression(type,fCommandControl,parentRequestMonitor);
					}		
				}
			});
			
		}else {
			// The probe uses the list command with 0 as its numeric argument, while batch
			// evaluation uses 2.
			fCommandControl.queueCommand(new MILiveDataEvaluateExprlist(fCommandControl.getContext(), 0,firstExpr),
					new ImmediateDataRequestMonitor<MILiveDataEvaluateExprlistInfo>() {
						@Override               
						protected void handleCompleted() {
							if (!isSuccess()) {
								MILiveDataEvaluateExprlistInfo curData=getData();
								String err=curData!=null?curData.getErrorMsg():"GDB ERROR";
								for (ExpressionNode node:nodeList) {
									node.setValue(err);
									node.parsedStatus(false, err);
								}
								parentRequestMonitor.setStatus(getStatus());
								parentRequestMonitor.done();
							}
							else {
								runExpression(type,fCommandControl,parentRequestMonitor);
							}
							
						}});
		}
	}
	/**
	 * Evaluates one kind of expression for every node, chunk by chunk. Chunks are queued without
	 * waiting for one another, and crq completes the parent after all of them report.
	 */
	private void runExpression(final int type,final IMICommandControl fCommandControl,
			 final RequestMonitor parentRequestMonitor) {
		
		// split to chunk of 50
		List<List<Integer>> splitList=GDBFactory.splitChildrenItems(nodeList.size(), 50);
		
		// One done is needed per chunk, for example three chunks need three, each sent by that
		// chunk's batchRM.
		CountingRequestMonitor crq=new CountingRequestMonitor(ImmediateExecutor.getInstance(), parentRequestMonitor);
		crq.setDoneCount(splitList.size());
		for (List<Integer> list : splitList) {
			// Copies the chunk's nodes, so position i here matches position i in strList, which is
			// the mapping every indexOf below depends on.
			List<ExpressionNode> curNodeList = new ArrayList<>();
			for (int index:list) {
				curNodeList.add(nodeList.get(index));
			}
			
			if (fCommandControl != null && fCommandControl instanceof AbstractMIControl) {
				AbstractMIControl tmpContral = (AbstractMIControl) fCommandControl;
				if (tmpContral.getRxsize()>0)
				{
					try {
						Thread.sleep(tmpContral.getRxsize()*GDBFactory.RxSleepTime);
					} catch (InterruptedException e) {}
				}
			}
			
			
			// Holds exactly one expression per node for the chosen type. A type outside 0 to 2
			// leaves it empty.
			List<String> strList=new ArrayList<>();
			if (type==0)
				strList.addAll(getExprs(curNodeList));
			else if (type==1)
				strList.addAll(getAddressExprs(curNodeList));
			else if (type==2)
				strList.addAll(getSizeExprs(curNodeList));
			
			List<String> noSpaceList=new ArrayList<>();
			List<String> spaceList=new ArrayList<>();
			for (String e:strList) {
				(e.contains(" ") ? spaceList:noSpaceList).add(e);
			}
			
			int noSpaceCount = noSpaceList.size();
			
			// Counts the list command and the spaced group as at most two parts, then reports the
			// chunk to crq.
			final CountingRequestMonitor batchRM = new CountingRequestMonitor(ImmediateExecutor.getInstance(),  new ImmediateRequestMonitor() {
				@Override
				protected void handleCompleted() {
					crq.done();
				}
			});
			int subTasks = 0;
			if (noSpaceCount > 0) {
				subTasks++;
			}
			if (spaceList.size() > 0) {
				subTasks++;
			}
			batchRM.setDoneCount(subTasks);
			
			if (noSpaceCount > 0) {
				fCommandControl.queueCommand(
						new MILiveDataEvaluateExprlist(fCommandControl.getContext(), 2,
								 noSpaceList.toArray(i -> new String[i])),
						new ImmediateDataRequestMonitor<MILiveDataEvaluateExprlistInfo>() {
							@Override
							protected void handleCompleted() {
								MILiveDataEvaluateExprlistInfo curData=getData();
								if (curData==null) {
									for(ExpressionNode node:curNodeList) {
										node.setValue("GDB ERROR");
										node.parsedStatus(false, "GDB ERROR");
									}			
								}else if (curData.isError()) {
									String err=curData.getErrorMsg();
									for(ExpressionNode node:curNodeList) {
										node.setValue(err);
										node.parsedStatus(false, err);
									}		
								}else if(curData.getVarList().length>0) {
									for (MILiveDataVar curvar : curData.getVarList()) {
										// Matching is by text through indexOf. If two nodes in a
										// chunk share the same expression, only the first of them
										// is updated.
										if (type==0 && strList.contains(curvar.getExp())) {
											ExpressionNode node=curNodeList.get(strList.indexOf(curvar.getExp()));
											node.setValue(curvar.getValue());
											node.parsedStatus(true, "");
											if (curvar.isERROR()) {
												node.parsedStatus(false, curvar.getValue());
											}
										}else if (type==1 && strList.contains(curvar.getExp())){
											ExpressionNode node=curNodeList.get(strList.indexOf(curvar.getExp()));
											
											// A failed address lookup leaves address and
											// symbolicAddrValue as they were. Only the status and
											// the value take the error text.
											if (!(curvar.isERROR())) {
												node.address=MemoryFormatEngine.extractAddress(curvar.getValue());
												node.symbolicAddrValue=curvar.getValue();
											}
											
											node.parsedStatus(true, "");
											if (curvar.isERROR()) {
												node.parsedStatus(false, curvar.getValue());
												node.setValue(curvar.getValue());
											}
										}else if (type==2 && strList.contains(curvar.getExp())){
											ExpressionNode node=curNodeList.get(strList.indexOf(curvar.getExp()));
											node.size=curvar.getValue();
											node.parsedStatus(true, "");
											if (curvar.isERROR()) {
												node.parsedStatus(false, curvar.getValue());
												node.setValue(curvar.getValue());
											}
										}
									}		
								}batchRM.done();
							}
						}
						);
			}
		
			//space one by one
			if (spaceList.size()>0)	{
				final CountingRequestMonitor spaceRM = new CountingRequestMonitor(ImmediateExecutor.getInstance(),  new ImmediateRequestMonitor() {
					@Override
					protected void handleCompleted() {
						batchRM.done();
					}
				});
				spaceRM.setDoneCount(spaceList.size());
				for (String expr : spaceList) {
					fCommandControl.queueCommand(new MIliveDataEvaluateExpression<MIDataEvaluateExpressionInfo>(fCommandControl.getContext(), expr), new ImmediateDataRequestMonitor<MIDataEvaluateExpressionInfo>() {
						@Override
						protected void handleCompleted() {
							if (!isSuccess()) {
								// Unlike batchEval, a failed spaced command here marks only the
								// node whose expression it carried.
								ExpressionNode node=curNodeList.get(strList.indexOf(expr));
								node.setValue("GDB ERROR");
								node.parsedStatus(false, "GDB ERROR");
							}else {
								String val=getData()!=null?getData().getValue():"";
								if (type==0 && strList.contains(expr)) {
									ExpressionNode node=curNodeList.get(strList.indexOf(expr));
									node.setValue(val);
									node.parsedStatus(true, "");
								}else if (type==1 && strList.contains(expr)){
									ExpressionNode node=curNodeList.get(strList.indexOf(expr));
									node.address=MemoryFormatEngine.extractAddress(val);
									node.symbolicAddrValue=val;
									node.parsedStatus(true, "");
								}else if (type==2 && strList.contains(expr)){
									ExpressionNode node=curNodeList.get(strList.indexOf(expr));
									node.size=val;
									node.parsedStatus(true, "");	
								}	
							}
							spaceRM.done();
						}
					});
				}	
			}
			
		}
	}


	/**
	 * These three helpers return lists of the same length and order as curNodeList, keeping null
	 * entries, so a list position identifies its node.
	 */
	private List<String> getExprs(List<ExpressionNode> curNodeList) {
		List<String> list=new ArrayList<>();
		for (ExpressionNode node:curNodeList) {
			list.add(node.fullExpression);
		}
		return list;
	}
	
	private List<String> getAddressExprs(List<ExpressionNode> curNodeList) {
		List<String> list=new ArrayList<>();
		for (ExpressionNode node:curNodeList) {
			list.add(node.getAddressExpr());
		}
		return list;
	}
	
	private List<String> getSizeExprs(List<ExpressionNode> curNodeList) {
		List<String> list=new ArrayList<>();
		for (ExpressionNode node:curNodeList) {
			list.add(node.getSizeExpr());
		}
		return list;
	}

}
