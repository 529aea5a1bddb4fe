/*
 * Runs a single Robolectric test that plays the SDK's whole flow against RankingServerStub: sign
 * up, send a score, read the own rank, the table, give an achievement, then open the ranking
 * screen. It prints each answer. The nickname and score come from the system properties nickname
 * and score, defaulting to Taro and 1200. Each listener increments answers, and awaitAnswers waits
 * for the running total, so each request finishes before the next starts.
 */
package com.oblavex.example;

import android.app.Activity;

import com.oblavex.gamesdk.Host;
import com.oblavex.gamesdk.Oblavex;
import com.oblavex.gamesdk.RankingActivity;
import com.oblavex.gamesdk.RankingListElement;
import com.oblavex.gamesdk.SignUpActivity;
import com.oblavex.gamesdk.User;
import com.oblavex.stubs.RankingServerStub;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A game using the SDK, with Robolectric as its Android host and the ranking server's stand-in:
 * mvn -q test -Dtest=ExampleGame -Dnickname=Taro -Dscore=1200
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
	/**
	 * Running count of listener answers. The four awaitAnswers calls wait for 1, 2, 3 and 4.
	 */
	private int answers;

	@Test
	public void play() throws Exception {
		RankingServerStub server = new RankingServerStub();
		server.start();
		try {
			// This plain Activity plays the game's screen. The SDK starts its activities from it,
			// and Host.nextStarted opens them.
			Activity game = Robolectric.buildActivity(Activity.class).setup().get();
			Oblavex oblavex = new Oblavex(game, "example-key", "example-app", 1, 1,
					ok -> System.out.println("onLogin: " + ok));

			oblavex.signUp();
			// browseSignUp walks the sign-up pages on the server and types the nickname into the
			// SDK's dialog.
			Host.browseSignUp(Host.nextStarted(game, SignUpActivity.class), System.getProperty("nickname", "Taro"));
			User user = oblavex.getUser();
			// An empty nickname, for one, leaves no user. The test then ends early, and the
			// finally block still stops the server.
			if (user == null) {
				System.out.println("No player was signed up.");
				return;
			}
			System.out.println("Signed up: " + user.getName() + " (userId " + user.getUserId() + ")");

			// Long.getLong gives 1200 when the property is absent or not a number.
			oblavex.sendScore(1, Long.getLong("score", 1200), result -> answer("sendScore: " + result));
			awaitAnswers(1);
			oblavex.requestRankOfCurrentUser(1, Oblavex.TermType.TOTAL, 0, Oblavex.CollectionType.TOTAL,
					(result, rank, score) -> answer("rank: " + result + ", rank " + rank + ", score " + score));
			awaitAnswers(2);
			oblavex.requestRankingData(1, Oblavex.TermType.TOTAL, 0, Oblavex.CollectionType.TOTAL,
					(result, rows, others) -> answer("ranking table: " + result + table(rows)));
			awaitAnswers(3);
			oblavex.giveAchievement(1, result -> answer("giveAchievement " + oblavex.getAchievementName(1) + ": " + result));
			awaitAnswers(4);

			oblavex.showRanking(1, Oblavex.TermType.TOTAL, 0, Oblavex.CollectionType.TOTAL);
			RankingActivity screen = Host.nextStarted(game, RankingActivity.class);
			// Waits until the screen shows more than one RankView row before printing.
			Host.await(() -> Host.rankingRows(screen).size() > 1);
			System.out.println("ranking screen: " + Host.rankingRows(screen));
		} finally {
			// Stops the server even when a step throws, so the next start can bind the same
			// address.
			server.stop();
		}
	}

	private void answer(String line) {
		System.out.println(line);
		answers++;
	}

	private void awaitAnswers(int count) {
		Host.await(() -> answers >= count);
	}

	private static String table(List<RankingListElement> rows) {
		StringBuilder sb = new StringBuilder();
		for (RankingListElement row : rows) {
			// Each row prints as [rank name score], with the score through Score's toString.
			sb.append(" [").append(row.getRank()).append(" ").append(row.getName()).append(" ").append(row.getScore()).append("]");
		}
		return sb.toString();
	}
}
