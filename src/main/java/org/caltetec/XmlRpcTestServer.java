/*
 * Runs a blocking XML-RPC test server on port 8888 on the IntentService worker thread. It accepts
 * one connection at a time, reads the request through XmlRpcConnection, dispatches on the method
 * name and replies on the same socket. The loop has no normal exit, so an IOException or
 * XmlPullParserException ends the handler after its stack trace is printed.
 */
package org.caltetec;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;
import org.caltetec.android.XmlRpcConnection;
import org.caltetec.android.XmlRpcRequest;

/** 
 * Server Example 
 * Just a test
 */ 
public class XmlRpcTestServer extends IntentService
{
	public XmlRpcTestServer()
	{
		super("XMLRPCServerTest");
	}
    /** 
     * Server Example 
     */  
    @SuppressWarnings("unchecked") 
	public void onHandleIntent(Intent intent)
    { 
        try
        {
        	@SuppressWarnings("resource")
        	ServerSocket srv = new ServerSocket(8888);
        	XmlRpcConnection s = new XmlRpcConnection();
        	while(true)
        	{
        		Socket sock = srv.accept();
        		XmlRpcRequest req = s.readRequest(sock);
        		String name = req.getMethodName();
        		if("add".equals(name))
        		{
        			ArrayList<Object> params = req.getParams();
        			// add sums the first two params only when both are Integers and ignores any
        			// extras; for example, [2, 3, "x"] returns 5, and any other params get a null
        			// response.
        			if(params != null && params.size() >= 2
        					&& params.get(0) instanceof Integer
        					&& params.get(1) instanceof Integer)
        			{
        				int result = (Integer)params.get(0)+(Integer)params.get(1);
        				s.respond(sock, result);
        			}
        			else
        			{
        				s.respond(sock, null);
        			}
        		}
        		else if("test".equals(name))
        		{
        			// test returns a fixed three-element array that mixes a string, an int and a
        			// boolean.
        			Object[] result = {"String", 1, false};
        			s.respond(sock, result);
        		}
        		else
        		{
        			// Unknown method names also get a null response rather than an error.
        			s.respond(sock, null);
        		}
        		
        	}
        }
        catch(IOException e)
        {
        	e.printStackTrace();
        }
        catch(XmlPullParserException e)
        {
        	e.printStackTrace();
        }
    } 
}
