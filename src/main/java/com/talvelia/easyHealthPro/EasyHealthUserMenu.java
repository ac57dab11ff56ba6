package com.talvelia.easyHealthPro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * User menu: lists the active users (deleteFlag 0) with the default one marked, and adds, edits,
 * deletes and sets the default user. Users are the fixed slots 1..8, so a new user fills a free
 * slot (deleteFlag 1) through updateUserRecord. Weight is stored in kg and height in cm, whatever
 * unit kg_selected and inch_selected show them in. num_user is stored on every user query, so it
 * follows each change.
 */
public class EasyHealthUserMenu extends EasyHealthDBHelperActivity {
	
	private static final String TAG = "EasyHealthUserMenu";
	private static final boolean D = true;
	
	static final float HEIGHT_INCH_CONV_CM = 2.54f;
	
	/**
	 * The active users in list order, and the first free slot, or null when all eight are taken.
	 */
	ArrayList<UserRecord> userRecordList = new ArrayList<UserRecord>();
	UserRecord freeUserRecord = null;
	/**
	 * The user being edited, or null while the form adds a new user.
	 */
	UserRecord selectedUserRecord = null;
	ArrayAdapter<String> userListAdapter = null;
	boolean kg_selected;
	boolean inch_selected;
	// A point as decimal separator in any locale, so that a save reads the text back.
	DecimalFormat newFormat = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_menu);
		
		kg_selected = EasyHealthCommonUtils.shPreferenceGetData(getApplicationContext(), "kg_selected", true);
		inch_selected = EasyHealthCommonUtils.shPreferenceGetData(getApplicationContext(), "inch_selected", false);
		((TextView)findViewById(R.id.userweightunit)).setText(kg_selected ? "kg" : "lbs");
		((TextView)findViewById(R.id.userheightunit)).setText(inch_selected ? "inch" : "cm");
		
		userListAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, new ArrayList<String>());
		ListView userListView = (ListView)findViewById(R.id.userlist);
		userListView.setAdapter(userListAdapter);
		userListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (D) Log.d(TAG, "User selected at position " + position);
				setEditMode(userRecordList.get(position));
			}
		});
		
		findViewById(R.id.usernew).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setAddMode();
			}
		});
		
		findViewById(R.id.usersave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveUser();
			}
		});
		
		findViewById(R.id.userdefault).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// default_user holds the user's id as a String, as the screens reading it expect.
				EasyHealthCommonUtils.shPreferenceSetData(getApplicationContext(), "default_user", selectedUserRecord.id);
				EasyHealthCommonUtils.showToast(getApplicationContext(), selectedUserRecord.userName + " is the default user");
				showUserList();
			}
		});
		
		findViewById(R.id.userdelete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(EasyHealthUserMenu.this)
					.setMessage("Delete " + selectedUserRecord.userName + " and all of this user's health records?")
					.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The user's health records are deleted in onDeleteResult once the
							// user is gone.
							deleteUserRecord(selectedUserRecord);
						}
					})
					.setNegativeButton("Cancel", null)
					.show();
			}
		});
		
		setAddMode();
		queryUserRecord(true);
	}
	
	/**
	 * Empties the form for a new user; the default and delete buttons are hidden.
	 */
	private void setAddMode() {
		selectedUserRecord = null;
		((TextView)findViewById(R.id.userformtitle)).setText("New User");
		((EditText)findViewById(R.id.username)).setText("");
		((RadioGroup)findViewById(R.id.usersex)).check(R.id.usermale);
		((EditText)findViewById(R.id.userage)).setText("");
		((EditText)findViewById(R.id.userweight)).setText("");
		((EditText)findViewById(R.id.userheight)).setText("");
		findViewById(R.id.userdefault).setVisibility(View.GONE);
		findViewById(R.id.userdelete).setVisibility(View.GONE);
	}
	
	/**
	 * Fills the form with the user's values, weight and height in the units selected.
	 */
	private void setEditMode(UserRecord userRecord) {
		selectedUserRecord = userRecord;
		((TextView)findViewById(R.id.userformtitle)).setText("Edit User");
		((EditText)findViewById(R.id.username)).setText(userRecord.userName);
		((RadioGroup)findViewById(R.id.usersex)).check(
				EasyHealthContract.SEX_FEMALE.equals(userRecord.sex) ? R.id.userfemale : R.id.usermale);
		((EditText)findViewById(R.id.userage)).setText(Integer.toString(userRecord.age));
		float weight = kg_selected ? userRecord.weight : userRecord.weight * WEIGHT_KG_CONV_LBS;
		float height = inch_selected ? userRecord.height / HEIGHT_INCH_CONV_CM : userRecord.height;
		((EditText)findViewById(R.id.userweight)).setText(newFormat.format(weight));
		((EditText)findViewById(R.id.userheight)).setText(newFormat.format(height));
		findViewById(R.id.userdefault).setVisibility(View.VISIBLE);
		findViewById(R.id.userdelete).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Stores the form into the user being edited, or into the free slot for a new user. The name
	 * is required; empty numbers count as 0.
	 */
	private void saveUser() {
		String name = ((EditText)findViewById(R.id.username)).getText().toString().trim();
		if (TextUtils.isEmpty(name)) {
			EasyHealthCommonUtils.showToast(getApplicationContext(), "User name can not be empty");
			return;
		}
		long now = Calendar.getInstance().getTimeInMillis();
		UserRecord userRecord = selectedUserRecord;
		if (userRecord == null) {
			if (freeUserRecord == null) {
				EasyHealthCommonUtils.showToast(getApplicationContext(), "No free user slot: delete a user to add a new one");
				return;
			}
			userRecord = freeUserRecord;
			userRecord.creationDate = now;
		}
		userRecord.userName = name;
		userRecord.sex = ((RadioGroup)findViewById(R.id.usersex)).getCheckedRadioButtonId() == R.id.userfemale
				? EasyHealthContract.SEX_FEMALE : EasyHealthContract.SEX_MALE;
		userRecord.age = (int)getFieldValue(R.id.userage);
		float weight = getFieldValue(R.id.userweight);
		float height = getFieldValue(R.id.userheight);
		userRecord.weight = kg_selected ? weight : weight / WEIGHT_KG_CONV_LBS;
		userRecord.height = inch_selected ? height * HEIGHT_INCH_CONV_CM : height;
		userRecord.modificationDate = now;
		if (D) Log.d(TAG, "Saving user " + userRecord.id + ": " + name);
		updateUserRecord(userRecord);
	}
	
	private float getFieldValue(int editTextResId) {
		String text = ((EditText)findViewById(editTextResId)).getText().toString().trim();
		try {
			return Float.parseFloat(text);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	
	/**
	 * Lists the active users' names, the default one marked.
	 */
	private void showUserList() {
		String defaultUserId = EasyHealthCommonUtils.shPreferenceGetData(getApplicationContext(), "default_user", "-1");
		userListAdapter.clear();
		for (UserRecord userRecord : userRecordList) {
			if (defaultUserId.equals(userRecord.id)) {
				userListAdapter.add(userRecord.userName + " (default)");
			} else {
				userListAdapter.add(userRecord.userName);
			}
		}
	}

	@Override
	public void onQueryResult(int token, ArrayList<?> recordList) {
		if (token != TOKEN_DB_QUERY_USER_RECORD) {
			return;
		}
		userRecordList.clear();
		freeUserRecord = null;
		if (recordList != null) {
			for (int userRecordIndex = 0; userRecordIndex < recordList.size(); userRecordIndex++) {
				UserRecord userRecord = (UserRecord) recordList.get(userRecordIndex);
				if (userRecord.deleteFlag == 0) {
					userRecordList.add(userRecord);
				} else if (freeUserRecord == null) {
					freeUserRecord = userRecord;
				}
			}
		}
		if (D) Log.d(TAG, "Active users: " + userRecordList.size());
		EasyHealthCommonUtils.shPreferenceSetData(getApplicationContext(), "num_user", userRecordList.size());
		showUserList();
	}

	@Override
	public void onInsertResult(int token, boolean isResultOK) {
	}

	@Override
	public void onDeleteResult(int token, boolean isResultOK) {
		if (token == TOKEN_DB_DELETE_USER_RECORD && isResultOK) {
			String defaultUserId = EasyHealthCommonUtils.shPreferenceGetData(getApplicationContext(), "default_user", "-1");
			if (defaultUserId.equals(selectedUserRecord.id)) {
				EasyHealthCommonUtils.shPreferenceSetData(getApplicationContext(), "default_user", "-1");
			}
			deleteHealthRecord(Integer.parseInt(selectedUserRecord.id));
			return;
		}
		if (token == TOKEN_DB_DELETE_HEALTH_RECORD && isResultOK) {
			EasyHealthCommonUtils.showToast(getApplicationContext(), "User deleted");
		} else {
			EasyHealthCommonUtils.showToast(getApplicationContext(), "User deletion failure");
		}
		setAddMode();
		queryUserRecord(true);
	}

	@Override
	public void onUpdateResult(int token, boolean isResultOK) {
		if (isResultOK) {
			EasyHealthCommonUtils.showToast(getApplicationContext(), "User saved");
		} else {
			EasyHealthCommonUtils.showToast(getApplicationContext(), "User save failure");
		}
		setAddMode();
		queryUserRecord(true);
	}
}
