package com.oblavex.gamesdk;

import java.io.Serializable;

public class RankingSettings implements Serializable {
	public enum ScoreType {
		LONG, FLOAT, TIME
	}

	public enum SortType {
		ASC, DESC
	}

	public enum UpdateType {
		PRESERVE_HIGHEST, INCREASE, TOTAL_OF_EACH_APPS_HIGHEST
	}

	/**
	 * Fixed so that instances passed in Intents deserialize across builds of this class.
	 */
	private static final long serialVersionUID = 7714513082285121634l;

	private String name;
	private ScoreType scoreType;
	private int afterDecimalPoint;
	private SortType sortType;
	private UpdateType updateType;

	/**
	 * ad is the number of digits after the decimal point used when displaying float scores.
	 */
	public RankingSettings(String name, ScoreType st, int ad, SortType srtt, UpdateType ut) {
		this.name = name;
		this.scoreType = st;
		this.afterDecimalPoint = ad;
		this.sortType = srtt;
		this.updateType = ut;
	}

	public String getName() {
		return name;
	}

	public ScoreType getScoreType() {
		return scoreType;
	}

	public int getAfterDecimalPoint() {
		return afterDecimalPoint;
	}

	public SortType getSortType() {
		return sortType;
	}

	public UpdateType getUpdateType() {
		return updateType;
	}
}
