/*
 * Holds an achievement's integer id and name, set by the constructor and only read afterwards.
 */
package com.oblavex.gamesdk;

/**
 * 獲得可能な実績。IDと名前は設定ファイルの"AchievementSettings"から読み込まれる。
 */
public class Achievement {
	private int id;
	private String name;

	public Achievement(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
