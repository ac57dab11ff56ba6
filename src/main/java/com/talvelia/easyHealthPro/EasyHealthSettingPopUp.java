package com.talvelia.easyHealthPro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * Five-option settings popup. It returns RESULT_OK with extra EasyHealthMainMenu.SETTING_OPTION_KEY
 * set to the chosen SETTING_OPTION_VALUE_*, or RESULT_CANCELED if dismissed.
 */
public class EasyHealthSettingPopUp extends Activity {
	
	private static final String TAG = "EasyHealthSettingPopUp";
	private static final boolean D = true;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// request popup activity visuals
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Set result as being cancelled, so leaving with Back returns no choice
		setResult(Activity.RESULT_CANCELED);
		
		// set the view layout
		setContentView(R.layout.popup5menu);

		setOptionClickListener(R.id.popup5menuoption1, EasyHealthMainMenu.SETTING_OPTION_VALUE_USER);
		setOptionClickListener(R.id.popup5menuoption2, EasyHealthMainMenu.SETTING_OPTION_VALUE_UNIT);
		setOptionClickListener(R.id.popup5menuoption3, EasyHealthMainMenu.SETTING_OPTION_VALUE_SHOPPING);
		setOptionClickListener(R.id.popup5menuoption4, EasyHealthMainMenu.SETTING_OPTION_VALUE_DB_BACKUP_RESTORE);
		setOptionClickListener(R.id.popup5menuoption5, EasyHealthMainMenu.SETTING_OPTION_VALUE_AUTOSYNC);
	} // End of onCreate

	/**
	 * A click on the option finishes the popup with RESULT_OK and the option's value.
	 */
	private void setOptionClickListener(int optionResId, final String optionValue) {
		TextView option = (TextView)findViewById(optionResId);
		option.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (D) Log.d(TAG, "Setting option selected: " + optionValue);
				// set result Ok and finish activity
				Intent intent = new Intent();
				intent.putExtra(EasyHealthMainMenu.SETTING_OPTION_KEY, optionValue);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
	}

} // End of EasyHealthSettingPopUp
