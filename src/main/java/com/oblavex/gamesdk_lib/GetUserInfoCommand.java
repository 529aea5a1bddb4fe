/*
 * Fetches the signed-in user's name and property map from the server and builds a fresh User that
 * keeps the current user's ID and terminal ID. Every outcome is reported to
 * AuthenticationManager.onCommandFinished, with the new User on success and null otherwise.
 */
package com.oblavex.gamesdk_lib;

import com.oblavex.gamesdk.User;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * サーバーに通信を行い、ユーザ情報を取得するコマンド。
 * 完了時は、メンバ変数のmAuthenticationManagerのonCommandFinishedを呼び出す。
 * 正常完了時は、第2引数として、ユーザ情報が格納されたUserオブジェクトを渡す。
 *
 */
public class GetUserInfoCommand extends Command {

	private AuthenticationManager mAuthenticationManager;
	/**
	 * Source of the user ID and terminal ID copied into the rebuilt User; this code does not
	 * change the object itself.
	 */
	private User mCurrentUser;

	public GetUserInfoCommand(AuthenticationManager am, User user) {
		super("GetUserInfo");
		mAuthenticationManager = am;
		mCurrentUser = user;
		setParams(new JSONObject());
	}

	/**
	 * A JSON error, such as a missing "name" or "properties", is a data error.
	 */
	@Override
	public void onSucceeded(JSONObject jsonObj) {
		try {
			String newName = jsonObj.getString("name");
			JSONObject propertyObj = jsonObj.getJSONObject("properties");
			User newUser = new User(mCurrentUser.getUserId(), newName, mCurrentUser.getTerminalId());
			Iterator<String> iterator = propertyObj.keys();
			// Each key of the properties object becomes a string property on the new User; an
			// empty object leaves the new User with none.
			while(iterator.hasNext()){
				String key = iterator.next();
				newUser.setProperty(key, propertyObj.getString(key));
			}
			mAuthenticationManager.onCommandFinished(AuthenticationManager.CommandResult.SUCCEEDED, newUser);
		} catch (JSONException e) {
			onFailedOnCommunication(CommandSender.ResultCode.DATA_ERROR);
		}

	}

	@Override
	public void onFailedOnServer(String errorCode, JSONObject jsonObj) {
		if(errorCode.equals("UserAuthFailed")){
			mAuthenticationManager.onCommandFinished(AuthenticationManager.CommandResult.AUTHENTICATION_ERROR, null);
		}else{
			mAuthenticationManager.onCommandFinished(AuthenticationManager.CommandResult.OTHER, null);
		}

	}

	@Override
	public void onFailedOnCommunication(CommandSender.ResultCode resultCode) {
		if(resultCode == CommandSender.ResultCode.NETWORK_ERROR){
			mAuthenticationManager.onCommandFinished(AuthenticationManager.CommandResult.NETWORK_ERROR, null);
		}else if(resultCode == CommandSender.ResultCode.DATA_ERROR){
			// Unlike the other commands here, data errors keep their own DATA_ERROR result rather
			// than being folded into OTHER.
			mAuthenticationManager.onCommandFinished(AuthenticationManager.CommandResult.DATA_ERROR, null);
		}
	}

}
