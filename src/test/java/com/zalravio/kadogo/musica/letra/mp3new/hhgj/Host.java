/*
 * Test harness that plays the Android host under Robolectric. bindable creates a service and
 * registers its binder for a bind intent, and open makes sure both audio services exist before
 * launching a screen. settle then idles the main looper and runs each started service until none
 * remain, skipping intents that only record a bind. await repeats settle while polling a
 * condition, and the row helpers lay out the screen's list and long-press rows. Service
 * controllers belong to one Host, so tests build a new Host to act as a restart.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.StandInHosts;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's screens as the host would: opens a launcher entry, runs the services it starts
 * and binds, and delivers their broadcasts.
 */
final class Host {
	/**
	 * Started at most once across all Host instances until stopHosts clears it.
	 */
	static StandInHosts hosts;
	/**
	 * One controller per service class, which run reuses so later intents reach the same instance
	 * that was bound.
	 */
	final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Bind intents recorded so that settle can tell them apart from real starts.
	 */
	private final List<Intent> binds = new ArrayList<>();

	/** A new host: the receivers of earlier screens, kept by the static LocalBroadcastManager, go. */
	Host() {
		try {
			// Clears private statics by reflection, and a renamed field makes the constructor fail
			// with AssertionError.
			java.lang.reflect.Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
			// The cache maps of earlier runs, which AudioCacheService keeps in a static, go too.
			java.lang.reflect.Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
			maps.setAccessible(true);
			maps.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void startHosts() throws IOException {
		if (hosts == null) {
			hosts = StandInHosts.start();
		}
	}

	static void stopHosts() {
		hosts.stop();
		hosts = null;
	}

	/** The launcher entries of the manifest. */
	static List<Class<? extends Activity>> launcherScreens() throws ClassNotFoundException {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<Class<? extends Activity>> screens = new ArrayList<>();
		for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
			// asSubclass throws ClassCastException if a launcher entry is not an Activity.
			screens.add(Class.forName(info.activityInfo.name).asSubclass(Activity.class));
		}
		return screens;
	}

	/** Creates the service, as binding it would, and hands its binder to whoever binds it. */
	<S extends Service> S bindable(Class<S> type) {
		ServiceController<S> controller = Robolectric.buildService(type).create();
		this.services.put(type, controller);
		S service = controller.get();
		Intent bind = new Intent(RuntimeEnvironment.getApplication(), type);
		// The START action on the bind intent makes a start intent with that action and component
		// filterEquals it, so settle treats it as a bind.
		if (type == AudioService.class) {
			bind.setAction("com.zalravio.kadogo.musica.letra.mp3new.hhgj.audio.action.START");
		}
		this.binds.add(bind);
		// Robolectric hands this binder to any bindService call whose intent matches bind.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				bind.getComponent(), service.onBind(bind));
		return service;
	}

	<T extends Activity> ActivityController<T> open(Class<T> screen) {
		if (!this.services.containsKey(AudioService.class)) {
			bindable(AudioService.class);
		}
		if (!this.services.containsKey(AudioCacheService.class)) {
			bindable(AudioCacheService.class);
		}
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), screen);
		// setup runs the activity through create, start, resume and visible, and settle then runs
		// the services the screen started.
		ActivityController<T> controller = Robolectric.buildActivity(screen, main).setup();
		settle();
		return controller;
	}

	/** Runs what was started and bound, and delivers the broadcasts, until all is quiet. */
	void settle() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Capped at 50 rounds, so a service that keeps starting itself cannot hang a test.
		for (int round = 0; round < 50; ++round) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = app.getNextStartedService();
			if (started == null) {
				return;
			}
			if (!isBind(started)) {
				run(started);
			}
		}
	}

	/** Robolectric lists the bindings among the started services; binding starts nothing. */
	private boolean isBind(Intent intent) {
		for (Intent bind : this.binds) {
			if (bind.filterEquals(intent)) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	void run(Intent intent) {
		try {
			Class<? extends Service> type = (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
			ServiceController<? extends Service> controller = this.services.get(type);
			if (controller == null) {
				controller = Robolectric.buildService(type, intent).create();
				this.services.put(type, controller);
			}
			Service service = controller.get();
			// Services that are not IntentServices and actions ending in .CANCEL go to
			// onStartCommand, while a null action becomes the string "null" and is handled.
			if (service instanceof IntentService && !String.valueOf(intent.getAction()).endsWith(".CANCEL")) {
				// The work runs here, as the worker thread would run it.
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			} else {
				// Every start is given flags 0 and startId 1.
				service.onStartCommand(intent, 0, 1);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Lets background work finish until the condition holds (5 s at most). */
	void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// Allows 500 tries of a 10 ms sleep plus a settle, and returns silently when time runs
		// out, so callers check the condition again.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); ++i) {
			Thread.sleep(10);
			settle();
		}
	}

	/** Long-presses a row and picks an item of the context menu that opens. */
	static List<String> pickFromRowMenu(Activity screen, int row, String choice) {
		// Laying out the list first makes sure the row's child view exists before it is
		// long-pressed.
		rows(screen);
		((RecyclerView)screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
		android.widget.ListView menu = ((android.app.AlertDialog)org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.getCount(); ++i) {
			titles.add(((android.view.MenuItem)menu.getItemAtPosition(i)).getTitle().toString());
		}
		// A null choice only lists the menu titles without clicking one.
		if (choice != null) {
			shadowOf(menu).performItemClick(titles.indexOf(choice));
		}
		return titles;
	}

	/** The titles the screen's list shows. */
	static List<String> rows(Activity screen) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Measuring with unspecified specs and then laying out at 1080 by 1920 makes the
		// RecyclerView create its row views.
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); ++i) {
			titles.add(((TextView)list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
		return titles;
	}
}
