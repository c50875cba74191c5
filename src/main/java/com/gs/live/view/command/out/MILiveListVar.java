/*
 * Holds one item of a list or format reply, filled from the tuple's string fields by
 * LiveVarTuples.
 */
package com.gs.live.view.command.out;

import java.util.Map;

import org.eclipse.cdt.dsf.mi.service.command.output.MITuple;

/**
 * One variable of a list or format reply: {name,exp,type[,value]}, or {name,value,error="1"} with
 * the error text as value.
 */
public class MILiveListVar {
	private final String name;
	private final String exp;
	private final String type;
	private final String value;
	private final boolean isError;

	MILiveListVar(MITuple tuple) {
		// Absent fields read as an empty string, so every getter but isERROR returns non-null; an
		// error item thus has an empty exp and type.
		Map<String, String> f = LiveVarTuples.fields(tuple);
		name = f.getOrDefault("name", "");
		exp = f.getOrDefault("exp", "");
		type = f.getOrDefault("type", "");
		value = f.getOrDefault("value", "");
		isError = LiveVarTuples.isError(f);
	}

	public String getVarName() {
		return name;
	}

	public String getExp() {
		return exp;
	}

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public boolean isERROR() {
		return isError;
	}
}
