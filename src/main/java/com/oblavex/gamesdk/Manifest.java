/*
 * An empty final class in the package, with no members.
 */
package com.oblavex.gamesdk;

public final class Manifest {
}
