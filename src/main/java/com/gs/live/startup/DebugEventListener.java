/*
 * Switches the active workbench window to the C/C++ perspective once every launch has terminated.
 * Each TERMINATE event posts a UI-thread check that waits 1200 ms, returns if any launch is still
 * running, and otherwise posts the switch.
 */
package com.gs.live.startup;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;

public class DebugEventListener implements IDebugEventSetListener {

	@Override
	public void handleDebugEvents(DebugEvent[] events) {
		for (DebugEvent event : events) {
			if (event.getKind() == DebugEvent.TERMINATE) { // 监听会话结束
				scheduleCheckAndSwitch();
			}
		}
	}
	// 延迟检查所有会话是否终止，如果是则切换透视图
	private void scheduleCheckAndSwitch() {
		// timerExec must be called on the UI thread, so the delayed check is first posted there
		// with asyncExec.
		Display.getDefault().asyncExec(() -> {
			// 增加延时，确保所有会话状态同步完成
			Display.getDefault().timerExec(1200, () -> {
				for (ILaunch launch : DebugPlugin.getDefault().getLaunchManager().getLaunches()) {
					if (!launch.isTerminated()) {
						// 仍有活动的启动配置，不进行透视图切换
						return;
					}
				}
				switchToCCPerspective();
			});
		});
	}

	private void switchToCCPerspective() {
		// 在UI线程中异步执行透视图切换
		Display.getDefault().asyncExec(() -> {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			// getActiveWorkbenchWindow can return null; the switch is then dropped, not retried.
			if (window == null) {
				return;
			}

			try {
				// 切换到C/C++透视图
				PlatformUI.getWorkbench().showPerspective("org.eclipse.cdt.ui.CPerspective", window);
			} catch (WorkbenchException e) {
				e.printStackTrace(System.out);
			}
		});
	}
}
