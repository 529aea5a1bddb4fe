/*
 * Holds one row of a ranking table: a player's name, rank and Score, set by the constructor and
 * only read afterwards.
 */
package com.oblavex.gamesdk;

/**
 * ランキング表の1行。ユーザ名、順位、スコアを持つ。
 */
public class RankingListElement {
	private String name;
	private int rank;
	private Score score;

	public RankingListElement(String name, int rank, Score score) {
		this.name = name;
		this.rank = rank;
		this.score = score;
	}

	public String getName() {
		return name;
	}

	public int getRank() {
		return rank;
	}

	public Score getScore() {
		return score;
	}
}
