/*
 * Robolectric tests of the data list screen in its list, graph and analysis modes, each opened
 * from its own main menu tile. The setup fills user slot 1 through the provider and sets
 * preferences. seed and seedAt insert readings of that user, then open builds the screen and polls
 * with waitFor until loaded is true. rows, analysis and thresholds read the rendered rows, the
 * analysis rows and the chart renderer's color bands. The tests cover unit conversion, order, edit
 * and delete, time format, graph bands and the graph screen, averages, and a rendered picture of
 * the graph.
 */
package com.talvelia.easyHealthPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.achartengine.GraphicalView;
import org.achartengine.chart.XYChart;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EasyHealthDataListTest {

	/**
	 * The band colors of the chart. thresholds compares them with the renderer's ranges, and the
	 * picture test compares them pixel by pixel.
	 */
	static final int HIGH = Color.parseColor("#ff7f50"), BORDERLINE = Color.parseColor("#ffa500"),
			MODERATE = Color.parseColor("#eedd82"), NORMAL = Color.parseColor("#9acd32");

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** User slot 1 filled as Ann (female), the only and default user. */
	@Before
	public void oneUser() {
		ContentValues user = new ContentValues();
		user.put("user", 1);
		user.put("name", "Ann");
		user.put("sex", "female");
		user.put("deleteFlag", 0);
		// The user row is updated in place through its Uri, so slot 1 becomes Ann with deleteFlag
		// 0.
		context().getContentResolver().update(
				Uri.withAppendedPath(EasyHealthContract.EasyHealthUserRecord.CONTENT_URI, "1"), user, null, null);
		EasyHealthCommonUtils.shPreferenceSetData(context(), "num_user", 1);
		EasyHealthCommonUtils.shPreferenceSetData(context(), "default_user", "1");
		EasyHealthCommonUtils.shPreferenceSetData(context(), "one_time_tutorial_shown", true);
		// With auto sync off, the main menu starts no sync screen, and the tile's started activity
		// is the first one read.
		EasyHealthCommonUtils.shPreferenceSetData(context(), "auto_sync_selected", false);
	}

	/** A reading of user 1 through the provider, taken hoursAgo hours ago. */
	static void seed(int measureType, int measureDataType, float data1, float data2, int hoursAgo) {
		// The 3600000L literal makes the offset long arithmetic. For example, 5 hours ago is the
		// current time minus 18000000 ms.
		seedAt(measureType, measureDataType, data1, data2, System.currentTimeMillis() - hoursAgo * 3600000L);
	}

	static void seedAt(int measureType, int measureDataType, float data1, float data2, long time) {
		ContentValues values = new ContentValues();
		values.put("userName", "Ann");
		values.put("measureType", measureType);
		values.put("measureDataType", measureDataType);
		values.put("modelType", 1);
		// Values are stored as float text, so 126 is written as "126.0".
		values.put("data1", String.valueOf(data1));
		values.put("data2", String.valueOf(data2));
		values.put("data3", "0.0");
		values.put("data4", "0.0");
		values.put("created", time);
		values.put("modified", time);
		context().getContentResolver().insert(EasyHealthContract.EasyHealthRecord.CONTENT_URI_USER1, values);
	}

	/**
	 * Polls up to 300 times, idling the main looper and sleeping 10 ms each time, which is about 3
	 * seconds. Then it idles once more and fails if the condition still does not hold. An
	 * interrupted sleep is ignored.
	 */
	static void waitFor(java.util.function.BooleanSupplier condition) {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(10); } catch (InterruptedException e) { }
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(condition.getAsBoolean());
	}

	static boolean loaded(EasyHealthDataList screen) {
		// A screen counts as loaded once it has records or shows its no-record view, so types with
		// no readings also end the wait.
		return !screen.healthRecordList.isEmpty() || screen.findViewById(R.id.datalistnorecord).getVisibility() == View.VISIBLE;
	}

	/** Opens the data list screen from the main menu tile, once it shows the readings. */
	static EasyHealthDataList open(int tile) {
		EasyHealthMainMenu menu = Robolectric.buildActivity(EasyHealthMainMenu.class).setup().get();
		menu.findViewById(tile).performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		EasyHealthDataList screen = Robolectric.buildActivity(EasyHealthDataList.class, intent).setup().get();
		waitFor(() -> loaded(screen));
		return screen;
	}

	static void pickType(EasyHealthDataList screen, int position) {
		// Clearing the list first stops loaded from passing on the previous type's records.
		screen.healthRecordList.clear();
		((Spinner) screen.findViewById(R.id.datalisttypespinner)).setSelection(position);
		waitFor(() -> loaded(screen));
	}

	/** The list's rows as "value|data type", e.g. "5.56|---". */
	static List<String> rows(EasyHealthDataList screen) {
		ListView list = (ListView) screen.findViewById(R.id.datalistview);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build each row fresh, which reads the current
			// data.
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.datalistvalue)).getText() + "|"
					+ ((TextView) row.findViewById(R.id.datalistdatatype)).getText());
		}
		return rows;
	}

	static void tapRowAndChoose(EasyHealthDataList screen, int row, int item) {
		ListView list = (ListView) screen.findViewById(R.id.datalistview);
		// A row click opens a dialog. Item 0 edits the record and item 1 deletes it, as the tests
		// use them.
		list.performItemClick(null, row, row);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(item);
	}

	static XYMultipleSeriesRenderer renderer() {
		// The chart currently shown is held in the static graphView. Its chart is an XYChart whose
		// renderer keeps the band ranges.
		return ((XYChart) EasyHealthCommonUtils.graphView.getChartView()).getRenderer();
	}

	static List<Double> thresholds() {
		List<Double> thresholds = new ArrayList<Double>();
		for (Pair<Double, Integer> item : renderer().getYColorCodeRanges()) {
			// Rounds each band start to two decimals. For example, 5.5555 becomes 555.55, which
			// rounds to 556 and then 5.56.
			thresholds.add(Math.round(item.first * 100) / 100.0);
		}
		return thresholds;
	}

	@Test
	public void dataListShowsGlucoseNewestFirstInUnitAndEditsAndDeletes() {
		// mmol/L is chosen, so glucose readings are shown converted, for example 100 as 5.56.
		EasyHealthCommonUtils.shPreferenceSetData(context(), "mg_dl_selected", false);
		seed(1, 1, 126, 0, 3);
		seed(1, 2, 15, 0, 2);
		seed(2, 0, 120, 80, 1);
		seed(1, 0, 100, 0, 1);
		EasyHealthDataList screen = open(R.id.datalist);
		assertEquals("(Unit: mmol/L)", ((TextView) screen.findViewById(R.id.unitformat)).getText().toString());
		// Only glucose rows appear, newest first. The BP reading is left out, and 15 is shown as
		// "1.0(LO)".
		assertEquals(List.of("5.56|---", "1.0(LO)|After Breakfast", "7.0|Before Meal"), rows(screen));

		tapRowAndChoose(screen, 2, 0);
		Intent edit = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(EasyHealthAddResult.class.getName(), edit.getComponent().getClassName());
		EasyHealthAddResult addResult = Robolectric.buildActivity(EasyHealthAddResult.class, edit).setup().get();
		// The edit screen is ready once its user spinner has a selected position.
		waitFor(() -> addResult.userListSelectedItemPos >= 0);
		EditText value = (EditText) addResult.findViewById(R.id.editdatatext1);
		assertEquals("7.0", value.getText().toString());
		value.setText("8.0");
		addResult.findViewById(R.id.save).performClick();
		waitFor(addResult::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(addResult).getResultCode());
		// Handing OK back to the list makes it reload, and the edited value then shows in the same
		// row.
		shadowOf(screen).receiveResult(edit, Activity.RESULT_OK, null);
		waitFor(() -> rows(screen).get(2).equals("8.0|Before Meal"));

		// Deleting the newest row leaves the two older ones in order.
		tapRowAndChoose(screen, 0, 1);
		waitFor(() -> rows(screen).size() == 2);
		assertEquals("Health Record deleted successfully", ShadowToast.getTextOfLatestToast());
		assertEquals("1.0(LO)|After Breakfast", rows(screen).get(0));
		assertEquals("8.0|Before Meal", rows(screen).get(1));
	}

	@Test
	@Config(qualifiers = "de-rDE") // a comma as decimal separator
	public void editOpensAFractionalValueWithADecimalPoint() {
		EasyHealthCommonUtils.shPreferenceSetData(context(), "mg_dl_selected", false);
		seed(1, 0, 100, 0, 1);
		EasyHealthDataList screen = open(R.id.datalist);
		tapRowAndChoose(screen, 0, 0);
		Intent edit = shadowOf(screen).getNextStartedActivityForResult().intent;
		EasyHealthAddResult addResult = Robolectric.buildActivity(EasyHealthAddResult.class, edit).setup().get();
		// Under a comma-decimal locale the edit field still shows a decimal point.
		assertEquals("5.56", ((EditText) addResult.findViewById(R.id.editdatatext1)).getText().toString());
	}

	@Test
	public void dataListShowsTimeJustAfterMidnightAsTwelveAmIn12HourFormat() {
		// The 12-hour system setting makes a reading at five past midnight show as "12:05 AM".
		Settings.System.putString(context().getContentResolver(), Settings.System.TIME_12_24, "12");
		seedAt(1, 0, 100, 0, new GregorianCalendar(2026, Calendar.DECEMBER, 17, 0, 5).getTimeInMillis());
		ListView list = (ListView) open(R.id.datalist).findViewById(R.id.datalistview);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("12:05 AM", ((TextView) row.findViewById(R.id.datalisttime)).getText().toString());
	}

	@Test
	public void dataGraphShowsBandsOfTheTypeAndOpensGraphScreen() {
		EasyHealthCommonUtils.shPreferenceSetData(context(), "mg_dl_selected", false);
		seed(1, 1, 90, 0, 3);
		seed(1, 1, 160, 0, 2);
		seed(2, 0, 125, 85, 1);
		EasyHealthDataList screen = open(R.id.datagraph);
		LinearLayout graphLayout = (LinearLayout) screen.findViewById(R.id.datalistgraph);
		GraphicalView graph = EasyHealthCommonUtils.graphView;
		// The static graph view is the first child of the list screen's graph layout.
		assertSame(graph, graphLayout.getChildAt(0));
		// The glucose band starts in mmol/L, with HIGH as the last band.
		assertEquals(List.of(2.78, 3.89, 5.56, 6.94, 10.0), thresholds());
		assertEquals(HIGH, (int) renderer().getYColorCodeRangeLastItem().second);

		graphLayout.performClick();
		Intent open = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(EasyHealthGraphView.class.getName(), open.getComponent().getClassName());
		// Tapping the graph opens the graph screen for a result, with chart type "graph" and mode
		// 1 for glucose.
		assertEquals("graph", open.getStringExtra("chartType"));
		assertEquals(1, open.getIntExtra("modeType", 0));
		EasyHealthGraphView graphScreen = Robolectric.buildActivity(EasyHealthGraphView.class, open).setup().get();
		// The graph screen shows the same view object, moved into its own container. Glucose has
		// no SBP/DBP selector.
		assertSame(graphScreen.findViewById(R.id.datagraphshow), graph.getParent());
		assertEquals(View.GONE, graphScreen.findViewById(R.id.colorcoderangeselector).getVisibility());
		shadowOf(screen).receiveResult(open, Activity.RESULT_CANCELED, null);
		// When the graph screen returns, the list builds a new graph view and puts it back into
		// its layout.
		assertNotSame(graph, EasyHealthCommonUtils.graphView);
		assertSame(EasyHealthCommonUtils.graphView, graphLayout.getChildAt(0));

		// BP: the graph screen's SBP and DBP switch the bands and keep the choice.
		pickType(screen, 1);
		graphLayout.performClick();
		open = shadowOf(screen).getNextStartedActivityForResult().intent;
		// The BP type opens the graph screen in mode 2.
		assertEquals(2, open.getIntExtra("modeType", 0));
		graphScreen = Robolectric.buildActivity(EasyHealthGraphView.class, open).setup().get();
		assertEquals(List.of(90.0, 120.0, 130.0, 180.0), thresholds());
		graphScreen.findViewById(R.id.DBPcolorcoderangeselector).performClick();
		assertEquals(List.of(60.0, 80.0, 90.0, 100.0), thresholds());
		// Choosing DBP switches the bands to the diastolic thresholds and stores false, and
		// choosing SBP switches back and stores true.
		assertFalse(EasyHealthCommonUtils.shPreferenceGetData(context(), "data_graph_BP_option_selected", true));
		graphScreen.findViewById(R.id.SBPcolorcoderangeselector).performClick();
		assertEquals(List.of(90.0, 120.0, 130.0, 180.0), thresholds());
		assertTrue(EasyHealthCommonUtils.shPreferenceGetData(context(), "data_graph_BP_option_selected", false));
	}

	@Test
	public void dataAnalysisAveragesEachDataType() {
		// Glucose of data type 1 averages (100 + 121) / 2 = 110.5, and type 3 has one reading of
		// 150. BP averages (120 + 131) / 2 = 125.5 over (80 + 91) / 2 = 85.5.
		seed(1, 1, 100, 0, 5);
		seed(1, 3, 150, 0, 4);
		seed(1, 1, 121, 0, 3);
		seed(2, 0, 120, 80, 2);
		seed(2, 0, 131, 91, 1);
		EasyHealthDataList screen = open(R.id.dataanalysis);
		assertEquals(List.of("Before Meal|110.5|2 record(s)", "After Lunch|150.0|1 record(s)"), analysis(screen));
		pickType(screen, 1);
		assertEquals(List.of("---|125.5/85.5|2 record(s)"), analysis(screen));
		pickType(screen, 2);
		// Type 2 has no readings, so the no-record view shows and the analysis layout has no rows.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.datalistnorecord).getVisibility());
		assertEquals(List.of(), analysis(screen));
	}

	static List<String> analysis(EasyHealthDataList screen) {
		// Each child of the analysis layout is one data type's row with its type, average and
		// count.
		LinearLayout layout = (LinearLayout) screen.findViewById(R.id.datalistanalysis);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < layout.getChildCount(); i++) {
			View row = layout.getChildAt(i);
			rows.add(((TextView) row.findViewById(R.id.analysisdatatype)).getText() + "|"
					+ ((TextView) row.findViewById(R.id.analysisavg)).getText() + "|"
					+ ((TextView) row.findViewById(R.id.analysiscount)).getText());
		}
		return rows;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pictureOfGraphScreenShowsBandsAndLine() throws Exception {
		float[] readings = { 60, 95, 140, 110, 200 };
		for (int i = 0; i < readings.length; i++) {
			// The readings lie a day apart, from 120 hours ago down to 24 hours ago, so the line
			// spans the chart.
			seed(1, 1, readings[i], 0, 24 * (readings.length - i));
		}
		EasyHealthDataList screen = open(R.id.datagraph);
		screen.findViewById(R.id.datalistgraph).performClick();
		Intent open = shadowOf(screen).getNextStartedActivityForResult().intent;
		EasyHealthGraphView graphScreen = Robolectric.buildActivity(EasyHealthGraphView.class, open).setup().get();
		View decor = graphScreen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		// The whole window is drawn into a bitmap and also saved as a PNG under target for
		// viewing.
		decor.draw(new Canvas(bitmap));
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/datagraph.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		// Up a column near the chart's right edge, the bands come in the glucose order.
		GraphicalView graph = EasyHealthCommonUtils.graphView;
		int[] at = new int[2];
		graph.getLocationInWindow(at);
		// Samples a column at 90% of the graph's width, measured from its left edge in window
		// coordinates.
		int x = at[0] + graph.getWidth() * 9 / 10;
		List<Integer> bands = new ArrayList<Integer>();
		// Scans from the bottom up and records a band color only when it differs from the last one
		// recorded, so each band counts once.
		for (int y = at[1] + graph.getHeight() - 1; y >= at[1]; y--) {
			int pixel = bitmap.getPixel(x, y);
			boolean isBand = pixel == HIGH || pixel == BORDERLINE || pixel == MODERATE || pixel == NORMAL;
			if (isBand && (bands.isEmpty() || bands.get(bands.size() - 1) != pixel)) {
				bands.add(pixel);
			}
		}
		// Bottom to top, the bands run HIGH, MODERATE, NORMAL, MODERATE, BORDERLINE, HIGH.
		assertEquals(List.of(HIGH, MODERATE, NORMAL, MODERATE, BORDERLINE, HIGH), bands);
		int line = 0;
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int i = 0; i < bitmap.getWidth(); i++) {
				// Counts every pixel in the line color. More than 200 shows the data line was
				// drawn.
				line += (bitmap.getPixel(i, y) == Color.parseColor("#1565c0")) ? 1 : 0;
			}
		}
		assertTrue("line pixels: " + line, line > 200);
	}
}
