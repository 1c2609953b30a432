/*
 * Starts constantService whenever this receiver gets any broadcast, whatever the intent's action.
 */
package com.quavotor.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReciever extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(context, constantService.class);
		context.startService(service);
	}

}
