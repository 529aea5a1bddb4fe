/*
 * Extends CommandSender so every request body starts with the API version, API key, developer id,
 * app id and app version, plus the user id and terminal id when a user is given.
 */
package com.oblavex.gamesdk_lib;

import com.oblavex.gamesdk.User;

import org.json.JSONException;
import org.json.JSONObject;

public class BasicCommandSender extends CommandSender{
	
	private User mCurrentUser;
	private String apiKey;
	private String developerId;
	private int appId;
	private int appVersion;
	
	public BasicCommandSender( String entryPoint, String apiKey, String developerId, int appId, int appVersion, User currentUser ){
		super(entryPoint);
		
		this.apiKey = apiKey;
		this.developerId = developerId;
		this.appId = appId;
		this.appVersion = appVersion;
		mCurrentUser = currentUser;
		
	}
	
	@Override
	protected JSONObject getBaseJSONObject(){
		JSONObject obj = new JSONObject();
		try {
			obj.put("APIVersion", _Constants.API_VERSION);
			obj.put("APIKey", apiKey);
			obj.put("DeveloperID", developerId );
			obj.put("AppID", appId);
			obj.put("AppVersion", appVersion);
			// Without a user the request carries only the app fields.
			if( mCurrentUser != null ){
				obj.put("UserID", mCurrentUser.getUserId() );
				obj.put("TerminalID", mCurrentUser.getTerminalId() );
			}
		} catch (JSONException e) {
		}
		return obj;
	}
	
	
}
