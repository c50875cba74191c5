/*
 * Fetches live-variable data from GDB for a list of variable names by sending MI commands in
 * batches, one batch at a time, and collects the replies into a list that the caller reads through
 * the getters. run picks the mode: with justUpdateNeed it sends MILiveVarUpdate commands and fills
 * aNeedList, otherwise it sends MILiveVarList commands and fills aAllList. The index field is the
 * shared cursor: each batch's completion callback advances it and starts the next batch, and the
 * parent monitor is completed after the last one. One instance holds one run's state, so a second
 * run started before the first completes resets both the cursor and the list.
 */
package com.gs.live.view.expression;

import com.gs.live.view.command.MILiveVarList;
import com.gs.live.view.command.MILiveVarUpdate;
import com.gs.live.view.command.out.MILiveChangeVar;
import com.gs.live.view.command.out.MILiveListVar;
import com.gs.live.view.command.out.MILiveVarListInfo;
import com.gs.live.view.command.out.MILiveVarUpdateInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.cdt.dsf.concurrent.ImmediateDataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.mi.service.IMICommandControl;
import org.eclipse.cdt.dsf.mi.service.command.AbstractMIControl;

public class UpdateFunc {

	/**
	 * Changed variables collected by the most recent justUpdateNeed run; null until such a run,
	 * and replaced by a new list on each one.
	 */
	private List<MILiveChangeVar> aNeedList = null;
	private List<MILiveListVar> aAllList = null;
	/**
	 * Position in the current split list of the batch now in flight; reset to 0 at the start of
	 * each run and advanced only by a batch's completion callback.
	 */
	private int index = 0;

	public void run(boolean updateSingleOnec, boolean justUpdateNeed,
			Set<String> gdbNames, IMICommandControl fCommandControl, RequestMonitor parentRequestMonitor) {
		// Copies the set into a list so that batches can address names by position; the batch
		// order follows the set's iteration order.
		run(updateSingleOnec, justUpdateNeed, new ArrayList<String>(gdbNames),
				fCommandControl, parentRequestMonitor);
	}

	public void run(boolean updateSingleOnec, boolean justUpdateNeed,
			List<String> gdbNames, IMICommandControl fCommandControl, RequestMonitor parentRequestMonitor) {
		if (justUpdateNeed) {
			aNeedList = new CopyOnWriteArrayList<>();
			updateNeed(updateSingleOnec, gdbNames, fCommandControl, parentRequestMonitor);
		} else {
			aAllList = new CopyOnWriteArrayList<>();
			updateAll(updateSingleOnec, gdbNames, fCommandControl, parentRequestMonitor);
		}
	}

	private void updateNeed(boolean updateSingleOnec,
			List<String> gdbNames, IMICommandControl fCommandControl, RequestMonitor parentRequestMonitor) {
		// One name per command when updateSingleOnec is set, otherwise up to
		// GDBFactory.LiveUpdateLimitSize names per command.
		int requestCount = GDBFactory.LiveUpdateLimitSize;
		if (updateSingleOnec) {
			requestCount = 1;
		}
		// Each inner list holds positions into gdbNames, and batchUpdateNeed turns them back into
		// names.
		List<List<Integer>> splitList = GDBFactory.splitChildrenItems(gdbNames.size(), requestCount);
		index = 0;
		myloopUpdateNeed(splitList, gdbNames, fCommandControl, parentRequestMonitor);
	}

	private void myloopUpdateNeed(final List<List<Integer>> splitList, final List<String> gdbNames,
			IMICommandControl fCommandControl, RequestMonitor parentRequestMonitor) {
		// Batches run strictly one after another: the next one starts only from the previous one's
		// callback, and the parent is completed once index reaches the number of groups.
		if (index == splitList.size()) {
			parentRequestMonitor.done();
		} else {
			batchUpdateNeed(splitList.get(index), gdbNames, fCommandControl, new ImmediateRequestMonitor() {

				// handleCompleted runs whether or not the batch succeeded, so the chain moves on
				// to the next batch after a failure too.
				protected void handleCompleted() {
					index++;
					myloopUpdateNeed(splitList, gdbNames, fCommandControl, parentRequestMonitor);
				}

			});
		}
	}

	private void batchUpdateNeed(List<Integer> indexList, List<String> gdbNames,
			IMICommandControl fCommandControl, RequestMonitor parentRequestMonitor) {
		List<String> newgdbNames = new ArrayList<String>();
		for (Integer curIndex : indexList) {
			newgdbNames.add(gdbNames.get(curIndex));
		}

		// Before sending, sleeps for getRxsize() × GDBFactory.RxSleepTime ms, for example 3 ×
		// RxSleepTime when getRxsize() is 3; this blocks the calling thread.
		if (fCommandControl != null && fCommandControl instanceof AbstractMIControl) {
			AbstractMIControl tmpContral = (AbstractMIControl) fCommandControl;
			if (tmpContral.getRxsize() > 0) {
				try {
					Thread.sleep(tmpContral.getRxsize() * GDBFactory.RxSleepTime);
				} catch (InterruptedException e) {
				}
			}
		}

		// Without a command control the batch finishes with nothing added, so the loop still runs
		// to its end and the list stays empty for this batch.
		if (fCommandControl == null) {
			parentRequestMonitor.done();
			return;
		}
		fCommandControl.queueCommand(new MILiveVarUpdate(
						fCommandControl.getContext(), 9, newgdbNames.toArray(size -> new String[size])),
				new ImmediateDataRequestMonitor<MILiveVarUpdateInfo>() {
					protected void handleCompleted() {
						MILiveVarUpdateInfo curData = getData();
						if (curData != null
								&& curData.getVarList().length > 0) {
							for (MILiveChangeVar curVar : curData
									.getVarList()) {
								aNeedList.add(curVar);
							}
						}
						// Completing here, even when there is no data, is what lets
						// myloopUpdateNeed advance to the next batch.
						parentRequestMonitor.done();
					}
				});
	}

	/**
	 * Same batching as updateNeed, but it feeds the full-list path and aAllList.
	 */
	private void updateAll(boolean updateSingleOnec,
			List<String> gdbNames, IMICommandControl fCommandControl, RequestMonitor parentRequestMonitor) {
		int requestCount = GDBFactory.LiveUpdateLimitSize;
		if (updateSingleOnec) {
			requestCount = 1;
		}
		List<List<Integer>> splitList = GDBFactory.splitChildrenItems(gdbNames.size(), requestCount);
		index = 0;
		myloopUpdateAll(splitList, gdbNames, fCommandControl, parentRequestMonitor);
	}

	private void myloopUpdateAll(final List<List<Integer>> splitList, final List<String> gdbNames,
			IMICommandControl fCommandControl, RequestMonitor parentRequestMonitor) {
		if (index == splitList.size()) {
			parentRequestMonitor.done();
		} else {
			batchUpdateAll(splitList.get(index), gdbNames, fCommandControl, new ImmediateRequestMonitor() {

				protected void handleCompleted() {
					index++;
					myloopUpdateAll(splitList, gdbNames, fCommandControl, parentRequestMonitor);
				}

			});
		}
	}

	private void batchUpdateAll(List<Integer> indexList, List<String> gdbNames,
			IMICommandControl fCommandControl, RequestMonitor parentRequestMonitor) {
		List<String> newgdbNames = new ArrayList<String>();
		for (Integer curIndex : indexList) {
			newgdbNames.add(gdbNames.get(curIndex));
		}

		// Same throttle as in batchUpdateNeed, sleeping in proportion to getRxsize().
		if (fCommandControl != null && fCommandControl instanceof AbstractMIControl) {
			AbstractMIControl tmpContral = (AbstractMIControl) fCommandControl;
			if (tmpContral.getRxsize() > 0) {
				try {
					Thread.sleep(tmpContral.getRxsize() * GDBFactory.RxSleepTime);
				} catch (InterruptedException e) {
					e.printStackTrace(System.out);
				}
			}
		}

		if (fCommandControl == null) {
			parentRequestMonitor.done();
			return;
		}

		// Each reply's entries are appended to aAllList, so after the run that list holds the
		// results of every batch in batch order.
		fCommandControl.queueCommand(new MILiveVarList(fCommandControl.getContext(), 9, newgdbNames.toArray(i -> new String[i])),
				new ImmediateDataRequestMonitor<MILiveVarListInfo>() {
					protected void handleCompleted() {
						final MILiveVarListInfo curData = getData();
						if (curData != null
								&& curData.getVarList().length > 0) {
							for (MILiveListVar curVar : curData.getVarList()) {
								aAllList.add(curVar);
							}
						}
						parentRequestMonitor.done();
					}
				});
	}

	/**
	 * Read this only after the parent monitor passed to run has completed; before that, the list
	 * may hold only part of the results.
	 */
	public List<MILiveChangeVar> getNeedList() {
		return aNeedList;
	}

	public List<MILiveListVar> getAllList() {
		return aAllList;
	}

}
