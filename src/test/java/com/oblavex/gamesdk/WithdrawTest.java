/*
 * Checks withdrawal. Yes clears the player, shows a completion message and closes after its OK,
 * and the next start has neither player nor achievement. No keeps the player stored.
 */
package com.oblavex.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class WithdrawTest extends GameTest {

	@Test
	public void yesClearsThePlayerAndTheNextStartHasNone() {
		storedPlayer("Taro");
		Oblavex oblavex = start();
		oblavex.giveAchievement(1, answers::add);
		expect(ResultListener.Result.SUCCEEDED);

		oblavex.withdraw();
		WithdrawActivity screen = Host.nextStarted(game, WithdrawActivity.class);
		click(screen, WithdrawActivity.BTN_YES_ID);
		// The completion dialog appears once withdrawal is done, and by then oblavex has no user.
		Host.await(() -> "退会処理が完了しました。".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertNull(oblavex.getUser());
		// The screen closes only after the dialog's OK is pressed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.await(screen::isFinishing);

		Oblavex next = start();
		assertNull(next.getUser());
		// The achievement given before withdrawal is gone at the next start too.
		assertFalse(next.hasAchievementGiven(1));
	}

	@Test
	public void noKeepsThePlayer() {
		User user = storedPlayer("Taro");
		Oblavex oblavex = start();
		oblavex.withdraw();
		WithdrawActivity screen = Host.nextStarted(game, WithdrawActivity.class);
		// No closes the screen at once and leaves the stored player.
		click(screen, WithdrawActivity.BTN_NO_ID);
		assertTrue(screen.isFinishing());
		assertEquals(user.getUserId(), start().getUser().getUserId());
	}
}
