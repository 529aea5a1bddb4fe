package com.oblavex.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void readsTheShippedSettingsFile() {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		Oblavex oblavex = new Oblavex(game, "key", "app", 1, 1, null);
		assertEquals("はじめの一歩", oblavex.getAchievementName(1));
		assertNull(oblavex.getAchievementName(99));
	}
}
