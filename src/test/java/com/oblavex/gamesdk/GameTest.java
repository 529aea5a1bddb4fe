package com.oblavex.gamesdk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.oblavex.gamesdk_lib.UserManager;
import com.oblavex.stubs.RankingServerStub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A game's screen and the ranking server's stand-in, for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
	protected RankingServerStub server;
	protected Activity game;
	/**
	 * Holds one entry per onLogin call, from every Oblavex that start() makes.
	 */
	protected final List<Boolean> logins = new ArrayList<Boolean>();
	/** What the listeners answered, in order; multi-argument answers as lists. */
	protected final List<Object> answers = new ArrayList<Object>();

	@Before
	public void startServer() throws Exception {
		server = new RankingServerStub();
		// Each test gets a fresh server with no players, so a stored player must be registered
		// through storedPlayer.
		server.start();
		game = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected Oblavex start() {
		// Each call makes a new SDK on the same activity, as if the game started again; all of
		// them share logins.
		return new Oblavex(game, "key", "app", 1, 1, logins::add);
	}

	/** A player that the server knows, stored as this app's player. */
	protected User storedPlayer(String name) {
		String[] ids = server.register(name, "JP");
		User user = new User(ids[0], name, ids[1]);
		new UserManager(game).storeToPreference(user);
		return user;
	}

	/** The next listener answer. */
	protected Object next() {
		Host.await(() -> !answers.isEmpty());
		// Removes the answer it returns, so each expect consumes exactly one answer, in order.
		return answers.remove(0);
	}

	protected void expect(Object... answer) {
		// A single value is compared bare; several are compared as a list, matching how
		// multi-argument listeners add theirs.
		assertEquals(answer.length == 1 ? answer[0] : Arrays.asList(answer), next());
	}

	protected static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}
}
