/*
 * Answers whether the device has a connected network. It reaches the running application through
 * reflection on ActivityThread, then asks its ConnectivityManager for the active network.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network connection. Its callers hold no Context, so it asks the running
 * application's ConnectivityManager.
 */
public final class NetworkState {
	private NetworkState() {
	}

	public static boolean isConnected() {
		NetworkInfo info = getActiveNetwork();
		// A missing application, a missing manager or no active network each count as not
		// connected.
		return info != null && info.isConnected();
	}

	private static NetworkInfo getActiveNetwork() {
		Context context = getApplication();
		if (context == null) {
			return null;
		}
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm != null ? cm.getActiveNetworkInfo() : null;
	}

	private static Context getApplication() {
		try {
			// Any reflection failure gives null, which isConnected reports as not connected.
			return (Context)Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			return null;
		}
	}
}
