/*
 * Drives a paged instruction viewer in which one spinner picks a topic (the app intro or one of
 * three meters) and a second spinner picks a mode within that topic. Each spinner change rebuilds
 * the mode list where needed, resets to the first image and calls showInstructionImage, which
 * dispatches on the selected strings to one per-topic method. Each per-topic method moves the
 * shared instructionImgIndex, maps it to a drawable and an optional caption, and updates the "(n
 * of m)" counter. Horizontal flings on the image step forward or back through the same path, and a
 * long press opens EasyHealthInstructionFullScreenView. The two selected positions and
 * instructionImgIndex are instance state shared by every method.
 */
package com.talvelia.easyHealthPro;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own spinner listener and gesture listener, so every selection and every detected
 * gesture ends in a call to showInstructionImage or starts the full-screen activity.
 */
public class EasyHealthInstruction extends Activity implements AdapterView.OnItemSelectedListener, GestureDetector.OnGestureListener { 
	
	private static final String TAG = "EasyHealthInstruction";
	/**
	 * Debug switch: every verbose Log.v call in this class is guarded by it, so setting it false
	 * silences them at no other cost.
	 */
	private static final boolean D = true;
	
	/**
	 * Created in onCreate and fed both from the image's touch listener and from the activity's own
	 * onTouchEvent, so gestures on or off the image reach onFling and onLongPress.
	 */
	GestureDetector gestureScanner;
	ArrayAdapter<String> optionListSpinnerAdapter = null;
	ArrayAdapter<String> modeListSpinnerAdapter = null;
	
	/**
	 * Backing lists for the two spinners; modeList is refilled in place by setModeListData, so the
	 * adapter built over it must keep that same list object.
	 */
	List<String> optionList = null;
	List<String> modeList = null;
	
	/**
	 * Start at -1 and are set in onCreate before the first showInstructionImage call; a list get
	 * at -1 would throw, so these assignments must come first.
	 */
	int optionListSelectedItemPos = -1;
	int modeListSelectedItemPos = -1;
	
	private final String APP_INTRO_STRING = "App Intro";
	private final String BPGC_METER_STRING = "BPGC";
	private final String GCU_METER_STRING = "GCU";
	private final String GCHB_METER_STRING = "GCHb";
	
	private final String APP_INTRO_H_PAGE_STRING = "Home Page";
	private final String APP_INTRO_RESULTS_STRING = "Results";
	private final String APP_INTRO_GRAPH_STRING = "Graph";
	
    /**
     * These indices must match the positions of the matching strings in OPTION_STRING, because
     * onItemSelected passes the raw spinner position to setModeListData, which compares it with
     * these values.
     */
    private final int APP_INTRO_INDEX = 0;
    private final int BPGC_METER_INDEX = 1;
    private final int GCU_METER_INDEX = 2;
    private final int GCHB_METER_INDEX = 3;
    
    /**
     * Order here fixes the order of the topic spinner, and with it the position-to-index mapping
     * used by setModeListData.
     */
    private final String OPTION_STRING[] = {APP_INTRO_STRING, BPGC_METER_STRING, GCU_METER_STRING, GCHB_METER_STRING};
    private final int MAX_OPTIONS = OPTION_STRING.length;
    private final int MAX_MODE_OPTIONS = 5;
    
    /**
     * Image counts per mode; each is the shown total in the counter and one more than the highest
     * index the "next" step may reach, e.g. 3 allows indices 0, 1 and 2.
     */
    private int MAX_APP_INTRO_H_PAGE_INSTRUCTION_IMG    = 3;
    private int MAX_APP_INTRO_RESULTS_INSTRUCTION_IMG   = 1; 
    private int MAX_APP_INTRO_GRAPH_INSTRUCTION_IMG     = 2;
	
    private int MAX_BP_INSTRUCTION_IMG                  = 6;
    private int MAX_GLUCOSE_INSTRUCTION_IMG             = 8;
    private int MAX_CHOLESTEROL_INSTRUCTION_IMG         = 8;
    private int MAX_BPGC_CHOLESTEROL_INSTRUCTION_IMG    = 9;
    private int MAX_HEMOGLOBIN_INSTRUCTION_IMG          = 8;
    private int MAX_URIC_ACID_INSTRUCTION_IMG           = 8;
    

	/**
	 * Position of the current image within the current mode, shared by every show method; it is
	 * reset to 0 whenever a spinner selection changes.
	 */
	private int instructionImgIndex = 0;
	

    /**
     * Navigation commands passed to the show methods; any value other than start or next is
     * handled as a step back, which is how SHOW_PREVIOUS_IMG is treated.
     */
    private final int SHOW_IMG_FRM_START = 0;
    private final int SHOW_NEXT_IMG = 1;
    private final int SHOW_PREVIOUS_IMG = 2;
    private final int SHOW_END_IMG = 3;
    
    /**
     * Target opened when the caption text is clicked; it stays null until a meter's first image
     * with an HTML caption is shown, and the click handler does nothing while it is null.
     */
    private String onClickURL = null;
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	        
		Spinner optionListSpinner = null;
		Spinner modeListSpinner = null;
		
		super.onCreate(savedInstanceState);          
		// The no-title feature must be requested before setContentView, or the window rejects the
		// request once content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.instruction);
		
	    // Stretches the window to fill the screen in both directions after the layout is set.
	    getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

	    /* Populate title option data to populate option spinner (spinner 1) */
	    createString();
	    
	    optionList = new ArrayList<String>();
	    modeList = new ArrayList<String>();
	    
	    
	    // Copies the topic names in OPTION_STRING order, so spinner position i maps to topic index
	    // i.
	    for(int i=0; i<MAX_OPTIONS; i++) {
	    	optionList.add(OPTION_STRING[i]);
	    }  	    
	    
	    
	  	/* 1) Titles spinner data setup 2) mode spinner data setup called setModeListData(0)
	   	 * 3) show instruction images of app intro 	    
	   	 */
	    optionListSpinner = (Spinner) findViewById( R.id.selectmeterspinner);
		// The adapter wraps optionList itself, so the spinner shows exactly the four topic names
		// added above.
		optionListSpinnerAdapter = new ArrayAdapter<String> (this, R.layout.spinner_item, optionList);
		optionListSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);		
		optionListSpinner.setAdapter(optionListSpinnerAdapter);
		optionListSpinner.setOnItemSelectedListener(this);
		// Selecting the app intro here matches the spinner's default first item, so the first
		// render and the spinner agree.
		optionListSelectedItemPos = APP_INTRO_INDEX;

		modeListSpinner = (Spinner) findViewById( R.id.selectmodespinner);
		// Built over the still-empty modeList; setModeListData fills that list and calls
		// notifyDataSetChanged on this adapter, so the adapter must exist before that call or it
		// would be used while null.
		modeListSpinnerAdapter = new ArrayAdapter<String> (this, R.layout.spinner_item, modeList);
		modeListSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		modeListSpinner.setAdapter(modeListSpinnerAdapter);
		modeListSpinner.setOnItemSelectedListener(this);			
		modeListSelectedItemPos = 0;
		
		// Fills the mode list with the three app-intro modes and selects the first, which
		// showAppIntroInstructionImage then reads.
		setModeListData(APP_INTRO_INDEX);
		// Renders image 1 of the first app-intro mode so the screen is not blank before any user
		// input.
		showInstructionImage(SHOW_IMG_FRM_START);
		
   		/* Create a new instance of a gesture detector */
	    gestureScanner = new GestureDetector(this);
		
		/* touch image view setup */
		final TouchImageView img = ((TouchImageView) findViewById(R.id.instructionimg));
		// Caps zoom on the instruction image at four times its base size.
		img.setMaxZoom(4f);
		
		img.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
	        public boolean onTouch(View v, MotionEvent motionEvent) {		

				// Hands every touch on the image to the gesture detector and returns its result,
				// so swipes on the image reach onFling and long presses reach onLongPress.
				return gestureScanner.onTouchEvent(motionEvent);
			}	
		}); 
		
    	TextView instructionImgTextView = (TextView)this.findViewById(R.id.instructionimgtext);
    	
    	// after initial view (index =0) open website
		instructionImgTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only opens a page once a show method has stored a target; before that, clicks on
				// the caption are ignored.
				if(onClickURL != null) {
					EasyHealthCommonUtils.OpenWebsite(getApplicationContext(), onClickURL);
				}
			}
		});	

	}
	
	/**
	 * Intro captions with HTML font markup; they are shown through Html.fromHtml on image 0 of
	 * each meter so the colours render instead of the raw tags.
	 */
	String BPGCIntroductionImgText = "";
	String GCHBIntroductionImgText = "";
	String GCUIntroductionImgText = "";
	
	/**
	 * Assigns the three meter intro captions; the BPGC, GCU and GCHb show methods use them for
	 * image 0 of every mode.
	 */
	private void createString() {
		
		BPGCIntroductionImgText = "<font color=#0000ff>Read more </font><font color=#000000> <br> The BPGC is for monitoring your blood pressure, glucose and cholesterol. Results can easily be synched with this application.</font>";
		GCHBIntroductionImgText = "<font color=#0000ff>Read more </font><font color=#000000> <br> or GCHb series of meter is for monitoring your blood glucose, cholesterol, uric acid and hemoglobin values. Results can easily be synched with this application.</font>";
		GCUIntroductionImgText = "<font color=#0000ff>Read more </font><font color=#000000> <br> The GCU or GCHb series of meter is for monitoring your blood glucose, cholesterol, uric acid and hemoglobin values. Results can easily be synched with this application.</font>";
		
		return;
	}
	
	public void showInstructionImage(int showImgId) {

		
		// Dispatches on the selected topic's text rather than its index; anything that is not app
		// intro, BPGC or GCU falls through to the GCHb renderer.
		if (optionList.get(optionListSelectedItemPos).equals(APP_INTRO_STRING)) {
			if(D) Log.v(TAG, APP_INTRO_STRING);
			showAppIntroInstructionImage(showImgId);
		}
		else if(optionList.get(optionListSelectedItemPos).equals(BPGC_METER_STRING)) {
			if(D) Log.v(TAG, "BPGC instruction screen rendering");
			showBPGCInstructionImage(showImgId);
		}
		else if(optionList.get(optionListSelectedItemPos).equals(GCU_METER_STRING)) {
			if(D) Log.v(TAG, "GCU instruction screen rendering");
			showGCUInstructionImage(showImgId);
		}
		else {
			if(D) Log.v(TAG, "GCHB instruction screen rendering");
			showGCHBInstructionImage(showImgId);			
		}  

	}
	

	/**
	 * Steps instructionImgIndex within the bounds of the selected app-intro mode, picks that
	 * mode's drawable, and updates the counter; no caption is shown for these images because
	 * textVisible stays 0.
	 */
	public void showAppIntroInstructionImage(int showImgId) {
		int imgResId = -1;
		int textVisible = 0;
		String TextToShow = null;
		
		// Starting over always resets to the first image regardless of the mode.
		if(showImgId == SHOW_IMG_FRM_START) {
			instructionImgIndex = 0;
		}
		else if (showImgId == SHOW_NEXT_IMG) {
			if(modeList.get(modeListSelectedItemPos).equals(APP_INTRO_H_PAGE_STRING)) {
				// Clamp at the last index: with 3 images the index goes 0 to 1 to 2 and further
				// "next" flings leave it at 2.
				if(instructionImgIndex < MAX_APP_INTRO_H_PAGE_INSTRUCTION_IMG - 1){
				  instructionImgIndex += 1;
				}
			}
			else if(modeList.get(modeListSelectedItemPos).equals(APP_INTRO_RESULTS_STRING)) {
				if(instructionImgIndex < MAX_APP_INTRO_RESULTS_INSTRUCTION_IMG - 1){
				  instructionImgIndex += 1;
				}
			}
			else {
				if(instructionImgIndex < MAX_APP_INTRO_GRAPH_INSTRUCTION_IMG - 1){
				  instructionImgIndex += 1;
				}
			}
		}
		else {
			// A step back stops at 0, so a fling back on the first image leaves it unchanged.
			if(instructionImgIndex > 0) {
				instructionImgIndex -= 1;
			}			
		}
		
		// Total images for the counter text; set with the drawable below so both describe the same
		// mode.
		int maxImg = 0;
		
		if (modeList.get(modeListSelectedItemPos).equals(APP_INTRO_H_PAGE_STRING)) {
			maxImg = MAX_APP_INTRO_H_PAGE_INSTRUCTION_IMG;
			
			// Each case covers one index below maxImg; because the stepping code never moves past
			// maxImg - 1, one of these cases always matches and imgResId is set.
			switch(instructionImgIndex) {
			case 0:
			    imgResId = R.drawable.introhomepage1;
				break;
			case 1:
				imgResId = R.drawable.introhomepage2;
				break;
			case 2:
				imgResId = R.drawable.introhomepage3;
				break;	
			}
		}
		else if(modeList.get(modeListSelectedItemPos).equals(APP_INTRO_RESULTS_STRING)) {
			maxImg = MAX_APP_INTRO_RESULTS_INSTRUCTION_IMG;
			

			switch(instructionImgIndex) {
			case 0:
			    imgResId = R.drawable.introresults;
				break;	
			}
		}
		else {
			maxImg = MAX_APP_INTRO_GRAPH_INSTRUCTION_IMG;
			
			switch(instructionImgIndex) {
			case 0:
			    imgResId = R.drawable.intrograph1;
				break;
			case 1:
				imgResId = R.drawable.intrograph2;
				break;
			}
		}

		// Skips all view updates if no drawable was chosen, so an index with no matching case
		// leaves the previous image and counter on screen.
		if(imgResId != -1) {
			
			TouchImageView img = ((TouchImageView) findViewById(R.id.instructionimg));
			Resources res = getResources();
            Drawable drawable = res.getDrawable(imgResId);
            img.setImageDrawable(drawable);
            
            
            // Publishes the displayed drawable id in a static field of EasyHealthCommonUtils so
            // code outside this activity can tell which image is on screen.
            EasyHealthCommonUtils.instructionImgResId = imgResId;
		
	    	TextView instructionImgTextView = (TextView)this.findViewById(R.id.instructionimgtext);

	    	// With textVisible at 0, the caption view is hidden for every app-intro image.
	    	if(textVisible == 0) {
		    	instructionImgTextView.setVisibility(View.GONE);
	    	}
	    	else {
	    		instructionImgTextView.setVisibility(View.VISIBLE);
			
			    if(instructionImgIndex == 0) {
			    	onClickURL = "http://www.product-site.example/eng/goods.php?act=view&catId=1&no=4";
			    	instructionImgTextView.setClickable(true);
				    instructionImgTextView.setText(Html.fromHtml(TextToShow));
			    }
			    else {
			    	instructionImgTextView.setClickable(false);
			    	instructionImgTextView.setTextColor(android.graphics.Color.BLACK);
			    	instructionImgTextView.setText(TextToShow);
			    }
	    	}
	    	
		    // Converts the zero-based index to a one-based position, e.g. index 2 with 3 images
		    // reads "(3 of 3)".
		    int indxForDisplay = instructionImgIndex + 1;
			TextView instructionviewText;			
			instructionviewText = (TextView) findViewById(R.id.instructionviewText);    
		    instructionviewText.setText("(" + indxForDisplay + " of " + maxImg + ")");
		}
	
	}
	/**
	 * Step captions for the GCHb meter; a step whose case sets no caption leaves TextToShow null
	 * and the caption view is hidden.
	 */
	final String Cholesterol3Text = "Set the depth to 5 for cholesterol tests"; 
	final String Cholesterol4Text = "Insert the code key when you open a new vial of test strips"; 
	final String Cholesterol5Text = "Insert the test strip into the test strip slot and make sure the code number matches the code number on strip vial";
	final String Cholesterol7Text = "Fill the targeting zone completely";
	final String Cholesterol8Text = "Properly dispose of used test strips and lancets";

	final String GlucoseImg4Text = "Insert the code key when you open a new vial of test strips"; 
	final String GlucoseImg5Text = "Insert the test strip into the test strip slot and make sure the code number matches the code number on strip vial";
	final String GlucoseImg7Text = "Fill the targeting zone completely";
	final String GlucoseImg8Text = "Properly dispose of used test strips and lancets";
	
	final String Hemoglobin4Text = "Insert the code key when you open a new vial of test strips"; 
	final String Hemoglobin5Text = "Insert the test strip into the test strip slot and make sure the code number matches the code number on strip vial";
	final String Hemoglobin7Text = "Fill the targeting zone completely";
	final String Hemoglobin8Text = "Properly dispose of used test strips and lancets";
	
	/**
	 * Same step, render and counter flow as the app intro, for the GCHb meter's Glucose,
	 * Cholesterol and Hemoglobin modes; image 0 of every mode shows the GCHb intro picture with
	 * its HTML caption.
	 */
	public void showGCHBInstructionImage(int showImgId) {
		int imgResId = -1;
		String TextToShow = null;
		
		if(showImgId == SHOW_IMG_FRM_START) {
			instructionImgIndex = 0;
		}
		else if (showImgId == SHOW_NEXT_IMG) {
			// The mode names compared here must match the literals added by setModeListData for
			// this meter, or the wrong limit would be applied.
			if(modeList.get(modeListSelectedItemPos).equals("Hemoglobin")) {
				if(instructionImgIndex < MAX_HEMOGLOBIN_INSTRUCTION_IMG - 1){
				  instructionImgIndex += 1;
				}
			}
			else if(modeList.get(modeListSelectedItemPos).equals("Glucose")) {
				if(instructionImgIndex < MAX_GLUCOSE_INSTRUCTION_IMG - 1){
				  instructionImgIndex += 1;
				}
				
			}
			else {
				if(instructionImgIndex < MAX_CHOLESTEROL_INSTRUCTION_IMG - 1){
				  instructionImgIndex += 1;
				}
			}
		}
		else {
			if(instructionImgIndex > 0) {
				instructionImgIndex -= 1;
			}			
		}
		
		int maxImg = 0;
		// Glucose and Cholesterol are matched by name; any other mode, which for this meter is
		// Hemoglobin, takes the final branch.
		if(modeList.get(modeListSelectedItemPos).equals("Glucose")) {
			
			maxImg = MAX_GLUCOSE_INSTRUCTION_IMG;
			
			switch(instructionImgIndex) {
			case 0:
				// Image 0 is shared by all three modes and carries the HTML intro caption that
				// makes the caption clickable below.
				TextToShow = GCHBIntroductionImgText;
			    imgResId = R.drawable.gchb;
				break;
			case 1:
				imgResId = R.drawable.glucose02;
				break;
			case 2:
				imgResId = R.drawable.glucose03;
				break;
			case 3:
				TextToShow = GlucoseImg4Text;
				imgResId = R.drawable.glucose04;
				break;
				
			case 4:
				TextToShow = GlucoseImg5Text;
				imgResId = R.drawable.glucose05;
				break;
			case 5:
				imgResId = R.drawable.glucose06;
				break;
			case 6:
				TextToShow = GlucoseImg7Text;
				imgResId = R.drawable.glucose07;
				break;
			case 7:
				TextToShow = GlucoseImg8Text;
				imgResId = R.drawable.glucose08;
				break;
			}
			
		}
		else if(modeList.get(modeListSelectedItemPos).equals("Cholesterol")) {
			
			maxImg = MAX_CHOLESTEROL_INSTRUCTION_IMG;


			switch(instructionImgIndex) {
			case 0:
				TextToShow = GCHBIntroductionImgText;
			    imgResId = R.drawable.gchb;
				break;
			case 1:
				imgResId = R.drawable.cholesterol02;
				break;
			case 2:
				TextToShow = Cholesterol3Text;
				imgResId = R.drawable.cholesterol03;
				break;
				
			case 3:
				TextToShow = Cholesterol4Text;
				imgResId = R.drawable.cholesterol04;
				break;
			case 4:
				TextToShow = Cholesterol5Text;
				imgResId = R.drawable.cholesterol05;
				break;
			case 5:
				imgResId = R.drawable.cholesterol06;
				break;
			case 6:
				TextToShow = Cholesterol7Text;
				imgResId = R.drawable.cholesterol07;
				break;
			case 7:
				TextToShow = Cholesterol8Text;
				imgResId = R.drawable.cholesterol08;
				break;
			}
		}
		else {

			maxImg = MAX_HEMOGLOBIN_INSTRUCTION_IMG; 		
			
			switch(instructionImgIndex) {
			case 0:
				TextToShow = GCHBIntroductionImgText;
			    imgResId = R.drawable.gchb;
				break;
			case 1:
				imgResId = R.drawable.hemoglobin02;
				break;
			case 2:
				imgResId = R.drawable.hemoglobin03;
				break;
				
			case 3:
				TextToShow = Hemoglobin4Text;
				imgResId = R.drawable.hemoglobin04;
				break;
			case 4:
				TextToShow = Hemoglobin5Text;
				imgResId = R.drawable.hemoglobin05;
				break;
			case 5:
				imgResId = R.drawable.hemoglobin06;
				break;
			case 6:
				TextToShow = Hemoglobin7Text;
				imgResId = R.drawable.hemoglobin07;
				break;
			case 7:
				TextToShow = Hemoglobin8Text;
				imgResId = R.drawable.hemoglobin08;
				break;
			}	
		}

		// Rendering runs only when a case matched; the upper bound on the index keeps it within
		// each switch's cases.
		if(imgResId != -1) {
		    
			TouchImageView img = ((TouchImageView) findViewById(R.id.instructionimg));
			Resources res = getResources();
            Drawable drawable = res.getDrawable(imgResId);
            img.setImageDrawable(drawable);
            
            EasyHealthCommonUtils.instructionImgResId = imgResId;
            
		
	    	TextView instructionImgTextView = (TextView)this.findViewById(R.id.instructionimgtext);

	    	// A null caption hides the text view entirely, so steps without a caption take no
	    	// space below the image.
	    	if(TextToShow == null) {
		    	instructionImgTextView.setVisibility(View.GONE);
	    	}
	    	else {
	    		instructionImgTextView.setVisibility(View.VISIBLE);
			
			    // Only image 0 carries HTML markup and a link target; it is parsed with
			    // Html.fromHtml and made clickable.
			    if(instructionImgIndex == 0) {
			    	onClickURL = "http://www.product-site.example/eng/goods.php?act=view&catId=1&no=4";
			    	instructionImgTextView.setClickable(true);
				    instructionImgTextView.setText(Html.fromHtml(TextToShow));
			    }
			    else {
			    	instructionImgTextView.setClickable(false);
			    	// Later captions are plain strings, so they are set directly in black and made
			    	// non-clickable, leaving any stored target unused until image 0 is shown
			    	// again.
			    	instructionImgTextView.setTextColor(android.graphics.Color.BLACK);
			    	instructionImgTextView.setText(TextToShow);
			    }
	    	}
	    	
		    int indxForDisplay = instructionImgIndex + 1;
			TextView instructionviewText;			
			instructionviewText = (TextView) findViewById(R.id.instructionviewText);    
		    instructionviewText.setText("(" + indxForDisplay + " of " + maxImg + ")");
		}
	   
	}
	
	//BPGC strings
	final String BPImg2Text = "Slide the cuff onto your upper arm"; 
	/**
	 * Step captions for the BPGC meter; the BP mode captions images 2 to 5 and leaves image 6
	 * without text.
	 */
	final String BPImg3Text = "Pull the flap tight and connect the hook-and-loop fasteners"; 
	final String BPImg4Text = "Make sure the tube is not kinked";
	final String BPImg5Text = "Press start and do not move during the measurement";
	
	final String BPGCGlucoseImg4Text = "Insert the code key when you open a new vial of test strips"; 
	final String BPGCGlucoseImg5Text = "Insert the test strip into the strip slot";
	final String BPGCGlucoseImg7Text = "Fill the targeting zone completely";
	final String BPGCGlucoseImg8Text = "Properly dispose of used test strips and lancets";
	
	final String BPGCCholesterol3Text = "Set the depth to 5 for cholesterol tests"; 
	final String BPGCCholesterol4Text = "Insert the code key when you open a new vial of test strips"; 
	final String BPGCCholesterol5Text = "Insert the test strip into the test strip slot";
	final String BPGCCholesterol8Text = "Be sure to fill the targeting zone with enough blood";
	final String BPGCCholesterol9Text = "Properly dispose of used test strips and lancets";
	
	/**
	 * Same flow as the other meter renderers for BPGC's BP, Glucose and Cholesterol modes; its
	 * Cholesterol mode has 9 images, one more than the other meters' cholesterol sequences.
	 */
	public void showBPGCInstructionImage(int showImgId) {
		
		int maxImg = 0;
		
		int imgResId = -1;
		String TextToShow = null;

		if(showImgId == SHOW_IMG_FRM_START) {
			instructionImgIndex = 0;
		}
		else if(showImgId == SHOW_NEXT_IMG){
			// BP and Glucose are matched by name and any other mode uses the 9-image cholesterol
			// limit, so an index up to 8 is reachable only in that mode.
			if(modeList.get(modeListSelectedItemPos).equals("BP")) {
				if(instructionImgIndex < MAX_BP_INSTRUCTION_IMG - 1){
				  instructionImgIndex += 1;
				}
			}
			else if(modeList.get(modeListSelectedItemPos).equals("Glucose")) {
				if(instructionImgIndex < MAX_GLUCOSE_INSTRUCTION_IMG - 1){
				  instructionImgIndex += 1;
				}
			}
			else {
				if(instructionImgIndex < MAX_BPGC_CHOLESTEROL_INSTRUCTION_IMG - 1){
				  instructionImgIndex += 1;
				}
			}
		}
		else {
			if(instructionImgIndex > 0) {
				instructionImgIndex -= 1;
			}
		}

		// The same name tests pick maxImg and the drawable, keeping the counter total in step with
		// the limit used while stepping.
		if(modeList.get(modeListSelectedItemPos).equals("BP")) {

			maxImg = MAX_BP_INSTRUCTION_IMG;
			
			switch(instructionImgIndex) {
			case 0:
				imgResId = R.drawable.bpgc;
				TextToShow = BPGCIntroductionImgText;
				break;
			case 1:
				imgResId = R.drawable.bp02;
				TextToShow = BPImg2Text;
				break;
			case 2:
				imgResId = R.drawable.bp03;
				TextToShow = BPImg3Text;
				break;
			case 3:
				imgResId = R.drawable.bp04;
				TextToShow = BPImg4Text;
				break;
			case 4:
				imgResId = R.drawable.bp05;
				TextToShow = BPImg5Text;
				break;
			case 5:
				imgResId = R.drawable.bp06;
				break;
			}	
		}
		else if(modeList.get(modeListSelectedItemPos).equals("Glucose")) {

			maxImg = MAX_GLUCOSE_INSTRUCTION_IMG;

			switch(instructionImgIndex) {
			case 0:
				imgResId = R.drawable.bpgc;
				TextToShow = BPGCIntroductionImgText;
				break;
			case 1:
				imgResId = R.drawable.bpgcglucose02;
				break;
			case 2:
				imgResId = R.drawable.bpgcglucose03;
				break;
				
			case 3:
				imgResId = R.drawable.bpgcglucose04;
				TextToShow = BPGCGlucoseImg4Text;
				break;
			case 4:
				imgResId = R.drawable.bpgcglucose05;
				TextToShow = BPGCGlucoseImg5Text;
				break;
			case 5:
				imgResId = R.drawable.bpgcglucose06;
				break;
			case 6:
				imgResId = R.drawable.bpgcglucose07;
				TextToShow = BPGCGlucoseImg7Text;
				break;
			case 7:
				imgResId = R.drawable.bpgcglucose08;
				TextToShow = BPGCGlucoseImg8Text;
				break;
			}
			
		}
		else {
			
			// Nine images here, so the counter reads up to "(9 of 9)" for index 8.
			maxImg = MAX_BPGC_CHOLESTEROL_INSTRUCTION_IMG;	
		
			switch(instructionImgIndex) {
			case 0:
				imgResId = R.drawable.bpgc;
				TextToShow = BPGCIntroductionImgText;
				break;
			case 1:
				imgResId = R.drawable.bpgccholesterol02;
				break;
			case 2:
				imgResId = R.drawable.bpgccholesterol03;
				TextToShow = BPGCCholesterol3Text;
				break;
			case 3:
				imgResId = R.drawable.bpgccholesterol04;
				TextToShow = BPGCCholesterol4Text;
				break;
				
			case 4:
				imgResId = R.drawable.bpgccholesterol05;
				TextToShow = BPGCCholesterol5Text;
				break;
			case 5:
				imgResId = R.drawable.bpgccholesterol06;
				break;
			case 6:
				imgResId = R.drawable.bpgccholesterol07;
				break;
			case 7:
				imgResId = R.drawable.bpgccholesterol08;
				TextToShow = BPGCCholesterol8Text;
				break;
				
			case 8:
				imgResId = R.drawable.bpgccholesterol09;
				TextToShow = BPGCCholesterol9Text;
				break;
			}	
		}
	
		
		if(imgResId != -1) {
		    
			TouchImageView img = ((TouchImageView) findViewById(R.id.instructionimg));
			Resources res = getResources();
            Drawable drawable = res.getDrawable(imgResId);
            img.setImageDrawable(drawable);
            
            EasyHealthCommonUtils.instructionImgResId = imgResId;
            
		
	    	TextView instructionImgTextView = (TextView)this.findViewById(R.id.instructionimgtext);

	    	if(TextToShow == null) {
		    	instructionImgTextView.setVisibility(View.GONE);
	    	}
	    	else {
	    		instructionImgTextView.setVisibility(View.VISIBLE);
			
			    if(instructionImgIndex == 0) {
			    	// Each meter stores its own link target when its image 0 caption is shown, so
			    	// the caption click opens the page for whichever meter was last shown at image
			    	// 0.
			    	onClickURL = "http://www.product-site.example/eng/goods.php?act=view&catId=1&no=16";
			    	instructionImgTextView.setClickable(true);
				    instructionImgTextView.setText(Html.fromHtml(TextToShow));
			    }
			    else {
			    	instructionImgTextView.setClickable(false);
			    	instructionImgTextView.setTextColor(android.graphics.Color.BLACK);
			    	instructionImgTextView.setText(TextToShow);
			    }
	    	}
	    	
		    int indxForDisplay = instructionImgIndex + 1;
			TextView instructionviewText;			
			instructionviewText = (TextView) findViewById(R.id.instructionviewText);    
		    instructionviewText.setText("(" + indxForDisplay + " of " + maxImg + ")");
		}
	}
	
	//GCU STRINGS
	
	final String GCUGlucoseImg4Text = "Insert the code key when you open a new vial of test strips"; 
	/**
	 * Step captions for the GCU meter's Glucose, Cholesterol and Uric Acid sequences.
	 */
	final String GCUGlucoseImg5Text = "Insert the test strip into the test strip slot and make sure the code number matches the code number on strip vial";
	final String GCUGlucoseImg7Text = "Fill the targeting zone completely";
	final String GCUGlucoseImg8Text = "Properly dispose of used test strips and lancets";
	
	final String GCUCholesterol3Text = "Set the depth to 5 for cholesterol tests"; 
	final String GCUCholesterol4Text = "Insert the code key when you open a new vial of test strips"; 
	final String GCUCholesterol5Text = "Insert the test strip into the test strip slot and make sure the code number matches the code number on strip vial";
	final String GCUCholesterol7Text = "Fill the targeting zone completely";
	final String GCUCholesterol8Text = "Properly dispose of used test strips and lancets";
	
	final String GCUUricAcid4Text = "Insert the code key when you open a new vial of test strips"; 
	final String GCUUricAcid5Text = "Insert the test strip into the test strip slot and make sure the code number matches the code number on strip vial";
	final String GCUUricAcid7Text = "Fill the targeting zone completely";
	final String GCUUricAcid8Text = "Properly dispose of used test strips and lancets";
	
	/**
	 * Same flow as the other meter renderers for GCU; its Glucose and Cholesterol modes reuse the
	 * shared glucose and cholesterol drawables, with the GCU picture and caption on image 0.
	 */
	public void showGCUInstructionImage(int showImgId) {
		
		int maxImg = 0;
		
		int imgResId = -1;
		String TextToShow = null;
		
		if(showImgId == SHOW_IMG_FRM_START) {
			instructionImgIndex = 0;
		}
		else if(showImgId == SHOW_NEXT_IMG){
			// Uric Acid and Glucose are matched by name; the remaining mode for this meter,
			// Cholesterol, takes the last limit.
			if(modeList.get(modeListSelectedItemPos).equals("Uric Acid")) {
				if(instructionImgIndex < MAX_URIC_ACID_INSTRUCTION_IMG - 1){
				  instructionImgIndex += 1;
				}
			}
			else if(modeList.get(modeListSelectedItemPos).equals("Glucose")) {
				if(instructionImgIndex < MAX_GLUCOSE_INSTRUCTION_IMG - 1){
				  instructionImgIndex += 1;
				}
			}
			else {
				if(instructionImgIndex < MAX_CHOLESTEROL_INSTRUCTION_IMG - 1){
				  instructionImgIndex += 1;
				}
			}
		}
		else {
			if(instructionImgIndex > 0) {
				instructionImgIndex -= 1;
			}
		}
		
		// Glucose and Cholesterol are matched by name and every other mode renders the uric acid
		// sequence.
		if(modeList.get(modeListSelectedItemPos).equals("Glucose")) {
			
			maxImg = MAX_GLUCOSE_INSTRUCTION_IMG;

			switch(instructionImgIndex) {
			case 0:
				TextToShow = GCUIntroductionImgText;
			    imgResId = R.drawable.gcu;
				break;
			case 1:
				imgResId = R.drawable.glucose02;
				break;
			case 2:
				imgResId = R.drawable.glucose03;
				break;
				
			case 3:
				TextToShow = GCUGlucoseImg4Text;
				imgResId = R.drawable.glucose04;
				break;
			case 4:
				TextToShow = GCUGlucoseImg5Text;
				imgResId = R.drawable.glucose05;
				break;
			case 5:
				imgResId = R.drawable.glucose06;
				break;
			case 6:
				TextToShow = GCUGlucoseImg7Text;
				imgResId = R.drawable.glucose07;
				break;
			case 7:
				TextToShow = GCUGlucoseImg8Text;
				imgResId = R.drawable.glucose08;
				break;
			}	
		}
		else if(modeList.get(modeListSelectedItemPos).equals("Cholesterol")) {

			maxImg = MAX_CHOLESTEROL_INSTRUCTION_IMG;
			
			switch(instructionImgIndex) {
			case 0:
				TextToShow = GCUIntroductionImgText;
			    imgResId = R.drawable.gcu;
				break;
			case 1:
				imgResId = R.drawable.cholesterol02;
				break;
			case 2:
				TextToShow = GCUCholesterol3Text;
				imgResId = R.drawable.cholesterol03;
				break;
			case 3:
				TextToShow = GCUCholesterol4Text;
				imgResId = R.drawable.cholesterol04;
				break;
				
			case 4:
				TextToShow = GCUCholesterol5Text;
				imgResId = R.drawable.cholesterol05;
				break;
			case 5:
				imgResId = R.drawable.cholesterol06;
				break;
			case 6:
				TextToShow = GCUCholesterol7Text;
				imgResId = R.drawable.cholesterol07;
				break;
			case 7:
				TextToShow = GCUCholesterol8Text;
				imgResId = R.drawable.cholesterol08;
				break;
			}	

		}
		else {
            
			maxImg = MAX_URIC_ACID_INSTRUCTION_IMG;			
			
			switch(instructionImgIndex) {
			case 0:
				TextToShow = GCUIntroductionImgText;
			    imgResId = R.drawable.gcu;
				break;
			case 1:
				imgResId = R.drawable.uricacid02;
				break;
			case 2:
				imgResId = R.drawable.uricacid03;
				break;
			case 3:
				TextToShow = GCUUricAcid4Text;
				imgResId = R.drawable.uricacid04;
				break;
				
			case 4:
				TextToShow = GCUUricAcid5Text;
				imgResId = R.drawable.uricacid05;
				break;
			case 5:
				imgResId = R.drawable.uricacid06;
				break;
			case 6:
				TextToShow = GCUUricAcid7Text;
				imgResId = R.drawable.uricacid07;
				break;
			case 7:
				TextToShow = GCUUricAcid8Text;
				imgResId = R.drawable.uricacid08;
				break;
			}	
		}
		
		if(imgResId != -1) {
		    
			TouchImageView img = ((TouchImageView) findViewById(R.id.instructionimg));
			Resources res = getResources();
            Drawable drawable = res.getDrawable(imgResId);
            img.setImageDrawable(drawable);
            
            EasyHealthCommonUtils.instructionImgResId = imgResId;
            
		
	    	TextView instructionImgTextView = (TextView)this.findViewById(R.id.instructionimgtext);

	    	if(TextToShow == null) {
		    	instructionImgTextView.setVisibility(View.GONE);
	    	}
	    	else {
	    		instructionImgTextView.setVisibility(View.VISIBLE);
			
			    if(instructionImgIndex == 0) {
			    	onClickURL = "http://www.product-site.example/eng/goods.php?act=view&catId=1&no=3";
			    	instructionImgTextView.setClickable(true);
				    instructionImgTextView.setText(Html.fromHtml(TextToShow));
			    }
			    else {
			    	instructionImgTextView.setClickable(false);
			    	instructionImgTextView.setTextColor(android.graphics.Color.BLACK);
			    	instructionImgTextView.setText(TextToShow);
			    }
	    	}
	    	
		    int indxForDisplay = instructionImgIndex + 1;
			TextView instructionviewText;			
			instructionviewText = (TextView) findViewById(R.id.instructionviewText);    
		    instructionviewText.setText("(" + indxForDisplay + " of " + maxImg + ")");
		}
	}

	/**
	 * Shared listener for both spinners; parent.getId() tells which spinner fired.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		
		String spinnerText = parent.getItemAtPosition(position).toString();
		
		switch(parent.getId()){
		case R.id.selectmodespinner:
			Log.d(TAG, "onItemSelected: (Select Mode Spinner) selected at position (" + position + ") with value: " + spinnerText);
			// A new mode restarts at its first image, so instructionImgIndex never carries over
			// from a mode with more images.
			modeListSelectedItemPos = position;
			showInstructionImage(SHOW_IMG_FRM_START);
			break;
		case R.id.selectmeterspinner:
			Log.d(TAG, "onItemSelected: (Select Meter Spinner) selected at position (" +  position + ") with value: " + spinnerText);
			// A new topic must rebuild the mode list before rendering, because the show methods
			// read modeList at modeListSelectedItemPos.
			optionListSelectedItemPos = position;
			setModeListData(position);
			showInstructionImage(SHOW_IMG_FRM_START);
			break;
		default:
		    break;
		}
		
		
	}

	/**
	 * Nothing to do; the previous selection and image stay in place.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}
	
	/**
	 * Refills the shared modeList in place for the given topic index, refreshes the mode spinner
	 * and resets the mode position to 0; any index other than 0, 1 or 2 gets the GCHb modes.
	 */
	public void setModeListData(int meterIndex) {

	    // Cleared first so entries from the previous topic never remain, since every branch adds
	    // exactly three modes.
	    modeList.clear();
		
		if(meterIndex == APP_INTRO_INDEX) {
			modeList.add(APP_INTRO_H_PAGE_STRING);
			modeList.add(APP_INTRO_RESULTS_STRING);
			modeList.add(APP_INTRO_GRAPH_STRING);
		}
		else if(meterIndex == BPGC_METER_INDEX) {
			modeList.add("BP");
			modeList.add("Glucose");
			modeList.add("Cholesterol");
		}
		else if(meterIndex == GCU_METER_INDEX) {
			modeList.add("Glucose");
			modeList.add("Cholesterol");
			modeList.add("Uric Acid");
		}
		else {
			modeList.add("Glucose");
			modeList.add("Cholesterol");
			modeList.add("Hemoglobin");			
		}

		// Tells the mode spinner's adapter that its backing list changed so it redraws the new
		// names.
		modeListSpinnerAdapter.notifyDataSetChanged();
		
		Spinner modeListSpinner = (Spinner) findViewById( R.id.selectmodespinner);
		// Moves the mode spinner back to its first entry so what it shows matches the reset
		// position below.
		modeListSpinner.setSelection(0);
		
		// Reset here as well, so the next show call reads a valid mode even before any listener
		// callback runs.
		modeListSelectedItemPos = 0;
		
	}

	/**
	 * Touches that reach the activity itself, outside views that consume them, also go to the
	 * gesture detector.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent me) {
		
		return gestureScanner.onTouchEvent(me);

	}

	/**
	 * Returns false; fling and long-press handling rely on the detector's own tracking, not on
	 * this callback.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		
		return false;
	}

	/**
	 * Swipe thresholds: the finger must travel more than 80 pixels along the axis and move faster
	 * than 150 pixels per second.
	 */
	private static final int SWIPE_MIN_DISTANCE = 80;
	private static final int SWIPE_THRESHOLD_VELOCITY = 150;

	
	/**
	 * Turns horizontal flings into image steps and returns true only when one was taken; vertical
	 * flings fall through with false.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		
		boolean retValue = false;
		
		if(D) Log.v(TAG, "fling called");
		
		// e1 is the start point, so a positive e1.x - e2.x means the finger moved left, e.g. from
		// x 300 to 200 at 200 px/s gives 100 > 80 and 200 > 150, and steps to the next image.
		if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

			showInstructionImage(SHOW_NEXT_IMG);
			retValue = true;

			// move right to left
		} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
			
			// A rightward swipe meeting the same thresholds steps back one image, stopping at the
			// first.
			showInstructionImage(SHOW_PREVIOUS_IMG);
			retValue = true;

		} else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
			
			//move up
			// not implemented
		} else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
			
			//move down
			// not implemented
		}
		
		
		// True tells the detector the fling was used; false for vertical or too short or too slow
		// flings.
		return retValue;
		
	}

	/**
	 * A long press on the image or the activity opens the full-screen instruction view.
	 */
	@Override
	public void onLongPress(MotionEvent e) {
		
		if(D) Log.v(TAG, "onLongPress called");
		
		Intent easyHealthInstructionFullScreenViewIntent = new Intent(getApplicationContext(),EasyHealthInstructionFullScreenView.class);		
		// Sets the new-task flag because the intent is started from the application context rather
		// than this activity.
		easyHealthInstructionFullScreenViewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(easyHealthInstructionFullScreenViewIntent);
		
	}

	/**
	 * Scrolls are not consumed, leaving drags to the touch image view.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		return false;
		
	}

	@Override
	public void onShowPress(MotionEvent e) {
				
	}

	/**
	 * Single taps are not consumed, so they take no navigation action.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
}
