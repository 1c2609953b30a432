package com.quavotor.battery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the app in its host, Robolectric, as a phone would:
 * mvn -B test -Dtest=Launch -Dlevel=57 -Dplugged=0
 * Robolectric only records service starts; this plays Android's part and carries each one out on
 * one constantService. The tests use the same host part.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	static final int[] FIELDS = { R.id.main_txt_current, R.id.main_txt_average, R.id.main_txt_high,
			R.id.main_txt_low, R.id.main_txt_remCurrent, R.id.main_txt_remAverage, R.id.main_txt_remHigh,
			R.id.main_txt_remLow };
	static final int[] BUTTONS = { R.id.main_btn_refresh, R.id.main_btn_batteryUse, R.id.main_btn_reset };
	static constantService service;

	/** A new process: no running service, and constantService loads "data" again. */
	static void newProcess() {
		service = null;
		constantService.loaded = false;
		constantService.lastBattery = 0;
	}

	/** The battery state that Android keeps sticky and hands every BatteryChange. */
	static void battery(int level, int plugged) {
		// Sticky, so a receiver registered later still gets it; a later call replaces the state.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra("level", level).putExtra("plugged", plugged));
	}

	/** Delivers the broadcasts and carries out the service starts until nothing more happens. */
	static void run() {
		ShadowLooper.idleMainLooper();
		// getNextStartedService removes each start, so the loop ends once no new start is queued.
		for (Intent start; (start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			// Only the first start creates the service; later ones reuse it, as with a running
			// service.
			if (service == null)
				service = Robolectric.buildService(constantService.class, start).create().get();
			service.onStartCommand(start, 0, 0);
			// Handling a start may broadcast or start again, so the looper is idled each pass.
			ShadowLooper.idleMainLooper();
		}
	}

	static Notification notification() {
		// Needs run() or a test to have set service first.
		return shadowOf(service).getLastForegroundNotification();
	}

	@Test
	public void launch() {
		newProcess();
		// Reads the system properties level and plugged, which are 57 and 0 when unset.
		battery(Integer.getInteger("level", 57), Integer.getInteger("plugged", 0));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		run();
		MainActivity screen = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// Carries out the starts the screen made while opening.
		run();
		for (int[] ids : new int[][] { FIELDS, BUTTONS })
			for (int id : ids)
				System.out.println(screen.getResources().getResourceEntryName(id) + ": "
						+ ((TextView) screen.findViewById(id)).getText());
		Notification shown = notification();
		System.out.println("notification: " + shown.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
				+ shown.extras.getCharSequence(Notification.EXTRA_TEXT) + " | icon "
				+ screen.getResources().getResourceEntryName(shown.icon));
	}
}
