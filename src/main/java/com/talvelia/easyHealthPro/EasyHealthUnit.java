package com.talvelia.easyHealthPro;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.RadioGroup;

/**
 * Unit settings. Each of the four choices is stored in preferences as soon as it is made:
 * mg_dl_selected (mg/dL, g/dL and mg/dL for uric acid, or mmol/L and µmol/L), kg_selected,
 * kPa_selected and inch_selected. The screen opens showing the stored ones.
 */
public class EasyHealthUnit extends Activity {
	
	private static final String TAG = "EasyHealthUnit";
	private static final boolean D = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.unit);

		// Each group shows the stored choice first and then gets its listener, so showing it does
		// not write it again. The defaults are those the readers of these keys use.
		setUnitGroup(R.id.unitmgdlgroup, R.id.unitmgdl, R.id.unitmmoll,
				EasyHealthCommonUtils.sh_MG_DL_unit_selectedKey, EasyHealthCommonUtils.shDefault_MG_DL_unit_selectedVal);
		setUnitGroup(R.id.unitkggroup, R.id.unitkg, R.id.unitlbs,
				EasyHealthCommonUtils.sh_KG_unit_selectedKey, EasyHealthCommonUtils.shDefault_KG_unit_selectedVal);
		setUnitGroup(R.id.unitkpagroup, R.id.unitkpa, R.id.unitmmhg,
				EasyHealthCommonUtils.sh_k_PA_unit_selectedKey, EasyHealthCommonUtils.shDefault_k_PA_unit_selectedVal);
		setUnitGroup(R.id.unitinchgroup, R.id.unitinch, R.id.unitcm,
				EasyHealthCommonUtils.sh_inch_unit_selectedKey, EasyHealthCommonUtils.shDefault_inch_unit_selectedVal);
	}

	/**
	 * trueResId is the button that stands for the preference being true.
	 */
	private void setUnitGroup(int groupResId, final int trueResId, int falseResId, final String key, boolean defaultValue) {
		RadioGroup unitGroup = (RadioGroup)findViewById(groupResId);
		boolean selected = EasyHealthCommonUtils.shPreferenceGetData(getApplicationContext(), key, defaultValue);
		unitGroup.check(selected ? trueResId : falseResId);
		unitGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (D) Log.d(TAG, "Unit changed: " + key + " = " + (checkedId == trueResId));
				EasyHealthCommonUtils.shPreferenceSetData(getApplicationContext(), key, checkedId == trueResId);
			}
		});
	}
}
