/*
 * Holds one ranking's ID and settings and delegates its score, score ID, sent flag, sending lock
 * and cached ranks to a RankingCache built for that ranking. updateScore merges a new local score
 * with the cached one according to the score type, update type and sort type. It clears the
 * sending lock whenever the stored score changes. The send commands read the score and score ID to
 * build requests, then call setServerScore and setScoreIsSending(false) with the server's answer.
 * cacheRank stores rank lookups stamped with the current time.
 */
package com.oblavex.gamesdk_lib;

import android.content.Context;

import com.oblavex.gamesdk.RankingSettings;
import com.oblavex.gamesdk.Score;
import com.oblavex.gamesdk.ScoreFloat;
import com.oblavex.gamesdk.ScoreLong;
import com.oblavex.gamesdk.ScoreTime;
import com.oblavex.gamesdk.Oblavex;

import java.util.Calendar;

public class Ranking {
	// --------------------------------------------------
	// クラス変数
	// --------------------------------------------------
	static final boolean DEBUG_FLG = false;
	static final String LOG_TAG = "Ranking";

	// --------------------------------------------------
	// ローカル変数
	// --------------------------------------------------
	/** コンテキスト */
	private Context mContext;

	/** ランキングIDの指定 */
	private int rankingId;

	/** ランキングの詳細設定 */
	private RankingSettings mRankingSettings;

	/** ランキングスコアやランキングリストを保持するクラス */
	private RankingCache mRankingCache;



	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param id ランキングID
	 * @param s ランキングの詳細設定
	 */
	public Ranking(Context context, int id, RankingSettings s){
		mContext = context;
		rankingId = id;
		mRankingSettings = s;
		// The cache is created with the same context, ID and settings, and all score and rank
		// state below is read and written through it.
		mRankingCache = new RankingCache(context, rankingId, mRankingSettings);
	}

	// --------------------------------------------------
	// アクセッサ
	// --------------------------------------------------




	/**
	 * @return the rankingId
	 */
	public int getRankingId() {
		return rankingId;
	}


	/**
	 * @return the rankingSettings
	 */
	public RankingSettings getRankingSettings() {
		return mRankingSettings;
	}


	// --------------------------------------------------
	// メソッド
	// --------------------------------------------------


	/**
	 * スコアを取得する
	 * @return スコア
	 */
	public Score getScore(){
		return mRankingCache.getScore();
	}


	/**
	 * スコアを設定する。設定されたスコアはRankingCacheで記憶される。<br/>
	 * なお、ランキングのインスタンスに既にスコアが設定されていた場合、以下のルールによりスコアが更新される。<br/>
	 * ・RankingSettingsのScoreTypeに応じて、LONG,TIME,FLOATのいずれかの型として扱う。<br/>
	 * ・UpdateTypeがINCREASEの場合は、すでに格納されたスコアと新しいスコアを合計して置き換える。<br/>
	 * ・UpdateTypeがPRESERVE_HIGHESTかTOTAL_OF_EACH_APPS_HIGHESTの場合は、SortTypeに応じて新しいスコアの方が良ければ置き換える。<br/>
	 * @param s ローカルスコア
	 * @return 処理結果。スコアが設定状態が変更すべきと判断されたら、trueを返す。変更しなかったら、falseを返す。
	 */
	public boolean updateScore(Score s){
		// With no stored score the new one is taken as is, whatever the update rules, and true is
		// returned.
		Score currentScore = mRankingCache.getScore();
		if(currentScore == null){
			// すでに設定されたスコアがなかったら、そのまま設定
			mRankingCache.setScore(s);
			// スコア送信中のロック解除
			mRankingCache.setIsSending(false);
			return true;
		}else{
			// スコア更新処理
			RankingSettings.ScoreType scoreType = mRankingSettings.getScoreType();
			RankingSettings.SortType sortType = mRankingSettings.getSortType();
			RankingSettings.UpdateType updateType = mRankingSettings.getUpdateType();

			// スコアすでに設定されたスコアをプリミティブとして取得する。
			Object currentScoreObj = currentScore.getPrimitiveObject();
			Object scoreObj = s.getPrimitiveObject();
			boolean updateFlg = false;

			// LONGとTIMEの場合
			if(scoreType == RankingSettings.ScoreType.LONG || scoreType == RankingSettings.ScoreType.TIME){
				// Index 0 holds the stored score, 1 the new score and 2 the result, which is
				// written only when updateFlg becomes true.
				long[] scoreLongs = new long[3];
				scoreLongs[0] = (Long)currentScoreObj;
				scoreLongs[1] = (Long)scoreObj;

				// スコアの更新タイプに応じて計算
				if(updateType == RankingSettings.UpdateType.INCREASE){
					// スコア加算タイプの場合
					// 両スコアを合計
					scoreLongs[2] = scoreLongs[0] + scoreLongs[1];
					// INCREASE always counts as an update, so a stored 120 plus a new 95 stores
					// 215 and returns true.
					updateFlg = true;
				}else if(updateType == RankingSettings.UpdateType.PRESERVE_HIGHEST
						|| updateType == RankingSettings.UpdateType.TOTAL_OF_EACH_APPS_HIGHEST){
					// スコア更新タイプの場合

					if(sortType == RankingSettings.SortType.ASC){
						// With ASC a smaller score is better: a stored 120 and a new 95 store 95;
						// an equal or larger new score leaves updateFlg false and the method
						// returns false.
						if(scoreLongs[0] > scoreLongs[1]){
							// 昇順の場合、すでに記憶されたスコアの方が大きかったら、新しいスコアを使う
							scoreLongs[2] = scoreLongs[1];
							updateFlg = true;
						}
					}else if(sortType == RankingSettings.SortType.DESC){
						// With DESC a larger score is better: a stored 120 and a new 95 keep 120
						// and return false.
						if(scoreLongs[0] < scoreLongs[1]){
							// 降順の場合、すでに記憶されたスコアの方が小さかったら、新しいスコアを使う
							scoreLongs[2] = scoreLongs[1];
							updateFlg = true;
						}

					}
				}

				// 新しく計算された結果をScoreTypeに応じたScoreオブジェクトの形に再設定する。
				if(updateFlg){
					if(scoreType == RankingSettings.ScoreType.LONG){
						s = new ScoreLong(scoreLongs[2]);
					}else if(scoreType == RankingSettings.ScoreType.TIME){
						s = new ScoreTime(scoreLongs[2]);
					}
				}

			}else if(scoreType == RankingSettings.ScoreType.FLOAT){
				// The FLOAT branch applies the same rules to float values and always rebuilds the
				// result as a ScoreFloat.
				float[] scoreFloats = new float[3];
				scoreFloats[0] = (Float)currentScoreObj;
				scoreFloats[1] = (Float)scoreObj;

				// スコアの更新タイプに応じて計算
				if(updateType == RankingSettings.UpdateType.INCREASE){
					// スコア加算タイプの場合
					// 両スコアを合計
					scoreFloats[2] = scoreFloats[0] + scoreFloats[1];
					updateFlg = true;
				}else if(updateType == RankingSettings.UpdateType.PRESERVE_HIGHEST
						|| updateType == RankingSettings.UpdateType.TOTAL_OF_EACH_APPS_HIGHEST){
					// スコア更新タイプの場合

					if(sortType == RankingSettings.SortType.ASC){
						if(scoreFloats[0] > scoreFloats[1]){
							// 昇順の場合、すでに記憶されたスコアの方が大きかったら、新しいスコアを使う
							scoreFloats[2] = scoreFloats[1];
							updateFlg = true;
						}
					}else if(sortType == RankingSettings.SortType.DESC){
						if(scoreFloats[0] < scoreFloats[1]){
							// 降順の場合、すでに記憶されたスコアの方が小さかったら、新しいスコアを使う
							scoreFloats[2] = scoreFloats[1];
							updateFlg = true;
						}

					}
				}

				// 新しく計算された結果をScoreTypeに応じたScoreオブジェクトの形に再設定する。
				if(updateFlg){
					s = new ScoreFloat(scoreFloats[2]);
				}

			}
			// An update type or sort type outside the handled ones leaves updateFlg false, so
			// nothing is stored.
			if(updateFlg){
				// 新しく計算された結果を記憶させる。
				mRankingCache.setScore(s);
				// スコア送信中のロック解除
				mRankingCache.setIsSending(false);
				return true;
			}else{
				// 更新されなかった
				return false;
			}
		}
	}


	/**
	 * 最終スコアのIDを取得する
	 * @return 最終スコアのID
	 */
	public long getScoreId(){
		return mRankingCache.getScoreId();
	}


	/**
	 * サーバからの戻り値として得られたスコアを設定する。また、スコア送信済みフラグをtrueにする。
	 * @param s サーバから得られたスコア
	 */
	public void setServerScore(Score s){
		// Overwrites the stored score with the server's value without applying the update rules,
		// then marks it sent.
		mRankingCache.setScore(s);
		mRankingCache.setScoreWasSent(true);
	}


	/**
	 * ローカルスコアがサーバーへ送信完了されたかを示す値を参照するためのメソッド
	 * @return スコア送信完了されたか。送信完了時にtrue、未完了時にfalseとなる。
	 */
	public boolean isScoreSent(){
		return mRankingCache.isSent();
	}



	/**
	 * スコア送信処理中のロックフラグを参照するためのメソッド。
	 * スコア送信処理の重複実行を避けるため、スコア送信処理中はこの値をtrueに変更する。<br/>
	 * 最初の設定直後や、スコア受信時にfalseに設定されることを想定している。<br/>
	 * @return スコア送信処理中のロックフラグ
	 */
	public boolean isScoreSending(){
		return mRankingCache.isSending();
	}


	/**
	 * スコア送信処理中のロックフラグを設定するためのメソッド。
	 * スコア送信処理中のロックフラグの値を変更する。<br/>
	 * 最初の設定直後や、スコア受信時にfalseに設定されることを想定している。<br/>
	 * @param flg 送信中は、true,完了時は、falseを設定する。
	 */
	public void setScoreIsSending(boolean flg){
		// PostScoreCommand resets this to false on success and on every failure path, and
		// updateScore resets it whenever the stored score changes.
		mRankingCache.setIsSending(flg);
	}

	/**
	 * ランキングのキャッシュにランキングの情報を設定する。
	 * @param tt
	 * @param ti
	 * @param ct
	 * @param rank
	 * @param score
	 */
	public void cacheRank(Oblavex.TermType tt, int ti, Oblavex.CollectionType ct, int rank, Score score){
		// Stamps the entry with the current time from the default Calendar, passed to the cache
		// alongside the rank and score.
		Calendar nowCalendar = Calendar.getInstance();
		mRankingCache.setRank(tt, ti, ct, rank, score, nowCalendar);
	}

	/**
	 * ランキングのキャッシュから指定したランキング情報を取得する。
	 * @param tt
	 * @param ti
	 * @param ct
	 * @return 該当するランキング情報が存在すれば、CachedRankオブジェクトを返す。存在しなければnullを返す。
	 */
	public CachedRank getCachedRank(Oblavex.TermType tt, int ti,  Oblavex.CollectionType ct){
		return mRankingCache.getRank(tt, ti, ct);
	}

}
