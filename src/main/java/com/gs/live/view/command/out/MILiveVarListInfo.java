/*
 * Turns a finished MI result record into an array of MILiveListVar entries. The constructor reads
 * every result named "varlist" and hands its value to the two parseChangeList overloads. The list
 * overload walks its elements and recurses into nested lists, so tuples at any depth are found.
 * Each tuple becomes one entry, in the order it is met. If the command was not done, or the result
 * record is missing, the array is empty rather than null.
 */
package com.gs.live.view.command.out;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIList;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResult;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResultRecord;
import org.eclipse.cdt.dsf.mi.service.command.output.MITuple;
import org.eclipse.cdt.dsf.mi.service.command.output.MIValue;

public class MILiveVarListInfo   extends MIInfo {

	MILiveListVar[] varList;
	public MILiveVarListInfo(MIOutput record) {
		super(record);
		List<MILiveListVar> aList=new ArrayList<>();
		// A result that is not done skips parsing entirely and leaves aList empty, so varList
		// still ends up as a zero-length array.
		if (isDone()) {
			MIOutput out = getMIOutput();
			MIResultRecord rr = out.getMIResultRecord();
			if (rr == null) {
				// Assigning before the early return keeps getVarList from returning null when the
				// output has no result record.
				varList=aList.toArray(new MILiveListVar[aList.size()]);
				return;
			}
			MIResult[] results = rr.getMIResults();
			for (int i = 0; i < results.length; i++) {
				String var = results[i].getVariable();
				// Results with any other name are ignored, and a "varlist" value that is neither a
				// tuple nor a list adds nothing.
				if (var.equals("varlist") ) {
					MIValue value = results[i].getMIValue();
					if (value instanceof MITuple) {
						parseChangeList((MITuple) value,aList);
					} else if (value instanceof MIList) {
						parseChangeList((MIList) value,aList);
					} 	
				}
			}
		}
		varList=aList.toArray(new MILiveListVar[aList.size()]);
	}

	public MILiveListVar[] getVarList() {
		return varList;
	}
	/**
	 * Recursion lets a list of lists be flattened. For example, [[{..},{..}],{..}] yields three
	 * entries in left-to-right order, and values that are neither tuple nor list are skipped.
	 */
	protected void parseChangeList(MIList miList,List<MILiveListVar> aList) {
		MIValue[] values = miList.getMIValues();
		for (int i = 0; i < values.length; i++) {
			if (values[i] instanceof MITuple) {
				parseChangeList((MITuple) values[i],aList);
			} else if (values[i] instanceof MIList) {
				parseChangeList((MIList) values[i],aList);
			} 
		}
	}
	/**
	 * Each tuple is passed whole to MILiveListVar, which does the field parsing. No dedup is done,
	 * so repeated tuples give repeated entries.
	 */
	protected void parseChangeList(MITuple tuple,List<MILiveListVar> aList) {
		MILiveListVar change = new MILiveListVar(tuple);
		aList.add(change);
	}

}
