package com.quavotor.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BatteryChange extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		// Hands the battery state ("level", "plugged") on to constantService.
		Intent service = new Intent(context, constantService.class);
		// All extras are copied, so constantService reads the broadcast's own keys.
		service.putExtras(intent);
		context.startService(service);
	}

}
