/*
 * Robolectric tests of the auto sync settings screen reached from the main menu: its on/off
 * switch, the record count saved when the user presses back, and the default meter picked from the
 * Bluetooth device list and kept only while the meter stays bonded. setUp enables the shadow
 * adapter and seeds preferences for one user with the tutorial already shown. Each test reaches
 * the screen through openSetting, which drives the menu's settings tile and popup result the way a
 * user would. The tests then read stored preferences and the screen's text.
 */
package com.talvelia.easyHealthPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EasyHealthAutoSyncSettingTest {
	/**
	 * The test application whose shared preferences every helper writes and every screen under
	 * test reads.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private BluetoothAdapter adapter;

	@Before
	public void setUp() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		// The shadow adapter is switched on before any activity is built, so screens that look at
		// the adapter see Bluetooth as enabled.
		shadowOf(adapter).setEnabled(true);
		EasyHealthCommonUtils.shPreferenceSetData(app, "num_user", 1);
		// With the tutorial flagged as shown, the main menu does not begin by starting the
		// one-time tutorial. Otherwise the tutorial would be the first started activity the
		// helpers read.
		EasyHealthCommonUtils.shPreferenceSetData(app, "one_time_tutorial_shown", true);
	}

	// What the main menu opens as it starts: the sync screen while auto sync is on
	private static Intent startMainMenu() {
		// Returns null when the new menu started nothing. The first test relies on this once auto
		// sync is off.
		return shadowOf(Robolectric.buildActivity(EasyHealthMainMenu.class).setup().get()).getNextStartedActivity();
	}

	// Main menu's settings tile, whose popup answers with its auto sync option
	static EasyHealthAutoSyncSetting openSetting() {
		EasyHealthMainMenu menu = Robolectric.buildActivity(EasyHealthMainMenu.class).setup().get();
		// Drops whatever the menu started on creation, such as the sync screen, so the next
		// started activity read is the settings popup.
		shadowOf(menu).clearNextStartedActivities();
		menu.findViewById(R.id.setting).performClick();
		Intent popup = shadowOf(menu).getNextStartedActivity();
		// Hands the popup's answer back as if auto sync had been chosen. The menu then starts the
		// settings screen, which is built from that same intent.
		shadowOf(menu).receiveResult(popup, Activity.RESULT_OK,
				new Intent().putExtra(EasyHealthMainMenu.SETTING_OPTION_KEY, EasyHealthMainMenu.SETTING_OPTION_VALUE_AUTOSYNC));
		return Robolectric.buildActivity(EasyHealthAutoSyncSetting.class, shadowOf(menu).getNextStartedActivity()).setup().get();
	}

	private static boolean back(Activity activity) {
		// Back is sent as a key-down event through onKeyDown. The result is returned, but the
		// tests only check the screen's finishing state.
		return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private static String meter(Activity activity) {
		return ((TextView) activity.findViewById(R.id.textdefaultmeter)).getText().toString();
	}

	@Test
	public void autoSyncSwitchDrivesTheMainMenuAndTheCountIsSavedOnBack() {
		EasyHealthAutoSyncSetting setting = openSetting();
		// The first click turns auto sync off. The preference is read with a default of true, so
		// false proves it was written.
		setting.findViewById(R.id.autosynconoff).performClick();
		assertFalse(EasyHealthCommonUtils.shPreferenceGetData(app, "auto_sync_selected", true));
		// A menu built while auto sync is off starts nothing on creation.
		assertNull(startMainMenu());
		setting.findViewById(R.id.autosynconoff).performClick();
		// Switched on again, a newly built menu starts the sync screen.
		assertEquals(EasyHealthSync.class.getName(), startMainMenu().getComponent().getClassName());

		((EditText) setting.findViewById(R.id.editrecordstosave)).setText("10");
		// Back stores the typed count and closes the screen.
		back(setting);
		assertEquals(10, EasyHealthCommonUtils.shPreferenceGetData(app, "max_auto_sync_records", 0));
		assertTrue(setting.isFinishing());
	}

	@Test
	public void recordCountBelowOneIsRefusedAndAllStoresMinusOne() {
		EasyHealthAutoSyncSetting setting = openSetting();
		((EditText) setting.findViewById(R.id.editrecordstosave)).setText("0");
		// A count of 0 is rejected with a toast, and the screen stays open.
		back(setting);
		assertEquals("Please select record number greater than 0", ShadowToast.getTextOfLatestToast());
		assertFalse(setting.isFinishing());
		// Reading with a default of 25 returns 25, which shows no count was stored.
		assertEquals(25, EasyHealthCommonUtils.shPreferenceGetData(app, "max_auto_sync_records", 25));
		((RadioButton) setting.findViewById(R.id.radiobuttonall)).setChecked(true);
		// With the All option checked, back stores -1 and finishes, even though the text field
		// still holds "0".
		back(setting);
		assertEquals(-1, EasyHealthCommonUtils.shPreferenceGetData(app, "max_auto_sync_records", 0));
		assertTrue(setting.isFinishing());
	}

	private void pick(EasyHealthAutoSyncSetting setting, BluetoothDevice device) {
		setting.findViewById(R.id.textdefaultmeter).performClick();
		// Tapping the meter label starts the device list for a result, which is then answered by
		// hand with the extras the list itself would send.
		ShadowActivity.IntentForResult list = shadowOf(setting).getNextStartedActivityForResult();
		assertEquals(EasyHealthBluetoothDeviceListActivity.class.getName(), list.intent.getComponent().getClassName());
		// The stored value joins name, address and type with '#', for example
		// "Meter#00:11:22:33:44:55#1".
		shadowOf(setting).receiveResult(list.intent, Activity.RESULT_OK, new Intent()
				.putExtra(EasyHealthBluetoothDeviceListActivity.EXTRA_DEVICE_NAME, device.getName())
				.putExtra(EasyHealthBluetoothDeviceListActivity.EXTRA_DEVICE_ADDRESS, device.getAddress())
				.putExtra(EasyHealthBluetoothDeviceListActivity.EXTRA_DEVICE_TYPE, 1));
	}

	private void bondChanged(BluetoothDevice device, int state, int previous) {
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
				.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state).putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
		// Runs the main looper so the screen's bond receiver handles the broadcast before the test
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pickedMeterIsStoredWhenBondedAndClearedWhenUnbonded() {
		BluetoothDevice bonded = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(bonded).setName("Meter");
		// This meter is already bonded, so picking it stores it straight away.
		shadowOf(bonded).setBondState(BluetoothDevice.BOND_BONDED);
		BluetoothDevice fresh = adapter.getRemoteDevice("00:11:22:33:44:66");
		shadowOf(fresh).setName("New");
		// This meter is not bonded yet. setCreatedBond(true) makes its createBond call succeed in
		// the shadow.
		shadowOf(fresh).setCreatedBond(true);
		shadowOf(adapter).setBondedDevices(Collections.singleton(bonded));
		EasyHealthAutoSyncSetting setting = openSetting();
		// Before any pick, the label shows the prompt text.
		assertEquals("Select meter", meter(setting));

		pick(setting, bonded);
		assertEquals("Meter#00:11:22:33:44:55#1", EasyHealthCommonUtils.shPreferenceGetData(app, "default_meter_selected", ""));
		assertEquals("Meter", meter(setting));

		pick(setting, fresh);
		assertEquals(BluetoothDevice.BOND_BONDED, fresh.getBondState()); // createBond was called
		// Starting a bond leaves the stored meter unchanged until a bond-state broadcast arrives.
		assertEquals("Meter#00:11:22:33:44:55#1", EasyHealthCommonUtils.shPreferenceGetData(app, "default_meter_selected", ""));
		// The BONDING to BONDED broadcast makes the screen store the new meter and show its name.
		bondChanged(fresh, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING);
		assertEquals("New#00:11:22:33:44:66#1", EasyHealthCommonUtils.shPreferenceGetData(app, "default_meter_selected", ""));
		assertEquals("New", meter(setting));

		// An unbond broadcast clears the preference and resets the label to the prompt.
		bondChanged(fresh, BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDED);
		assertNull(EasyHealthCommonUtils.shPreferenceGetData(app, "default_meter_selected", null));
		assertEquals("Select meter", meter(setting));
	}
}
