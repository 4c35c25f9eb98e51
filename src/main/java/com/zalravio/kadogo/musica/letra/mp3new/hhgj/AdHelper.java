/*
 * Keeps the ad container hidden: load hides a non-null container and reload does nothing, so
 * screens may call both at any point of their lifecycle.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this build: no ad is loaded, and the ad
 * container stays hidden.
 */
public final class AdHelper {
	private AdHelper() {
	}

	public static void load(Activity activity, LinearLayout container) {
		if (container != null) {
			container.setVisibility(View.GONE);
		}
	}

	public static void reload() {
	}
}
