/*
 * Holds an immutable snapshot of one child variable's expression, type, name, error flag and
 * dynamic flag, copied from either an MILiveListVar or an MIVar. The MILiveListVar constructor
 * fixes isDynamic to false, and the MIVar constructor fixes isERROR to false.
 */
package com.gs.live.view.expression;

import com.gs.live.view.command.out.MILiveListVar;

import org.eclipse.cdt.dsf.mi.service.command.output.MIVar;

public class ChildExprInfo {
	private final String exp;
	private final String type;
	private final boolean isERROR;
	private final boolean isDynamic;
	private final String varName;

	public ChildExprInfo(MILiveListVar var) {
		this.exp = var.getExp();
		this.type = var.getType();
		this.isERROR = var.isERROR();
		this.isDynamic = false;
		this.varName = var.getVarName();
	}

	public ChildExprInfo(MIVar var) {
		this.exp = var.getExp();
		this.type = var.getType();
		this.isERROR = false;
		this.isDynamic = var.isDynamic();
		this.varName = var.getVarName();
	}

	public String getExp() {
		return exp;
	}

	public String getType() {
		return type;
	}

	public boolean isERROR() {
		return isERROR;
	}

	public boolean isDynamic() {
		return isDynamic;
	}

	public String getVarName() {
		return varName;
	}
}
