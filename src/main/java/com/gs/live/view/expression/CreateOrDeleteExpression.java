/*
 * Creates and deletes debugger variables in batches, queuing MI commands one batch at a time.
 * Index groups from GDBFactory.splitChildrenItems, built with a limit of 100, select each batch. A
 * loop method sends one batch and, when its monitor completes, advances the shared index and
 * recurses until every group is sent, then completes the caller's monitor. Created variables
 * accumulate in aList, which callers read through getList(); a failed multi-expression create is
 * retried one expression at a time.
 */
package com.gs.live.view.expression;

import com.gs.live.view.command.MILiveVarCreatelist;
import com.gs.live.view.command.MILiveVarDelete;
import com.gs.live.view.command.out.MILiveVar;
import com.gs.live.view.command.out.MILiveVarCreatelistInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.cdt.dsf.concurrent.CountingRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateDataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.mi.service.IMICommandControl;
import org.eclipse.cdt.dsf.mi.service.command.AbstractMIControl;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarDeleteInfo;

public class CreateOrDeleteExpression{
	/**
	 * Per-batch limit passed to splitChildrenItems for both creating and deleting.
	 */
	private final int LiveCreateLimitSize = 100;
	/**
	 * Collects every created variable across calls, and nothing here clears it; copy-on-write
	 * means readers iterate a snapshot while completion callbacks call addAll.
	 */
	private List<MILiveVar> aList = new CopyOnWriteArrayList<MILiveVar>();
	/**
	 * Position in the current split list. The create and delete loops share it and both reset it,
	 * so one chain must finish before another starts.
	 */
	private int index = 0;
	
	public void createVarListForNodes(List<ExpressionNode> nodeList, IMICommandControl fCommandControl, DataRequestMonitor<List<MILiveVar>> parentRequestMonitor) {
		List<String> exprList = new ArrayList<>();
		for(ExpressionNode node : nodeList) {
			exprList.add(node.fullExpression);
		}
		createVarList(exprList, fCommandControl, parentRequestMonitor);
	}
	
	public void createVarList(List<String> exprList, IMICommandControl fCommandControl, DataRequestMonitor<List<MILiveVar>> parentRequestMonitor) {
		List<List<Integer>> splitList = GDBFactory.splitChildrenItems(exprList.size(), LiveCreateLimitSize);
		index = 0;
		myloopCreate(splitList, exprList, fCommandControl, parentRequestMonitor);
	}
	
	private void myloopCreate(List<List<Integer>> splitList, List<String> exprList, IMICommandControl fCommandControl, final RequestMonitor parentRequestMonitor) {
		if(index == splitList.size()) {
			// The parent is completed without setData; callers read the results through getList().
			parentRequestMonitor.done();
		}else {
			batchCreate(splitList.get(index), exprList, fCommandControl, new ImmediateRequestMonitor() {
				@Override
				protected void handleCompleted() {
					// Advances whether or not the batch succeeded, so a failed batch does not stop
					// later ones.
					index++;
					myloopCreate(splitList, exprList, fCommandControl, parentRequestMonitor);
				}
			});
		}
	}

	private void batchCreate(List<Integer> indexList, List<String> exprList, IMICommandControl fCommandControl, final RequestMonitor parentRequestMonito) {
		List<String> newexprList = new ArrayList<String>();
		for(Integer curIndex : indexList) {
			newexprList.add(exprList.get(curIndex));
		}
		// With an AbstractMIControl, blocks the calling thread for getRxsize() times
		// GDBFactory.RxSleepTime milliseconds before queuing; a null control completes the batch
		// at once without sending anything.
		if (fCommandControl != null && fCommandControl instanceof AbstractMIControl) {
			AbstractMIControl tmpContral = (AbstractMIControl)fCommandControl;
			if(tmpContral.getRxsize() > 0) {		
				 try {
					 Thread.sleep(tmpContral.getRxsize() * GDBFactory.RxSleepTime);
				 } catch (InterruptedException e) {}
			}
		}else if(fCommandControl == null) {
			parentRequestMonito.done();
			return;
		}
		fCommandControl.queueCommand(new MILiveVarCreatelist(fCommandControl.getContext(),
				newexprList.toArray(i -> new String[i])),new ImmediateDataRequestMonitor<MILiveVarCreatelistInfo>() {
					@Override
					protected void handleCompleted() { 
						final MILiveVarCreatelistInfo curData = getData();
						if(curData != null && curData.getVarList().length > 0) {
							// Returned variables are matched to requests by position: with 3
							// requested and 2 returned, exp is set on the first two only, while
							// all returned entries are added.
							int n = Math.min(newexprList.size(), curData.getVarList().length);
							for(int i = 0; i < n; i++) {
								curData.getVarList()[i].exp = newexprList.get(i);
							}
							aList.addAll(Arrays.stream(curData.getVarList()).toList());
							parentRequestMonito.done();
						}else {
							// A null or empty result for several expressions retries each one
							// alone, so one bad expression does not lose the rest; a single
							// expression that fails just completes.
							if(newexprList.size() > 1) {
								retryOneByOne(newexprList, fCommandControl, parentRequestMonito);
							}else {
								parentRequestMonito.done();
							}
						}
					}});
	}
	
	private void retryOneByOne(List<String> exprs, IMICommandControl fCommandControl, RequestMonitor parentRequestMonitor) {
		// The parent completes once all the singleton creates have called done, each counting
		// once.
		final CountingRequestMonitor crq = new CountingRequestMonitor(ImmediateExecutor.getInstance(), parentRequestMonitor);
		crq.setDoneCount(exprs.size());
		for (var expr : exprs) {
			// Reuses batchCreate with index list [0] over a one-element list; a singleton that
			// still fails completes without another retry.
			batchCreate(Collections.singletonList(0), Collections.singletonList(expr), fCommandControl, crq);
		}
	}
	
	public List<MILiveVar> getList(){
		return aList;
	}

	public void deleteVarList(List<String> gdbNameList, IMICommandControl fCommandControl, final RequestMonitor parentRequestMonitor) {
        List<List<Integer>> splitList = GDBFactory.splitChildrenItems(gdbNameList.size(), LiveCreateLimitSize);
        index = 0;
        myloopDelete(splitList, gdbNameList, fCommandControl, parentRequestMonitor);
    }
	
	private void myloopDelete(List<List<Integer>> splitList, List<String> gdbNames, IMICommandControl fCommandControl, final RequestMonitor parentRequestMonitor) {
		if(index == splitList.size()) {
			parentRequestMonitor.done();
		}else {
			batchDelete(splitList.get(index), gdbNames, fCommandControl, new ImmediateRequestMonitor() {
				@Override
				protected void handleCompleted() {
					// Like the create loop, advances even after a failed delete.
					index++;
					myloopDelete(splitList, gdbNames, fCommandControl, parentRequestMonitor);
				}
			});
		}
	}

	private void batchDelete(List<Integer> indexList, List<String> gdbNames, IMICommandControl fCommandControl, final RequestMonitor parentRequestMonitor) {
		List<String> newgdbNames = new ArrayList<String>();
        for(Integer curIndex : indexList) {
            newgdbNames.add(gdbNames.get(curIndex));
        }
        if (fCommandControl != null && fCommandControl instanceof AbstractMIControl) {
            AbstractMIControl tmpContral = (AbstractMIControl)fCommandControl;
            if(tmpContral.getRxsize() > 0) {
                try {
                     Thread.sleep(tmpContral.getRxsize() * GDBFactory.RxSleepTime);
                } catch (InterruptedException e) {}
            }
        }else if(fCommandControl == null) {
            parentRequestMonitor.done();
            return;
        }
        fCommandControl.queueCommand(new MILiveVarDelete(fCommandControl.getContext(),newgdbNames.toArray(size -> new String[size])),
                new ImmediateDataRequestMonitor<MIVarDeleteInfo>() {
                 @Override
                 protected void handleCompleted() {
                     // Completes whatever the delete result; the reply data is not read.
                     parentRequestMonitor.done();
                     return;
                 }
           });
	}
}
