/*
 * Robolectric tests of the main screen. Each test seeds the ten saved values, opens MainActivity
 * in a fresh process under a sticky battery state, and lets Launch carry out the service starts.
 * It then checks the eight fields, the buttons, the broadcasts sent or the rewritten file. save
 * and saved share constantService's layout of "data".
 */
package com.quavotor.battery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * Ten values that a confirmed reset is expected to write; ServiceTest also seeds "data" with
	 * them.
	 */
	static final long[] DEFAULTS = { 240000, 240000, 240000, 1, 60000, 60000, 60000, 1, 1, 1 };
	private MainActivity screen;

	/** Writes "data" as constantService saves it. */
	static void save(long... values) throws IOException {
		// MODE_PRIVATE replaces any earlier "data", and each value goes out as eight big-endian
		// bytes, so argument order is file order.
		DataOutputStream out = new DataOutputStream(
				RuntimeEnvironment.getApplication().openFileOutput("data", Context.MODE_PRIVATE));
		for (long value : values)
			out.writeLong(value);
		out.close();
	}

	static long[] saved() throws IOException {
		DataInputStream in = new DataInputStream(RuntimeEnvironment.getApplication().openFileInput("data"));
		// Reads exactly ten values; a shorter file ends in an EOFException.
		long[] values = new long[10];
		for (int i = 0; i < 10; i++)
			values[i] = in.readLong();
		in.close();
		return values;
	}

	private void open(int level, int plugged) {
		Launch.newProcess();
		Launch.battery(level, plugged);
		screen = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		// Checks that opening the screen asked for the service with the sticky level, before
		// Launch.run carries that start out.
		assertEquals(level, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService()
				.getIntExtra("level", 0));
		Launch.run();
	}

	private String shows(int... ids) {
		String text = "";
		for (int id : ids)
			text += ((TextView) screen.findViewById(id)).getText() + "|";
		return text;
	}

	private String shows() {
		return shows(Launch.FIELDS);
	}

	@Test
	public void openingStartsServiceAndShowsTimes() throws IOException {
		save(36000, 30000, 42000, 5, 60000, 60000, 60000, 1, 1, 1);
		open(57, 0);
		// Full-battery times are the first three values times 100, e.g. 42000 ms × 100 = 01:10:00;
		// remaining times use level 57, so 36000 × 57 = 2052000 ms = 00:34:12.
		assertEquals("01:00:00|01:00:00|00:50:00|01:10:00|00:34:12|00:34:12|00:28:30|00:39:54|", shows());
		assertEquals("Refresh|Battery Use|Reset|", shows(Launch.BUTTONS));
	}

	@Test
	public void nothingSavedAndCharging() {
		open(57, BatteryManager.BATTERY_PLUGGED_AC);
		assertEquals("CHARGING|Not enough Data|Not enough Data|Not enough Data|"
				+ "CHARGING|Not enough Data|Not enough Data|Not enough Data|", shows());
	}

	@Test
	public void refreshShowsChangedData() throws IOException {
		save(36000, 30000, 42000, 5, 60000, 60000, 60000, 1, 1, 1);
		open(57, 0);
		save(72000, 30000, 42000, 5, 60000, 60000, 60000, 1, 1, 1);
		// Forgets the broadcasts from opening, so the count below covers only the refresh click.
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		screen.findViewById(R.id.main_btn_refresh).performClick();
		Launch.run();
		// Only the average pair follows the rewritten first value (72000 × 100 = 02:00:00, 72000 ×
		// 57 = 01:08:24); the current pair keeps 01:00:00.
		assertEquals("01:00:00|02:00:00|00:50:00|01:10:00|00:34:12|01:08:24|00:28:30|00:39:54|", shows());
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(sent -> sent.getAction().equals(screen.getString(R.string.SENT_DATA))).count());
	}

	@Test
	public void batteryUseOpensPowerUsage() {
		open(57, 0);
		screen.findViewById(R.id.main_btn_batteryUse).performClick();
		assertEquals("android.intent.action.POWER_USAGE_SUMMARY",
				shadowOf(screen).getNextStartedActivity().getAction());
	}

	@Test
	public void resetAsksThenRewritesData() throws IOException {
		save(36000, 30000, 42000, 5, 60000, 60000, 60000, 1, 1, 1);
		open(57, 0);
		long[] before = saved();
		screen.findViewById(R.id.main_btn_reset).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Launch.run();
		assertArrayEquals(before, saved());

		screen.findViewById(R.id.main_btn_reset).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launch.run();
		assertArrayEquals(DEFAULTS, saved());
		assertEquals(240000, constantService.LTaverageDown);
		screen.findViewById(R.id.main_btn_refresh).performClick();
		Launch.run();
		// The reset value reaches the screen only after a refresh: 240000 ms × 100 = 06:40:00.
		assertEquals("06:40:00", ((TextView) screen.findViewById(R.id.main_txt_average)).getText());
	}
}
