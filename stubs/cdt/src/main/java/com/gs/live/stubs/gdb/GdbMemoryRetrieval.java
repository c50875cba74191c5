// Stands in for CDT DSF's memory block retrieval: the memory of a gdb session for the Memory view,
// which finds it through the launch (or its gdb process) selected in the Debug view.
package com.gs.live.stubs.gdb;

import java.math.BigInteger;

import org.eclipse.cdt.dsf.debug.model.DsfMemoryBlock;
import org.eclipse.cdt.dsf.mi.service.IMICommandControl;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataEvaluateExpressionInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IMemoryBlockExtension;
import org.eclipse.debug.core.model.IMemoryBlockRetrieval;
import org.eclipse.debug.core.model.IMemoryBlockRetrievalExtension;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.embedcdt.debug.gdbjtag.core.memory.PeripheralMemoryBlockExtension;

public class GdbMemoryRetrieval implements IMemoryBlockRetrievalExtension {
	private final IMICommandControl fControl;

	public GdbMemoryRetrieval(IMICommandControl control) {
		fControl = control;
	}

	/** Gives the launch, or the process of a launch, the retrieval of its session. */
	public static class Factory implements IAdapterFactory {
		@Override
		public <T> T getAdapter(Object adaptable, Class<T> adapterType) {
			ILaunch launch = adaptable instanceof IProcess ? ((IProcess) adaptable).getLaunch() : (ILaunch) adaptable;
			for (DsfSession session : DsfSession.getActiveSessions()) {
				if (session.getModelAdapter(ILaunch.class) == launch)
					return adapterType.cast(session.getModelAdapter(IMemoryBlockRetrieval.class));
			}
			return null;
		}

		@Override
		public Class<?>[] getAdapterList() {
			return new Class<?>[] { IMemoryBlockRetrieval.class };
		}
	}

	public IMICommandControl getControl() {
		return fControl;
	}

	ILaunch getLaunch() {
		return (ILaunch) fControl.getSession().getModelAdapter(ILaunch.class);
	}

	@Override
	public boolean supportsStorageRetrieval() {
		return true;
	}

	/** The memory from the address gdb gives the expression on. */
	@Override
	public IMemoryBlockExtension getExtendedMemoryBlock(String expression, Object context) throws DebugException {
		String value = GdbMemory.execute(fControl, new MICommand<MIDataEvaluateExpressionInfo>(fControl.getContext(),
				"-data-evaluate-expression", new String[] { "(unsigned long long)(" + expression + ")" }) {
			@Override
			public MIDataEvaluateExpressionInfo getResult(MIOutput output) {
				return new MIDataEvaluateExpressionInfo(output);
			}
		}).getValue();
		return new DsfMemoryBlock(this, expression, new BigInteger(value));
	}

	/** A fixed range read as a whole, as a peripheral's registers are. */
	@Override
	public IMemoryBlock getMemoryBlock(long startAddress, long length) {
		return new PeripheralMemoryBlockExtension(this, BigInteger.valueOf(startAddress), (int) length);
	}
}
