/*
 * A plain holder of numbers parsed from a status page; one shared instance stands for no
 * statistics.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

/**
 * The statistics of a live stream, from its server's status page.
 */
public class ListenerStats {
	private static final ListenerStats EMPTY = new ListenerStats();

	public int online;
	public int currentListeners;
	public int totalListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	/**
	 * Package-private and set only by the parser; it starts as "", so getDescription does not
	 * return null.
	 */
	String song = "";

	/** The shared "no statistics" value; compare with ==. */
	public static ListenerStats empty() {
		return EMPTY;
	}

	/** The song now playing, or "". */
	public String getDescription() {
		return this.song;
	}
}
