/*
 * Checks sign-up. The pages store and log in the player with the default locale's country. An
 * empty nickname leaves no player. The prompt's sign-up button opens SignUpActivity. Later lets
 * the prompt return, and never again silences it.
 */
package com.oblavex.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.oblavex.gamesdk_lib.UserManager;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;

public class SignUpTest extends GameTest {

	@Test
	public void signUpStoresAndLogsInThePlayer() throws Exception {
		Oblavex oblavex = start();
		oblavex.signUp();
		Host.browseSignUp(Host.nextStarted(game, SignUpActivity.class), "花子");
		Host.await(() -> !logins.isEmpty());
		assertEquals(Arrays.asList(true), logins);
		User user = oblavex.getUser();
		assertEquals("花子", user.getName());
		// The country saved with the player is the default locale's.
		assertEquals(Locale.getDefault().getCountry(), user.getProperty("country"));
		// A new Oblavex restores the same player from preferences.
		assertEquals(user.getUserId(), start().getUser().getUserId());
	}

	@Test
	public void anEmptyNicknameLeavesNoPlayer() throws Exception {
		Oblavex oblavex = start();
		oblavex.signUp();
		SignUpActivity page = Host.nextStarted(game, SignUpActivity.class);
		// With an empty nickname the page still closes, and nothing is stored.
		Host.browseSignUp(page, "");
		assertTrue(page.isFinishing());
		assertNull(oblavex.getUser());
		assertNull(new UserManager(game).restoreFromPreference());
	}

	@Test
	public void withoutAPlayerThePromptLeadsToSignUp() {
		start().doAuthentication();
		InductSignUpActivity prompt = Host.nextStarted(game, InductSignUpActivity.class);
		click(prompt, InductSignUpActivity.BTN_SIGNUP_ID);
		assertTrue(prompt.isFinishing());
		Host.nextStarted(game, SignUpActivity.class);
	}

	@Test
	public void laterAsksAgainAndNeverAgainSilencesThePrompt() {
		start().doAuthentication();
		click(Host.nextStarted(game, InductSignUpActivity.class), InductSignUpActivity.BTN_LATER_ID);
		// Later starts no further activity.
		assertNull(shadowOf(game).getNextStartedActivity());
		// The next doAuthentication prompts again.
		start().doAuthentication();
		click(Host.nextStarted(game, InductSignUpActivity.class), InductSignUpActivity.BTN_NEVER_ID);
		start().doAuthentication();
		// After never again, the next login starts no prompt.
		assertNull(shadowOf(game).getNextStartedActivity());
	}
}
