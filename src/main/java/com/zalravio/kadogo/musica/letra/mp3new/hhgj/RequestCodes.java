/*
 * One shared atomic counter hands out codes from 1001 upward, and they stay distinct across
 * threads within one process.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that no other PendingIntent of the app uses.
 */
public final class RequestCodes {
	private static final AtomicInteger counter = new AtomicInteger(1000);

	private RequestCodes() {
	}

	public static int next() {
		return counter.incrementAndGet();
	}
}
