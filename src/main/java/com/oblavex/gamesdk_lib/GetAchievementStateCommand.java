/*
 * Requests the achievement state with an empty parameter object and receives an array of
 * achievement IDs. It resolves each ID to an Achievement through AchievementController. The
 * resolved list is first written to the controller's cache and then handed to the listener, so a
 * listener that reads the cache sees the new state. Server and communication failures are mapped
 * to listener result codes. A malformed reply goes through the communication-failure path as a
 * data error.
 */
package com.oblavex.gamesdk_lib;

import com.oblavex.gamesdk.Achievement;
import com.oblavex.gamesdk.RequestAchievementListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * サーバーに通信を行い、アチーブメントの取得状況を取得するコマンド。
 * 正常完了時は、メンバ変数のRequestAchievementListenerのonFinishProcessを呼び出す。
 * この呼び出しでは、サーバーから取得したアチーブメントのリストを第2引数で渡す。
 * 呼び出し前に、このクラス内でアチーブメントの状態のキャッシュを書き換える。
 *
 */
public class GetAchievementStateCommand extends Command {

	/**
	 * May be null; every callback checks it before use, so the command still refreshes the cache
	 * when no listener is given.
	 */
	private RequestAchievementListener mRequestAchievementListener;
	private AchievementController mAchievementController;

	/**
	 * コンストラクタ。
	 * @param achievementController アチーブメントの管理クラス
	 * @param listener 結果を受け取るリスナー
	 */
	public GetAchievementStateCommand(AchievementController achievementController, RequestAchievementListener listener) {
		super("GetAchievementState");
		mAchievementController = achievementController;
		mRequestAchievementListener = listener;
		setParams(new JSONObject());
	}

	@Override
	public void onSucceeded(JSONObject jsonObj) {
		try {
			JSONArray state = jsonObj.getJSONArray("state");

			List<Achievement> achievementToResult = new ArrayList<Achievement>(20);

			int id;
			Achievement achievement;
			// The controller returns null for IDs it does not know, and those are dropped, so the
			// result can be shorter than the array; an empty array still replaces the cache with
			// an empty list.
			for(int i = 0; i < state.length(); i++){
				id = state.getInt(i);
				achievement = mAchievementController.getAchievement(id);
				if(achievement != null){
					achievementToResult.add(achievement);
				}
			}
			mAchievementController.setCache(achievementToResult);

			// Listenerに結果を返す
			if(mRequestAchievementListener != null){
				mRequestAchievementListener.onFinishProcess(
						RequestAchievementListener.Result.SUCCEEDED,
						achievementToResult);
			}


		} catch (JSONException e) {
			onFailedOnCommunication(CommandSender.ResultCode.DATA_ERROR);
		}
	}

	@Override
	public void onFailedOnServer(String errorCode, JSONObject jsonObj) {
		if(errorCode.equals("UserAuthFailed")){
			// ユーザ認証に失敗した場合

			// Listenerに結果を返す
			if(mRequestAchievementListener != null){
				mRequestAchievementListener.onFinishProcess(
						RequestAchievementListener.Result.AUTHENTICATION_ERROR, null);
			}
		}else{
			// Listenerに結果を返す
			if(mRequestAchievementListener != null){
				mRequestAchievementListener.onFinishProcess(
						RequestAchievementListener.Result.OTHER, null);
			}
		}



	}

	@Override
	public void onFailedOnCommunication(CommandSender.ResultCode resultCode) {
		// Only NETWORK_ERROR and DATA_ERROR are mapped; any other code leaves the listener
		// uncalled.
		if(resultCode == CommandSender.ResultCode.NETWORK_ERROR){
			if(mRequestAchievementListener != null){
				mRequestAchievementListener.onFinishProcess(
						RequestAchievementListener.Result.NETWORK_ERROR, null);
			}
		}else if(resultCode == CommandSender.ResultCode.DATA_ERROR){
			if(mRequestAchievementListener != null){
				mRequestAchievementListener.onFinishProcess(
						RequestAchievementListener.Result.OTHER, null);
			}
		}
	}


}
