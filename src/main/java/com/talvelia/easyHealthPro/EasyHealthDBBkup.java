package com.talvelia.easyHealthPro;

import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Window;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Screen without views started with extra "DBOptionType": "bkup" copies the provider's database
 * file into a backup folder on external storage, "restore" copies it back and then counts the
 * active users, reminders and shopping places into their preferences. Either ends with a toast
 * and closes the screen; without an option it just closes.
 */
public class EasyHealthDBBkup extends EasyHealthDBHelperActivity
{

	private static final String TAG = "EasyHealthDBBkup";
	private static final boolean D = true;

	static final String DB_BKUP_FOLDER = "EasyHealthProBkup";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		String dbOptionType = getIntent().getStringExtra("DBOptionType");
		if (D) Log.d(TAG, "onCreate: DBOptionType " + dbOptionType);
		File dbFile = getDatabasePath(EasyHealthProvider.DATABASE_NAME);
		File bkupFile = new File(new File(Environment.getExternalStorageDirectory(), DB_BKUP_FOLDER),
				EasyHealthProvider.DATABASE_NAME);

		if ("bkup".equals(dbOptionType))
		{
			if (copyDatabase(dbFile, bkupFile))
			{
				EasyHealthCommonUtils.showToast(getApplicationContext(), "DB backup done");
			}
			else
			{
				EasyHealthCommonUtils.showToast(getApplicationContext(), "DB backup failed");
			}
			finish();
		}
		else if ("restore".equals(dbOptionType))
		{
			if (!bkupFile.exists())
			{
				EasyHealthCommonUtils.showToast(getApplicationContext(), "No DB backup found");
				finish();
			}
			else if (!copyDatabase(bkupFile, dbFile))
			{
				EasyHealthCommonUtils.showToast(getApplicationContext(), "DB restore failed");
				finish();
			}
			else
			{
				// The users, then the reminders, then the shopping places are counted in
				// onQueryResult, which closes the screen after the last.
				queryUserRecord(true);
			}
		}
		else
		{
			finish();
		}
	}

	/**
	 * Copies one database file onto the other while the provider has its database closed.
	 */
	private boolean copyDatabase(File from, File to)
	{
		boolean copied = false;
		EasyHealthProvider.closeDatabase();
		try
		{
			to.getParentFile().mkdirs();
			FileInputStream in = new FileInputStream(from);
			try
			{
				FileOutputStream out = new FileOutputStream(to);
				try
				{
					byte[] buffer = new byte[8192];
					int length;
					while ((length = in.read(buffer)) > 0)
					{
						out.write(buffer, 0, length);
					}
					copied = true;
				}
				finally
				{
					out.close();
				}
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			Log.e(TAG, "copyDatabase " + from + " to " + to + " failed", e);
		}
		EasyHealthProvider.openDatabase();
		return copied;
	}

	@Override
	public void onQueryResult(int token, ArrayList<?> recordList)
	{
		// A null list means the table answered no rows.
		int numActive = 0;
		for (int index = 0; recordList != null && index < recordList.size(); index++)
		{
			Object record = recordList.get(index);
			if ((record instanceof UserRecord && ((UserRecord) record).deleteFlag == 0)
					|| (record instanceof ReminderRecord && ((ReminderRecord) record).deleteFlag == 0)
					|| (record instanceof ShoppingRecord && ((ShoppingRecord) record).deleteFlag == 0))
			{
				numActive++;
			}
		}
		if (D) Log.d(TAG, "onQueryResult: token " + token + " active " + numActive);
		if (token == TOKEN_DB_QUERY_USER_RECORD)
		{
			EasyHealthCommonUtils.shPreferenceSetData(getApplicationContext(), "num_user", numActive);
			queryReminderRecord();
		}
		else if (token == TOKEN_DB_QUERY_REMINDER_RECORD)
		{
			EasyHealthCommonUtils.shPreferenceSetData(getApplicationContext(), "num_reminder", numActive);
			queryShoppingRecord();
		}
		else if (token == TOKEN_DB_QUERY_SHOPPING_RECORD)
		{
			EasyHealthCommonUtils.shPreferenceSetData(getApplicationContext(), "num_shopping", numActive);
			EasyHealthCommonUtils.showToast(getApplicationContext(), "DB restore done");
			finish();
		}
	}

	/**
	 * This screen inserts, deletes and updates nothing, so these callbacks do nothing.
	 */
	@Override
	public void onInsertResult(int token, boolean isResultOK)
	{
	}

	@Override
	public void onDeleteResult(int token, boolean isResultOK)
	{
	}

	@Override
	public void onUpdateResult(int token, boolean isResultOK)
	{
	}
}
