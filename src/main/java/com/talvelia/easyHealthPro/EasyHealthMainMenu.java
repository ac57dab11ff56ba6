/*
 * Main menu whose image buttons open the other screens. Most buttons first check that at least one
 * user exists, and open the user menu instead when none does. On a fresh start it shows the
 * one-time tutorial. When the tutorial returns, the menu marks it as seen, runs the same user
 * check and, if a user exists, may open the sync screen depending on the auto-sync preference.
 * Settings and backup choices come back through onActivityResult as string extras and are mapped
 * onto further screens. The user count and flags live in shared preferences read through
 * EasyHealthCommonUtils.
 */
package com.talvelia.easyHealthPro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

public class EasyHealthMainMenu extends EasyHealthDBHelperActivity 
{
	
	private static final String TAG = "EasyHealthMainMenu";
	
	private static final boolean D = true;
	
	/**
	 * Request codes. ADD_RESULT_OPTION_RESULT has no case in onActivityResult, so returns from
	 * EasyHealthAddResult are ignored.
	 */
	private static final int SETTING_OPTION_RESULT = 1;
	private static final int ADD_RESULT_OPTION_RESULT = 2;
	private static final int DB_BACKUP_OPTION_RESULT = 3;
	private static final int DB_ONE_TIME_TUTORIAL_OPTION_RESULT = 4;
	
	/**
	 * Extra key and values returned by the settings pop-up. onActivityResult compares them with
	 * equals, so a null or unknown value opens nothing.
	 */
	public static final String SETTING_OPTION_KEY = "settingOption";
	public static final String SETTING_OPTION_VALUE_USER = "user";
	public static final String SETTING_OPTION_VALUE_UNIT = "unit";
	public static final String SETTING_OPTION_VALUE_SHOPPING = "shopping";
	public static final String SETTING_OPTION_VALUE_DB_BACKUP_RESTORE = "DBBkupRestore";
	public static final String SETTING_OPTION_VALUE_AUTOSYNC = "autoSyncOption";
	
	/**
	 * Values the backup pop-up returns under DB_BKUP_OPTION_KEY. They are translated into a "bkup"
	 * or "restore" DBOptionType extra for the backup screen.
	 */
	public static final String DB_BKUP_OPTION_KEY = "DBBkupOption";
	public static final String DB_BKUP_OPTION_VALUE_BKUP = "Backup";
	public static final String DB_BKUP_OPTION_VALUE_RESTORE = "Restore";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_menu);
  	  /* 
  	   * setting default exception handler 
  	   */
  	    if (EasyHealthCommonUtils.log_to_drive)
  	    {
	  		// Replaces the process-wide default handler, so uncaught exceptions on any thread go
	  		// to CustomExceptionHandler with the log folder. It is installed before the rest of
	  		// setup, so crashes later in onCreate are also caught.
	  		Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(EasyHealthCommonUtils.get_log_folder(),
						 																	   		   		null,
						 																	   		   		"RequestDeviceConfigParams"));
  	    }
	
  	    /*
		    *  See if user has seen App intro or not - shown only once. 
		    */
		   boolean oncetutorialckecked = EasyHealthCommonUtils.shPreferenceGetData(this.getApplicationContext(), "one_time_tutorial_shown", false);
		   // The flag is written only in onActivityResult when the tutorial returns, and the
		   // result code is not checked. A recreated screen (savedInstanceState set) opens
		   // neither screen again.
		   if (!oncetutorialckecked && savedInstanceState == null) 
		   {
				Intent easyHealthOneTimeTutorial = new Intent (getApplicationContext(), EasyHealthOneTimeTutorial.class); 
				// The user check and the sync screen are deferred to the
				// DB_ONE_TIME_TUTORIAL_OPTION_RESULT case, so they run only after the tutorial
				// closes.
				startActivityForResult(easyHealthOneTimeTutorial, DB_ONE_TIME_TUTORIAL_OPTION_RESULT);
		   }else if (oncetutorialckecked && savedInstanceState == null)
		   {
			   //code to get into user data ....
			   if(!openUserDetailActivity(true)){
				   
				   // Reached only when at least one user exists, because openUserDetailActivity
				   // returned false. The boolean result of openAutoSyncActivity is ignored.
				   openAutoSyncActivity();
				   
			   }
		   }

		ImageView dataListImage = (ImageView) findViewById(R.id.datalist);
		dataListImage.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				if (D){Log.d(TAG, "Data list Image clicked");}
				if(!openUserDetailActivity(true))
				{
					//start the respective intent
					Intent dataListIntent = new Intent(getApplicationContext(), EasyHealthDataList.class); 
					// The three data buttons open the same EasyHealthDataList screen and differ
					// only in dataListOption: 1 here, 2 for the graph button and 3 for the
					// analysis button.
					dataListIntent.putExtra("dataListOption", 1);
					dataListIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			  		startActivity(dataListIntent);
				}
			}
		});
		ImageView dataGraphImage = (ImageView) findViewById(R.id.datagraph);
		dataGraphImage.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				if (D){Log.d(TAG, "Data graph Image clicked");}
				if(!openUserDetailActivity(true))
				{
					//start the respective intent
					Intent dataListIntent = new Intent(getApplicationContext(), EasyHealthDataList.class); 
					dataListIntent.putExtra("dataListOption", 2);
					dataListIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			  		startActivity(dataListIntent);
				}
			}
		});
		ImageView dataAnalysisImage = (ImageView) findViewById(R.id.dataanalysis);
		dataAnalysisImage.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				if (D){Log.d(TAG, "Data analysis Image clicked");}
				if(!openUserDetailActivity(true))
				{
					//start the respective intent
					Intent dataListIntent = new Intent(getApplicationContext(), EasyHealthDataList.class); 
					dataListIntent.putExtra("dataListOption", 3);
					dataListIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			  		startActivity(dataListIntent);
				}
			}
		});
		ImageView addResultImage = (ImageView) findViewById(R.id.addresult);
		addResultImage.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				if (D){Log.d(TAG, "Add Result Image clicked");}
				if(!openUserDetailActivity(true))
				{
					Intent addResultIntent = new Intent(getApplicationContext(), EasyHealthAddResult.class); 
					addResultIntent.putExtra("isEdit", false);
					// This is started for a result, but that result is dropped on return.
					startActivityForResult(addResultIntent, ADD_RESULT_OPTION_RESULT);	
				}
			}
		});
		ImageView syncImage = (ImageView) findViewById(R.id.datasync);
     		syncImage.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v)
			{
				if (D){Log.d(TAG, "Sync Image clicked");}
					
					if(!openUserDetailActivity(true))
					{
						Intent syncIntent =new Intent(getApplicationContext(), EasyHealthSync.class);
						syncIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(syncIntent);
					}
			}
		});
		ImageView settingImage = (ImageView) findViewById(R.id.setting);
		settingImage.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				if (D){Log.d(TAG, "Setting Image clicked");}	
				// Settings open without the user check, so a user with no profile can still reach
				// them. The choice comes back under SETTING_OPTION_RESULT.
				Intent UserSettingPopUpIntent =new Intent(getApplicationContext(), EasyHealthSettingPopUp.class);
				startActivityForResult(UserSettingPopUpIntent, SETTING_OPTION_RESULT);	
			}

		});
		ImageView addReminderImage = (ImageView) findViewById(R.id.addreminder);
		addReminderImage.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				if (D){Log.d(TAG, "Add reminder Image clicked");}	
				// The reminder and instruction screens are also reachable without any user
				// existing.
				Intent addReminderIntent =new Intent(getApplicationContext(), EasyHealthReminder.class);
				addReminderIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(addReminderIntent);	
			}
		});
		ImageView instructionImage = (ImageView) findViewById(R.id.instruction);
		instructionImage.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				if (D){Log.d(TAG, "Instruction Image clicked");}
				Intent instructionIntent =new Intent(getApplicationContext(), EasyHealthInstruction.class);
				instructionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(instructionIntent);
			}
		});
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		if (D)Log.d(TAG, "onActivityResult " + resultCode);
		switch (requestCode) 
		{
		case SETTING_OPTION_RESULT:
			// Cancelled pop-ups are ignored. On RESULT_OK, data must be non-null because
			// getStringExtra is called on it directly.
			if (resultCode == Activity.RESULT_OK) 
			{
				String optionSelected = data.getStringExtra(SETTING_OPTION_KEY);
				if(SETTING_OPTION_VALUE_USER.equals(optionSelected))
				{
					Intent UserMenuIntent = new Intent(getApplicationContext(), EasyHealthUserMenu.class);
					UserMenuIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(UserMenuIntent);
				}else if(SETTING_OPTION_VALUE_UNIT.equals(optionSelected))
				{
					Intent unitMenuIntent = new Intent(getApplicationContext(), EasyHealthUnit.class);
					unitMenuIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(unitMenuIntent);
				}else if (SETTING_OPTION_VALUE_SHOPPING.equals(optionSelected)) 
				{
					Intent shoppingMenuIntent = new Intent(getApplicationContext(), EasyHealthShoppingMenu.class);
					shoppingMenuIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(shoppingMenuIntent);
				}else if (SETTING_OPTION_VALUE_DB_BACKUP_RESTORE.equals(optionSelected)) 
				{
					// Backup/restore and auto-sync need a user. If none exists, the user menu
					// opens instead and the backup pop-up is never shown.
					if(!openUserDetailActivity(true))
					{
						Intent easyHealthDBBkupPopUpIntent = new Intent(getApplicationContext(), EasyHealthDBBkupPopUp.class);
						startActivityForResult(easyHealthDBBkupPopUpIntent, DB_BACKUP_OPTION_RESULT);
					}
				}else if (SETTING_OPTION_VALUE_AUTOSYNC.equals(optionSelected)) {
					if(!openUserDetailActivity(true))
					{
						Intent autoSyncSettingIntent = new Intent(getApplicationContext(), EasyHealthAutoSyncSetting.class);
						autoSyncSettingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(autoSyncSettingIntent);
					}	
				}
			}
			break;
		case DB_BACKUP_OPTION_RESULT:
			if (resultCode == Activity.RESULT_OK) 
			{
				String optionSelected = data.getStringExtra(DB_BKUP_OPTION_KEY);
				Intent easyHealthDBBkupIntent = new Intent(getApplicationContext(), EasyHealthDBBkup.class);
				easyHealthDBBkupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// An option matching neither value still starts the backup screen, just without a
				// DBOptionType extra.
				if (DB_BKUP_OPTION_VALUE_BKUP.equals(optionSelected)) 
				{
					easyHealthDBBkupIntent.putExtra("DBOptionType", "bkup");
				}else
				if(DB_BKUP_OPTION_VALUE_RESTORE.equals(optionSelected))
				{
					easyHealthDBBkupIntent.putExtra("DBOptionType", "restore");	
				}
				startActivity(easyHealthDBBkupIntent);
			}
			break;
		case DB_ONE_TIME_TUTORIAL_OPTION_RESULT:
			// Runs the same first-start chain that onCreate uses when the flag is already set:
			// user check first, then the sync screen only if a user exists.
			EasyHealthCommonUtils.shPreferenceSetData(this.getApplicationContext(), "one_time_tutorial_shown", true);
			if(!openUserDetailActivity(true))
			{
				openAutoSyncActivity();
			}
			break;
		}
	}

	/**
	 * Opens the sync screen when the "auto_sync_selected" preference is true, which is also the
	 * default when it was never saved. Returns whether it opened the screen.
	 */
	public boolean openAutoSyncActivity() {
		
		boolean autosync_selected = EasyHealthCommonUtils.shPreferenceGetData(this.getApplicationContext(), "auto_sync_selected", true);
		
		//if autosync is selected - open up autosync option to add and edit.             
		if(autosync_selected){
			Intent AutoSyncIntent = new Intent(getApplicationContext(), EasyHealthSync.class);
		    AutoSyncIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    startActivity(AutoSyncIntent);
		    return true;
		} 
		return false;
		
	}
	
	/**
	 * Returns true when it redirected. With "num_user" below 1 (0 if never saved), it opens the
	 * user menu, optionally toasts, and the caller must skip its own screen. False means at least
	 * one user exists and the caller proceeds. Every caller here passes true.
	 */
	public boolean openUserDetailActivity(boolean toast_flag)
	{
		int noOfUser = EasyHealthCommonUtils.shPreferenceGetData(this.getApplicationContext(), "num_user", 0);
		if (noOfUser<1) 
		{
			Intent UserMenuIntent = new Intent(getApplicationContext(), EasyHealthUserMenu.class);
			UserMenuIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(UserMenuIntent);	
			if(toast_flag){
				EasyHealthCommonUtils.showToast(getApplicationContext(), "No User exists... create user to proceed");
			}
			return true;
		}
		return false;
	}

	/**
	 * The four database callbacks are empty because this menu starts no database operations of its
	 * own.
	 */
	@Override
	public void onQueryResult(int token, ArrayList<?> queryResultArrayList) {
		
	}
	
	@Override
	public void onInsertResult(int token, boolean insertResult) {
	
	}
	
	@Override
	public void onDeleteResult(int token, boolean deleteResult) {
	
	}
	
	@Override
	public void onUpdateResult(int token, boolean updateResult) {
	
	}
}
