/*
 * Refreshes the tokens held in the shared AuthenticationModel through the auth API. Calls are
 * serialized on sharedLock, so requests that failed with the same access token refresh it only
 * once: later callers see the token has changed and return true without contacting the server. A
 * failed or empty refresh clears both tokens.
 */
package com.garvavo.data.repository;

import android.util.Log;

import com.garvavo.data.model.AuthenticationModel;
import com.garvavo.data.remote.AuthService;
import com.garvavo.data.remote.api.AuthenticationApi;

import java.io.IOException;

import retrofit2.Response;

@Deprecated
public class AuthenticationRepository
{
	/**
	 * volatile lets the unlocked first null check in getInstance see a fully built instance.
	 */
	private static volatile AuthenticationRepository instance;
	/**
	 * A separate instance used only as a monitor for refreshTokens; it is not the instance
	 * getInstance returns.
	 */
	public static final Object sharedLock = new AuthenticationRepository();
	
	// Constructor (private to prevent public instantiation).
	private AuthenticationRepository()
	{
	}
	
	public static AuthenticationRepository getInstance()
	{
		if( instance == null )
		{
			synchronized( AuthenticationRepository.class )
			{
				if( instance == null )
				{
					instance = new AuthenticationRepository();
				}
			}
		}
		
		return instance;
	}
	
	/**
	 * originalAccessToken is the token the failed request sent, and it must not be null because
	 * equals is called on it.
	 */
	public boolean refreshTokens( String originalAccessToken )
	{
		synchronized( sharedLock )
		{
			AuthenticationModel authenticationModel = AuthenticationModel.getInstance();
			Log.d( "MyGarvaVo", "*** Refresh Unauthorized Tokens ***" );
			
			// Without both tokens there is nothing to refresh, and the tokens are left untouched.
			if( !authenticationModel.hasRefreshToken() || !authenticationModel.hasAccessToken() )
			{
				return false;
			}
			else if( !originalAccessToken.equals( authenticationModel.getAccessToken() ) )
			{
				Log.d( "MyGarvaVo", "*** Tokens Already Refreshed By Another Request ***" );
				return true;
			}
			
			AuthenticationApi authenticationApi = AuthService.INSTANCE.createService( AuthenticationApi.class );
			try
			{
				// execute runs synchronously while the lock is held, so other callers wait for
				// this network call.
				Response<AuthenticationModel> refreshTokensResponse = authenticationApi.refreshTokens( authenticationModel ).execute();
				AuthenticationModel refreshedTokens = refreshTokensResponse.body();
				if( refreshedTokens != null && refreshedTokens.hasAccessToken() )
				{
					authenticationModel.setAccessToken( refreshedTokens.getAccessToken() );
					// The refresh token is replaced with whatever came back, even null.
					authenticationModel.setRefreshToken( refreshedTokens.getRefreshToken() );
					return true;
				}
			}
			catch( IOException e )
			{
				e.printStackTrace();
			}
			
			// Reached on an IOException, an empty body from an unsuccessful response, or a
			// response with no access token.
			resetTokens();
			return false;
		}
	}
	
	/**
	 * Clears both tokens without taking sharedLock.
	 */
	public void resetTokens()
	{
		AuthenticationModel authenticationModel = AuthenticationModel.getInstance();
		
		// Reset the tokens.
		authenticationModel.setAccessToken( null );
		authenticationModel.setRefreshToken( null );
	}
}
