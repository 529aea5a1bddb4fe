/*
 * Wraps a millisecond duration as a Score. The primitive and JSON forms are the boxed Long, and
 * compareTo orders by value, returning 0 for any other Score class.
 */
package com.oblavex.gamesdk;

import java.io.Serializable;

/**
 * Time型スコアを表すクラス。 ミリ秒(long型)のスコアに対応。
 */
public class ScoreTime implements Score, Serializable {
	private static final long serialVersionUID = 6008482579413508981l;

	private long score;

	public ScoreTime(long l) {
		score = l;
	}

	/**
	 * スコアの取得。
	 * 
	 * @return long型スコア
	 */
	public long getScore() {
		return score;
	}

	public String toString() {
		// Splits the milliseconds into minutes, seconds and milliseconds, e.g. 125042 gives 2, 5
		// and 42, which format as 2'05"042.
		int m = (int) (score / (60l * 1000l));
		int s = (int) (score % (60l * 1000l)) / 1000;
		int ms = (int) (score % 1000l);

		return String.format("%d'%02d\"%03d", m, s, ms);
	}

	public int compareTo(Score score) {
		// 型違い
		if (!(score instanceof ScoreTime))
			return 0;

		long s = ((ScoreTime) score).score;
		if (this.score > s) {
			return 1;
		}

		if (this.score < s) {
			return -1;
		}

		return 0;
	}

	public Object getPrimitiveObject() {
		return score;
	}

	public Object getJSONObject() {
		return score;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof ScoreTime))
			return false;

		return ((ScoreTime) obj).score == score;
	}
}
