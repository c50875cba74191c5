// Stand-in for CDT DSF-GDB's org.eclipse.cdt.dsf.mi.service.command.output.MIDataEvaluateExpressionInfo (written from its callers).
package org.eclipse.cdt.dsf.mi.service.command.output;

/** The reply of -data-evaluate-expression: value="...". */
public class MIDataEvaluateExpressionInfo extends MIInfo {
	public MIDataEvaluateExpressionInfo(MIOutput output) {
		super(output);
	}

	/** The value; for an ^error reply, gdb's message. */
	public String getValue() {
		MIValue value = getResultValue("value");
		return value instanceof MIConst ? ((MIConst) value).getString() : getErrorMsg();
	}
}
