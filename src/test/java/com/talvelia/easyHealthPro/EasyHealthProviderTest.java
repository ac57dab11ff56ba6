/*
 * Exercises the health content provider through the application's ContentResolver under
 * Robolectric. insert() adds a measurement row under a per-user URI, and query() returns a row
 * count plus one column of the first row. The first test checks that rows stay with the user whose
 * URI they were inserted under. The second checks that the user, reminder and shopping tables each
 * hold eight slots with deleteFlag 1, which update fills and delete frees again without removing
 * the row.
 */
package com.talvelia.easyHealthPro;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EasyHealthProviderTest {

	ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * Stores measureType 1 and the given data1 text; the tests expect the returned Uri to be the
	 * user URI with the new row id appended.
	 */
	Uri insert(Uri userUri, String data1) {
		ContentValues values = new ContentValues();
		values.put("measureType", 1);
		values.put("data1", data1);
		return resolver.insert(userUri, values);
	}

	/** Row count of a query, and the given column of its first row (or null). */
	String[] query(Uri uri, String column) {
		// Sorting by _id makes "first row" the lowest id, so element [1] is predictable when a
		// query returns several rows.
		Cursor cursor = resolver.query(uri, null, null, null, "_id");
		// The count is turned into text so both parts fit one String array; on an empty cursor
		// moveToFirst is false and element [1] is null.
		String[] answer = { "" + cursor.getCount(), cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(column)) : null };
		cursor.close();
		return answer;
	}

	@Test
	public void healthRecordsStayWithTheirUserAndInsertAnswersTheRowUri() {
		Uri user1 = EasyHealthContract.EasyHealthRecord.CONTENT_URI_USER1;
		Uri user2 = EasyHealthContract.EasyHealthRecord.CONTENT_URI_USER2;
		Uri first = insert(user1, "100");
		Uri second = insert(user2, "200");
		// The helper reads the new row's id as path segment 1.
		assertEquals(Uri.withAppendedPath(user1, first.getPathSegments().get(1)), first);
		assertEquals(Uri.withAppendedPath(user2, second.getPathSegments().get(1)), second);
		assertEquals("100", query(first, "data1")[1]);
		// The row inserted through CONTENT_URI_USER2 reads back user 2 in its user column, as
		// text.
		assertEquals("2", query(second, "user")[1]);

		assertEquals("1", query(user1, "data1")[0]);
		assertEquals("100", query(user1, "data1")[1]);
		// Addressing user2's row id through user1's URI finds no row and deletes none, so the user
		// scope also applies to single-row URIs.
		assertEquals("0", query(Uri.withAppendedPath(user1, second.getLastPathSegment()), "data1")[0]);
		assertEquals(0, resolver.delete(Uri.withAppendedPath(user1, second.getLastPathSegment()), null, null));
		assertEquals(1, resolver.delete(user1, null, null));
		assertEquals("0", query(user1, "data1")[0]);
		// The unscoped CONTENT_URI still sees user2's row after user1's rows are gone.
		assertEquals("200", query(EasyHealthContract.EasyHealthRecord.CONTENT_URI, "data1")[1]);
	}

	@Test
	public void slotsExistFreeAndDeleteOnlyFreesThem() {
		Uri[] tables = { EasyHealthContract.EasyHealthUserRecord.CONTENT_URI,
				EasyHealthContract.EasyHealthReminderRecord.CONTENT_URI,
				EasyHealthContract.EasyHealthShoppingRecord.CONTENT_URI };
		for (Uri table : tables) {
			// Before any change, each table has eight rows marked free with deleteFlag 1.
			Cursor cursor = resolver.query(table, null, "deleteFlag = 1", null, null);
			assertEquals(8, cursor.getCount());
			cursor.close();
			Uri slot = Uri.withAppendedPath(table, "3");
			ContentValues values = new ContentValues();
			values.put("name", "Slot three");
			values.put("deleteFlag", 0);
			assertEquals(1, resolver.update(slot, values, null, null));
			assertEquals("0", query(slot, "deleteFlag")[1]);
			assertEquals(1, resolver.delete(slot, null, null));
			// Delete only sets deleteFlag back to 1: the name stays and the table still holds
			// eight rows.
			assertEquals("1", query(slot, "deleteFlag")[1]);
			assertEquals("Slot three", query(slot, "name")[1]);
			assertEquals("8", query(table, "name")[0]);
		}
	}
}
