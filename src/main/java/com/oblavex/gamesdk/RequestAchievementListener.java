/*
 * A callback that receives an achievement request's outcome and the list of achievements.
 */
package com.oblavex.gamesdk;

import java.util.List;

public interface RequestAchievementListener {
	public enum Result {
		SUCCEEDED, NETWORK_ERROR, AUTHENTICATION_ERROR, OTHER,
	}

	public void onFinishProcess(Result result, List<Achievement> achievements);
}
