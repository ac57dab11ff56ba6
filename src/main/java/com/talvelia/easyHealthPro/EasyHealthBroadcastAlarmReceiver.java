/*
 * Forwards a reminder alarm broadcast to EasyHealthAlarmService, passing reminder_id and
 * reminder_token on unchanged. A broadcast is forwarded only when the id is present and is not the
 * text "null", and the token is nonzero; any other broadcast is just logged.
 */
package com.talvelia.easyHealthPro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class EasyHealthBroadcastAlarmReceiver extends BroadcastReceiver 
{
	String className = "EasyHealthBroadcastAlarmReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v(className, "EasyHealthBroadcastAlarmReceiver: onReceive -------- S");
		
		String reminder_id = intent.getStringExtra("reminder_id");
		int reminder_token = intent.getIntExtra("reminder_token", 0);

		// A missing token reads as 0 through the getIntExtra default, so it is dropped just like
		// an explicit 0.
		if(reminder_id != null && !reminder_id.equalsIgnoreCase("null") && reminder_token != 0){
			Log.v(className, "reminder_id: " + reminder_id);
			Log.v(className, "reminder_token: " + reminder_token);
			
			//Start Service - EasyHealthAlarmService
			Log.v(className, "Starting EasyHealthAlarmService");
			Intent startupIntent = new Intent(context, EasyHealthAlarmService.class);
			startupIntent.putExtra("reminder_id", reminder_id);
			startupIntent.putExtra("reminder_token", reminder_token);
			context.startService(startupIntent);
		}
		
		Log.v(className, "EasyHealthBroadcastAlarmReceiver: onReceive -------- E");
	}
}
