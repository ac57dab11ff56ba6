package com.talvelia.easyHealthPro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class EasyHealthSettingsTest {

	private final Context app = RuntimeEnvironment.getApplication();

	private EasyHealthMainMenu mainMenu(int numUser) {
		EasyHealthCommonUtils.shPreferenceSetData(app, "one_time_tutorial_shown", true);
		EasyHealthCommonUtils.shPreferenceSetData(app, "auto_sync_selected", false);
		EasyHealthCommonUtils.shPreferenceSetData(app, "num_user", numUser);
		return Robolectric.buildActivity(EasyHealthMainMenu.class).setup().get();
	}

	private static String nextStarted(Activity activity) {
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
			shadowMenu.receiveResult(popupIntent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
			assertEquals(screens[i].getName(), nextStarted(menu));
		}
	}
}
