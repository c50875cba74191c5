package com.gs.live.view.command.out;

import java.util.Map;

import org.eclipse.cdt.dsf.mi.service.command.output.MITuple;

/**
 * One expression of an evaluation reply: {exp,value}, or {exp,value,error="1"} with the error
 * text as value.
 */
public class MILiveDataVar {
	private final String exp;
	private final String value;
	private final boolean isError;

	MILiveDataVar(MITuple tuple) {
		Map<String, String> f = LiveVarTuples.fields(tuple);
		exp = f.getOrDefault("exp", "");
		value = f.getOrDefault("value", "");
		isError = LiveVarTuples.isError(f);
	}

	public String getExp() {
		return exp;
	}

	public String getValue() {
		return value;
	}

	public boolean isERROR() {
		return isError;
	}
}
