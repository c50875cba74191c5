/*
 * Turns a live command's reply into an array of item objects: read walks the done record's varlist
 * results, flattens nested lists, and hands each tuple to a constructor the caller supplies, which
 * uses fields and isError to pull out its string fields.
 */
package com.gs.live.view.command.out;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.IntFunction;

import org.eclipse.cdt.dsf.mi.service.command.output.MIConst;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIList;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResult;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResultRecord;
import org.eclipse.cdt.dsf.mi.service.command.output.MITuple;
import org.eclipse.cdt.dsf.mi.service.command.output.MIValue;

/**
 * Reads the items of a live reply, ^done,varlist=[{...},{...}], in order. An item in error on its
 * own carries error="1" and the error text as its value.
 */
final class LiveVarTuples {

	static <T> T[] read(MIInfo info, Function<MITuple, T> item, IntFunction<T[]> array) {
		List<T> aList = new ArrayList<>();
		// Only a done reply is read; an error reply or any other result class yields an empty
		// array, not null.
		MIResultRecord rr = info.isDone() ? info.getMIOutput().getMIResultRecord() : null;
		if (rr != null) {
			for (MIResult result : rr.getMIResults()) {
				// Other results are ignored; several varlist results would be concatenated in
				// reply order.
				if (result.getVariable().equals("varlist")) {
					add(result.getMIValue(), item, aList);
				}
			}
		}
		return aList.toArray(array.apply(aList.size()));
	}

	private static <T> void add(MIValue value, Function<MITuple, T> item, List<T> aList) {
		// Lists are walked recursively, so [{a},[{b}]] yields a then b; bare constants are
		// skipped.
		if (value instanceof MITuple) {
			aList.add(item.apply((MITuple) value));
		} else if (value instanceof MIList) {
			for (MIValue v : ((MIList) value).getMIValues()) {
				add(v, item, aList);
			}
		}
	}

	/** The item's fields that hold a string, by name. */
	static Map<String, String> fields(MITuple tuple) {
		Map<String, String> map = new HashMap<>();
		for (MIResult result : tuple.getMIResults()) {
			// Nested tuples and lists are left out, and a repeated field name keeps its last
			// value.
			if (result.getMIValue() instanceof MIConst) {
				map.put(result.getVariable(), ((MIConst) result.getMIValue()).getString());
			}
		}
		return map;
	}

	static boolean isError(Map<String, String> fields) {
		return "1".equals(fields.get("error"));
	}
}
