/*
 * Checks achievements through Oblavex against RankingServerStub. Giving one notifies the player
 * and marks it. The state comes from the server, or from the last answer when the server is down.
 * A given achievement is found at the next start. One given offline is sent at the next login.
 * Without a player nothing happens. Listener answers collect in GameTest's answers list, and
 * expect takes them in order.
 */
package com.oblavex.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.oblavex.gamesdk.ResultListener.Result;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AchievementTest extends GameTest {

	/**
	 * Joins id and name, so 2 and 百点突破 give 2百点突破, and one string checks both.
	 */
	private static List<String> names(List<Achievement> achievements) {
		String[] names = new String[achievements.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = achievements.get(i).getId() + achievements.get(i).getName();
		}
		return Arrays.asList(names);
	}

	private void requestState(Oblavex oblavex) {
		// The result and the name list form one answer, matching expect's multi-argument form,
		// which compares against Arrays.asList of its arguments.
		oblavex.requestAchievementState((result, achievements) -> answers.add(Arrays.asList(result, names(achievements))));
	}

	@Test
	public void givingAnAchievementNotifiesAndMarksItGiven() {
		storedPlayer("Taro");
		Oblavex oblavex = start();
		oblavex.giveAchievement(1, answers::add);
		expect(Result.SUCCEEDED);
		assertTrue(oblavex.hasAchievementGiven(1));
		NotificationManager notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification under id 1000001 carries the achievement's name in its ticker text.
		assertEquals("はじめの一歩 を獲得しました！", shadowOf(notifications).getNotification(1000001).tickerText);

		// Id 99 is not in the settings file, as StartTest shows, so the answer is OTHER and
		// nothing is marked.
		oblavex.giveAchievement(99, answers::add);
		expect(Result.OTHER);
		assertFalse(oblavex.hasAchievementGiven(99));
	}

	@Test
	public void stateComesFromTheServerElseFromTheCache() throws Exception {
		storedPlayer("Taro");
		Oblavex oblavex = start();
		oblavex.giveAchievement(2, answers::add);
		oblavex.giveAchievement(1, answers::add);
		expect(Result.SUCCEEDED);
		expect(Result.SUCCEEDED);
		requestState(oblavex);
		// The names come in the order the achievements were given, 2 then 1.
		expect(RequestAchievementListener.Result.SUCCEEDED, Arrays.asList("2百点突破", "1はじめの一歩"));

		server.stop();
		requestState(oblavex);
		// With the server down, the answer is NETWORK_ERROR yet still carries the list from the
		// previous answer.
		expect(RequestAchievementListener.Result.NETWORK_ERROR, Arrays.asList("2百点突破", "1はじめの一歩"));
		// Restarts the server so that GameTest's @After stops a running one.
		server.start();
	}

	@Test
	public void aGivenAchievementIsFoundAtTheNextStart() {
		storedPlayer("Taro");
		start().giveAchievement(3, answers::add);
		expect(Result.SUCCEEDED);

		Oblavex next = start();
		// A fresh Oblavex on the same game context knows the achievement without asking the
		// server, since getAchievementState returns at once.
		assertTrue(next.hasAchievementGiven(3));
		assertEquals(Arrays.asList("3名人"), names(next.getAchievementState()));
	}

	@Test
	public void anAchievementGivenOfflineIsSentAtTheNextLogin() throws Exception {
		storedPlayer("Taro");
		server.stop();
		start().giveAchievement(2, answers::add);
		// Giving fails with NETWORK_ERROR while the server is down, but the achievement is kept
		// for the next login.
		expect(Result.NETWORK_ERROR);
		server.start();

		Oblavex next = start();
		next.doAuthentication();
		// Waits for a successful login, which is when the pending achievement goes out, before
		// asking for the state.
		Host.await(() -> logins.contains(true));
		requestState(next);
		expect(RequestAchievementListener.Result.SUCCEEDED, Arrays.asList("2百点突破"));
	}

	@Test
	public void withoutAPlayerNothingIsGiven() {
		// No storedPlayer here, so there is no user.
		Oblavex oblavex = start();
		assertNull(oblavex.getUser());
		// Without a user, the achievement is neither marked nor answered, so answers stays empty.
		oblavex.giveAchievement(1, answers::add);
		assertFalse(oblavex.hasAchievementGiven(1));
		assertTrue(answers.isEmpty());
	}
}
