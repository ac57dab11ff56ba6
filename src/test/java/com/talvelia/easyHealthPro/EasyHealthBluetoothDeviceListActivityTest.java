/*
 * Robolectric tests of the Bluetooth device list screen. They cover the paired list filled from
 * the adapter's bonded set, the found list filled from discovery broadcasts, and the result
 * returned when a row is tapped. scan builds the screen, starts a scan, feeds ACTION_FOUND
 * broadcasts and then the discovery-finished broadcast. Rows are read back through the
 * "device_name" key of each list item's map.
 */
package com.talvelia.easyHealthPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EasyHealthBluetoothDeviceListActivityTest {
	private BluetoothAdapter adapter;

	@Before
	public void setUp() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		// The screen is only built after the adapter is marked enabled.
		shadowOf(adapter).setEnabled(true);
	}

	/**
	 * Builds a shadow device whose name, bond state and Bluetooth type the screen later reads and
	 * returns.
	 */
	private BluetoothDevice device(String address, String name, int bondState, int type) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(bondState);
		shadowOf(device).setType(type);
		return device;
	}

	// Opens the list and scans; each device given is found, then discovery ends
	private EasyHealthBluetoothDeviceListActivity scan(BluetoothDevice... found) {
		EasyHealthBluetoothDeviceListActivity list = Robolectric.buildActivity(EasyHealthBluetoothDeviceListActivity.class).setup().get();
		list.findViewById(R.id.button_scan).performClick();
		for (BluetoothDevice device : found) {
			// Each device in the found array gets its own ACTION_FOUND broadcast, so repeats reach
			// the screen as repeat broadcasts.
			list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		}
		BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
		// Discovery is stopped on the adapter first, then announced as finished, so the screen
		// sees both the adapter state and the broadcast.
		list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		// Runs the looper so the queued broadcasts reach the screen's receiver before the list is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		return list;
	}

	private static String row(Activity activity, int listId, int position) {
		// Each list item is a map, and its "device_name" entry holds the shown name or a hint
		// text.
		return ((Map<?, ?>) ((ListView) activity.findViewById(listId)).getItemAtPosition(position)).get("device_name").toString();
	}

	@Test
	public void listsBondedDevicesAddsEachFoundOnceAndReturnsThePick() {
		BluetoothDevice meter = device("00:11:22:33:44:55", "Meter", BluetoothDevice.BOND_BONDED, BluetoothDevice.DEVICE_TYPE_CLASSIC);
		BluetoothDevice other = device("00:11:22:33:44:66", "Other", BluetoothDevice.BOND_NONE, BluetoothDevice.DEVICE_TYPE_LE);
		shadowOf(adapter).setBondedDevices(Collections.singleton(meter));
		// The found list receives Other twice and the already paired Meter once, and ends with one
		// row, so repeats and bonded devices are left out.
		EasyHealthBluetoothDeviceListActivity list = scan(other, other, meter);
		assertEquals("Meter", row(list, R.id.paired_devices, 0));
		ListView found = list.findViewById(R.id.new_devices);
		assertEquals(1, found.getCount());
		// Tapping a found row sets the result and finishes the screen.
		found.performItemClick(null, 0, 0);
		assertTrue(list.isFinishing());
		Intent result = shadowOf(list).getResultIntent();
		assertEquals("Other", result.getStringExtra(EasyHealthBluetoothDeviceListActivity.EXTRA_DEVICE_NAME));
		assertEquals("00:11:22:33:44:66", result.getStringExtra(EasyHealthBluetoothDeviceListActivity.EXTRA_DEVICE_ADDRESS));
		// The type extra carries the device's own type, which is LE here, not a fixed value.
		assertEquals(BluetoothDevice.DEVICE_TYPE_LE, result.getIntExtra(EasyHealthBluetoothDeviceListActivity.EXTRA_DEVICE_TYPE, 0));
	}

	@Test
	public void hintRowsShowWhenNothingIsPairedOrFoundAndReturnNothing() {
		// An empty bonded set together with a scan that finds nothing leaves only hint rows in
		// both lists.
		shadowOf(adapter).setBondedDevices(Collections.<BluetoothDevice>emptySet());
		EasyHealthBluetoothDeviceListActivity list = scan();
		assertEquals("No devices have been paired", row(list, R.id.paired_devices, 0));
		assertEquals("No devices found", row(list, R.id.new_devices, 0));
		((ListView) list.findViewById(R.id.paired_devices)).performItemClick(null, 0, 0);
		((ListView) list.findViewById(R.id.new_devices)).performItemClick(null, 0, 0);
		// Tapping a hint row neither finishes the screen nor sets a result, so the result code
		// stays CANCELED.
		assertFalse(list.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
	}
}
