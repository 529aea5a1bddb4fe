/*
 * Gives the game a thin facade over one controller. The constructor builds that controller from
 * the context, developer key, app id, developer id, app version and login listener. Every public
 * method forwards its arguments unchanged to the same controller and returns its result. Scores,
 * ranking requests, ranking display and achievements therefore share whatever state the controller
 * keeps. The two enums carry the ranking period and the collection choice through to the
 * controller untouched.
 */
package com.oblavex.gamesdk;

import android.content.Context;

import com.oblavex.gamesdk_lib.OblavexController;

import java.util.List;

public class Oblavex {
	/**
	 * Assigned once in the constructor and never replaced, so every call made through one instance
	 * reaches the same controller.
	 */
	private OblavexController mOblavexController;

	public enum TermType {
		TOTAL, YEARLY, MONTHLY, DAILY
	}

	public enum CollectionType {
		TOTAL, INTERNAL, OLYMPIC,
	}

	public Oblavex(Context context, String developerKey, String appId,
			int developerId, int appVersion, OblavexListener initListener) {
		mOblavexController = new OblavexController(context, developerKey, appId,
				developerId, appVersion, initListener);
	}

	public void doAuthentication() {
		mOblavexController.doAuthentication();
	}

	public void signUp() {
		mOblavexController.signUp();
	}

	public void withdraw() {
		mOblavexController.withdraw();
	}

	public User getUser() {
		return mOblavexController.getCurrentUser();
	}

	/**
	 * Two overloads exist, and Java picks one by the static type of the score argument: a literal
	 * 12 goes to this long version, while 12f goes to the float one.
	 */
	public void sendScore(int rankingId, long score,
			ResultListener resultListener) {
		mOblavexController.sendScore(rankingId, score, resultListener);
	}

	public void sendScore(int rankingId, float score,
			ResultListener resultListener) {
		mOblavexController.sendScore(rankingId, score, resultListener);
	}

	/**
	 * The same four selectors are passed to requestRankingData, requestRankOfCurrentUser and
	 * showRanking, so one ranking view is named the same way in all three.
	 */
	public void requestRankingData(int rankingId, TermType termType, int tid,
			CollectionType collectionType,
			RequestRankingDataListener rankingListener) {
		mOblavexController.requestRankingData(rankingId, termType, tid,
				collectionType, rankingListener);
	}

	public void requestRankOfCurrentUser(int rankingId, TermType termType,
			int tid, CollectionType collectionType,
			RequestRankListener rankingListener) {
		mOblavexController.requestRankOfCurrentUser(rankingId, termType, tid,
				collectionType, rankingListener);
	}

	public void showRanking(int rankingId, TermType termType, int tid,
			CollectionType collectionType) {
		mOblavexController.showRanking(rankingId, termType, tid, collectionType);
	}

	public void giveAchievement(int achievementId,
			ResultListener resultListener) {
		mOblavexController.giveAchievement(achievementId, resultListener);
	}

	public void requestAchievementState(
			RequestAchievementListener achievementListener) {
		mOblavexController.requestAchievementState(achievementListener);
	}

	/**
	 * Unlike requestAchievementState, this takes no listener and returns the controller's list
	 * directly.
	 */
	public List<Achievement> getAchievementState() {
		return mOblavexController.getAchievementState();
	}

	public String getAchievementName(int achievementId) {
		return mOblavexController.getAchievementName(achievementId);
	}

	public boolean hasAchievementGiven(int achievementId) {
		return mOblavexController.hasAchievementGiven(achievementId);
	}
}
