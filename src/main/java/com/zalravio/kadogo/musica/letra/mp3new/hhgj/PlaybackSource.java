/*
 * An enum with one constant, STREAM; no other source is defined.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

/**
 * Where the user prefers tracks to be played from.
 */
public enum PlaybackSource {
	STREAM
}
