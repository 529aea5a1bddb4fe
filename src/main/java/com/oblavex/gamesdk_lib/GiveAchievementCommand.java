/*
 * Sends a list of achieved achievement IDs to the server as a JSON array under one parameter key.
 * The ID array is kept so that on success AchievementController.onPostSuccess receives exactly the
 * IDs that were sent, before the listener hears SUCCEEDED. Authentication failures, other server
 * errors and communication errors become listener result codes, and the controller is not notified
 * on those paths.
 */
package com.oblavex.gamesdk_lib;

import com.oblavex.gamesdk.ResultListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * サーバーに通信を行い、アチーブメントの達成を送信するコマンド。
 * 正常完了時は、AchievementControllerに送信成功を通知してから、
 * メンバ変数のResultListenerのonFinishProcessを呼び出す。
 *
 */
public class GiveAchievementCommand extends Command {

	private ResultListener mResultListener;
	private AchievementController mAchievementController;
	/**
	 * Must be non-null, since the constructor reads its length; an empty array sends an empty
	 * list.
	 */
	private int[] achievementIds;

	/**
	 * コンストラクタ。
	 * @param achievementController アチーブメントの管理クラス
	 * @param aid 達成したアチーブメントのIDの配列
	 * @param listener 結果を受け取るリスナー
	 */
	public GiveAchievementCommand(AchievementController achievementController, int[] aid, ResultListener listener) {
		super("GiveAchievement");
		mAchievementController = achievementController;
		mResultListener = listener;
		achievementIds = aid;


		JSONObject paramObj = new JSONObject();
		JSONArray achievementIdListArray = new JSONArray();
		try {

			for(int i = 0; i < aid.length; i++){
				achievementIdListArray.put(aid[i]);
			}

			paramObj.put("achievementIdList", achievementIdListArray);
		} catch (JSONException e) {
			// このcatchブロックが実行されることはないが、もしこのcatchブロックが実行された場合、
			// なんらかの不正なので例外スローしておく
			throw new RuntimeException(e);
		}
		setParams(paramObj);
	}

	@Override
	public void onSucceeded(JSONObject jsonObj) {
		// The response body is not inspected; any success reply counts as every sent ID being
		// accepted.
		mAchievementController.onPostSuccess(achievementIds);

		// Listenerに結果を返す
		if(mResultListener != null){
			mResultListener.onFinishProcess(ResultListener.Result.SUCCEEDED);
		}
	}

	/**
	 * サーバーにてエラーが発生した際に、呼び出される。
	 */
	@Override
	public void onFailedOnServer(String errorCode, JSONObject jsonObj) {
		// errorCode must be non-null because equals is called on it.
		if(errorCode.equals("UserAuthFailed")){
			// ユーザ認証に失敗した場合

			// Listenerに結果を返す
			if(mResultListener != null){
				mResultListener.onFinishProcess(ResultListener.Result.AUTHENTICATION_ERROR);
			}
		}else{
			// Listenerに結果を返す
			if(mResultListener != null){
				mResultListener.onFinishProcess(ResultListener.Result.OTHER);
			}
		}


	}

	/**
	 * 通信が失敗した際に、呼び出される。
	 */
	@Override
	public void onFailedOnCommunication(CommandSender.ResultCode resultCode) {
		if(resultCode == CommandSender.ResultCode.NETWORK_ERROR){
			if(mResultListener != null){
				mResultListener.onFinishProcess(ResultListener.Result.NETWORK_ERROR);
			}
		}else if(resultCode == CommandSender.ResultCode.DATA_ERROR){
			if(mResultListener != null){
				mResultListener.onFinishProcess(ResultListener.Result.OTHER);
			}
		}
	}


}
