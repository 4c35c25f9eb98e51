/*
 * Turns the application label into text: getNameRes returns the manifest label's resource id,
 * which is 0 when the label is a literal string, and getName then asks the package manager for the
 * label.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

import android.content.Context;

/**
 * The app's name as the user sees it. getNameRes gives the key that getName turns into a name.
 */
public final class AppNames {
	private AppNames() {
	}

	public static int getNameRes(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getName(Context context, int id) {
		if (id != 0) {
			return context.getString(id);
		}
		return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
	}
}
