/*
 * Wraps a service in a Binder for clients in the same process.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's services to clients in the same process. It holds only a weak
 * reference, so a bound client does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
	/**
	 * get() returns null once the service is collected, so every client must check it before use.
	 */
	public final WeakReference<T> serviceReference;

	public LocalBinder(T service) {
		this.serviceReference = new WeakReference<T>(service);
	}
}
