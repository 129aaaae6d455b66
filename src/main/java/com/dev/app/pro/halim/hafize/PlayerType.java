/*
 * A single-value enum, so the ordinal the extra carries is 0.
 */
package com.dev.app.pro.halim.hafize;

/** The kind of player; the screens and the player pass it as its ordinal (extra PLAYER_TYPE). */
public enum PlayerType {
	STREAM
}
