package com.renvevex.libballyhooj.comm;

import com.renvevex.libballyhooj.exceptions.ExceptionMarshaller;

import org.caltetec.android.XMLRPCFault;
import org.caltetec.android.XmlRpcSerializer;

import java.io.IOException;

import timber.log.Timber;

/**
 * The XML-RPC body of a Ballyhoo message.
 */
public class BallyhooSerializer {

    public String serialize(String method, Object[] params) throws IOException {
        return XmlRpcSerializer.methodCall(method, params);
    }

    public String serialize_response(Object body) throws IOException {
        return XmlRpcSerializer.methodResponse(body);
    }

    /**
     * @return the parsed call (org.caltetec.android.XmlRpcRequest), a BallyhooException for a
     *     fault, the value of a response, or null when the text is not XML-RPC
     */
    public Object deserialize(String xml) {
        try {
            Object value = XmlRpcSerializer.parse(xml);
            if (value instanceof XMLRPCFault) {
                XMLRPCFault fault = (XMLRPCFault) value;
                return ExceptionMarshaller.load(fault.getFaultCode(), fault.getMessage());
            }
            return value;
        } catch (Exception e) {
            Timber.e(e, "invalid xmlrpc");
            return null;
        }
    }
}
