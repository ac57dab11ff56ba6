/*
 * Gives health-tracking screens one abstract base activity that runs content-provider queries,
 * inserts, deletes and updates off the main thread through an AsyncQueryHandler. Completed cursors
 * are copied into HealthRecord, UserRecord, ReminderRecord or ShoppingRecord lists and passed to
 * four abstract callbacks, keyed by the token the request started with. The same base class
 * converts readings between unit systems using preferences read through EasyHealthCommonUtils, and
 * builds clamped "(LO)"/"(HI)" display text and chart values. It also computes colour bands for
 * achartengine charts and maps labels to contract ids and back. The handler and progress dialog
 * are created in onCreate, so any request method called before super.onCreate would hit a null
 * handler. The dataLoadInProgress flag is shared by request methods, completion callbacks and
 * onResume so a pending load re-shows its dialog.
 */
package com.talvelia.easyHealthPro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.achartengine.GraphicalView;
import org.achartengine.chart.XYChart;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Subclasses must implement onQueryResult, onInsertResult, onDeleteResult and onUpdateResult.
 * AsyncQueryHandler delivers completions on the thread that created it, and onCreate creates it,
 * so the callbacks run on that thread and can touch views directly.
 */
public abstract class EasyHealthDBHelperActivity extends Activity {
	
	/**
	 * Band colours for dataGraphAddColorCodeItem, parsed once per instance from hex strings; every
	 * band and the final open-ended band take one of these four.
	 */
	final int normalCategoryColorCode = Color.parseColor("#9acd32");
	final int moderateCategoryColorCode = Color.parseColor("#eedd82");
	final int borderlineHighCategoryColorCode = Color.parseColor("#ffa500");
	final int highCategoryColorCode = Color.parseColor("#ff7f50");
	
	/**
	 * Lower and upper bounds for each measure type; of these, only the triglyceride pair is read
	 * in this class, as the mg/dL clamp limits in calDataAvgText and calDataAvgGraph.
	 */
	static final float GLUCOSE_MIN_THRES = 1.0f;
	static final float GLUCOSE_MAX_THRES = 999.0f; 
	static final float BP_MIN_THRES = 20.0f;
	static final float BP_MAX_THRES = 399.0f;
	static final float PULSE_MIN_THRES = 40.0f;
	static final float PULSE_MAX_THRES = 200.0f;
	static final float CHOLESTEROL_MIN_THRES = 1.0f;
	static final float CHOLESTEROL_MAX_THRES = 799.0f;
	/**
	 * The uric acid minimum equals URIC_ACID_MG_DL_CONV_UMOL_L, that is 1.0 × 59.5.
	 */
	static final float URIC_ACID_MIN_THRES = 59.5f;
	static final float URIC_ACID_MAX_THRES = 2320.5f;
	static final float HEMOGLOBIN_MIN_THRES = 1.0f;
	static final float HEMOGLOBIN_MAX_THRES = 49.0f;
	static final float WEIGHT_MIN_THRES = 1.0f;
	static final float WEIGHT_MAX_THRES = 999.0f;
	static final float TRIGLYCERIDES_MIN_THRES = 70.0f;
	static final float TRIGLYCERIDES_MAX_THRES = 600.0f;
	static final float HbA1c_MIN_THRES = 1.0f;
	static final float HbA1c_MAX_THRES = 99.9f; 
	
	/**
	 * Dividing a mg/dL value by one of the first three factors gives mmol/L. For example, glucose
	 * 180 / 18.0 = 10.0 and cholesterol 200 / 38.67 ≈ 5.17; changeDataUnit and the threshold
	 * conversions divide in this direction.
	 */
	static final float GLUCOSE_MMOL_L_CONV_MG_DL = 18.0f;
	static final float CHOLESTEROL_MMOL_L_CONV_MG_DL = 38.67f;
	static final float TRIGLYCERIDES_MMOL_L_CONV_MG_DL = 88.545f;
	/**
	 * This factor goes the other way from the three above: multiplying mg/dL gives µmol/L (3.0 ×
	 * 59.5 = 178.5). changeDataUnit divides by it to turn a stored µmol/L value back into mg/dL.
	 */
	static final float URIC_ACID_MG_DL_CONV_UMOL_L = 59.5f;
	static final float HEMOGLOBIN_MMOL_L_CONV_G_DL = 1.61f;
	/**
	 * Divides mmHg into kPa, e.g. 120 / 7.5 = 16.0; changeDataUnit, calDataAvgText and the BP
	 * colour bands all use it this way.
	 */
	static final float BP_K_PA_CONV_MM_HG = 7.5f;
	static final float WEIGHT_KG_CONV_LBS = 2.20462f;
	/**
	 * Request tokens handed to AsyncQueryHandler and returned unchanged to the matching on*Result
	 * callback. All fifteen are distinct (0 to 14), which is what lets a subclass tell operations
	 * apart.
	 */
	public static final int TOKEN_DB_QUERY_HEALTH_RECORD = 0; 
	public static final int TOKEN_DB_QUERY_USER_RECORD = 1;
	public static final int TOKEN_DB_QUERY_SINGLE_USER_RECORD = 2;
	public static final int TOKEN_DB_QUERY_REMINDER_RECORD = 3;
	public static final int TOKEN_DB_QUERY_SHOPPING_RECORD = 4;
	public static final int TOKEN_DB_INSERT_HEALTH_RECORD = 5;
	public static final int TOKEN_DB_DELETE_HEALTH_RECORD = 6;
	public static final int TOKEN_DB_DELETE_SINGLE_HEALTH_RECORD = 7;
	public static final int TOKEN_DB_DELETE_USER_RECORD = 8;
	public static final int TOKEN_DB_DELETE_REMINDER_RECORD = 9;
	public static final int TOKEN_DB_DELETE_SHOPPING_RECORD = 10;
	public static final int TOKEN_DB_UPDATE_HEALTH_RECORD = 11;
	public static final int TOKEN_DB_UPDATE_USER_RECORD = 12;
	public static final int TOKEN_DB_UPDATE_REMINDER_RECORD = 13;	
	public static final int TOKEN_DB_UPDATE_SHOPPING_RECORD = 14;

	/**
	 * USER1–USER8 are the userIds 1–8 that the health record helpers switch on.
	 */
	protected static final int USER1 = 1;
	protected static final int USER2 = 2;
	protected static final int USER3 = 3;
	protected static final int USER4 = 4;
	protected static final int USER5 = 5;
	protected static final int USER6 = 6;
	protected static final int USER7 = 7;
	protected static final int USER8 = 8;

	/**
	 * Created in onCreate; every request method dereferences it without a null check.
	 */
	private QueryHandler mQueryHandler;
	private ProgressDialog mProgressDialog;
	/**
	 * Set to true by each request method and cleared by each completion callback. While it stays
	 * true, onResume shows the progress dialog again after an onPause dismissed it.
	 */
	private boolean dataLoadInProgress = false;
	/**
	 * Subclasses can set this to false to suppress the dialog for every request, even where a
	 * method calls showProgressDialog unconditionally.
	 */
	protected boolean showProgressDialog = true;
	
	/** Called when the activity is first created. */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// Binds the handler to this activity's ContentResolver. The dialog is built once here and
    	// reused by every show and dismiss call.
    	mQueryHandler = new QueryHandler(this);
    	mProgressDialog = new ProgressDialog(this);
    	
    	// Android requires requestWindowFeature to run before setContentView, so a subclass must
    	// call super.onCreate before inflating its layout or this line throws.
    	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	}
    
	/**
	 * Mutable value object for one health-record row. Data1 to data4 are stored as text columns
	 * and parsed back to float when read, so a value survives the round trip only as far as
	 * Float.toString and Float.parseFloat preserve it.
	 */
	protected class HealthRecord {
		public String id;
		public String user;
		public String userName;
		public int measureType;
		public int measureDataType;
		public int modelType;
		public float data1;
		public float data2;
		public float data3;
		public float data4;
		public long creationDate;
		public long modificationDate;
		
		/* 
		 * Constructor used to create a new HealthRecord object by assigning user input values.
		 */
		public HealthRecord(String id, String user, String userName, int measureType, int measureDataType, int modelType, float data1, float data2, float data3, float data4, long creationDate, long modificationDate) {
			this.id = id;
			this.user = user;
			this.userName = userName;
			this.measureType = measureType;
			this.measureDataType = measureDataType;
			this.modelType = modelType;
			this.data1 = data1;
			this.data2 = data2;
			this.data3 = data3;
			this.data4 = data4;
			this.creationDate = creationDate;
			this.modificationDate = modificationDate;
		}

		/* 
		 * Constructor used to create a new HealthRecord object by taking default values.
		 */
		public HealthRecord() {
			// Id, user, userName and measureType keep Java defaults (null and 0), so callers must
			// set them before insert or update.
			this.data1 = 0;
			this.data2 = 0;
			this.data3 = 0;
			this.data4 = 0;
			this.measureDataType = EasyHealthContract.MEASURE_DATA_TYPE_DEFAULT;
			this.creationDate = 0;
			this.modificationDate = 0;
			this.modelType = EasyHealthContract.MODEL_TYPE_TALVELIA;
		}
		
		/* 
		 * Method used to compare two different HealthRecord objects.
		 */
		public boolean equals(HealthRecord healthRecord, boolean ignoreMeasureDataType) {
			// This overload is not Object.equals, so collections and HashMap never call it. It
			// compares measureType, data1, data2 and modificationDate, and measureDataType only
			// when ignoreMeasureDataType is false. Id, user, data3, data4, modelType and
			// creationDate never count, and a NaN reading never equals anything because floats are
			// compared with ==.
			boolean isEqual = false;

			if ((measureType ==  healthRecord.measureType) &&
				(data1 ==  healthRecord.data1) &&
				(data2 ==  healthRecord.data2) &&
				(modificationDate ==  healthRecord.modificationDate)) {
				if (ignoreMeasureDataType) {
					isEqual = true;
				} else {
					if (measureDataType ==  healthRecord.measureDataType) {
						isEqual = true;
					}
				}
			}
			
			return isEqual;
		}
	}

	/**
	 * Class for query all the health records from the database.
	 */
	protected class HealthRecordQueryParams {
		
		/** The id of the user to query the corresponding health records in the phone database. */
		int userId;
		/** The where part of the query database sql statement using some attributes in
		 *  the health record. */
		String where;
		/** The order by part of the query database sql statement. */
		String orderBy;

		/**
		 * Constructor for the HealthRecordQueryParams class.
		 * 
		 * @param userId			The id of the user. 
		 * @param where				The where part of the query database sql statement.
		 * @param orderBy			The order by part of the query database sql statement.
		 */
		public HealthRecordQueryParams(int userId, String where, String orderBy) {
			/* The id of the user to query the corresponding health records in
			 * the phone database. */
			this.userId = userId;
			/* The where part of the query database sql statement, if necessary,
			 * using some attributes in the health record. */
			this.where = where;
			/* The order by part of the query database sql statement, if necessary. */
			this.orderBy = orderBy;
		}

	}
		
	
	/**
	 *  Handler class to perform asynchronous query or update operations
	 */
	private final class QueryHandler extends AsyncQueryHandler {
		/**
		 * Constructor for the QueryHandler class.
		 * 
		 * @param context	The reference to the calling activity class.
		 */
		public QueryHandler(Context context) {
			// AsyncQueryHandler runs the provider calls on its own worker thread through this
			// resolver.
			super(context.getContentResolver());
		}

		/**
		 * Turns the finished cursor into a typed list and always reports to the subclass when the
		 * cursor is null or empty, passing null as the list. A non-empty cursor with an unlisted
		 * token falls to the default branch and produces no callback at all.
		 */
		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// The flag is cleared and the dialog dismissed before any callback runs, so a subclass
			// that starts a new request from onQueryResult sets the flag again and it is not
			// overwritten afterwards.
			dataLoadInProgress = false;
			dismissProgressDialog();
			int numHealthRecords, numUserRecords, numReminderRecords, numShoppingRecords = 0;
			// A new cursor sits before its first row, so moveToFirst is needed before the
			// getString and getInt reads below.
			if ((cursor != null) && (cursor.getCount() > 0)) {
				cursor.moveToFirst();
				switch (token) {
					case TOKEN_DB_QUERY_HEALTH_RECORD:
						ArrayList<HealthRecord> healthRecordList = new ArrayList<HealthRecord>();
						// Counts down from getCount and also stops early when moveToNext fails.
						// For example, a 3-row cursor builds 3 records and then exits on the count
						// or the failed move, whichever comes first.
						for (numHealthRecords = cursor.getCount(); numHealthRecords > 0; numHealthRecords--) {
							// The data1 to data4 columns are read as strings and parsed with
							// Float.parseFloat, which mirrors String.valueOf in insertHealthRecord
							// and updateHealthRecord. A non-numeric or null column throws here on
							// the handler's callback thread.
							HealthRecord healthRecord = new HealthRecord(cursor.getString(cursor
									.getColumnIndex("_id")),
									cursor.getString(cursor
											.getColumnIndex("user")),
									cursor.getString(cursor
											.getColumnIndex("userName")),
									cursor.getInt(cursor
											.getColumnIndex("measureType")),
									cursor.getInt(cursor
											.getColumnIndex("measureDataType")),
									cursor.getInt(cursor
											.getColumnIndex("modelType")),
									Float.parseFloat(cursor
											.getString(cursor.getColumnIndex("data1"))),
									Float.parseFloat(cursor
											.getString(cursor.getColumnIndex("data2"))),
									Float.parseFloat(cursor
											.getString(cursor.getColumnIndex("data3"))),
									Float.parseFloat(cursor
											.getString(cursor.getColumnIndex("data4"))),
									cursor.getLong(cursor.getColumnIndex("created")),
									cursor.getLong(cursor.getColumnIndex("modified")));
							healthRecordList.add(healthRecord);
							if (!cursor.moveToNext()) {
								break;
							}
						}
						// Passes the constant rather than token; the two are equal in this case.
						onQueryResult(TOKEN_DB_QUERY_HEALTH_RECORD, healthRecordList);
						break;

					// Whole-table and single-row user queries share one decoding path. Passing the
					// original token lets the subclass still tell them apart.
					case TOKEN_DB_QUERY_USER_RECORD:
					case TOKEN_DB_QUERY_SINGLE_USER_RECORD:
						ArrayList<UserRecord> userRecordList = new ArrayList<UserRecord>();
						for (numUserRecords = cursor.getCount(); numUserRecords > 0; numUserRecords--) {
							UserRecord userRecord = new UserRecord(cursor.getString(cursor
									.getColumnIndex("_id")),
									cursor.getInt(cursor
											.getColumnIndex("user")),
									cursor.getInt(cursor
											.getColumnIndex("deleteFlag")),
									cursor.getString(cursor
											.getColumnIndex("name")),
									cursor.getInt(cursor
											.getColumnIndex("age")),
									cursor.getString(cursor
											.getColumnIndex("sex")),
									cursor.getLong(cursor
											.getColumnIndex("birthdate")),
									cursor.getFloat(cursor
											.getColumnIndex("weight")),
									cursor.getFloat(cursor
											.getColumnIndex("height")),
									cursor.getString(cursor
											.getColumnIndex("password")),
									cursor.getLong(cursor
											.getColumnIndex("created")),
									cursor.getLong(cursor
											.getColumnIndex("modified")));
							userRecordList.add(userRecord);
							if (!cursor.moveToNext()) {
								break;
							}
						}						
						onQueryResult(token, userRecordList);
						break;
						
					// Queries by id and whole-table reminder queries both use this token, so the
					// callback cannot tell which one produced the list.
					case TOKEN_DB_QUERY_REMINDER_RECORD:
						ArrayList<ReminderRecord> reminderRecordList = new ArrayList<ReminderRecord>();
						for (numReminderRecords = cursor.getCount(); numReminderRecords > 0; numReminderRecords--) {
							ReminderRecord reminderRecord = new ReminderRecord(cursor.getString(cursor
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
							if (!cursor.moveToNext()) {
								break;
							}
						}						
						onQueryResult(TOKEN_DB_QUERY_REMINDER_RECORD, reminderRecordList);
						break;	
						
					case TOKEN_DB_QUERY_SHOPPING_RECORD:
						ArrayList<ShoppingRecord> shoppingRecordList = new ArrayList<ShoppingRecord>();
						for (numShoppingRecords = cursor.getCount(); numShoppingRecords > 0; numShoppingRecords--) {
							ShoppingRecord shoppingRecord = new ShoppingRecord(cursor.getString(cursor
									.getColumnIndex("_id")),
									cursor.getInt(cursor
											.getColumnIndex("shopping")),
									cursor.getString(cursor
											.getColumnIndex("name")),
									cursor.getString(cursor
											.getColumnIndex("location")),
									cursor.getString(cursor
											.getColumnIndex("phoneNumber")),
									cursor.getString(cursor
											.getColumnIndex("website")),
									cursor.getInt(cursor
											.getColumnIndex("deleteFlag")),
									cursor.getLong(cursor
											.getColumnIndex("created")),
									cursor.getLong(cursor
											.getColumnIndex("modified")));
							shoppingRecordList.add(shoppingRecord);
							if (!cursor.moveToNext()) {
								break;
							}
						}						
						onQueryResult(TOKEN_DB_QUERY_SHOPPING_RECORD, shoppingRecordList);
						break;							
						
					default:
						break;
				}
			} else {
				onQueryResult(token, null);
			}
			// The cursor is closed only after the callback returns, so callbacks receive detached
			// record lists. Any further reads from the cursor itself must happen inside this
			// method.
			if (cursor != null) {
				cursor.close();
			}
		}

		@Override
		protected void onInsertComplete(int token, Object cookie, Uri uri) {
			dataLoadInProgress = false;
			dismissProgressDialog();
			// Success is judged from the second path segment of the returned Uri, taken as the new
			// row id; an empty segment reports failure.
			String insertRowId = uri.getPathSegments().get(1);
			if (TextUtils.isEmpty(insertRowId)) {
				onInsertResult(token, false);
			} else {
				onInsertResult(token, true);
			}
		}

		@Override
		protected void onDeleteComplete(int token, Object cookie, int result) {
			dataLoadInProgress = false;
			dismissProgressDialog();
			// A count of zero still reports success, so a delete that matched no rows looks
			// successful to the subclass. Updates below instead need at least one row.
			if (result >= 0) {
				onDeleteResult(token, true);
			} else {
				onDeleteResult(token, false);
			}
		}

		@Override
		protected void onUpdateComplete(int token, Object cookie, int result) {
			dataLoadInProgress = false;
			dismissProgressDialog();
			// Zero rows changed reports failure, e.g. when the id in the update Uri no longer
			// exists.
			if (result > 0) {
				onUpdateResult(token, true);
			} else {
				onUpdateResult(token, false);
			}
		}
	}

	/**
	 * Queries every health record across users with no filter or sort; showProgress lets the
	 * caller skip the dialog for background refreshes.
	 */
	protected boolean queryHealthRecord(boolean showProgress) {
		dataLoadInProgress = true;
		if (showProgress) {
			showProgressDialog();
		}
		mQueryHandler.startQuery(TOKEN_DB_QUERY_HEALTH_RECORD, null,
				EasyHealthContract.EasyHealthRecord.CONTENT_URI, null, null, null,
						null);	
		return true;		
	}
	
	/**
	 * Chooses the per-user content Uri for userIds 1 to 8 and passes where and orderBy straight to
	 * the provider, where null means no filter or default order. SelectionArgs is always null, so
	 * where must carry literal values. Any other userId throws IllegalArgumentException.
	 */
	protected boolean queryHealthRecord(int userId, String where, String orderBy) {
		dataLoadInProgress = true;
		showProgressDialog();
		switch (userId) {
			case USER1:
				mQueryHandler.startQuery(TOKEN_DB_QUERY_HEALTH_RECORD, null,
						EasyHealthContract.EasyHealthRecord.CONTENT_URI_USER1, null, where, null,
								orderBy);	
				break;
			case USER2:
				mQueryHandler.startQuery(TOKEN_DB_QUERY_HEALTH_RECORD, null,
					EasyHealthContract.EasyHealthRecord.CONTENT_URI_USER2, null, where, null,
							orderBy);
				break;
			case USER3:	
				mQueryHandler.startQuery(TOKEN_DB_QUERY_HEALTH_RECORD, null,
					EasyHealthContract.EasyHealthRecord.CONTENT_URI_USER3, null, where, null,
							orderBy);
				break;
			case USER4:	
				mQueryHandler.startQuery(TOKEN_DB_QUERY_HEALTH_RECORD, null,
					EasyHealthContract.EasyHealthRecord.CONTENT_URI_USER4, null, where, null,
							orderBy);
				break;
			case USER5:	
				mQueryHandler.startQuery(TOKEN_DB_QUERY_HEALTH_RECORD, null,
					EasyHealthContract.EasyHealthRecord.CONTENT_URI_USER5, null, where, null,
							orderBy);
				break;
			case USER6:	
				mQueryHandler.startQuery(TOKEN_DB_QUERY_HEALTH_RECORD, null,
					EasyHealthContract.EasyHealthRecord.CONTENT_URI_USER6, null, where, null,
							orderBy);
				break;
			case USER7:
				mQueryHandler.startQuery(TOKEN_DB_QUERY_HEALTH_RECORD, null,
					EasyHealthContract.EasyHealthRecord.CONTENT_URI_USER7, null, where, null,
							orderBy);
				break;
			case USER8:	
				mQueryHandler.startQuery(TOKEN_DB_QUERY_HEALTH_RECORD, null,
					EasyHealthContract.EasyHealthRecord.CONTENT_URI_USER8, null, where, null,
							orderBy);
				break;
			default:
				throw new IllegalArgumentException("Unknown userId: " + userId);
		}
		return true;
	}

	/**
	 * Loads all user rows with TOKEN_DB_QUERY_USER_RECORD; the result arrives through
	 * onQueryResult as a list of UserRecord.
	 */
	protected boolean queryUserRecord(boolean showProgress) {
		dataLoadInProgress = true;
		if (showProgress) {
			showProgressDialog();
		}
		mQueryHandler.startQuery(TOKEN_DB_QUERY_USER_RECORD, null, 
				EasyHealthContract.EasyHealthUserRecord.CONTENT_URI, null, null, null,
						null);			
		return true;
	}

	/**
	 * The id string must parse as an int, or NumberFormatException is thrown before any request
	 * starts. For example, "7" becomes the Uri CONTENT_URI/7, queried with the single-user token.
	 */
	protected boolean queryUserRecord(String userRecId)
    {
		dataLoadInProgress = true;
		showProgressDialog();
		long recordID = Integer.parseInt(userRecId);
		Uri queryUri = ContentUris.withAppendedId(EasyHealthContract.EasyHealthUserRecord.CONTENT_URI, recordID);
		mQueryHandler.startQuery(TOKEN_DB_QUERY_SINGLE_USER_RECORD, null,
				queryUri, null, null, null, null);
		return true;
	}
	
	/**
	 * Same id-to-Uri pattern as queryUserRecord(String), using the reminder table and the shared
	 * reminder token.
	 */
	protected boolean queryReminderRecord(String reminderRecId)
    {
		dataLoadInProgress = true;
		showProgressDialog();
		long recordID = Integer.parseInt(reminderRecId);
		Uri queryUri = ContentUris.withAppendedId(EasyHealthContract.EasyHealthReminderRecord.CONTENT_URI, recordID);
		mQueryHandler.startQuery(TOKEN_DB_QUERY_REMINDER_RECORD, null,
				queryUri, null, null, null, null);
		return true;
	}
	
	/**
	 * Whole-table reminder query; its callback token matches the single-row variant above.
	 */
	protected boolean queryReminderRecord()
    {
		dataLoadInProgress = true;
		showProgressDialog();
		mQueryHandler.startQuery(TOKEN_DB_QUERY_REMINDER_RECORD, null,
				EasyHealthContract.EasyHealthReminderRecord.CONTENT_URI, null, null, null, null);
		return true;
	}
	
	/**
	 * Single shopping row by id; the id string must be int-parseable.
	 */
	protected boolean queryShoppingRecord(String shoppingRecId)
    {
		dataLoadInProgress = true;
		showProgressDialog();
		long recordID = Integer.parseInt(shoppingRecId);
		Uri queryUri = ContentUris.withAppendedId(EasyHealthContract.EasyHealthShoppingRecord.CONTENT_URI, recordID);
		mQueryHandler.startQuery(TOKEN_DB_QUERY_SHOPPING_RECORD, null,
				queryUri, null, null, null, null);
		return true;
	}
	
	/**
	 * Whole-table shopping query, delivered as a list of ShoppingRecord.
	 */
	protected boolean queryShoppingRecord()
    {
		dataLoadInProgress = true;
		showProgressDialog();
		mQueryHandler.startQuery(TOKEN_DB_QUERY_SHOPPING_RECORD, null,
				EasyHealthContract.EasyHealthShoppingRecord.CONTENT_URI, null, null, null, null);
		return true;
	}
	
	/**
	 * Unlike most request methods, this one shows no progress dialog, though it still sets the
	 * flag that onResume checks.
	 */
	protected boolean insertHealthRecord(int userId, HealthRecord healthRecord) {
		dataLoadInProgress = true;
		ContentValues healthRecordToInsert = new ContentValues();
		// The id and user fields are not written. The target user comes only from the Uri chosen
		// by userId, and floats are stored as text such as 5.5f → "5.5".
		healthRecordToInsert.put("userName", healthRecord.userName);
		healthRecordToInsert.put("measureType", healthRecord.measureType);
		healthRecordToInsert.put("measureDataType", healthRecord.measureDataType);
		healthRecordToInsert.put("modelType", healthRecord.modelType);
		healthRecordToInsert.put("data1", String.valueOf(healthRecord.data1));
		healthRecordToInsert.put("data2", String.valueOf(healthRecord.data2));
		healthRecordToInsert.put("data3", String.valueOf(healthRecord.data3));
		healthRecordToInsert.put("data4", String.valueOf(healthRecord.data4));
		healthRecordToInsert.put("created", healthRecord.creationDate);
		healthRecordToInsert.put("modified", healthRecord.modificationDate);
		switch (userId) {
		case USER1:
			mQueryHandler.startInsert(TOKEN_DB_INSERT_HEALTH_RECORD, null,
					EasyHealthContract.EasyHealthRecord.CONTENT_URI_USER1,
					healthRecordToInsert);
			break;
		case USER2:
			mQueryHandler.startInsert(TOKEN_DB_INSERT_HEALTH_RECORD, null,
					EasyHealthContract.EasyHealthRecord.CONTENT_URI_USER2,
					healthRecordToInsert);
			break;
		case USER3:
			mQueryHandler.startInsert(TOKEN_DB_INSERT_HEALTH_RECORD, null,
					EasyHealthContract.EasyHealthRecord.CONTENT_URI_USER3,
					healthRecordToInsert);
			break;
		case USER4:
			mQueryHandler.startInsert(TOKEN_DB_INSERT_HEALTH_RECORD, null,
					EasyHealthContract.EasyHealthRecord.CONTENT_URI_USER4,
					healthRecordToInsert);
			break;
		case USER5:
			mQueryHandler.startInsert(TOKEN_DB_INSERT_HEALTH_RECORD, null,
					EasyHealthContract.EasyHealthRecord.CONTENT_URI_USER5,
					healthRecordToInsert);
			break;
		case USER6:
			mQueryHandler.startInsert(TOKEN_DB_INSERT_HEALTH_RECORD, null,
					EasyHealthContract.EasyHealthRecord.CONTENT_URI_USER6,
					healthRecordToInsert);
			break;
		case USER7:
			mQueryHandler.startInsert(TOKEN_DB_INSERT_HEALTH_RECORD, null,
					EasyHealthContract.EasyHealthRecord.CONTENT_URI_USER7,
					healthRecordToInsert);
			break;
		case USER8:
			mQueryHandler.startInsert(TOKEN_DB_INSERT_HEALTH_RECORD, null,
					EasyHealthContract.EasyHealthRecord.CONTENT_URI_USER8,
					healthRecordToInsert);
			break;
		default:
			throw new IllegalArgumentException("Unknown userId: " + userId);
		}
		return true;
	}


	/**
	 * Deletes all health rows under one user's Uri; null selection means no row filter is sent to
	 * the provider.
	 */
	protected boolean deleteHealthRecord(int userId) {
		dataLoadInProgress = true;
		showProgressDialog();
		switch (userId) {
			case USER1:
				mQueryHandler.startDelete(TOKEN_DB_DELETE_HEALTH_RECORD, null,
						EasyHealthContract.EasyHealthRecord.CONTENT_URI_USER1, null, null);
				break;
			case USER2:
				mQueryHandler.startDelete(TOKEN_DB_DELETE_HEALTH_RECORD, null,
					EasyHealthContract.EasyHealthRecord.CONTENT_URI_USER2, null, null);
				break;
			case USER3:	
				mQueryHandler.startDelete(TOKEN_DB_DELETE_HEALTH_RECORD, null,
					EasyHealthContract.EasyHealthRecord.CONTENT_URI_USER3, null, null);
				break;
			case USER4:	
				mQueryHandler.startDelete(TOKEN_DB_DELETE_HEALTH_RECORD, null,
					EasyHealthContract.EasyHealthRecord.CONTENT_URI_USER4, null, null);
				break;
			case USER5:	
				mQueryHandler.startDelete(TOKEN_DB_DELETE_HEALTH_RECORD, null,
					EasyHealthContract.EasyHealthRecord.CONTENT_URI_USER5, null, null);
				break;
			case USER6:	
				mQueryHandler.startDelete(TOKEN_DB_DELETE_HEALTH_RECORD, null,
					EasyHealthContract.EasyHealthRecord.CONTENT_URI_USER6, null, null);
				break;
			case USER7:	
				mQueryHandler.startDelete(TOKEN_DB_DELETE_HEALTH_RECORD, null,
					EasyHealthContract.EasyHealthRecord.CONTENT_URI_USER7, null, null);
				break;
			case USER8:	
				mQueryHandler.startDelete(TOKEN_DB_DELETE_HEALTH_RECORD, null,
					EasyHealthContract.EasyHealthRecord.CONTENT_URI_USER8, null, null);
				break;
			default:
				throw new IllegalArgumentException("Unknown userId: " + userId);
		}
		return true;
	}

	/**
	 * Builds the per-user Uri with the record's id appended, e.g. user 2 and id "15" gives
	 * CONTENT_URI_USER2/15. A non-numeric id throws NumberFormatException before the switch.
	 */
	protected boolean deleteHealthRecord(int userId, HealthRecord healthRecord) {
		dataLoadInProgress = true;
		showProgressDialog();
		long recordID = Integer.parseInt(healthRecord.id);
		Uri deleteUri;
		switch (userId) {
			case USER1:
				deleteUri = ContentUris.withAppendedId(EasyHealthContract.EasyHealthRecord.CONTENT_URI_USER1, recordID);
				break;
			case USER2:
				deleteUri = ContentUris.withAppendedId(EasyHealthContract.EasyHealthRecord.CONTENT_URI_USER2, recordID);
				break;
			case USER3:	
				deleteUri = ContentUris.withAppendedId(EasyHealthContract.EasyHealthRecord.CONTENT_URI_USER3, recordID);
				break;
			case USER4:	
				deleteUri = ContentUris.withAppendedId(EasyHealthContract.EasyHealthRecord.CONTENT_URI_USER4, recordID);
				break;
			case USER5:	
				deleteUri = ContentUris.withAppendedId(EasyHealthContract.EasyHealthRecord.CONTENT_URI_USER5, recordID);
				break;
			case USER6:	
				deleteUri = ContentUris.withAppendedId(EasyHealthContract.EasyHealthRecord.CONTENT_URI_USER6, recordID);
				break;
			case USER7:
				deleteUri = ContentUris.withAppendedId(EasyHealthContract.EasyHealthRecord.CONTENT_URI_USER7, recordID);
				break;
			case USER8:	
				deleteUri = ContentUris.withAppendedId(EasyHealthContract.EasyHealthRecord.CONTENT_URI_USER8, recordID);
				break;
			default:
				throw new IllegalArgumentException("Unknown userId: " + userId);
		}
		// Uses the single-record token so the subclass can tell this apart from the whole-user
		// delete that shares onDeleteResult.
		mQueryHandler.startDelete(TOKEN_DB_DELETE_SINGLE_HEALTH_RECORD,
				null, deleteUri, null, null);
		return true;
	}
	
	/**
	 * Deletes one user row by id without showing a dialog; onResume will still show one if the
	 * result has not arrived yet.
	 */
	protected boolean deleteUserRecord(UserRecord userRecord) {
		dataLoadInProgress = true;
		long recordID = Integer.parseInt(userRecord.id);
		Uri deleteUri = ContentUris.withAppendedId(EasyHealthContract.EasyHealthUserRecord.CONTENT_URI, recordID);
		mQueryHandler.startDelete(TOKEN_DB_DELETE_USER_RECORD,
				null, deleteUri, null, null);
		return true;
	}
	
	/**
	 * Deletes one reminder row by its numeric id, with no progress dialog.
	 */
	protected boolean deleteReminderRecord(ReminderRecord reminderRecord) {
		dataLoadInProgress = true;
		long recordID = Integer.parseInt(reminderRecord.id);
		Uri deleteUri = ContentUris.withAppendedId(EasyHealthContract.EasyHealthReminderRecord.CONTENT_URI, recordID);
		mQueryHandler.startDelete(TOKEN_DB_DELETE_REMINDER_RECORD,
				null, deleteUri, null, null);
		return true;
	}
	
	/**
	 * Deletes one shopping row by its numeric id, with no progress dialog.
	 */
	protected boolean deleteShoppingRecord(ShoppingRecord shoppingRecord) {
		dataLoadInProgress = true;
		long recordID = Integer.parseInt(shoppingRecord.id);
		Uri deleteUri = ContentUris.withAppendedId(EasyHealthContract.EasyHealthShoppingRecord.CONTENT_URI, recordID);
		mQueryHandler.startDelete(TOKEN_DB_DELETE_SHOPPING_RECORD,
				null, deleteUri, null, null);
		return true;
	}

	/**
	 * Rewrites every health column, including created, for the row at the per-user Uri plus id.
	 * The id is parsed before the switch, so a bad id throws before a bad userId would.
	 */
	protected boolean updateHealthRecord(int userId, HealthRecord healthRecord) {
		dataLoadInProgress = true;
		showProgressDialog();
		long recordID = Integer.parseInt(healthRecord.id);
		Uri updateUri;
		ContentValues healthRecordToUpdate = new ContentValues();
		healthRecordToUpdate.put("userName", healthRecord.userName);	
		healthRecordToUpdate.put("measureType", healthRecord.measureType);
		healthRecordToUpdate.put("measureDataType", healthRecord.measureDataType);
		healthRecordToUpdate.put("modelType", healthRecord.modelType);
		// Floats go in as text so onQueryComplete can read them back with Float.parseFloat.
		healthRecordToUpdate.put("data1", String.valueOf(healthRecord.data1));
		healthRecordToUpdate.put("data2", String.valueOf(healthRecord.data2));
		healthRecordToUpdate.put("data3", String.valueOf(healthRecord.data3));
		healthRecordToUpdate.put("data4", String.valueOf(healthRecord.data4));
		healthRecordToUpdate.put("created", healthRecord.creationDate);	
		healthRecordToUpdate.put("modified", healthRecord.modificationDate);		
		switch (userId) {
			case USER1:
				updateUri = ContentUris.withAppendedId(EasyHealthContract.EasyHealthRecord.CONTENT_URI_USER1, recordID);
				break;
			case USER2:
				updateUri = ContentUris.withAppendedId(EasyHealthContract.EasyHealthRecord.CONTENT_URI_USER2, recordID);
				break;
			case USER3:	
				updateUri = ContentUris.withAppendedId(EasyHealthContract.EasyHealthRecord.CONTENT_URI_USER3, recordID);
				break;
			case USER4:	
				updateUri = ContentUris.withAppendedId(EasyHealthContract.EasyHealthRecord.CONTENT_URI_USER4, recordID);
				break;
			case USER5:	
				updateUri = ContentUris.withAppendedId(EasyHealthContract.EasyHealthRecord.CONTENT_URI_USER5, recordID);
				break;
			case USER6:	
				updateUri = ContentUris.withAppendedId(EasyHealthContract.EasyHealthRecord.CONTENT_URI_USER6, recordID);
				break;
			case USER7:
				updateUri = ContentUris.withAppendedId(EasyHealthContract.EasyHealthRecord.CONTENT_URI_USER7, recordID);
				break;
			case USER8:	
				updateUri = ContentUris.withAppendedId(EasyHealthContract.EasyHealthRecord.CONTENT_URI_USER8, recordID);
				break;
			default:
				throw new IllegalArgumentException("Unknown userId: " + userId);
		}
		mQueryHandler.startUpdate(TOKEN_DB_UPDATE_HEALTH_RECORD, null, updateUri,
				healthRecordToUpdate, null, null);
		return true;
	}
	
	/**
	 * Rewrites a user row by id with no progress dialog. The "name" column takes userName and
	 * "password" takes passWord.
	 */
	protected boolean updateUserRecord(UserRecord userRecord) {
		dataLoadInProgress = true;
		long recordID = Integer.parseInt(userRecord.id);
		Uri updateUri = ContentUris.withAppendedId(EasyHealthContract.EasyHealthUserRecord.CONTENT_URI, recordID);
		ContentValues userRecToUpdate = new ContentValues();
		userRecToUpdate.put("user", userRecord.user);
		// The stored deleteFlag is always reset to 0 here, whatever the record holds; the reminder
		// and shopping updates do the same.
		userRecToUpdate.put("deleteFlag", 0);
		userRecToUpdate.put("name", userRecord.userName);
		userRecToUpdate.put("age", userRecord.age);
		userRecToUpdate.put("sex", userRecord.sex);
		userRecToUpdate.put("birthdate", userRecord.birthDate);
		userRecToUpdate.put("weight", userRecord.weight);
		userRecToUpdate.put("height", userRecord.height);
		userRecToUpdate.put("password", userRecord.passWord);
		userRecToUpdate.put("created", userRecord.creationDate);
		userRecToUpdate.put("modified", userRecord.modificationDate);
		mQueryHandler.startUpdate(TOKEN_DB_UPDATE_USER_RECORD, null, updateUri,
				userRecToUpdate, null, null);
		return true;		
	}
	
	/**
	 * Rewrites a reminder row. The field names differ from the columns: reminderCategory goes to
	 * "category", reminderType to "type", shoppingItemId to "shoppingId" and reminderToken to
	 * "token".
	 */
	protected boolean updateReminderRecord(ReminderRecord reminderRecord) {
		dataLoadInProgress = true;
		showProgressDialog();
		long recordID = Integer.parseInt(reminderRecord.id);
		Uri updateUri = ContentUris.withAppendedId(EasyHealthContract.EasyHealthReminderRecord.CONTENT_URI, recordID);
		ContentValues reminderRecToUpdate =	new ContentValues();
		reminderRecToUpdate.put("reminder", reminderRecord.reminder);
		reminderRecToUpdate.put("name", reminderRecord.name);
		reminderRecToUpdate.put("deleteFlag", 0);
		reminderRecToUpdate.put("onOffFlag", reminderRecord.onOffFlag);
		reminderRecToUpdate.put("category", reminderRecord.reminderCategory);
		reminderRecToUpdate.put("type", reminderRecord.reminderType);
		reminderRecToUpdate.put("shoppingId", reminderRecord.shoppingItemId);
		reminderRecToUpdate.put("token", reminderRecord.reminderToken);
		reminderRecToUpdate.put("time", reminderRecord.reminderTime);
		reminderRecToUpdate.put("created", reminderRecord.creationDate);
		reminderRecToUpdate.put("modified", reminderRecord.modificationDate);
		mQueryHandler.startUpdate(TOKEN_DB_UPDATE_REMINDER_RECORD, null, updateUri,
				reminderRecToUpdate, null, null);
		return true;		
	}
	
	/**
	 * Rewrites a shopping row by id and forces deleteFlag to 0.
	 */
	protected boolean updateShoppingRecord(ShoppingRecord shoppingRecord) {
		dataLoadInProgress = true;
		showProgressDialog();
		long recordID = Integer.parseInt(shoppingRecord.id);
		Uri updateUri = ContentUris.withAppendedId(EasyHealthContract.EasyHealthShoppingRecord.CONTENT_URI, recordID);
		ContentValues shoppingRecToUpdate =	new ContentValues();
		shoppingRecToUpdate.put("shopping", shoppingRecord.shopping);
		shoppingRecToUpdate.put("name",	shoppingRecord.name);
		shoppingRecToUpdate.put("location", shoppingRecord.location);
		shoppingRecToUpdate.put("phoneNumber", shoppingRecord.phoneNumber);
		shoppingRecToUpdate.put("website", shoppingRecord.website);
		shoppingRecToUpdate.put("deleteFlag", 0);	
		shoppingRecToUpdate.put("created",	shoppingRecord.creationDate);
		shoppingRecToUpdate.put("modified",	shoppingRecord.modificationDate);		
		mQueryHandler.startUpdate(TOKEN_DB_UPDATE_SHOPPING_RECORD, null, updateUri,
				shoppingRecToUpdate, null, null);
		return true;		
	}	
	
	/**
	 * Receives each delete's token and whether the provider reported a non-negative row count.
	 */
	public abstract void onDeleteResult(int token, boolean success);
	public abstract void onInsertResult(int token, boolean success);
	/**
	 * List is null when the query returned no rows or a null cursor; otherwise its element type
	 * follows the token.
	 */
	public abstract void onQueryResult(int token, ArrayList<?> list);
	public abstract void onUpdateResult(int token, boolean success);
	
	/**
	 * Makes the shared dialog non-cancelable while shown, so the user cannot dismiss it by hand;
	 * it closes only through dismissProgressDialog.
	 */
	public void showProgressDialog() {
		if (showProgressDialog) {
			mProgressDialog.setMessage("Please wait... DB query in progress");
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}
	}
	
	/**
	 * The isShowing check lets completion callbacks and onPause call this whether or not a dialog
	 * was ever shown.
	 */
	public void dismissProgressDialog() {
		if (mProgressDialog.isShowing())
		{
			mProgressDialog.dismiss();
		}
	}
	
	/**
	 * Exact, case-sensitive match on the display label; any unknown label gives -1, and a null
	 * label throws NullPointerException.
	 */
	public int mapMeasureTypeStringWithId(String measureTypeString)
	{
		int measureTypeId = -1;
		if (measureTypeString.equals("Glucose"))
	        measureTypeId = EasyHealthContract.MEASURE_TYPE_GLUCOSE;
		else if (measureTypeString.equals("BP"))
			measureTypeId = EasyHealthContract.MEASURE_TYPE_BP;
		else if (measureTypeString.equals("Cholesterol"))
			measureTypeId = EasyHealthContract.MEASURE_TYPE_CHOLESTEROL;
		else if (measureTypeString.equals("Uric Acid"))
			measureTypeId = EasyHealthContract.MEASURE_TYPE_URIC_ACID;
		else if (measureTypeString.equals("Hemoglobin"))
			measureTypeId = EasyHealthContract.MEASURE_TYPE_HEMOGLOBIN;
		else if (measureTypeString.equals("Weight"))
			measureTypeId = EasyHealthContract.MEASURE_TYPE_WEIGHT;
		else if (measureTypeString.equals("Triglycerides"))
			measureTypeId = EasyHealthContract.MEASURE_TYPE_TRIGLYCERIDES;
		return measureTypeId;
	}
	
	/**
	 * Unknown labels fall back to MEASURE_DATA_TYPE_DEFAULT rather than -1. "Triglycerides" here
	 * maps to the cholesterol sub-type, separate from the Triglycerides measure type in
	 * mapMeasureTypeStringWithId.
	 */
	public int mapMeasureDataTypeStringWithId(String measureDataTypeString)
	{
		int measureDataTypeId = EasyHealthContract.MEASURE_DATA_TYPE_DEFAULT;
		if (measureDataTypeString.equals("Before Meal"))
	        measureDataTypeId = EasyHealthContract.MEASURE_DATA_TYPE_GLU_BEFORE_MEAL;
		else if (measureDataTypeString.equals("After Breakfast"))
			measureDataTypeId = EasyHealthContract.MEASURE_DATA_TYPE_GLU_AFTER_BREAKFAST;
		else if (measureDataTypeString.equals("After Lunch"))
			measureDataTypeId = EasyHealthContract.MEASURE_DATA_TYPE_GLU_AFTER_LUNCH;
		else if (measureDataTypeString.equals("After Dinner"))
			measureDataTypeId = EasyHealthContract.MEASURE_DATA_TYPE_GLU_AFTER_DINNER;
		else if (measureDataTypeString.equals("SBP"))
			measureDataTypeId = EasyHealthContract.MEASURE_DATA_TYPE_BP_SBP;
		else if (measureDataTypeString.equals("DBP"))
			measureDataTypeId = EasyHealthContract.MEASURE_DATA_TYPE_BP_DBP;
		else if (measureDataTypeString.equals("Pulse"))
			measureDataTypeId = EasyHealthContract.MEASURE_DATA_TYPE_BP_PULSE;
		else if (measureDataTypeString.equals("Total"))
			measureDataTypeId = EasyHealthContract.MEASURE_DATA_TYPE_CHOLESTEROL_TOTAL;	
		else if (measureDataTypeString.equals("LDL"))
			measureDataTypeId = EasyHealthContract.MEASURE_DATA_TYPE_CHOLESTEROL_LDL;	
		else if (measureDataTypeString.equals("HDL"))
			measureDataTypeId = EasyHealthContract.MEASURE_DATA_TYPE_CHOLESTEROL_HDL;	
		else if (measureDataTypeString.equals("Triglycerides"))
			measureDataTypeId = EasyHealthContract.MEASURE_DATA_TYPE_CHOLESTEROL_TRIGLYCERIDES;
		else if (measureDataTypeString.equals("Before Exercise"))
			measureDataTypeId = EasyHealthContract.MEASURE_DATA_TYPE_WEIGHT_BEFORE_EXCERCISE;
		else if (measureDataTypeString.equals("After Exercise"))
			measureDataTypeId = EasyHealthContract.MEASURE_DATA_TYPE_WEIGHT_AFTER_EXCERCISE;
		else if (measureDataTypeString.equals("Other"))
			measureDataTypeId = EasyHealthContract.MEASURE_DATA_TYPE_WEIGHT_OTHER;
		return measureDataTypeId;
	}
	
	/**
	 * Inverse of the label mapping above; any id without a label, including
	 * MEASURE_DATA_TYPE_DEFAULT if it matches none of the listed constants, comes back as "---".
	 */
	public String mapMeasureDataTypeIdWithString(int measureDataTypeId)
	{
		String measureDataTypeString = "---";
		if (measureDataTypeId == EasyHealthContract.MEASURE_DATA_TYPE_GLU_BEFORE_MEAL)
			measureDataTypeString = "Before Meal";
		else if(measureDataTypeId == EasyHealthContract.MEASURE_DATA_TYPE_GLU_AFTER_BREAKFAST)
			measureDataTypeString = "After Breakfast";
		else if(measureDataTypeId == EasyHealthContract.MEASURE_DATA_TYPE_GLU_AFTER_LUNCH)
			measureDataTypeString = "After Lunch";
		else if(measureDataTypeId == EasyHealthContract.MEASURE_DATA_TYPE_GLU_AFTER_DINNER)
			measureDataTypeString = "After Dinner";
		else if(measureDataTypeId == EasyHealthContract.MEASURE_DATA_TYPE_BP_SBP)
			measureDataTypeString = "SBP";
		else if(measureDataTypeId == EasyHealthContract.MEASURE_DATA_TYPE_BP_DBP)
			measureDataTypeString = "DBP";
		else if(measureDataTypeId == EasyHealthContract.MEASURE_DATA_TYPE_BP_PULSE)
			measureDataTypeString = "Pulse";		
		else if(measureDataTypeId == EasyHealthContract.MEASURE_DATA_TYPE_CHOLESTEROL_TOTAL)
			measureDataTypeString = "Total";
		else if(measureDataTypeId == EasyHealthContract.MEASURE_DATA_TYPE_CHOLESTEROL_LDL)
			measureDataTypeString = "LDL";
		else if(measureDataTypeId == EasyHealthContract.MEASURE_DATA_TYPE_CHOLESTEROL_HDL)
			measureDataTypeString = "HDL";	
		else if(measureDataTypeId == EasyHealthContract.MEASURE_DATA_TYPE_CHOLESTEROL_TRIGLYCERIDES)
			measureDataTypeString = "Triglycerides";
		else if(measureDataTypeId == EasyHealthContract.MEASURE_DATA_TYPE_WEIGHT_BEFORE_EXCERCISE)
			measureDataTypeString = "Before Exercise";
		else if(measureDataTypeId == EasyHealthContract.MEASURE_DATA_TYPE_WEIGHT_AFTER_EXCERCISE)
			measureDataTypeString = "After Exercise";
		else if(measureDataTypeId == EasyHealthContract.MEASURE_DATA_TYPE_WEIGHT_OTHER)
			measureDataTypeString = "Other";
		return measureDataTypeString;
	}
	
	/**
	 * Labels must match exactly, including the micro sign in "µmol/L"; unknown units give -1.
	 */
	public int mapUnitTypeStringWithId(String unitTypeString)
	{
		int unitTypeId = -1;
		if (unitTypeString.equals("kg"))
			unitTypeId = EasyHealthContract.MEASURE_UNIT_TYPE_KG;
		else if (unitTypeString.equals("lbs"))
			unitTypeId = EasyHealthContract.MEASURE_UNIT_TYPE_LBS;
		else if (unitTypeString.equals("inch"))
			unitTypeId = EasyHealthContract.MEASURE_UNIT_TYPE_INCH;
		else if (unitTypeString.equals("cm"))
			unitTypeId = EasyHealthContract.MEASURE_UNIT_TYPE_CM;
		else if (unitTypeString.equals("kPa"))
			unitTypeId = EasyHealthContract.MEASURE_UNIT_TYPE_K_PA;
		else if (unitTypeString.equals("mmHg"))
			unitTypeId = EasyHealthContract.MEASURE_UNIT_TYPE_MM_HG;
		else if (unitTypeString.equals("µmol/L"))
			unitTypeId = EasyHealthContract.MEASURE_UNIT_TYPE_UMOL_L;
		else if (unitTypeString.equals("g/dL"))
			unitTypeId = EasyHealthContract.MEASURE_UNIT_TYPE_G_DL;
		else if (unitTypeString.equals("mg/dL"))
			unitTypeId = EasyHealthContract.MEASURE_UNIT_TYPE_MG_DL;
		else if (unitTypeString.equals("mmol/L"))
			unitTypeId = EasyHealthContract.MEASURE_UNIT_TYPE_MMOL_L;
		else if (unitTypeString.equals("%"))
			unitTypeId = EasyHealthContract.MEASURE_UNIT_TYPE_PERCENT;
		else if (unitTypeString.equals("beats/m"))
			unitTypeId = EasyHealthContract.MEASURE_UNIT_TYPE_BEATS_M;
		return unitTypeId;
	}
	

	/**
	 * Unknown reminder type labels give -1.
	 */
	public int mapReminderTypeStringWithId(String reminderTypeString)
	{
		int reminderTypeId = -1;
		if (reminderTypeString.equals("One Time"))
			reminderTypeId = EasyHealthContract.EasyHealthReminderRecord.REMINDER_TYPE_ONCE;
		else if (reminderTypeString.equals("Daily"))
			reminderTypeId = EasyHealthContract.EasyHealthReminderRecord.REMINDER_TYPE_DAILY;
		else if (reminderTypeString.equals("Alternate Days"))
			reminderTypeId = EasyHealthContract.EasyHealthReminderRecord.REMINDER_TYPE_AFTER_2_DAY;
		else if (reminderTypeString.equals("Weekly"))
			reminderTypeId = EasyHealthContract.EasyHealthReminderRecord.REMINDER_TYPE_WEEKLY;
		else if (reminderTypeString.equals("Every 2 Weeks"))
			reminderTypeId = EasyHealthContract.EasyHealthReminderRecord.REMINDER_TYPE_FORTNIGHTLY;
		else if (reminderTypeString.equals("Monthly"))
			reminderTypeId = EasyHealthContract.EasyHealthReminderRecord.REMINDER_TYPE_MONTHLY;
		return reminderTypeId;
	}
	
	/**
	 * Unknown ids give an empty string, not a placeholder.
	 */
	public String mapReminderTypeIdWithString(int reminderTypeId)
	{
		String reminderTypeString = "";
		if (reminderTypeId == EasyHealthContract.EasyHealthReminderRecord.REMINDER_TYPE_ONCE)
			reminderTypeString = "One Time";
		else if(reminderTypeId == EasyHealthContract.EasyHealthReminderRecord.REMINDER_TYPE_DAILY)
			reminderTypeString = "Daily";
		else if(reminderTypeId == EasyHealthContract.EasyHealthReminderRecord.REMINDER_TYPE_AFTER_2_DAY)
			reminderTypeString = "Alternate Days";
		else if(reminderTypeId == EasyHealthContract.EasyHealthReminderRecord.REMINDER_TYPE_WEEKLY)
			reminderTypeString = "Weekly";
		else if(reminderTypeId == EasyHealthContract.EasyHealthReminderRecord.REMINDER_TYPE_FORTNIGHTLY)
			reminderTypeString = "Every 2 Weeks";
		else if(reminderTypeId == EasyHealthContract.EasyHealthReminderRecord.REMINDER_TYPE_MONTHLY)
			reminderTypeString = "Monthly";
		return reminderTypeString;
	}
	
	/**
	 * Unknown category labels give -1.
	 */
	public int mapReminderCategoryStringWithId(String reminderCategoryString)
	{
		int reminderCategoryId = -1;
		if (reminderCategoryString.equals("Appointment"))
			reminderCategoryId = EasyHealthContract.EasyHealthReminderRecord.REMINDER_CATEGORY_APPOINTMENT;
		else if (reminderCategoryString.equals("Product Purchase"))
			reminderCategoryId = EasyHealthContract.EasyHealthReminderRecord.REMINDER_CATEGORY_PRODUCT_PURCHAGE;
		else if (reminderCategoryString.equals("Strip Expiration"))
			reminderCategoryId = EasyHealthContract.EasyHealthReminderRecord.REMINDER_CATEGORY_STRIP_EXPIRATION;
		else if (reminderCategoryString.equals("Sync Result"))
			reminderCategoryId = EasyHealthContract.EasyHealthReminderRecord.REMINDER_CATEGORY_SYNC_RESULT;
		else if (reminderCategoryString.equals("Medicine Intake"))
			reminderCategoryId = EasyHealthContract.EasyHealthReminderRecord.REMINDER_CATEGORY_TAKE_MEDICINE;
		else if (reminderCategoryString.equals("Other"))
			reminderCategoryId = EasyHealthContract.EasyHealthReminderRecord.REMINDER_CATEGORY_OTHER;
		return reminderCategoryId;
	}
	
	/**
	 * Static, unlike the other mappers, so it can be called without an activity instance; unknown
	 * ids give "".
	 */
	public static String mapReminderCategoryIdWithString(int reminderCategoryId)
	{
		String reminderCategoryString = "";
		if (reminderCategoryId == EasyHealthContract.EasyHealthReminderRecord.REMINDER_CATEGORY_APPOINTMENT)
			reminderCategoryString = "Appointment";
		else if (reminderCategoryId == EasyHealthContract.EasyHealthReminderRecord.REMINDER_CATEGORY_PRODUCT_PURCHAGE)
			reminderCategoryString = "Product Purchase";
		else if (reminderCategoryId == EasyHealthContract.EasyHealthReminderRecord.REMINDER_CATEGORY_STRIP_EXPIRATION)
			reminderCategoryString = "Strip Expiration";
		else if (reminderCategoryId == EasyHealthContract.EasyHealthReminderRecord.REMINDER_CATEGORY_SYNC_RESULT)
			reminderCategoryString = "Sync Result";
		else if (reminderCategoryId == EasyHealthContract.EasyHealthReminderRecord.REMINDER_CATEGORY_TAKE_MEDICINE)
			reminderCategoryString = "Medicine Intake";
		else if (reminderCategoryId == EasyHealthContract.EasyHealthReminderRecord.REMINDER_CATEGORY_OTHER)
			reminderCategoryString = "Other";
		return reminderCategoryString;
	}
	
	/**
	 * Only "OFF" and "ON", in upper case, are recognised; anything else gives -1.
	 */
	public int mapStatusStringWithId(String statusString)
	{
		int statusId = -1;
		if (statusString.equals("OFF"))
			statusId = EasyHealthContract.EasyHealthReminderRecord.REMINDER_STATUS_OFF;
		else if (statusString.equals("ON"))
			statusId = EasyHealthContract.EasyHealthReminderRecord.REMINDER_STATUS_ON;
		return statusId;
	}
	
	/**
	 * Inverse of mapStatusStringWithId; unknown ids give "".
	 */
	public String mapReminderStatusIdWithString(int statusId)
	{
		String statusString = "";
		if (statusId == EasyHealthContract.EasyHealthReminderRecord.REMINDER_STATUS_OFF)
			statusString = "OFF";
		else if (statusId == EasyHealthContract.EasyHealthReminderRecord.REMINDER_STATUS_ON)
			statusString = "ON";
		return statusString;
	}
	
	/**
	 * Builds day/month/year with day and month zero-padded to two digits and the year unpadded.
	 * For example, day 5 and month 3 give "05/03/" followed by the year. Month is printed as
	 * given, with no offset added.
	 */
	protected String setDate(TextView dateText, boolean setView, int year, int month, int day) {

		DecimalFormat newFormat = new DecimalFormat("00");
		String monthString = newFormat.format(month);
		String dayString = newFormat.format(day);
		String dateString = dayString + "/" + monthString + "/" + year;
		if (setView) {
			dateText.setText(dateString);
		}
		return dateString;
	}

	/**
	 * Returns the formatted time, and writes it to timeText only when setView is true, so timeText
	 * may be null when setView is false.
	 */
	protected String setTime(TextView timeText, boolean setView, boolean is24HourFormat, int hourOfDay, int minute) {
		
		DecimalFormat newFormat = new DecimalFormat("00");
		String hourString = newFormat.format(hourOfDay);
		String minuteString = newFormat.format(minute);
		String timeString;
		if (is24HourFormat) {
			timeString = hourString + ":" + minuteString;
		} else {
			// Hour 0 shows as "12 AM" and hours 1–11 keep their value with AM. Hour 12 shows as "12
			// PM", and 13–23 use hour % 12, e.g. 15:07 gives "03:07 PM".
			if (hourOfDay == 0) {
				timeString = "12:" + minuteString + " AM";
			} else if (hourOfDay < 12) {
				timeString = hourString + ":" + minuteString + " AM";
			} else if (hourOfDay == 12) {
				timeString = hourString + ":" + minuteString + " PM";
			} else {
				hourString = newFormat.format(hourOfDay%12);
				timeString = hourString + ":" + minuteString + " PM";
			}
		}
		if (setView) {
			timeText.setText(timeString);
		}
		return timeString;
	}

	/* Mode ids: 1 glucose, 2 BP, 3 cholesterol, 4 uric acid, 5 hemoglobin, 6 weight, 8 triglycerides. */
	protected float changeDataUnit(int modeType, float data) {
		// Preferences decide the direction: mg_dl_selected defaults to true and kPa_selected to
		// false. Weight and any unlisted type are returned unchanged, because kg_selected is not
		// read here.
		float dataLocal = data;
		boolean mg_dl_selected;
		if ((modeType == EasyHealthContract.MEASURE_TYPE_GLUCOSE)||
			(modeType == EasyHealthContract.MEASURE_TYPE_CHOLESTEROL)||
			(modeType == EasyHealthContract.MEASURE_TYPE_URIC_ACID)||
			(modeType == EasyHealthContract.MEASURE_TYPE_HEMOGLOBIN)||
			(modeType == EasyHealthContract.MEASURE_TYPE_TRIGLYCERIDES)
			) {
			mg_dl_selected = EasyHealthCommonUtils.shPreferenceGetData(this.getApplicationContext(), "mg_dl_selected", true);
			if (!mg_dl_selected) {
				if (modeType == EasyHealthContract.MEASURE_TYPE_GLUCOSE) {
					// Glucose and cholesterol divide straight through without rounding, e.g. 180 /
					// 18.0 = 10.0.
					dataLocal = data/GLUCOSE_MMOL_L_CONV_MG_DL;
				} else if (modeType == EasyHealthContract.MEASURE_TYPE_CHOLESTEROL) {
					dataLocal = data /CHOLESTEROL_MMOL_L_CONV_MG_DL;
				} else if (modeType == EasyHealthContract.MEASURE_TYPE_TRIGLYCERIDES) {
					dataLocal = data /TRIGLYCERIDES_MMOL_L_CONV_MG_DL;
				} else if (modeType == EasyHealthContract.MEASURE_TYPE_HEMOGLOBIN) {
					// Rounds to two decimals. For example, 14.0 / 1.61 ≈ 8.6957, × 100 ≈ 869.57,
					// which rounds to 870 and gives 8.7.
					dataLocal = Math.round(data /HEMOGLOBIN_MMOL_L_CONV_G_DL*100.0f)/100.0f;
				} else if (modeType == EasyHealthContract.MEASURE_TYPE_URIC_ACID) {
					// Uric acid needs no conversion for µmol/L display, so the value is only
					// rounded to two decimals.
					dataLocal = Math.round(data*100.0f)/100.0f;
				}	
			} else {
				if (modeType == EasyHealthContract.MEASURE_TYPE_URIC_ACID) {
					// With mg/dL chosen, uric acid is divided instead, e.g. 416.5 / 59.5 = 7.0.
					dataLocal = data/URIC_ACID_MG_DL_CONV_UMOL_L;
				} 
			}
		} else if (modeType == EasyHealthContract.MEASURE_TYPE_BP) {
			boolean kPa_selected = EasyHealthCommonUtils.shPreferenceGetData(this.getApplicationContext(),"kPa_selected", false);
			if (kPa_selected) {
				// BP is converted only when kPa is on, e.g. 120 / 7.5 = 16.0.
				dataLocal = data/BP_K_PA_CONV_MM_HG;
			} 			
		} 
		return dataLocal;
	}
	
	/**
	 * The returned string and the view text can differ. A glucose value of 15.0 returns "15.0" but
	 * the view shows "19.0(LO)" from calDataAvgText, and a value of zero or below returns "---".
	 */
	protected String setDataAvgTextView(TextView textView, boolean setView, float data, int modeType) {
		String dataString;
		
		if (data > 0) {
			dataString = Float.toString(data);
		} else {
			dataString = "---";
		}

		if (setView && textView != null) {
			textView.setText(calDataAvgText(data, modeType));
		}
		return dataString;
	}
	
	/**
	 * Starts from Float.toString for positive data, or "" otherwise, then overwrites it with a
	 * clamp marker when the value falls outside the display range for its type and unit. Types
	 * without a branch, such as weight, keep the plain string.
	 */
	protected String calDataAvgText(float data, int modeType) { 
		String dataString = "";
		
		if (data > 0) {
			dataString = Float.toString(data);
		}
		
		// Read once and shared by every branch below, including hemoglobin, which has no separate
		// g/dL key.
		boolean mg_dl_selected = EasyHealthCommonUtils.shPreferenceGetData(this.getApplicationContext(), "mg_dl_selected", true);
		if (modeType == EasyHealthContract.MEASURE_TYPE_GLUCOSE) { //glucose
			if (mg_dl_selected) {
				// Zero also lands here: glucose 0 in mg/dL shows "19.0(LO)", not an empty string.
				if (data < 20.0f) {
					dataString = "19.0(LO)";
				} else if (data > 600.0f) {
					dataString = "601.0(HI)";
				}
			} else {
				// The mmol/L bounds sit near the mg/dL bounds divided by 18: 20 / 18 ≈ 1.11 and
				// 600 / 18 ≈ 33.333.
				if (data < 1.11) {
					dataString = "1.0(LO)";
				} else if (data > 33.333) {
					dataString = "33.4(HI)";
				}		
			}		
		}

		if (modeType == EasyHealthContract.MEASURE_TYPE_CHOLESTEROL) { //cholesterol
			if (mg_dl_selected) {
				if (data < 100.0f) {
					dataString = "99.0(LO)";
				} else if (data > 400.0f) {
					dataString = "401.0(HI)";
				}
			} else {
				// Bounds near 100 / 38.67 ≈ 2.586 and 400 / 38.67 ≈ 10.344.
				if (data < 2.58) {
					dataString = "2.4(LO)";
				} else if (data > 10.343) {
					dataString = "10.4(HI)";
				}	
			}
		}

		if (modeType == EasyHealthContract.MEASURE_TYPE_TRIGLYCERIDES) { //triglycerides
			if (mg_dl_selected) {
				if (data < TRIGLYCERIDES_MIN_THRES) {
					dataString = "69.0(LO)";
				} else if (data > TRIGLYCERIDES_MAX_THRES) {
					dataString = "601.0(HI)";
				}
			} else {
				// Two narrow windows print fixed values, and the checks run in this order. A value
				// just under 600 / 88.545 ≈ 6.776 but below 6.787 shows "6.8", and 0.79 to 0.801
				// shows "0.8". Below 0.79 shows LO and above 6.787 shows HI, while values in
				// between keep Float.toString.
				if (data > 6.776 &&
						data < 6.787) {
					dataString = "6.8";
				} else if (data >= 0.79 &&
						data <= 0.801) {
					dataString = "0.8";					
				} else if (data < 0.79) {
					dataString = "0.7(LO)";
				} else if (data > 6.787) {
					dataString = "6.9(HI)";
				}	
			}
		}	
		
		if (modeType == EasyHealthContract.MEASURE_TYPE_URIC_ACID) { //uric acid
			if (mg_dl_selected) {
				if (data < 3.0f) {
					dataString = "2.9(LO)";
				} else if (data > 20.0f) {
					dataString = "20.1(HI)";
				}
			} else {
				// The µmol/L bounds are the mg/dL bounds times 59.5: 3.0 × 59.5 = 178.5 and 20 ×
				// 59.5 = 1190.
				if (data < 178.5) {
					dataString = "177.0(LO)";
				} else if (data > 1190.0f) {
					dataString = "1191.0(HI)";	
				}		
			}
		}
		
		if (modeType == EasyHealthContract.MEASURE_TYPE_HEMOGLOBIN) { //hemoglobin
			if (mg_dl_selected) {
				if (data < 7.0f) {
					dataString = "6.9(LO)";
				} else if (data > 26.0f) {
					dataString = "26.1(HI)";
				}
			} else {
				// Bounds near 7.0 / 1.61 ≈ 4.348 and 26.0 / 1.61 ≈ 16.149.
				if (data < 4.34) {
					dataString = "4.2(LO)";
				} else if (data > 16.15) {
					dataString = "16.2(HI)";	
				}		
			}
		}

		return dataString;
	}

	/**
	 * Returns "---" only when both values are zero or below, but the view text is always built
	 * from both. With concatString "/" and BP 135 over 300 mmHg, the view shows "135.0/251.0(HI)".
	 */
	protected String setDataAvgTextView(TextView textView, boolean setView,
			float data1, float data2, String concatString, int modeType) {
		String dataString;
		
		if (data1 > 0 || data2 > 0) {
			dataString = Float.toString(data1) + concatString	+ Float.toString(data2);
		} else {
			dataString = "---";
		}

		if (setView && textView != null) {
			textView.setText(calDataAvgText(data1, data2, concatString, modeType));
		}
		return dataString;
	}
	
	/**
	 * Only BP gets clamped; any other type returns both Float.toString values joined by
	 * concatString.
	 */
	protected String calDataAvgText(float data1, float data2, String concatString, int modeType) {
		String dataString1, dataString2;
		
		dataString1 = Float.toString(data1);
		dataString2 = Float.toString(data2);

		// Each side is clamped on its own, so one side can carry a marker while the other stays
		// numeric.
		boolean kPa_selected = EasyHealthCommonUtils.shPreferenceGetData(this.getApplicationContext(), "kPa_selected", false);

		if (modeType == EasyHealthContract.MEASURE_TYPE_BP) { //BP
			if (!kPa_selected) {
				if (data1 < 30.0f) {
					dataString1 = "29.0(LO)";
				} else if (data1 > 250.0f) {
					dataString1 = "251.0(HI)";
				}	
		        if (data2 < 30.0f) {
		            dataString2 = "29.0(LO)";
		        } else if (data2 > 250.0f) {
		            dataString2 = "251.0(HI)";
		        }	
			} else {
				// The kPa bounds are the mmHg bounds divided by 7.5: 30 / 7.5 = 4.0 and 250 / 7.5
				// ≈ 33.333.
				if (data1 < 4.0) {
					dataString1 = "3.9(LO)";
				} else if (data1 > 33.333) {
					dataString1 = "33.4(HI)";
				}	
		        if (data2 < 4.0) {
		            dataString2 = "3.9(LO)";
		        } else if (data2 > 33.333) {
		            dataString2 = "33.4(HI)";
		        }		
			}
		}
		return dataString1 + concatString	+ dataString2;
	}

	/**
	 * Chart counterpart of calDataAvgText that returns the marker's number instead of text, e.g.
	 * glucose 700 mg/dL plots at 601.0. DataArg must be numeric, or Double.valueOf throws
	 * NumberFormatException.
	 */
	protected double calDataAvgGraph(String dataArg, int modeType) {
		double data = Double.valueOf(dataArg);

		boolean mg_dl_selected = EasyHealthCommonUtils.shPreferenceGetData(this.getApplicationContext(), "mg_dl_selected", true);
		
		// Zero passes through unchanged for every type except BP, which clamps it to 29.0 mmHg or
		// 3.9 kPa.
		if ((data != 0 || modeType == EasyHealthContract.MEASURE_TYPE_BP)) {
		
			if (modeType == EasyHealthContract.MEASURE_TYPE_GLUCOSE) { //glucose
				if (mg_dl_selected) {
					if (data < 20.0) {
						return 19.0;
					} else if (data > 600.0) {
						return 601.0;
					}
				} else {
					if (data < 1.11) {
						return 1.0;
					} else if (data > 33.333) {
						return 33.4;
					}		
				}		
			}
	
			if (modeType == EasyHealthContract.MEASURE_TYPE_CHOLESTEROL) { //cholesterol
				if (mg_dl_selected) {
					if (data < 100.0) {
						return 99.0;
					} else if (data > 400.0) {
						return 401.0;
					}
				} else {
					if (data < 2.58) {
						return 2.4;
					} else if (data > 10.343) {
						return 10.4;
					}	
				}
			}
	
			if (modeType == EasyHealthContract.MEASURE_TYPE_TRIGLYCERIDES) { //triglycerides
				if (mg_dl_selected) {
					if (data < TRIGLYCERIDES_MIN_THRES) {
						return 69.0;
					} else if (data > TRIGLYCERIDES_MAX_THRES) {
						return 601.0;
					}
				} else {
					if (data > 6.776 &&
							data < 6.787) {
						return 6.8;
					} else if (data >= 0.79 &&
							data <= 0.801) {
						return 0.8;					
					} else if (data < 0.79) {
						return 0.7;
					} else if (data > 6.787) {
						return 6.9;
					}	
				}
			}	
			
			if (modeType == EasyHealthContract.MEASURE_TYPE_URIC_ACID) { //uric acid
				if (mg_dl_selected) {
					if (data < 3.0) {
						return 2.9;
					} else if (data > 20.0) {
						return 20.1;
					}
				} else {
					if (data < 178.5) {
						return 177.0;
					} else if (data > 1190.0) {
						return 1191.0;	
					}		
				}
			}
			
			if (modeType == EasyHealthContract.MEASURE_TYPE_HEMOGLOBIN) { //hemoglobin
				if (mg_dl_selected) {
					if (data < 7.0) {
						return 6.9;
					} else if (data > 26.0) {
						return 26.1;
					}
				} else {
					if (data < 4.34) {
						return 4.2;
					} else if (data > 16.15) {
						return 16.2;	
					}		
				}
			}
	
			boolean kPa_selected = EasyHealthCommonUtils.shPreferenceGetData(this.getApplicationContext(),"kPa_selected", false);
	
			if (modeType == EasyHealthContract.MEASURE_TYPE_BP) { //BP
				
				// BP assigns rather than returns, then falls through to return data like any
				// unclamped value.
				if (!kPa_selected) {
					if (data < 30.0) {
						data = 29.0;
					} else if (data > 250.0) {
						data = 251.0;
					}	
				} else {
					if (data < 4.0) {
						data = 3.9;
					} else if (data > 33.333) {
						data = 33.4;
					}		
				}
			}
		}
		return data;
	}	
	
    /**
     * Builds the text in three parts: "(" when setView, "Unit: " when showUnit, then the unit,
     * with ")" closing when setView. For example, glucose in mg/dL with both flags true gives
     * "(Unit: mg/dL)", and with both false gives "mg/dL". An unlisted mode gets only the prefix
     * parts.
     */
    protected String setUnitText(int mode, boolean setView, boolean showUnit) {
		String unitText = "", unitPreAppend = "(", unit = "Unit: ", unitPostAppend = ")";
		
		if (setView) {
			unitText = unitPreAppend;	
		}
		
		if (showUnit) {
			unitText = unitText + unit;	
		}
		
		if (mode == EasyHealthContract.MEASURE_TYPE_GLUCOSE ||
			mode == EasyHealthContract.MEASURE_TYPE_CHOLESTEROL ||
			mode == EasyHealthContract.MEASURE_TYPE_URIC_ACID ||
			mode == EasyHealthContract.MEASURE_TYPE_HEMOGLOBIN ||
			mode == EasyHealthContract.MEASURE_TYPE_TRIGLYCERIDES ||
			mode == EasyHealthContract.MEASURE_TYPE_WEIGHT) {
			
			if (mode == EasyHealthContract.MEASURE_TYPE_GLUCOSE ||
				mode == EasyHealthContract.MEASURE_TYPE_CHOLESTEROL||
				mode == EasyHealthContract.MEASURE_TYPE_TRIGLYCERIDES) {
				
				boolean mg_dl_selected = EasyHealthCommonUtils.shPreferenceGetData(this.getApplicationContext(), "mg_dl_selected", true);
				if (mg_dl_selected) {
					unitText = unitText + "mg/dL";
				} else {
					unitText = unitText + "mmol/L";
				}
			} else if (mode == EasyHealthContract.MEASURE_TYPE_HEMOGLOBIN) {	
				
				// Hemoglobin reads the same mg_dl_selected key, so one preference switches every
				// non-BP, non-weight type together.
				boolean g_dl_selected = EasyHealthCommonUtils.shPreferenceGetData(this.getApplicationContext(), "mg_dl_selected", true);
				if (g_dl_selected) {
					unitText = unitText + "g/dL";
				} else {
					unitText = unitText + "mmol/L";
				}
			} else if (mode == EasyHealthContract.MEASURE_TYPE_URIC_ACID) {
				
				boolean mg_dl_selected = EasyHealthCommonUtils.shPreferenceGetData(this.getApplicationContext(), "mg_dl_selected", true);
				if (mg_dl_selected) {
					unitText = unitText + "mg/dL";
				} else {
					unitText = unitText + "µmol/L";
				}
			} else {
				boolean kg_selected = EasyHealthCommonUtils.shPreferenceGetData(this.getApplicationContext(), "kg_selected", true);
				if (kg_selected) {
					unitText = unitText + "kg";
				} else {
					unitText = unitText + "lbs";
				}
			}
		} else if (mode == EasyHealthContract.MEASURE_TYPE_BP) {
			boolean kPa_selected = EasyHealthCommonUtils.shPreferenceGetData(this.getApplicationContext(), "kPa_selected", false);
			if (kPa_selected) {
				unitText = unitText + "kPa";
			}
			else {
				unitText = unitText + "mmHg";
			}
		}
		
		if (setView) {
			unitText = unitText + unitPostAppend;	
			
			// With setView true, the current layout must contain R.id.unitformat; otherwise
			// findViewById returns null and setText throws.
			TextView unitFormatText = (TextView)findViewById(R.id.unitformat);
			unitFormatText.setText(unitText);
		}

		return unitText;
	}	
	
	@Override  
	public void onAttachedToWindow() {
	    super.onAttachedToWindow();
	    // Asks for a 32-bit RGBA window surface once the window exists.
	    this.getWindow().setFormat(PixelFormat.RGBA_8888);
	} 
	
	@Override
	protected void onPause() {
		// The dialog belongs to this activity's window, so it is closed on pause;
		// dataLoadInProgress is left as is so onResume can show it again.
		dismissProgressDialog();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		// A request still pending when the activity returns gets its dialog back, unless
		// showProgressDialog has been turned off.
		if (dataLoadInProgress == true) {
			showProgressDialog();
		}
		super.onResume();
	}

	/**
	 * Hides the two title back icons if the layout has them; the null checks make this a no-op on
	 * layouts without them.
	 */
	void setBackAttributes()
	{
		ImageView rightbackImage = (ImageView)findViewById(R.id.titlerightbackicon);
		if (rightbackImage != null) {
			rightbackImage.setVisibility(View.GONE);
		}
		
		ImageView leftbackImage = (ImageView)findViewById(R.id.titleleftbackicon);
		if (leftbackImage != null) {
			leftbackImage.setVisibility(View.GONE);
		}
	}

	/**
	 * Does nothing when graphView is null. The chart view must be an XYChart, or the cast throws
	 * ClassCastException.
	 */
	public void dataGraphColorCodeOptionOnClick(boolean SBPSelected, GraphicalView graphView, int measureType, int submodeType, int subMode, int measureDataType, boolean isOptionAllSelected, String sex) {		
		if (graphView != null) {
			// The choice must be stored first, because dataGraphAddColorCodeItem reads
			// data_graph_BP_option_selected back from preferences rather than taking SBPSelected
			// as an argument.
			EasyHealthCommonUtils.shPreferenceSetData(this.getApplicationContext(), "data_graph_BP_option_selected", SBPSelected);
			setDataGraphColorCodeOption(SBPSelected);
			dataGraphAddColorCodeItem(((XYChart) graphView.getChartView()).getRenderer(), measureType, submodeType, subMode, measureDataType, isOptionAllSelected, sex);
			graphView.repaint();
		}
	}
	
	/**
	 * Shows the SBP/DBP selector and gives the chosen side the select gradient and the other the
	 * deselect gradient; the layout must contain all three ids.
	 */
	public void setDataGraphColorCodeOption(boolean SBPSelected) {		
		LinearLayout mDataGraphBPOption = (LinearLayout) findViewById(R.id.colorcoderangeselector);
		mDataGraphBPOption.setVisibility(View.VISIBLE);
		
		TextView SBPcolorcoderangeselectorTextView = (TextView) findViewById(R.id.SBPcolorcoderangeselector);		
		TextView DBPcolorcoderangeselectorTextView = (TextView) findViewById(R.id.DBPcolorcoderangeselector);
		
		if (SBPSelected) {
			SBPcolorcoderangeselectorTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.datalistcolorcodeselectgradient));
			DBPcolorcoderangeselectorTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.datalistcolorcodedeselectgradient));
		} else {
			SBPcolorcoderangeselectorTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.datalistcolorcodedeselectgradient));
			DBPcolorcoderangeselectorTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.datalistcolorcodeselectgradient));
		}
	}	
	
	/**
	 * Rebuilds the chart's colour bands from boundaries picked per measure type, sex and unit
	 * preference. Boundaries are added in ascending order, each as a (value, colour) pair, then a
	 * closing item with -1.0. Types with no branch, such as weight, add only the closing item,
	 * with colour 0.
	 */
	protected void dataGraphAddColorCodeItem(XYMultipleSeriesRenderer multipleSeriesRenderer, int measureType, int submodeType, int subMode, int measureDataType, boolean isOptionAllSelected, String sex) {
		// -1 means the boundary is not set, and the guards below skip it; no real boundary here is
		// ever -1.
		double thres1 = -1, thres2 = -1, thres3 = -1, thres4 = -1, thres5 = -1;
		int thres1ColorCode = 0, thres2ColorCode = 0, thres3ColorCode = 0, thres4ColorCode = 0, thres5ColorCode = 0, lastThresColorCode = 0;		

		if ((measureType == EasyHealthContract.MEASURE_TYPE_GLUCOSE)||
			(measureType == EasyHealthContract.MEASURE_TYPE_CHOLESTEROL)||
			(measureType == EasyHealthContract.MEASURE_TYPE_URIC_ACID)||
			(measureType == EasyHealthContract.MEASURE_TYPE_TRIGLYCERIDES)) {

			boolean mg_dl_selected = EasyHealthCommonUtils.shPreferenceGetData(this.getApplicationContext(), "mg_dl_selected",true);
			if (measureType == EasyHealthContract.MEASURE_TYPE_GLUCOSE) { //glucose
				thres1 = 50; thres1ColorCode = highCategoryColorCode;
				thres2 = 70; thres2ColorCode = moderateCategoryColorCode;
				thres3 = 100; thres3ColorCode = normalCategoryColorCode;
				thres4 = 125; thres4ColorCode = moderateCategoryColorCode;
				thres5 = 180; thres5ColorCode = borderlineHighCategoryColorCode;
				lastThresColorCode = highCategoryColorCode;					

				// In mmol/L the glucose boundaries become 50 / 18 ≈ 2.78, 70 / 18 ≈ 3.89, 100 / 18
				// ≈ 5.56, 125 / 18 ≈ 6.94 and 180 / 18 = 10.0.
				if (!mg_dl_selected) {
					if (thres1 != -1) {
						thres1 = thres1 / (GLUCOSE_MMOL_L_CONV_MG_DL); 
					}

					if (thres2 != -1) {
						thres2 = thres2 / (GLUCOSE_MMOL_L_CONV_MG_DL); 
					}

					if (thres3 != -1) {
						thres3 = thres3 / (GLUCOSE_MMOL_L_CONV_MG_DL); 
					}
				
					if (thres4 != -1) {
						thres4 = thres4 / (GLUCOSE_MMOL_L_CONV_MG_DL); 
					}	
					
					if (thres5 != -1) {
						thres5 = thres5 / (GLUCOSE_MMOL_L_CONV_MG_DL); 
					}					
				}					
			} else	if (measureType == EasyHealthContract.MEASURE_TYPE_CHOLESTEROL) { //cholesterol
				thres1 = 160; thres1ColorCode = moderateCategoryColorCode;
				thres2 = 200; thres2ColorCode = normalCategoryColorCode;
				thres3 = 240; thres3ColorCode = moderateCategoryColorCode;
				lastThresColorCode = highCategoryColorCode;
				
				// In mmol/L the cholesterol boundaries become 160 / 38.67 ≈ 4.14, 200 / 38.67 ≈
				// 5.17 and 240 / 38.67 ≈ 6.21.
				if (!mg_dl_selected) {
					if (thres1 != -1) {
						thres1 = thres1 / (CHOLESTEROL_MMOL_L_CONV_MG_DL); 
					}

					if (thres2 != -1) {
						thres2 = thres2 / (CHOLESTEROL_MMOL_L_CONV_MG_DL); 
					}

					if (thres3 != -1) {
						thres3 = thres3 / (CHOLESTEROL_MMOL_L_CONV_MG_DL); 
					}		 		
				}

			} else if (measureType == EasyHealthContract.MEASURE_TYPE_TRIGLYCERIDES) { //triglycerides
				thres1 = 150; thres1ColorCode = normalCategoryColorCode;
				lastThresColorCode = highCategoryColorCode;	
				
				// In mmol/L the triglyceride boundary becomes 150 / 88.545 ≈ 1.69.
				if (!mg_dl_selected) {
					if (thres1 != -1) {
						thres1 = thres1 / (TRIGLYCERIDES_MMOL_L_CONV_MG_DL); 
					}					
				}
			} else if (measureType == EasyHealthContract.MEASURE_TYPE_URIC_ACID) { //uric acid
				// Sex must be non-null, or equals throws. Any value other than exactly "male"
				// takes the second set of boundaries; hemoglobin below follows the same rule.
				if (sex.equals("male")) {
					thres1 = 3.0; thres1ColorCode = moderateCategoryColorCode;
					thres2 = 7.2; thres2ColorCode = normalCategoryColorCode;
					lastThresColorCode = moderateCategoryColorCode;
				} else {
					thres1 = 3.0; thres1ColorCode = moderateCategoryColorCode;
					thres2 = 6.0; thres2ColorCode = normalCategoryColorCode;
					lastThresColorCode = moderateCategoryColorCode;
				}
				
				// In µmol/L, male boundaries become 3.0 × 59.5 = 178.5 and 7.2 × 59.5 = 428.4, and
				// the other set gives 178.5 and 357.0. Thres3 stays -1 and is skipped.
				if (!mg_dl_selected) {
					if (thres1 != -1) {
						thres1 = thres1 * URIC_ACID_MG_DL_CONV_UMOL_L; 
					}

					if (thres2 != -1) {
						thres2 = thres2 * URIC_ACID_MG_DL_CONV_UMOL_L; 
					}

					if (thres3 != -1) {
						thres3 = thres3 * URIC_ACID_MG_DL_CONV_UMOL_L; 
					}		 		
				}

			} 
		} else if (measureType == EasyHealthContract.MEASURE_TYPE_HEMOGLOBIN) { //hemoglobin
			boolean g_dl_selected = EasyHealthCommonUtils.shPreferenceGetData(this.getApplicationContext(), "mg_dl_selected", true);
			
			// Hemoglobin uses five boundaries; only the third and fourth differ by sex.
			if (sex.equals("male")) {
				thres1 = 7.0; thres1ColorCode = highCategoryColorCode;
				thres2 = 9.9; thres2ColorCode = borderlineHighCategoryColorCode;
				thres3 = 14.0; thres3ColorCode = moderateCategoryColorCode;
				thres4 = 17.0; thres4ColorCode = normalCategoryColorCode;
				thres5 = 26.0; thres5ColorCode = moderateCategoryColorCode;
				lastThresColorCode = highCategoryColorCode;
			} else {
				thres1 = 7.0; thres1ColorCode = highCategoryColorCode;
				thres2 = 9.9; thres2ColorCode = borderlineHighCategoryColorCode;
				thres3 = 11.9; thres3ColorCode = moderateCategoryColorCode;
				thres4 = 16.0; thres4ColorCode = normalCategoryColorCode;
				thres5 = 26.0; thres5ColorCode = moderateCategoryColorCode;
				lastThresColorCode = highCategoryColorCode;
			}
			
			// In mmol/L the male boundaries become about 4.35, 6.15, 8.70, 10.56 and 16.15 (each
			// value divided by 1.61).
			if (!g_dl_selected) {
				if (thres1 != -1) {
					thres1 = thres1 / (HEMOGLOBIN_MMOL_L_CONV_G_DL); 
				}

				if (thres2 != -1) {
					thres2 = thres2 / (HEMOGLOBIN_MMOL_L_CONV_G_DL); 
				}

				if (thres3 != -1) {
					thres3 = thres3 / (HEMOGLOBIN_MMOL_L_CONV_G_DL); 
				}
				
				if (thres4 != -1) {
					thres4 = thres4 / (HEMOGLOBIN_MMOL_L_CONV_G_DL); 
				}
				
				if (thres5 != -1) {
					thres5 = thres5 / (HEMOGLOBIN_MMOL_L_CONV_G_DL); 
				}		 		
			}
			
		} else if (measureType == EasyHealthContract.MEASURE_TYPE_BP) { //BP
	        // Defaults to SBP when the preference has never been written.
	        boolean SBPSelected = EasyHealthCommonUtils.shPreferenceGetData(this.getApplicationContext(), "data_graph_BP_option_selected", true);

	        if (SBPSelected) {
				thres1 = 90; thres1ColorCode = moderateCategoryColorCode;
				thres2 = 120; thres2ColorCode = normalCategoryColorCode;
				thres3 = 130; thres3ColorCode = moderateCategoryColorCode; 
				thres4 = 180; thres4ColorCode = borderlineHighCategoryColorCode;
				lastThresColorCode = highCategoryColorCode;	
			} else {
				thres1 = 60; thres1ColorCode = moderateCategoryColorCode;
				thres2 = 80; thres2ColorCode = normalCategoryColorCode;
				thres3 = 90; thres3ColorCode = moderateCategoryColorCode; 
				thres4 = 100; thres4ColorCode = borderlineHighCategoryColorCode;
				lastThresColorCode = highCategoryColorCode;					
			}	

	        boolean kPa_selected = EasyHealthCommonUtils.shPreferenceGetData(this.getApplicationContext(), "kPa_selected", false);					
			// In kPa the SBP boundaries become 90 / 7.5 = 12.0, 120 / 7.5 = 16.0, 130 / 7.5 ≈
			// 17.33 and 180 / 7.5 = 24.0.
			if (kPa_selected) {
				if (thres1 != -1) {
					thres1 = thres1 / (BP_K_PA_CONV_MM_HG);
				}
				
				if (thres2 != -1) {
					thres2 = thres2 / (BP_K_PA_CONV_MM_HG);
				}
				
				if (thres3 != -1) {
					thres3 = thres3 / (BP_K_PA_CONV_MM_HG);
				}
				
				if (thres4 != -1) {
					thres4 = thres4 / (BP_K_PA_CONV_MM_HG);
				}
			}		
		} 
		
		// Clears the previous bands first, so repeated calls after a unit or SBP/DBP change
		// replace the bands instead of adding to them.
		multipleSeriesRenderer.clearYColorCodeRangeSet();
		
		if (thres1 != -1) {
			Pair<Double, Integer> color1Item = new Pair<Double, Integer>(thres1, thres1ColorCode);
			multipleSeriesRenderer.addYColorCodeRangeItem(color1Item);
		}
		
		if (thres2 != -1) {
			Pair<Double, Integer> color2Item = new Pair<Double, Integer>(thres2, thres2ColorCode);
			multipleSeriesRenderer.addYColorCodeRangeItem(color2Item);
		}			

		if (thres3 != -1) {
			Pair<Double, Integer> color3Item = new Pair<Double, Integer>(thres3, thres3ColorCode);
			multipleSeriesRenderer.addYColorCodeRangeItem(color3Item);
		}
		
		if (thres4 != -1) {
			Pair<Double, Integer> color4Item = new Pair<Double, Integer>(thres4, thres4ColorCode);
			multipleSeriesRenderer.addYColorCodeRangeItem(color4Item);
		}
		
		if (thres5 != -1) {
			Pair<Double, Integer> color5Item = new Pair<Double, Integer>(thres5, thres5ColorCode);
			multipleSeriesRenderer.addYColorCodeRangeItem(color5Item);
		}
		
		// The closing item carries -1.0 in place of a boundary and the colour used after the last
		// real one.
		Pair<Double, Integer> colorItemLast = new Pair<Double, Integer>(-1.0, lastThresColorCode);
		multipleSeriesRenderer.addYColorCodeRangeLastItem(colorItemLast);
	}	
	
	/**
	 * Counts how many pieces a split on "." leaves. "5" and "5." both give one piece, because
	 * split drops trailing empty strings, while "5.5" gives two.
	 */
	public boolean isInteger(String inputString)  
	{
		return (inputString.split("\\.").length == 1);
	}

	/**
	 * Accepts a whole number or a value whose second dot-separated piece is one character long.
	 * For example, "5.5" and ".5" pass and "5.55" fails. An empty string fails.
	 */
	public boolean isPointOne(String inputString)  
	{
		if (inputString.length() >= 1) {
			if (isInteger(inputString)) {
				return true;
			} else {
				String[] pointString = inputString.split("\\.");
				// "." alone splits into no pieces.
				if (pointString.length < 2) {
					return false;
				}
				// Only the piece after the first dot is measured, so "1.2.3" passes because "2" is
				// one character.
				int pointOne = pointString[1].length();
				return (pointOne == 1);
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Mutable value object for one user row, filled by onQueryComplete and written back by
	 * updateUserRecord.
	 */
	protected class UserRecord {
		public String id;
		public int user;
		public int deleteFlag;
		public String userName;
		public int age;
		public String sex;
		public long birthDate;
		public float weight;
		public float height;
		public String passWord;
		public long creationDate;
		public long modificationDate;
		
		/* 
		 * Constructor used to create a new UserRecord object by assigning user input values.
		 */
		public UserRecord(String id, int user, int deleteFlag, String userName, int age, String sex, long birthDate, float weight, float height, String passWord, long creationDate, long modificationDate) {
			this.id = id;
			this.user = user;
			this.deleteFlag = deleteFlag;
			this.userName = userName;
			this.age = age;
			this.sex = sex;
			this.birthDate = birthDate;
			this.weight = weight;
			this.height = height;			
			this.passWord = passWord;
			this.creationDate = creationDate;
			this.modificationDate = modificationDate;
		}
		
		/* 
		 * Constructor used to create a new UserRecord object by taking default values.
		 */
		public UserRecord() {
			// Id, user, userName, sex and the dates stay null or 0; only passWord gets a non-null
			// default of "".
			this.deleteFlag = 0;
			this.age = 0;
			this.weight = 0;
			this.height = 0;
			this.passWord = "";
		}		
	}
	
	/**
	 * Mutable value object for one shopping row, filled by onQueryComplete and written back by
	 * updateShoppingRecord.
	 */
	protected class ShoppingRecord {
		public String id;
		public int shopping;
		public String name;
		public String location;
		public String phoneNumber;
		public String website;
		public int deleteFlag;
		public long creationDate;
		public long modificationDate;
				
		/* 
		 * Constructor used to create a new ShoppingRecord object by assigning user input values.
		 */
		public ShoppingRecord(String id, int shopping, String name, String location, String phoneNumber, String website, int deleteFlag, long creationDate, long modificationDate) {
			this.id = id;
			this.shopping = shopping;
			this.name = name;
			this.location = location;
			this.phoneNumber = phoneNumber;
			this.deleteFlag = deleteFlag;
			this.website = website;
			this.creationDate = creationDate;
			this.modificationDate = modificationDate;
		}
		
		/* 
		 * Constructor used to create a new ShoppingRecord object by taking default values.
		 */
		public ShoppingRecord() {
			// All string fields stay null and shopping, creationDate and modificationDate stay 0
			// until the caller sets them.
			this.deleteFlag = 0;
		}		
	}
}
