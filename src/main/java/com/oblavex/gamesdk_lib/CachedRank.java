/*
 * Holds one cached rank result (a rank, a score and the time it was received) for a single
 * combination of ranking id, term type, term info and collection type; these four form the row key
 * in the UserRankCache SQLite table. The first constructor loads that row if one exists, while the
 * second takes values as given and writes nothing. setRankInfo updates the fields and stores them
 * with an update-then-insert. The ranking settings decide how the stored score column is read
 * back.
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
import com.oblavex.gamesdk.Oblavex;

import java.util.Calendar;

/**
 * 戻ってきたランキング情報をキャッシュするクラス
 */
public class CachedRank {
	

	/** ランキングのID */
	private int rankingId;
	/** ランキング設定 */
	private RankingSettings mRankingSettings;
	/** 期間タイプ */
	private Oblavex.TermType termType;
	/** 期間情報 */
	private int termInfo;
	/** 収集タイプ */
	private Oblavex.CollectionType collectionType;
	/** 順位 */
	private int rank;
	/** スコア */
	private Score score;
	/** ランキングの更新日時(recvTime) */
	private Calendar mCalendar;
	
	/** アプリケーションコンテキスト */
	private Context mContext;

	/**
	 * @param ctx アプリケーションコンテキスト
	 * @param id ランキングのID
	 * @param rs ランキング設定
	 * @param type 期間タイプ
	 * @param info 期間情報
	 * @param ctype 収集タイプ
	 * 
	 * ローカルDBに保存されているキャッシュ（あれば）を復元
	 */
	public CachedRank(Context ctx, int id, RankingSettings rs, Oblavex.TermType type, int info, Oblavex.CollectionType ctype ){
		mContext = ctx;
		rankingId = id;
		mRankingSettings = rs;
		termType = type;
		termInfo = info;
		collectionType = ctype;
		
		// キャッシュを復元
		restoreFromLocalDB();
	}
	
	/**
	 * Used when the values are already known; the database is not touched until setRankInfo is
	 * called.
	 */
	public CachedRank(Context ctx, int id, RankingSettings rs, Oblavex.TermType type, int info, Oblavex.CollectionType ctype, int aRank, Score score, Calendar recvCal ){
		mContext = ctx;
		rankingId = id;
		mRankingSettings = rs;
		termType = type;
		termInfo = info;
		collectionType = ctype;
		
		rank = aRank;
		this.score = score;
		mCalendar = recvCal;
		
		// このコンストラクタではローカルDBに保存しない
	}

	/** DBが保持するキャッシュテーブルの名前 */
	static final String USER_RANK_CACHE_TABLE_NAME = "UserRankCache";

	
	/**
	 * ローカルDBからキャッシュを復元する。
	 */
	private void restoreFromLocalDB(){
		SQLiteOpenHelper helper = new OblavexSQLiteOpenHelper( mContext );
		
		SQLiteDatabase db = helper.getReadableDatabase();
		
		// Looks up the row by all four key parts, with the enums matched by name; when no row
		// exists, rank, score and calendar keep their defaults of 0, null and null.
		Cursor cursor = db.query(USER_RANK_CACHE_TABLE_NAME,
				new String[]{"rank","score","recvTime"},
				"rankingId=? AND termType=? AND termInfo=? AND collectionType=?",
				new String[]{String.valueOf(rankingId),termType.name(),String.valueOf(termInfo),collectionType.name()}, null, null, null);
		if( cursor != null ){
			// Only the first matching row is read.
			if( cursor.moveToNext() ){
				rank = cursor.getInt(0);
				// The score column is read as a long for LONG and TIME and as a float for FLOAT;
				// any other score type leaves score unset.
				switch( mRankingSettings.getScoreType() ){
				case LONG:
					score = new ScoreLong( cursor.getLong(1) );
					break;
				case TIME:
					score = new ScoreTime( cursor.getLong(1) );
					break;
				case FLOAT:
					score = new ScoreFloat( cursor.getFloat(1) );
					break;
				}
				mCalendar = Calendar.getInstance();
				// recvTime is stored as epoch milliseconds.
				mCalendar.setTimeInMillis( cursor.getLong(2) );
			}
			cursor.close();
		}
		helper.close();
	}
	
	/**
	 * 期間タイプを返す。
	 * @return 期間タイプ
	 */
	public Oblavex.TermType getTermType(){
		return termType;
	}
	/**
	 * 期間情報を返す。
	 * @return 期間情報。
	 */
	public int getTermInfo(){
		return termInfo;
	}

	public Oblavex.CollectionType getCollectionType(){
		return collectionType;
	}
	/**
	 * 順位を返す。
	 * @return 順位
	 */
	public int getRank(){
		return rank;
	}
	/**
	 * スコアを返す
	 * @return スコア
	 */
	public Score getScore(){
		return score;
	}
	
	/**
	 * 取得時間を返す。
	 * @return 取得時間
	 */
	public Calendar getCalendar(){
		return mCalendar;
	}
	
	/**
	 * キャッシュを設定する。
	 * @param rank ランキング順位
	 * @param score 自身が持つスコア
	 * @param recvCal ランキング情報受信時刻
	 */
	public void setRankInfo( int rank, Score score, Calendar recvCal ){
		// The in-memory fields are assigned before the database write.
		this.rank = rank;
		this.score = score;
		mCalendar = recvCal;
		
		// ローカルDBに保存
		SQLiteOpenHelper helper = new OblavexSQLiteOpenHelper( mContext );
		
		SQLiteDatabase db = helper.getWritableDatabase();
		
		ContentValues cv;
		
		// UPDATEを試みる
		cv = new ContentValues();
		cv.put("rank", rank );
		// Only Long and Float primitives can be stored; any other type throws a RuntimeException
		// before the database is changed.
		Object primitiveScore = score.getPrimitiveObject();
		if( primitiveScore instanceof Long ){
			cv.put("score", (Long)primitiveScore );
		}else if( primitiveScore instanceof Float ){
			cv.put("score", (Float)primitiveScore );
		}else{
			throw new RuntimeException();
		}
		cv.put("recvTime", recvCal.getTimeInMillis() );
		
		// This is an upsert: it updates the row first and inserts only when no row matched.
		int updatedRows = db.update(USER_RANK_CACHE_TABLE_NAME,cv,"rankingId=? AND termType=? AND termInfo=? AND collectionType=?",
				new String[]{String.valueOf(rankingId),termType.name(),String.valueOf(termInfo),collectionType.name()});
		if( updatedRows == 0 ){
			// UPDATEに失敗した→INSERT
			cv.put("rankingId", rankingId );
			cv.put("termType", termType.name() );
			cv.put("termInfo", termInfo );
			cv.put("collectionType", collectionType.name() );
			db.insert( USER_RANK_CACHE_TABLE_NAME, null, cv);
		}

		// Closing the helper also closes the database it opened.
		helper.close();
		
	}
	
	
}
