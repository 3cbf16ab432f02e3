package org.caltetec.android;

/**
 * XMLRPCFault under its obfuscated name.
 */
public class h extends XMLRPCFault {
    public h(String faultString, int faultCode) {
        super(faultString, faultCode);
    }
}
