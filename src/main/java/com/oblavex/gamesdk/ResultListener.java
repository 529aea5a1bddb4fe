package com.oblavex.gamesdk;

/**
 * Completion callback for requests that return only an outcome code.
 */
public interface ResultListener {
	/**
	 * 実行結果。
	 */
	public enum Result {
		/** 成功。 */
		SUCCEEDED,
		/** ネットワーク上のエラー。 */
		NETWORK_ERROR,
		/** アクセス権限エラー。 */
		AUTHENTICATION_ERROR,
		/** その他の詳細不明のエラー。 */
		OTHER,
	}

	/**
	 * 完了通知のコールバックメソッド。
	 * 
	 * @param result
	 *            ResultListener.Result
	 */
	public void onFinishProcess(Result result);
}
