/*
 * Robolectric tests of the database backup and restore screen, driven from the main menu's
 * settings tile. The setup gives two users a reading each, through the content provider and the
 * helpers of EasyHealthAddResultTest. Each run passes through two popups before EasyHealthDBBkup
 * starts. choose builds each popup, taps an option and passes the popup's own result back to the
 * menu. The first test backs up, deletes data, restores and checks that the data is back. The
 * second checks that a restore with no backup changes nothing.
 */
package com.talvelia.easyHealthPro;

import static com.talvelia.easyHealthPro.EasyHealthAddResultTest.context;
import static com.talvelia.easyHealthPro.EasyHealthAddResultTest.fillUser;
import static com.talvelia.easyHealthPro.EasyHealthAddResultTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Spinner;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EasyHealthDBBkupTest {

	ContentResolver resolver = context().getContentResolver();
	Uri user1 = EasyHealthContract.EasyHealthRecord.CONTENT_URI_USER1;
	Uri user2 = EasyHealthContract.EasyHealthRecord.CONTENT_URI_USER2;
	Uri users = EasyHealthContract.EasyHealthUserRecord.CONTENT_URI;
	/**
	 * The row Uri of Ann's reading, kept so the restore test can delete exactly that row.
	 */
	Uri annReading;

	/**
	 * Inserts a reading of measure type 1, data type 0 and model 1 with the given value text, and
	 * returns the new row's Uri.
	 */
	Uri reading(Uri userUri, String userName, String data1) {
		ContentValues values = new ContentValues();
		values.put("userName", userName);
		values.put("measureType", 1);
		values.put("measureDataType", 0);
		values.put("modelType", 1);
		values.put("data1", data1);
		values.put("data2", "0.0");
		values.put("data3", "0.0");
		values.put("data4", "0.0");
		values.put("created", System.currentTimeMillis());
		values.put("modified", System.currentTimeMillis());
		return resolver.insert(userUri, values);
	}

	/** Active users, or a user's readings. */
	int count(Uri uri) {
		// The users table is counted only where deleteFlag is 0, and the reading tables
		// unfiltered. The == check holds because callers pass this same users field.
		Cursor cursor = resolver.query(uri, null, uri == users ? "deleteFlag = 0" : null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/** Two users, each with a reading. */
	@Before
	public void twoUsersWithReadings() {
		fillUser(1, "Ann");
		fillUser(2, "Bob");
		annReading = reading(user1, "Ann", "110.0");
		reading(user2, "Bob", "130.0");
		EasyHealthCommonUtils.shPreferenceSetData(context(), "num_user", 2);
		EasyHealthCommonUtils.shPreferenceSetData(context(), "one_time_tutorial_shown", true);
		// Auto sync is off, so the menu starts no sync screen on creation. The settings popup is
		// then the next activity started for a result.
		EasyHealthCommonUtils.shPreferenceSetData(context(), "auto_sync_selected", false);
	}

	/** Main menu's settings tile, its backup option, the popup's choice, then EasyHealthDBBkup until it closes. */
	void bkupFromMainMenu(int popupOption) {
		EasyHealthMainMenu menu = Robolectric.buildActivity(EasyHealthMainMenu.class).setup().get();
		menu.findViewById(R.id.setting).performClick();
		// The settings popup's option 4 leads to the backup popup, and the second choose picks
		// backup or restore on it.
		choose(shadowOf(menu), EasyHealthSettingPopUp.class, R.id.popup5menuoption4);
		choose(shadowOf(menu), EasyHealthDBBkupPopUp.class, popupOption);
		// After the second popup's answer, the menu starts the backup screen. The screen is built
		// from that intent.
		EasyHealthDBBkup screen = Robolectric.buildActivity(EasyHealthDBBkup.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		// The screen closes on its own once its work ends. waitFor polls until it has finished.
		waitFor(screen::isFinishing);
		assertTrue(screen.isFinishing());
	}

	/** Taps an option of the popup the menu started for a result and hands its answer back. */
	void choose(ShadowActivity shadowMenu, Class<? extends Activity> popupClass, int option) {
		Intent popupIntent = shadowMenu.getNextStartedActivityForResult().intent;
		assertEquals(popupClass.getName(), popupIntent.getComponent().getClassName());
		Activity popup = Robolectric.buildActivity(popupClass, popupIntent).setup().get();
		popup.findViewById(option).performClick();
		// The popup's own result code and intent are returned, so the menu sees exactly what the
		// tapped option set.
		shadowMenu.receiveResult(popupIntent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
	}

	@Test
	public void restoreBringsBackTheDeletedUserAndReading() {
		// Option 1 of the backup popup backs up, as the toast confirms.
		bkupFromMainMenu(R.id.popup2menuoption1);
		assertEquals("DB backup done", ShadowToast.getTextOfLatestToast());

		// User 2 and Ann's reading are removed after the backup, and num_user is lowered to match,
		// so the restore has something to bring back.
		resolver.delete(Uri.withAppendedPath(users, "2"), null, null);
		resolver.delete(annReading, null, null);
		EasyHealthCommonUtils.shPreferenceSetData(context(), "num_user", 1);
		assertEquals(1, count(users));
		assertEquals(0, count(user1));

		bkupFromMainMenu(R.id.popup2menuoption2);
		assertEquals("DB restore done", ShadowToast.getTextOfLatestToast());
		// Restore rewrites the counters: 2 users, and 0 reminders and shopping items. A default of
		// -1 would show that a key was missing.
		assertEquals(2, EasyHealthCommonUtils.shPreferenceGetData(context(), "num_user", 0));
		assertEquals(0, EasyHealthCommonUtils.shPreferenceGetData(context(), "num_reminder", -1));
		assertEquals(0, EasyHealthCommonUtils.shPreferenceGetData(context(), "num_shopping", -1));
		assertEquals(1, count(user1));
		assertEquals(1, count(user2));
		// The Add Result screen's user spinner lists both restored users, with Bob second.
		Spinner users = (Spinner) EasyHealthAddResultTest.openAddResult().findViewById(R.id.userspinner);
		assertEquals(2, users.getCount());
		assertEquals("Bob", users.getItemAtPosition(1));
		// The data list again shows Ann's restored reading.
		assertEquals(List.of("110.0|---"), EasyHealthDataListTest.rows(EasyHealthDataListTest.open(R.id.datalist)));
	}

	@Test
	public void restoreWithoutBackupChangesNothingAndNoOptionJustCloses() {
		// User 2 is removed with no backup taken, so the restore below finds nothing.
		resolver.delete(Uri.withAppendedPath(users, "2"), null, null);
		bkupFromMainMenu(R.id.popup2menuoption2);
		assertEquals("No DB backup found", ShadowToast.getTextOfLatestToast());
		// num_user stays 2 and the counts stay as they were, so the failed restore wrote nothing.
		assertEquals(2, EasyHealthCommonUtils.shPreferenceGetData(context(), "num_user", 0));
		assertEquals(1, count(users));
		assertEquals(1, count(user1));

		// Started without a popup choice, the screen finishes straight away.
		assertTrue(Robolectric.buildActivity(EasyHealthDBBkup.class).setup().get().isFinishing());
	}
}
