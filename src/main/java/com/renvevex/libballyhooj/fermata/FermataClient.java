/*
 * An HTTP client for a token-info endpoint that hands back results as Deferred objects.
 * getInstance creates one shared instance lazily, but the public constructor also allows separate
 * ones. host and apiKey start as empty strings, so they must be set before building requests.
 * getUserPermissions builds a GET request and passes it to an HttpCommand built around a cached
 * thread pool. It then attaches parsePermissions as the success step and a logging errback as the
 * failure step.
 */
package com.renvevex.libballyhooj.fermata;

import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.deferred.Errback;
import com.renvevex.libballyhooj.deferred.HttpCommand;
import com.renvevex.libballyhooj.exceptions.BallyhooException;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class FermataClient
{
	private static FermataClient instance;
	private ExecutorService executor = Executors.newCachedThreadPool();
	public String apiKey = "";
	public static final int DEFAULT_TIMEOUT_MS = 30000; // 30 Seconds = 30,000 ms
	public String host = "";
	public HttpCommand httpCommand = new HttpCommand( executor );

	public static synchronized FermataClient getInstance()
	{
		if ( instance == null )
		{
			instance = new FermataClient();
		}
		
		return instance;
	}
	
	public FermataClient()
	{
	
	}
	
	/**
	 * Logs the error under label, and also the code when it is a BallyhooException, then returns
	 * the error unchanged.
	 */
	public Errback createErrback(final String label)
	{
		return error ->
		{
			Timber.e(error, label);
			if((error instanceof BallyhooException))
			{
				BallyhooException ball = (BallyhooException)error;
				Timber.e("error code: %s", ball.getErrorCode());
			}
			return error;
		};
	}
	
	/**
	 * Expects a body shaped like {"permissions":{"user":[...]}} and returns the user entries as
	 * strings. A null body becomes an empty object, so the permissions lookup then throws
	 * JSONException.
	 */
	private static Object parsePermissions( final HttpResponse response ) throws Exception
	{
		final ArrayList<String> output = new ArrayList<>();
		
		final JSONObject body = response.getBodyAsJson();
		final JSONObject permissions = body.getJSONObject( "permissions" );
		final JSONArray user = permissions.getJSONArray( "user" );
		
		for ( int i = 0; i < user.length(); i++ )
		{
			output.add( user.getString( i ) );
		}
		
		return output;
	}
	
	public void setApiKey( final String apiKey )
	{
		this.apiKey = apiKey;
	}
	
	public void setHost( final String host )
	{
		this.host = host;
	}
	
	public Deferred getUserPermissions(final String token)
	{
		final String path = "/api/v1/token/info";
		final String uri = host + path;
		final String method = "GET";
		final HttpRequest request = new HttpRequest( uri, apiKey, method );
		// The token travels as a request parameter, not as a header.
		request.getParams().put( "token", token );
		final Deferred def = httpCommand.build( request, DEFAULT_TIMEOUT_MS );
		
		def.addBlocks( FermataClient::parsePermissions, createErrback( "Error getUserPermissions." ) );
		
		return def;
	}
}
