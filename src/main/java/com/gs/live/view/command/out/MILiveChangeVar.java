package com.gs.live.view.command.out;

import java.util.Map;

import org.eclipse.cdt.dsf.mi.service.command.output.MITuple;

/**
 * One changed variable of an update reply: {name,value}; in error {name,error="1"}, with gdb's
 * error text as value when gdb gave one.
 */
public class MILiveChangeVar {
	private final String name;
	private final String value;
	private final boolean isError;

	MILiveChangeVar(MITuple tuple) {
		Map<String, String> f = LiveVarTuples.fields(tuple);
		name = f.getOrDefault("name", "");
		value = f.get("value");
		isError = LiveVarTuples.isError(f);
	}

	public String getVarName() {
		return name;
	}

	/** Null when the reply gives no value. */
	public String getValue() {
		return value;
	}

	public boolean isERROR() {
		return isError;
	}
}
