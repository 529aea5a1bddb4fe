/*
 * Checks what Oblavex reads when built. It reads the shipped settings' achievement names and
 * ranking settings, and restores the stored player with all its fields. It rejects a tampered
 * stored value, and finds a player that another app stored.
 */
package com.oblavex.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.oblavex.gamesdk.Oblavex.CollectionType;
import com.oblavex.gamesdk.Oblavex.TermType;
import com.oblavex.gamesdk.RankingSettings.ScoreType;
import com.oblavex.gamesdk.RankingSettings.SortType;
import com.oblavex.gamesdk.RankingSettings.UpdateType;
import com.oblavex.gamesdk_lib.UserManager;

import java.io.File;

import org.junit.Test;

public class StartTest extends GameTest {

	@Test
	public void readsTheShippedSettingsFile() {
		storedPlayer("Taro");
		Oblavex oblavex = start();
		assertEquals("はじめの一歩", oblavex.getAchievementName(1));
		// An id missing from the settings gives a null name.
		assertNull(oblavex.getAchievementName(99));

		oblavex.showRanking(2, TermType.TOTAL, 0, CollectionType.TOTAL);
		Intent intent = shadowOf(game).getNextStartedActivity();
		// showRanking hands the entry point and the ranking's settings to the screen as intent
		// extras, read here without opening it.
		assertEquals("http://127.0.0.1:18080/api/v1", intent.getStringExtra("commandEntryPoint"));
		RankingSettings settings = (RankingSettings) intent.getSerializableExtra("rankingSettings");
		assertEquals("飛距離", settings.getName());
		assertEquals(ScoreType.FLOAT, settings.getScoreType());
		assertEquals(2, settings.getAfterDecimalPoint());
		assertEquals(SortType.DESC, settings.getSortType());
		assertEquals(UpdateType.PRESERVE_HIGHEST, settings.getUpdateType());
	}

	@Test
	public void restoresThisAppsPlayerWholeAndNoTamperedOne() {
		User stored = new User("u1", "Taro", "t1");
		stored.setProperty("country", "JP");
		new UserManager(game).storeToPreference(stored);
		User user = start().getUser();
		assertEquals("u1 Taro t1 JP", user.getUserId() + " " + user.getName() + " " + user.getTerminalId() + " "
				+ user.getProperty("country"));

		SharedPreferences prefs = game.getSharedPreferences("__oblavex_user__" + game.getPackageName(), 0);
		String value = prefs.getString("a", null);
		// Swaps the first character between a and b, so the value changes but keeps its length.
		prefs.edit().putString("a", (value.charAt(0) == 'a' ? "b" : "a") + value.substring(1)).commit();
		// The altered value is not restored, and start gives no user.
		assertNull(start().getUser());
	}

	@Test
	public void restoresAPlayerThatAnotherAppStored() throws Exception {
		// Installs a second package whose data directory sits beside the game's, so
		// createPackageContext gives it its own preferences.
		ApplicationInfo app = new ApplicationInfo();
		app.packageName = "com.example.othergame";
		app.dataDir = new File(game.getFilesDir().getParentFile(), "othergame").getPath();
		app.targetSdkVersion = 23;
		PackageInfo info = new PackageInfo();
		info.packageName = app.packageName;
		info.applicationInfo = app;
		shadowOf(game.getPackageManager()).installPackage(info);
		Context other = game.createPackageContext(app.packageName, 0);
		// The player is stored only through the other app's context.
		new UserManager(other).storeToPreference(new User("u2", "Hanako", "t2"));

		assertEquals("u2", start().getUser().getUserId());
		// After start, the game's own UserManager also finds u2.
		assertEquals("u2", new UserManager(game).restoreFromPreference().getUserId());
	}
}
