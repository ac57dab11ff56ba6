/*
 * Drives EasyHealthAddResult through Robolectric against the real content provider. twoUsers seeds
 * users and preferences, and openAddResult reaches the screen through the main menu tile. enter
 * sets the spinners and fields and taps save, and waitFor idles the main looper while the database
 * works off it. One test checks the converted values stored for the default user; the other checks
 * each refusal toast and that no row is written.
 */
package com.talvelia.easyHealthPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;



import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EasyHealthAddResultTest {

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Fills user slot id through the provider, as the user menu would. */
	static void fillUser(int id, String name) {
		// Writes through update on the slot's URI, since user slots are fixed; deleteFlag 0 makes
		// the slot an active user.
		ContentValues user = new ContentValues();
		user.put("user", id);
		user.put("name", name);
		user.put("sex", "male");
		user.put("deleteFlag", 0);
		context().getContentResolver().update(
				Uri.withAppendedPath(EasyHealthContract.EasyHealthUserRecord.CONTENT_URI, "" + id), user, null, null);
	}

	/** Idles the main looper until the condition holds (the database answers on a worker thread). */
	static void waitFor(java.util.function.BooleanSupplier condition) {
		// Gives up silently after 300 rounds of about 10 ms each, roughly 3 seconds, leaving the
		// caller's next assertion to fail.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(10); } catch (InterruptedException e) { }
		}
		// One more idle runs any callback posted by the last round.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the add-result screen from the main menu's tile, once its user query has answered. */
	static EasyHealthAddResult openAddResult() {
		EasyHealthMainMenu menu = Robolectric.buildActivity(EasyHealthMainMenu.class).setup().get();
		// Discards whatever the menu started during setup, so the next call returns the activity
		// launched by the tile.
		shadowOf(menu).getNextStartedActivity();
		menu.findViewById(R.id.addresult).performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(EasyHealthAddResult.class.getName(), intent.getComponent().getClassName());
		EasyHealthAddResult screen = Robolectric.buildActivity(EasyHealthAddResult.class, intent).setup().get();
		waitFor(() -> screen.userListSelectedItemPos >= 0);
		return screen;
	}

	/** Slot 1 free, slots 2 and 3 filled, slot 3 the default user. */
	static void twoUsers() {
		// Leaving slot 1 empty and making slot 3 the default shows that the screen picks the
		// default user, not the first user listed.
		fillUser(2, "Ann");
		fillUser(3, "Cara");
		EasyHealthCommonUtils.shPreferenceSetData(context(), "num_user", 2);
		EasyHealthCommonUtils.shPreferenceSetData(context(), "default_user", "3");
		EasyHealthCommonUtils.shPreferenceSetData(context(), "one_time_tutorial_shown", true);
		EasyHealthCommonUtils.shPreferenceSetData(context(), "auto_sync_selected", false);
	}

	/** Picks type and unit spinner positions, types the values and taps save. */
	static void enter(EasyHealthAddResult screen, int type, int unit, String data1, String data2) {
		((Spinner) screen.findViewById(R.id.modespinner)).setSelection(type);
		// Lets the type change settle before the unit spinners are set, so the chosen unit
		// positions are not overwritten afterwards.
		shadowOf(Looper.getMainLooper()).idle();
		((Spinner) screen.findViewById(R.id.dataspinner1)).setSelection(unit);
		((Spinner) screen.findViewById(R.id.dataspinner2)).setSelection(unit);
		((EditText) screen.findViewById(R.id.editdatatext1)).setText(data1);
		((EditText) screen.findViewById(R.id.editdatatext2)).setText(data2);
		screen.findViewById(R.id.save).performClick();
	}

	@Test
	public void addResultStoresEachTypeInBaseUnitForTheDefaultUser() {
		twoUsers();
		// type position, unit position, typed values, stored values (mg/dL, mmHg, g/dL, µmol/L)
		Object[][] cases = {
				{ 0, 0, "120", "", 120f, 0f },       // glucose mg/dL
				{ 0, 1, "5.5", "", 99f, 0f },        // glucose mmol/L
				{ 1, 0, "16", "10.5", 120f, 78.75f },// BP kPa
				{ 2, 1, "5.2", "", 201.08f, 0f },    // cholesterol mmol/L
				{ 3, 0, "6", "", 357f, 0f },         // uric acid mg/dL
				{ 4, 1, "9", "", 14.49f, 0f },       // hemoglobin mmol/L
				{ 5, 1, "1.7", "", 150.52f, 0f },    // triglycerides mmol/L
		};
		for (Object[] c : cases) {
			EasyHealthAddResult screen = openAddResult();
			assertEquals("Cara", ((Spinner) screen.findViewById(R.id.userspinner)).getSelectedItem());
			enter(screen, (Integer) c[0], (Integer) c[1], (String) c[2], (String) c[3]);
			waitFor(screen::isFinishing);
			assertEquals("Health Record stored successfully", ShadowToast.getTextOfLatestToast());
			Cursor cursor = context().getContentResolver().query(
					EasyHealthContract.EasyHealthRecord.CONTENT_URI_USER3, null, null, null, "_id DESC");
			assertTrue(cursor.moveToFirst());
			assertEquals("Cara", cursor.getString(cursor.getColumnIndex("userName")));
			// Worked examples: 5.5 mmol/L glucose stored as 99 is 5.5 × 18, and 16 kPa stored as
			// 120 is 16 × 7.5. The 0.011 tolerance allows values such as 150.52 to differ in the
			// last hundredth.
			assertEquals((float) c[4], Float.parseFloat(cursor.getString(cursor.getColumnIndex("data1"))), 0.011f);
			assertEquals((float) c[5], Float.parseFloat(cursor.getString(cursor.getColumnIndex("data2"))), 0.011f);
			cursor.close();
		}
		Cursor all = context().getContentResolver().query(
				EasyHealthContract.EasyHealthRecord.CONTENT_URI, null, null, null, null);
		// The count across every user equals the number of cases, so each save wrote exactly one
		// row.
		assertEquals(cases.length, all.getCount());
		all.close();
	}

	@Test
	public void addResultRefusesEmptyOutOfRangeSecondDecimalAndFutureReadings() {
		twoUsers();
		// One screen serves every case, since a refused save leaves it open.
		EasyHealthAddResult screen = openAddResult();
		Object[][] cases = {
				{ 0, 0, "", "", "Result can not be empty" },
				{ 1, 1, "120", "", "SBP or DBP can not be empty" },
				{ 0, 0, "1000", "", "Invalid Reading: Allowed Range ( 1.0 - 999.0 mg/dL)" },
				{ 3, 1, "3000", "", "Invalid Reading: Allowed Range ( 59.5 - 2320.5 \u00b5mol/L )" },
				{ 4, 0, "50", "", "Invalid Reading: Allowed Range ( 1.0 - 49.0 g/dL )" },
				{ 0, 1, "5.55", "", "Can not enter the second or multiple decimal places" },
				{ 4, 0, ".", "", "Invalid Reading" },
		};
		for (Object[] c : cases) {
			enter(screen, (Integer) c[0], (Integer) c[1], (String) c[2], (String) c[3]);
			// Each case must produce its own message as the latest toast. 5.55 fails on its second
			// decimal, and a lone point cannot be read as a number.
			assertEquals(c[4], ShadowToast.getTextOfLatestToast());
		}
		// SBP in kPa does not move the DBP limits off mmHg.
		((Spinner) screen.findViewById(R.id.modespinner)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		((Spinner) screen.findViewById(R.id.dataspinner1)).setSelection(0);
		((EditText) screen.findViewById(R.id.editdatatext1)).setText("16");
		((EditText) screen.findViewById(R.id.editdatatext2)).setText("10");
		screen.findViewById(R.id.save).performClick();
		// SBP 16 passes, while DBP 10 falls below the 20 floor shown in the message.
		assertEquals("Invalid DBP Reading: Allowed Range ( 20.0 - 399.0 mmHg )", ShadowToast.getTextOfLatestToast());

		// Confirms tomorrow's date in the picker, so the next valid reading is refused only for
		// its date.
		screen.findViewById(R.id.edittextdate).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		enter(screen, 0, 0, "120", "");
		assertEquals("Result can not be added for a future date", ShadowToast.getTextOfLatestToast());
		// After idling, the screen must still be open and no row stored in any user's table after
		// all the refusals.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(screen.isFinishing());
		Cursor all = context().getContentResolver().query(
				EasyHealthContract.EasyHealthRecord.CONTENT_URI, null, null, null, null);
		assertEquals(0, all.getCount());
		all.close();
	}
}
