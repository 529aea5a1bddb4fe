/*
 * Checks Ranking.updateScore's local rules for each UpdateType and SortType, and the text forms of
 * ScoreFloat and ScoreTime. These tests call no server.
 */
package com.oblavex.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.oblavex.gamesdk.RankingSettings.ScoreType;
import com.oblavex.gamesdk.RankingSettings.SortType;
import com.oblavex.gamesdk.RankingSettings.UpdateType;
import com.oblavex.gamesdk_lib.Ranking;

import org.junit.Test;

public class ScoreRulesTest extends GameTest {
	/**
	 * Each ranking built by the helper takes the next id, 10, 11 and so on, so no two rankings in
	 * a test share one.
	 */
	private int nextId = 10;

	private Ranking ranking(ScoreType scoreType, SortType sortType, UpdateType updateType, Score first) {
		Ranking ranking = new Ranking(game, nextId++, new RankingSettings("r", scoreType, 0, sortType, updateType));
		// The first score into a ranking with none must be accepted.
		assertTrue(ranking.updateScore(first));
		return ranking;
	}

	@Test
	public void updateScoreAddsOrKeepsTheBetterScoreBySortType() {
		Ranking increase = ranking(ScoreType.LONG, SortType.DESC, UpdateType.INCREASE, new ScoreLong(5));
		// INCREASE adds the scores: 5 + 7 gives 12.
		assertTrue(increase.updateScore(new ScoreLong(7)));
		assertEquals(new ScoreLong(12), increase.getScore());

		Ranking desc = ranking(ScoreType.LONG, SortType.DESC, UpdateType.PRESERVE_HIGHEST, new ScoreLong(50));
		// Under DESC, 40 is worse and 50 only equal, so neither replaces 50. Only a strictly
		// better score is kept.
		assertFalse(desc.updateScore(new ScoreLong(40)));
		assertFalse(desc.updateScore(new ScoreLong(50)));
		assertTrue(desc.updateScore(new ScoreLong(60)));
		assertEquals(new ScoreLong(60), desc.getScore());

		Ranking asc = ranking(ScoreType.TIME, SortType.ASC, UpdateType.PRESERVE_HIGHEST, new ScoreTime(50));
		// Under ASC, lower is better: 60 is refused and 40 replaces 50.
		assertFalse(asc.updateScore(new ScoreTime(60)));
		assertTrue(asc.updateScore(new ScoreTime(40)));
		assertEquals(new ScoreTime(40), asc.getScore());
	}

	@Test
	public void updateScoreOnFloatRankings() {
		Ranking increase = ranking(ScoreType.FLOAT, SortType.DESC, UpdateType.INCREASE, new ScoreFloat(1.5f));
		assertTrue(increase.updateScore(new ScoreFloat(2.25f)));
		// 1.5 + 2.25 is exactly 3.75 in float, so equality holds.
		assertEquals(new ScoreFloat(3.75f), increase.getScore());

		Ranking asc = ranking(ScoreType.FLOAT, SortType.ASC, UpdateType.TOTAL_OF_EACH_APPS_HIGHEST, new ScoreFloat(2.5f));
		// TOTAL_OF_EACH_APPS_HIGHEST keeps the better score locally. Under ASC, an equal 2.5 and a
		// worse 3 are refused and 1.5 is kept.
		assertFalse(asc.updateScore(new ScoreFloat(2.5f)));
		assertFalse(asc.updateScore(new ScoreFloat(3f)));
		assertTrue(asc.updateScore(new ScoreFloat(1.5f)));
		assertEquals(new ScoreFloat(1.5f), asc.getScore());
	}

	@Test
	public void scoreTexts() {
		// The expected JSON text is the float's IEEE 754 bits as eight lowercase hex digits.
		assertEquals("3f800000", new ScoreFloat(1f).getJSONObject());
		assertEquals("c0200000", new ScoreFloat(-2.5f).getJSONObject());
		// The String constructor reads that form back, so c0200000 gives -2.5f again.
		assertEquals(-2.5f, new ScoreFloat("c0200000").getScore(), 0f);
		// A text shorter than eight digits is expected to read as 0f.
		assertEquals(0f, new ScoreFloat("3f80").getScore(), 0f);
		// The expected display keeps integers whole, cuts 123.45678 to four decimals, and writes
		// large values in E notation with four decimals.
		assertEquals("1234567", new ScoreFloat(1234567.9f).toString());
		assertEquals("123.4567", new ScoreFloat(123.45678f).toString());
		assertEquals("1.2345E7", new ScoreFloat(1.2345678E7f).toString());
		// 83456 splits as 1 × 60000 + 23 × 1000 + 456, shown as minutes, seconds and thousandths.
		assertEquals("1'23\"456", new ScoreTime(83456).toString());
	}
}
