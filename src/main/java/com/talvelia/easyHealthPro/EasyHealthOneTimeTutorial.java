/*
 * Steps through six intro images one at a time. Horizontal flings move forward or back through an
 * index clamped to the image range, a long press opens the current image full screen, and tapping
 * the hint text dismisses the swipe overlay. Each image shown is also stored in the static
 * EasyHealthCommonUtils.instructionImgResId, so the full-screen view loads the same one. The
 * result is set to RESULT_CANCELED on creation and nothing here changes it.
 */
package com.talvelia.easyHealthPro;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

public class EasyHealthOneTimeTutorial extends Activity implements GestureDetector.OnGestureListener{

	/**
	 * Created in onCreate with this activity as its listener. Both the image's touch listener and
	 * onTouchEvent feed it.
	 */
	GestureDetector gestureScanner;
	private static final String TAG = "EasyHealthOneTimeTutorial";
	private static final boolean D = true;
	/**
	 * Must equal the number of cases in the switch in showAppIntroInstructionImage, because it
	 * bounds the index and is printed as the total.
	 */
	private int MAX_APP_INTRO_IMG=6;
	private int instructionImgIndex=0;
	
    /**
     * A fling counts as a swipe only when it exceeds this distance in pixels and this speed in
     * pixels per second.
     */
    private static final int SWIPE_MIN_DISTANCE = 80;
    private static final int SWIPE_THRESHOLD_VELOCITY = 150;

    
	/**
	 * Commands passed to showInstructionImage to reset, advance or step back the index.
	 */
	private final int SHOW_IMG_FRM_START=0;
	private final int SHOW_NEXT_IMG=1;
	private final int SHOW_PREVIOUS_IMG=2;
	private final int SHOW_END_IMG=3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Set before anything else, so leaving with Back hands the caller a cancelled result.
		setResult(Activity.RESULT_CANCELED);
		
		setContentView(R.layout.onetimetutorial);
		// Safe before gestureScanner exists, because showing an image never touches the detector.
		showInstructionImage(SHOW_IMG_FRM_START);
		gestureScanner = new GestureDetector(this);
		
		TouchImageView instructionImgView=(TouchImageView)findViewById(R.id.instructionimg);
		instructionImgView.setMaxZoom(4f);
		instructionImgView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return gestureScanner.onTouchEvent(motionEvent);
			}
		});
		
		FrameLayout SwipeFrameLayout =(FrameLayout)findViewById(R.id.swipe);
		// Makes the swipe hint overlay 90% opaque, so the image shows faintly through it.
		SwipeFrameLayout.setAlpha(0.90f);
		
		TextView swipeConfirmViewText =(TextView)findViewById(R.id.swipeconfirmviewText);
		swipeConfirmViewText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					//remove swipe frame layout from visibility
					FrameLayout SwipeFrameLayout =(FrameLayout)findViewById(R.id.swipe);
					// INVISIBLE keeps the overlay's space in the layout. Turning off clickable
					// stops the hidden frame from taking taps.
					SwipeFrameLayout.setVisibility(View.INVISIBLE);	
					SwipeFrameLayout.setClickable(false);
			}
		});
		
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
        	if(D){Log.v(TAG, "fling called");};
            // A right-to-left drag moves forward. For example, a fling from x=400 to x=250 at 600
            // px/s gives 150 > 80 and 600 > 150, so the next image is shown. Vertical flings match
            // the later branches but return false, leaving the event unconsumed.
            if((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE 
            		&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
            	
                showInstructionImage(SHOW_NEXT_IMG);
                return true;
                
            }  else if ((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE 
            		&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
            	
                showInstructionImage(SHOW_PREVIOUS_IMG);
                return true;
                
            } 
            else if ((e1.getY() - e2.getY()) > SWIPE_MIN_DISTANCE 
                    && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                  
                  return false;
            } 
            else if ((e2.getY() - e1.getY()) > SWIPE_MIN_DISTANCE 
                    && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                  
                  return false;
            }
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		if(D){Log.v(TAG, "onLongPress called");};
		// Opens the image last shown, because the full-screen view reads the id that
		// showAppIntroInstructionImage stored.
		Intent easyHealthInstructionFullScreenViewIntent =new Intent(getApplicationContext(), EasyHealthInstructionFullScreenView.class);
		easyHealthInstructionFullScreenViewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(easyHealthInstructionFullScreenViewIntent);
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	/**
	 * Single entry point for every image change. The "App Intro" log is written on each call
	 * regardless of D.
	 */
	public void showInstructionImage(int instructionOptionSelected)
	{
			Log.v(TAG, "App Intro");
			showAppIntroInstructionImage(instructionOptionSelected);
	}
	
	public void showAppIntroInstructionImage(int instructionOptionSelected)
	{
		int instructionImgResID=-1;
		
		int totalInstructionImg=MAX_APP_INTRO_IMG;
		
		// Next stops at index 5 (6 - 1) and back stops at 0. Any command other than start or next,
		// including SHOW_END_IMG, takes the backward branch.
		if(instructionOptionSelected==SHOW_IMG_FRM_START) 
		{
			instructionImgIndex=0;
		}else if(instructionOptionSelected==SHOW_NEXT_IMG)
		{
			if (instructionImgIndex<(totalInstructionImg-1))
			{
				instructionImgIndex=instructionImgIndex+1;}
		}
		else 
		{
			if (0<instructionImgIndex) 
			{
				instructionImgIndex=instructionImgIndex-1;
				
			}
		}
			
			// Maps indices 0 to 5 onto the six drawables. Any other index leaves -1, so the view
			// and counter stay unchanged.
			switch (instructionImgIndex) 
			{	
			case 0:
				instructionImgResID=R.drawable.introhomepage1;
				break;
			case 1:
				instructionImgResID=R.drawable.introhomepage2;
				break;
			case 2:
				instructionImgResID=R.drawable.introhomepage3;
				break;
			case 3:
				instructionImgResID=R.drawable.introresults;
				break;
			case 4:
				instructionImgResID=R.drawable.intrograph1;
				break;
			case 5:
				instructionImgResID=R.drawable.intrograph2;
				break;
				
			default:
				break;
			}
			
				if(instructionImgResID!=-1) 
				{
					TouchImageView instructionImgView=(TouchImageView)findViewById(R.id.instructionimg);
					Resources res = getResources();
					instructionImgView.setImageDrawable(res.getDrawable(instructionImgResID));
					// Stored for EasyHealthInstructionFullScreenView, which loads this id when it
					// is created.
					EasyHealthCommonUtils.instructionImgResId=instructionImgResID;
					int instructionImgIndexCurrent=instructionImgIndex+1;
					TextView instructionviewText =(TextView)findViewById(R.id.instructionviewText);
					// The counter is 1-based, so index 2 displays "(3 of 6)".
					instructionviewText.setText(new StringBuilder("(").append(instructionImgIndexCurrent).append(" of ").append(totalInstructionImg).append(")"));
				}
	}

	@Override
	public boolean onTouchEvent(MotionEvent me){
	    return gestureScanner.onTouchEvent(me);
	}
}
