/*
 * Gives every screen one lifecycle order. onCreate calls the subclass's setContentView hook,
 * installs the R.id.toolbar view as action bar when it exists, and shows Up only when the subclass
 * reports a reachable parent. onPostCreate passes the theme's primary colour to
 * onToolbarSwatchReady and schedules onDelayedAdLoad one second later on a Handler that onDestroy
 * clears. An Up press walks getParentClassNamesArray through findParent and relaunches the first
 * class the package manager knows, closing the screens above it.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the screen through its setContentView hook, sets up its
 * Toolbar, its Up navigation to a reachable parent screen, and the delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	static final long AD_LOAD_DELAY_MS = 1000L;

	private final Handler handler = new Handler();

	/**
	 * Checks the parent screens named by a screen to see whether one of them is part of this app
	 * (declared in its manifest), so that Up can lead to it.
	 */
	public static class ParentChecker {
		public ParentChecker() {
		}

		boolean isParentReachable(Activity activity, String style) {
			return findParent(activity) != null;
		}
	}

	/**
	 * Returns the first name in the screen's parent list that the package manager resolves as a
	 * component of this app. It returns null for a screen that is not an AndromoActivity, for an
	 * empty list, or when no name resolves. The array's order is the order of preference.
	 */
	private static String findParent(Activity activity) {
		if (!(activity instanceof AndromoActivity)) {
			return null;
		}
		for (String name : ((AndromoActivity)activity).getParentClassNamesArray()) {
			try {
				activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
				return name;
			} catch (PackageManager.NameNotFoundException e) {
				// not a screen of this app
			}
		}
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The hook must run before the Toolbar lookup, since R.id.toolbar only exists once the
		// layout is set.
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
		ActionBar actionBar = getSupportActionBar();
		// getSupportActionBar is null when no Toolbar was installed and the theme gives no action
		// bar; Up is then never shown.
		if (actionBar != null && isParentReachable()) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The screen's views exist now, so it can take the Toolbar's colours.
		if (isToolbarEnabled()) {
			onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
		}
		this.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The post can fire after the user has left, so a finishing screen skips the ad
				// load.
				if (!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		}, AD_LOAD_DELAY_MS);
	}

	@Override
	protected void onDestroy() {
		// A null token removes every pending callback, so the ad-load Runnable cannot run against
		// a destroyed screen.
		this.handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/** Ends the screen's own options menu. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			String parent = findParent(this);
			if (parent != null) {
				Intent up = new Intent().setClassName(this, parent);
				// CLEAR_TOP reuses a parent instance already in the task by closing the screens
				// above it, and finish removes this screen.
				up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(up);
				finish();
				return true;
			}
		}
		// Any other item, or Up with no resolvable parent, falls through to the default handling.
		return super.onOptionsItemSelected(item);
	}

	/** Called a moment after the screen starts, when its ads may load. */
	public void onDelayedAdLoad() {
	}

	/** The Toolbar's background and text colours, -1 for none. */
	protected void onToolbarSwatchReady(int bgColor, int fgColor) {
	}

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	/**
	 * Decides only whether onCreate shows Up; onOptionsItemSelected still needs findParent to
	 * resolve a parent before it navigates.
	 */
	protected abstract boolean isParentReachable();

	protected boolean isToolbarEnabled() {
		return true;
	}
}
