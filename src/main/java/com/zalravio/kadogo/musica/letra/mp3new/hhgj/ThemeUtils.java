/*
 * Resolves attributes against a theme. An attribute can lead to a style resource, that style can
 * be turned into a standalone theme, and colours are read from either theme with a fallback when
 * the attribute is absent.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and themes from the current theme's attributes.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The theme resource an attribute points at, or 0. */
	public static int getThemeRes(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, references are followed, so resourceId is the final resource
		// rather than an intermediate attribute.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	public static Resources.Theme getTheme(Context context, int themeRes) {
		Resources.Theme theme = context.getResources().newTheme();
		theme.applyStyle(themeRes, true);
		return theme;
	}

	public static int getPrimaryColor(Resources.Theme theme) {
		return getColor(theme, android.R.attr.textColorPrimary, -1);
	}

	/** The theme's secondary text colour, or the active colour when it has none. */
	public static int deriveInactiveColor(Resources.Theme theme, int activeColor) {
		return getColor(theme, android.R.attr.textColorSecondary, activeColor);
	}

	public static int resolveColor(Context context, int attr) {
		return getColor(context.getTheme(), attr, 0);
	}

	private static int getColor(Resources.Theme theme, int attr, int fallback) {
		// The one-element array puts the attribute at index 0, and the finally recycles the
		// TypedArray even if getColor throws.
		TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getColor(0, fallback);
		} finally {
			a.recycle();
		}
	}
}
