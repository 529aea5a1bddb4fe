/*
 * Checks scores and rankings through Oblavex against RankingServerStub. It covers long and float
 * scores reaching the server, and a score sent before sign-up or while offline going out later. It
 * also checks the table order, the own rank, and the ranking screen's rows, including the cached
 * rank when offline. The last case is a player the server has forgotten.
 */
package com.oblavex.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oblavex.gamesdk.Oblavex.CollectionType;
import com.oblavex.gamesdk.Oblavex.TermType;
import com.oblavex.gamesdk.ResultListener.Result;
import com.oblavex.gamesdk_lib.UserManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RankingTest extends GameTest {

	/**
	 * Signs up a player and sends one score to ranking 1, waiting for SUCCEEDED so that later
	 * requests see it on the server.
	 */
	private Oblavex playerWithScore(String name, long score) {
		storedPlayer(name);
		Oblavex oblavex = start();
		oblavex.sendScore(1, score, answers::add);
		expect(Result.SUCCEEDED);
		return oblavex;
	}

	private void requestRank(Oblavex oblavex) {
		// Packs the three answer values into one list for expect.
		oblavex.requestRankOfCurrentUser(1, TermType.TOTAL, 0, CollectionType.TOTAL,
				(result, rank, score) -> answers.add(Arrays.asList(result, rank, score)));
	}

	private RankingActivity showRanking(Oblavex oblavex, int rankingId, int rows) {
		oblavex.showRanking(rankingId, TermType.TOTAL, 0, CollectionType.TOTAL);
		RankingActivity screen = Host.nextStarted(game, RankingActivity.class);
		// A row's text is rank, name and score joined by spaces, so a leading space means its rank
		// text is still empty. The wait lasts until every expected row is filled.
		Host.await(() -> Host.rankingRows(screen).size() == rows && !Host.rankingRows(screen).get(0).startsWith(" "));
		return screen;
	}

	@Test
	public void sendScoreStoresLongAndFloatScoresOnTheServer() {
		User user = storedPlayer("Taro");
		Oblavex oblavex = start();
		oblavex.sendScore(1, 1500L, answers::add);
		expect(Result.SUCCEEDED);
		// Ranking 2 holds float scores, as StartTest reads from the settings, so the float
		// overload of sendScore is used.
		oblavex.sendScore(2, 12.5f, answers::add);
		expect(Result.SUCCEEDED);
		// scoreOf returns a boxed Number, a Long for ranking 1 and a Float for ranking 2, so these
		// comparisons also check the type.
		assertEquals(1500L, server.scoreOf(user.getUserId(), 1));
		assertEquals(12.5f, server.scoreOf(user.getUserId(), 2));
	}

	@Test
	public void aScoreSentWithoutAPlayerGoesOutOnceThePlayerSignsUp() throws Exception {
		Oblavex oblavex = start();
		oblavex.sendScore(1, 900L, answers::add);
		// Without a player, sendScore opens the prompt. Clicking sign up sends nothing yet, so no
		// answer arrives.
		click(Host.nextStarted(game, InductSignUpActivity.class), InductSignUpActivity.BTN_SIGNUP_ID);
		assertTrue(answers.isEmpty());
		Host.browseSignUp(Host.nextStarted(game, SignUpActivity.class), "Hanako");
		// Once Hanako is signed up, the held score of 900 goes out and is answered.
		expect(Result.SUCCEEDED);
		assertEquals(900L, server.scoreOf(oblavex.getUser().getUserId(), 1));
	}

	@Test
	public void aScoreThatFailedToGoOutIsSentAtTheNextLogin() throws Exception {
		User user = storedPlayer("Taro");
		server.stop();
		start().sendScore(1, 700L, answers::add);
		expect(Result.NETWORK_ERROR);
		server.start();
		// A new Oblavex logs in and resends the failed 700. No listener answers this resend, so
		// the test waits on the server's value.
		start().doAuthentication();
		Host.await(() -> server.scoreOf(user.getUserId(), 1) != null);
		assertEquals(700L, server.scoreOf(user.getUserId(), 1));
	}

	@Test
	public void theRankingTableListsThePlayersBestFirst() {
		playerWithScore("A", 200);
		playerWithScore("B", 300);
		playerWithScore("C", 100).requestRankingData(1, TermType.TOTAL, 0, CollectionType.TOTAL, (result, rows, others) -> {
			List<String> texts = new ArrayList<String>();
			for (RankingListElement row : rows) {
				texts.add(row.getRank() + " " + row.getName() + " " + row.getScore());
			}
			answers.add(Arrays.asList(result, texts, others));
		});
		// With DESC order, 300, 200 and 100 rank B, A, C. others is 0 because there are only three
		// players.
		expect(RequestRankingDataListener.Result.SUCCEEDED, Arrays.asList("1 B 300", "2 A 200", "3 C 100"), 0);
	}

	@Test
	public void theOwnRankIsZeroWithoutAScoreThenTheServersRank() {
		playerWithScore("A", 200);
		storedPlayer("B");
		Oblavex b = start();
		requestRank(b);
		// With no score yet, the rank is 0 and the score null.
		expect(RequestRankListener.Result.SUCCEEDED, 0, null);
		b.sendScore(1, 100L, answers::add);
		expect(Result.SUCCEEDED);
		requestRank(b);
		// B's 100 is behind A's 200, so B ranks 2.
		expect(RequestRankListener.Result.SUCCEEDED, 2, new ScoreLong(100));
	}

	@Test
	public void theRankingScreenListsTheTableAndTheOwnRowUntilOK() {
		playerWithScore("A", 200);
		RankingActivity screen = showRanking(playerWithScore("B", 100), 1, 3);
		// The table's two rows come first, then the player's own row again. Ranks show with the
		// suffix 位.
		assertEquals(Arrays.asList("1位 A 200", "2位 B 100", "2位 B 100"), Host.rankingRows(screen));
		// The OK button closes the screen.
		click(screen, RankingActivity.BTN_OK_ID);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void theRankingScreenShowsTheCachedRankWhenTheRequestFails() throws Exception {
		Oblavex oblavex = playerWithScore("Taro", 100);
		requestRank(oblavex);
		// A successful rank request first gives the SDK a rank to fall back on.
		expect(RequestRankListener.Result.SUCCEEDED, 1, new ScoreLong(100));
		server.stop();
		// With the server down, only the own row appears, built from the rank cached by the
		// request above.
		assertEquals(Arrays.asList("1位 Taro 100"), Host.rankingRows(showRanking(oblavex, 1, 1)));
		server.start();
	}

	@Test
	public void theRankingScreenShowsFloatScoresWithTheSettingsDecimals() {
		storedPlayer("Taro");
		Oblavex oblavex = start();
		oblavex.sendScore(2, 12.5f, answers::add);
		expect(Result.SUCCEEDED);
		// 12.5 shows as 12.50 because ranking 2's settings give two decimals. The own row repeats
		// the table's single row.
		assertEquals(Arrays.asList("1位 Taro 12.50", "1位 Taro 12.50"), Host.rankingRows(showRanking(oblavex, 2, 2)));
	}

	@Test
	public void aPlayerThatTheServerForgotIsClearedAndPromptedOnARankRequest() {
		Oblavex oblavex = playerWithScore("Taro", 100);
		oblavex.doAuthentication();
		Host.await(() -> logins.contains(true));
		// A second Oblavex for the same stored player withdraws it, so the server forgets a player
		// that oblavex still holds.
		start().withdraw();
		click(Host.nextStarted(game, WithdrawActivity.class), WithdrawActivity.BTN_YES_ID);
		// Waits until the withdrawal has cleared the stored player.
		Host.await(() -> new UserManager(game).restoreFromPreference() == null);
		// The rank request for the forgotten player clears oblavex's user and opens the prompt
		// instead of answering.
		requestRank(oblavex);
		Host.await(() -> oblavex.getUser() == null);
		Host.nextStarted(game, InductSignUpActivity.class);
		assertTrue(answers.isEmpty());
	}
}
