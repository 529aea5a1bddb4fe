/*
 * Fetches ranking entries for one ranking, term and collection type and turns each JSON element
 * into a RankingListElement holding a name, rank and score. The score is read as a string for
 * FLOAT rankings and as a long for LONG and TIME rankings, using the score type from the Ranking's
 * settings. The resulting list and the optional count of other users go to the listener. Nothing
 * is cached, unlike the per-user rank request, and failures give the listener a null list and a
 * count of 0.
 */
package com.oblavex.gamesdk_lib;

import com.oblavex.gamesdk.RankingListElement;
import com.oblavex.gamesdk.RankingSettings;
import com.oblavex.gamesdk.RequestRankingDataListener;
import com.oblavex.gamesdk.Score;
import com.oblavex.gamesdk.ScoreFloat;
import com.oblavex.gamesdk.ScoreLong;
import com.oblavex.gamesdk.ScoreTime;
import com.oblavex.gamesdk.Oblavex;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ランキングテーブルを取得するコマンド。
 * ※特定のスコアのユーザーの順位を取得するGetRankCommandとはまったく異なる処理となるので注意。
 *
 */
public class GetRankingTableCommand extends Command {


	/**
	 * Used only to read the score type while parsing; the constructor also reads its ranking ID
	 * for the request.
	 */
	private Ranking mRanking;
	private RequestRankingDataListener mRequestRankingDataListener;

	public GetRankingTableCommand(Ranking ranking, Oblavex.TermType tt,
			int ti, Oblavex.CollectionType collectionType, RequestRankingDataListener listener){
		super("GetRankingTable");
		mRanking = ranking;
		mRequestRankingDataListener = listener;

		// パラメータを設定する
		JSONObject paramObj = new JSONObject();
		try {
			paramObj.put("rankingId", ranking.getRankingId());
			paramObj.put("termType", tt.name());
			paramObj.put("termInfo", ti);
			paramObj.put("collectionType", collectionType.name());
		} catch (JSONException e) {
			// このcatchブロックが実行されることはないが、もしこのcatchブロックが実行された場合、
			// なんらかの不正なので例外スローしておく
			throw new RuntimeException(e);
		}
		setParams(paramObj);
	}

	/**
	 * A missing "ranking" array, or any element missing name, rank or score, is a data error.
	 */
	@Override
	public void onSucceeded(JSONObject jsonObj) {
		try {
			RankingSettings.ScoreType st = mRanking.getRankingSettings().getScoreType();
			JSONArray rankingArray = jsonObj.getJSONArray("ranking");

			int count = rankingArray.length();
			// The count is optional: if the key is missing or not an integer, the inner catch
			// keeps it at 0 instead of failing the whole response.
			int otherUserNum = 0;
			try{
				otherUserNum = jsonObj.getInt("otherUserNum");
			}catch(JSONException e){
				// 特に何もしない
			}


			// Sized to the array length, so an empty ranking array yields an empty list that is
			// still reported as SUCCEEDED.
			ArrayList<RankingListElement> returnList = new ArrayList<RankingListElement>(count);
			for(int i = 0; i < count; i++){
				JSONObject elementObj = rankingArray.getJSONObject(i);
				String name = elementObj.getString("name");
				int rank = elementObj.getInt("rank");
				String scoreStr;
				long scoreLong;
				Score score = null;
				if(st == RankingSettings.ScoreType.FLOAT){
					scoreStr = elementObj.getString("score");
					score = new ScoreFloat(scoreStr);

				}else{
					scoreLong = elementObj.getLong("score");
					if(st == RankingSettings.ScoreType.LONG)score = new ScoreLong(scoreLong);
					else if(st == RankingSettings.ScoreType.TIME)score = new ScoreTime(scoreLong);

				}
				// For a score type outside the three handled ones, the element is added with a
				// null score.
				returnList.add(new RankingListElement(name, rank, score));
			}

			if(mRequestRankingDataListener != null){
				mRequestRankingDataListener.onFinishProcess(
						RequestRankingDataListener.Result.SUCCEEDED,
						returnList,
						otherUserNum);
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
			if(mRequestRankingDataListener != null){
				mRequestRankingDataListener.onFinishProcess(
						RequestRankingDataListener.Result.AUTHENTICATION_ERROR, null, 0);
			}
		}else{
			// Listenerに結果を返す
			if(mRequestRankingDataListener != null){
				mRequestRankingDataListener.onFinishProcess(
						RequestRankingDataListener.Result.OTHER, null, 0);
			}
		}

	}

	@Override
	public void onFailedOnCommunication(CommandSender.ResultCode resultCode) {
		// Only network and data errors notify the listener; any other code produces no callback.
		if(resultCode == CommandSender.ResultCode.NETWORK_ERROR){
			if(mRequestRankingDataListener != null){
				mRequestRankingDataListener.onFinishProcess(
						RequestRankingDataListener.Result.NETWORK_ERROR, null, 0);
			}
		}else if(resultCode == CommandSender.ResultCode.DATA_ERROR){
			if(mRequestRankingDataListener != null){
				mRequestRankingDataListener.onFinishProcess(
						RequestRankingDataListener.Result.OTHER, null, 0);
			}
		}
	}

}
