package org.caltetec.android;

import java.util.ArrayList;

/**
 * A parsed XML-RPC methodCall: the method's name and its params in order.
 */
public class XmlRpcRequest {
    private final String methodName;
    private final ArrayList<Object> params;

    public XmlRpcRequest(String methodName, ArrayList<Object> params) {
        this.methodName = methodName;
        this.params = params;
    }

    public String getMethodName() {
        return methodName;
    }

    public ArrayList<Object> getParams() {
        return params;
    }
}
