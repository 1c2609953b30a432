/*
 * Tracks battery level changes to estimate how long the battery will take to fill or to run down,
 * and shows that estimate in a foreground notification. Each start command carries a level and
 * plug state; the service turns the time since the last level change into milliseconds per
 * percent. It stores each such sample in a ten-slot ring buffer for the current power source and
 * folds it into running averages. It then broadcasts the level, the discharge average and the plug
 * state. Ten long-term values are kept in the private file "data": they are loaded once per
 * process in onCreate and saved after each update and on destroy.
 */
package com.quavotor.battery;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class constantService extends Service {
	static boolean loaded = false;
	static int lastBattery = 0;
	static int counterDown = 0;
	static int counterAC = 0;
	static int counterUSB = 0;
	static int newState = 0;
	static int counterWIRELESS = 0;
	static long lastTime = 0;
	static long startChanges = 0;
	/**
	 * Long-term discharge average in milliseconds per percent; load replaces this initial value
	 * from the file or with a default.
	 */
	static long LTaverageDown = 2;
	static long averageHighDown = 0;
	static long averageLowDown = 0;
	static long totalChangesDown = 0;
	static long averageAC = 0;
	static long averageUSB = 0;
	static long averageWIRELESS = 0;
	static long changesAC = 0;
	static long changesUSB = 0;
	static long changesWIRELESS = 0;
	private NotificationManager notificationManager = null;
	private BroadcastReceiver receiver = new BatteryChange();
	/**
	 * Ring buffers of the last ten milliseconds-per-percent samples for each source; the matching
	 * counter fields are the next write index and wrap from 10 to 0.
	 */
	static long[] lastTenDown = new long[10];
	static long[] lastTenAC = new long[10];
	static long[] lastTenUSB = new long[10];
	static long[] lastTenWIRELESS = new long[10];
	private int currentLevel = 0;
	private int chargingState = 0;
	private DataSender sender = new DataSender();
	private DataRefresh refresher = new DataRefresh();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The value sent as "current" is always the discharge average, even while charging, so
	 * receivers get the same figure whatever the plug state.
	 */
	void broadcastData() { // Sends out the battery data
		Intent sendData = new Intent(getString(R.string.SENT_DATA));
		
		if (currentLevel > 0)
			sendData.putExtra("level", currentLevel);
		
		int average = 0;

		for (int i = 0; i < 10; i++)
			average += lastTenDown[i];
		
		// Integer division; all ten slots count, including slots still holding the seed value from
		// load.
		average = average / 10;

		sendData.putExtra("current", average);
		sendData.putExtra("plugged", chargingState);
		sendBroadcast(sendData);
	}

	@Override
	public void onCreate() {		
		super.onCreate();
		
		// The static flag keeps the data, sample buffers included, from being reloaded when the
		// service is recreated in the same process.
		if (!loaded) load(getApplicationContext());
				// register the broadcast receiver looking for battery change
				// intents.
		IntentFilter filter = new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(receiver, filter);
		registerReceiver(sender, new IntentFilter(
                getString(R.string.GET_DATA)));
		registerReceiver(refresher, new IntentFilter(
                getString(R.string.RESET_DATA)));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		// With no extras, or no intent on a sticky restart, the level falls back to 1 and the state
		// to unplugged.
		Bundle extras = intent == null ? null : intent.getExtras();
		// Reset before reading extras so a missing "plugged" value means unplugged rather than the
		// previous state.
		newState = 0;
		
		if (extras != null) {
			currentLevel = extras.getInt("level", 1);		
			newState = extras.getInt("plugged", 0);
		}
		else
			currentLevel = 1;

		// Counts updates since the last load; discharge samples only feed the high and low
		// averages after the fifth.
		startChanges++;
		long time = System.currentTimeMillis();
		// Elapsed time since the last recorded level change, or since load or the last plug-state
		// change.
		long timeChange = time - lastTime;
		long timeLeft = 0;
		String notifText = "";
		
		int average = 0;

		// main logic to build text to display.
		if (chargingState != newState) {
			chargingState = newState;
			lastTime = time;
			lastBattery = currentLevel;
		}
		
		switch (chargingState) {

		case BatteryManager.BATTERY_PLUGGED_AC:
			// Only a rising level records a sample; an equal level leaves lastTime alone so the
			// interval keeps growing. Example: 600000 ms elapsed while going from 50 to 52 gives
			// 300000 ms per percent.
			if (currentLevel > lastBattery) {
				changesAC++;
				timeChange = timeChange / (currentLevel - lastBattery);

				// A negative interval means the clock went backwards; the running average is used
				// instead.
				if (timeChange < 0)
					timeChange = averageAC;
				
				lastTenAC[counterAC] = timeChange;
				counterAC++;
				
				if (counterAC == 10)
					counterAC = 0;
				
				// Incremental mean, avg += (x - avg) / n, with integer division, so differences
				// smaller than n are dropped.
				averageAC += (timeChange - averageAC) / (changesAC);
				lastTime = time;
			}
			for (int i = 0; i < 10; i++)
				average += lastTenAC[i];
			average = average / 10;
			// Milliseconds per percent times the percent still to charge; for example 60000 × 40
			// gives 2400000 ms, shown as 00:40:00.
			timeLeft = average * (100 - currentLevel);
			notifText = getString(R.string.time_to_full)
					+ formatTime(timeLeft);
			break;
			
		case BatteryManager.BATTERY_PLUGGED_USB:
			if (currentLevel > lastBattery) {
				changesUSB++;
				timeChange = timeChange / (currentLevel - lastBattery);
				
				if (timeChange < 0)
					timeChange = averageUSB;
				
				lastTenUSB[counterUSB] = timeChange;
				counterUSB++;
				if (counterUSB == 10)
					counterUSB = 0;
				averageUSB += (timeChange - averageUSB) / (changesUSB);
				lastTime = time;
			}
			for (int i = 0; i < 10; i++)
				average += lastTenUSB[i];
			average = average / 10;
			timeLeft = average * (100 - currentLevel);
			notifText = getString(R.string.time_to_full)
					+ formatTime(timeLeft);
			break;

		case BatteryManager.BATTERY_PLUGGED_WIRELESS:
			if (currentLevel > lastBattery) {
				changesWIRELESS++;
				timeChange = timeChange / (currentLevel - lastBattery);
				
				if (timeChange < 0)
					timeChange = averageWIRELESS;
				
				lastTenWIRELESS[counterWIRELESS] = timeChange;
				counterWIRELESS++;
				
				if (counterWIRELESS == 10)
					counterWIRELESS = 0;
				
				averageWIRELESS += (timeChange - averageWIRELESS) / (changesWIRELESS);
				lastTime = time;
			}
			for (int i = 0; i < 10; i++)
				average += lastTenWIRELESS[i];
			
			average = average / 10;
			timeLeft = average * (100 - currentLevel);
			notifText = getString(R.string.time_to_full)
					+ formatTime(timeLeft);
			break;
			
		case 0: // not plugged in, discharging
			if (currentLevel < lastBattery) {
				totalChangesDown++;
				timeChange = timeChange / (lastBattery - currentLevel);

				if (timeChange < 0)
					timeChange = LTaverageDown;
				
				lastTenDown[counterDown] = timeChange;			
				
				counterDown++;
				
				if (counterDown == 10)
					counterDown = 0;
				
				// Slower-than-average drains feed averageLowDown and faster ones feed
				// averageHighDown; a sample equal to the average feeds neither. The divisor
				// totalChangesDown / 2 + 1 is at least 1.
				if (startChanges > 5 && timeChange > LTaverageDown)
					averageLowDown += (timeChange - averageLowDown)
							/ (totalChangesDown / 2 + 1);
				
				if (startChanges > 5 && timeChange < LTaverageDown)
					averageHighDown += (timeChange - averageHighDown)
							/ (totalChangesDown / 2 + 1);
				
				// totalChangesDown was incremented above, so this divisor is not zero.
				LTaverageDown += (timeChange - LTaverageDown)
						/ (totalChangesDown);
				lastTime = time;
			}

			for (int i = 0; i < 10; i++)
				average += lastTenDown[i];
			
			average = average / 10;
			// Remaining percent times milliseconds per percent, for example 50 × 240000 = 12000000
			// ms, or 3:20:00.
			timeLeft = currentLevel * average;
			notifText = getString(R.string.time_remaining)
					+ formatTime(timeLeft);
			break;
		}
		
		// timeLeft is reduced in place, so each step divides only the remainder; String.format
		// ignores these values unless notifText contains format specifiers.
		long hours = timeLeft / DateUtils.HOUR_IN_MILLIS;
	    timeLeft -= (DateUtils.HOUR_IN_MILLIS * hours);
	    long minutes = timeLeft / DateUtils.MINUTE_IN_MILLIS;
	    timeLeft -= (DateUtils.MINUTE_IN_MILLIS * minutes);
	    long seconds = (timeLeft / DateUtils.SECOND_IN_MILLIS);
		
		// Updated on every call so the next comparison is against this level even when no sample
		// was taken.
		lastBattery = currentLevel;
		broadcastData();		
		// build notification stuff
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		NotificationCompat.Builder notifBuild = new NotificationCompat.Builder(getApplicationContext());
		notifBuild.setOngoing(true);
		notifBuild.setContentTitle(getResources().getString(R.string.battery_charge) + ": "
				+ currentLevel + "%");
		notifBuild.setContentText(String.format(notifText, hours, minutes,
				seconds));
		
		Intent i = new Intent(this, MainActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, 0);		

		broadcastData();
		notifBuild.setContentIntent(pendingIntent);
		// The icon is looked up by the name "n" followed by the level; getIdentifier returns 0
		// when no such drawable exists.
		notifBuild.setSmallIcon(getResources().getIdentifier("n" + currentLevel, "drawable", getPackageName()));		
		// The same id is used each time, so each update replaces the single ongoing notification.
		startForeground(1, notifBuild.build());
		save(this);

		// A compatibility sticky restart may come with a null intent, which the extras check at
		// the top handles.
		return START_STICKY_COMPATIBILITY;
	}

	/**
	 * Loads battery data from the built in data file.
	 */
	void load(Context context) {
		// Reads the ten longs in exactly the order save writes them. Any IOException, including
		// end of file on a short file, falls to the defaults. Fields read before the failure keep
		// their read values, and the change counters are not reset.
		try (FileInputStream fileInput = openFileInput("data")) {
			DataInputStream myDataInput = new DataInputStream(fileInput);			
			LTaverageDown = myDataInput.readLong();
			averageHighDown = myDataInput.readLong();
			averageLowDown = myDataInput.readLong();
			totalChangesDown = myDataInput.readLong();
			averageAC = myDataInput.readLong();
			averageUSB = myDataInput.readLong();
			averageWIRELESS = myDataInput.readLong();
			changesAC = myDataInput.readLong();
			changesUSB = myDataInput.readLong();
			changesWIRELESS = myDataInput.readLong();
			fileInput.close();
		} catch (IOException ex) {
			LTaverageDown = 240000;
			averageHighDown = 240000;
			averageLowDown = 240000;
			averageAC = 60000;
			averageUSB = 60000;
			averageWIRELESS = 60000;
			Log.e("Load Exception! ", "Error text: " + ex.getMessage() + ", "
					+ ex.toString());
			ex.printStackTrace();
		}

		// Sampling restarts from now, so the first interval after a load does not include time
		// before it.
		lastTime = System.currentTimeMillis();
		
		// Each buffer is seeded with its long-term average so estimates are usable before ten new
		// samples exist.
		for (int i = 0; i < 10; i++)
			lastTenDown[i] = LTaverageDown;
		
		for (int i = 0; i < 10; i++)
			lastTenAC[i] = averageAC;
		
		for (int i = 0; i < 10; i++)
			lastTenUSB[i] = averageUSB;
		
		for (int i = 0; i < 10; i++)
			lastTenWIRELESS[i] = averageWIRELESS;
		
		startChanges = 0;
		loaded = true;
	}

	
	String formatTime(long timeLeft) {

		// Splits milliseconds into zero-padded hours, minutes and seconds with a leading space;
		// for example 3725000 gives " 01:02:05". Hours are not capped and can print more than two
		// digits.
		long hours = timeLeft / DateUtils.HOUR_IN_MILLIS;
		timeLeft -= (DateUtils.HOUR_IN_MILLIS * hours);
		long minutes = timeLeft / DateUtils.MINUTE_IN_MILLIS;
		timeLeft -= (DateUtils.MINUTE_IN_MILLIS * minutes);
		long seconds = (timeLeft / DateUtils.SECOND_IN_MILLIS);
		return String.format(" %02d:%02d:%02d", hours, minutes, seconds);
	}

	@Override
	public void onDestroy() {
		// Saved before the receivers are unregistered, so the last averages survive the service
		// being destroyed.
		save(getApplicationContext());
		unregisterReceiver(receiver);
		unregisterReceiver(sender);
		unregisterReceiver(refresher);
		super.onDestroy();
	}

	/**
	 * Saves the data in the built in data file.
	 */
	void save(Context context) {

		// MODE_PRIVATE replaces the existing file; the write order must match the read order in
		// load.
		try (FileOutputStream fileOutput = openFileOutput("data",
					context.MODE_PRIVATE)) {
			DataOutputStream myDataOutput = new DataOutputStream(fileOutput);
			myDataOutput.writeLong(LTaverageDown);
			myDataOutput.writeLong(averageHighDown);
			myDataOutput.writeLong(averageLowDown);
			myDataOutput.writeLong(totalChangesDown);
			myDataOutput.writeLong(averageAC);
			myDataOutput.writeLong(averageUSB);
			myDataOutput.writeLong(averageWIRELESS);
			myDataOutput.writeLong(changesAC);
			myDataOutput.writeLong(changesUSB);
			myDataOutput.writeLong(changesWIRELESS);
			fileOutput.close();
		} catch (IOException ex) {
			Log.e("Save Exception! ", "Error text: " + ex.getMessage());
		}
	}
	/**
	 * Answers a data request by sending the current values again.
	 */
	private class DataSender extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcastData();			
		}
	}
	
	/**
	 * Overwrites the file with default averages and counts of 1, then reloads. Reloading reseeds
	 * the buffers, lastTime and startChanges. With a count of 1, the next sample raises it to 2,
	 * so that sample moves the average halfway toward itself.
	 */
	private class DataRefresh extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try (FileOutputStream fileOutput = openFileOutput("data",
						context.MODE_PRIVATE)) {
				DataOutputStream myDataOutput = new DataOutputStream(fileOutput);
				myDataOutput.writeLong(240000);
				myDataOutput.writeLong(240000);
				myDataOutput.writeLong(240000);
				myDataOutput.writeLong(1);
				myDataOutput.writeLong(60000);
				myDataOutput.writeLong(60000);
				myDataOutput.writeLong(60000);				
				myDataOutput.writeLong(1);
				myDataOutput.writeLong(1);
				myDataOutput.writeLong(1);
				fileOutput.close();
				load(context);				
			} catch (IOException ex) {
				Log.e("Save Exception! ", "Error text: " + ex.getMessage());
			}
		}
	}
}
