/*
 * Declares the callback that reports whether login ended authenticated.
 */
package com.oblavex.gamesdk;

public interface OblavexListener {
	void onLogin(boolean bAuthenticated);
}
