/*
 * Fourteen states, grouped by kind of work: loading, expanding and saving each have an in-progress
 * value and outcome values.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

/**
 * The state of a playlist manager's work. The names are stored in preferences and broadcast.
 */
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
