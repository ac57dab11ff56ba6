/*
 * Displays one instruction image full screen in a zoomable TouchImageView. The drawable id comes
 * from the static EasyHealthCommonUtils.instructionImgResId, which the one-time tutorial updates
 * every time it shows an image. The screen closes when the drawable comes back null.
 */
package com.talvelia.easyHealthPro;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Window;

public class EasyHealthInstructionFullScreenView extends Activity
{

	private static final String TAG = "EasyHealthInstructionFullScreenView";
	private static final boolean D = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.instructionfullscreenview);
		
		TouchImageView instrutionImgView =(TouchImageView)findViewById(R.id.instructionviewimg);
		Resources res = getResources();
		Drawable imgDrawable = res.getDrawable(EasyHealthCommonUtils.instructionImgResId);
		if (imgDrawable!=null)
		{
			instrutionImgView.setImageDrawable(imgDrawable);
		}else
		{
			finish();
		}
	}
}
