package org.caltetec.android;

/**
 * An XML-RPC fault: what a fault response is written from, and what the parser reads one into.
 */
public class XMLRPCFault extends Exception {
    private final int faultCode;

    public XMLRPCFault(String faultString, int faultCode) {
        super(faultString);
        this.faultCode = faultCode;
    }

    public int getFaultCode() {
        return faultCode;
    }
}
