/*
 * A callback that receives a ranking table request's outcome, its entries and the number of other
 * users.
 */
package com.oblavex.gamesdk;

import java.util.List;

public interface RequestRankingDataListener {
	public enum Result {
		SUCCEEDED, NETWORK_ERROR, AUTHENTICATION_ERROR, OTHER,
	}

	public void onFinishProcess(Result result, List<RankingListElement> rankingList, int otherUserNum);
}
