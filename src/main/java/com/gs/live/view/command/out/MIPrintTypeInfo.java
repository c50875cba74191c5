/*
 * Collects the console stream text of a finished MI command into one string. Console stream
 * records are joined in arrival order and other out-of-band records are ignored. If the command
 * did not complete as done, the stored text stays null.
 */
package com.gs.live.view.command.out;

import org.eclipse.cdt.dsf.mi.service.command.output.MIConsoleStreamOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOOBRecord;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MIStreamRecord;

public class MIPrintTypeInfo extends MIInfo{
	String fValue="";
	private String fFullOutput;
	public MIPrintTypeInfo(MIOutput record) {
		super(record);
		if (isDone()) {
			MIOutput out = getMIOutput();
			MIOOBRecord[] records = out.getMIOOBRecords();
			StringBuilder builder = new StringBuilder();
			for (MIOOBRecord rec : records) {
				// Only console stream records are kept. Target and log stream records, and other
				// out-of-band records, are left out of the result.
				if (rec instanceof MIConsoleStreamOutput) {
					MIStreamRecord o = (MIStreamRecord) rec;
					builder.append(o.getString());
				}
			}
			fFullOutput = builder.toString();
		}
	}
	
	 
	/**
	 * Returns the joined console text built in the constructor. It is null when the command was
	 * not done, and an empty string when it was done but printed nothing.
	 */
	public String getValue() {
		return fFullOutput;
	}
	

}
