/*
 * Asks the server for the current user's rank in one ranking, selected by ranking ID, term type,
 * term info and collection type; the enum names are sent as strings. On success the score is
 * parsed according to the ranking's score type and stored on the Ranking as the server score. It
 * is also cached with the rank under the same term and collection keys the request used. The
 * listener then receives the rank and score, while failures report rank 0 and a null score.
 */
package com.oblavex.gamesdk_lib;

import com.oblavex.gamesdk.RankingSettings;
import com.oblavex.gamesdk.RequestRankListener;
import com.oblavex.gamesdk.Score;
import com.oblavex.gamesdk.ScoreFloat;
import com.oblavex.gamesdk.ScoreLong;
import com.oblavex.gamesdk.ScoreTime;
import com.oblavex.gamesdk.Oblavex;

import org.json.JSONException;
import org.json.JSONObject;

public class GetRankCommand extends Command {


	private Ranking mRanking;
	/**
	 * Kept only to key the rank cache on success; the same values are already in the request
	 * parameters.
	 */
	private Oblavex.TermType termType;
	private int termInfo;
	private Oblavex.CollectionType collectionType;
	private RequestRankListener mRequestRankListener;


	public GetRankCommand(Ranking ranking, Oblavex.TermType tt, int ti, Oblavex.CollectionType ct, RequestRankListener listener){
		super("GetRank");
		mRanking = ranking;
		termType = tt;
		termInfo = ti;
		collectionType = ct;
		mRequestRankListener = listener;

		JSONObject paramObj = new JSONObject();
		try {
			paramObj.put("rankingId", ranking.getRankingId());
			paramObj.put("termType", tt.name());
			paramObj.put("termInfo", ti);
			paramObj.put("collectionType", ct.name());
		} catch (JSONException e) {
			// このcatchブロックが実行されることはないが、もしこのcatchブロックが実行された場合、
			// なんらかの不正なので例外スローしておく
			throw new RuntimeException(e);
		}
		setParams(paramObj);
	}

	@Override
	public void onSucceeded(JSONObject jsonObj) {
		try {
			int rank = jsonObj.getInt("rank");
			Score score = null;
			// A rank of 0 or below skips score parsing and caching, and the listener gets that
			// rank with a null score; for example, rank 0 gives SUCCEEDED, 0, null.
			if(rank > 0){
				String scoreStr;
				long scoreLong;
				RankingSettings.ScoreType st = mRanking.getRankingSettings().getScoreType();
				if(st == RankingSettings.ScoreType.FLOAT){
					scoreStr = jsonObj.getString("score");
					score = new ScoreFloat(scoreStr);

				}else{
					scoreLong = jsonObj.getLong("score");
					if(st == RankingSettings.ScoreType.LONG)score = new ScoreLong(scoreLong);
					else if(st == RankingSettings.ScoreType.TIME)score = new ScoreTime(scoreLong);


				}
				// Reached when the score type is none of FLOAT, LONG or TIME; the method then
				// returns with no cache update and no listener call.
				if(score == null)return;
				mRanking.setServerScore(score);
				mRanking.cacheRank(termType, termInfo, collectionType, rank, score);
			}

			if(mRequestRankListener != null){
				mRequestRankListener.onFinishProcess(
						RequestRankListener.Result.SUCCEEDED,
						rank,
						score);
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
			if(mRequestRankListener != null){
				mRequestRankListener.onFinishProcess(
						RequestRankListener.Result.AUTHENTICATION_ERROR, 0, null);
			}
		}else{
			// Listenerに結果を返す
			if(mRequestRankListener != null){
				mRequestRankListener.onFinishProcess(
						RequestRankListener.Result.OTHER, 0, null);
			}
		}


	}

	@Override
	public void onFailedOnCommunication(CommandSender.ResultCode resultCode) {
		if(resultCode == CommandSender.ResultCode.NETWORK_ERROR){
			if(mRequestRankListener != null){
				mRequestRankListener.onFinishProcess(
						RequestRankListener.Result.NETWORK_ERROR, 0, null);
			}
		}else if(resultCode == CommandSender.ResultCode.DATA_ERROR){
			if(mRequestRankListener != null){
				mRequestRankListener.onFinishProcess(
						RequestRankListener.Result.OTHER, 0, null);
			}
		}
	}


}
