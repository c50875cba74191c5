/*
 * Resolves a list of debugger variable names into ChildExprInfo entries, asking the debugger in
 * batches of 100 names. Anonymous struct or union rows and private/public/protected rows are not
 * stored; their children are listed and stored in their place, recursively. Each batch sends one
 * MILiveVarList command. Nested CountingRequestMonitors count down per variable, then per batch,
 * then once for the whole run. When every batch has finished, the entries gathered in the shared
 * exprMap are put back into the order of the input names and handed to the caller's monitor.
 */
package com.gs.live.view.expression;

import com.gs.live.view.command.MILiveVarList;
import com.gs.live.view.command.MILiveVarListChildren;
import com.gs.live.view.command.out.MILiveListVar;
import com.gs.live.view.command.out.MILiveVarListInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.CountingRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateDataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.mi.service.IMICommandControl;
import org.eclipse.cdt.dsf.mi.service.command.AbstractMIControl;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVar;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarListChildrenInfo;

public class ExpressionFormGDBNames {
	/**
	 * Keyed by debugger variable name and kept in insertion order. Command callbacks write to it
	 * and the final completion reads from it. Entries from earlier runs are never removed, so they
	 * stay in the map.
	 */
	private final Map<String, ChildExprInfo> exprMap = Collections.synchronizedMap(new LinkedHashMap<>());

	/**
	 * fCommandControl is called without a null check when commands are queued, so it must be
	 * non-null. Each batch sends one command and does not wait for earlier replies.
	 */
	public void run(final List<String> gdbNameList, final IMICommandControl fCommandControl,
			final DataRequestMonitor<List<ChildExprInfo>> parentRequestMonitor) {
		// 分组处理，每组100项
		List<List<Integer>> splitList = GDBFactory.splitChildrenItems(gdbNameList.size(), 100);
		// Completes once every batch has called crq.done(), then builds the ordered result.
		final CountingRequestMonitor crq = new CountingRequestMonitor(ImmediateExecutor.getInstance(),
				new ImmediateRequestMonitor() {
					@Override
					protected void handleCompleted() {
						// 重新按照用户界面顺序排列
						List<ChildExprInfo> exprList = new ArrayList<>();
						// Iterating the key set of a synchronized map needs the map's own lock, or
						// a concurrent put could break the loop.
						synchronized (exprMap) {
							// For each requested name, the exact entry comes first, then every key
							// starting with name + "." in map order. With names [a, b] and keys b,
							// a.x, a, the result is a, a.x, b. If requested names nest, such as a
							// and a.x, then a.x.y is added twice.
							for (String gdbName : gdbNameList) {
								if (exprMap.containsKey(gdbName)) {
									exprList.add(exprMap.get(gdbName));
								}
								for (String key : exprMap.keySet()) {
									if (key.startsWith(gdbName + ".")) {
										exprList.add(exprMap.get(key));
									}
								}
							}
						}
						parentRequestMonitor.setData(exprList);
						parentRequestMonitor.done();
					}
				});
		// Each batch calls crq.done() exactly once: directly when its reply is empty, or through
		// crq1 when all its variables are counted.
		crq.setDoneCount(splitList.size());
		for (List<Integer> list : splitList) {
			// splitChildrenItems yields index groups, and these are mapped back to names.
			List<String> strList = new ArrayList<>();
			for (int index : list) {
				strList.add(gdbNameList.get(index));
			}
			// Throttles before queueing the command. When the control reports a positive
			// getRxsize(), the calling thread sleeps getRxsize() * RxSleepTime milliseconds, so a
			// size of 3 waits three sleep units.
			if (fCommandControl != null && fCommandControl instanceof AbstractMIControl) {
				AbstractMIControl tmpContral = (AbstractMIControl) fCommandControl;
				if (tmpContral.getRxsize() > 0) {
					try {
						Thread.sleep(tmpContral.getRxsize() * GDBFactory.RxSleepTime);
					} catch (InterruptedException e) {
					}
				}
			}
			fCommandControl.queueCommand(
					new MILiveVarList(fCommandControl.getContext(), 0, strList.toArray(i -> new String[i])),
					new ImmediateDataRequestMonitor<MILiveVarListInfo>() {
						@Override
						protected void handleCompleted() {
							MILiveVarListInfo curData = getData();
							// A reply with no data or no variables ends the batch with no entries
							// stored.
							if (curData != null && curData.getVarList().length > 0) {
								CountingRequestMonitor crq1 = new CountingRequestMonitor(
										ImmediateExecutor.getInstance(), new ImmediateRequestMonitor() {
											@Override
											protected void handleCompleted() {
												crq.done();
											}
										});
								// One count per returned variable, each closed by the error
								// branch, by analysisMoreChildren, or by queryPathExprIfNeeded.
								crq1.setDoneCount(curData.getVarList().length);
								for (MILiveListVar curVar : curData.getVarList()) {
									// Error rows count as done but are left out of the map.
									if (curVar.isERROR()) {
										crq1.done();
									} else {
										// Qualifier or anonymous rows are replaced by their
										// children instead of being stored.
										if (checkNeedMore(curVar.getExp())) {
											analysisMoreChildren(fCommandControl, curVar.getVarName(), crq1);
										} else {
											ChildExprInfo childExpr = new ChildExprInfo(curVar);
											exprMap.put(curVar.getVarName(), childExpr);
											queryPathExprIfNeeded(childExpr, fCommandControl, crq1);
										}
									}
								}
							} else {
								crq.done();
							}
						}
					});
		}
	}

	/**
	 * The match is exact and case-sensitive, and exp must be non-null.
	 */
	private boolean checkNeedMore(String exp) {
		// 无名的联合体或者结构体，特征：<anonymous struct> or <anonymous union>
		if (exp.equals("<anonymous struct>") || exp.equals("<anonymous union>")) {
			return true;
		}
		// 还有一种特殊的成员，如 private/public ...等访问控制限定符组成的成员
		return isAccessQualifier(exp);

	}

	/**
	 * Takes one count of crq and releases it exactly once, after all children are resolved. For an
	 * anonymous struct with two children, where one is a "private" row with three children, crq1
	 * counts 2 and the inner monitor counts 3. The inner monitor's completion closes one of the
	 * outer counts.
	 */
	private void analysisMoreChildren(final IMICommandControl fCommandControl, String varname,
			CountingRequestMonitor crq) {
		fCommandControl.queueCommand(new MILiveVarListChildren(fCommandControl.getContext(), varname),
				new ImmediateDataRequestMonitor<MIVarListChildrenInfo>() {
					@Override
					protected void handleCompleted() {
						MIVarListChildrenInfo curData = getData();
						// No children means nothing to store, so the parent's count is released at
						// once.
						if (curData == null || curData.getMIVars() == null || curData.getMIVars().length == 0) {
							crq.done();
							return;
						}
						CountingRequestMonitor crq1 = new CountingRequestMonitor(ImmediateExecutor.getInstance(),
								new ImmediateRequestMonitor() {
									@Override
									protected void handleCompleted() {
										crq.done();
									}
								});
						MIVar[] vars = curData.getMIVars();
						crq1.setDoneCount(vars.length);
						for (MIVar miVar : vars) {
							if (checkNeedMore(miVar.getExp())) {
								analysisMoreChildren(fCommandControl, miVar.getVarName(), crq1);
							} else {
								ChildExprInfo childExpr = new ChildExprInfo(miVar);
								exprMap.put(miVar.getVarName(), childExpr);
								queryPathExprIfNeeded(childExpr, fCommandControl, crq1);
							}
						}
					}
				});
	}

	/**
	 * Counts down immediately, so the caller's monitor advances as soon as the entry is stored.
	 */
	private void queryPathExprIfNeeded(ChildExprInfo childExpr, final IMICommandControl fCommandControl,
			CountingRequestMonitor crq) {
		crq.done();
	}

	/**
	 * Exact, case-sensitive match against three keywords only.
	 */
	private boolean isAccessQualifier(String qualifier) {
		if (qualifier.equals("private") || qualifier.equals("public") || qualifier.equals("protected")) {
			return true;
		}
		return false;
	}
}
