package org.caltetec.android;

import java.util.ArrayList;

/**
 * XmlRpcRequest under its obfuscated name: a() is the method name, b() the params.
 */
public class c extends XmlRpcRequest {
    public c(String methodName, ArrayList<Object> params) {
        super(methodName, params);
    }

    public String a() {
        return getMethodName();
    }

    public ArrayList<Object> b() {
        return getParams();
    }
}
