package com.talvelia.easyHealthPro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Two-option popup. It returns RESULT_OK with extra "DBBkupOption" set to "Backup" or "Restore",
 * or RESULT_CANCELED if dismissed.
 */
public class EasyHealthDBBkupPopUp extends EasyHealthDBHelperActivity {
	
	private static final String TAG = "EasyHealthDBBkupPopUp";
	private static final boolean D = true;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title bar must be removed before setContentView or Android throws. The result
		// defaults to cancelled, so leaving with Back returns no choice.
		super.onCreate(savedInstanceState);
		// request popup activity visuals
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Set result as being cancelled
		setResult(Activity.RESULT_CANCELED);
		
		// set the view layout
		setContentView(R.layout.popup2menu);

		// Create DB Back up button for DB UI backup procedure
		TextView backUpDB = (TextView)findViewById(R.id.popup2menuoption1);
		backUpDB.setText("DB Backup");
		backUpDB.setOnClickListener(new View.OnClickListener() {
			// Backup button on Click Listener
			@Override
			public void onClick(View v) {
				// set result Ok and finish activity
				Intent intent= new Intent();
				// The caller matches this key and the exact strings "Backup" and "Restore".
				intent.putExtra("DBBkupOption", "Backup");
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});

		// Create DB Restore button for DB UI restoration procedure
		TextView restoreDB = (TextView)findViewById(R.id.popup2menuoption2);
		restoreDB.setText("DB Restore");
		restoreDB.setOnClickListener(new View.OnClickListener() {
			// Restore button on Click Listener
			@Override
			public void onClick(View v) {
				// set result Ok and finish activity
				Intent intent= new Intent();
				intent.putExtra("DBBkupOption", "Restore");
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
	} // End of onCreate
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * This screen starts no database requests, so these callbacks do nothing.
	 */
	@Override
	public void onQueryResult(int token, ArrayList<?> recordList) {
	}

	@Override
	public void onInsertResult(int token, boolean isResultOK) {
	}

	@Override
	public void onDeleteResult(int token, boolean isResultOK) {
	}

	@Override
	public void onUpdateResult(int token, boolean isResultOK) {
	}

} // End of EasyHealthDBBkupPopUp
