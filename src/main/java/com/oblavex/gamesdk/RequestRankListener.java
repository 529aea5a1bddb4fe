/*
 * A callback that receives a rank request's outcome, the rank and its score.
 */
package com.oblavex.gamesdk;

public interface RequestRankListener {
	public enum Result {
		SUCCEEDED, NETWORK_ERROR, AUTHENTICATION_ERROR, OTHER,
	}

	public void onFinishProcess(Result result, int rank, Score score);
}
