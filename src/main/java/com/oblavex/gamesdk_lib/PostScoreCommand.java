/*
 * Sends the ranking's current local score, in its JSON form, to the server together with the
 * ranking ID and score ID. On success, the score returned by the server replaces the local one
 * through setServerScore, which also marks it sent, and the sending lock on the Ranking is
 * released. Every failure path releases that lock first. An authentication failure then clears all
 * data through the OblavexController and prompts sign-up without calling the listener.
 */
package com.oblavex.gamesdk_lib;

import com.oblavex.gamesdk.RankingSettings;
import com.oblavex.gamesdk.ResultListener;
import com.oblavex.gamesdk.ScoreFloat;
import com.oblavex.gamesdk.ScoreLong;
import com.oblavex.gamesdk.ScoreTime;

import org.json.JSONException;
import org.json.JSONObject;

public class PostScoreCommand extends Command {


	public PostScoreCommand(RankingController rc, Ranking ranking, ResultListener listener){
		super("PostScore");
		mRankingController = rc;
		mRanking = ranking;
		mResultListener = listener;

		JSONObject paramObj = new JSONObject();
		try {
			paramObj.put("rankingId", ranking.getRankingId());
			// getScore must return a non-null score here, otherwise building the parameters throws
			// before the command exists.
			paramObj.put("score", ranking.getScore().getJSONObject());
			paramObj.put("scoreId", ranking.getScoreId());
		} catch (JSONException e) {
			// このcatchブロックが実行されることはないが、もしこのcatchブロックが実行された場合、
			// なんらかの不正なので例外スローしておく
			throw new RuntimeException(e);
		}
		setParams(paramObj);
	}

	private RankingController mRankingController;
	private Ranking mRanking;
	private ResultListener mResultListener;

	@Override
	public void onSucceeded(JSONObject jsonObj) {
		try {
			String scoreStr;
			long scoreLong;
			RankingSettings.ScoreType st = mRanking.getRankingSettings().getScoreType();
			// The returned score is parsed as a string for FLOAT and as a long for LONG and TIME,
			// matching the ranking's score type.
			if(st == RankingSettings.ScoreType.FLOAT){
				scoreStr = jsonObj.getString("score");
				mRanking.setServerScore(new ScoreFloat(scoreStr));

			}else{
				scoreLong = jsonObj.getLong("score");
				if(st == RankingSettings.ScoreType.LONG)mRanking.setServerScore(new ScoreLong(scoreLong));
				else if(st == RankingSettings.ScoreType.TIME)mRanking.setServerScore(new ScoreTime(scoreLong));


			}
			// 成功時にスコア送信のロックはfalseにする
			mRanking.setScoreIsSending(false);

			// Listenerに結果を返す
			if(mResultListener != null){
				mResultListener.onFinishProcess(ResultListener.Result.SUCCEEDED);
			}
		} catch (JSONException e) {
			// A malformed success reply is rethrown as an unchecked exception instead of being
			// reported to the listener.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onFailedOnServer(String errorCode, JSONObject jsonObj) {
		// スコア送信に失敗した場合なので、スコア送信中のロックを解除
		mRanking.setScoreIsSending(false);

		if(errorCode.equals("UserAuthFailed")){
			// ユーザ認証に失敗した場合

			// 一旦キャッシュをクリア
			OblavexController controller = mRankingController.getOblavexController();
			controller.clearAllData();

			// 再度サインアップを促す
			controller.inductSignUp();
		}else{
			// Listenerに結果を返す
			if(mResultListener != null){
				mResultListener.onFinishProcess(ResultListener.Result.OTHER);
			}
		}


	}

	@Override
	public void onFailedOnCommunication(CommandSender.ResultCode resultCode) {
		// スコア送信に失敗した場合なので、スコア送信中のロックを解除
		mRanking.setScoreIsSending(false);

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
