/*
 * Lists the stages of loading, expanding and saving a playlist, each with its in-progress, done
 * and error outcome; saving has no cancelled state.
 */
package com.dev.app.pro.halim.hafize;

/** Where a playlist manager's last job stands. The managers store it by name. */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
