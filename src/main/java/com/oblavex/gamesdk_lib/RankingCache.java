/*
 * Keeps one ranking's unsent score and its cached ranks per term, mirrored in the local SQLite
 * database. The constructor reloads this ranking's score row, but only when it is not marked as
 * stored on the server, and then reloads every cached rank row for the ranking id. setScore writes
 * a new score with a fresh id and marks it unsent; setScoreWasSent records the server outcome. A
 * score counts as sent whenever the in-memory score is null. Ranks are keyed by term type, term
 * info and collection type, and are kept in a linked list that is searched linearly.
 */
package com.oblavex.gamesdk_lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.oblavex.gamesdk.RankingSettings;
import com.oblavex.gamesdk.Score;
import com.oblavex.gamesdk.ScoreFloat;
import com.oblavex.gamesdk.ScoreLong;
import com.oblavex.gamesdk.ScoreTime;
import com.oblavex.gamesdk.Oblavex.CollectionType;
import com.oblavex.gamesdk.Oblavex.TermType;

import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;

public class RankingCache {
	
	/**
	 * Package-visible so that RankingController.clearAll can empty this table.
	 */
	static final String USER_SCORE_CACHE_TABLE_NAME = "UserScoreCache";
	
	private Context mContext;
	private int rankingId;
	private RankingSettings mRankingSettings;
	private Score score = null;
	private long scoreId;
	/**
	 * Kept in memory only, so it is false again after the cache is rebuilt.
	 */
	private boolean bThisScoreIsSending = false;	// true while this score is being sent
	private LinkedList<CachedRank> mListCachedRank = new LinkedList<CachedRank>();
	
	/**
	 * Shared by every RankingCache in the process. It is seeded from the clock when the class
	 * loads, and each setScore takes the current value and then increments it.
	 */
	private static long scoreIdGen = System.currentTimeMillis();
	
	public RankingCache(Context context, int rankingId, RankingSettings rankingSettings) {
		this.mContext = context;
		this.rankingId = rankingId;
		mRankingSettings = rankingSettings;
		
		// load the cached score and ranks from the local DB
		restoreFromLocalDB();
	}

	/**
	 * Opens its own helper and closes it at the end. Only the first score row for the ranking id
	 * is read.
	 */
	private void restoreFromLocalDB() {
		final SQLiteOpenHelper helper = new OblavexSQLiteOpenHelper(mContext);

		final SQLiteDatabase rdb = helper.getReadableDatabase();
		
		// restore the score
        Cursor c = rdb.query(
        		USER_SCORE_CACHE_TABLE_NAME,	// String table
        		new String[]{"score", "scoreId", "serverStored"},	// String[] columns
        		"rankingId=?",	// String selection
        		new String[]{String.valueOf(rankingId)}, // String[] selectionArgs
        		null,	// String groupBy
        		null,	// String having
        		null	// String orderBy
        );
        if (c != null) {
	        if (c.moveToNext()) {
        		// Any value other than "t" counts as unsent, and that includes the Boolean false
        		// that setScore writes. A sent score therefore leaves score null, so isSent
        		// reports true.
        		if (c.getString(2).equals("t") == false) {
        			// the score has not been stored on the server yet
        			switch (mRankingSettings.getScoreType()) {
					case LONG:
						score = new ScoreLong(c.getLong(0));
						break;
					case TIME:
						score = new ScoreTime(c.getLong(0));
						break;
					case FLOAT:
						score = new ScoreFloat(c.getFloat(0));
						break;
        			}
        			// The id is restored together with the score, so a later resend carries the id
        			// it was given when it was set.
        			scoreId = c.getLong(1);
        		}
	        }
            c.close();
        }

		// restore from DB
        c = rdb.query(
        		CachedRank.USER_RANK_CACHE_TABLE_NAME,
        		new String[]{"termType", "termInfo", "collectionType", "rank", "score", "recvTime"},
        		"rankingId=?",
        		new String[]{String.valueOf(rankingId)},
        		null,
        		null,
        		null
        );
        if (c != null) {
	        while (c.moveToNext()) {
	        	// The enum names are stored as text. valueOf throws IllegalArgumentException for
	        	// any name that matches no constant.
	        	final TermType termType = TermType.valueOf(c.getString(0));
	        	final int termInfo = c.getInt(1);
	        	final CollectionType collectionType = CollectionType.valueOf(c.getString(2));
	        	final int rank = c.getInt(3);
	        	
	        	Score newScore = null;
				switch (this.mRankingSettings.getScoreType()) {
				case LONG:
					newScore = new ScoreLong(c.getLong(4));
					break;
				case TIME:
					newScore = new ScoreTime(c.getLong(4));
					break;
				case FLOAT:
					newScore = new ScoreFloat(c.getFloat(4));
					break;
				}
	        	
	        	// recvTime is stored as epoch milliseconds.
	        	Calendar recvTime = Calendar.getInstance();
	        	recvTime.setTimeInMillis(c.getLong(5));

	        	CachedRank cachedRank = new CachedRank(
	        			mContext,
	        			rankingId,
	        			mRankingSettings,
	        			termType,
	        			termInfo,
	        			collectionType,
	        			rank,
	        			newScore,
	        			recvTime);
	        	mListCachedRank.add(cachedRank);
	        }
	        c.close();
        }
        helper.close();
	}
	
	public void setScore(Score newScore) {
		score = newScore;
		
		// The counter is reseeded from the clock only when it has reached zero exactly.
		if (scoreIdGen == 0) {
			scoreIdGen = System.currentTimeMillis();
		}
		scoreId = scoreIdGen++;
		
		// store in the DB
		final SQLiteOpenHelper helper = new OblavexSQLiteOpenHelper(mContext);
		SQLiteDatabase wdb = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		Object numObj = score.getPrimitiveObject();
		// LONG and TIME scores expose a Long and FLOAT scores expose a Float. Any other type
		// throws before anything is written.
		if (numObj instanceof Long) {
			values.put("score", (Long)numObj);
		} else if (numObj instanceof Float) {
			values.put("score", (Float)numObj);
		} else {
			throw new RuntimeException();
		}
		values.put("scoreId", scoreId);
		values.put("serverStored", false);
		
		// update, or insert if there is no row yet
		int res = wdb.update(USER_SCORE_CACHE_TABLE_NAME, values,
			"rankingId=?",
			new String[]{String.valueOf(rankingId)});
		// update returns the number of rows changed, and 0 means this ranking has no row yet. For
		// example, the first score for ranking 3 updates 0 rows, so rankingId 3 is added and a row
		// is inserted.
		if (res == 0) {
			// insert
			values.put("rankingId", rankingId);
			wdb.insert(USER_SCORE_CACHE_TABLE_NAME, null, values);
		}
		helper.close();
	}
	
	public Score getScore() {
		return score;
	}
	
	public long getScoreId() {
		return scoreId;
	}
	
	/**
	 * Also true when no score was ever set or restored.
	 */
	public boolean isSent() {
		return (score == null);
	}
	
	/**
	 * Only true clears the in-memory score. With false the score is kept so it can be sent again,
	 * and "f" is written. This is an update only, so if the ranking has no row, nothing is
	 * written.
	 */
	public void setScoreWasSent(boolean bSent) {
		if (bSent) {
			score = null;
		}
		// store in the DB
		final SQLiteOpenHelper helper = new OblavexSQLiteOpenHelper(mContext);
		SQLiteDatabase wdb = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("serverStored", bSent ? "t" : "f");
		
		wdb.update(USER_SCORE_CACHE_TABLE_NAME, values,
				"rankingId=?",
				new String[]{String.valueOf(rankingId)});
		helper.close();
	}
	
	
	/**
	 * Reuses the entry with the same key or appends a new one, then passes the values to
	 * setRankInfo.
	 */
	public void setRank(TermType termType, int termInfo, CollectionType collectionType, int rank, Score score, Calendar recvTime) {
		CachedRank cachedRank = searchCachedRank(termType, termInfo, collectionType);
		if (cachedRank == null) {
			cachedRank = new CachedRank(mContext, rankingId, mRankingSettings, termType, termInfo,collectionType);
			mListCachedRank.add(cachedRank);
		}
		cachedRank.setRankInfo(rank, score, recvTime);
	}
	
	public CachedRank getRank(TermType termType, int termInfo, CollectionType collectionType) {
		return searchCachedRank(termType, termInfo, collectionType);
	}
	
	/**
	 * Returns the first entry whose enums match by identity and whose termInfo is equal, or null
	 * when none matches.
	 */
	private CachedRank searchCachedRank(TermType termType, int termInfo, CollectionType collectionType) {
		CachedRank cachedRank = null;
		for (Iterator<CachedRank> it = mListCachedRank.iterator(); it.hasNext();) {
			cachedRank = it.next();
			if (cachedRank.getTermType() == termType
					&& cachedRank.getTermInfo() == termInfo
					&& cachedRank.getCollectionType() == collectionType) {
				return cachedRank;
			}
		}
		return null;
	}
	
	public void setIsSending(boolean isSending) {
		bThisScoreIsSending  = isSending;
	}
	
	public boolean isSending() {
		return bThisScoreIsSending;
	}

}
