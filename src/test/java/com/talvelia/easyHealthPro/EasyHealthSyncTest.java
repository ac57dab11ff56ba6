/*
 * Runs the meter sync screen against a StandInMeter reached through Robolectric's shadowed
 * Bluetooth. The main menu opens EasyHealthSync, and the device list returns the one bonded meter.
 * A category and the sync button then read the records, and the screen sorts them into total, new,
 * invalid and duplicate counts before saving the chosen ones. Other tests cover auto sync with a
 * default meter and record limit, number text under a comma locale, and the timeout when the meter
 * never answers. The last tests call the checksum and frame parser directly on an activity that is
 * built but never set up. setUp prepares the device, user 1 and the preferences every test relies
 * on, and tearDown halts any meter a test started.
 */
package com.talvelia.easyHealthPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvelia.meter.StandInMeter;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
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
public class EasyHealthSyncTest {
	private static final long HOUR = 3600000L, DAY = 24 * HOUR;
	/**
	 * This reference time is taken once per test instance, so the reading offsets and the parse
	 * dates share it.
	 */
	private final long now = System.currentTimeMillis();
	private final Application app = RuntimeEnvironment.getApplication();
	private BluetoothDevice meterDevice;
	private StandInMeter meter;

	@Before
	public void setUp() {
		// The device must be enabled, named and bonded in the shadow adapter: entry 0 of the
		// device list is this device, and the meter row shows its name.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		meterDevice = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(meterDevice).setName("Meter");
		shadowOf(meterDevice).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(Collections.singleton(meterDevice));
		ContentValues user = new ContentValues();
		user.put("deleteFlag", 0);
		user.put("name", "Ann");
		// User 1 is updated, not inserted, so its row must already exist in the provider;
		// deleteFlag 0 marks the row as in use.
		app.getContentResolver().update(ContentUris.withAppendedId(EasyHealthContract.EasyHealthUserRecord.CONTENT_URI, 1), user, null, null);
		EasyHealthCommonUtils.shPreferenceSetData(app, "num_user", 1);
		EasyHealthCommonUtils.shPreferenceSetData(app, "default_user", "1");
		EasyHealthCommonUtils.shPreferenceSetData(app, "one_time_tutorial_shown", true);
		// With auto sync off, the main menu starts nothing by itself; the auto-sync test turns it
		// on through the settings screen instead.
		EasyHealthCommonUtils.shPreferenceSetData(app, "auto_sync_selected", false);
	}

	@After
	public void tearDown() {
		// Only tests that create a meter set this field. Halting it keeps the meter from outliving
		// its test.
		if (meter != null) meter.halt();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Each round moves the main looper's clock forward 20 ms, which fires delayed tasks such
		// as timeouts. It then sleeps 10 ms of real time so the meter and connection threads can
		// run, and the assertion fails if 1000 rounds are not enough.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	private static String rowText(Activity activity, int rowId, int child) {
		// Each selection row's first child is a layout of TextViews. Child 0 is the row's label,
		// and on the meter row child 1 shows the meter type and device name once the meter has
		// answered.
		LinearLayout info = (LinearLayout) ((LinearLayout) activity.findViewById(rowId)).getChildAt(0);
		return ((TextView) info.getChildAt(child)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	// Category Glucose in the meter's dialog, then the sync button, until every record is read
	private static void readGlucose(EasyHealthSync sync) throws InterruptedException {
		// Item 1 is the second entry of modeList, which syncGlucose asserts is Glucose.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		sync.findViewById(R.id.sync).performClick();
		// Reading is done once the first record exists and is marked as updated.
		waitFor(() -> !sync.userHealthRecordList.isEmpty() && sync.userHealthRecordList.get(0).isListUpdated());
	}

	// Main menu's sync tile, then the meter row and the bonded meter in the device list
	private EasyHealthSync openSyncAndPickMeter() throws InterruptedException {
		EasyHealthMainMenu menu = Robolectric.buildActivity(EasyHealthMainMenu.class).setup().get();
		menu.findViewById(R.id.datasync).performClick();
		EasyHealthSync sync = Robolectric.buildActivity(EasyHealthSync.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		// The meter row is clicked only after the user list adapter exists.
		waitFor(() -> sync.userListAdapter != null);
		sync.findViewById(R.id.syncselectionlistmeter).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(sync).getNextStartedActivityForResult();
		EasyHealthBluetoothDeviceListActivity list = Robolectric.buildActivity(EasyHealthBluetoothDeviceListActivity.class, pick.intent).setup().get();
		((ListView) list.findViewById(R.id.paired_devices)).performItemClick(null, 0, 0);
		shadowOf(sync).receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		return sync;
	}

	// ... then category Glucose, the sync button, and mode Before Meal once every record is read
	private EasyHealthSync syncGlucose() throws InterruptedException {
		EasyHealthSync sync = openSyncAndPickMeter();
		// The meter row reads "BPGC (Meter)" only after the meter has replied, so this wait covers
		// the connection and the type request.
		waitFor(() -> rowText(sync, R.id.syncselectionlistmeter, 1).equals("BPGC (Meter)"));
		assertEquals(Arrays.asList("BP", "Glucose", "Cholesterol"), sync.modeList);
		readGlucose(sync);
		assertEquals("Select Mode", rowText(sync, R.id.syncselectionlistmode, 0));
		sync.findViewById(R.id.syncselectionlistmode).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Five glucose readings arrive. The one older than 548 days, the 700 and the future one
		// are invalid, so 3 of the 5 are invalid. The BP reading is not in the Glucose list.
		assertEquals("Total: 5", text(sync, R.id.totalmsg));
		assertEquals("Invalid: 3", text(sync, R.id.invalidmsg));
		return sync;
	}

	@Test
	public void syncFromMeterSavesTheNewRecordsThatASecondSyncFindsDuplicate() throws Exception {
		meter = new StandInMeter(meterDevice, "BGC")
				.reading('G', now - 600 * DAY, 110) // older than 548 days
				.reading('G', now - 3 * HOUR, 700) // out of range
				.reading('G', now - 2 * HOUR, 130)
				.reading('G', now - HOUR, 120)
				.reading('G', now + DAY, 140) // in the future
				.reading('B', now - HOUR, 120, 80);
		meter.start();
		EasyHealthSync sync = syncGlucose();
		// The 130 and 120 readings are the only valid ones, so they are the 2 new records.
		assertEquals("New: 2", text(sync, R.id.newmsg));
		ListView list = sync.findViewById(R.id.synclist);
		// All five rows are clicked, invalid ones included, yet only 2 rows end up saved.
		for (int i = 0; i < 5; i++) {
			list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		}
		sync.findViewById(R.id.sync).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Record(s) saved in Database".equals(ShadowToast.getTextOfLatestToast()));
		// CONTENT_URI_USER1 holds the records of user 1, the default user set in setUp.
		try (Cursor saved = app.getContentResolver().query(EasyHealthContract.EasyHealthRecord.CONTENT_URI_USER1, null, null, null, null)) {
			assertEquals(2, saved.getCount());
		}
		sync.findViewById(R.id.viewrecord).performClick();
		Intent view = shadowOf(sync).getNextStartedActivity();
		assertEquals(EasyHealthDataList.class.getName(), view.getComponent().getClassName());
		assertEquals("1", view.getStringExtra("dataListUser"));
		assertEquals(1, view.getIntExtra("dataListMeasureDataType", 0));

		// A second full sync against the same meter reads the same readings. The two saved ones
		// now count as duplicates, and none as new.
		EasyHealthSync again = syncGlucose();
		assertEquals("New: 0", text(again, R.id.newmsg));
		assertEquals("Duplicate: 2", text(again, R.id.duplicatemsg));
	}

	@Test
	public void autoSyncTakesTheDefaultMeterAndReadsAtMostTheSetCount() throws Exception {
		meter = new StandInMeter(meterDevice, "BGC")
				.reading('G', now - 3 * HOUR, 110)
				.reading('G', now - 2 * HOUR, 120)
				.reading('G', now - HOUR, 130);
		meter.start();
		// Settings: auto sync on, the bonded meter from the device list, the last 2 records
		EasyHealthAutoSyncSetting setting = EasyHealthAutoSyncSettingTest.openSetting();
		setting.findViewById(R.id.autosynconoff).performClick();
		setting.findViewById(R.id.textdefaultmeter).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(setting).getNextStartedActivityForResult();
		EasyHealthBluetoothDeviceListActivity list = Robolectric.buildActivity(EasyHealthBluetoothDeviceListActivity.class, pick.intent).setup().get();
		((ListView) list.findViewById(R.id.paired_devices)).performItemClick(null, 0, 0);
		shadowOf(setting).receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		((EditText) setting.findViewById(R.id.editrecordstosave)).setText("2");
		// The back key ends the setting screen, and the main menu built next relies on the choices
		// made there.
		setting.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		EasyHealthMainMenu menu = Robolectric.buildActivity(EasyHealthMainMenu.class).setup().get();
		// With auto sync on, the main menu starts the sync screen by itself during setup. That
		// intent is taken from its queue, and then the queue is cleared.
		Intent autoSync = shadowOf(menu).getNextStartedActivity();
		shadowOf(menu).clearNextStartedActivities();
		EasyHealthSync sync = Robolectric.buildActivity(EasyHealthSync.class, autoSync).setup().get();
		waitFor(() -> rowText(sync, R.id.syncselectionlistmeter, 1).equals("BPGC (Meter)"));
		// The default meter is used directly, so the sync screen starts no device list.
		assertNull(shadowOf(sync).getNextStartedActivity()); // no device list
		readGlucose(sync);
		sync.findViewById(R.id.syncselectionlistmode).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The meter holds three readings, but the record setting of 2 limits the read to 2, both
		// of them new.
		assertEquals("Total: 2", text(sync, R.id.totalmsg));
		assertEquals("New: 2", text(sync, R.id.newmsg));
	}

	@Test
	@Config(qualifiers = "de-rDE") // a comma as decimal separator
	public void syncListShowsAFractionalValueWithADecimalPoint() throws Exception {
		// With mg_dl_selected false, glucose is shown in mmol/L.
		EasyHealthCommonUtils.shPreferenceSetData(app, "mg_dl_selected", false);
		meter = new StandInMeter(meterDevice, "BGC").reading('G', now - HOUR, 100);
		meter.start();
		EasyHealthSync sync = openSyncAndPickMeter();
		waitFor(() -> rowText(sync, R.id.syncselectionlistmeter, 1).equals("BPGC (Meter)"));
		readGlucose(sync);
		ListView list = sync.findViewById(R.id.synclist);
		// The locale writes decimals with a comma, yet the list text for the 100 reading must
		// start with 5.56 and a point.
		assertTrue(((Map<?, ?>) list.getAdapter().getItem(0)).get("data_text").toString().startsWith("5.56 mmol/L"));
	}

	@Test
	public void meterThatNeverAnswersEndsInTheTimeoutToast() throws Exception {
		// No meter is started, so the chosen device never answers.
		EasyHealthSync sync = openSyncAndPickMeter();
		// 15 s from the id request, which goes out once the connection thread reports in
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertEquals("Meter type not known... sync aborted", ShadowToast.getTextOfLatestToast());
		assertTrue(sync.isFinishing());
	}

	private static SyncHealthRecord parse(EasyHealthSync sync, String category, String body) {
		// The parser takes its category from modeList at modeRecordViewIndex. A one-entry list
		// with index 0 sets that category to the given name.
		sync.modeList = Collections.singletonList(category);
		sync.modeRecordViewIndex = 0;
		byte[] frame = StandInMeter.frame(body);
		// The parser gets the framed body both as a String and as raw bytes.
		return sync.parseSyncString(new String(frame), frame);
	}

	@Test
	public void checksumIsTheXorOfTheFrameWithBitSevenSet() {
		// Without setup() only the object is created, so no lifecycle callback runs and no
		// connection starts.
		EasyHealthSync sync = Robolectric.buildActivity(EasyHealthSync.class).get();
		byte[] count = {0x7b, 0x4c, 0x30, 0x30, 0x33, 0x23, (byte) 0xdc, 0x7d}; // {L003#
		// The length passed leaves out the last two bytes, and the check passes for the frame as
		// given.
		assertTrue(sync.calculateSyncStringChecksum(count.length - 2, null, count));
		count[4] = 0x34;
		// Changing one byte before the checksum makes the check fail.
		assertFalse(sync.calculateSyncStringChecksum(count.length - 2, null, count));
		// A length past the end of the frame returns false instead of throwing.
		assertFalse(sync.calculateSyncStringChecksum(count.length + 1, null, StandInMeter.frame("L003")));
	}

	@Test
	public void parseSyncStringReadsEachFrameKindAndMarksInvalidOnes() {
		EasyHealthSync sync = Robolectric.buildActivity(EasyHealthSync.class).get();
		// Frame dates use this layout and follow the value digits. They have minute precision,
		// hence the 60000 ms tolerance on the creation date below.
		SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmm");
		String date = format.format(new Date(now - DAY));
		SyncHealthRecord glucose = parse(sync, "Glucose", "G012000000" + date);
		// Status 0 marks a valid record.
		assertEquals(0, glucose.status);
		assertEquals(120f, glucose.healthRecord.data1, 0);
		assertEquals((double) (now - DAY), (double) glucose.healthRecord.creationDate, 60000);
		SyncHealthRecord bp = parse(sync, "BP", "B130/08500000" + date);
		assertEquals(130f, bp.healthRecord.data1, 0);
		assertEquals(85f, bp.healthRecord.data2, 0);
		// Uric Acid values are scaled by 59.5, so 7.3 gives 434.35.
		assertEquals(7.3f * 59.5f, parse(sync, "Uric Acid", "U007300000" + date).healthRecord.data1, 0.01);
		assertEquals(12.5f, parse(sync, "Hemoglobin", "H012500000" + date).healthRecord.data1, 0.001);
		// An extra character after the kind letter moves the digits one place, and the value still
		// parses as 95.
		assertEquals(95f, parse(sync, "Glucose", "GX009500000" + date).healthRecord.data1, 0); // shifted
		// A date 600 days back gives status 4; the first sync test counts such a reading as
		// invalid.
		assertEquals(4, parse(sync, "Glucose", "G012000000" + format.format(new Date(now - 600 * DAY))).status);
		assertEquals(5, parse(sync, "Cholesterol", "C009000000" + date).status);
	}
}
