/*
 * Shows battery life estimates: full-charge and remaining times for long-term, high, low and live
 * drain rates. load() reads the saved averages from the private file "data". The live rate, level
 * and plug state arrive in a SENT_DATA broadcast, which refresh() asks for by sending GET_DATA.
 * DataReciever combines the two and writes the text views, so it is registered only while the
 * activity is resumed. After the user confirms, the reset button broadcasts RESET_DATA.
 */
package com.quavotor.battery;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class MainActivity extends Activity
{
	private int power=0;
	private NotificationManager notificationManager=null;
	private TextView 
		totalCurrent=null,
		totalAverage=null,
		totalHigh=null,
		totalLow=null,
		remCurrent=null,
		remAverage=null,
		remHigh=null,
		remLow=null, 
		contentTxt;
	private Button 
		btnRefresh=null,
		btnBattUse=null,
		btnReset=null;
	/**
	 * These hold milliseconds per battery percent. DataReciever multiplies them by 100 for a full
	 * charge and by level for the time left. load() sets them to -1 when the file cannot be read,
	 * and -1 shows as "Not enough Data".
	 */
	private long LTaverageDown=2, 
            averageHighDown=0,
			averageLowDown=0,
			averageAC=0,
			averageUSB=0,
			averageWIRELESS=0, 
			currentDown=0;	
	private int level=1;
	/**
	 * Any nonzero value means plugged in and shows "CHARGING" in both current-rate lines.
	 */
	private int chargingState=0;
	
	private DataReciever reciever=new DataReciever();
	private BroadcastReceiver batteryChange=new BatteryChange();
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // batteryChange stays registered from here until onDestroy, across pause and resume,
        // unlike reciever.
        registerReceiver(batteryChange, intentFilter);
        
        
        totalCurrent = (TextView)findViewById(R.id.main_txt_current);
        totalAverage = (TextView)findViewById(R.id.main_txt_average);
        totalHigh = (TextView)findViewById(R.id.main_txt_high);
        totalLow = (TextView)findViewById(R.id.main_txt_low);
        
        remCurrent = (TextView)findViewById(R.id.main_txt_remCurrent);
        remAverage = (TextView)findViewById(R.id.main_txt_remAverage);
        remHigh = (TextView)findViewById(R.id.main_txt_remHigh);
        remLow = (TextView)findViewById(R.id.main_txt_remLow);
        
        btnRefresh = (Button)findViewById(R.id.main_btn_refresh);
        btnRefresh.setOnClickListener(refresh);
        btnBattUse = (Button)findViewById(R.id.main_btn_batteryUse);
        btnBattUse.setOnClickListener(battUse);
        btnReset = (Button)findViewById(R.id.main_btn_reset);  
        btnReset.setOnClickListener(reset);
        
       
        
        
       // Reads the saved averages now; refresh() reads them again and asks for live data.
       load(this);
       refresh();
    }
    @Override
    protected void onStart() {
    super.onStart();
    EasyTracker.getInstance().activityStart(this);
 }

 @Override
 protected void onStop() {
    super.onStop();
    EasyTracker.getInstance().activityStop(this);
 }

 @Override
 protected void onDestroy() {
    // Balances the registration made in onCreate.
    unregisterReceiver(batteryChange);
    super.onDestroy();
 }
    
    View.OnClickListener refresh=new View.OnClickListener(){
		@Override
		public void onClick(View view) {
			load(getApplicationContext());
			refresh();
		}
    	
    };
    
    View.OnClickListener battUse=new View.OnClickListener(){
		@Override
		public void onClick(View view) {
			// Opens the system battery usage screen through its action string.
			Intent i=new Intent("android.intent.action.POWER_USAGE_SUMMARY");
			startActivity(i);
		}
    };
    
    View.OnClickListener reset=new View.OnClickListener(){  
		@Override
		public void onClick(View view) {
			// MainActivity.this is used because a dialog needs an activity context, not the
			// listener.
			AlertDialog.Builder dialogBuilder=new AlertDialog.Builder(MainActivity.this);
			dialogBuilder.setMessage("Are you sure? This will reset all saved data, and will mean that Battery Notifier will have to relearn your battery behaviour.");
			dialogBuilder.setPositiveButton("Yes", resetListener);
			dialogBuilder.setNegativeButton("No", resetListener);
			dialogBuilder.show();
		}
    };
	DialogInterface.OnClickListener resetListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// Only the positive button acts. Values shown here change only after a later load()
			// reads the file again.
			switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					//Yes button clicked
					Intent resetIntent=new Intent(getString(R.string.RESET_DATA));
					sendBroadcast(resetIntent);
					break;
				
				case DialogInterface.BUTTON_NEGATIVE:
					//No button clicked
					break;
				}
			}
		};
		
		
		@Override
		protected void onResume() {
			super.onResume();
			refresh();
			// DataReciever writes to the views, so it listens only between onResume and onPause.
			registerReceiver(reciever, new IntentFilter(getString(R.string.SENT_DATA)));
			}
	
		
		@Override
		protected void onPause() {
			super.onPause();
			unregisterReceiver(reciever);
		}
    
	void refresh(){
		// Reloads the file first so the averages are current when the SENT_DATA reply is handled.
		load(this);
		Intent getData=new Intent(getString(R.string.GET_DATA));
		sendBroadcast(getData);
		
	}
	
	/**
	 * Splits a millisecond count into hours, minutes and seconds, dropping any remainder. Hours do
	 * not wrap at 24, so 90,061,000 ms gives "25:01:01".
	 */
	String format(long timeLeft){
		long hours = timeLeft / DateUtils.HOUR_IN_MILLIS;
		timeLeft -= hours * DateUtils.HOUR_IN_MILLIS;
	    long minutes = timeLeft / DateUtils.MINUTE_IN_MILLIS;
	    timeLeft -= minutes * DateUtils.MINUTE_IN_MILLIS;
	    long seconds = timeLeft / DateUtils.SECOND_IN_MILLIS;
				
		  return String.format("%02d:%02d:%02d", hours, minutes, seconds);
	    }
	
	void load(Context context) {
	    // The file holds ten big-endian longs; the fourth, eighth, ninth and tenth are read only
	    // to step past them. A missing or short file throws an IOException, which lands in the
	    // catch.
	    try (FileInputStream stream = this.openFileInput("data")) {
	    	DataInputStream in=new DataInputStream(stream);
	    	LTaverageDown=in.readLong();
            averageHighDown=in.readLong();
	    	averageLowDown=in.readLong();
	    	in.readLong();
	    	averageAC=in.readLong();
	    	averageUSB=in.readLong();
	    	averageWIRELESS=in.readLong();
	    	in.readLong();
	    	in.readLong();
	    	in.readLong();
	    	
	    	stream.close();
	    }
	    catch (IOException e) {
	        // Report error
		   LTaverageDown=-1;
           // Like LTaverageDown, every saved average becomes -1, so DataReciever shows "Not enough
           // Data" for each.
           averageHighDown=-1;
	       averageLowDown=-1;
	       averageAC=-1;
	       averageUSB=-1;
	       averageWIRELESS=-1;
	       Log.e("Load Exception! ", "Error text: "+e.getMessage()+", " + e.toString());
	       e.printStackTrace();
		}
	}
	
	private class DataReciever extends BroadcastReceiver{

	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	// When an extra is missing, current falls back to -1 (no data), level to 1 and plugged
	    	// to 0 (not charging).
	    	currentDown = intent.getIntExtra("current", -1);
	    	level=intent.getIntExtra("level", 1);
	    	chargingState=intent.getIntExtra("plugged", 0);
	    	
	    	
	    	// Example: an LTaverageDown of 36,000 gives 3,600,000 ms, shown as "01:00:00" for a
	    	// full charge.
	    	long average=LTaverageDown*100;
	    	if(average<0){
	    		totalAverage.setText("Not enough Data");
	    	}
	    	else
	    		totalAverage.setText(format(average));
	    	
	    	long high=averageHighDown*100;
	    	if(high<0){
	    		totalHigh.setText("Not enough Data");
	    	}
	    	else
	    		totalHigh.setText(format(high));
	    	
	    	long low=averageLowDown*100;
	    	if(low<0){
	    		totalLow.setText("Not enough Data");
	    	}
	    	else
	    		totalLow.setText(format(low));
	    	
	    	long current=currentDown*100;
	    	// The plug state wins over the rate: any nonzero chargingState shows "CHARGING".
	    	if(current<0&&chargingState==0){
	    		totalCurrent.setText("Not enough Data");
	    	}else if(chargingState!=0){
	    		totalCurrent.setText("CHARGING");
	    	}else
	    		totalCurrent.setText(format(current));
	    	
	    	// Scales the per-percent value by the current level: 36,000 at level 50 gives
	    	// 1,800,000 ms, "00:30:00".
	    	long remaverage=LTaverageDown*level;
	    	// These tests use <= on the full-charge value, so a zero average also shows "Not
	    	// enough Data" here while the total line shows "00:00:00".
	    	if(average<=0){
	    		remAverage.setText("Not enough Data");
	    	}
	    	else
	    		remAverage.setText(format(remaverage));
	    	
	    	long remhigh=averageHighDown*level;
	    	if(high<=0){
	    		remHigh.setText("Not enough Data");
	    	}
	    	else
	    		remHigh.setText(format(remhigh));
	    	
	    	long remlow=averageLowDown*level;
	    	if(low<=0){
	    		remLow.setText("Not enough Data");
	    	}
	    	else
	    		remLow.setText(format(remlow));
	    	
	    	long remcurrent=currentDown*level;
	    	// Here the remaining product itself is tested. When unplugged, a negative or zero
	    	// current, or level 0, shows no data.
	    	if(remcurrent<=0&&chargingState==0){
	    		remCurrent.setText("Not enough Data");
	    	}else if(chargingState!=0){
	    		remCurrent.setText("CHARGING");
	    	}else
	    		remCurrent.setText(format(remcurrent));
	    	// Logs each update's level and current.
	    	Log.e("level", level+"");
	    	Log.e("current", currentDown +"");
	    }
	    
	}
	
}
