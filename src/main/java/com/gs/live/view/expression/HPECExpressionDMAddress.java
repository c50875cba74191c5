/*
 * Value object for an expression's address as the DSF expressions service reports it: an IAddress,
 * a size and a memory-space ID. It can be built from an IAddress, or from address text that is
 * parsed into a 32- or 64-bit CDT address by its string length. Equality compares all three fields
 * and handles null in each.
 */
package com.gs.live.view.expression;

import org.eclipse.cdt.core.IAddress;
import org.eclipse.cdt.dsf.debug.service.IExpressions;
import org.eclipse.cdt.utils.Addr32;
import org.eclipse.cdt.utils.Addr64;

public class HPECExpressionDMAddress implements IExpressions.IExpressionDMAddress {
    IAddress fAddr;
    int fSize;
    String fMemSpace;

    public HPECExpressionDMAddress(IAddress addr, int size) {
        this.fMemSpace = "";
        this.fAddr = addr;
        this.fSize = size;
    }

    public HPECExpressionDMAddress(String addrStr, int size) {
        this.fMemSpace = "";
        this.fSize = size;
        // "0x" plus up to 8 hex digits fits a 32-bit address
        if (addrStr.length() <= 10) {
            // For example, "0x20000000" has 10 characters and becomes Addr32, while "0x100000000"
            // has 11 and becomes Addr64. Every character counts, so leading zeros can push a small
            // value into Addr64.
            this.fAddr = new Addr32(addrStr);
        } else {
            this.fAddr = new Addr64(addrStr);
        }

    }

    public HPECExpressionDMAddress(String addrStr, int size, String memSpace) {
        this(addrStr, size);
        // memSpace replaces the empty default set by the chained constructor. It may be null, and
        // equals handles that case.
        this.fMemSpace = memSpace;
    }

    public IAddress getAddress() {
        return this.fAddr;
    }

    public int getSize() {
        return this.fSize;
    }

    public String getMemorySpaceID() {
        return this.fMemSpace;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof HPECExpressionDMAddress)) {
            return false;
        } else {
            HPECExpressionDMAddress otherAddr = (HPECExpressionDMAddress)other;
            boolean equalAddress = this.fAddr == null ? otherAddr.getAddress() == null : this.fAddr.equals(otherAddr.getAddress());
            boolean equalMemorySpace = this.fMemSpace == null ? otherAddr.getMemorySpaceID() == null : this.fMemSpace.equals(otherAddr.getMemorySpaceID());
            return this.fSize == otherAddr.getSize() && equalAddress && equalMemorySpace;
        }
    }

    @Override
    public int hashCode() {
        // The memory space is left out of the hash. This still agrees with equals, because equal
        // objects have equal address and size.
        return (this.fAddr == null ? 0 : this.fAddr.hashCode()) + this.fSize;
    }

    @Override
    public String toString() {
        // The memory space is not part of the text.
        return (this.fAddr == null ? "null" : "(" + this.fAddr.toHexAddressString()) + ", " + this.fSize + ")";
    }
}
