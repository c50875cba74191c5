// Stand-in for CDT DSF's org.eclipse.cdt.dsf.debug.service.IExpressions (the nested types the callers use).
package org.eclipse.cdt.dsf.debug.service;

public interface IExpressions {
	interface IExpressionDMData {
		enum BasicType {
			unknown, basic, pointer, array, composite, function
		}
	}

	/** The address and size of an expression's value. */
	interface IExpressionDMAddress {
	}
}
