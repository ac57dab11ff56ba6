/*
 * Gathers the app's shared helpers: SharedPreferences key names with their default values, typed
 * get and set wrappers over one private preferences file, toast display, optional file logging,
 * and launchers for phone calls, web pages and reminder alarms. Callers pair each key constant
 * with its default constant when reading, and every write commits at once. The static non-final
 * fields hold objects any caller can read or replace. Failures in logging, calling and browsing
 * are caught and logged, and the last two are also reported by a toast.
 */
package com.talvelia.easyHealthPro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.achartengine.GraphicalView;

public class EasyHealthCommonUtils {
	static final String TAG = "EasyHealthCommonUtils";
	
	// Notification ID - Icon
	static final int notificationIcon = R.drawable.ic_launcher;

	static final boolean isAutoUpdateMode = true;
	/**
	 * Each key below is read with its matching default through shPreferenceGetData; the default
	 * user id is stored as the string "-1", not as an int.
	 */
	static final String shDefaultUserIdKey = "default_user";
	static final String shDefaultUserIdVal = "-1";
	static final String shNumReminderKey = "num_reminder";
	static final int shDefaultNumReminderVal = 0;
	static final String shNumUserKey = "num_user";
	static final int shDefaultNumUserVal = 0;
	static final String shNumShoppingKey = "num_shopping";
	static final int shDefaultNumShoppingVal = 0;
	static final String shSoundOnKey = "sound_on";
	static final boolean shDefaultSoundOnVal = true;
	//Global for storing Sync data
	static ArrayList<SyncHealthRecord> syncRecordList = null;
    
	static final String shReminderTokenKey = "reminder_token";
	static final int shDeafaultReminderTokenVal = 0;
		
	/**
	 * Both chart views stay null until some caller assigns one.
	 */
	static GraphicalView graphView = null;
	static GraphicalView pieChartView = null;

	static int instructionImgResId = -1;
	static EasyHealthDBHelperActivity.HealthRecord editHealthRecord = null;
	
	/**
	 * 548 days, that is 366 plus 182.
	 */
	static final long maxHealthRecordDays = 366 + 182;
	//SH key-value of upper and lower threshold per meal
	static final String shMinValueDataBeforeMealKey = "thres_min_bef_meal";
	static final String shMaxValueDataBeforeMealKey = "thres_max_bef_meal";
	static final String shMinValueDataAfterBreakfastKey = "thres_min_aft_breakfast";
	static final String shMaxValueDataAfterBreakfastKey = "thres_max_aft_breakfast";
	static final String shMinValueDataAfterLunchKey = "thres_min_aft_lunch";
	static final String shMaxValueDataAfterLunchKey = "thres_max_aft_lunch";
	static final String shMinValueDataAfterDinnerKey = "thres_min_aft_dinner";
	static final String shMaxValueDataAfterDinnerKey = "thres_max_aft_dinner";

	/**
	 * Every default threshold lies inside the allowed range of 70 to 200 declared below; for
	 * example, the after-lunch pair is 70 and 120.
	 */
	static final int shDefaultMinValueDataBeforeMealVal = 70;
	static final int shDefaultMaxValueDataBeforeMealVal = 105;
	static final int shDefaultMinValueDataAfterBreakfastVal = 70;
	static final int shDefaultMaxValueDataAfterBreakfastVal = 115;
	static final int shDefaultMinValueDataAfterLunchVal = 70;
	static final int shDefaultMaxValueDataAfterLunchVal = 120;
	static final int shDefaultMinValueDataAfterDinnerVal = 70;
	static final int shDefaultMaxValueDataAfterDinnerVal = 120;
	
	static final int minAllowedValueDataAllMeal = 70; //Min value allowed for Threshold value
	static final int maxAllowedValueDataAllMeal = 200; //Max value allowed for Threshold value
	
	static final String shDataGraphBPOptionselectedKey = "data_graph_BP_option_selected";
	static final boolean shDefaultshDataGraphBPOptionselectedVal = true;
	
	static final int AUTO_SYNC_RECORD_DEFAULT_NUMBER = 25;
	static final String sh_MG_DL_unit_selectedKey = "mg_dl_selected";
	static final boolean shDefault_MG_DL_unit_selectedVal = true;
	static final String sh_KG_unit_selectedKey = "kg_selected";
	static final boolean shDefault_KG_unit_selectedVal = true;			//Default kg-lb is kg
	static final String sh_k_PA_unit_selectedKey = "kPa_selected";
	static final boolean shDefault_k_PA_unit_selectedVal = false;			//Default kPa-mmHg is mmHg
	static final String sh_inch_unit_selectedKey = "inch_selected";
	static final boolean shDefault_inch_unit_selectedVal = false;			//Default inch-cm is cm
	static final String sh_auto_sync_selectedkey= "auto_sync_selected";
	static final boolean shDefault_auto_sync_selectedVal = true;
	static final String sh_auto_sync_setonce_selectedkey= "auto_sync_setonce_selected";
	static final boolean shDefault_auto_sync_setonce_selectedVal= false;
	static final String sh_default_meter_selectedkey= "default_meter_selected";
	/**
	 * A null default makes shPreferenceGetData return null when no meter has been saved.
	 */
	static final String shDefault_default_mter_selectedVal = null;
	static final String shOneTimeTutorialShownKey = "one_time_tutorial_shown";
	static final boolean shOneTimeTutorialShownVal = false;
	/**
	 * Equals AUTO_SYNC_RECORD_DEFAULT_NUMBER, so it is 25.
	 */
	static final int shMaxRecordsToSyncVal = AUTO_SYNC_RECORD_DEFAULT_NUMBER;
	static final String shMaxRecordsToSyncKey = "max_auto_sync_records";
	
	
	/**
	 * This one file, opened in private mode, backs all six get and set helpers.
	 */
	private static final String sharedPrefName = "EasyHealthPreference"; 
	/**
	 * commit() blocks until the write finishes, so a get made right after sees the new value.
	 */
	static void shPreferenceSetData(Context context, String key, boolean val){
    	SharedPreferences shPreference = context.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
    	SharedPreferences.Editor shEditor = shPreference.edit();
    	shEditor.putBoolean(key, val);
    	shEditor.commit();
    }
    
    static void shPreferenceSetData(Context context, String key, int val){
    	SharedPreferences shPreference = context.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
    	SharedPreferences.Editor shEditor = shPreference.edit();
    	shEditor.putInt(key, val);
    	shEditor.commit();
    }
    
    static void shPreferenceSetData(Context context, String key, String val){
    	SharedPreferences shPreference = context.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
    	SharedPreferences.Editor shEditor = shPreference.edit();
    	shEditor.putString(key, val);
    	shEditor.commit();
    }
    
    /**
     * Each getter returns defaultValue when the key is absent; a key saved with another type makes
     * SharedPreferences throw ClassCastException.
     */
    static boolean shPreferenceGetData(Context context, String key, boolean defaultValue){
    	SharedPreferences shPreference = context.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
    	return shPreference.getBoolean(key, defaultValue);
    }

    static int shPreferenceGetData(Context context, String key, int defaultValue){
    	SharedPreferences shPreference = context.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
    	return shPreference.getInt(key, defaultValue);
    }
    
    static String shPreferenceGetData(Context context, String key, String defaultValue){
    	SharedPreferences shPreference = context.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
    	return shPreference.getString(key, defaultValue);
    }

	//Display Toast Message
	static void showToast(Context fromContext, String toastMsgString){
		Toast.makeText(fromContext, toastMsgString, Toast.LENGTH_SHORT).show();
	}
	
	
	//Write methods for debugging purpose only
	public static boolean log_to_drive = false;
	/**
	 * Levels grow with detail: a message is written to the file only when its level is at most
	 * log_level.
	 */
	public static int ERROR = 0, INFO = 1, DEBUG = 2, VERBOS = 3; 
	public static int log_level = VERBOS;
	public static String log_dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "EasyHealthProLog";
	public static String log_filename = log_dir + "/" + "logs.txt";
	
	/**
	 * The level is fixed at DEBUG (2), so the switch takes case 2: Log.d gets the message and
	 * type_str becomes "Debug".
	 */
	public static void writeLogs(String calling_classname, String log_text){
		String type_str = "Info";
		int type = DEBUG;

		//ERROR=0, INFO=1, DEBUG=2, VERBOS = 3
		switch(type){
			case 0:
				type_str = "Error";
				Log.e(calling_classname, log_text);
			break;
			
			case 1:
				type_str = "Info";
				Log.i(calling_classname, log_text);
			break;
	
			case 2:
				type_str = "Debug";
				Log.d(calling_classname, log_text);
			break;
			
			case 3:
				type_str = "Verbos";
				Log.v(calling_classname, log_text);
			break;

			default:
			break;
		}
		
			// With log_level at VERBOS (3), the test 2 > 3 is false, so only log_to_drive, false
			// as declared, decides whether the file is written.
			if(type > log_level || !log_to_drive)
				return;
			
	       if(log_filename == null || log_dir == null)
	    	   	return;
	    	   	
		   File file = new File(log_filename);
		   FileOutputStream fos = null;
		   try {
		      if(!file.exists()) {
		    	 File mFile = new File(log_dir, log_filename);
		    	 if (!mFile.exists()) {
		    	    Log.d(TAG, "Create Directory");
		    	    mFile.mkdirs();
		    	}
		         file.createNewFile();
		      }
		      
		      fos = new FileOutputStream(file, true); //true - For append mode
		   
		      // Each entry is appended as date-time, type, class name and text, separated by tabs
		      // and ended by a newline; getBytes uses the platform default charset.
		      String currDate = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
		      fos.write(new StringBuilder(currDate).append("\t").append(type_str).append("\t").append(calling_classname).append("\t").append(log_text).append("\n").toString().getBytes());
		      Log.e(calling_classname, log_text);
		      
		   } catch (Exception e) {
			   // Any failure while creating or writing the file is logged here and not rethrown,
			   // so callers never see an exception.
			   Log.e(TAG, "SD Card write Problem");
		  } finally {
			   // The stream is closed even after a write error, and a close failure is only
			   // logged.
			   try{
				  if(fos != null)
					  fos.close();
			   } catch (Exception e) {
				   Log.e(TAG, "file close failed");
			   }
		 }
	}
	
	/**
	 * Creates the log folder if it is absent and returns its path whether or not mkdirs succeeded.
	 */
	public static String get_log_folder(){
	       String folder_main = log_dir;
	       File f = new File(folder_main);
	       if (!f.exists()) {
	            f.mkdirs();
	       }
	      return folder_main;
	}
	
	/**
	 * ACTION_CALL places the call without a dial screen, which needs the CALL_PHONE permission;
	 * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start it. A refusal or a missing handler
	 * is caught and shown as a toast.
	 */
	public static void makeCall(Context context, String phoneNumber){
		Log.e("makecall", "number: " + phoneNumber);
	    try
	    {
	        Intent phoneCallIntent = new Intent(Intent.ACTION_CALL);
	        phoneCallIntent.setData(Uri.parse("tel:" + phoneNumber));
	        phoneCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        context.startActivity(phoneCallIntent);
	        
	    }
	    catch (Exception e)
	    {
	        Log.e("makecall", "Call failed" + e.getMessage());
	        showToast(context, "Call failed... Retry later");
	    }
	}
	
	public static void OpenWebsite(Context context, String website){
		Log.v(TAG, "OpenWebsite ----- S");
		Log.v(TAG, "Opening Browser with URL: " + website);
		try{ 
			if(!website.startsWith("http://") && !website.startsWith("https://")) 
	   		  website= "http://" + website; 
	   		   
	    	  Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(website));
	    	  browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	   
	    	  context.startActivity(browserIntent);
	    } catch (Exception e) {
	    		Log.v(TAG, "openBrowser exception: " + e.getMessage());
	    		showToast(context, "Website couldn't be opened... Retry later");
	    }
		
		Log.v(TAG, "OpenWebsite ----- E");
	}
	
	/**
	 * Arms the reminder's alarm at alarmTime (RTC_WAKEUP). Its broadcast reaches
	 * EasyHealthBroadcastAlarmReceiver with reminder_id and reminder_token. Each reminder id has
	 * one pending alarm, so arming it again replaces the earlier one.
	 */
	public static void setReminderAlarm(Context context, long alarmTime, String reminderId, int reminderToken){
		Log.v(TAG, "setReminderAlarm id: " + reminderId + " token: " + reminderToken + " time: " + alarmTime);
		Intent alarmIntent = new Intent(context, EasyHealthBroadcastAlarmReceiver.class);
		alarmIntent.putExtra("reminder_id", reminderId);
		alarmIntent.putExtra("reminder_token", reminderToken);
		// The request code comes from the id, so reminderId must be a decimal int string or
		// parseInt throws NumberFormatException to the caller. FLAG_UPDATE_CURRENT swaps in the
		// new extras, so re-arming id 12 with token 5 leaves one alarm carrying token 5.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Integer.parseInt(reminderId),
				alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// alarmTime is wall-clock milliseconds since the epoch; RTC_WAKEUP wakes the device, and
		// from API 19 set() may deliver somewhat late.
		alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
	}
	
}
