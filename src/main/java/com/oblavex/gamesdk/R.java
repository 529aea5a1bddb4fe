package com.oblavex.gamesdk;

public final class R {
}
