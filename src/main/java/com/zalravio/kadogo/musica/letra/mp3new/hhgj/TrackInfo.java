/*
 * Mutable holder filled by readTags, whose fields stay null when tags are missing.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

/**
 * The tags read from an audio file.
 */
public class TrackInfo {
	public String artist;
	public String album;
	public String year;
}
