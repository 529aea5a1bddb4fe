/*
 * Wraps a long score for the Score interface. Both the primitive and the JSON forms are the boxed
 * Long, and toString gives the plain decimal digits. compareTo orders by value and returns 0 for
 * any Score of another class.
 */
package com.oblavex.gamesdk;

import java.io.Serializable;

/**
 * Long型スコアを表すクラス。 ビット数(8byte)のスコアに対応。
 */
public class ScoreLong implements Score, Serializable {
	private static final long serialVersionUID = 2755737057418100873l;

	private long score;

	public ScoreLong(long l) {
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
		return Long.toString(score);
	}

	public int compareTo(Score score) {
		// 型違い
		if (!(score instanceof ScoreLong))
			return 0;

		long s = ((ScoreLong) score).score;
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
		if (!(obj instanceof ScoreLong))
			return false;

		return ((ScoreLong) obj).score == score;
	}
}
