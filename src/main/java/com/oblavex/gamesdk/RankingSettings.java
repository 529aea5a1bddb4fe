/*
 * A Serializable value object holding a ranking's options: its name, score type, number of decimal
 * places used to display float scores, sort order and update rule. Every field is set once in the
 * constructor and then only read through getters.
 */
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
	 * The fixed serialVersionUID keeps serialized instances readable as long as the fields stay
	 * the same.
	 */
	private static final long serialVersionUID = 7714513082285121634l;

	private String name;
	private ScoreType scoreType;
	private int afterDecimalPoint;
	private SortType sortType;
	private UpdateType updateType;

	/**
	 * afterDecimalPoint is the number of digits after the decimal point used when displaying float
	 * scores.
	 */
	public RankingSettings(String name, ScoreType scoreType, int afterDecimalPoint, SortType sortType, UpdateType updateType) {
		this.name = name;
		this.scoreType = scoreType;
		this.afterDecimalPoint = afterDecimalPoint;
		this.sortType = sortType;
		this.updateType = updateType;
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
