/*
 * Holds one HTTP request. The url, method and API key are fixed at construction. The getters
 * return the header and parameter maps themselves, so callers fill them in place, as FermataClient
 * does with the token parameter.
 */
package com.renvevex.libballyhooj.fermata;

import java.util.HashMap;

public class HttpRequest
{
	public static final String METHOD_GET = "GET";
	public static final String METHOD_POST = "POST";
	
	private HashMap< String, String > headers = new HashMap<>();
	private final String url, method, apiKey;
	private HashMap< String, String > params = new HashMap<>();
	
	public HttpRequest( String url, String apiKey, String method )
	{
		this.url = url;
		this.method = method;
		this.apiKey = apiKey;
	}
	
	public String getApiKey() {
		return apiKey;
	}
	
	public HashMap< String, String > getHeaders()
	{
		return headers;
	}
	
	public String getUrl()
	{
		return url;
	}
	
	public String getMethod() {
		return method;
	}
	
	public HashMap< String, String > getParams() {
		return params;
	}
}
