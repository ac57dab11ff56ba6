/*
 * An Android service that reacts to a reminder alarm's start intent by reading that reminder's
 * record asynchronously and, if the record still applies, posting a notification and arming the
 * next repeat. Each start pulls the id and token from its intent and issues a content query
 * through a fresh QueryHandler. The query carries the start's token and start id in its cookie, so
 * overlapping starts keep their own values even though the fields are overwritten. onQueryComplete
 * turns the cursor rows into ReminderRecord objects and hands them to onQueryResult. onQueryResult
 * ends with stopSelf on that start id.
 */
package com.talvelia.easyHealthPro;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Looks up one reminder record on each start and posts a notification only when the record is live
 * and its token equals the one in that start's intent. Each query result stops the service only if
 * its start is the latest one.
 */
public class EasyHealthAlarmService extends Service {

	/**
	 * Set only by onBind, which also returns null, so clients cannot bind to this service.
	 */
	private Intent intent;

	/**
	 * Replaced on each start; a handler from an earlier start still completes its own query and
	 * reports with its own cookie.
	 */
	private QueryHandler mQueryHandler;

	Notification notice;

	String className = "EasyHealthAlarmService";

	int myID = 1234;

	/**
	 * These three fields are overwritten by every start; only the copies packed into the query
	 * cookie reach the result.
	 */
	String reminderId = null;

	int reminderToken = 0;

	int reminderStartId = 0;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		Log.v(className, "onStartCommand ------- S");
		
		super.onCreate();
		
		reminderId = intent.getStringExtra("reminder_id");
		// A start without a token extra gets 0, which then must equal the record's token to
		// notify.
		reminderToken = intent.getIntExtra("reminder_token",0);
		reminderStartId = startId;
		
		mQueryHandler = new QueryHandler(this);
		
		Log.v(className, "reminder_id: " + reminderId);
		Log.v(className, "reminder_token: " + reminderToken);	
		
		queryReminderRecord(reminderId);

		Log.v(className, "onStartCommand ------- E");

		// Killed before its query answers, the service is started again with this same intent.
		return START_REDELIVER_INTENT;
	}

	public void stopService() {
		Log.v(className, "stopService ------- S");
		Log.v(className, "stopService ------- E");
	}

	@Override
	public IBinder onBind(Intent intent) {
		this.intent = intent;
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	protected boolean queryReminderRecord(String reminderRecId) {
		// reminderRecId must be decimal text; Integer.parseInt throws NumberFormatException on
		// null or non-numeric input, before any query is issued.
		long id = Integer.parseInt(reminderRecId);
		final Uri uri = ContentUris.withAppendedId(
				EasyHealthContract.EasyHealthReminderRecord.CONTENT_URI, id);
		// The token must match its case in QueryHandler.onQueryComplete, or the result is dropped
		// without a callback. The cookie keeps this start's token and id for its result.
		mQueryHandler.startQuery(EasyHealthDBHelperActivity.TOKEN_DB_QUERY_REMINDER_RECORD,
				new int[] {reminderToken, reminderStartId}, uri, null, null, null, null);
		return true;
	}
	
	private void onQueryResult(int token, int[] start,
			ArrayList<?> recordList) {

		Log.v(className, "onQueryResult ------- S");

		// Only a result of exactly one row goes further; a null list, from an empty or null
		// cursor, falls through to stopSelf.
		if (recordList != null && recordList.size() == 1) {

			Log.v(className, "onQueryResult: found record ");

			ReminderRecord reminderRecord = (ReminderRecord) recordList
					.get(0);
			// A deleteFlag of 0 marks the record as live; any other value posts nothing.
			if (reminderRecord.deleteFlag == 0) {

				Log.v(className, "onQueryResult: record exists");

				// start[0] is the token from this start's intent, so an alarm carrying token 5 for
				// a record now holding token 6 posts nothing.
				if (start[0] == reminderRecord.reminderToken) {

					Log.v(className, "reminder token matches: show notification");
					
					String notificationText = reminderRecord.name;
					
					String notificationTitle = "Reminder for : ["
							+ EasyHealthDBHelperActivity.mapReminderCategoryIdWithString(reminderRecord.reminderCategory)
							+ "] ";
					
					generateNotification(getApplicationContext(), reminderRecord, notificationTitle,
							notificationText);

					int reminderType = reminderRecord.reminderType;
					// A repeating reminder arms its next time with the same id and token.
					long nextReminderTime = getNextReminderTime(reminderRecord.reminderTime,
							reminderType, System.currentTimeMillis());
					// getNextReminderTime gives -1 for one-time and unknown types, so no further
					// alarm is set for them.
					if (nextReminderTime > 0) {
						EasyHealthCommonUtils.setReminderAlarm(getApplicationContext(),
								nextReminderTime, reminderRecord.id, reminderRecord.reminderToken);
					}
				} else {
					Log.v(className, "reminder token doesn't match: exit");
				}
			} else {
				Log.v(className, "onQueryResult: record deleted: exit");
			}			
		}
		// With starts 3 and 4 both pending, the result for start 3 leaves the service running and
		// the result for start 4 stops it.
		stopSelf(start[1]);
		Log.v(className, "onQueryResult ------- E");
	}
	
	/**
	 * The first repeat of reminderTime later than now: every 1, 2, 7 or 14 days, or every month,
	 * for reminder types 1 to 5. The record keeps its first time, so each repeat counts on from
	 * it. One Time (0) and unknown types give -1.
	 */
	static long getNextReminderTime(long reminderTime, int reminderType, long now) {
		int field = Calendar.DAY_OF_MONTH;
		int step;
		switch (reminderType) {
		case EasyHealthContract.EasyHealthReminderRecord.REMINDER_TYPE_DAILY:
			step = 1;
			break;
		case EasyHealthContract.EasyHealthReminderRecord.REMINDER_TYPE_AFTER_2_DAY:
			step = 2;
			break;
		case EasyHealthContract.EasyHealthReminderRecord.REMINDER_TYPE_WEEKLY:
			step = 7;
			break;
		case EasyHealthContract.EasyHealthReminderRecord.REMINDER_TYPE_FORTNIGHTLY:
			step = 14;
			break;
		case EasyHealthContract.EasyHealthReminderRecord.REMINDER_TYPE_MONTHLY:
			field = Calendar.MONTH;
			step = 1;
			break;
		default:
			return -1;
		}
		Calendar next = Calendar.getInstance();
		// Each pass restarts from reminderTime and adds count steps, so month-end clamping does
		// not build up: Jan 31 plus 2 months gives Mar 31, not the Mar 28 reached by adding a
		// month to Feb 28. For a daily 08:00 start three days ago and now 10:00, counts 1 to 3 are
		// not later than now and count 4 returns tomorrow 08:00.
		for (int count = step; ; count += step) {
			next.setTimeInMillis(reminderTime);
			next.add(field, count);
			// The comparison is strict, so a repeat falling exactly on now is skipped for the next
			// one.
			if (next.getTimeInMillis() > now) {
				return next.getTimeInMillis();
			}
		}
	}
	
	private void generateNotification(Context context, ReminderRecord reminderRecord ,String title,
			String message) {

		Log.v(className, "generateNotification ------- S");

		long when = System.currentTimeMillis();

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = new Notification(R.drawable.ic_launcher,
				message, when);

		Intent notificationIntent = new Intent(context,
				EasyHealthShowShoppingItem.class);
		
		Log.v(className, "generateNotification record id: " + reminderRecord.id + " shopping id: " + reminderRecord.shoppingItemId);
		
		// EasyHealthShowShoppingItem receives the record's shopping item id under this key when
		// the notification is tapped.
		notificationIntent.putExtra("ShoppingDetailRecId",reminderRecord.shoppingItemId);

		// The token, also the notification id, keeps each notification's own shopping id extra.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, reminderRecord.reminderToken,
				notificationIntent, 0);

		notification.setLatestEventInfo(context, title, message, pendingIntent);

		// Auto-cancel removes the notification when it is tapped; insistent repeats its sound
		// until it is cancelled or opened.
		notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;

		notification.defaults = Notification.DEFAULT_SOUND
				| Notification.DEFAULT_VIBRATE;

		Vibrator vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

		// Vibration is requested only when a vibrator exists; otherwise the notification uses the
		// default sound alone.
		if ((vibrator != null) && vibrator.hasVibrator()) {
			notification.defaults = Notification.DEFAULT_SOUND
					| Notification.DEFAULT_VIBRATE;
		} else {
			notification.defaults = Notification.DEFAULT_SOUND;
		}

		// Posting again with the same token replaces the earlier notification for that reminder
		// instead of adding a second one.
		notificationManager.notify(reminderRecord.reminderToken,
				notification);

		Log.v(className, "generateNotification ------- E");

	}
	
	/**
	 * AsyncQueryHandler runs the query off the calling thread and calls onQueryComplete back on
	 * the thread that created the handler.
	 */
	private final class QueryHandler extends AsyncQueryHandler {
		public QueryHandler(final Context c) {
			super(c.getContentResolver());
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// A null or empty cursor still reaches onQueryResult with a null list, so that start
			// is stopped; rows under an unknown token call nothing.
			if (cursor != null && (cursor.getCount() > 0)) {
				// The cursor starts before its first row, so it must be moved before any column is
				// read.
				cursor.moveToFirst();
				switch (token) {
				case EasyHealthDBHelperActivity.TOKEN_DB_QUERY_REMINDER_RECORD:
					final ArrayList<ReminderRecord> reminderRecordList = new ArrayList<ReminderRecord>();
					int numReminderRecords = cursor.getCount();

					for (int i = 0; i < numReminderRecords; i++) {
						final ReminderRecord reminderRecord = new ReminderRecord(
								cursor.getString(cursor
						.getColumnIndex("_id")),
								cursor.getInt(cursor
										.getColumnIndex("reminder")),
								cursor.getString(cursor
										.getColumnIndex("name")),
								cursor.getInt(cursor
										.getColumnIndex("deleteFlag")),
								cursor.getInt(cursor
												.getColumnIndex("onOffFlag")),
								cursor.getInt(cursor
												.getColumnIndex("category")),
								cursor.getInt(cursor
												.getColumnIndex("type")),
								cursor.getString(cursor
												.getColumnIndex("shoppingId")),
								cursor.getInt(cursor
												.getColumnIndex("token")),
								cursor.getLong(cursor
										.getColumnIndex("time")),
								cursor.getLong(cursor
										.getColumnIndex("created")),
								cursor.getLong(cursor
										.getColumnIndex("modified")));
						reminderRecordList.add(reminderRecord);
						// Stops early if the cursor yields fewer rows than getCount reported.
						if (cursor.moveToNext() == false){ 
							break;
						}
					}

					onQueryResult(EasyHealthDBHelperActivity.TOKEN_DB_QUERY_REMINDER_RECORD, (int[]) cookie,
							reminderRecordList);
					break;
				default:
					break;
				}
			} else {
				onQueryResult(token, (int[]) cookie, null);
			}
			// The cursor is closed after its rows have been copied into records, on both the empty
			// and the non-empty path.
			if (cursor != null) {
				cursor.close();
			}
		}
	}

}
