/*
 * Robolectric tests of constantService's learning and its notification, each starting from the
 * default file and a fresh process. start builds the service and runs the start its BatteryChange
 * triggers. change calls onStartCommand directly after pushing the shared lastTime back, so a
 * measurement seems to span the given time. The tests then read the static averages, "data" or the
 * notification text.
 */
package com.quavotor.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.BatteryManager;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

	@Before
	public void defaults() throws IOException {
		// The expected times below are these defaults times a number of percent.
		AppTest.save(AppTest.DEFAULTS);
		Launch.newProcess();
	}

	/** Starts the service as Android would, with the battery that its own BatteryChange is handed. */
	private void start(int level, int plugged) {
		Launch.battery(level, plugged);
		Launch.service = Robolectric.buildService(constantService.class).create().get();
		Launch.run();
	}

	/** A battery change after the given time, straight to onStartCommand. */
	private void change(int level, int plugged, long elapsed) {
		// A negative elapsed moves lastTime forward, as if the clock went back.
		constantService.lastTime -= elapsed;
		Launch.service.onStartCommand(new Intent().putExtra("level", level).putExtra("plugged", plugged), 0, 0);
	}

	private String text() {
		return Launch.notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void learnsDischargeAndLoadsItAgain() throws IOException {
		start(60, 0);
		constantService.lastTime -= 600000;
		Launch.battery(58, 0);
		Launch.run();
		long[] saved = AppTest.saved();
		// Two percent in 600000 ms is 300000 ms each; averaged with the default 240000 that gives
		// about 270000, and the count in the fourth value goes from 1 to 2.
		assertEquals(270000, saved[0], 1000);
		assertEquals(2, saved[3]);

		String shown = text();
		// A service built again after onDestroy must show the same remaining time.
		Launch.service.onDestroy();
		start(58, 0);
		assertEquals(shown, text());

		// Zeroing the average makes the reload from "data" visible; a null intent must still reach
		// it.
		constantService.LTaverageDown = 0;
		Launch.newProcess();
		Robolectric.buildService(constantService.class).create().get().onStartCommand(null, 0, 0);
		assertEquals(saved[0], constantService.LTaverageDown);
	}

	@Test
	public void notificationShowsLevelAndTime() {
		start(57, 0);
		Notification shown = Launch.notification();
		assertEquals("Battery Charge: 57%", shown.extras.getCharSequence(Notification.EXTRA_TITLE));
		// 57 × 240000 ms = 13680000 ms = 03:48:00.
		assertEquals("Time remaining: 03:48:00", text());
		assertEquals("n57", RuntimeEnvironment.getApplication().getResources().getResourceEntryName(shown.icon));
		assertEquals(MainActivity.class.getName(),
				shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

		for (int plugged : new int[] { BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_PLUGGED_USB,
				BatteryManager.BATTERY_PLUGGED_WIRELESS }) {
			Launch.battery(57, plugged);
			Launch.run();
			// Every plugged kind gives the same estimate: 43 percent to full × 60000 ms =
			// 00:43:00.
			assertEquals("Time to full: 00:43:00", text());
		}
	}

	@Test
	public void bootStartsService() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		assertEquals(constantService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void highAndLowSplitOnlyAfterFiveStarts() {
		start(100, 0);
		for (int level = 99; level >= 96; level--)
			change(level, 0, level % 2 == 0 ? 120000 : 600000);
		assertEquals(240000, constantService.averageHighDown);
		assertEquals(240000, constantService.averageLowDown);

		change(95, 0, 120000);
		long high = constantService.averageHighDown;
		assertTrue(high < 240000);
		assertEquals(240000, constantService.averageLowDown);

		change(94, 0, 600000);
		assertTrue(constantService.averageLowDown > 240000);
		assertEquals(high, constantService.averageHighDown);
	}

	@Test
	public void newChargingStateStartsNewMeasurement() {
		start(50, 0);
		change(52, BatteryManager.BATTERY_PLUGGED_AC, 600000);
		assertEquals(60000, constantService.averageAC);
		change(53, BatteryManager.BATTERY_PLUGGED_AC, 120000);
		// The jump from 50 to 52 on plugging in is not learned; one percent in 120000 ms averaged
		// with 60000 gives 90000.
		assertEquals(90000, constantService.averageAC, 1000);
	}

	@Test
	public void clockMovedBackKeepsAverage() {
		start(60, 0);
		change(59, 0, -3600000);
		assertEquals(240000, constantService.LTaverageDown);
		// 59 × 240000 ms = 03:56:00, so the backward step taught nothing.
		assertEquals("Time remaining: 03:56:00", text());
	}

	@Test
	public void formatsPastOneDay() {
		// 90061000 ms is 25 h 1 min 1 s; hours go past 24, and the service's version adds a
		// leading space.
		assertEquals("25:01:01", new MainActivity().format(90061000));
		assertEquals(" 25:01:01", new constantService().formatTime(90061000));
	}
}
