/*
 * Drives reminders end to end under Robolectric. Rows are written straight into the provider's
 * reminder and shopping slots, reminders are added or edited through the EasyHealthReminder
 * screen, and the alarm service is run by hand. fire() takes a scheduled alarm from the shadow
 * AlarmManager and checks that its broadcast targets EasyHealthBroadcastAlarmReceiver. It then
 * calls the receiver and runs the service that was started; serve() builds the service and waits
 * until it stops itself. Assertions read the shadow NotificationManager for posted notices and the
 * shadow AlarmManager for the next armed alarm; waitFor is shared with EasyHealthShoppingTest.
 */
package com.talvelia.easyHealthPro;

import static com.talvelia.easyHealthPro.EasyHealthShoppingTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class EasyHealthReminderTest {

	final Context app = RuntimeEnvironment.getApplication();

	ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	ShadowNotificationManager notices() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * Reads the arguments as column/value pairs, two at a time, so an odd count throws
	 * ArrayIndexOutOfBoundsException. Each value is stored as its String.valueOf form. deleteFlag
	 * 0 is always added so the slot counts as in use rather than free.
	 */
	void fill(Uri uri, long id, Object... columnsAndValues) {
		ContentValues values = new ContentValues();
		values.put("deleteFlag", 0);
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
		}
		app.getContentResolver().update(ContentUris.withAppendedId(uri, id), values, null, null);
	}

	/**
	 * Fills reminder slot 1 as an enabled reminder named Pills, category 3, linked to shopping
	 * slot 1. type chooses the repeat rule, and token must equal the token the alarm intent
	 * carries for the service to post anything, as the stale-token test shows.
	 */
	void fillReminder(int type, long time, int token) {
		fill(EasyHealthContract.EasyHealthReminderRecord.CONTENT_URI, 1, "name", "Pills", "category", 3,
				"type", type, "time", time, "token", token, "onOffFlag", 1, "shoppingId", "1");
	}

	/** Runs the alarm service for one start intent until it stops itself. */
	void serve(Intent start) throws Exception {
		// startCommand(0, 1) delivers the intent once with start id 1. The test then polls until
		// the service reports that it stopped itself, which is taken as the point where its work
		// is done.
		Service service = Robolectric.buildService(EasyHealthAlarmService.class, start).create().startCommand(0, 1).get();
		waitFor(() -> shadowOf(service).isStoppedBySelf());
	}

	void serve(String id, int token) throws Exception {
		// Builds the same extras the alarm broadcast carries: the reminder id as a String and its
		// token as an int.
		serve(new Intent().putExtra("reminder_id", id).putExtra("reminder_token", token));
	}

	/** The alarm goes off: its broadcast reaches the receiver, which starts the service. */
	void fire(ScheduledAlarm alarm) throws Exception {
		Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(EasyHealthBroadcastAlarmReceiver.class.getName(), broadcast.getComponent().getClassName());
		new EasyHealthBroadcastAlarmReceiver().onReceive(app, broadcast);
		// The shadow application records the service start made by the receiver, and serve() then
		// runs that intent.
		serve(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	/**
	 * Matches each spinner item against the text; if nothing matches, the selection is left
	 * unchanged, and if several match, the last one wins.
	 */
	static void select(Activity a, int spinnerId, String item) {
		Spinner spinner = a.findViewById(spinnerId);
		for (int i = 0; i < spinner.getCount(); i++) {
			if (item.equals(spinner.getItemAtPosition(i))) {
				spinner.setSelection(i);
			}
		}
	}

	EasyHealthReminder openReminders(Intent intent) throws Exception {
		EasyHealthReminder screen = Robolectric.buildActivity(EasyHealthReminder.class, intent).setup().get();
		// Eight is the number of reminder slots, so the screen's record list is complete once all
		// eight have loaded.
		waitFor(() -> screen.reminderRecordList.size() == 8);
		return screen;
	}

	@Test
	public void reminderIsAddedArmedNotifiedRepeatedAndDeleted() throws Exception {
		// Shopping slot 1 is named first so that "City Pharmacy" can be chosen in the reminder's
		// shopping spinner.
		fill(EasyHealthContract.EasyHealthShoppingRecord.CONTENT_URI, 1, "name", "City Pharmacy");
		Activity main = EasyHealthShoppingTest.mainMenu();
		main.findViewById(R.id.addreminder).performClick();
		EasyHealthReminder screen = openReminders(shadowOf(main).getNextStartedActivity());

		screen.findViewById(R.id.reminderadd).performClick();
		((EditText) screen.findViewById(R.id.remindername)).setText("Blood pressure pills");
		select(screen, R.id.remindercategoryspinner, "Medicine Intake");
		select(screen, R.id.remindertypespinner, "Daily");
		select(screen, R.id.remindershoppingspinner, "City Pharmacy");
		// Tomorrow at 08:30:00.000 local time. Zeroing seconds and milliseconds allows an exact
		// comparison with the alarm time, because the pickers set only date, hour and minute.
		Calendar at = Calendar.getInstance();
		at.add(Calendar.DAY_OF_MONTH, 1);
		at.set(Calendar.HOUR_OF_DAY, 8);
		at.set(Calendar.MINUTE, 30);
		at.set(Calendar.SECOND, 0);
		at.set(Calendar.MILLISECOND, 0);
		screen.findViewById(R.id.edittextdate).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
		date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper delivers the dialog's callback to the form before the next field
		// is picked.
		shadowOf(Looper.getMainLooper()).idle();
		screen.findViewById(R.id.edittexttime).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(8, 30);
		time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		screen.findViewById(R.id.save).performClick();
		LinearLayout list = screen.findViewById(R.id.reminderlist);
		waitFor(() -> list.getChildCount() == 1);
		// num_reminder counts the reminders in use, now one.
		assertEquals(1, EasyHealthCommonUtils.shPreferenceGetData(app, "num_reminder", 0));

		ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// The first alarm is an RTC wakeup alarm set for exactly the chosen date and time.
		assertEquals(at.getTimeInMillis(), alarm.triggerAtTime);
		Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
		assertEquals("1", broadcast.getStringExtra("reminder_id"));
		// The broadcast carries the token stored in preferences, which ties this alarm to the
		// reminder as it was saved.
		assertEquals(EasyHealthCommonUtils.shPreferenceGetData(app, "reminder_token", 0), broadcast.getIntExtra("reminder_token", 0));

		fire(alarm);
		assertEquals(1, notices().size());
		Notification notice = notices().getAllNotifications().get(0);
		// The title is built from the category name, in brackets and followed by a space.
		assertEquals("Reminder for : [Medicine Intake] ", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Blood pressure pills", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent open = shadowOf(notice.contentIntent).getSavedIntent();
		assertEquals(EasyHealthShowShoppingItem.class.getName(), open.getComponent().getClassName());
		// Tapping the notice opens the shopping item screen for the reminder's shopping slot 1.
		assertEquals("1", open.getStringExtra("ShoppingDetailRecId"));
		// Daily: the next alarm, same id and token, a day later.
		ScheduledAlarm next = alarms().peekNextScheduledAlarm();
		at.add(Calendar.DAY_OF_MONTH, 1);
		// Expected time is the first trigger plus one day: tomorrow 08:30 becomes the day after at
		// 08:30.
		assertEquals(at.getTimeInMillis(), next.triggerAtTime);
		assertEquals(broadcast.getIntExtra("reminder_token", 0), shadowOf(next.operation).getSavedIntent().getIntExtra("reminder_token", 0));

		// Deleted, its pending alarm still matches the token but posts nothing.
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// The notices from the first firing were cleared just above, so any notice counted after
		// this delete would have come from the deleted reminder.
		list.getChildAt(0).findViewById(R.id.reminderitemdelete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> list.getChildCount() == 0);
		// Reading with default -1 shows that zero was actually stored, not merely absent.
		assertEquals(0, EasyHealthCommonUtils.shPreferenceGetData(app, "num_reminder", -1));
		fire(next);
		assertEquals(0, notices().size());
	}

	@Test
	public void repeatingReminderArmsItsFirstRepeatAfterNow() throws Exception {
		// One hour in the past, so a one-time reminder is already due and repeating ones must step
		// forward from this time.
		long hourAgo = System.currentTimeMillis() - 3600000L;
		fillReminder(0, hourAgo, 7);
		serve("1", 7);
		assertEquals(1, notices().size());
		// Type 0 is One Time: it posts a notice but arms no further alarm.
		assertTrue("One Time arms nothing", alarms().getScheduledAlarms().isEmpty());

		// Daily, alternate days, weekly, every two weeks, monthly; the last one ten days late.
		int[][] typeFieldStep = {{1, Calendar.DAY_OF_MONTH, 1}, {2, Calendar.DAY_OF_MONTH, 2}, {3, Calendar.DAY_OF_MONTH, 7},
				{4, Calendar.DAY_OF_MONTH, 14}, {5, Calendar.MONTH, 1}, {2, Calendar.DAY_OF_MONTH, 12}};
		for (int[] t : typeFieldStep) {
			// Only the last row starts ten days and an hour back. With two-day steps, +10 days is
			// still an hour in the past, so the first step after now is +12 days, which the row
			// encodes as its step.
			long first = (t[2] == 12) ? hourAgo - 10 * 86400000L : hourAgo;
			// Every pass overwrites slot 1 with the same token 7, so the service accepts each run.
			fillReminder(t[0], first, 7);
			serve("1", 7);
			Calendar expected = Calendar.getInstance();
			expected.setTimeInMillis(first);
			expected.add(t[1], t[2]);
			// Later passes expect times beyond the daily alarm armed in the first pass, so this
			// check relies on each new arming replacing the reminder's earlier alarm.
			assertEquals("type " + t[0], expected.getTimeInMillis(), alarms().peekNextScheduledAlarm().triggerAtTime);
		}
	}

	@Test
	public void reminderTurnedOffOrStaleTokenPostsNothing() throws Exception {
		fill(EasyHealthContract.EasyHealthShoppingRecord.CONTENT_URI, 1, "name", "City Pharmacy");
		// A daily reminder due in one hour, enabled, with token 7.
		fillReminder(1, System.currentTimeMillis() + 3600000L, 7);
		EasyHealthReminder screen = openReminders(new Intent());
		LinearLayout list = screen.findViewById(R.id.reminderlist);
		list.getChildAt(0).findViewById(R.id.reminderitemedit).performClick();
		// In the edit form, tapping the on/off control turns the enabled reminder off before
		// saving.
		screen.findViewById(R.id.reminderonoff).performClick();
		screen.findViewById(R.id.save).performClick();
		// The form closes once the update has been stored.
		waitFor(() -> screen.findViewById(R.id.reminderform).getVisibility() == View.GONE);
		assertTrue("Off arms nothing", alarms().getScheduledAlarms().isEmpty());

		// The alarm armed before with token 7 now meets the new token.
		serve("1", 7);
		// Reminder 1 still exists, but its token no longer matches, so the service posts nothing.
		assertEquals(0, notices().size());
		// A broadcast without a token starts no service.
		new EasyHealthBroadcastAlarmReceiver().onReceive(app, new Intent().putExtra("reminder_id", "1"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void twoNotificationsOpenTheirOwnPlaces() throws Exception {
		// Two one-time reminders, both due now, with tokens 7 and 8 and shopping slots 1 and 2.
		fillReminder(0, System.currentTimeMillis(), 7);
		fill(EasyHealthContract.EasyHealthReminderRecord.CONTENT_URI, 2, "name", "Strips", "category", 2,
				"type", 0, "time", System.currentTimeMillis(), "token", 8, "onOffFlag", 1, "shoppingId", "2");
		serve("1", 7);
		serve("2", 8);
		// Each notification, its token as id, opens its own reminder's place.
		assertEquals("1", shadowOf(notices().getNotification(7).contentIntent).getSavedIntent().getStringExtra("ShoppingDetailRecId"));
		assertEquals("2", shadowOf(notices().getNotification(8).contentIntent).getSavedIntent().getStringExtra("ShoppingDetailRecId"));
	}
}
