/*
 * Sends one HTTPS request with a bearer token and an optional JSON body and returns the body text,
 * or "" when there is none to read. The HTTP status is stored in a static field that the is*
 * methods read after the call. That field is shared by every instance while makeRequest locks only
 * its own instance, so the query methods report the latest request made through any instance.
 * Failures return "" and record 401 or 408.
 */
package com.garvavo.data.remote;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class RestWebService
{
	/**
	 * Static: one value for all instances, overwritten by each request.
	 */
	private static int responseCode;
	
	private int getResponseCode()
	{
		return responseCode;
	}
	
	public boolean isUserError()
	{
		return responseCode == 400;
	}
	
	public boolean isSuccessful()
	{
		return responseCode == 200 || responseCode == 204;
	}
	
	/**
	 * Only 200 or 204 can satisfy this, so asking for 201 always gives false.
	 */
	public boolean isSuccessful( int desiredResponseCode )
	{
		return this.isSuccessful() && this.getResponseCode() == desiredResponseCode;
	}
	
	public boolean isUnauthorized()
	{
		return responseCode == 401;
	}
	
	public synchronized String makeRequest( String uri, String method, String accessToken, JSONObject jsonBody ) throws Exception
	{
		return makeRequest( uri, method, accessToken, jsonBody, 20 );
	}
	
	public synchronized String makeRequest( String uri, String method, String accessToken, JSONObject jsonBody, int timeoutInSeconds ) throws Exception
	{
		Log.d( "MyGarvaVo", new StringBuilder().append( "*** Make Web Service Request: " ).append( uri ).append( "; Method: " ).append( method ).append( " ***" ).toString() );
		
		// URL of the service
		URL serviceURL = new URL( uri );
		
		HttpsURLConnection connection = (HttpsURLConnection) serviceURL.openConnection();
		// The timeout never drops below 20 seconds: 5 becomes 20000 ms and 30 becomes 30000 ms,
		// used for both connecting and reading.
		timeoutInSeconds = Math.max( timeoutInSeconds, 20 ) * 1000;
		connection.setConnectTimeout( timeoutInSeconds );
		connection.setReadTimeout( timeoutInSeconds );
		connection.setRequestMethod( method );
		
		connection.setRequestProperty( "Authorization", new StringBuilder().append( "Bearer " ).append( accessToken ).toString() );
		
		// Sending the POST body connects, so its failures are handled like those of the response.
		InputStream inputStream = null;
		try
		{
			// Only POST sends a body; other methods ignore jsonBody, and a POST with a null body
			// sends none.
			if( method.equalsIgnoreCase( "POST" ) )
			{
				connection.setDoOutput( true );
				
				if( jsonBody != null )
				{
					connection.setRequestProperty( "Accept", "application/json" );
					connection.setRequestProperty( "Content-Type", "application/json" );
					
					// Send the POST message.
					OutputStreamWriter wr = new OutputStreamWriter( connection.getOutputStream() );
					wr.write( jsonBody.toString() );
					wr.flush();
				}
			}
			
			// getResponseCode sends the request if it has not gone out yet and waits for the
			// status line.
			RestWebService.responseCode = connection.getResponseCode();
			Log.d( "MyGarvaVo", new StringBuilder().append( "*** Web Service Response Code: " ).append( RestWebService.responseCode ).append( " ***" ).toString() );
			
			// Bodies are read only for 200, 400 and 500. For 204 or any other code the status is
			// still recorded but "" is returned, so isSuccessful can be true with an empty result.
			if( RestWebService.responseCode == 200 || RestWebService.responseCode == 400 || RestWebService.responseCode == 500 )
			{
				inputStream = ( RestWebService.responseCode == 200 ) ? connection.getInputStream() : connection.getErrorStream();
				
				// An error response without a body has no error stream.
				if( inputStream == null ) return "";
				
				BufferedReader in = new BufferedReader( new InputStreamReader( inputStream ) );
				
				StringBuilder sb = new StringBuilder();
				
				try
				{
					// Each line gets a trailing newline, so a non-empty result always ends with
					// "\n".
					for( String inputLine; ( inputLine = in.readLine() ) != null; sb.append( inputLine ).append( "\n" ) );
				}
				catch( IOException e )
				{
					// A body cut short fails the request instead of returning part of it.
					e.printStackTrace();
					throw e;
				}
				finally
				{
					try
					{
						inputStream.close();
					}
					catch( IOException e )
					{
						e.printStackTrace();
					}
				}
				
				Log.d( "MyGarvaVo", new StringBuilder().append( "*** Response: " ).append( sb.toString() ).append( " ***" ).toString() );
				return sb.toString();
			}
			else
			{
				return "";
			}
		}
		catch( Exception e )
		{
			// Log exception.
			e.printStackTrace();
			
			// Any failure is reported as 401 when the server said so, otherwise as 408 regardless
			// of the real cause. A connection that never got a response throws here again.
			try
			{
				// Asks the connection again for its status to tell a 401 apart from other
				// failures.
				if( connection.getResponseCode() == 401 )
					RestWebService.responseCode = 401; // Unauthorized.
				else
					RestWebService.responseCode = 408; // Request Timeout.
			}
			catch( IOException ioe )
			{
				RestWebService.responseCode = 408; // Request Timeout.
			}
			
			return "";
		}
		finally
		{
			try
			{
				if( inputStream != null )
				{
					inputStream.close();
				}
			}
			finally
			{
				// Runs on every return path, after the stream is closed.
				connection.disconnect();
			}
		}
	}
}
