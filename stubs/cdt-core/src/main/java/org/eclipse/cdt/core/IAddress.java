// Stand-in for CDT core's org.eclipse.cdt.core.IAddress (the members this product calls).
package org.eclipse.cdt.core;

/** A target memory address. */
public interface IAddress {

	/** "0x" and every digit of the address width, leading zeros included. */
	String toHexAddressString();
}
