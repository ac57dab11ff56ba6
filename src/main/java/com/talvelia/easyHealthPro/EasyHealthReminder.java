/*
 * Runs one screen that switches between a list of reminders and an edit form. Database work goes
 * through the inherited query, update and delete calls, and each answer arrives in an on*Result
 * callback. At startup, the shopping query comes first: its answer fills the form's shopping
 * spinner and then requests the reminders, whose answer rebuilds the list. The add button or an
 * item's edit button passes a record to showForm, which binds it to editReminderRecord and loads
 * the widgets and the Year..Minute fields. saveReminder copies them back and sends an update, and
 * onUpdateResult arms the alarm and queries again.
 */
package com.talvelia.easyHealthPro;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Lists the active reminders (deleteFlag 0) and adds, edits and deletes them. A new reminder fills
 * the first free slot through updateReminderRecord. Every save takes a new token (reminder_token
 * counted up) and, when the reminder is on, arms its alarm with it; an older pending alarm then
 * carries a token that no longer matches. Each reminder query stores the active count under
 * num_reminder.
 */
public class EasyHealthReminder extends EasyHealthDBHelperActivity 
{
	private static final String TAG = "EasyHealthReminder";
	private static final boolean D = true;
	/**
	 * These ids go to showDialog and are matched in onCreateDialog and onPrepareDialog.
	 */
	private final int DATE_DIALOG_ID = 1;
	private final int TIME_DIALOG_ID = 2;

	/**
	 * Category ids in the order of the map functions' names, which is not id order.
	 */
	private static final int[] CATEGORY_IDS = {
			EasyHealthContract.EasyHealthReminderRecord.REMINDER_CATEGORY_APPOINTMENT,
			EasyHealthContract.EasyHealthReminderRecord.REMINDER_CATEGORY_PRODUCT_PURCHAGE,
			EasyHealthContract.EasyHealthReminderRecord.REMINDER_CATEGORY_STRIP_EXPIRATION,
			EasyHealthContract.EasyHealthReminderRecord.REMINDER_CATEGORY_SYNC_RESULT,
			EasyHealthContract.EasyHealthReminderRecord.REMINDER_CATEGORY_TAKE_MEDICINE,
			EasyHealthContract.EasyHealthReminderRecord.REMINDER_CATEGORY_OTHER};

	/**
	 * Every reminder row from the last query, free slots included, so the add button can find a
	 * free one. The same objects are captured by the list's edit buttons, so an edit changes the
	 * object held here.
	 */
	ArrayList<ReminderRecord> reminderRecordList = new ArrayList<ReminderRecord>();
	/**
	 * Spinner position i maps to categoryList.get(i), and mapReminderCategoryStringWithId turns
	 * that name back into an id, so each name must map back to a single id.
	 */
	List<String> categoryList = new ArrayList<String>();
	List<String> typeList = new ArrayList<String>();
	/**
	 * Shopping spinner entries: "None" with a null id, then the active places.
	 */
	List<String> shoppingNameList = new ArrayList<String>();
	/**
	 * Parallel to shoppingNameList, so spinner position i selects shoppingIdList.get(i).
	 */
	List<String> shoppingIdList = new ArrayList<String>();
	/**
	 * The slot the form writes to: a free one when adding, the chosen reminder when editing.
	 */
	ReminderRecord editReminderRecord = null;
	/**
	 * Year through Minute hold the chosen reminder time, with Month 1-based.
	 */
	int Year;
	int Month;
	int Day;
	int Hour;
	int Minute;
	/**
	 * Read once in onCreate; it sets both the text format and the time picker's mode.
	 */
	boolean is24HourFormat = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The Android framework requires this call before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reminder);
		is24HourFormat = DateFormat.is24HourFormat(this);

		for (int categoryId : CATEGORY_IDS) {
			categoryList.add(mapReminderCategoryIdWithString(categoryId));
		}
		// Every integer from REMINDER_TYPE_ONCE through REMINDER_TYPE_MONTHLY gets a name, so
		// spinner position i holds type ONCE + i.
		for (int typeId = EasyHealthContract.EasyHealthReminderRecord.REMINDER_TYPE_ONCE;
				typeId <= EasyHealthContract.EasyHealthReminderRecord.REMINDER_TYPE_MONTHLY; typeId++) {
			typeList.add(mapReminderTypeIdWithString(typeId));
		}
		setSpinner(R.id.remindercategoryspinner, categoryList);
		setSpinner(R.id.remindertypespinner, typeList);

		findViewById(R.id.reminderadd).setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				if (D) Log.d(TAG, "Add reminder clicked");
				// Takes the first free slot in the order the last query returned.
				ReminderRecord freeRecord = null;
				for (ReminderRecord reminderRecord : reminderRecordList) {
					if (reminderRecord.deleteFlag != 0) {
						freeRecord = reminderRecord;
						break;
					}
				}
				// This is also reached before the first reminder query has answered, while the
				// list is still empty.
				if (freeRecord == null) {
					EasyHealthCommonUtils.showToast(getApplicationContext(), "No free slot... delete a reminder to add one");
					return;
				}
				// These defaults are written into the shared slot object itself. Cancel leaves
				// them there, but deleteFlag is untouched, so the slot stays free.
				freeRecord.name = "";
				freeRecord.reminderCategory = CATEGORY_IDS[0];
				freeRecord.reminderType = EasyHealthContract.EasyHealthReminderRecord.REMINDER_TYPE_ONCE;
				freeRecord.onOffFlag = EasyHealthContract.EasyHealthReminderRecord.REMINDER_STATUS_ON;
				freeRecord.shoppingItemId = null;
				// With the current time, the form opens showing today's date and the current time.
				freeRecord.reminderTime = System.currentTimeMillis();
				freeRecord.creationDate = System.currentTimeMillis();
				showForm(freeRecord);
			}
		});

		// The first showDialog call for an id builds the dialog in onCreateDialog; every call runs
		// onPrepareDialog.
		findViewById(R.id.edittextdate).setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				showDialog(DATE_DIALOG_ID);
			}
		});
		findViewById(R.id.edittexttime).setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				showDialog(TIME_DIALOG_ID);
			}
		});

		ImageView saveImage = (ImageView) findViewById(R.id.save);
		saveImage.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				saveReminder();
			}
		});
		ImageView cancelImage = (ImageView) findViewById(R.id.cancel);
		cancelImage.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Form edits are dropped, because only saveReminder copies widget values into the
				// record.
				showList();
			}
		});

		// The shopping places come first, for the form's spinner; their answer asks for the
		// reminders.
		queryShoppingRecord();
	}

	private void setSpinner(int spinnerId, List<String> itemList) 
	{
		// The closed spinner uses spinner_item, and the open list uses the platform's dropdown
		// item layout.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, itemList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		((Spinner) findViewById(spinnerId)).setAdapter(adapter);
	}

	private void showForm(ReminderRecord reminderRecord) 
	{
		// Each spinner is positioned by looking the record's value up in its list. A value that is
		// not found gives -1, which Math.max turns into position 0; for example, a shopping id
		// whose place has since been deleted shows "None".
		editReminderRecord = reminderRecord;
		((TextView) findViewById(R.id.titletext)).setText(TextUtils.isEmpty(reminderRecord.name) ? "Add Reminder" : "Edit Reminder");
		((EditText) findViewById(R.id.remindername)).setText(reminderRecord.name);
		((Spinner) findViewById(R.id.remindercategoryspinner)).setSelection(
				Math.max(0, categoryList.indexOf(mapReminderCategoryIdWithString(reminderRecord.reminderCategory))));
		((Spinner) findViewById(R.id.remindertypespinner)).setSelection(
				Math.max(0, typeList.indexOf(mapReminderTypeIdWithString(reminderRecord.reminderType))));
		((ToggleButton) findViewById(R.id.reminderonoff)).setChecked(reminderRecord.onOffFlag == EasyHealthContract.EasyHealthReminderRecord.REMINDER_STATUS_ON);
		((Spinner) findViewById(R.id.remindershoppingspinner)).setSelection(
				Math.max(0, shoppingIdList.indexOf(reminderRecord.shoppingItemId)));

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(reminderRecord.reminderTime);
		Year = c.get(Calendar.YEAR);
		// Month is 1-based here, as setDate shows it; Calendar and the picker count from 0.
		Month = c.get(Calendar.MONTH) + 1;
		Day = c.get(Calendar.DAY_OF_MONTH);
		// HOUR_OF_DAY is 0-23 whatever the display format, and it matches what the time picker
		// takes.
		Hour = c.get(Calendar.HOUR_OF_DAY);
		Minute = c.get(Calendar.MINUTE);
		setDate((TextView) findViewById(R.id.edittextdate), true, Year, Month, Day);
		setTime((TextView) findViewById(R.id.edittexttime), true, is24HourFormat, Hour, Minute);

		// The list and the form share the screen, and only one is visible at a time.
		findViewById(R.id.reminderlistlayout).setVisibility(View.GONE);
		findViewById(R.id.reminderform).setVisibility(View.VISIBLE);
	}

	private void showList() 
	{
		// The form is no longer bound to any record.
		editReminderRecord = null;
		((TextView) findViewById(R.id.titletext)).setText("Reminders");
		findViewById(R.id.reminderform).setVisibility(View.GONE);
		findViewById(R.id.reminderlistlayout).setVisibility(View.VISIBLE);
	}

	private void saveReminder() 
	{
		// Trimming makes a name of only spaces count as empty.
		String name = ((EditText) findViewById(R.id.remindername)).getText().toString().trim();
		if (TextUtils.isEmpty(name)) {
			EasyHealthCommonUtils.showToast(getApplicationContext(), "Name can not be empty");
			return;
		}
		Spinner categorySpinner = (Spinner) findViewById(R.id.remindercategoryspinner);
		Spinner typeSpinner = (Spinner) findViewById(R.id.remindertypespinner);
		Spinner shoppingSpinner = (Spinner) findViewById(R.id.remindershoppingspinner);
		Calendar c = Calendar.getInstance();
		// Month - 1 converts back to Calendar's 0-based months. Seconds and milliseconds are
		// zeroed, so a chosen 9:30 becomes exactly 09:30:00.000 local time.
		c.set(Year, Month - 1, Day, Hour, Minute, 0);
		c.set(Calendar.MILLISECOND, 0);

		// Every save takes a new token, so an alarm armed by an earlier save no longer matches.
		int reminderToken = EasyHealthCommonUtils.shPreferenceGetData(getApplicationContext(), "reminder_token", 0) + 1;
		// The counter is stored before the update is sent, so a failed save still uses a token;
		// with no stored value, the first save gets 1.
		EasyHealthCommonUtils.shPreferenceSetData(getApplicationContext(), "reminder_token", reminderToken);

		editReminderRecord.name = name;
		editReminderRecord.reminderCategory = mapReminderCategoryStringWithId(categoryList.get(categorySpinner.getSelectedItemPosition()));
		editReminderRecord.reminderType = mapReminderTypeStringWithId(typeList.get(typeSpinner.getSelectedItemPosition()));
		editReminderRecord.onOffFlag = ((ToggleButton) findViewById(R.id.reminderonoff)).isChecked()
				? EasyHealthContract.EasyHealthReminderRecord.REMINDER_STATUS_ON : EasyHealthContract.EasyHealthReminderRecord.REMINDER_STATUS_OFF;
		// Position 0 is "None" and gives a null shopping id.
		editReminderRecord.shoppingItemId = shoppingIdList.get(shoppingSpinner.getSelectedItemPosition());
		editReminderRecord.reminderToken = reminderToken;
		editReminderRecord.reminderTime = c.getTimeInMillis();
		editReminderRecord.modificationDate = System.currentTimeMillis();
		if (D) Log.d(TAG, "save reminder id: " + editReminderRecord.id + " token: " + reminderToken);
		// The alarm is armed in onUpdateResult, once the record holds the new token.
		updateReminderRecord(editReminderRecord);
	}

	private void confirmDelete(final ReminderRecord reminderRecord) 
	{
		// Nothing is deleted unless the positive button is pressed.
		new AlertDialog.Builder(this)
			.setMessage("Delete " + reminderRecord.name + "?")
			.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The answer arrives in onDeleteResult.
					deleteReminderRecord(reminderRecord);
				}
			})
			.setNegativeButton("Cancel", null)
			.show();
	}

	@Override
	protected Dialog onCreateDialog(int id) 
	{
		switch (id) {
		case DATE_DIALOG_ID:
			// The picker takes a 0-based month, and the listener adds 1 again before storing it.
			return new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					Year = year;
					Month = monthOfYear + 1;
					Day = dayOfMonth;
					setDate((TextView) findViewById(R.id.edittextdate), true, Year, Month, Day);
				}
			}, Year, Month - 1, Day);
		case TIME_DIALOG_ID:
			// is24HourFormat sets whether the picker shows 24-hour or AM/PM mode.
			return new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					Hour = hourOfDay;
					Minute = minute;
					setTime((TextView) findViewById(R.id.edittexttime), true, is24HourFormat, Hour, Minute);
				}
			}, Hour, Minute, is24HourFormat);
		default:
			return null;
		}
	}

	/**
	 * showDialog reuses each dialog, so it is set to the form's current values every time.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		if (id == DATE_DIALOG_ID) {
			((DatePickerDialog) dialog).updateDate(Year, Month - 1, Day);
		} else if (id == TIME_DIALOG_ID) {
			((TimePickerDialog) dialog).updateTime(Hour, Minute);
		}
	}

	@Override
	public void onQueryResult(int token, ArrayList<?> recordList) 
	{
		if (D) Log.d(TAG, "onQueryResult token: " + token);
		// The token separates the shopping answer from reminder answers, which fall through to the
		// list-building code below.
		if (token == TOKEN_DB_QUERY_SHOPPING_RECORD) {
			shoppingNameList.clear();
			shoppingIdList.clear();
			// "None" with a null id sits at position 0, so a reminder with a null shoppingItemId
			// selects it through indexOf(null).
			shoppingNameList.add("None");
			shoppingIdList.add(null);
			if (recordList != null) {
				for (Object record : recordList) {
					ShoppingRecord shoppingRecord = (ShoppingRecord) record;
					// Free shopping slots are left out of the spinner.
					if (shoppingRecord.deleteFlag == 0) {
						shoppingNameList.add(shoppingRecord.name);
						shoppingIdList.add(shoppingRecord.id);
					}
				}
			}
			setSpinner(R.id.remindershoppingspinner, shoppingNameList);
			// Reminders are requested only now, so the shopping spinner is filled before any
			// reminder can be opened in the form.
			queryReminderRecord();
			return;
		}

		reminderRecordList.clear();
		LinearLayout listLayout = (LinearLayout) findViewById(R.id.reminderlist);
		listLayout.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(this);
		int numReminder = 0;
		if (recordList != null) {
			for (Object record : recordList) {
				final ReminderRecord reminderRecord = (ReminderRecord) record;
				// Free slots are kept in the list for the add button but get no row on screen.
				reminderRecordList.add(reminderRecord);
				if (reminderRecord.deleteFlag != 0) {
					continue;
				}
				numReminder++;
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(reminderRecord.reminderTime);
				// The detail reads category, date, time and repeat type, separated by commas.
				String detail = mapReminderCategoryIdWithString(reminderRecord.reminderCategory) + ", "
						+ setDate(null, false, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)) + " "
						+ setTime(null, false, is24HourFormat, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)) + ", "
						+ mapReminderTypeIdWithString(reminderRecord.reminderType);
				// Inflated without attaching so that the row takes the list's layout parameters;
				// addView attaches it below.
				View itemView = inflater.inflate(R.layout.reminder_list_item, listLayout, false);
				((TextView) itemView.findViewById(R.id.reminderitemname)).setText(reminderRecord.name);
				((TextView) itemView.findViewById(R.id.reminderitemdetail)).setText(detail);
				((TextView) itemView.findViewById(R.id.reminderitemstatus)).setText(mapReminderStatusIdWithString(reminderRecord.onOffFlag));
				itemView.findViewById(R.id.reminderitemedit).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showForm(reminderRecord);
					}
				});
				itemView.findViewById(R.id.reminderitemdelete).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						confirmDelete(reminderRecord);
					}
				});
				listLayout.addView(itemView);
			}
		}
		// Only active reminders are counted.
		EasyHealthCommonUtils.shPreferenceSetData(getApplicationContext(), "num_reminder", numReminder);
	}

	/**
	 * This screen never inserts; new reminders reuse free slots through update.
	 */
	@Override
	public void onInsertResult(int token, boolean insertResult) 
	{
	}

	@Override
	public void onDeleteResult(int token, boolean deleteResult) 
	{
		// A pending alarm stays armed; the service finds the reminder deleted and posts nothing.
		if (deleteResult) {
			EasyHealthCommonUtils.showToast(getApplicationContext(), "Reminder deleted");
		} else {
			EasyHealthCommonUtils.showToast(getApplicationContext(), "Reminder deletion failure");
		}
		// Querying again shows the freed slot as free, so add can reuse it.
		queryReminderRecord();
	}

	@Override
	public void onUpdateResult(int token, boolean updateResult) 
	{
		if (updateResult) {
			// This reads editReminderRecord before showList clears it. A reminder switched off
			// gets no new alarm, and any earlier alarm carries an old token.
			if (editReminderRecord.onOffFlag == EasyHealthContract.EasyHealthReminderRecord.REMINDER_STATUS_ON) {
				EasyHealthCommonUtils.setReminderAlarm(getApplicationContext(), editReminderRecord.reminderTime,
						editReminderRecord.id, editReminderRecord.reminderToken);
			}
			EasyHealthCommonUtils.showToast(getApplicationContext(), "Reminder saved successfully");
			showList();
		} else {
			// On failure the form stays open with its values.
			EasyHealthCommonUtils.showToast(getApplicationContext(), "Reminder save failure");
		}
		// The list is refreshed whether the save succeeded or failed.
		queryReminderRecord();
	}
}
