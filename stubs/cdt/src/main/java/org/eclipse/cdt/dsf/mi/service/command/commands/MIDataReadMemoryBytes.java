// Stand-in for CDT DSF-GDB's org.eclipse.cdt.dsf.mi.service.command.commands.MIDataReadMemoryBytes (written from its callers).
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataReadMemoryBytesInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

/** -data-read-memory-bytes -o offset address count */
public class MIDataReadMemoryBytes extends MICommand<MIDataReadMemoryBytesInfo> {
	private final int fCount;

	public MIDataReadMemoryBytes(IDMContext ctx, String address, long offset, int count) {
		super(ctx, "-data-read-memory-bytes", new String[] { "-o", Long.toString(offset), address, Integer.toString(count) });
		fCount = count;
	}

	@Override
	public MIDataReadMemoryBytesInfo getResult(MIOutput output) {
		return new MIDataReadMemoryBytesInfo(output, fCount);
	}
}
