/*
 * Holds one watched expression for charting, filled from MI live variable results: debugger name,
 * type category, child count, validity and latest numeric value. setCreateInfo fills it on
 * creation, while setUpdateInfo and setOtherInfo refresh only value and validity; clear drops the
 * parsed state but keeps name, expression, format, address and size.
 */
package com.gs.live.view.chart;

import com.gs.live.view.command.out.MILiveChangeVar;
import com.gs.live.view.command.out.MILiveListVar;
import com.gs.live.view.command.out.MILiveVar;
import com.gs.live.view.expression.MemoryFormatEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.cdt.dsf.debug.service.IExpressions.IExpressionDMData.BasicType;
import org.eclipse.cdt.dsf.gdb.GDBTypeParser;
import org.eclipse.cdt.dsf.gdb.GDBTypeParser.GDBType;

public class ChartNode {
	/**
	 * One parser is shared by all nodes.
	 */
	private static GDBTypeParser fGDBTypeParser = new GDBTypeParser();
	
	public boolean isParsed = false;
	public String name="";
	public String type ="";
	public volatile Double value= null;
	public String fullExpression ="";
	public String format="";
	public String gdbName="";
	public String address = "";
	public String size="";
	public int childNum = 0;
	public BasicType fBasicType = BasicType.unknown;
	public boolean isValid = false;
	public List<ChartNode> children = Collections.synchronizedList(new ArrayList<ChartNode>());

	public ChartNode() {
		
	}
	/**
	 * On an error result only the value and the invalid flag are set. childNum must be assigned
	 * before setType, because setType uses it to choose composite over basic.
	 */
	public void setCreateInfo(MILiveVar liveVar) {
		if(liveVar !=null) {

			isParsed = true;
			setValue(liveVar.getValue());
			if(liveVar.isERROR()) {
				isValid = false;
			}else {
				isValid = true;
				childNum = liveVar.getNumChild();
				gdbName = liveVar.getVarName();
				setType(liveVar.getType());
				setValue(liveVar.getValue());
			}
			
		}
	}
	public void clear() {
		isParsed = false;
		type ="";
		value= null;
		gdbName="";
		childNum = 0;
		fBasicType = BasicType.unknown;
		isValid = false;
		children.clear();
	}
	/**
	 * A null string, or one that parses to null, leaves the previous value in place, so a failed
	 * read keeps the last good point.
	 */
	public void setValue(String value) {
		Double tmpV =  parseDouble(value);
		if(value!=null && tmpV!=null) {
			if(!tmpV.equals(this.value)) {
				this.value = tmpV;
			}
		}
	}


	
	public void setUpdateInfo(MILiveChangeVar liveVar) {
		if(liveVar !=null) {
			setValue(liveVar.getValue());
			if(liveVar.isERROR()) {
				isValid = false;
			}else {
				isValid = true;
				
			}
			
		}
	}
	
	public void setOtherInfo(MILiveListVar liveVar) {
		if(liveVar!=null) {
			setValue(liveVar.getValue());
			if(liveVar.isERROR()) {
				isValid = false;
			}else {
				isValid = true;
				
			}
		}
		
	}
	private Double parseDouble(String value) {
		return MemoryFormatEngine.parseDouble(value);
	}
	
	/**
	 * Pointers and references map to pointer; other non-array, non-function types become composite
	 * when childNum is above zero, else basic. If parsing returns null, fBasicType is left as it
	 * was.
	 */
	private void setType(String type) {
		this.type= type;
		
		GDBType fGdbType = fGDBTypeParser.parse(type);
		if (fGdbType != null) {
			switch (fGdbType.getType()) {
			case GDBTypeParser.POINTER:
			case GDBTypeParser.REFERENCE:
				fBasicType = BasicType.pointer;
				break;
			case GDBTypeParser.ARRAY:
				fBasicType = BasicType.array;
				break;
			case GDBTypeParser.FUNCTION:
				fBasicType = BasicType.function;
				break;
			default :
				if (childNum >0) {
					fBasicType = BasicType.composite;
				}else {
					fBasicType = BasicType.basic;
				}
			
			}
			
		}
	
	}
	
}
