/*
 * Loads ranking definitions from a JSON asset into a map keyed by ranking id, and turns app calls
 * into server commands sent through BasicCommandSender. Sending a score first stores it in the
 * Ranking. With no current user it then starts sign-up and keeps the listener aside; otherwise it
 * posts the score. sendAllScoresNotSentYet posts every unsent score that is not already in flight
 * and gives the kept listener to the last command. Ranking-table and rank requests wrap the
 * caller's listener, so an authentication error clears all data and restarts sign-up instead of
 * reaching the caller. clearAll empties both cache tables and rebuilds the map.
 */
package com.oblavex.gamesdk_lib;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;

import com.oblavex.gamesdk.RankingActivity;
import com.oblavex.gamesdk.RankingListElement;
import com.oblavex.gamesdk.RankingSettings;
import com.oblavex.gamesdk.RankingSettings.ScoreType;
import com.oblavex.gamesdk.RankingSettings.SortType;
import com.oblavex.gamesdk.RankingSettings.UpdateType;
import com.oblavex.gamesdk.RequestRankListener;
import com.oblavex.gamesdk.RequestRankingDataListener;
import com.oblavex.gamesdk.ResultListener;
import com.oblavex.gamesdk.Score;
import com.oblavex.gamesdk.ScoreFloat;
import com.oblavex.gamesdk.ScoreLong;
import com.oblavex.gamesdk.ScoreTime;
import com.oblavex.gamesdk.User;
import com.oblavex.gamesdk.Oblavex.CollectionType;
import com.oblavex.gamesdk.Oblavex.TermType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankingController {
	protected Context mContext;
	protected OblavexController mOblavexController;
	
	static final boolean DEBUG_FLG = false;
	static final String LOG_TAG = "RankingController";
	
	/**
	 * Keyed by each settings entry's "id". A later entry with the same id replaces the earlier
	 * one.
	 */
	protected SparseArray<Ranking> mHashMapRanking = new SparseArray<Ranking>();
	
	/**
	 * Set when a send is deferred for sign-up. It is cleared by a later direct send, by
	 * sendAllScoresNotSentYet and by clearAll.
	 */
	private ResultListener mResultListenerPending = null;	// listener kept until the user has signed up

	/**
	 * Constructor
	 * 
	 * @param context Context
	 * @param oblavexController OblavexController
	 */
	public RankingController(Context context, OblavexController oblavexController) {
		mContext = context;
		mOblavexController = oblavexController;
		
		restoreRankingFromSettingsFile();
	}
	

	/** Returns the OblavexController given to the constructor. */
	public OblavexController getOblavexController() {
		return mOblavexController;
	}
	
	// loads the ranking settings from the assets
	protected void restoreRankingFromSettingsFile() {
		// IO and JSON errors are swallowed. Rankings parsed before the failure stay in the map and
		// the rest are skipped; a missing asset leaves the map empty, and then every id-based call
		// returns without doing anything.
		try {
			if (mContext == null) return;

			InputStream is = mContext.getAssets().open(_Constants.RANKING_SETTINGS_FILE);
			// The buffer is sized from available() and filled by a single read call.
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
	
			// Decoded with the platform default charset.
			String jsonText = new String(buffer);
			JSONObject baseObj = new JSONObject(jsonText);
			JSONArray rankingSettingsArray = baseObj.getJSONArray("RankingSettings");
	
			for (int i = 0; i < rankingSettingsArray.length(); i++) {
				JSONObject rankingSettingsObj = rankingSettingsArray.getJSONObject(i);		
				
				int id = rankingSettingsObj.getInt("id");

				String name = rankingSettingsObj.getString("name");

				String scoreTypeStr = rankingSettingsObj.getString("ScoreType");
				int afterDecimalPoint = rankingSettingsObj.getInt("AfterDecimalPoint");

				String sortTypeStr = rankingSettingsObj.getString("SortType");

				String updateTypeStr = rankingSettingsObj.getString("UpdateType");
				
				// valueOf throws IllegalArgumentException for an unknown name. Neither catch
				// clause handles it, so it propagates out of the caller.
				RankingSettings settings =	new RankingSettings(
						name,
						ScoreType.valueOf(scoreTypeStr),
						afterDecimalPoint,
						SortType.valueOf(sortTypeStr),
						UpdateType.valueOf(updateTypeStr));
				final Ranking ranking = new Ranking(mContext, id, settings);
				mHashMapRanking.put(id, ranking);
			}
		} catch (IOException e) {
		} catch (JSONException e) {
		}
	}
	
	/**
	 * Sends a score for the given ranking.
	 */	
	public void sendScore(int rankingId, long newScore, ResultListener listener) {
		// For an unknown id the method returns, and the listener is never called.
		Ranking ranking = mHashMapRanking.get(rankingId);
		if (ranking == null) return;
		
		ScoreType scoreType = ranking.getRankingSettings().getScoreType();
		// A long is used only by LONG and TIME rankings. For a FLOAT ranking nothing happens and
		// the listener is not called.
		if (scoreType == ScoreType.LONG) {
			sendScore(ranking, new ScoreLong(newScore), listener);
		} else if (scoreType == ScoreType.TIME) {
			sendScore(ranking, new ScoreTime(newScore), listener);
		}
	}

	/**
	 * Sends a score for the given ranking.
	 */	
	public void sendScore(int rankingId, float newScore, ResultListener listener) {
		Ranking ranking = mHashMapRanking.get(rankingId);
		if (ranking == null) return;
		
		// A float is used only by FLOAT rankings, and the other types are ignored in silence.
		if (ranking.getRankingSettings().getScoreType() == ScoreType.FLOAT) {
			sendScore(ranking, new ScoreFloat(newScore), listener);
		}
	}
	
	private void sendScore(Ranking ranking, Score newScore, ResultListener listener) {
		// The score is handed to the Ranking first, so it is kept even when sending must wait for
		// sign-up.
		ranking.updateScore(newScore);
		
		// Send now (if not sent yet)
		if (mOblavexController.getCurrentUser() == null) {
			Log.d(LOG_TAG, "sendScore: User has not set. Induct Sign-Up.");
			
			// cannot send until the user has signed up
			
			mResultListenerPending = listener;
			// The kept listener is passed on by sendAllScoresNotSentYet once a user exists.
			mOblavexController.inductSignUp();
			return;
		}
		// A direct send drops any listener kept from an earlier deferred call, so that listener is
		// never called.
		mResultListenerPending = null;
		
		// When there is nothing unsent, the listener still gets SUCCEEDED. It is posted through a
		// Handler bound to the calling thread's Looper, so it runs after this method returns, and
		// the caller must be on a thread that has a Looper.
		if (ranking.isScoreSent()) {
			Log.d(LOG_TAG, "sendScore: score has sent.");
			if (listener != null) {
				Handler handler = new Handler();
				handler.post(new Runnable() {
					public void run() {
						listener.onFinishProcess(ResultListener.Result.SUCCEEDED);
					}
				});
			}
			return;
		}
		
		// Marked as in flight before the command is queued, so sendAllScoresNotSentYet skips this
		// ranking meanwhile.
		ranking.setScoreIsSending(true);
		PostScoreCommand command = new PostScoreCommand(this, ranking, listener);
		
		// Each call builds its own sender from the controller's connection values and the current
		// user.
		BasicCommandSender sender = new BasicCommandSender(
				mOblavexController.getCommandEntryPoint(),
				mOblavexController.getApiKey(),
				mOblavexController.getDeveloperId(),
				mOblavexController.getAppId(),
				mOblavexController.getAppVersion(),
				mOblavexController.getCurrentUser());
		
		sender.addCommand(command);
		sender.sendCommands();
		
		Log.d(LOG_TAG, "sendScore: Sending score to server.");
	}
	
	
	
	public void sendAllScoresNotSentYet() {
		// Without a user it returns early, and any kept listener stays kept.
		if (mOblavexController.getCurrentUser() == null) {
			Log.d(LOG_TAG, "sendAllScoresNotSentYet: User has not set.");
			
			// cannot send until the user has signed up
			return;
		}
		
		Log.d(LOG_TAG, "sendAllScoresNotSentYet");
		
		BasicCommandSender sender = new BasicCommandSender(
			mOblavexController.getCommandEntryPoint(),
			mOblavexController.getApiKey(),
			mOblavexController.getDeveloperId(),
			mOblavexController.getAppId(),
			mOblavexController.getAppVersion(),
			mOblavexController.getCurrentUser());
		
		// Rankings are collected first and then queued, all in one sender. The 10 is only an
		// initial capacity.
		List<Ranking> listSending = new ArrayList<Ranking>(10);
		
		int size = mHashMapRanking.size();
		for (int i=0; i<size; i++) {
			final Ranking ranking = mHashMapRanking.valueAt(i);
			// Skips rankings that have nothing unsent and rankings whose score is already in
			// flight.
			if (ranking.isScoreSent() == false
					&& ranking.isScoreSending() == false) {
				listSending.add(ranking);
			}
		}
		int sendingNum = listSending.size();
		for (int i=0; i<sendingNum; i++) {
			final Ranking ranking = listSending.get(i);
			
			ranking.setScoreIsSending(true);
			// the pending listener is attached to the last command only
			PostScoreCommand command = new PostScoreCommand(
					this,
					ranking,
					(i == sendingNum-1) ? mResultListenerPending : null);
			sender.addCommand(command);
			
			Log.d(LOG_TAG, "sendAllScoresNotSentYet: Sending a postScore command. i=" + i);
		}
		// Cleared before sending, so a later call cannot attach the same listener again.
		mResultListenerPending = null;
		sender.sendCommands();
	}

	
	
	/**
	 * Requests the ranking table from the server.
	 * @param rankingId
	 * @param termType
	 * @param termInfo
	 * @param collType
	 * @param listener
	 */
	public void requestRankingData(int rankingId, final TermType termType, final int termInfo, final CollectionType collType, final RequestRankingDataListener listener) {
		Ranking ranking = mHashMapRanking.get(rankingId);
		if (ranking == null) return;
		
		// wrap the listener to handle authentication errors
		RequestRankingDataListener wrappedListener = new RequestRankingDataListener() {
			@Override
			public void onFinishProcess(Result result, List<RankingListElement> list, int numElements) {
				// On an authentication error the caller's listener is not called. Local data is
				// cleared first, then sign-up is started.
				if (result == Result.AUTHENTICATION_ERROR) {
					mOblavexController.clearAllData();
					mOblavexController.inductSignUp();
				} else {
					listener.onFinishProcess(result, list, numElements);
				}
			}
			
		};
		
		GetRankingTableCommand command = new GetRankingTableCommand(ranking, termType, termInfo, collType, wrappedListener);
		
		// Unlike sendScore, there is no user check here, so the current user may be null.
		BasicCommandSender sender = new BasicCommandSender(
				mOblavexController.getCommandEntryPoint(),
				mOblavexController.getApiKey(),
				mOblavexController.getDeveloperId(),
				mOblavexController.getAppId(),
				mOblavexController.getAppVersion(),
				mOblavexController.getCurrentUser());
			sender.addCommand(command);
			
			sender.sendCommands();
	}		
	
	
				
	/**
	 * Requests the current user's rank from the server.
	 * @param rankingId
	 * @param termType
	 * @param termInfo
	 * @param collectionType
	 * @param listener
	 */
	public void requestRankOfCurrentUser(int rankingId, final TermType termType, final int termInfo, final CollectionType collectionType, final RequestRankListener listener) {
		final Ranking ranking = mHashMapRanking.get(rankingId);
		if (ranking == null) return;
		
		// wrap the listener to handle authentication errors
		RequestRankListener wrappedListener = new RequestRankListener() {
			@Override
			public void onFinishProcess(Result result, int rank, Score rankedScore) {
				// Same wrapping as for ranking-table requests: an authentication error clears data
				// and starts sign-up instead of reporting to the caller.
				if (result == Result.AUTHENTICATION_ERROR) {
					mOblavexController.clearAllData();
					mOblavexController.inductSignUp();
				} else {
					listener.onFinishProcess(result, rank, rankedScore);
				}		
			}
		};
		
		GetRankCommand command = new GetRankCommand(ranking, termType, termInfo, collectionType, wrappedListener);
		
		BasicCommandSender sender = new BasicCommandSender(
			mOblavexController.getCommandEntryPoint(),
			mOblavexController.getApiKey(),
			mOblavexController.getDeveloperId(),
			mOblavexController.getAppId(),
			mOblavexController.getAppVersion(),
			mOblavexController.getCurrentUser());
		sender.addCommand(command);
		
		sender.sendCommands();
	}

	
	

	/**
	 * Opens the ranking screen.
	 * @param rankingId
	 */
	public void showRanking(int rankingId, TermType termType, int termInfo, CollectionType collectionType) {
		// Does nothing without a signed-in user or for an unknown ranking id.
		User currentUser = mOblavexController.getCurrentUser();
		if (currentUser == null) {
			return;
		}
		
		Ranking ranking = mHashMapRanking.get(rankingId);
		if (ranking == null) return;
		
		Intent intent = new Intent(mContext, RankingActivity.class);
		
		// additional values
		intent.putExtra("commandEntryPoint", mOblavexController.getCommandEntryPoint());
		intent.putExtra("apiKey", mOblavexController.getApiKey());
		intent.putExtra("developerId", mOblavexController.getDeveloperId());
		intent.putExtra("appId", mOblavexController.getAppId());
		intent.putExtra("appVersion", mOblavexController.getAppVersion());

		intent.putExtra("rankingId", rankingId);
		// The enums, the user and the settings go in as Serializable or Parcelable extras, as
		// putExtra requires.
		intent.putExtra("termType", termType);
		intent.putExtra("termInfo", termInfo);
		intent.putExtra("collectionType", collectionType);
		
		intent.putExtra("user", currentUser);

		intent.putExtra("rankingSettings", ranking.getRankingSettings());
		
		mContext.startActivity(intent);
	}
	
	/**
	 * Clears the cached score and rank data and reloads the ranking settings.
	 */
	public void clearAll() {
		SQLiteOpenHelper helper = new OblavexSQLiteOpenHelper(mContext);
		SQLiteDatabase db = helper.getWritableDatabase();
		
		// Deletes every row of both tables, for all rankings, not just one.
		db.delete(RankingCache.USER_SCORE_CACHE_TABLE_NAME, null, null);
		db.delete(CachedRank.USER_RANK_CACHE_TABLE_NAME, null, null);
		
		// The map is replaced and the pending listener dropped before the settings are reloaded
		// from the asset.
		mHashMapRanking = new SparseArray<Ranking>();
		mResultListenerPending = null;
		
		// reSetting Ranking
		restoreRankingFromSettingsFile();
	}
}
