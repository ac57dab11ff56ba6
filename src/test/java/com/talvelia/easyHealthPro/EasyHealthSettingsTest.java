/*
 * Checks the settings side of the app under Robolectric: the settings popup's choices, the user
 * menu's create, set-default, edit and delete flow, unit choices and how other screens show them,
 * and the eight-slot user limit. Before an activity is built, preferences are seeded through
 * EasyHealthCommonUtils. When a test needs existing users, rows are written directly through the
 * ContentResolver. Screens fill in from the database after setup, so settle() pumps the main
 * looper until a condition holds, and assertions after a load or a save wait through it first.
 */
package com.talvelia.easyHealthPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EasyHealthSettingsTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Preferences are written before setup() so the main menu starts with them in place. num_user
	 * affects the add-result tile, which opens EasyHealthUserMenu once no user is left, as the
	 * user test shows at its end.
	 */
	private EasyHealthMainMenu mainMenu(int numUser) {
		EasyHealthCommonUtils.shPreferenceSetData(app, "one_time_tutorial_shown", true);
		EasyHealthCommonUtils.shPreferenceSetData(app, "auto_sync_selected", false);
		EasyHealthCommonUtils.shPreferenceSetData(app, "num_user", numUser);
		return Robolectric.buildActivity(EasyHealthMainMenu.class).setup().get();
	}

	private static String nextStarted(Activity activity) {
		// getNextStartedActivity removes the intent it returns, so successive calls yield the
		// started activities in order.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void settingsTileOpensTheScreenOfEachPopupOption() {
		EasyHealthMainMenu menu = mainMenu(1);
		ShadowActivity shadowMenu = shadowOf(menu);
		int[] options = {R.id.popup5menuoption1, R.id.popup5menuoption2, R.id.popup5menuoption3,
				R.id.popup5menuoption4, R.id.popup5menuoption5, 0};
		Class<?>[] screens = {EasyHealthUserMenu.class, EasyHealthUnit.class, EasyHealthShoppingMenu.class,
				EasyHealthDBBkupPopUp.class, EasyHealthAutoSyncSetting.class};
		for (int i = 0; i < options.length; i++) {
			// Each round reopens the popup from the main menu, because every choice builds a fresh
			// popup activity from the intent the tile started.
			menu.findViewById(R.id.setting).performClick();
			Intent popupIntent = shadowMenu.getNextStartedActivity();
			assertEquals(EasyHealthSettingPopUp.class.getName(), popupIntent.getComponent().getClassName());
			EasyHealthSettingPopUp popup = Robolectric.buildActivity(EasyHealthSettingPopUp.class, popupIntent).setup().get();
			if (options[i] == 0) {
				// Back leaves without a choice
				popup.onBackPressed();
				assertEquals(Activity.RESULT_CANCELED, shadowOf(popup).getResultCode());
				break;
			}
			popup.findViewById(options[i]).performClick();
			// Robolectric does not return results between activities by itself, so the popup's
			// result code and intent are handed to the menu, which then starts the chosen screen.
			shadowMenu.receiveResult(popupIntent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
			assertEquals(screens[i].getName(), nextStarted(menu));
		}
	}

	/** Runs the main looper until the database has answered and done holds. */
	private static void settle(BooleanSupplier done) throws InterruptedException {
		// At most 300 rounds with a 10 ms pause each, so about three seconds before the final
		// assert fails.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	private EasyHealthUserMenu userMenu() throws InterruptedException {
		EasyHealthUserMenu menu = Robolectric.buildActivity(EasyHealthUserMenu.class).setup().get();
		// Once the users are read, there is an active user or a free slot.
		settle(() -> menu.freeUserRecord != null || !menu.userRecordList.isEmpty());
		return menu;
	}

	private static String users(EasyHealthUserMenu menu) {
		// Joins the string forms of the adapter items with commas, so an empty list gives "" and
		// the default user shows its " (default)" suffix.
		Adapter adapter = ((ListView) menu.findViewById(R.id.userlist)).getAdapter();
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.append(i > 0 ? "," : "").append(adapter.getItem(i));
		}
		return names.toString();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static void pick(EasyHealthUserMenu menu, int position) {
		ListView list = (ListView) menu.findViewById(R.id.userlist);
		// Clicks the row at that position with a null view; the tests then read or change the
		// picked user in the form.
		list.performItemClick(null, position, position);
	}

	/**
	 * Claims a user slot directly in the provider with deleteFlag 0, a name and male sex, without
	 * going through the user menu.
	 */
	private void fillUserSlot(int id, String name) {
		ContentValues values = new ContentValues();
		values.put("deleteFlag", 0);
		values.put("name", name);
		values.put("sex", EasyHealthContract.SEX_MALE);
		app.getContentResolver().update(ContentUris.withAppendedId(EasyHealthContract.EasyHealthUserRecord.CONTENT_URI, id), values, null, null);
	}

	private float userColumn(int id, String column) {
		try (Cursor c = app.getContentResolver().query(ContentUris.withAppendedId(
				EasyHealthContract.EasyHealthUserRecord.CONTENT_URI, id), null, null, null, null)) {
			c.moveToFirst();
			// Reads the column as a float, so an age stored as 40 compares as 40f.
			return c.getFloat(c.getColumnIndex(column));
		}
	}

	@Test
	public void userIsMadeSetDefaultListedEditedAndDeletedWithItsRecords() throws Exception {
		EasyHealthMainMenu main = mainMenu(0);
		EasyHealthUserMenu menu = userMenu();
		// Saving with an empty name is refused with a toast.
		menu.findViewById(R.id.usersave).performClick();
		assertEquals("User name can not be empty", ShadowToast.getTextOfLatestToast());

		type(menu, R.id.username, "Ann");
		((RadioButton) menu.findViewById(R.id.userfemale)).setChecked(true);
		type(menu, R.id.userage, "40");
		menu.findViewById(R.id.usersave).performClick();
		// The list shows names only; num_user then counts this one user.
		settle(() -> users(menu).equals("Ann"));
		assertEquals(1, EasyHealthCommonUtils.shPreferenceGetData(app, "num_user", 0));

		pick(menu, 0);
		menu.findViewById(R.id.userdefault).performClick();
		// default_user holds the slot id as text, here slot 1; "-1" means no default.
		assertEquals("1", EasyHealthCommonUtils.shPreferenceGetData(app, "default_user", "-1"));
		assertEquals("Ann (default)", users(menu));

		// The main menu's tile now opens the add result screen, which offers the user.
		main.findViewById(R.id.addresult).performClick();
		Intent addIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(EasyHealthAddResult.class.getName(), addIntent.getComponent().getClassName());
		EasyHealthAddResult add = Robolectric.buildActivity(EasyHealthAddResult.class, addIntent).setup().get();
		Spinner userSpinner = (Spinner) add.findViewById(R.id.userspinner);
		settle(() -> userSpinner.getAdapter() != null);
		// With a default user set, the add-result screen preselects that user in its spinner.
		assertEquals("Ann", userSpinner.getSelectedItem());

		pick(menu, 0);
		type(menu, R.id.username, "Anna");
		menu.findViewById(R.id.usersave).performClick();
		settle(() -> users(menu).equals("Anna (default)"));
		// Renaming keeps the other fields: the age typed earlier is still 40.
		assertEquals(40f, userColumn(1, "age"), 0);

		ContentValues record = new ContentValues();
		record.put("measureType", 1);
		record.put("data1", "120.0");
		// A measurement stored under user 1, so the delete can be shown to remove that user's
		// records too.
		app.getContentResolver().insert(EasyHealthContract.EasyHealthRecord.CONTENT_URI_USER1, record);
		pick(menu, 0);
		menu.findViewById(R.id.userdelete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(() -> users(menu).isEmpty());
		assertEquals(0, EasyHealthCommonUtils.shPreferenceGetData(app, "num_user", -1));
		// Deleting the default user resets default_user to "-1" and num_user to zero.
		assertEquals("-1", EasyHealthCommonUtils.shPreferenceGetData(app, "default_user", ""));
		try (Cursor c = app.getContentResolver().query(EasyHealthContract.EasyHealthRecord.CONTENT_URI_USER1, null, null, null, null)) {
			assertEquals(0, c.getCount());
		}
		main.findViewById(R.id.addresult).performClick();
		// With no users, the add-result tile sends the user to the user menu instead.
		assertEquals(EasyHealthUserMenu.class.getName(), nextStarted(main));
	}

	@Test
	public void unitChoiceChangesTheUnitAddResultOffersAndTheDataScreensShow() throws Exception {
		fillUserSlot(1, "Ann");
		EasyHealthUnit unit = Robolectric.buildActivity(EasyHealthUnit.class).setup().get();
		// Picks mmol/L, lbs, kPa and inch; the screens opened afterwards read these choices.
		for (int id : new int[] {R.id.unitmmoll, R.id.unitlbs, R.id.unitkpa, R.id.unitinch}) {
			unit.findViewById(id).performClick();
		}
		Intent addIntent = new Intent(app, EasyHealthAddResult.class).putExtra("isEdit", false);
		EasyHealthAddResult add = Robolectric.buildActivity(EasyHealthAddResult.class, addIntent).setup().get();
		Spinner unitSpinner = (Spinner) add.findViewById(R.id.dataspinner1);
		// The spinner fills after the data has loaded, so the wait needs both an adapter and at
		// least one item.
		settle(() -> unitSpinner.getAdapter() != null && unitSpinner.getAdapter().getCount() > 0);
		assertEquals("mmol/L", unitSpinner.getSelectedItem());
		((Spinner) add.findViewById(R.id.modespinner)).setSelection(1);
		// The second mode switches the first data field's unit to kPa, the pressure unit chosen
		// above.
		settle(() -> "kPa".equals(unitSpinner.getSelectedItem()));
		assertEquals("lbs", add.setUnitText(6, false, false));
		assertEquals("\u00b5mol/L", add.setUnitText(4, false, false));

		EasyHealthUserMenu menu = userMenu();
		// The user menu's height unit label follows the inch choice.
		assertEquals("inch", ((TextView) menu.findViewById(R.id.userheightunit)).getText().toString());
		// A new unit screen shows all four choices checked, so they persist past the activity that
		// made them.
		EasyHealthUnit shown = Robolectric.buildActivity(EasyHealthUnit.class).setup().get();
		for (int id : new int[] {R.id.unitmmoll, R.id.unitlbs, R.id.unitkpa, R.id.unitinch}) {
			assertTrue(((RadioButton) shown.findViewById(id)).isChecked());
		}
	}

	@Test
	@Config(qualifiers = "de-rDE") // a comma as decimal separator
	public void weightAndHeightAreStoredInKgAndCmWhateverUnitTheyAreTypedIn() throws Exception {
		// Pounds and inches, in a German locale that uses a comma as decimal separator.
		EasyHealthCommonUtils.shPreferenceSetData(app, "kg_selected", false);
		EasyHealthCommonUtils.shPreferenceSetData(app, "inch_selected", true);
		EasyHealthUserMenu menu = userMenu();
		type(menu, R.id.username, "Bob");
		type(menu, R.id.userweight, "132.28");
		type(menu, R.id.userheight, "65");
		menu.findViewById(R.id.usersave).performClick();
		settle(() -> users(menu).equals("Bob"));
		// 132.28 lb is stored as about 60 kg, and 65 in as 165.1 cm (65 × 2.54), each within 0.01.
		assertEquals(60.0f, userColumn(1, "weight"), 0.01f);
		assertEquals(165.1f, userColumn(1, "height"), 0.01f);
		pick(menu, 0);
		// Reopened in the same units, the stored values convert back to the typed text, written
		// with a dot despite the locale.
		assertEquals("132.28", ((EditText) menu.findViewById(R.id.userweight)).getText().toString());
		assertEquals("65", ((EditText) menu.findViewById(R.id.userheight)).getText().toString());

		EasyHealthCommonUtils.shPreferenceSetData(app, "kg_selected", true);
		EasyHealthCommonUtils.shPreferenceSetData(app, "inch_selected", false);
		EasyHealthUserMenu metric = userMenu();
		pick(metric, 0);
		// In metric units the stored values are shown as they are, with no trailing ".0" for 60.
		assertEquals("60", ((EditText) metric.findViewById(R.id.userweight)).getText().toString());
		assertEquals("165.1", ((EditText) metric.findViewById(R.id.userheight)).getText().toString());
	}

	@Test
	public void aNinthUserIsRefusedWithNoFreeSlot() throws Exception {
		// Filling all eight slots leaves no free one for the menu to offer.
		for (int id = 1; id <= 8; id++) {
			fillUserSlot(id, "User" + id);
		}
		EasyHealthUserMenu menu = userMenu();
		// After loading, the user menu's count of eight filled slots is in num_user, though the
		// main menu was never opened.
		assertEquals(8, EasyHealthCommonUtils.shPreferenceGetData(app, "num_user", 0));
		type(menu, R.id.username, "Zed");
		menu.findViewById(R.id.usersave).performClick();
		assertEquals("No free user slot: delete a user to add a new one", ShadowToast.getTextOfLatestToast());
	}
}
