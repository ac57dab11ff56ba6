/*
 * Routes each content URI through sUriMatcher to an integer code. tableOf maps that code to one of
 * four tables, and restrict turns the URI's user number or row id into a where clause. query,
 * update and delete then run against the database from the one static helper. DatabaseHelper
 * builds the tables and seeds the slot rows only when the database file is first created.
 * closeDatabase and openDatabase act on that same static helper, so the provider's onCreate must
 * have run before either is called.
 */
package com.talvelia.easyHealthPro;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

/**
 * Serves EasyHealthContract's URIs from one SQLite database. Users, reminders and shopping places
 * are eight fixed slots each, created free (deleteFlag 1); deleting one frees it again. Health
 * records are plain rows, kept per user.
 */
public class EasyHealthProvider extends ContentProvider {

	private static final String TAG = "EasyHealthProvider";
	/**
	 * While true, database creation and each insert are logged at debug level.
	 */
	private static final boolean D = true;

	static final String DATABASE_NAME = "easyhealth.db";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade when
	 * the stored one is lower.
	 */
	private static final int DATABASE_VERSION = 1;
	/**
	 * Bounds both the per-user URI patterns (users 1 to 8) and the number of seeded rows in each
	 * slot table.
	 */
	private static final int NUM_SLOTS = 8;

	/**
	 * URI codes. The per-user health record codes add the user number (1..8) to their base.
	 */
	private static final int H_RECORD = 1;
	private static final int USER_RECORD = 2;
	private static final int USER_RECORD_ID = 3;
	private static final int REMINDER_RECORD = 4;
	private static final int REMINDER_RECORD_ID = 5;
	private static final int SHOPPING_RECORD = 6;
	private static final int SHOPPING_RECORD_ID = 7;
	/**
	 * All other codes are 7 or less, so a test such as match > H_RECORD_USER picks out exactly the
	 * health record codes 101..108 and 201..208; for example, user 3's list is 103 and one of user
	 * 3's records is 203.
	 */
	private static final int H_RECORD_USER = 100;
	private static final int H_RECORD_USER_ID = 200;

	/**
	 * Built once for the class; every public method reaches it only through matchOf.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String authority = EasyHealthContract.AUTHORITY;
		sUriMatcher.addURI(authority, EasyHealthContract.EasyHealthRecord.HEALTH_RECORD, H_RECORD);
		// No slash separates the table path from "user", so user 2's list path is HEALTH_RECORD
		// followed directly by "user2", and that user's row path appends "/" and a number.
		for (int user = 1; user <= NUM_SLOTS; user++) {
			sUriMatcher.addURI(authority, EasyHealthContract.EasyHealthRecord.HEALTH_RECORD + "user" + user, H_RECORD_USER + user);
			// "#" matches only a numeric segment, so restrict can pass the last segment on as a
			// row id.
			sUriMatcher.addURI(authority, EasyHealthContract.EasyHealthRecord.HEALTH_RECORD + "user" + user + "/#", H_RECORD_USER_ID + user);
		}
		sUriMatcher.addURI(authority, EasyHealthContract.EasyHealthUserRecord.HEALTH_USER, USER_RECORD);
		sUriMatcher.addURI(authority, EasyHealthContract.EasyHealthUserRecord.HEALTH_USER + "/#", USER_RECORD_ID);
		sUriMatcher.addURI(authority, EasyHealthContract.EasyHealthReminderRecord.HEALTH_REMINDER, REMINDER_RECORD);
		sUriMatcher.addURI(authority, EasyHealthContract.EasyHealthReminderRecord.HEALTH_REMINDER + "/#", REMINDER_RECORD_ID);
		sUriMatcher.addURI(authority, EasyHealthContract.EasyHealthShoppingRecord.HEALTH_SHOPPING, SHOPPING_RECORD);
		sUriMatcher.addURI(authority, EasyHealthContract.EasyHealthShoppingRecord.HEALTH_SHOPPING + "/#", SHOPPING_RECORD_ID);
	}

	/**
	 * onCreate runs only when the database file does not yet exist, so the slot rows are written
	 * once per file.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			if (D) Log.d(TAG, "Creating database " + DATABASE_NAME);
			// AUTOINCREMENT keeps SQLite from reusing the id of a deleted health record.
			db.execSQL("CREATE TABLE " + EasyHealthContract.EasyHealthRecord.TABLE_NAME + " ("
					+ EasyHealthContract.EasyHealthRecord._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "modelType INTEGER, measureType INTEGER, measureDataType INTEGER,"
					+ "created INTEGER, modified INTEGER, user INTEGER, userName TEXT,"
					+ "data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT)");
			// The slot tables have no AUTOINCREMENT, because createSlot sets each _id to its slot
			// number itself.
			db.execSQL("CREATE TABLE " + EasyHealthContract.EasyHealthUserRecord.TABLE_NAME + " ("
					+ EasyHealthContract.EasyHealthUserRecord._ID + " INTEGER PRIMARY KEY,"
					+ "user INTEGER, name TEXT, age INTEGER, weight REAL, height REAL, sex TEXT,"
					+ "password TEXT, birthdate INTEGER, created INTEGER, modified INTEGER, deleteFlag INTEGER)");
			db.execSQL("CREATE TABLE " + EasyHealthContract.EasyHealthReminderRecord.TABLE_NAME + " ("
					+ EasyHealthContract.EasyHealthReminderRecord._ID + " INTEGER PRIMARY KEY,"
					+ "reminder INTEGER, name TEXT, category INTEGER, type INTEGER, token INTEGER,"
					+ "shoppingId TEXT, time INTEGER, onOffFlag INTEGER, created INTEGER, modified INTEGER, deleteFlag INTEGER)");
			db.execSQL("CREATE TABLE " + EasyHealthContract.EasyHealthShoppingRecord.TABLE_NAME + " ("
					+ EasyHealthContract.EasyHealthShoppingRecord._ID + " INTEGER PRIMARY KEY,"
					+ "shopping INTEGER, name TEXT, location TEXT, phoneNumber TEXT, website TEXT,"
					+ "created INTEGER, modified INTEGER, deleteFlag INTEGER)");
			// Every slot exists from the start, free until a screen fills it.
			for (int slot = 1; slot <= NUM_SLOTS; slot++) {
				createSlot(db, EasyHealthContract.EasyHealthUserRecord.TABLE_NAME, "user", slot);
				createSlot(db, EasyHealthContract.EasyHealthReminderRecord.TABLE_NAME, "reminder", slot);
				createSlot(db, EasyHealthContract.EasyHealthShoppingRecord.TABLE_NAME, "shopping", slot);
			}
		}

		/**
		 * Writes one free row whose _id and slot column both equal slot; for example, slot 3 of
		 * the reminder table gets _id 3, reminder 3 and deleteFlag 1, and its other columns stay
		 * NULL.
		 */
		private void createSlot(SQLiteDatabase db, String table, String slotColumn, int slot) {
			ContentValues values = new ContentValues();
			values.put("_id", slot);
			values.put(slotColumn, slot);
			values.put("deleteFlag", 1);
			db.insert(table, null, values);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/**
	 * Static so that the static closeDatabase and openDatabase reach the helper that query,
	 * insert, update and delete use; it is null until onCreate runs.
	 */
	private static DatabaseHelper mOpenHelper;

	/**
	 * EasyHealthDBBkup closes the database before it copies the database file and opens it again
	 * after.
	 */
	static void closeDatabase() {
		// After close, the next getReadableDatabase or getWritableDatabase call opens the file
		// again.
		mOpenHelper.close();
	}

	static void openDatabase() {
		// Reopens the file, running DatabaseHelper.onCreate if the file is absent.
		mOpenHelper.getWritableDatabase();
	}

	@Override
	public boolean onCreate() {
		// Only the helper is built here; the file is opened on the first database request.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	/** The table that a matched URI code reads and writes. */
	private static String tableOf(int match) {
		// match > H_RECORD_USER covers both the per-user list codes and the per-user row codes.
		if (match == H_RECORD || match > H_RECORD_USER) {
			return EasyHealthContract.EasyHealthRecord.TABLE_NAME;
		} else if (match == USER_RECORD || match == USER_RECORD_ID) {
			return EasyHealthContract.EasyHealthUserRecord.TABLE_NAME;
		} else if (match == REMINDER_RECORD || match == REMINDER_RECORD_ID) {
			return EasyHealthContract.EasyHealthReminderRecord.TABLE_NAME;
		} else if (match == SHOPPING_RECORD || match == SHOPPING_RECORD_ID) {
			return EasyHealthContract.EasyHealthShoppingRecord.TABLE_NAME;
		}
		throw new IllegalArgumentException("Unknown URI code " + match);
	}

	private static int matchOf(Uri uri) {
		// UriMatcher returns NO_MATCH for a path it does not know; throwing here makes every
		// public method stop before it touches the database.
		int match = sUriMatcher.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return match;
	}

	/**
	 * Joins the URI's own restriction (one user's records, one row) to the caller's selection,
	 * with its values as arguments ahead of the caller's.
	 */
	private static String[] restrict(Uri uri, int match, String selection, String[] selectionArgs, StringBuilder where) {
		// Example: a URI for user 3, row 15 gives code 203, where "user = ? AND _id = ?" and
		// arguments {"3","15"}. With a caller selection "created > ?" and {"1000"}, the result is
		// "user = ? AND _id = ? AND (created > ?)" with {"3","15","1000"}. The URI's arguments
		// must come first because their placeholders come first.
		String[] uriArgs;
		if (match > H_RECORD_USER_ID) {
			where.append("user = ? AND _id = ?");
			// The last segment is the numeric "#" part that the matcher required.
			uriArgs = new String[] { String.valueOf(match - H_RECORD_USER_ID), uri.getLastPathSegment() };
		} else if (match > H_RECORD_USER) {
			where.append("user = ?");
			uriArgs = new String[] { String.valueOf(match - H_RECORD_USER) };
		} else if (match == USER_RECORD_ID || match == REMINDER_RECORD_ID || match == SHOPPING_RECORD_ID) {
			where.append("_id = ?");
			uriArgs = new String[] { uri.getLastPathSegment() };
		} else {
			uriArgs = new String[0];
		}
		// The parentheses keep an OR in the caller's selection from widening the URI's own
		// restriction; when the URI adds nothing, the selection is used bare.
		if (!TextUtils.isEmpty(selection)) {
			where.append(where.length() > 0 ? " AND (" + selection + ")" : selection);
		}
		// A null argument array counts as none, and the result then holds only the URI's
		// arguments, possibly none.
		int numSelectionArgs = (selectionArgs == null) ? 0 : selectionArgs.length;
		String[] args = new String[uriArgs.length + numSelectionArgs];
		System.arraycopy(uriArgs, 0, args, 0, uriArgs.length);
		if (numSelectionArgs > 0) {
			System.arraycopy(selectionArgs, 0, args, uriArgs.length, numSelectionArgs);
		}
		return args;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = matchOf(uri);
		StringBuilder where = new StringBuilder();
		String[] args = restrict(uri, match, selection, selectionArgs, where);
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		// A null where returns every row of the table, and for slot tables that includes free
		// slots, so readers must check deleteFlag.
		return db.query(tableOf(match), projection, where.length() > 0 ? where.toString() : null, args, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		int match = matchOf(uri);
		// Per-user list codes (101..108) are directory types, and per-user row codes (201..208)
		// are item types.
		if (match == H_RECORD || (match > H_RECORD_USER && match < H_RECORD_USER_ID)) {
			return EasyHealthContract.EasyHealthRecord.CONTENT_TYPE;
		} else if (match > H_RECORD_USER_ID) {
			return EasyHealthContract.EasyHealthRecord.CONTENT_ITEM_TYPE;
		} else if (match == USER_RECORD) {
			return EasyHealthContract.EasyHealthUserRecord.CONTENT_TYPE;
		} else if (match == USER_RECORD_ID) {
			return EasyHealthContract.EasyHealthUserRecord.CONTENT_ITEM_TYPE;
		} else if (match == REMINDER_RECORD) {
			return EasyHealthContract.EasyHealthReminderRecord.CONTENT_TYPE;
		} else if (match == REMINDER_RECORD_ID) {
			return EasyHealthContract.EasyHealthReminderRecord.CONTENT_ITEM_TYPE;
		} else if (match == SHOPPING_RECORD) {
			return EasyHealthContract.EasyHealthShoppingRecord.CONTENT_TYPE;
		}
		// SHOPPING_RECORD_ID is the only code left, because matchOf has already rejected anything
		// unregistered.
		return EasyHealthContract.EasyHealthShoppingRecord.CONTENT_ITEM_TYPE;
	}

	/**
	 * Only a user's health record URI takes inserts: the row is stored for that user, and the
	 * answer is that URI with the new row id appended.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		int match = matchOf(uri);
		// Accepts only 101..108, so the plain H_RECORD code and all row codes are rejected.
		if (match <= H_RECORD_USER || match >= H_RECORD_USER_ID) {
			throw new IllegalArgumentException("Insert not supported on " + uri);
		}
		// The copy is written to, so the caller's values stay as they were; the user taken from
		// the URI then replaces any user the caller supplied.
		ContentValues values = new ContentValues(initialValues);
		// For example, a URI for user 4 gives code 104, so user is stored as 4.
		values.put(EasyHealthContract.EasyHealthRecord.COLUMN_NAME_USER, match - H_RECORD_USER);
		// SQLiteDatabase.insert returns -1 when the row cannot be written, and that value is
		// appended to the URI as it stands.
		long rowId = mOpenHelper.getWritableDatabase().insert(EasyHealthContract.EasyHealthRecord.TABLE_NAME, null, values);
		if (D) Log.d(TAG, "insert " + uri + " row " + rowId);
		// For example, row 57 for user 4 comes back as that user's URI with "/57" added, which
		// matches code 204.
		return ContentUris.withAppendedId(uri, rowId);
	}

	/**
	 * Health records are removed; a user, reminder or shopping slot is only freed again, by
	 * setting its deleteFlag to 1.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = matchOf(uri);
		StringBuilder where = new StringBuilder();
		String[] args = restrict(uri, match, selection, selectionArgs, where);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		String table = tableOf(match);
		// The choice of removing rows or freeing slots follows the table, not the URI form.
		if (table.equals(EasyHealthContract.EasyHealthRecord.TABLE_NAME)) {
			// With no URI restriction and no selection, this removes every health record.
			return db.delete(table, where.length() > 0 ? where.toString() : null, args);
		}
		// Only deleteFlag changes, so a freed slot keeps its old values until it is reused; the
		// count returned is the number of rows freed.
		ContentValues freed = new ContentValues();
		freed.put("deleteFlag", 1);
		return db.update(table, freed, where.length() > 0 ? where.toString() : null, args);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = matchOf(uri);
		StringBuilder where = new StringBuilder();
		String[] args = restrict(uri, match, selection, selectionArgs, where);
		// Writes the values as given, so a slot changes between free and active only when the
		// values include deleteFlag.
		return mOpenHelper.getWritableDatabase().update(tableOf(match), values, where.length() > 0 ? where.toString() : null, args);
	}
}
