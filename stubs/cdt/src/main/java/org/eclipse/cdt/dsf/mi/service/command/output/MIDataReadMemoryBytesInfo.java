// Stand-in for CDT DSF-GDB's org.eclipse.cdt.dsf.mi.service.command.output.MIDataReadMemoryBytesInfo (written from its callers).
package org.eclipse.cdt.dsf.mi.service.command.output;

import org.eclipse.debug.core.model.MemoryByte;

/**
 * The reply of -data-read-memory-bytes: memory=[{begin=,offset=,end=,contents="hex"},...], each
 * block placed at its offset from the requested start; bytes no block covers are not READABLE.
 */
public class MIDataReadMemoryBytesInfo extends MIInfo {
	private final MemoryByte[] fBlock;

	public MIDataReadMemoryBytesInfo(MIOutput output, int count) {
		super(output);
		MIValue memory = getResultValue("memory");
		if (!(memory instanceof MIList)) {
			fBlock = null;
			return;
		}
		fBlock = new MemoryByte[count];
		for (int i = 0; i < count; i++)
			fBlock[i] = new MemoryByte((byte) 0, (byte) 0);
		for (MIValue v : ((MIList) memory).getMIValues()) {
			MIResult[] block = ((MITuple) v).getMIResults();
			long offset = Long.decode(getString(block, "offset"));
			String hex = getString(block, "contents");
			for (int i = 0; i < hex.length() / 2; i++) {
				long at = offset + i;
				if (at >= 0 && at < count)
					fBlock[(int) at] = new MemoryByte((byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16),
							MemoryByte.READABLE);
			}
		}
	}

	/** The bytes read, count of them; null when the read failed. */
	public MemoryByte[] getMIMemoryBlock() {
		return fBlock;
	}
}
