/*
 * Drives the shopping-place feature end to end under Robolectric. The settings popup's result on
 * the main menu opens the shopping menu, where a place is added, edited, shown with its call and
 * web links, and deleted, and the stored count is checked after each change. A second test checks
 * that the detail screen finishes when it gets no record id, or an id whose slot is free. Loading
 * runs off the main thread, so each assertion about loaded data first goes through waitFor.
 */
package com.talvelia.easyHealthPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EasyHealthShoppingTest {

	/**
	 * Polls up to 300 times, each time running the tasks due on the main looper and then sleeping
	 * 10 ms of real time so other threads can post their results; the final assertTrue fails the
	 * test if the condition still does not hold after that.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	/** A main menu that starts nothing by itself: tutorial seen, one user, auto sync off. */
	static Activity mainMenu() {
		// The preferences are written before the activity is built, so the menu finds them when it
		// starts.
		android.content.Context c = org.robolectric.RuntimeEnvironment.getApplication();
		EasyHealthCommonUtils.shPreferenceSetData(c, "one_time_tutorial_shown", true);
		EasyHealthCommonUtils.shPreferenceSetData(c, "num_user", 1);
		EasyHealthCommonUtils.shPreferenceSetData(c, "auto_sync_selected", false);
		return Robolectric.buildActivity(EasyHealthMainMenu.class).setup().get();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void shoppingPlaceIsAddedEditedShownCalledOpenedAndDeleted() throws Exception {
		// The settings popup's shopping option, as the main menu receives it.
		Activity main = mainMenu();
		main.findViewById(R.id.setting).performClick();
		// The click only queues the popup's intent. Feeding a result back through receiveResult
		// plays the part of the user picking the shopping option.
		Intent popup = shadowOf(main).getNextStartedActivity();
		shadowOf(main).receiveResult(popup, Activity.RESULT_OK,
				new Intent().putExtra(EasyHealthMainMenu.SETTING_OPTION_KEY, EasyHealthMainMenu.SETTING_OPTION_VALUE_SHOPPING));
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(EasyHealthShoppingMenu.class.getName(), started.getComponent().getClassName());
		EasyHealthShoppingMenu menu = Robolectric.buildActivity(EasyHealthShoppingMenu.class, started).setup().get();
		// The menu loads asynchronously. Waiting for its 8 entries makes sure the add below acts
		// on a loaded list.
		waitFor(() -> menu.shoppingRecordList.size() == 8);
		LinearLayout list = menu.findViewById(R.id.shoppinglist);

		menu.findViewById(R.id.shoppingadd).performClick();
		// Saving with every field empty must be refused with a toast, and no row may be added.
		menu.findViewById(R.id.save).performClick();
		assertEquals("Name can not be empty", ShadowToast.getTextOfLatestToast());
		type(menu, R.id.shoppingname, "City Pharmacy");
		type(menu, R.id.shoppinglocation, "Main Street 4");
		type(menu, R.id.shoppingphone, "5551234");
		type(menu, R.id.shoppingwebsite, "www.citypharmacy.example");
		menu.findViewById(R.id.save).performClick();
		waitFor(() -> list.getChildCount() == 1);
		// The num_shopping preference counts the saved places, so it reads 1 after one save.
		assertEquals(1, EasyHealthCommonUtils.shPreferenceGetData(menu, "num_shopping", 0));

		// Edit fills the form from the row's record, so the name field holds the saved value
		// before it is changed.
		list.getChildAt(0).findViewById(R.id.shoppingitemedit).performClick();
		assertEquals("City Pharmacy", ((EditText) menu.findViewById(R.id.shoppingname)).getText().toString());
		type(menu, R.id.shoppingname, "Town Pharmacy");
		menu.findViewById(R.id.save).performClick();
		// There is still one row, because an edit replaces the row instead of adding one.
		waitFor(() -> list.getChildCount() == 1 && "Town Pharmacy".equals(
				((TextView) list.getChildAt(0).findViewById(R.id.shoppingitemname)).getText().toString()));

		// Tapping the name only queues the detail screen's intent, so the activity is built from
		// that intent by hand.
		list.getChildAt(0).findViewById(R.id.shoppingitemname).performClick();
		Intent showIntent = shadowOf(menu).getNextStartedActivity();
		EasyHealthShowShoppingItem show = Robolectric.buildActivity(EasyHealthShowShoppingItem.class, showIntent).setup().get();
		TextView phone = show.findViewById(R.id.shoppingdetailphone);
		// The detail fields are filled after an asynchronous read, so a non-empty phone text shows
		// that the load finished.
		waitFor(() -> phone.getText().length() > 0);
		assertEquals("Town Pharmacy", ((TextView) show.findViewById(R.id.shoppingdetailname)).getText().toString());
		assertEquals("Main Street 4", ((TextView) show.findViewById(R.id.shoppingdetaillocation)).getText().toString());
		phone.performClick();
		Intent call = shadowOf(show).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5551234", call.getDataString());
		show.findViewById(R.id.shoppingdetailwebsite).performClick();
		Intent web = shadowOf(show).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.citypharmacy.example", web.getDataString());
		// An https address opens as it is
		list.getChildAt(0).findViewById(R.id.shoppingitemedit).performClick();
		type(menu, R.id.shoppingwebsite, "https://shop.example.com/strips");
		menu.findViewById(R.id.save).performClick();
		// The earlier detail instance holds the old data, so a new one is built from the same
		// intent to read the edited record.
		show = Robolectric.buildActivity(EasyHealthShowShoppingItem.class, showIntent).setup().get();
		TextView website = show.findViewById(R.id.shoppingdetailwebsite);
		waitFor(() -> website.getText().toString().startsWith("https://"));
		website.performClick();
		assertEquals("https://shop.example.com/strips", shadowOf(show).getNextStartedActivity().getDataString());

		// Delete asks first, and only the dialog's positive button removes the place.
		list.getChildAt(0).findViewById(R.id.shoppingitemdelete).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> list.getChildCount() == 0);
		// The default of -1 makes a missing key fail this check instead of matching 0.
		assertEquals(0, EasyHealthCommonUtils.shPreferenceGetData(menu, "num_shopping", -1));
	}

	@Test
	public void shownPlaceClosesWithoutIdOrWhenGone() throws Exception {
		// With no extras, the screen finishes during setup itself, so no wait is needed.
		Activity noId = Robolectric.buildActivity(EasyHealthShowShoppingItem.class).setup().get();
		assertTrue(noId.isFinishing());
		// Slot 1 exists but is free (deleteFlag 1), as a deleted place is.
		Intent gone = new Intent().putExtra("ShoppingDetailRecId", "1");
		Activity show = Robolectric.buildActivity(EasyHealthShowShoppingItem.class, gone).setup().get();
		// A free slot is found only after the asynchronous read, so finishing is awaited instead
		// of checked at once.
		waitFor(show::isFinishing);
	}
}
