/*
 * Checks doAuthentication. A stored player the server knows takes the server's name and country.
 * One the server does not know is cleared from storage, the sign-up prompt starts, and no login is
 * reported.
 */
package com.oblavex.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.oblavex.gamesdk_lib.UserManager;

import java.util.Arrays;

import org.junit.Test;

public class LoginTest extends GameTest {

	@Test
	public void loginTakesTheNameAndPropertiesThatTheServerHolds() {
		String[] ids = server.register("次郎", "JP");
		// The stored name differs from the server's 次郎, so the assertion shows that login replaced
		// it.
		new UserManager(game).storeToPreference(new User(ids[0], "old name", ids[1]));
		Oblavex oblavex = start();
		oblavex.doAuthentication();
		Host.await(() -> !logins.isEmpty());
		assertEquals(Arrays.asList(true), logins);
		assertEquals("次郎", oblavex.getUser().getName());
		assertEquals("JP", oblavex.getUser().getProperty("country"));
	}

	@Test
	public void aPlayerThatTheServerDoesNotKnowIsClearedAndPrompted() {
		new UserManager(game).storeToPreference(new User("nobody", "Nobody", "none"));
		Oblavex oblavex = start();
		oblavex.doAuthentication();
		Host.await(() -> oblavex.getUser() == null);
		Host.nextStarted(game, InductSignUpActivity.class);
		assertNull(start().getUser());
		assertTrue(logins.isEmpty());
	}
}
