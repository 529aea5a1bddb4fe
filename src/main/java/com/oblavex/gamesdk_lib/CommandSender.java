/*
 * Batches commands into one HTTP POST and hands each reply back to its command. sendCommands puts
 * each queued command's JSON into a "Commands" array on top of the base object that subclasses
 * supply, and posts it on a background AsyncTask. onPostExecute then walks the same list in order
 * and calls each command's success, server-failure or communication-failure hook, pairing the i-th
 * command with the i-th element of the reply's "Results" array.
 */
package com.oblavex.gamesdk_lib;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * コマンド送信を行うクラス。
 * 
 * 複数のコマンド送信をまとめるためのクラス。
 * コマンドを登録して送信する。
 * 
 */
public class CommandSender {
	
	public enum ResultCode{
		SUCCCEEDED,
		NETWORK_ERROR,
		DATA_ERROR
	}
	public interface CommandCallback{
		void onReturnFromMethod(CommandSender.ResultCode resultCode,JSONObject jsonObject);
	}

	/** エントリポイントを持つ。 */
	private String mEntryPoint;
	/** 送信待ちのコマンドリスト */
	private LinkedList<Command> mListCommands = new LinkedList<Command>();

	
	public CommandSender(String ep){
		mEntryPoint = ep;
	}
	
	/**
	 * エントリポイントを設定する。
	 * @param ep JSON HTTPアクセスのためのエントリポイント
	 */
	public void setEntryPoint( String ep ){
		mEntryPoint = ep;
	}
	
	/**
	 * とりま、派生クラスにおいてオーバーライドする用
	 * @return 基本情報
	 */
	protected JSONObject getBaseJSONObject(){
		
		// The base class sends no common fields; subclasses add them by overriding.
		return new JSONObject();
	}
	
	/**
	 * コマンドを送信待ちリストに登録する。
	 * @param command
	 */
	public void addCommand( Command command ){
		mListCommands.add(command);
	}
	/**
	 * 送信待ちリストにあるコマンドを指定されたエントリポイントへ送信する。
	 */
	public void sendCommands(){
        JSONArray jsonCommands = new JSONArray();
		for( Command cmd: mListCommands){
			jsonCommands.put( cmd.toJSONObject() );
		}
		JSONObject obj = getBaseJSONObject();
		try {
			obj.put("Commands", jsonCommands);
		} catch (JSONException e) {
			// If the base object rejects the "Commands" entry, nothing is sent and no command is
			// called back.
			return;
		}
		// The request runs off the main thread; the commands' hooks run later in onPostExecute, on
		// the main thread.
		new CommunicationTask().execute( obj.toString() );
	}
	
	protected HttpClient getHttpClient(){
		return new DefaultHttpClient();
	}
	
	/** 送信タスク */
	private class CommunicationTask extends AsyncTask<String,Void,JSONObject> {

		@Override
		protected JSONObject doInBackground(String... jsonSources) {
			
			String jsonSource = jsonSources[0];
			
			// A new client is made for each request, and its connection manager is shut down in
			// the finally block below.
			HttpClient client = getHttpClient();
			HttpPost post = new HttpPost( mEntryPoint );
			StringEntity input;
			HttpResponse response;
			try {
				// The body is sent as UTF-8 text and declared as JSON in the header below.
				input = new StringEntity(jsonSource,"UTF-8");
				post.setEntity(input);

				// httpHeaderを設定
				post.setHeader("Content-Type","application/json; charset=UTF-8");

				response = client.execute( post );

				// A status other than 200 or any other exception falls through and returns an
				// empty object; a failed connection returns null.
				if( response.getStatusLine().getStatusCode() == HttpStatus.SC_OK ){
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					HttpEntity resEntity = response.getEntity();
					if (resEntity != null) {
						resEntity.writeTo(bos);
					}
					byte[] resArray = bos.toByteArray();
					String resJsonSource = new String(resArray,"UTF-8");
					// A body that is not valid JSON throws JSONException, which the generic catch
					// absorbs, so the caller gets an empty object.
					return new JSONObject( resJsonSource );
				}
			}catch( IOException e ){
				return null;
			}catch( Exception e ){
			}finally{
				// 接続を解放する
				if( client != null ){
					try{
						ClientConnectionManager connectionManager = client.getConnectionManager();
						if( connectionManager != null ){
							connectionManager.shutdown();
						}
					}catch( Exception e ){
					}
				}
			}

			// 失敗時は空のオブジェクトを返す
			return new JSONObject();
		}

		@Override
		protected void onPostExecute(JSONObject resultObject) {

			// リザルトを追い出す
			JSONArray jsonArrayResults = null;
			// doInBackground returns null when the connection failed (NETWORK_ERROR); a reply
			// without "Results" is a DATA_ERROR.
			if( resultObject != null ){
				try{
					jsonArrayResults = resultObject.getJSONArray("Results");
				}catch(JSONException e){
				}
			}
			
			// Index into Results, advanced once per command whether or not its result was read.
			int i = 0;
			
			for( Command cmd: mListCommands){
				
				if( resultObject == null ){
					// 通信エラー
					cmd.onFailedOnCommunication(ResultCode.NETWORK_ERROR);
				}else if( jsonArrayResults == null ){
					cmd.onFailedOnCommunication(ResultCode.DATA_ERROR);
				}else{
					try{
						// If Results holds fewer entries than there are commands, the extra
						// commands get DATA_ERROR through the catch below; extra results are
						// ignored.
						JSONObject result = jsonArrayResults.getJSONObject(i);
						String errorCode = result.getString("result");
						// Only the exact string "OK" counts as success; any other value is passed
						// on as the server's error code along with the whole result object.
						if( errorCode.equals("OK") ){
							cmd.onSucceeded(result);
						}else{
							// サーバ側の処理が失敗している場合
							cmd.onFailedOnServer(errorCode,result);
						}
					}catch( JSONException e ){
						cmd.onFailedOnCommunication(ResultCode.DATA_ERROR );
					}
				}
				i++;
			}
			
		}
		
	}
	
}
