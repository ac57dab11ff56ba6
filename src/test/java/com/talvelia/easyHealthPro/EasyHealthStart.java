/*
 * Boots the app the way a launcher would, by resolving the manifest's launcher activity. It then
 * saves a PNG of the drawn screen and checks that the screen is the main menu showing its data
 * list and instruction views.
 */
package com.talvelia.easyHealthPro;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host: the launcher activity that the manifest declares, once the
 * tutorial has been seen, and writes a picture of its screen to target/easyhealth-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EasyHealthStart
{
	@Test
	public void start() throws Exception
	{
		EasyHealthCommonUtils.shPreferenceSetData(RuntimeEnvironment.getApplication(), "one_time_tutorial_shown", true);
		// Resolving MAIN/LAUNCHER through the package manager makes the test follow whatever
		// activity the manifest names; setPackage limits the match to this app.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.talvelia.easyHealthPro");
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
		Class<? extends Activity> launcherClass = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcherClass, launch).setup().get();

		View screen = activity.getWindow().getDecorView();
		// After setup() the window has been laid out, so the decor view has its real size here.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// FileOutputStream does not create the target directory, so it must already exist under
		// the working directory.
		try (FileOutputStream out = new FileOutputStream("target/easyhealth-start.png"))
		{
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The picture is written before the assertions, so it exists even when they fail.
		assertTrue(activity instanceof EasyHealthMainMenu);
		assertTrue(activity.findViewById(R.id.datalist).isShown() && activity.findViewById(R.id.instruction).isShown());
	}
}
