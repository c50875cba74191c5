/*
 * Holds one item of a -live-var-create-list reply, read from the tuple's string fields.
 */
package com.gs.live.view.command.out;

import java.util.Map;

import org.eclipse.cdt.dsf.mi.service.command.output.MITuple;

/**
 * One variable object of a create reply: {name,exp,numchild,value,type,thread-id}, where
 * thread-id "all" marks a variable bound to no thread (a global); or {exp,value,error="1"}.
 */
public class MILiveVar {
	/**
	 * Public and not final: CreateOrDeleteExpression overwrites it with the requested expression,
	 * matched by position, after the reply arrives.
	 */
	public String exp;
	private final String name;
	private final String value;
	private final String type;
	private final String threadId;
	private final int numChild;
	private final boolean isError;

	MILiveVar(MITuple tuple) {
		Map<String, String> f = LiveVarTuples.fields(tuple);
		exp = f.getOrDefault("exp", "");
		name = f.getOrDefault("name", "");
		value = f.getOrDefault("value", "");
		type = f.getOrDefault("type", "");
		threadId = f.getOrDefault("thread-id", "");
		// A missing numchild, as in an error item, counts as 0; a non-numeric one throws
		// NumberFormatException out of the constructor and so out of the reply's parse.
		numChild = Integer.parseInt(f.getOrDefault("numchild", "0"));
		isError = LiveVarTuples.isError(f);
	}

	public String getExp() {
		return exp;
	}

	public String getVarName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getType() {
		return type;
	}

	public String getThreadId() {
		return threadId;
	}

	public int getNumChild() {
		return numChild;
	}

	public boolean isERROR() {
		return isError;
	}
}
