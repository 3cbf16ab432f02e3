/*
 * Wraps a raw response body and decodes it as UTF-8, either as text or as a JSON object.
 */
package com.renvevex.libballyhooj.fermata;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpResponse
{
	public byte[] body;
	
	public HttpResponse( byte[] body )
	{
		this.body = body;
	}
	
	public byte[] getBody()
	{
		return body;
	}
	
	public String getBodyAsString() throws UnsupportedEncodingException
	{
		// Unlike getBodyAsJson, this has no null check, so a null body throws
		// NullPointerException.
		return new String( body, "UTF-8" );
	}
	
	public JSONObject getBodyAsJson() throws JSONException, UnsupportedEncodingException
	{
		if ( body != null )
		{
			String sBody = new String( body, "UTF-8" );
			
			// A body that is not a JSON object, such as a JSON array, makes this constructor throw
			// JSONException.
			return new JSONObject( sBody );
		}
		else
		{
			return new JSONObject();
		}
	}
}
