package com.gs.live.view.xychart;

import com.gs.live.view.command.out.MILiveVar;
import com.gs.live.view.expression.MemoryFormatEngine;

import java.util.List;

import org.eclipse.cdt.dsf.debug.service.IExpressions;
import org.eclipse.cdt.dsf.gdb.GDBTypeParser;

/**
 * One tracked variable: definition data from GDB create plus the latest values read by
 * XYChartFactory.
 */
public class XYChartNode {
	/**
	 * A single parser shared by every node.
	 */
	private static GDBTypeParser fGDBTypeParser = new GDBTypeParser();

	public String name; // display name of the trace
	public String fullExpression; // full expression of the variable
	/**
	 * Also the key used in the factory's node and provider maps.
	 */
	public String gdbName; // GDB variable name (e.g. "var3")
	public String type; // full GDB type string from create info
	public IExpressions.IExpressionDMData.BasicType fBasicType = IExpressions.IExpressionDMData.BasicType.unknown;
	public boolean isArray;
	public boolean isValid; // valid after create; false if create failed

	public String errorInfo;
	public Double value; // current scalar value (for non-array)
	public List<Double> valueList; // current array values (for array)

	// Memory-read metadata
	public String address; // 0x20000000
	public String size; // 4132
	public int elemCount; // number of elements in array
	public int dwarfEncoding; // DWARF encoding
	public String format = "natural"; // format name used when formatting memory bytes

	public XYChartNode() {
	}

	/** Copy constructor — clones definition-level data (name, type, address, size, etc.) */
	public XYChartNode(XYChartNode other) {
		this.name = other.name;
		this.fullExpression = other.fullExpression;
		this.gdbName = other.gdbName;
		this.type = other.type;
		this.fBasicType = other.fBasicType;
		this.isArray = other.isArray;
		this.isValid = other.isValid;
		this.address = other.address;
		this.size = other.size;
		this.elemCount = other.elemCount;
		this.dwarfEncoding = other.dwarfEncoding;
		this.format = other.format;
	}

	/** Populate from GDB create info. */
	public void setCreateInfo(MILiveVar info) {
		if (info == null) return;
		// On error, only isValid and errorInfo change; every other field keeps its old value.
		if (info.isERROR()) {
			isValid = false;
			errorInfo = info.getValue();
			return;
		}
		isValid = true;
		gdbName = info.getVarName();
		type = info.getType();
		// For arrays, the child count is used as the element count when reading memory.
		elemCount = info.getNumChild();
		// Also sets fBasicType and isArray from the parsed type.
		setType(info.getType());
		// address/size are not set here
		String v = info.getValue();
		if (v != null) {
			value = MemoryFormatEngine.parseDouble(v);
		}
	}

	/** Parse and store a scalar value. */
	public void setValue(String val) {
		if (val == null) return;
		this.value = MemoryFormatEngine.parseDouble(val);
	}

	/** Store the element values. */
	public void setValueList(List<Double> list) {
		// Stores the given list itself, not a copy.
		this.valueList = list;
	}

	/** Mark error. */
	public void setError(String error) {
		isValid = false;
		errorInfo = error;
	}

	private void setType(String type) {
		this.type = type;
		GDBTypeParser.GDBType fGdbType = fGDBTypeParser.parse(type);
		// If parsing yields nothing, fBasicType and isArray are left as they were. The pointer and
		// function cases also leave isArray unchanged.
		if (fGdbType != null) {
			switch (fGdbType.getType()) {
			case GDBTypeParser.POINTER:
			case GDBTypeParser.REFERENCE:
				fBasicType = IExpressions.IExpressionDMData.BasicType.pointer;
				break;
			case GDBTypeParser.ARRAY:
				fBasicType = IExpressions.IExpressionDMData.BasicType.array;
				isArray = true;
				break;
			case GDBTypeParser.FUNCTION:
				fBasicType = IExpressions.IExpressionDMData.BasicType.function;
				break;
			default:
				fBasicType = IExpressions.IExpressionDMData.BasicType.basic;
				isArray = false;
				break;
			}
		}
	}

	/** Clear mutable fields. */
	public void clear() {
		// elemCount, dwarfEncoding and format are not reset.
		name = null;
		fullExpression = null;
		gdbName = null;
		type = null;
		fBasicType = IExpressions.IExpressionDMData.BasicType.unknown;
		isArray = false;
		isValid = false;
		errorInfo = null;
		value = null;
		valueList = null;
		address = null;
		size = null;
	}

}
