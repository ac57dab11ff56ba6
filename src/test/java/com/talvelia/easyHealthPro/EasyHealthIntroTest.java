/*
 * Robolectric tests of the first start, which shows the one-time tutorial and then the user menu,
 * and of the Instructions tile's meter and mode pages. They also cover image zoom and pan and
 * crash logging. Pages are turned by synthetic touch events: touch builds multi-pointer
 * MotionEvents from view-relative points and dispatches them to the root view. fling and flingFrom
 * combine those events into quick or slow swipes. Page position is read from the "(n of m)"
 * caption, and shown images are compared bitmap by bitmap. The crash test saves the default
 * handler and log flag and restores them in a finally block.
 */
package com.talvelia.easyHealthPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** First start (one-time tutorial) and the Instructions tile. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EasyHealthIntroTest
{
	@Test
	public void firstStartShowsTutorialOnceThenUserMenu()
	{
		// No tutorial flag is set here, so the menu's first start opens the tutorial for a result.
		EasyHealthMainMenu menu = Robolectric.buildActivity(EasyHealthMainMenu.class).setup().get();
		Intent tutorialIntent = shadowOf(menu).getNextStartedActivityForResult().intent;
		assertEquals(EasyHealthOneTimeTutorial.class.getName(), tutorialIntent.getComponent().getClassName());
		EasyHealthOneTimeTutorial tutorial = start(EasyHealthOneTimeTutorial.class, tutorialIntent);
		assertEquals("(1 of 6)", text(tutorial, R.id.instructionviewText));
		tutorial.findViewById(R.id.swipeconfirmviewText).performClick();
		// A leftward fling of 200 px turns to the next page.
		fling(tutorial, -200);
		assertEquals("(2 of 6)", text(tutorial, R.id.instructionviewText));
		fling(tutorial, -200);
		// A rightward fling goes back a page, so next then back leaves page 2.
		fling(tutorial, 200);
		assertEquals("(2 of 6)", text(tutorial, R.id.instructionviewText));
		assertFullScreenOfShownPage(tutorial);

		tutorial.onBackPressed();
		ShadowActivity shadowTutorial = shadowOf(tutorial);
		assertTrue(tutorial.isFinishing());
		// The tutorial's own result is handed back. The menu then stores the shown flag and starts
		// the user menu, with a toast because no user exists.
		shadowOf(menu).receiveResult(tutorialIntent, shadowTutorial.getResultCode(), shadowTutorial.getResultIntent());
		assertTrue(EasyHealthCommonUtils.shPreferenceGetData(context(), "one_time_tutorial_shown", false));
		assertStarted(menu, EasyHealthUserMenu.class);
		assertEquals("No User exists... create user to proceed", ShadowToast.getTextOfLatestToast());

		shadowOf(menu).clearNextStartedActivities();
		EasyHealthMainMenu second = Robolectric.buildActivity(EasyHealthMainMenu.class).setup().get();
		// A second start goes straight to the user menu and starts nothing else, so the tutorial
		// is not shown again.
		assertStarted(second, EasyHealthUserMenu.class);
		assertNull(shadowOf(second).getNextStartedActivity());
	}

	@Test
	public void instructionsTileShowsEachMetersPages()
	{
		EasyHealthInstruction instruction = openInstructions();
		// The default meter has 3 pages, meter 1 has 6, and its mode 1 has 8.
		assertEquals("(1 of 3)", text(instruction, R.id.instructionviewText));
		assertShows(instruction, R.drawable.introhomepage1);
		choose(instruction, R.id.selectmeterspinner, 1);
		assertEquals("(1 of 6)", text(instruction, R.id.instructionviewText));
		choose(instruction, R.id.selectmodespinner, 1);
		assertEquals("(1 of 8)", text(instruction, R.id.instructionviewText));
		fling(instruction, -200);
		fling(instruction, -200);
		assertEquals("(3 of 8)", text(instruction, R.id.instructionviewText));
		assertShows(instruction, R.drawable.bpgcglucose03);
		fling(instruction, 200);
		fling(instruction, 200);
		assertEquals("(1 of 8)", text(instruction, R.id.instructionviewText));

		// Tapping the caption on a meter's first page opens a web view intent.
		instruction.findViewById(R.id.instructionimgtext).performClick();
		Intent web = shadowOf(instruction).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.product-site.example/eng/goods.php?act=view&catId=1&no=16", web.getDataString());
		assertFullScreenOfShownPage(instruction);
	}

	/** For each meter and mode: its count, its first and last page, no step past either end. */
	@Test
	public void everyModeStepsThroughItsOwnPagesOnly()
	{
		EasyHealthInstruction instruction = openInstructions();
		// Each entry gives meter position, mode position, page count and the last page's image.
		Object[][] modes = {
				{0, 0, 3, R.drawable.introhomepage3}, {0, 1, 1, R.drawable.introresults}, {0, 2, 2, R.drawable.intrograph2},
				{1, 0, 6, R.drawable.bp06}, {1, 2, 9, R.drawable.bpgccholesterol09},
				{2, 0, 8, R.drawable.glucose08}, {2, 1, 8, R.drawable.cholesterol08}, {2, 2, 8, R.drawable.uricacid08},
				{3, 1, 8, R.drawable.cholesterol08}, {3, 2, 8, R.drawable.hemoglobin08}};
		for (Object[] mode : modes)
		{
			choose(instruction, R.id.selectmeterspinner, (Integer) mode[0]);
			choose(instruction, R.id.selectmodespinner, (Integer) mode[1]);
			int count = (Integer) mode[2];
			// A rightward fling on page 1 must leave the page at 1.
			fling(instruction, 200);
			assertEquals("(1 of " + count + ")", text(instruction, R.id.instructionviewText));
			for (int i = 0; i < count; i++)
			{
				// count flings take one more step than the last page needs, so the final check
				// also proves the page cannot step past the end.
				fling(instruction, -200);
			}
			assertEquals("(" + count + " of " + count + ")", text(instruction, R.id.instructionviewText));
			assertShows(instruction, (Integer) mode[3]);
		}
		// A vertical fling turns no page.
		flingFrom(instruction.findViewById(R.id.instructionimg), 150, 100, 150, 350);
		assertEquals("(8 of 8)", text(instruction, R.id.instructionviewText));
	}

	/** The caption: each meter's link on its first page, plain and unclickable later, hidden without text. */
	@Test
	public void captionLinksToEachMetersPageOnlyOnItsFirstPage()
	{
		EasyHealthInstruction instruction = openInstructions();
		TextView caption = (TextView) instruction.findViewById(R.id.instructionimgtext);
		// The default meter's first page has no caption text, so the caption is hidden.
		assertEquals(View.GONE, caption.getVisibility());
		// The link suffix of each of meters 1 to 3, checked against the opened page's address.
		String[] pages = {"no=16", "no=3", "no=4"};
		for (int meter = 1; meter <= 3; meter++)
		{
			choose(instruction, R.id.selectmeterspinner, meter);
			assertTrue(caption.isShown() && caption.isClickable());
			caption.performClick();
			assertTrue(shadowOf(instruction).getNextStartedActivity().getDataString().endsWith(pages[meter - 1]));
		}
		// Meter 3's page 2 has no caption and hides it. Its page 4 shows plain text that cannot be
		// clicked.
		fling(instruction, -200);
		assertEquals(View.GONE, caption.getVisibility());
		fling(instruction, -200);
		fling(instruction, -200);
		assertEquals("Insert the code key when you open a new vial of test strips", caption.getText().toString());
		assertFalse(caption.isClickable());
	}

	/** Pinch zooms up to setMaxZoom's 4x and a slow drag then pans, while the page stays. */
	@Test
	public void tutorialImageZoomsToFourTimesAndPansWithoutTurningPage()
	{
		// The tutorial is built with no intent, straight on its first page.
		EasyHealthOneTimeTutorial tutorial = start(EasyHealthOneTimeTutorial.class, null);
		tutorial.findViewById(R.id.swipeconfirmviewText).performClick();
		ImageView img = (ImageView) tutorial.findViewById(R.id.instructionimg);
		float fitted = matrixValue(img, Matrix.MSCALE_X);
		long t = SystemClock.uptimeMillis();
		touch(img, t, t, MotionEvent.ACTION_DOWN, 100, 200);
		// The second finger goes down at pointer index 1, which starts a pinch.
		touch(img, t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 300, 200);
		for (int i = 1; i <= 10; i++)
		{
			// Each move spreads the fingers 100 px further apart. The gap grows from 200 to 1200
			// px, which is 6x, but the scale ends at 4x the fitted scale.
			touch(img, t, t + 10 + 100 * i, MotionEvent.ACTION_MOVE, 100 - 50 * i, 200, 300 + 50 * i, 200);
		}
		touch(img, t, t + 1100, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), -400, 200, 800, 200);
		touch(img, t, t + 1110, MotionEvent.ACTION_UP, -400, 200);
		assertEquals(4f, matrixValue(img, Matrix.MSCALE_X) / fitted, 0.01f);

		float x = matrixValue(img, Matrix.MTRANS_X);
		// A 60 px drag is under 80 px, so flingFrom makes it slow. The zoomed image pans 60 px
		// left and no page is turned.
		flingFrom(img, 100, 200, 40, 200);
		assertEquals(x - 60, matrixValue(img, Matrix.MTRANS_X), 0.5f);
		assertEquals("(1 of 6)", text(tutorial, R.id.instructionviewText));
	}

	/** With log_to_drive set, a crash's stack trace lands in the log folder and goes on to the old handler. */
	@Test
	public void crashIsLoggedToFileAndPassedOn() throws Exception
	{
		// The default handler and log flag are both global, so they are restored in finally for
		// the tests that follow.
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		Throwable[] passedOn = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn[0] = e);
		EasyHealthCommonUtils.log_to_drive = true;
		try
		{
			// Building the main menu installs the app's crash handler. That handler logs the crash
			// and then passes it on to the lambda set above.
			Robolectric.buildActivity(EasyHealthMainMenu.class).setup();
			RuntimeException crash = new RuntimeException("meter gone");
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
			assertEquals(crash, passedOn[0]);
			// Exactly one log file whose name has this prefix must appear in the log folder.
			File[] logs = new File(EasyHealthCommonUtils.get_log_folder()).listFiles((dir, name) -> name.startsWith("RequestDeviceConfigParams"));
			assertEquals(1, logs.length);
			String log = new String(java.nio.file.Files.readAllBytes(logs[0].toPath()));
			assertTrue(log.contains("meter gone") && log.contains("crashIsLoggedToFileAndPassedOn"));
		} finally
		{
			EasyHealthCommonUtils.log_to_drive = false;
			Thread.setDefaultUncaughtExceptionHandler(old);
		}
	}

	private static Context context()
	{
		return RuntimeEnvironment.getApplication();
	}

	private static <T extends Activity> T start(Class<T> activityClass, Intent intent)
	{
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	private static EasyHealthInstruction openInstructions()
	{
		// The flag skips the tutorial, and clearing the menu's started activities makes the
		// Instructions intent the next one read.
		EasyHealthCommonUtils.shPreferenceSetData(context(), "one_time_tutorial_shown", true);
		EasyHealthMainMenu menu = Robolectric.buildActivity(EasyHealthMainMenu.class).setup().get();
		shadowOf(menu).clearNextStartedActivities();
		menu.findViewById(R.id.instruction).performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(EasyHealthInstruction.class.getName(), intent.getComponent().getClassName());
		return start(EasyHealthInstruction.class, intent);
	}

	private static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void assertStarted(Activity activity, Class<?> expected)
	{
		assertEquals(expected.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	private static void assertShows(Activity activity, int drawableId)
	{
		ImageView img = (ImageView) activity.findViewById(R.id.instructionimg);
		// sameAs compares the pixels of the shown page with the expected drawable's bitmap.
		assertTrue(((BitmapDrawable) img.getDrawable()).getBitmap().sameAs(((BitmapDrawable) activity.getDrawable(drawableId)).getBitmap()));
	}

	/** A long press on the page opens the full-screen view, which shows that same page. */
	private static void assertFullScreenOfShownPage(Activity activity)
	{
		View img = activity.findViewById(R.id.instructionimg);
		long t = SystemClock.uptimeMillis();
		touch(img, t, t, MotionEvent.ACTION_DOWN, 150, 150);
		// Holding the finger down for a second lets the long-press timeout fire before the finger
		// is lifted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(img, t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 150, 150);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(EasyHealthInstructionFullScreenView.class.getName(), intent.getComponent().getClassName());
		Activity full = start(EasyHealthInstructionFullScreenView.class, intent);
		ImageView fullImg = (ImageView) full.findViewById(R.id.instructionviewimg);
		assertTrue(((BitmapDrawable) fullImg.getDrawable()).getBitmap().sameAs(((BitmapDrawable) ((ImageView) img).getDrawable()).getBitmap()));
	}

	private static void choose(Activity activity, int spinnerId, int position)
	{
		((Spinner) activity.findViewById(spinnerId)).setSelection(position);
		// Idles the looper so the spinner's selection callback runs and the page updates.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A quick horizontal swipe on the page, dx pixels (negative is leftward). */
	private static void fling(Activity activity, int dx)
	{
		View img = activity.findViewById(R.id.instructionimg);
		long t = SystemClock.uptimeMillis();
		touch(img, t, t, MotionEvent.ACTION_DOWN, 150, 200);
		// Two moves 10 ms apart cover the distance quickly, which reads as a fling.
		touch(img, t, t + 10, MotionEvent.ACTION_MOVE, 150 + dx / 2, 200);
		touch(img, t, t + 20, MotionEvent.ACTION_MOVE, 150 + dx, 200);
		touch(img, t, t + 20, MotionEvent.ACTION_UP, 150 + dx, 200);
	}

	/** A swipe from one point to another: quick if it spans 80 px or more, in 60 px steps a second apart otherwise. */
	private static void flingFrom(View view, int x1, int y1, int x2, int y2)
	{
		long t = SystemClock.uptimeMillis();
		// The span is the sum of the x and y distances. For example, (100,200) to (40,200) is 60
		// px, below 80, so the move takes 1000 ms.
		long step = Math.abs(x2 - x1) + Math.abs(y2 - y1) > 80 ? 10 : 1000;
		touch(view, t, t, MotionEvent.ACTION_DOWN, x1, y1);
		touch(view, t, t + step, MotionEvent.ACTION_MOVE, x2, y2);
		touch(view, t, t + step, MotionEvent.ACTION_UP, x2, y2);
	}

	/** Touches the screen with one pointer per (x, y) pair, given relative to the view. */
	private static void touch(View view, long downTime, long time, int action, float... xy)
	{
		int[] at = new int[2];
		view.getLocationInWindow(at);
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++)
		{
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			// The points are shifted by the view's window position because the event is dispatched
			// from the root view.
			coords[i].x = at[0] + xy[2 * i];
			coords[i].y = at[1] + xy[2 * i + 1];
		}
		// Builds one event carrying every pointer, with default meta state, precision 1 and no
		// device or edge flags.
		MotionEvent event = MotionEvent.obtain(downTime, time, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
		view.getRootView().dispatchTouchEvent(event);
		// The event came from the MotionEvent pool, so it is recycled once dispatched.
		event.recycle();
	}

	private static float matrixValue(ImageView img, int index)
	{
		float[] values = new float[9];
		// The image matrix is read as its 9 values in row order, and index picks scale or
		// translation.
		img.getImageMatrix().getValues(values);
		return values[index];
	}
}
