/*
 * Describes one remote call as a method name with optional parameters, serialized as
 * {"method":..., "params":...} when sent. The three empty hooks are where subclasses receive the
 * outcome from CommandSender.
 */
package com.oblavex.gamesdk_lib;

import org.json.JSONObject;

public class Command {
	private String method = null;
	private JSONObject params = null;
	
	public Command( String m ){
		method = m;
	}
	
	public Command( String m, JSONObject p ){
		method = m;
		params = p;
	}
	public void setMethod( String m ){
		method = m;
	}
	public void setParams( JSONObject p ){
		params = p;
	}
	
	public String getMethod(){
		return method;
	}
	public JSONObject getParams(){
		return params;
	}
	/**
	 * Returns null only if building the JSON throws; "params" is left out when none are set.
	 */
	public JSONObject toJSONObject(){
		try{
			JSONObject obj = new JSONObject();

			// 必須項目
			obj.put("method", method);
			
			// オプション項目
			if( params != null ){
				obj.put("params",params);
			}
			
			return obj;
			
		}catch( Exception e ){
		}
		return null;
	}

	public void onSucceeded( JSONObject result ){
	}
	public void onFailedOnServer( String errorCode, JSONObject result ){
	}
	public void onFailedOnCommunication( CommandSender.ResultCode resultCode ){
	}
}
