package com.oblavex.gamesdk;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
