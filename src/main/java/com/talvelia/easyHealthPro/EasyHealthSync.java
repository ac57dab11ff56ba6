/*
 * Runs a screen that reads stored readings from a Bluetooth health meter, compares them with the
 * chosen user's database records and saves the new ones the user ticks. A single state machine
 * drives it: syncState plus syncSubState, changed through changeSyncState. Picking a meter
 * connects and asks for the meter's id to build the category list. A second connect then sets the
 * category, reads the record count and fetches records one at a time, moving the meter's record
 * pointer between fetches. Meter replies arrive in mHandler, a 15-second syncTimer retries or
 * abandons a step with no valid reply, and asynchronous database queries and inserts advance
 * syncCurrentRecordIndex through onQueryResult and onInsertResult until SYNC_STATE_DONE.
 */
package com.talvelia.easyHealthPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Inherits the database helper activity: queryUserRecord, queryHealthRecord and insertHealthRecord
 * answer asynchronously through onQueryResult and onInsertResult, which this class overrides to
 * continue its record-by-record chains.
 */
public class EasyHealthSync extends EasyHealthDBHelperActivity{
	// Debugging
    private static final String TAG = "EasyHealthSync";
    private static final boolean D = false;
    
    //Bluetooth Connection request code
    private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
    /**
     * Request code for the system enable-Bluetooth prompt started in onCreate; onActivityResult
     * sets up the data service on RESULT_OK and finishes the activity on any other result.
     */
    private static final int REQUEST_ENABLE_BT = 3;
	
    //MessageType
    public static final int MESSAGE_STATE_CHANGE = 1;
    /**
     * For MESSAGE_READ, handleMessage takes the received bytes from msg.obj and the count of valid
     * bytes from msg.arg1; for MESSAGE_STATE_CHANGE the new connection state comes in msg.arg1.
     */
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    /**
     * MESSAGE_DEVICE_NAME carries the name in its data Bundle under DEVICE_NAME; mHandler has no
     * case for MESSAGE_TOAST, so it ignores those messages.
     */
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    
    // Key names received from the data service Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String DEVICE_TYPE = "device_type";
    public static final String TOAST = "toast";
    
    //Intent Request code
    private static final int SYNC_LIST_RESULT = 4;
    
    //Sync State
    private static final int SYNC_STATE_NONE = 0;
    /**
     * Sync states are compared numerically as well as by equality: setSyncImage switches icons at
     * SYNC_STATE_SYNC_LIST_USER_PICK, and onResume treats values strictly between
     * SYNC_STATE_MANDATORY_PARAM_DONE and SYNC_STATE_DONE as in progress, so any new state must
     * keep this ascending order.
     */
    private static final int SYNC_STATE_MANDATORY_PARAM_DONE = 1;
    private static final int SYNC_STATE_CONNECTING = 2;
    private static final int SYNC_STATE_CONNECTED_SET_MODE = 3;
    private static final int SYNC_STATE_CONNECTED_GET_NUM_REC = 4;
    private static final int SYNC_STATE_CONNECTED_GET_REC = 5;
    /**
     * Used as syncSubState while syncState stays SYNC_STATE_CONNECTED_GET_REC, marking that the
     * next reply answers the move-pointer command rather than carrying a record.
     */
    private static final int SYNC_STATE_CONNECTED_MOVE_P_PREV_REC = 6;
    private static final int SYNC_STATE_BUILDING_SYNC_LIST = 7;
	private static final int SYNC_STATE_SYNC_LIST_USER_PICK = 8;
	private static final int SYNC_STATE_UPDATING_DB = 9;
    private static final int SYNC_STATE_DONE = 10;
    
    private static final boolean continuousModeTesting = false;
    private static final boolean continuousModeTestingWithTimeGap = false;
    
    /**
     * Indexes into listSelectionText and listSelectedText: each selection row shows the first
     * array's prompt until a value is picked, then the second array's label.
     */
    public static final int SELECT_USER_INDEX = 0;
    public static final int SELECT_METER_INDEX = 1;
    public static final int SELECT_MODE_INDEX = 2;
    public static final int SELECT_MODE_SUBTYPE_INDEX = 3;
    public static final int SELECT_MODE_MAX = 4;	
	public static final String listSelectionText[] = {"Select User", "Select Meter", "Select Category", "Select Mode"};
	public static final String listSelectedText[] = {"User", "Meter", "Category", "Mode"};
	/**
	 * Entries serve both as dialog items and as the text handed to mapMeasureDataTypeStringWithId,
	 * so a glucose or cholesterol record saved here gets its measureDataType from the picked
	 * string.
	 */
	private static final String GLUCOSE_SUB_MODE_STRING [] = {"Before Meal", "After Breakfast", "After Lunch", "After Dinner"};
	private static final String CHOLESTEROL_SUB_MODE_STRING [] = {"Total"};
	
	private static final int OPTION_SUB_MODE_GLU_B_MEAL = 0;           	/**< \n (0x0000) Before Meal|Fasting. This table displays glucose meter header flag.*/
	private static final int OPTION_SUB_MODE_GLU_A_BREAKFAST = 1;           /**< \n (0x0001) After  Breakfast  */
	private static final int OPTION_SUB_MODE_GLU_A_LUNCH = 2;                /**< \n (0x0002) After  Lunch      */
	private static final int OPTION_SUB_MODE_GLU_A_DINNER = 3;               /**< \n (0x0003) After  Dinner     */
	/**
	 * Loop bounds for setSubModeListData; each must not exceed the length of its string array (4
	 * glucose entries, 1 cholesterol entry), or filling the list throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final int OPTION_MAX_GLU_SUB_MODE = 4;
	private static final int OPTION_SUB_MODE_CHOLESTROL_TOTAL = 0;          /**< \n (0x0000) Total            */
	private static final int OPTION_MAX_CHOLESTROL_SUB_MODE = 1;
	/**
	 * Evaluates to 1 + 4 = 5, the combined number of sub modes.
	 */
	private static final int OPTION_MAX_SUB_MODE = (OPTION_MAX_CHOLESTROL_SUB_MODE + OPTION_MAX_GLU_SUB_MODE);

	// Message color
	public static final String newMsgBGColor = "#6fd609";
	/**
	 * Row backgrounds are picked by status in CustomSimpleAdapter.getView, and the new, duplicate
	 * and invalid colours also tint the count labels in showSyncList; every string must stay
	 * parseable by Color.parseColor.
	 */
	public static final String noneMsgBGColor = "#cdc9c9";
	public static final String duplicateMsgBGColor = "#ffa500";
	public static final String invalidMsgBGColor = "#d92929";
	/**
	 * These counters are static, so every instance of this activity shares them; connectDevice,
	 * changeSyncState and showSyncList reset them, and onKeyDown reads newMsg and validdata to
	 * decide whether the back key needs confirmation.
	 */
	private static int totalMsg = 0;
	private static int newMsg = 0;
	/**
	 * validdata is not recounted from the list: it grows each time getView draws a row whose
	 * status falls through to the grey branch (status 0), redraws of the same row included.
	 */
	private static int validdata = 0;
	private static int duplicateMsg = 0;
	private static int invalidMsg = 0;
	/**
	 * SimpleAdapter binds map key checkbox_icon to the row image and data_text to the row text;
	 * the icon value is a drawable resource id written as a decimal string.
	 */
	static final String[] listFrom = {"checkbox_icon", "data_text"};
	static final int[] listTo = {R.id.synclistcheckbox, R.id.synclistdata};
	CustomSimpleAdapter syncListAdapter = null;
	/**
	 * Row maps for syncListAdapter, rebuilt when changeSyncState enters
	 * SYNC_STATE_SYNC_LIST_USER_PICK; a row is added only for sync records holding a HealthRecord.
	 */
	List<HashMap<String,String>> listData = null;
	
	//Local date format
	//Date
	DecimalFormat newFormat;
	/**
	 * Read once in onCreate from the system setting and passed to setTime when row text is built.
	 */
	boolean is24HourFormat = false;
    
    //Local name of the Bluetooth device
    private String mConnectedDeviceName = null;
    /**
     * Address of the chosen meter, kept so the sync button can reconnect to the same device from
     * SYNC_STATE_MANDATORY_PARAM_DONE.
     */
    private String mConnectedDeviceAddress = null;
    /**
     * Starts as the name picked in the device list and is rewritten when the meter's id reply
     * arrives, becoming a model label followed by the earlier name in brackets.
     */
    private String meterName = "";
    
    //Local variables
    private int syncState = SYNC_STATE_NONE;
    /**
     * Zero except while a record-pointer move is awaited, when it holds
     * SYNC_STATE_CONNECTED_MOVE_P_PREV_REC; changeSyncState treats a change of either field as a
     * transition.
     */
    private int syncSubState = 0;
    /**
     * Number of records to fetch: -1 after connectDevice, 0 while the count request is
     * outstanding, then the meter's count capped by maxAutoSyncRecords.
     */
    private int syncNumRecords = -1;
    /**
     * Cap on fetched records from the max_auto_sync_records preference; zero or a negative value,
     * such as the default -1, means no cap.
     */
    private int maxAutoSyncRecords = -1;
    /**
     * One cursor reused by every phase: records fetched so far, then the parse position in
     * populateSyncRecord, then the record whose database query or insert is outstanding; the
     * asynchronous callbacks continue from this value plus one.
     */
    private int syncCurrentRecordIndex = -1;
    /**
     * Set once the retry budget of the current step is spent, so a following syncTimer tick gives
     * up; every reply handled in a request state clears it.
     */
    private boolean syncRetryDone = false;
    private ArrayList<String> syncRawDataRecords = null;
    /**
     * Parallel to syncRawDataRecords: entry i holds the bytes of the record whose text is entry i,
     * and populateSyncRecord reads both at the same index.
     */
    private ArrayList<byte []> syncRawDataBytesRecords = null;
    /**
     * Parsed records in fetch order; getView, the click listener and the query and insert chains
     * all index it by position.
     */
    private ArrayList<SyncHealthRecord> syncRecordList = null; 
    /**
     * Counts syncTimer ticks since startSyncTimer; resending begins on the second tick.
     */
    private int syncTimerTick = 0;
    /**
     * Pending command for syncSendCommandTimer; a later sendSyncCommand inside the delay
     * overwrites it, so only the latest command is written.
     */
    private byte[] syncMessage = null;
    private int syncCommand = 0;
    /**
     * Tracks whether syncTimer was started and not cancelled; onFinish checks it before acting.
     */
    private boolean syncTimerRunning = false;
	private ProgressDialog SyncDialog;
	
	//Timers
	private CountDownTimer syncTimer;
	/**
	 * One-shot 100 ms delay between choosing a command and writing it to the meter.
	 */
	private CountDownTimer syncSendCommandTimer;
	/**
	 * Waits 5 s before re-requesting the record count in continuous mode testing.
	 */
	private CountDownTimer syncContinuousModeCommandTimer;
	
	//Bluetooth connection variables
	private BluetoothAdapter mBluetoothAdapter = null;
	// Member object for the data service
    private EasyHealthBluetoothDataService mDataService = null;
    // String buffer for outgoing messages
    private StringBuffer mOutStringBuffer;
    // Flag for le device or not
    private boolean isLeDevice = false;
    //Flags for user, modes selection
	private boolean userSelected = false;
	private boolean meterSelected = false;
	/**
	 * Set as the meter, category, mode and user are picked; modeSelected decides, once connected,
	 * whether the category frame or the id request is sent.
	 */
	private boolean modeSelected = false;
	private boolean subModeSelected = false;
	//Arrays
	List<String> modeList = null;
	List<String> subModeList = null;
	/**
	 * Users offered for selection, default user first; userRecordViewIndex indexes it, and
	 * userListAdapter holds the names in the same order.
	 */
	ArrayList<UserRecord> userRecordList = null;
	/**
	 * Each index is -1 until a pick is made; the mode and sub mode indexes return to -1 whenever
	 * their lists are refilled.
	 */
	int userRecordViewIndex = -1;
	int modeRecordViewIndex = -1;
	int subModeRecordViewIndex = -1;
	
	//Adapters
	ArrayAdapter<String> userListAdapter = null;
	ArrayAdapter<String> modeListAdapter = null;
	ArrayAdapter<String> subModeListAdapter = null;
	//Types
    private final int USER_DIALOG_ID = 1;
    /**
     * Ids passed to showDialog; onCreateDialog builds the matching dialog for each.
     */
    private final int MODE_DIALOG_ID = 2;
    private final int SUB_MODE_DIALOG_ID = 3;
	
	//Sync constants
	private final byte COMMAND_SET_MODE_BP[] = {0x7b, 0x4d, 0x42, 0x23, (byte) 0xac, 0x7d};
	/**
	 * Category frames, one per measure type, sent right after connecting; the frame is chosen by
	 * mapping the picked category string to its measure type.
	 */
	private final byte COMMAND_SET_MODE_GLUCOSE[] = {0x7b, 0x4d, 0x47, 0x23, (byte) 0xa9, 0x7d};
	private final byte COMMAND_SET_MODE_CHOLESTEROL[] = {0x7b, 0x4d, 0x43, 0x23, (byte) 0xad, 0x7d};
	private final byte COMMAND_SET_MODE_URIC_ACID[] = {0x7b, 0x4d, 0x55, 0x23, (byte) 0xbb, 0x7d};
	private final byte COMMAND_SET_MODE_HEMOGLOBIN[] = {0x7b, 0x4d, 0x48, 0x23, (byte) 0xa6, 0x7d};
	/**
	 * Count, fetch, move-pointer and id request frames, written through sendSyncCommand, which
	 * pairs each with a command number passed on to the data service's write.
	 */
	private final byte COMMAND_GET_NUM_REC[] = {0x7b, 0x4c, 0x23, (byte) 0xef, 0x7d};
	private final byte COMMAND_GET_REC[] = {0x7b, 0x44, 0x23, (byte) 0xe7, 0x7d};
	private final byte COMMAND_MOVE_REC_P_PREV[] = {0x7b, 0x50, 0x23, (byte) 0xf3, 0x7d};
	private final byte COMMAND_GET_ID[] = {0x7b, 0x49, 0x23, (byte) 0xea, 0x7d};
	
	int measureType = -1;
	
	//ArrayList
	ArrayList <UserHealthData> userHealthRecordList = null;
	
	/**
	 * Per-user cache of database records that matched fetched readings, keyed by user id;
	 * getUserHealthData finds the selected user's entry and updateSyncList compares sync records
	 * against healthRecordList.
	 */
	protected class UserHealthData{
		private String id;
		/**
		 * True once the query chain in updateSyncRecord has looked up every fetched record for
		 * this user, so selecting the user again reuses the cache instead of querying.
		 */
		private boolean healthRecordListUpdated;
		public ArrayList<HealthRecord> healthRecordList;
		UserHealthData(String id){
			this.id = id;
			healthRecordListUpdated = false;
    		healthRecordList = new ArrayList<HealthRecord>();
    	}
    	/**
    	 * Empties the cached records while leaving the updated flag unchanged.
    	 */
    	void clear(){
    		healthRecordList.clear();
    	}
    	boolean isListUpdated(){
    		return healthRecordListUpdated;
    	}
    	void setListUpdated(boolean isListUpdated){
    		healthRecordListUpdated = isListUpdated;
    	}
	}
	
	/**
	 * Returns whether the package manager reports the android.hardware.bluetooth_le feature, so
	 * true only on devices with Bluetooth LE hardware.
	 */
	public static boolean isDeviceBLESupported(Context ctx) {
		// Check if device has Bluetooth LE hardware
		if (!ctx.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
            return false;
        }
		return true;
	}
	
	// The on-click listener for the sync list items, toggles the sync checkbox of new records
	private AdapterView.OnItemClickListener syncListItemClickListner = new AdapterView.OnItemClickListener() {
		// Toggles whether a row will be saved; only status 1 (new) rows react, and the checkbox
		// image is swapped on the clicked row view itself without notifying the adapter.
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			RelativeLayout lvItemLayout = (RelativeLayout) view;
			SyncHealthRecord syncHealthRecord = syncRecordList.get(position);
			if(syncHealthRecord != null && syncHealthRecord.status == 1){
				// Child 0 of the row layout is the checkbox image, matching the first entry of
				// listTo.
				ImageView chBoxView = (ImageView)lvItemLayout.getChildAt(0);
				Drawable drawable;
				Resources res = getResources();
				if(syncHealthRecord.sync){
					drawable = res.getDrawable(R.drawable.checkbox_up);
					chBoxView.setImageDrawable(drawable);
					syncHealthRecord.sync = false;
				}else{
					drawable = res.getDrawable(R.drawable.checkbox_down);
					chBoxView.setImageDrawable(drawable);
					syncHealthRecord.sync = true;
				}
			}
		}
	};
	
	/**
	 * Extends SimpleAdapter so each row's colour and checkbox follow the live SyncHealthRecord at
	 * the same position rather than only the values stored in listData.
	 */
	private class CustomSimpleAdapter extends SimpleAdapter{
		CustomSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to){
			super(context, data, resource, from, to);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// super.getView binds text and icon from listData first; the lines below then
			// overwrite background and checkbox from syncRecordList.
			View row = super.getView(position, convertView, parent);
			RelativeLayout lvItemLayout = (RelativeLayout) row;
			
			// Rows beyond syncRecordList, or with a null entry, keep only the bindings from
			// listData.
			if (syncRecordList != null && position < syncRecordList.size()) {
				SyncHealthRecord syncHealthRecord = syncRecordList.get(position);
				if (syncHealthRecord != null) {
					// Status: 1 new, 2 duplicate, 3 added, 4 date error, 5 out of bound
					if (syncHealthRecord.status == 1) {
						lvItemLayout.setBackgroundColor(Color.parseColor(newMsgBGColor));
					} else if (syncHealthRecord.status == 2
							|| syncHealthRecord.status == 3) {
						lvItemLayout.setBackgroundColor(Color.parseColor(duplicateMsgBGColor));
					} else if (syncHealthRecord.status == 5 || syncHealthRecord.status == 4) {
						lvItemLayout.setBackgroundColor(Color.parseColor(invalidMsgBGColor));
					} else {
						lvItemLayout.setBackgroundColor(Color.parseColor(noneMsgBGColor));
						validdata++;
					}

					ImageView chBoxView = (ImageView) lvItemLayout.getChildAt(0);
					Resources res = getResources();
					Drawable drawable;
					if (syncHealthRecord.sync) {
						drawable = res.getDrawable(R.drawable.checkbox_down);
						chBoxView.setImageDrawable(drawable);
					} else {
						drawable = res.getDrawable(R.drawable.checkbox_up);
						chBoxView.setImageDrawable(drawable);
					}
				}
			}
			
			return row;
		}
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the four selection rows, the sync list, the two action buttons and the three
        // timers, then checks Bluetooth; setupDataService runs either here or after the enable
        // prompt returns in onActivityResult.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sync);
        setBackAttributes();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        is24HourFormat = DateFormat.is24HourFormat(this);
		// A point as decimal separator in any locale, so that Float.valueOf reads the text back.
		newFormat = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
        
        //Initialize userRecord
        userHealthRecordList = new ArrayList<UserHealthData>();
        // With no meter, category, mode or user picked, syncState stays SYNC_STATE_NONE until both
        // meter and category are chosen.
        userSelected = false;
    	meterSelected = false;
    	modeSelected = false;
    	subModeSelected = false;
    	clearUserHealthData();
    	
    	//Initialize User Selection
    	LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	LinearLayout syncListUserlayout = (LinearLayout)findViewById(R.id.syncselectionlistuser);
    	LinearLayout syncListInfo1Layout = (LinearLayout) inflater.inflate(R.layout.sync_list_info_item, null);
    	syncListUserlayout.addView(syncListInfo1Layout, 0);
    	TextView syncListTitle1Text = (TextView) syncListInfo1Layout.getChildAt(0);
    	syncListTitle1Text.setText(listSelectionText[EasyHealthSync.SELECT_USER_INDEX]);
    	TextView syncListValue1Text = (TextView)syncListInfo1Layout.getChildAt(1);
    	syncListValue1Text.setText("---");
    	// The value stays hidden until the first pick, when the title switches from prompt to
    	// label and the value is shown.
    	syncListValue1Text.setVisibility(View.GONE);
    	syncListUserlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                //Open the user selection dialog
                if((syncState == SYNC_STATE_SYNC_LIST_USER_PICK) || (syncState == SYNC_STATE_DONE))
            	{
                	// The user list is only offered once records are fetched, while picking or
                	// after saving.
                	showDialog(USER_DIALOG_ID);
            	}
            }
        });
    	// The user and mode rows stay hidden until changeSyncState shows the fetched list.
    	syncListUserlayout.setVisibility(View.GONE);
    	
    	LinearLayout syncListMeterlayout = (LinearLayout)findViewById(R.id.syncselectionlistmeter);
    	LinearLayout syncListInfo2Layout = (LinearLayout) inflater.inflate(R.layout.sync_list_info_item, null);
    	syncListMeterlayout.addView(syncListInfo2Layout, 0);
    	TextView syncListTitle2Text = (TextView) syncListInfo2Layout.getChildAt(0);
    	syncListTitle2Text.setText(listSelectionText[EasyHealthSync.SELECT_METER_INDEX]);
    	TextView syncListValue2Text = (TextView)syncListInfo2Layout.getChildAt(1);
    	syncListValue2Text.setText("---");
    	syncListValue2Text.setVisibility(View.GONE);
    	syncListMeterlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                //Open the Bluetooth Device Selection Activity
                if((syncState != SYNC_STATE_NONE) && (syncState != SYNC_STATE_MANDATORY_PARAM_DONE))
            	{
            		// The meter can be changed only in SYNC_STATE_NONE or
            		// SYNC_STATE_MANDATORY_PARAM_DONE; every later state shows this toast instead.
            		EasyHealthCommonUtils.showToast(getApplicationContext(), "Meter & Category can not be changed once synced from meter");
            	}
                else
                {
    	        	// The device list returns through onActivityResult with
    	        	// REQUEST_CONNECT_DEVICE_SECURE, which then connects and asks the meter for
    	        	// its id.
    	        	showBluetoothDeviceList();
                }
            }
        });
    	
    	LinearLayout syncListCategorylayout = (LinearLayout)findViewById(R.id.syncselectionlistcategory);
    	LinearLayout syncListInfo3Layout = (LinearLayout) inflater.inflate(R.layout.sync_list_info_item, null);
    	syncListCategorylayout.addView(syncListInfo3Layout, 0);
    	TextView syncListTitle3Text = (TextView) syncListInfo3Layout.getChildAt(0);
    	syncListTitle3Text.setText(listSelectionText[EasyHealthSync.SELECT_MODE_INDEX]);
    	TextView syncListValue3Text = (TextView)syncListInfo3Layout.getChildAt(1);
    	syncListValue3Text.setText("---");
    	syncListValue3Text.setVisibility(View.GONE);
    	syncListCategorylayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                //Open the category picker dialog
                if(meterSelected == false)
            	{
            		// Categories come only from the meter's id reply, so without a meter the
            		// category list is empty.
            		EasyHealthCommonUtils.showToast(getApplicationContext(), "Select meter first");
            	}
                else if((syncState != SYNC_STATE_NONE) && (syncState != SYNC_STATE_MANDATORY_PARAM_DONE))
            	{
            		EasyHealthCommonUtils.showToast(getApplicationContext(), "Meter & Category can not be changed once synced from meter");
            	}
                else
            	{
                	// Picking a new category in this dialog moves syncState to
                	// SYNC_STATE_MANDATORY_PARAM_DONE, which enables the sync button.
                	showDialog(MODE_DIALOG_ID);
            	}
            }
        });
    	
    	LinearLayout syncListModelayout = (LinearLayout)findViewById(R.id.syncselectionlistmode);
    	LinearLayout syncListInfo4Layout = (LinearLayout) inflater.inflate(R.layout.sync_list_info_item, null);
    	syncListModelayout.addView(syncListInfo4Layout, 0);
    	TextView syncListTitle4Text = (TextView) syncListInfo4Layout.getChildAt(0);
    	syncListTitle4Text.setText(listSelectionText[EasyHealthSync.SELECT_MODE_SUBTYPE_INDEX]);
    	TextView syncListValue4Text = (TextView)syncListInfo4Layout.getChildAt(1);
    	syncListValue4Text.setText("---");
    	syncListValue4Text.setVisibility(View.GONE);
    	syncListModelayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
            	// modeList.get needs a picked category; this row is GONE from creation and only
            	// changeSyncState makes it visible, when the fetched list is displayed.
            	int measureType = mapMeasureTypeStringWithId(modeList.get(modeRecordViewIndex));
                //Open the Mode Selection dialog for glucose or cholesterol
                if((syncState == SYNC_STATE_SYNC_LIST_USER_PICK) || (syncState == SYNC_STATE_DONE))
            	{
            		// Only glucose and cholesterol have sub modes; for other categories the row
            		// only shows its label.
            		if((measureType == EasyHealthContract.MEASURE_TYPE_GLUCOSE)||(measureType == EasyHealthContract.MEASURE_TYPE_CHOLESTEROL))
            		{
                    	showDialog(SUB_MODE_DIALOG_ID);
            		}
            	}
            }
        });
    	syncListModelayout.setVisibility(View.GONE);
    	
    	modeList = new ArrayList<String>();
    	subModeList = new ArrayList<String>();
        // Both adapters wrap the live modeList and subModeList, so clearing or filling those lists
        // changes what the dialogs show; getView forces black text on every item.
        modeListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, modeList) {
        	 
            @Override
            public View getView(int position, View convertView,ViewGroup parent) {
              // Get the current item from ListView
              TextView tv = (TextView) super.getView(position,convertView,parent);
              int color = Color.parseColor("#000000");
              tv.setTextColor(color);
              return tv;
            }
          };
          
          subModeListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, subModeList) {
        	 
              @Override
              public View getView(int position, View convertView,ViewGroup parent) {
                // Get the current item from ListView
                TextView tv = (TextView) super.getView(position,convertView,parent);
                int color = Color.parseColor("#000000");
                tv.setTextColor(color);
                return tv;
              }
            };
	    
	    //Initialize Sync List
	    LinearLayout syncListViewLayout = (LinearLayout)findViewById(R.id.synclistlayout);
	    ListView syncListView = (ListView)findViewById(R.id.synclist);
	    // INVISIBLE rather than GONE keeps the list's space in the layout until records are shown.
	    syncListViewLayout.setVisibility(View.INVISIBLE);
	    syncListView.setScrollbarFadingEnabled(true);
	    listData = new ArrayList<HashMap<String,String>>();
		syncListAdapter = new CustomSimpleAdapter(this, listData, R.layout.sync_list_item, listFrom, listTo);	
	    syncListView.setAdapter(syncListAdapter);
	    syncListView.setOnItemClickListener(syncListItemClickListner);
	    
	    LinearLayout numMsgLayout = (LinearLayout)findViewById(R.id.nummsg);
	    // The count labels appear once showSyncList runs.
	    numMsgLayout.setVisibility(View.GONE);
	    
	    //Initialize Sync Image
        ImageView syncImageView = (ImageView)findViewById(R.id.sync);
        syncImageView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The same button fetches before records exist and saves afterwards; which action
				// runs depends only on syncState.
				if(syncState == SYNC_STATE_NONE)
				{
					if(meterSelected == false)
					{
						EasyHealthCommonUtils.showToast(getApplicationContext(), "Error: Meter not selected");
					}
					else
					{
						EasyHealthCommonUtils.showToast(getApplicationContext(), "Error: Category not selected");
					}
				}
				else if(syncState == SYNC_STATE_MANDATORY_PARAM_DONE)
				{
					// Every user's cached matches are dropped so each user is queried again for
					// the new fetch.
					clearUserHealthData();
					// Stop and then connect with selected device
					if (mDataService != null)                                                 
                    {
						// The data service is stopped before connectDevice reconnects to the saved
						// address.
						mDataService.stop(false);
                    }
					connectDevice(mConnectedDeviceAddress, true);
				}
				else if((syncState == SYNC_STATE_SYNC_LIST_USER_PICK) || (syncState == SYNC_STATE_DONE)) 
				{
	        		// Saving needs a user and, for glucose or cholesterol, a mode; only then is
	        		// the list scanned for a ticked new record.
	        		int measureType = mapMeasureTypeStringWithId(modeList.get(modeRecordViewIndex));
	        		if(userSelected == false)
	        		{
	        			//show toast message to select user
	        			EasyHealthCommonUtils.showToast(getApplicationContext(), "Select User");
	        		}
	        		else if((measureType == EasyHealthContract.MEASURE_TYPE_GLUCOSE)||(measureType == EasyHealthContract.MEASURE_TYPE_CHOLESTEROL))
					{
	        			if(subModeSelected == false)
	        			{
		        			//show toast message to select Mode
	        				EasyHealthCommonUtils.showToast(getApplicationContext(), "Select Mode");
	        			}
	        			else
	        			{
		        			// Stops at the first record with status 1 and the sync flag set; the
		        			// confirmation dialog appears only if such a record exists.
		        			int numSyncRecord = syncRecordList.size();
		        			boolean syncRecAvailable = false;
		        			for(int syncRecordIndex = 0; syncRecordIndex < numSyncRecord; syncRecordIndex++)
		        			{
		        				SyncHealthRecord syncHealthRecord = syncRecordList.get(syncRecordIndex);
		        				if((syncHealthRecord.status == 1)
		        						&& (syncHealthRecord.sync == true))
		        				{
		        					syncRecAvailable = true;
		        					break;
		        				} 
		        			}
		        			if(syncRecAvailable)
		        			{
			        			// Saving itself starts from the YES button of this dialog.
			        			createHRecordSaveAlert();
		        			}
		        			else
		        			{
		        				EasyHealthCommonUtils.showToast(getApplicationContext(), "No new record(s) selected to sync");
		        			}
	        			}
					}
	        		else
	        		{
	        			// Same scan as above, for categories without a mode.
	        			int numSyncRecord = syncRecordList.size();
	        			boolean syncRecAvailable = false;
	        			for(int syncRecordIndex = 0; syncRecordIndex < numSyncRecord; syncRecordIndex++)
	        			{
	        				SyncHealthRecord syncHealthRecord = syncRecordList.get(syncRecordIndex);
	        				if((syncHealthRecord.status == 1)
	        						&& (syncHealthRecord.sync == true))
	        				{
	        					syncRecAvailable = true;
	        					break;
	        				} 
	        			}
	        			if(syncRecAvailable)
	        			{
		        			createHRecordSaveAlert();
	        			}
	        			else
	        			{
	        				EasyHealthCommonUtils.showToast(getApplicationContext(), "No new record(s) selected to sync");
	        			}
	        		}
				}
			}
        });
        
        ImageView viewRecordImageView = (ImageView)findViewById(R.id.viewrecord);
        viewRecordImageView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Enabled only after saving; opens the data list filtered by the selected user and
				// category, passing the picked mode for glucose or cholesterol and -1 otherwise.
				if(syncState == SYNC_STATE_DONE)
				{
	        		int measureType = mapMeasureTypeStringWithId(modeList.get(modeRecordViewIndex));
					Intent dataListIntent = new Intent(getApplicationContext(), EasyHealthDataList.class);
					dataListIntent.putExtra("dataListOption", 1);
					dataListIntent.putExtra("dataListUser", userRecordList.get(userRecordViewIndex).id);
					dataListIntent.putExtra("dataListMeasureType", measureType);
					if((measureType == EasyHealthContract.MEASURE_TYPE_GLUCOSE)||(measureType == EasyHealthContract.MEASURE_TYPE_CHOLESTEROL))
					{
						dataListIntent.putExtra("dataListMeasureDataType", mapMeasureDataTypeStringWithId(subModeList.get(subModeRecordViewIndex)));
					}
					else
					{
						dataListIntent.putExtra("dataListMeasureDataType", -1);
					}
					// Starts EasyHealthDataList in a new task and finishes this activity, which
					// removes the sync screen from the back stack.
					dataListIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    			startActivity(dataListIntent);
	    			finish();
				}
			}
        });
      
        // Sets the fetch icon and the faded view-record icon for SYNC_STATE_NONE.
        setSyncImage();
        
        syncRawDataRecords = new ArrayList<String>();
        syncRawDataBytesRecords = new ArrayList<byte []>();
        syncRecordList = new ArrayList<SyncHealthRecord>();
        
        //Build Synch Progress dialog
        SyncDialog = new ProgressDialog(this);
        
        //Create Sync Commands CountDown Timer
        syncTimer = new CountDownTimer(15000, 3000) {
            @Override
            public void onTick(long millisUntilFinished) {
            	syncTimerTick++;
            	if(syncTimerTick >= 2)
            	{
            		if(syncState == SYNC_STATE_CONNECTED_GET_REC)
            		{
            			// When the record fetch gives up, the records already received are kept
            			// and the list is built from them.
            			if(!syncRetryDone)
            			{
                			if (syncSubState != SYNC_STATE_CONNECTED_MOVE_P_PREV_REC)
                			{
                				Log.e(TAG, "onTick: RETRYING for record fetch");
                				// Resends with timerStart false, so syncTimerTick keeps counting
                				// and the retry budget is not reset.
                				sendSyncCommand(COMMAND_GET_REC, 7, false);
                			}
                			else
                			{
                				Log.e(TAG, "onTick: RETRYING for moving record pointer");
                				sendSyncCommand(COMMAND_MOVE_REC_P_PREV, 8, false);
                			}
                			if(syncTimerTick > 4)
                			{
                				syncRetryDone = true;
                			}
            			}
            			else
            			{
                			EasyHealthCommonUtils.showToast(getApplicationContext(), "Record fetch error (request timeout): Records fetched : (" + syncCurrentRecordIndex + "/" + syncNumRecords + ")");
                			changeSyncState(SYNC_STATE_BUILDING_SYNC_LIST, 0);
                			populateSyncRecord(0);
                			// Cancelling after the list is built prevents a later tick or onFinish
                			// from building it again.
                			cancelSyncTimer();
            			}
            		}
            		else if((syncState == SYNC_STATE_CONNECTED_SET_MODE) || (syncState == SYNC_STATE_CONNECTED_GET_NUM_REC))
            		{
            			if(!syncRetryDone)
            			{
            				if(syncState == SYNC_STATE_CONNECTED_SET_MODE)
            				{
                				// Resends the category frame for the currently picked category,
                				// matching the first send in mHandler.
                				int measureType = mapMeasureTypeStringWithId(modeList.get(modeRecordViewIndex));
                				if(measureType == EasyHealthContract.MEASURE_TYPE_GLUCOSE)
                				{
                					sendSyncCommand(COMMAND_SET_MODE_GLUCOSE, 1, false);
                				}
                				else if(measureType == EasyHealthContract.MEASURE_TYPE_CHOLESTEROL)
                				{
                					sendSyncCommand(COMMAND_SET_MODE_CHOLESTEROL, 2, false);
                				}
                				else if(measureType == EasyHealthContract.MEASURE_TYPE_BP)
                				{
                					sendSyncCommand(COMMAND_SET_MODE_BP, 3, false);
                				}
                				else if(measureType == EasyHealthContract.MEASURE_TYPE_URIC_ACID)
                				{
                					sendSyncCommand(COMMAND_SET_MODE_URIC_ACID, 4, false);
                				}
                				else if(measureType == EasyHealthContract.MEASURE_TYPE_HEMOGLOBIN)
                				{
                					sendSyncCommand(COMMAND_SET_MODE_HEMOGLOBIN, 5, false);
                				}
            				}
            				else
            				{
                				sendSyncCommand(COMMAND_GET_NUM_REC, 6, false);
            				}
        					if(syncTimerTick > 4)
        					{
        						syncRetryDone = true;
        					}
            			}
            			else
            			{
	        				Log.e(TAG, "syncTimer: onFinish: Sync Error: state: "+syncState);
	        				if(syncState == SYNC_STATE_CONNECTED_SET_MODE)
	        				{
	        					EasyHealthCommonUtils.showToast(getApplicationContext(), "Sync Error: Mode could not be set on meter");
	        				}
	        				else
	        				{
	        					EasyHealthCommonUtils.showToast(getApplicationContext(), "Sync Error: Number of records could not be fetched from meter");
	        				}
	        				// Failing to set the category or read the count returns to
	        				// SYNC_STATE_MANDATORY_PARAM_DONE, which stops the data service, and
	        				// then closes the activity.
	        				changeSyncState(SYNC_STATE_MANDATORY_PARAM_DONE, 0);
	        				cancelSyncTimer();
	        				finish();
            			}
            		}
            	}
            }

            @Override
            public void onFinish() {
            	// A timer already marked cancelled is ignored.
            	if(!syncTimerRunning)
            	{
            		Log.e("TAG", "syncTimer finish: called when not running");
            	}
            	else if(syncState == SYNC_STATE_CONNECTING)
            	{
        			// With a category already picked, this was the data connect, so the user may
        			// retry; without one it was the id request, and the sync is aborted.
        			if(meterSelected && modeSelected)
        			{
                		EasyHealthCommonUtils.showToast(getApplicationContext(), "Unable to connect meter");
        				changeSyncState(SYNC_STATE_MANDATORY_PARAM_DONE, 0);
        			}
        			else
        			{
        				// Stop and then finish the activity
        				if (mDataService != null) {
        					mDataService.stop(true);
        				}
                		EasyHealthCommonUtils.showToast(getApplicationContext(), "Meter type not known... sync aborted");
                		finish();
        			}
            	}
            	else if((syncState == SYNC_STATE_CONNECTED_GET_REC) || (syncState == SYNC_STATE_CONNECTED_MOVE_P_PREV_REC))
        		{
        			// A timeout during the fetch keeps the records received so far and builds the
        			// list from them.
        			EasyHealthCommonUtils.showToast(getApplicationContext(), "Record fetch error (request timeout): Records fetched : (" + syncCurrentRecordIndex + "/" + syncNumRecords + ")");
        			changeSyncState(SYNC_STATE_BUILDING_SYNC_LIST, 0);
        			populateSyncRecord(0);
        		}
        		else
        		{
        			// Any other state is reported as a failed set-category step if it is
        			// SYNC_STATE_CONNECTED_SET_MODE and as a failed count step otherwise, then the
        			// activity finishes.
        			Log.e(TAG, "syncTimer: onFinish: Sync Error: state: "+syncState);
        			if(syncState == SYNC_STATE_CONNECTED_SET_MODE)
        			{
	        			EasyHealthCommonUtils.showToast(getApplicationContext(), "Sync Error: Mode could not be set on meter");
        			}
        			else
        			{
	        			EasyHealthCommonUtils.showToast(getApplicationContext(), "Sync Error: Number of records could not be fetched from meter");
        			}
        			changeSyncState(SYNC_STATE_MANDATORY_PARAM_DONE, 0);
        			finish();
        		}
            }
        };

        //Create Sync Commands countDown timer
        syncSendCommandTimer = new CountDownTimer(100, 50) {
            @Override
            public void onTick(long millisUntilFinished) {
            }
            @Override
            public void onFinish() {
            	sendCommand(syncMessage, syncCommand);
            }
        };
        
        //Create Sync countinuous mode command timer with idle time
        syncContinuousModeCommandTimer = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }
            @Override
            public void onFinish() {
            	startContinuousModeNextIteration();
            }
        };
        
        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            // Without an adapter the activity closes at once; the timers were already created
            // above, so onDestroy still finds them to cancel.
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
        }
        // If BT is not on, request that it be enabled.
        // setup() will then be called during onActivityResult
        else if (!mBluetoothAdapter.isEnabled()) {
            // The prompt's answer arrives in onActivityResult with REQUEST_ENABLE_BT.
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            // Otherwise, setup the session
        } else {
            if (mDataService == null) setupDataService();
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public synchronized void onResume() {
        super.onResume();
        // Shows the non-cancellable progress dialog again when the activity returns during a
        // connect, fetch, list build or database update; SYNC_STATE_SYNC_LIST_USER_PICK is left
        // without a dialog.
        if((syncState > SYNC_STATE_MANDATORY_PARAM_DONE) && (syncState < SYNC_STATE_DONE))
        {
        	// While a pointer move is awaited, the substate supplies the dialog text.
        	if(syncSubState == SYNC_STATE_CONNECTED_MOVE_P_PREV_REC)
        	{
        		showSyncProgressDialog(getSyncDialogMessage(syncSubState));
        	}
        	else if(syncState == SYNC_STATE_SYNC_LIST_USER_PICK)
        	{
        		//Do nothing
        	}
        	else
            {
        		showSyncProgressDialog(getSyncDialogMessage(syncState));
            }
        }
    }
    
	/**
	 * Cancels syncTimer if it exists and clears syncTimerRunning; when the timer is idle, clearing
	 * the flag is its only effect.
	 */
	public void cancelSyncTimer()
    {
		if (syncTimer != null) {
			syncTimer.cancel();
		}
		syncTimerRunning = false;
    }
        
    /**
     * Resets the tick counter and restarts syncTimer from a full 15 s; cancelling first keeps a
     * running countdown from also firing.
     */
    private void startSyncTimer()
    {
    	syncTimerTick = 0;
    	cancelSyncTimer();
    	syncTimer.start();
    	syncTimerRunning = true;
    }
    
    /**
     * Stores message for syncSendCommandTimer, which writes it about 100 ms later; timerStart true
     * also restarts syncTimer to await the reply, while retries pass false to keep the current
     * countdown.
     */
    private void sendSyncCommand(byte[] message, int command, boolean timerStart)
    {
    	syncMessage = message;
    	syncCommand = command;
    	syncSendCommandTimer.cancel();
    	syncSendCommandTimer.start();
    	if(timerStart)
    	{
    		startSyncTimer();
    	}
    }
    
    /**
     * Builds the sync list from the fetched records, then starts the 5 s idle timer for the next
     * continuous-mode iteration.
     */
    private void startSyncContinuousModeTimer()
    {
        changeSyncState(SYNC_STATE_BUILDING_SYNC_LIST, 0);
        populateSyncRecord(0);
    	syncContinuousModeCommandTimer.cancel();
    	syncContinuousModeCommandTimer.start();
    }
    
    /**
     * Starts another fetch by resetting syncNumRecords and requesting the count, as the ACK path
     * of the category step does.
     */
    private void startContinuousModeNextIteration()
    {
	    EasyHealthCommonUtils.showToast(getApplicationContext(), "Continuous mode testing, feching records again");
	    syncNumRecords = 0;
	    sendSyncCommand(COMMAND_GET_NUM_REC, 6, true);
	    changeSyncState(SYNC_STATE_CONNECTED_GET_NUM_REC, 0);
    }
    
    /**
     * Linear search by id for the cache entry of the user at userRecordViewIndex, returning null
     * when that user has none yet; userRecordViewIndex must point into userRecordList.
     */
    private UserHealthData getUserHealthData()
    {
        int numUserHealthRecord = userHealthRecordList.size();
    	int userHealthRecordIndex = 0;
    	for(userHealthRecordIndex = 0; userHealthRecordIndex < numUserHealthRecord; userHealthRecordIndex++)
    	{
    		if(userHealthRecordList.get(userHealthRecordIndex).id.equals(userRecordList.get(userRecordViewIndex).id))
    		{
    			break;
    		}
    	}
    	return (userHealthRecordIndex == numUserHealthRecord) ? null:userHealthRecordList.get(userHealthRecordIndex);
    }
    
	/**
	 * Asks for confirmation before saving, naming the user, the category and, for glucose or
	 * cholesterol, the mode; YES starts the insert chain and NO leaves everything unchanged.
	 */
	private void createHRecordSaveAlert() 
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		// Setting Dialog Title
		alertDialog.setTitle("Health Record Update...");

		// Setting Dialog Message
		String message = "Health record(s) will be saved for following profile:\n";
		message += "\n"+listSelectedText[EasyHealthSync.SELECT_USER_INDEX]+": "+userRecordList.get(userRecordViewIndex).userName;
		message += "\n"+listSelectedText[EasyHealthSync.SELECT_MODE_INDEX]+": "+modeList.get(modeRecordViewIndex);
		int measureType = mapMeasureTypeStringWithId(modeList.get(modeRecordViewIndex));
		if((measureType == EasyHealthContract.MEASURE_TYPE_GLUCOSE)||(measureType == EasyHealthContract.MEASURE_TYPE_CHOLESTEROL))
		{
			message += "\n"+listSelectedText[EasyHealthSync.SELECT_MODE_SUBTYPE_INDEX]+": "+subModeList.get(subModeRecordViewIndex);
		}
		message += "\n\nDo you want to proceed?";
		alertDialog.setMessage(message);

		// Setting Icon to Dialog
		alertDialog.setIcon(R.drawable.alert);

		// Setting Positive "Yes" Button
		alertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) 
		            {
		        		// SYNC_STATE_UPDATING_DB shows the progress dialog; updateSyncRecord with
		        		// isQuery false then inserts ticked new records one at a time, continued
		        		// from onInsertResult.
		        		changeSyncState(SYNC_STATE_UPDATING_DB, 0);
		        		updateSyncRecord(0, false);
		            }
		        });

		// Setting Negative "NO" Button
		alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) 
		            {
		            }
		        });

		// Showing Alert Message
		alertDialog.show();
	}    
    
    /**
     * Refreshes the two action buttons from syncState.
     */
    private void setSyncImage()
    {
        ImageView syncImageView = (ImageView)findViewById(R.id.sync);
        Resources res = getResources();
    	// States before SYNC_STATE_SYNC_LIST_USER_PICK show the fetch icon; from there on the same
    	// button saves, so it shows the save icon.
    	if(syncState < SYNC_STATE_SYNC_LIST_USER_PICK)
        {
    		syncImageView.setImageDrawable(res.getDrawable(R.drawable.syncfrmmeter));
        }
        else
        {
        	syncImageView.setImageDrawable(res.getDrawable(R.drawable.save));
        }
        
        ImageView viewRecordImage = (ImageView)findViewById(R.id.viewrecord);
        // The view-record button looks faded in every state except SYNC_STATE_DONE, matching its
        // click handler.
        if(syncState != SYNC_STATE_DONE)
        {
        	viewRecordImage.setBackgroundColor(res.getColor(R.color.mainmenuitemfadedbkgd));
        	Drawable deleteFadedImageDrawable = res.getDrawable(R.drawable.viewrecordfaded);
        	viewRecordImage.setImageDrawable(deleteFadedImageDrawable);
        }
        else
        {
        	viewRecordImage.setBackgroundColor(res.getColor(R.color.mainmenuitembkgd));
        	Drawable deleteImageDrawable = res.getDrawable(R.drawable.viewrecord);
        	viewRecordImage.setImageDrawable(deleteImageDrawable);
        }
    }
    
    /**
     * Refills subModeList for the category: four glucose modes, one cholesterol mode, or none for
     * any other category.
     */
    private void setSubModeListData(int measureType)
    {
    	subModeList.clear();
    	
        if (measureType == EasyHealthContract.MEASURE_TYPE_GLUCOSE) {
        	for(int i = 0; i < OPTION_MAX_GLU_SUB_MODE; i++)
        	{
        		subModeList.add(GLUCOSE_SUB_MODE_STRING[i]);
        	}
        }
        else if(measureType == EasyHealthContract.MEASURE_TYPE_CHOLESTEROL) {
        	for(int i = 0; i < OPTION_MAX_CHOLESTROL_SUB_MODE; i++)
        	{
        		subModeList.add(CHOLESTEROL_SUB_MODE_STRING[i]);
        	}
        }
        // Notifying the adapter makes the sub mode dialog show the refilled list.
        if(subModeListAdapter != null)
        {
        	subModeListAdapter.notifyDataSetChanged();
        }
        
        //Reset subModeRecordViewIndex
        subModeRecordViewIndex = -1;
    }
    
    /**
     * Creates the data service bound to mHandler and starts the asynchronous user query; when auto
     * sync is on and a default meter is stored, it connects to that meter without showing the
     * device list.
     */
    private void setupDataService() {
        Log.e(TAG, "setupDataService()");

        // Initialize the data service to perform bluetooth connections
        mDataService = new EasyHealthBluetoothDataService(this, mHandler);

        // Initialize the buffer for outgoing messages
        mOutStringBuffer = new StringBuffer("");
        // Query DB to get user record
        userRecordList = new ArrayList<UserRecord>();
    	// The result arrives in onQueryResult with TOKEN_DB_QUERY_USER_RECORD.
    	queryUserRecord(true);
    	
    	// Auto sync reads at most max_auto_sync_records records, from the default meter as if it
    	// had been picked in the device list
    	if (EasyHealthCommonUtils.shPreferenceGetData(getApplicationContext(), "auto_sync_selected", true)) {
    		maxAutoSyncRecords = EasyHealthCommonUtils.shPreferenceGetData(getApplicationContext(), "max_auto_sync_records", -1);
    		String defaultMeter = EasyHealthCommonUtils.shPreferenceGetData(getApplicationContext(), "default_meter_selected", null);
    		// The stored default meter must be three '#'-separated fields: name, address and
    		// device type number; anything else, including an empty or missing value, skips the
    		// auto connect.
    		String[] token = TextUtils.isEmpty(defaultMeter) ? new String[0] : defaultMeter.split("#");
    		if (token.length == 3) {
    			// Calls onActivityResult directly with a built intent, so the meter row, the
    			// category reset and the connect follow the same path as a pick from the device
    			// list.
    			onActivityResult(REQUEST_CONNECT_DEVICE_SECURE, Activity.RESULT_OK, new Intent()
    					.putExtra(EasyHealthBluetoothDeviceListActivity.EXTRA_DEVICE_NAME, token[0])
    					.putExtra(EasyHealthBluetoothDeviceListActivity.EXTRA_DEVICE_ADDRESS, token[1])
    					.putExtra(EasyHealthBluetoothDeviceListActivity.EXTRA_DEVICE_TYPE, Integer.parseInt(token[2])));
    		}
    	}
    }
    
    @Override
    public synchronized void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Stops the data service, hides the dialog and cancels every timer so no pending tick or
        // delayed command runs after the activity is gone.
        super.onDestroy();
        // Stop the Bluetooth data service
        if (mDataService != null) mDataService.stop(true);
        dismissSyncProgressDialog();
        cancelSyncTimer();
        syncSendCommandTimer.cancel();
        syncContinuousModeCommandTimer.cancel();
    }

    /**
     * Requests 300 s of discoverability through the system prompt only when the adapter is not
     * already connectable and discoverable.
     */
    private void ensureDiscoverable() {
        if (mBluetoothAdapter.getScanMode() !=
            BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            startActivity(discoverableIntent);
        }
    }

    /**
     * Sends a command.
     * @param message  The command bytes to send.
     */
    private void sendCommand(byte[] message, int command) {
        // Check that we're actually connected before trying anything
        if (mDataService.getState() != EasyHealthBluetoothDataService.STATE_CONNECTED) {
            // When not connected, the command is dropped with a toast; a running syncTimer still
            // expires and handles the missing reply.
            Toast.makeText(this, "Meter is not connected", Toast.LENGTH_SHORT).show();
        } else {
            // Tell the data service to write the message bytes
            mDataService.write(message, command);

            // Reset out string buffer to zero
            mOutStringBuffer.setLength(0);
        }
    }
    
    /**
     * Checks a received record frame against its checksum byte over the full array length minus
     * two; every branch runs the same check, and a category outside the listed ones yields false.
     */
    public boolean validateByteString(String recordString, byte[] recordByte)
    {
    	boolean isValidString = false;
    	int measureType = mapMeasureTypeStringWithId(modeList.get(modeRecordViewIndex));
    	if(syncSubState == SYNC_STATE_CONNECTED_MOVE_P_PREV_REC)
    	{
    		isValidString = calculateSyncStringChecksum(recordByte.length - 2, recordString, recordByte);
    	}
    	else if((measureType == EasyHealthContract.MEASURE_TYPE_GLUCOSE)||(measureType == EasyHealthContract.MEASURE_TYPE_CHOLESTEROL)
    			|| (measureType == EasyHealthContract.MEASURE_TYPE_URIC_ACID || (measureType == EasyHealthContract.MEASURE_TYPE_HEMOGLOBIN)))
    	{
    		isValidString = calculateSyncStringChecksum(recordByte.length - 2, recordString, recordByte);
    	}
    	else if(measureType == EasyHealthContract.MEASURE_TYPE_BP)
    	{
    		isValidString = calculateSyncStringChecksum(recordByte.length - 2, recordString, recordByte);
    	}
    	return isValidString;
    }
    
    // The Handler that gets information back from the data service
    private final Handler mHandler = new Handler() {
        // Created on the thread that constructs the activity, so data service messages are handled
        // on the UI thread, in order with clicks and timer callbacks.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_STATE_CHANGE:
                switch (msg.arg1) {
                // The connection ended: during a record fetch the records received so far are kept
                // and listed; in any other state the flow returns to
                // SYNC_STATE_MANDATORY_PARAM_DONE.
                case EasyHealthBluetoothDataService.STATE_NONE:
                	cancelSyncTimer();
                	if(syncState == SYNC_STATE_CONNECTING)
                	{
                		changeSyncState(SYNC_STATE_MANDATORY_PARAM_DONE, 0);
                	}
                	else if((syncState == SYNC_STATE_CONNECTED_GET_REC) || (syncState == SYNC_STATE_CONNECTED_MOVE_P_PREV_REC))
                	{
                		changeSyncState(SYNC_STATE_BUILDING_SYNC_LIST, 0);
                		populateSyncRecord(0);
                	}
                	else
                	{
                		changeSyncState(SYNC_STATE_MANDATORY_PARAM_DONE, 0);
                	}
                    break;
                case EasyHealthBluetoothDataService.STATE_CONNECTING:
                	// The connect attempt gets the same 15 s limit; onFinish handles a connect
                	// that never completes.
                	startSyncTimer();
                    break;
                case EasyHealthBluetoothDataService.STATE_CONNECTED:
                	// Connected: the connect timer stops, and the first request is sent with a
                	// fresh timer of its own.
                	cancelSyncTimer();
            		if(syncState == SYNC_STATE_CONNECTING)
            		{
            			// With a category picked, the category frame is sent; otherwise the id
            			// request is sent and syncState stays SYNC_STATE_CONNECTING, so its reply
            			// is read as the meter id below.
            			if (modeSelected) {
            				// Set the selected category on the meter
            				int measureType = mapMeasureTypeStringWithId(modeList.get(modeRecordViewIndex));
            				if(measureType == EasyHealthContract.MEASURE_TYPE_GLUCOSE)
            				{
            					sendSyncCommand(COMMAND_SET_MODE_GLUCOSE, 1, true);
            				}
            				else if(measureType == EasyHealthContract.MEASURE_TYPE_CHOLESTEROL)
            				{
            					sendSyncCommand(COMMAND_SET_MODE_CHOLESTEROL, 2, true);
            				}
            				else if(measureType == EasyHealthContract.MEASURE_TYPE_BP)
            				{
            					sendSyncCommand(COMMAND_SET_MODE_BP, 3, true);
            				}
            				else if(measureType == EasyHealthContract.MEASURE_TYPE_URIC_ACID)
            				{
            					sendSyncCommand(COMMAND_SET_MODE_URIC_ACID, 4, true);
            				}
            				else if(measureType == EasyHealthContract.MEASURE_TYPE_HEMOGLOBIN)
            				{
            					sendSyncCommand(COMMAND_SET_MODE_HEMOGLOBIN, 5, true);
            				}
            				changeSyncState(SYNC_STATE_CONNECTED_SET_MODE, 0);
            			} else {
            				// Ask the meter for its id to detect supported categories
                            sendSyncCommand(COMMAND_GET_ID, 9, true);
            			}
            		}
            		else
            		{
            			// Stop and then finish the activity
            			if (mDataService != null) {
            				mDataService.stop(true);
            			}
            			// A connection reported in any state other than SYNC_STATE_CONNECTING
            			// aborts: the service is stopped and the activity closes.
            			EasyHealthCommonUtils.showToast(getApplicationContext(), "Invalid device state... sync aborted");
            			finish();
            		}
            		break;
                default:
                    break;
                }
                break;
            case MESSAGE_WRITE:
                byte[] writeBuf = (byte[]) msg.obj;
                // construct a string from the buffer
                String writeMessage = new String(writeBuf);
                break;
            case MESSAGE_READ:
                byte[] readBuf = (byte[]) msg.obj;
                // construct a string from the valid bytes in the buffer
                int readBufferSize = msg.arg1;
                // Only the first msg.arg1 bytes form readMessage, while readBuf is passed on whole
                // to the checksum checks.
                String readMessage = new String(readBuf, 0, readBufferSize);
                
                // Reply to the id request: each letter found anywhere in the id, in either case,
                // adds a category in the fixed order BP, Glucose, Cholesterol, Uric Acid,
                // Hemoglobin.
                if(syncState == SYNC_STATE_CONNECTING)
                {
                	cancelSyncTimer();
                	syncRetryDone = false;
                	if (readBufferSize > 3) {
                		String meterId = new String(readBuf);
                		if (meterId.contains("B") || meterId.contains("b")) {
                			modeList.add("BP");
                		}
                		if (meterId.contains("G") || meterId.contains("g")) {
                			modeList.add("Glucose");
                		}
                		if (meterId.contains("C") || meterId.contains("c")) {
                			modeList.add("Cholesterol");
                		}
                		if (meterId.contains("U") || meterId.contains("u")) {
                			modeList.add("Uric Acid");
                		}
                		if (meterId.contains("H") || meterId.contains("h")) {
                			modeList.add("Hemoglobin");
                		}
                		// The model label prefixes the picked name: an id containing BGC gives
                		// BPGC (name), GUC gives GCU (name) and GHC gives GCHb (name). Otherwise
                		// the id loses its first and last three characters, so a 10-character id
                		// keeps characters 1 to 6; an id shorter than 4 characters makes substring
                		// throw, and the whole id is used.
                		if (meterId.contains("BGC") || meterId.contains("bgc")) {
                			meterName = "BPGC" + " (" + meterName + ")";
                		} else if (meterId.contains("GUC") || meterId.contains("guc")) {
                			meterName = "GCU" + " (" + meterName + ")";
                		} else if(meterId.contains("GHC") || meterId.contains("ghc")){
                		    meterName = "GCHb" + " (" + meterName + ")";
                		}else {
                			try {
								meterName = meterId.substring(1, meterId.length()-3) + " (" + meterName + ")";
							} catch (Exception e) {
								meterName = meterId + " (" + meterName + ")";
							}
                		}
                		
                		// No known letter means no category, so the sync is aborted.
                		if (modeList.size() == 0) {
                    		// Stop and then finish the activity
                    		if (mDataService != null) {
                    			mDataService.stop(true);
                    		}
                    		EasyHealthCommonUtils.showToast(getApplicationContext(), "Invalid meter type... sync aborted");
                			if (syncTimer != null) {
                				syncTimer.cancel();
                			}
                    		finish();
                		} else {
                			LinearLayout syncListMeterlayout = (LinearLayout) findViewById(R.id.syncselectionlistmeter);
                			LinearLayout syncListInfoLayout = (LinearLayout) syncListMeterlayout
                					.getChildAt(0);
                			TextView syncListValueText = (TextView) syncListInfoLayout.getChildAt(1);
                			syncListValueText.setText(meterName);
                			
                			// Back to SYNC_STATE_NONE, which stops the data service; picking a
                			// category in the dialog opened next sets
                			// SYNC_STATE_MANDATORY_PARAM_DONE, so the sync button reconnects and
                			// sends that category.
                			changeSyncState(SYNC_STATE_NONE, 0);
                			EasyHealthCommonUtils.showToast(getApplicationContext(), meterName + " meter detected... Select category");
                			showDialog(MODE_DIALOG_ID);
                		}
                	} else {
                		// Stop and then finish the activity
                		if (mDataService != null) {
                			mDataService.stop(true);
                		}
                		EasyHealthCommonUtils.showToast(getApplicationContext(), "Meter type not known... sync aborted");
            			if (syncTimer != null) {
            				syncTimer.cancel();
            			}
                		finish();
                	}
                }
                else if(syncState == SYNC_STATE_CONNECTED_SET_MODE)
                {
                	// Reply to the category frame: bytes 1 to 3 must read ACK in any case;
                	// anything else, or a reply of 3 bytes or fewer, aborts the sync.
                	cancelSyncTimer();
                	syncRetryDone = false;
                	boolean abortSync = false;
                	if(readBufferSize > 3)
                	{
                		String ackMessage = new String(readBuf, 1, 3);
                    	if(ackMessage.equalsIgnoreCase("ACK"))
                    	{
                    		// syncNumRecords stays 0 while the count request is outstanding.
                    		syncNumRecords = 0;
                    		sendSyncCommand(COMMAND_GET_NUM_REC, 6, true);
                    		changeSyncState(SYNC_STATE_CONNECTED_GET_NUM_REC, 0);
                    	}
                    	else
                    	{
                    		abortSync = true;
                    	}
                	}
                	else
                	{
                		abortSync = true;
                	}
                	if(abortSync)
            		{
                		// Stop and then finish the activity
                		if (mDataService != null) {
                			mDataService.stop(true);
                		}
            			EasyHealthCommonUtils.showToast(getApplicationContext(), "Device mode could not be set... sync aborted");
                		finish();
                		
            		}
                }
                else if(syncState == SYNC_STATE_CONNECTED_GET_NUM_REC)
                {
                	cancelSyncTimer();
                	syncRetryDone = false;
                	boolean abortSync = false;
                	// The count reply is checked over its received length minus 2, then needs more
                	// than 5 bytes before the three characters from index 2 are read as the
                	// decimal count.
                	if(!calculateSyncStringChecksum(readBufferSize - 2, null, readBuf))
                	{
                		abortSync = true;
                	}
                	if((abortSync == false) && (readBufferSize > 5))
                	{
                		int numRecord = Integer.parseInt(new String(readBuf, 2, 3));
                		if(numRecord > 0)
                		{
                			// For example a count field 037 gives 37; with maxAutoSyncRecords 20
                			// only 20 are fetched, with -1 all 37. The lists of any earlier fetch
                			// are cleared before the first record request.
                			syncNumRecords = (maxAutoSyncRecords > 0) ? Math.min(numRecord, maxAutoSyncRecords) : numRecord;
                			syncCurrentRecordIndex = 0;
                			syncRawDataRecords.clear();
                        	syncRawDataBytesRecords.clear();
                        	syncRecordList.clear();
                			sendSyncCommand(COMMAND_GET_REC, 7, true);
                			changeSyncState(SYNC_STATE_CONNECTED_GET_REC, 0);
                		}
                		else
			            {
                        	EasyHealthCommonUtils.showToast(getApplicationContext(), "No record(s) found");
                        	// A count of zero returns to SYNC_STATE_MANDATORY_PARAM_DONE, which
                        	// stops the service, without closing the activity.
                        	changeSyncState(SYNC_STATE_MANDATORY_PARAM_DONE, 0);
			            }
                	}
                	else
                	{
                		abortSync = true;
                	}
                	if(abortSync)
                	{
                		// Stop and then finish the activity
                		if (mDataService != null) {
                			mDataService.stop(true);
                		}
                		EasyHealthCommonUtils.showToast(getApplicationContext(), "Number of records could not be found... sync aborted");
                		finish();
                		
                	}
                }
                else if(syncState == SYNC_STATE_CONNECTED_GET_REC)
                {
                	// A frame that fails validateByteString is ignored and the timer is left
                	// running, so onTick resends the current request or onFinish ends the fetch.
                	if(validateByteString(readMessage, readBuf))
                	{
	                	cancelSyncTimer();
	                	syncRetryDone = false;
	                	// While a pointer move is awaited, the reply is an ACK rather than a
	                	// record.
	                	if (syncSubState == SYNC_STATE_CONNECTED_MOVE_P_PREV_REC) 
	                	{
	                		boolean abortSync = false;
	                		if(readBufferSize > 3)
	                    	{
	                    		String ackMessage = new String(readBuf, 1, 3);
	                        	if(ackMessage.equalsIgnoreCase("ACK"))
	                        	{
	                        		sendSyncCommand(COMMAND_GET_REC, 7, true);
	                        		// Clearing the substate marks the next reply as a record
	                        		// again.
	                        		changeSyncState(syncState, 0);
	                        	}
	                        	else
	                        	{
		                			EasyHealthCommonUtils.showToast(getApplicationContext(), "Record pointer movement on meter: NACK received: sync aborted");
	                        		abortSync = true;
	                        	}
	                    	}
	                    	else
	                    	{
	                    		abortSync = true;
	                    	}
	                    	if(abortSync)
			                {
	                			// Stop and then build the list from the records fetched so far
	                    		if (mDataService != null) {
	                    			// On a NACK or a short reply the records already fetched are
	                    			// still listed.
	                    			mDataService.stop(true);
	                    		}
		                		EasyHealthCommonUtils.showToast(getApplicationContext(), "Record fetch error: Records fetched : (" +syncCurrentRecordIndex+ "/" + syncNumRecords + ")");
			        			changeSyncState(SYNC_STATE_BUILDING_SYNC_LIST, 0);
			        			populateSyncRecord(0);
			                }
	                	}
	                	else
	                	{
	                		// Text and bytes are stored at the same index; parsing waits until
	                		// fetching ends, in populateSyncRecord.
	                		syncRawDataRecords.add(readMessage);
	                		syncRawDataBytesRecords.add(readBuf);
		                	syncCurrentRecordIndex++;
		                	// E.g. with syncNumRecords 3, after the first record the index is 1,
		                	// so the pointer is moved and the next record fetched; after the third
		                	// it is 3 and the list is built.
		                	if(syncCurrentRecordIndex < syncNumRecords)
			                {
		                		sendSyncCommand(COMMAND_MOVE_REC_P_PREV, 8, true);
		                		// Same state with the move-pointer substate, which changes the
		                		// dialog text and how the next reply is read.
		                		changeSyncState(syncState, SYNC_STATE_CONNECTED_MOVE_P_PREV_REC);
			                }
		        			else//all records are fetched
		        			{
		        				changeSyncState(SYNC_STATE_BUILDING_SYNC_LIST, 0);
			        			populateSyncRecord(0);
		        			}
	                	}
                	}
                }
                else
                {
                	// A reply in any other state only stops the timer.
                	cancelSyncTimer();
                }
                break;
            case MESSAGE_DEVICE_NAME:
                // save the connected device's name
                mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                break;
            }
        }
    };
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the device list result, which setupDataService also feeds directly for auto
        // sync, and the enable-Bluetooth result.
        switch (requestCode) {
        case REQUEST_CONNECT_DEVICE_SECURE:
        	if (resultCode == Activity.RESULT_OK) {
        		//Get the Bluetooth device name and mac address from intent
                String name = data.getExtras()
                            .getString(EasyHealthBluetoothDeviceListActivity.EXTRA_DEVICE_NAME);
                // meterName starts as the picked name and is later rewritten by the id reply.
                meterName = name;
                String address = data.getExtras()
                            .getString(EasyHealthBluetoothDeviceListActivity.EXTRA_DEVICE_ADDRESS);
                
                int type = data.getExtras()
                        .getInt(EasyHealthBluetoothDeviceListActivity.EXTRA_DEVICE_TYPE);
                //Update Meter selected info
                LinearLayout syncListMeterlayout = (LinearLayout)findViewById(R.id.syncselectionlistmeter);
                LinearLayout syncListInfoLayout = (LinearLayout) syncListMeterlayout.getChildAt(0);
                TextView syncListValueText = (TextView)syncListInfoLayout.getChildAt(1);
                syncListValueText.setText(name);
                
                mConnectedDeviceName = name;
                mConnectedDeviceAddress = address;
                
                // The first pick switches the row from prompt to label; later picks only change
                // the value.
                if(meterSelected == false)
                {
                    TextView syncListTitleText = (TextView)syncListInfoLayout.getChildAt(0);
                    syncListTitleText.setText(listSelectedText[EasyHealthSync.SELECT_METER_INDEX]);
                    syncListValueText.setVisibility(View.VISIBLE);
                }
                 
                meterSelected = true;
                
                //Update Mode selection
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The category row's header is replaced by a freshly inflated one, so its title
                // and value return to the prompt state for the new meter.
                LinearLayout syncListCategorylayout = (LinearLayout)findViewById(R.id.syncselectionlistcategory);
            	LinearLayout syncListInfo3Layout = (LinearLayout) inflater.inflate(R.layout.sync_list_info_item, null);
            	if(syncListCategorylayout.getChildCount() > 0)
            	{
                	syncListCategorylayout.removeAllViews();
            	}
            	syncListCategorylayout.addView(syncListInfo3Layout, 0);
            	
            	TextView syncListTitle3Text = (TextView) syncListInfo3Layout.getChildAt(0);
            	syncListTitle3Text.setText(listSelectionText[EasyHealthSync.SELECT_MODE_INDEX]);
            	TextView syncListValue3Text = (TextView)syncListInfo3Layout.getChildAt(1);
            	syncListValue3Text.setText("---");
            	syncListValue3Text.setVisibility(View.GONE);
            	
            	//Reset mode
            	modeSelected = false;
            	// The category list is refilled from the new meter's id reply, so earlier picks
            	// and indexes are cleared here.
            	modeList.clear();
            	subModeSelected = false;
            	subModeList.clear();
            	modeRecordViewIndex = -1;
            	subModeRecordViewIndex = -1;
                
                // The picked device's type decides the LE flag passed to the data service before
                // connecting.
                if(type == BluetoothDevice.DEVICE_TYPE_LE)
                {
                	isLeDevice = true;
                }
                else
                {
                	isLeDevice = false;
                }
                // set le support for device
				if (mDataService != null) {
					mDataService.setLeDevice(isLeDevice);
	                // Stop and then connect with selected device
					mDataService.stop(false);
				}
                // With modeSelected now false, this connect leads to the id request in mHandler.
                connectDevice(mConnectedDeviceAddress, true);
            }
        	break;
        case REQUEST_ENABLE_BT:
            // When the request to enable Bluetooth returns
            if (resultCode == Activity.RESULT_OK) {
                // Bluetooth is now enabled, so setup data service
                if (mDataService == null) {
                	setupDataService();
                }
            } else {
                // User did not enable Bluetooth or an error occured
                if(resultCode == Activity.RESULT_CANCELED) {
                	Toast.makeText(this, "Bluetooth enabling cancelled by User... exiting", Toast.LENGTH_SHORT).show();
                } else {
                	Toast.makeText(this, "Bluetooth not enabled... exiting", Toast.LENGTH_SHORT).show();
                }
                // Any result other than OK closes the activity, with a message that tells a user
                // cancel apart from other failures.
                finish();
            }
        	break;
        }
    }
 
    /**
     * Starts a connection and resets all fetch state: substate, retry flag, counts, raw and parsed
     * lists and the static counters. syncState becomes SYNC_STATE_CONNECTING, which shows the
     * progress dialog, and mHandler moves on from there.
     */
    private void connectDevice(String address, boolean secure) {
        // Get the BluetoothDevice object
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // Attempt to connect to the device
        mDataService.connect(device, secure);
        syncSubState = 0;
        syncRetryDone = false;
        syncNumRecords = -1;
        syncCurrentRecordIndex = -1;
        syncRawDataRecords.clear();
    	syncRawDataBytesRecords.clear();
    	syncRecordList.clear();
		totalMsg = 0;
		newMsg = 0;
		validdata = 0;
		duplicateMsg = 0;
		invalidMsg = 0;
		
    	changeSyncState(SYNC_STATE_CONNECTING, 0);
    }
        
    /**
     * Always returns true; the pick comes back through onActivityResult.
     */
    public boolean showBluetoothDeviceList() {
		// Launch the DeviceListActivity to see devices and do scan
        Intent deviceListIntent = new Intent(this, EasyHealthBluetoothDeviceListActivity.class);
        startActivityForResult(deviceListIntent, REQUEST_CONNECT_DEVICE_SECURE);
        return true;
    }

	@Override
	public void onQueryResult(int token, ArrayList<?> recordList) {
		// An empty or null result closes the activity for the user query, but for a health record
		// query the chain simply moves on to the next sync record.
		if (recordList != null && !recordList.isEmpty()) {
			if (token == TOKEN_DB_QUERY_USER_RECORD) {
				int numUserRecord = recordList.size();
				int numUserExist = 0;
		        // Get default userId
		        String defaultUserId = EasyHealthCommonUtils.shPreferenceGetData(getApplicationContext(), "default_user", "-1");
				// userList holds names in the same order as userRecordList, so dialog positions
				// index both.
				List<String> userList = new ArrayList<String>();
				for(int userRecordIndex = 0; userRecordIndex < numUserRecord; userRecordIndex++)
				{
					UserRecord userRecord = (UserRecord)recordList.get(userRecordIndex);
					// Users with a nonzero deleteFlag are skipped, and the default user from the
					// preference is inserted at index 0 so processUserSelection(0) selects it;
					// e.g. users with ids 3 and 5 and default 5 give the order 5, 3.
					if(userRecord.deleteFlag == 0)
					{
						if(userRecord.id.equals(defaultUserId))
						{
							userRecordList.add(0,userRecord);
							userList.add(0, userRecord.userName);
						}
						else
						{
							userRecordList.add(userRecord);
							userList.add(userRecord.userName);
						}
						numUserExist++;
					}
				}
				// With no active user the activity closes.
				if(numUserExist < 1)
				{
					finish();
				}
				else
				{
					// Built once users are known; the user dialog is created only when this
					// adapter exists.
					userListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, userList) {
	 					@Override
	 					public View getView(int position, View convertView,ViewGroup parent) {
	 						// Get the current item from ListView
	 						TextView tv = (TextView) super.getView(position,convertView,parent);
	 						int color = Color.parseColor("#000000");
	 						tv.setTextColor(color);
	 						return tv;
	 					}
	 				};
				}
			}
			else
			{
				// Health query result: matching records are appended to the selected user's cache,
				// then the chain continues with the record after the one just queried, which
				// relies on syncCurrentRecordIndex being unchanged since the query was issued.
				UserHealthData userHealthData = getUserHealthData();
				if(userHealthData != null)
				{
					int numHealthRecord = recordList.size();
					for(int healthRecordIndex = 0; healthRecordIndex < numHealthRecord; healthRecordIndex++)
					{
						HealthRecord healthRecord = (HealthRecord)recordList.get(healthRecordIndex);
						userHealthData.healthRecordList.add(healthRecord);
					}
					updateSyncRecord(syncCurrentRecordIndex+1, true);
				}
				else
				{
					//Error: userHealthData not found
					finish();
				}
			}
		} else {
			if(token == TOKEN_DB_QUERY_USER_RECORD)
			{
				//Error: userRecordList not found
				finish();
			}
			else
			{
				updateSyncRecord(syncCurrentRecordIndex+1, true);
			}
		}
	}
	
    @Override
    protected Dialog onCreateDialog(int id) {
    	// The activity keeps each dialog created here and reuses it on later showDialog calls, so
    	// each is built once over an adapter of the live list.
    	switch (id) {
    	case USER_DIALOG_ID: 
    		// If users are not loaded yet, null is returned and no dialog appears.
    		if(userListAdapter != null)
    		{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Select User");
				builder.setAdapter(userListAdapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						processUserSelection(which);
					}
				});
				return builder.create();
    		}
    		break;
    	case MODE_DIALOG_ID: 
    		if(modeListAdapter != null)
    		{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Select Category");
				builder.setAdapter(modeListAdapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
            			// Picking the current category again changes nothing; a new pick updates
            			// the row, marks the category chosen and refills the sub mode list.
            			if(modeRecordViewIndex != which)
            			{
            				modeRecordViewIndex = which;
                            //Update mode selection
                            LinearLayout syncListCategorylayout = (LinearLayout)findViewById(R.id.syncselectionlistcategory);
                            LinearLayout syncListInfoLayout = (LinearLayout) syncListCategorylayout.getChildAt(0);
                            TextView syncListValueText = (TextView)syncListInfoLayout.getChildAt(1);
                            syncListValueText.setText(modeList.get(modeRecordViewIndex));
                            
                            if(modeSelected == false)
                            {
                                TextView syncListTitleText = (TextView)syncListInfoLayout.getChildAt(0);
                                syncListTitleText.setText(listSelectedText[EasyHealthSync.SELECT_MODE_INDEX]);
                                syncListValueText.setVisibility(View.VISIBLE);
                            }
                            modeSelected = true;
                            
                            if(meterSelected && modeSelected)
                            {
                            	// syncState is set directly rather than through changeSyncState,
                            	// so none of its side effects run here.
                            	syncState = SYNC_STATE_MANDATORY_PARAM_DONE;
                            }
                            int measureType = mapMeasureTypeStringWithId(modeList.get(modeRecordViewIndex));
                            setSubModeListData(measureType);
            			}
         			}
				});
				return builder.create();
    		}
    		break;
    	case SUB_MODE_DIALOG_ID: 
    		if(subModeListAdapter != null)
    		{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Select Mode");
				builder.setAdapter(subModeListAdapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
           				// Picking a mode updates the row and re-marks the list through
           				// updateSyncList, which proceeds only once a user is selected.
           				subModeRecordViewIndex = which;
           				//Update mode selection
           				LinearLayout syncListModelayout = (LinearLayout)findViewById(R.id.syncselectionlistmode);
           				LinearLayout syncListInfoLayout = (LinearLayout) syncListModelayout.getChildAt(0);
           				TextView syncListValueText = (TextView)syncListInfoLayout.getChildAt(1);
           				syncListValueText.setText(subModeList.get(subModeRecordViewIndex));
           				if(subModeSelected == false)
           				{
           					TextView syncListTitleText = (TextView)syncListInfoLayout.getChildAt(0);
           					syncListTitleText.setText(listSelectedText[EasyHealthSync.SELECT_MODE_SUBTYPE_INDEX]);
           					syncListValueText.setVisibility(View.VISIBLE);
           				}
           				subModeSelected = true;
           				updateSyncList();
         			}
				});
				return builder.create();
    		}
    		break;
    	default:
    		break;
    	}
        return null;
    }

   	/**
   	 * Shows the chosen user, then runs updateSyncRecord with isQuery true to match the fetched
   	 * records against that user's database records, using the cache if it was filled earlier.
   	 */
   	public void processUserSelection(int selectedIndex) {
		//Update user selection
   		userRecordViewIndex = selectedIndex;
		LinearLayout syncListUserlayout = (LinearLayout)findViewById(R.id.syncselectionlistuser);
		LinearLayout syncListInfoLayout = (LinearLayout) syncListUserlayout.getChildAt(0);
		TextView syncListValueText = (TextView)syncListInfoLayout.getChildAt(1);
		syncListValueText.setText(userRecordList.get(userRecordViewIndex).userName);
		
		if(userSelected == false)
		{
		    TextView syncListTitleText = (TextView)syncListInfoLayout.getChildAt(0);
		    syncListTitleText.setText(listSelectedText[EasyHealthSync.SELECT_USER_INDEX]);
		    syncListValueText.setVisibility(View.VISIBLE);
		}
		userSelected = true;
		
		//Sync with other records
		updateSyncRecord(0, true);
   	}
   	    
    /**
     * Applies a transition only when state or substate differs, runs the side effects of the new
     * state and refreshes the action icons. Entering SYNC_STATE_SYNC_LIST_USER_PICK stops the
     * service, selects the first user and rebuilds the list rows.
     */
    public void changeSyncState(int state, int subState)
    {
    	if((syncState != state) || (syncSubState != subState))
        {
    		syncState = state;
    		syncSubState = subState;
    		switch(syncState)
    		{
    		case SYNC_STATE_SYNC_LIST_USER_PICK:
    			// Fetching is over, so the connection is closed before the list is built.
    			mDataService.stop(true);
    			dismissSyncProgressDialog();
    			int measureType = mapMeasureTypeStringWithId(modeList.get(modeRecordViewIndex));
    			//set as first user to sync the record with modeList. By default first user will be used
    			if(userRecordList != null && userRecordList.size() > 0)
    			{
    				// Selecting the first user, which is the default user when that user is
    				// active, starts the database comparison before the rows below are built;
    				// statuses set by that comparison reach the rows through getView.
    				processUserSelection(0);
    			}
        		if(userSelected == false)
        		{
        			//show toast message to select user
        			EasyHealthCommonUtils.showToast(getApplicationContext(), "Select User");
        		}
        		else if((measureType == EasyHealthContract.MEASURE_TYPE_GLUCOSE)||(measureType == EasyHealthContract.MEASURE_TYPE_CHOLESTEROL))
        		{
        			if(subModeSelected == false)
        			{
	        			//show toast message to select Mode
        				EasyHealthCommonUtils.showToast(getApplicationContext(), "Select Mode");
        			}
        		}
        		
        		boolean itemAdded = false;
    			int numSyncRecord = syncRecordList.size();
    			// Counters restart from this list.
    			totalMsg = numSyncRecord;
				newMsg = 0;
				validdata = 0;
				duplicateMsg = 0;
				invalidMsg = 0;
				
    			listData.clear();
    			for(int syncRecordIndex = 0; syncRecordIndex < numSyncRecord; syncRecordIndex++)
    			{
    				SyncHealthRecord syncHealthRecord = syncRecordList.get(syncRecordIndex);
    				HealthRecord healthRecord = syncHealthRecord.healthRecord;
					if(healthRecord != null)
					{
						HashMap<String,String> map = new HashMap<String,String>();
						if(syncHealthRecord.status == 1)
						{
							if(syncHealthRecord.sync)
							{
								// New records show a ticked or empty box by their sync flag; every
								// other status shows an empty box, and the click listener will not
								// tick it.
								map.put("checkbox_icon", Integer.toString(R.drawable.checkbox_down));
							}
							else
							{
								map.put("checkbox_icon", Integer.toString(R.drawable.checkbox_up));
							}
							newMsg++;
						}
						else if(syncHealthRecord.status == 2)
						{
							map.put("checkbox_icon", Integer.toString(R.drawable.checkbox_up));
							duplicateMsg++;
						}
						else if(syncHealthRecord.status == 5 || syncHealthRecord.status == 4)
						{
							map.put("checkbox_icon", Integer.toString(R.drawable.checkbox_up));
							invalidMsg++;
						}
						else
						{
							map.put("checkbox_icon", Integer.toString(R.drawable.checkbox_up));
						}
						String dataText = "";
						// Each value is converted by changeDataUnit, rounded to at most two
						// decimals through newFormat and parsed back, e.g. a converted 6.456
						// becomes 6.46.
						float data1 = Float.valueOf(newFormat.format(changeDataUnit(healthRecord.measureType, healthRecord.data1)));
						float data2 = Float.valueOf(newFormat.format(changeDataUnit(healthRecord.measureType, healthRecord.data2)));
						if(healthRecord.measureType == EasyHealthContract.MEASURE_TYPE_BP)
						{
							dataText += setDataAvgTextView(null, false, data1, data2,"/", healthRecord.measureType);
						}
						else
						{
							dataText += setDataAvgTextView(null, false, data1, healthRecord.measureType);
						}
						dataText+= " ";
						dataText+= setUnitText(healthRecord.measureType,false,false);
						dataText+= ", ";
						Calendar c = Calendar.getInstance();
	                	c.setTimeInMillis(healthRecord.creationDate);
	                	int Year = c.get(Calendar.YEAR);
	                	int Month = c.get(Calendar.MONTH);
	                	// Calendar months count from 0, hence the increment before formatting.
	                	Month++;
	                	int Day = c.get(Calendar.DAY_OF_MONTH);
	                	dataText+= setDate(null, false, Year, Month, Day);
						dataText+= ", ";
						int Hour = c.get(Calendar.HOUR_OF_DAY);
						int Minute = c.get(Calendar.MINUTE);
						dataText+= setTime(null, false, is24HourFormat, Hour, Minute);
						map.put("data_text", dataText);
						listData.add(map);
						itemAdded = true;
					}
    			}
    			// Rows are shown only if at least one record had a HealthRecord; otherwise the
    			// state drops to SYNC_STATE_MANDATORY_PARAM_DONE without that state's side
    			// effects.
    			if(itemAdded == true)
    			{
		    		//Show syncList
    				LinearLayout syncListViewLayout = (LinearLayout)findViewById(R.id.synclistlayout);
    				syncListViewLayout.setVisibility(View.VISIBLE);
    				syncListAdapter.notifyDataSetChanged();
    				
    				LinearLayout syncListUserlayout = (LinearLayout)findViewById(R.id.syncselectionlistuser);
	    			syncListUserlayout.setVisibility(View.VISIBLE);
	    			
	    			LinearLayout syncListModelayout = (LinearLayout)findViewById(R.id.syncselectionlistmode);
	    			syncListModelayout.setVisibility(View.VISIBLE);
	    			
    	    		// Categories without modes show the mode row as label plus value straight
    	    		// away.
    	    		if((measureType != EasyHealthContract.MEASURE_TYPE_GLUCOSE)&&(measureType != EasyHealthContract.MEASURE_TYPE_CHOLESTEROL))
    	    		{
    	        		LinearLayout syncListInfoLayout = (LinearLayout) syncListModelayout.getChildAt(0);
    	        		TextView syncListSubModeText = (TextView) syncListInfoLayout.getChildAt(0);
    	        		syncListSubModeText.setText(listSelectedText[EasyHealthSync.SELECT_MODE_SUBTYPE_INDEX]);
    		        	TextView syncListSubModeDataText = (TextView)syncListInfoLayout.getChildAt(1);
    		        	syncListSubModeDataText.setVisibility(View.VISIBLE);
    	    		}
    			}
    			else
    			{
    				syncState = SYNC_STATE_MANDATORY_PARAM_DONE;
    				syncSubState = 0;
        			EasyHealthCommonUtils.showToast(getApplicationContext(), "No record(s) found");
    			}
    			break;
    		case SYNC_STATE_NONE:
    		case SYNC_STATE_MANDATORY_PARAM_DONE:
    			// Both cases stop the data service and hide the progress dialog.
    			mDataService.stop(false);
    			dismissSyncProgressDialog();
    			break;
    		case SYNC_STATE_CONNECTING:
    			showSyncProgressDialog(getSyncDialogMessage(syncState));
    			break;
    		case SYNC_STATE_CONNECTED_SET_MODE:
    		case SYNC_STATE_CONNECTED_GET_NUM_REC:
    			SyncDialog.setMessage(getSyncDialogMessage(syncState));
    			break;
    		case SYNC_STATE_CONNECTED_GET_REC:
				if (syncSubState == SYNC_STATE_CONNECTED_MOVE_P_PREV_REC)
				{
	    			SyncDialog.setMessage(getSyncDialogMessage(syncSubState));
				}
				else
				{
	    			SyncDialog.setMessage(getSyncDialogMessage(syncState));
				}
				break;
    		case SYNC_STATE_BUILDING_SYNC_LIST:
    			// Fetching has ended, so the service is stopped and the dialog hidden before
    			// populateSyncRecord continues.
    			mDataService.stop(true);
    			SyncDialog.setMessage(getSyncDialogMessage(syncState));
    			dismissSyncProgressDialog();
    			break;
    		case SYNC_STATE_UPDATING_DB:
    			showSyncProgressDialog(getSyncDialogMessage(syncState));
    			break;
    		case SYNC_STATE_DONE:
    			SyncDialog.setMessage(getSyncDialogMessage(syncState));
    			dismissSyncProgressDialog();
    			EasyHealthCommonUtils.showToast(getApplicationContext(), "Record(s) saved in Database");
    			break;
    		}
    		// Runs after every applied transition so the buttons match the new state.
    		setSyncImage();
        }
    }
    
    /**
     * Returns the progress text for a state or substate; a value without a case, such as
     * SYNC_STATE_NONE, gets the generic text.
     */
    public String getSyncDialogMessage(int state)
    {
		String message = "Please wait...";
    	switch(state)
    	{
		case SYNC_STATE_CONNECTING:
			message = "Please wait... Connecting with meter";
			break;
		case SYNC_STATE_CONNECTED_SET_MODE:
			message = "Please wait... Setting Mode";
			break;
		case SYNC_STATE_CONNECTED_GET_NUM_REC:
			message = "Please wait... Getting number of record(s)";
			break;
		case SYNC_STATE_CONNECTED_MOVE_P_PREV_REC:
		case SYNC_STATE_CONNECTED_GET_REC:
			message = "Please wait... Syncing record(s) from meter";
			break;
		case SYNC_STATE_BUILDING_SYNC_LIST:
			message = "Please wait... building sync record(s) list";
			break;
		case SYNC_STATE_UPDATING_DB:
			message = "Please wait... updating DB";
			break;
		case SYNC_STATE_DONE:
			message = "Sync Done";
			break;
		}
    	return message;
    }
    
    public void showSyncProgressDialog(String message)
    {
    	SyncDialog.setMessage(message);
		// Not cancellable, so the back key cannot dismiss it while a step is running.
		SyncDialog.setCancelable(false);
    	SyncDialog.show();
    }
    
    public void dismissSyncProgressDialog()
    {
    	if(SyncDialog.isShowing())
    	{
    		SyncDialog.dismiss();
    	}
    }
    
    /**
     * Parses raw records from startIndex, appending each parsed one to syncRecordList and toasting
     * the index of each failure; any success moves to SYNC_STATE_SYNC_LIST_USER_PICK, none returns
     * to SYNC_STATE_MANDATORY_PARAM_DONE. E.g. three raw records with the second failing give two
     * entries and one toast naming record 1.
     */
    public void populateSyncRecord(int startIndex)
    {
    	syncCurrentRecordIndex = startIndex;

    	int syncRecSize = syncRawDataRecords.size();
		int itemAdded = 0;
		boolean invalidDateToastShown = false;

		while (syncCurrentRecordIndex < syncRecSize) {
			String recordString = syncRawDataRecords.get(syncCurrentRecordIndex);
			byte[] recordByte = syncRawDataBytesRecords.get(syncCurrentRecordIndex);
			SyncHealthRecord syncHealthRecord = parseSyncString(recordString, recordByte);
			if (syncHealthRecord != null) {
				syncRecordList.add(syncHealthRecord);
				itemAdded++;
				// The date toast appears once per call, however many records have a date error.
				if (syncHealthRecord.status == 4
						&& !invalidDateToastShown) {
					EasyHealthCommonUtils.showToast(getApplicationContext(), "Invalid Record(s) found: \nRecord date is beyond 1.5 years");
					invalidDateToastShown = true;
				}
			} else {
				EasyHealthCommonUtils.showToast(getApplicationContext(), "Parsing failed for record num: " + syncCurrentRecordIndex);
			}
			syncCurrentRecordIndex++;
		}
        
    	if(itemAdded > 0)
    	{
    		changeSyncState(SYNC_STATE_SYNC_LIST_USER_PICK, 0);
    	}
    	else
    	{
			EasyHealthCommonUtils.showToast(getApplicationContext(), "Record fetch/parsing error for all record(s)");
			changeSyncState(SYNC_STATE_MANDATORY_PARAM_DONE, 0);
    	}
    }
    
    /**
     * Empties each user's cache and the list of caches, so every user is queried again on the next
     * selection.
     */
    public void clearUserHealthData()
    {
        int numUserHealthRecord = userHealthRecordList.size();
    	int userHealthRecordIndex = 0;
    	for(userHealthRecordIndex = 0; userHealthRecordIndex < numUserHealthRecord; userHealthRecordIndex++)
    	{
    		UserHealthData userHealthData = userHealthRecordList.get(userHealthRecordIndex);
    		userHealthData.clear();
    	}
    	userHealthRecordList.clear();
    }
    
    /**
     * Marks each fetched record against the selected user's cached database records and refreshes
     * the counts. Added (3) and invalid (4, 5) records keep their status; the rest become 2 on a
     * match or 1 otherwise, both unticked.
     */
    public void updateSyncList()
    {
		int measureType = mapMeasureTypeStringWithId(modeList.get(modeRecordViewIndex));
		// && binds tighter than ||, so this returns when no user is selected, or when a glucose or
		// cholesterol category still lacks a mode.
		if((userSelected == false) || !(subModeSelected)
				&& ((measureType == EasyHealthContract.MEASURE_TYPE_GLUCOSE)||(measureType == EasyHealthContract.MEASURE_TYPE_CHOLESTEROL)))
    	{
    		return;
    	}
    	UserHealthData userHealthData = getUserHealthData();
    	if(userHealthData != null)
    	{
    		int numSyncRecord = syncRecordList.size();
    		for(int syncRecordIndex = 0; syncRecordIndex < numSyncRecord; syncRecordIndex++)
    		{
    			SyncHealthRecord syncHealthRecord = syncRecordList.get(syncRecordIndex);
    			int numHealthRecord = userHealthData.healthRecordList.size();
    			int healthRecordIndex = 0;
    			for(healthRecordIndex = 0; healthRecordIndex < numHealthRecord; healthRecordIndex++)
    			{
    				HealthRecord healthRecord = userHealthData.healthRecordList.get(healthRecordIndex);
    				// Stops at the first cached record equal to this one.
    				if((syncHealthRecord.healthRecord != null)&&(syncHealthRecord.status != 5)&&(syncHealthRecord.status != 4)&&(syncHealthRecord.status != 3)&&(syncHealthRecord.healthRecord.equals(healthRecord, true/*CompareName*/)))
    				{
    					syncHealthRecord.status = 2;
    					syncHealthRecord.sync = false;
    					break;
    				}
    			}
    			// Reaching the end without a match makes the record new, including one that was a
    			// duplicate for a previously selected user; the box is left unticked for the user
    			// to choose.
    			if((healthRecordIndex == numHealthRecord)&&(syncHealthRecord.status != 5)&&(syncHealthRecord.status != 4)&&(syncHealthRecord.status != 3))
    			{
    				syncHealthRecord.status = 1;
    				syncHealthRecord.sync = false;
    			}
    		}
    		showSyncList();
    	}
    	else
    	{
			//Error: userHealthData not found
			finish();
    	}
    }
    
    public void showSyncList()
    {
		// Redraws the rows, then counts statuses: 1 new, 2 duplicate, 4 and 5 invalid, and any
		// other status, added (3) or still unmatched (0), also under duplicate.
		syncListAdapter.notifyDataSetChanged();
		
    	int numSyncRecord = syncRecordList.size();
    	int syncRecordIndex = 0;
    	totalMsg = numSyncRecord;
		newMsg = 0;
		validdata = 0;
		duplicateMsg = 0;
		invalidMsg = 0;
		for(; syncRecordIndex < numSyncRecord; syncRecordIndex++)
		{
			SyncHealthRecord syncHealthRecord = syncRecordList.get(syncRecordIndex);
			if(syncHealthRecord.status == 1)
			{
				newMsg++;
			}
			else if(syncHealthRecord.status == 2)
			{
				duplicateMsg++;
			}
			else if(syncHealthRecord.status == 5 || syncHealthRecord.status == 4)
			{
				invalidMsg++;
			}
			else
			{
				duplicateMsg++;
			}
		}
		LinearLayout numMsgLayout = (LinearLayout)findViewById(R.id.nummsg);
    	TextView totalMsgTextView = (TextView)findViewById(R.id.totalmsg);   	
    	totalMsgTextView.setText("Total: " + Integer.toString(totalMsg));
    	TextView newMsgTextView = (TextView)findViewById(R.id.newmsg);
    	newMsgTextView.setBackgroundColor(Color.parseColor(newMsgBGColor));
    	newMsgTextView.setText("New: " + Integer.toString(newMsg));   	
    	TextView duplicateMsgTextView = (TextView)findViewById(R.id.duplicatemsg);
    	duplicateMsgTextView.setBackgroundColor(Color.parseColor(duplicateMsgBGColor));
    	duplicateMsgTextView.setText("Duplicate: "+ Integer.toString(duplicateMsg));
    	TextView invalidMsgTextView = (TextView)findViewById(R.id.invalidmsg);
    	invalidMsgTextView.setBackgroundColor(Color.parseColor(invalidMsgBGColor));
    	invalidMsgTextView.setText("Invalid: " + Integer.toString(invalidMsg));
    	numMsgLayout.setVisibility(View.VISIBLE);
    }
    
    /**
     * Walks syncRecordList from startIndex in one of two modes. With isQuery true it queries the
     * database for the next record that is neither added nor invalid, one query at a time, until
     * the user's cache is complete; with isQuery false it inserts the next ticked new record. Each
     * asynchronous result calls back with the following index.
     */
    public void updateSyncRecord(int startIndex, boolean isQuery)
    {
    	syncCurrentRecordIndex = startIndex;
    	
    	int syncRecSize = syncRecordList.size();
    	SyncHealthRecord syncHealthRecord = null;
    	UserHealthData userHealthData = getUserHealthData();
    	
    	if(isQuery)
    	{
	    	if(userHealthData == null)
	    	{
	    		userHealthData = new UserHealthData(userRecordList.get(userRecordViewIndex).id);
	    		userHealthRecordList.add(userHealthData);
	    	}
	    	else if(userHealthData.isListUpdated())
	    	{
	    		// A cache already completed for this user is reused without any query.
	    		updateSyncList();
	    		dismissSyncProgressDialog();
	    		return;
	    	}
	    	// Skips null, added and invalid records; if none remains, syncHealthRecord ends as
	    	// null.
	    	while(syncCurrentRecordIndex < syncRecSize)
	    	{
				syncHealthRecord = syncRecordList.get(syncCurrentRecordIndex);
				if((syncHealthRecord == null) || (syncHealthRecord.status == 5)|| (syncHealthRecord.status == 4) || (syncHealthRecord.status == 3))
				{
					syncHealthRecord = null;
				}
				else
				{
		    		break;
				}
	    		syncCurrentRecordIndex++;
	    	}
    	}
    	else
    	{
	    	// Only records with status 1 and the sync flag set are inserted.
	    	while(syncCurrentRecordIndex < syncRecSize)
	    	{
				syncHealthRecord = syncRecordList.get(syncCurrentRecordIndex);
				if((syncHealthRecord.status == 1)&&(syncHealthRecord.sync == true))
				{
		    		break;
				}
				syncHealthRecord = null;
	    		syncCurrentRecordIndex++;
	    	}
    	}
    	
		// No record left to look up: the cache is marked complete and the list is marked against
		// it, or with no records at all the flow returns to SYNC_STATE_MANDATORY_PARAM_DONE.
		if((isQuery)&&((syncHealthRecord == null) || (syncHealthRecord.healthRecord == null)))
		{
			userHealthData.setListUpdated(true);
			if(syncRecSize == 0)
			{
				changeSyncState(SYNC_STATE_MANDATORY_PARAM_DONE, 0);
			}
			else
			{
				updateSyncList();
				dismissSyncProgressDialog();
			}
		}
		else if(isQuery)
		{
			// Looks for stored records with the same modification time, measure and model types
			// and data values; the values are compared as text, e.g. data1='120.0' for a value of
			// 120.
			String where = "modified" + "=" + syncHealthRecord.healthRecord.modificationDate 
						+ " AND " + "measureType" + "=" + syncHealthRecord.healthRecord.measureType
						+ " AND " + "modelType" + "=" + syncHealthRecord.healthRecord.modelType
						+ " AND " + "data1" + "='" + syncHealthRecord.healthRecord.data1+"'"
						+ " AND " + "data2" + "='" + syncHealthRecord.healthRecord.data2+"'";
			showProgressDialog = false;
	    	// The user id string is parsed to int for the query, and the result returns in
	    	// onQueryResult.
	    	queryHealthRecord(Integer.parseInt(userRecordList.get(userRecordViewIndex).id), where, null);
			showSyncProgressDialog("Please wait... fetching record(s) from Database");
		}
        else if(syncHealthRecord != null)
        {
        	int measureType = mapMeasureTypeStringWithId(modeList.get(modeRecordViewIndex));
        	// The chosen mode is stored on glucose and cholesterol records; the user name is
        	// copied onto every inserted record.
        	if(((measureType == EasyHealthContract.MEASURE_TYPE_GLUCOSE)||(measureType == EasyHealthContract.MEASURE_TYPE_CHOLESTEROL)) && (subModeRecordViewIndex >= 0))
        	{
        		syncHealthRecord.healthRecord.measureDataType = mapMeasureDataTypeStringWithId(subModeList.get(subModeRecordViewIndex));
        	}
        	syncHealthRecord.healthRecord.userName = new String(userRecordList.get(userRecordViewIndex).userName);
        	insertHealthRecord(Integer.parseInt(userRecordList.get(userRecordViewIndex).id), syncHealthRecord.healthRecord);
        }
        else
        {
        	// No ticked new record remains, so saving is finished.
        	changeSyncState(SYNC_STATE_DONE, 0);
        }
    }
    
	/**
	 * Checks a frame's checksum: bytes 1 to StringLength-1 are XORed, bit 7 is set on the result,
	 * and it must equal the byte at the array's length minus 2. E.g. with StringLength 3, bytes
	 * 0x12 and 0x34 XOR to 0x26, which becomes 0xA6. An array shorter than StringLength fails.
	 */
	public boolean calculateSyncStringChecksum(int StringLength, String recordString, byte[] recordByteArray)
    {
		boolean checksumOK = true;
    	if(recordByteArray.length < StringLength)
    	{
    		checksumOK = false;
    	}
    	else
    	{
    		// XOR of the bytes after the start byte, with the high bit set
    		byte calculatedCheckSum = 0x00;
    		// Both bounds are checked, so the loop never reads past the array.
    		for(int startIndex = 1; (startIndex < StringLength) && (startIndex < recordByteArray.length); startIndex++)
    		{
    			byte recordByte = recordByteArray[startIndex];
    			if(startIndex == 1)
    			{
    				calculatedCheckSum = recordByte;
    			}
    			else
    			{
	    			calculatedCheckSum = (byte) (calculatedCheckSum ^ recordByte);
    			}
    		}
    		// ORing with 0xFFFFFF80 and casting back to byte sets only the top bit of the
    		// checksum.
    		calculatedCheckSum = (byte) (calculatedCheckSum|0xFFFFFF80);
    		byte actualCheckSum = recordByteArray[recordByteArray.length - 2];
    		if(calculatedCheckSum != actualCheckSum)
    		{
    			checksumOK = false;
    		}
    	}
    	return checksumOK;
    }
    
    /**
     * Builds a SyncHealthRecord for the selected category with status 0 when valid, 4 when the
     * date is in the future or too old, and 5 when the value is out of range; the date check
     * overrides the range check. Returns null when neither checksum length matches or a field is
     * empty. A category outside the handled ones yields status 0 with a null HealthRecord.
     */
    public SyncHealthRecord parseSyncString(String recordString, byte[] recordByte)
    {
    	HealthRecord healthRecord = null;
    	int measureType = mapMeasureTypeStringWithId(modeList.get(modeRecordViewIndex));
    	// 0 valid, 1 date error, 2 out of bound
    	int isInvalid = 0;
    	if((measureType == EasyHealthContract.MEASURE_TYPE_GLUCOSE)||(measureType == EasyHealthContract.MEASURE_TYPE_CHOLESTEROL)
    			|| (measureType == EasyHealthContract.MEASURE_TYPE_URIC_ACID || (measureType == EasyHealthContract.MEASURE_TYPE_HEMOGLOBIN)))
    	{
        	int dataStartIndex = 2;
        	// The checksum length that matches fixes the layout: at 22 bytes the value starts at
        	// index 2; at 23 bytes every field shifts by one, to a start of 3.
        	if(!calculateSyncStringChecksum(22, recordString, recordByte))
        	{
                    if(!calculateSyncStringChecksum(23, recordString, recordByte))
                    {
                            return null;
                    }
                    else
                    {
                          dataStartIndex = 3;	
                    }
        	}
            //Measured value (4 digit)
    		String dataString = recordString.substring(0+dataStartIndex, 4+dataStartIndex);
    		//date and time in format yyMMddHHmm (10 digit)
    		String YearString = recordString.substring(9+dataStartIndex, 11+dataStartIndex);
    		// With the value at index 2, the two-digit year sits at indexes 11 and 12, and month,
    		// day, hour and minute follow in pairs up to index 20.
    		String MonthString = recordString.substring(11+dataStartIndex, 13+dataStartIndex);
    		String DayString = recordString.substring(13+dataStartIndex, 15+dataStartIndex);
    		String HourString = recordString.substring(15+dataStartIndex, 17+dataStartIndex);
    		String MinuteString = recordString.substring(17+dataStartIndex, 19+dataStartIndex);

    		if((TextUtils.isEmpty(dataString) == true) || (TextUtils.isEmpty(YearString) == true) || (TextUtils.isEmpty(MonthString) == true) || (TextUtils.isEmpty(DayString) == true) || (TextUtils.isEmpty(HourString) == true) || (TextUtils.isEmpty(MinuteString) == true))
    		{
    			return null;
    		}
    		else
    		{
    			// Prefixing 20 turns the two-digit year into a year in the 2000s.
    			YearString = "20" + YearString;
    			
    			float data = Float.parseFloat(dataString);
    			int Year = Integer.parseInt(YearString);
    			int Month = Integer.parseInt(MonthString);
    			int Day = Integer.parseInt(DayString);
    			int Hour = Integer.parseInt(HourString);
    			int Minute = Integer.parseInt(MinuteString);
    			
    			if((measureType == EasyHealthContract.MEASURE_TYPE_URIC_ACID) || (measureType == EasyHealthContract.MEASURE_TYPE_HEMOGLOBIN))
    			{
					// Uric acid and hemoglobin arrive in tenths: 65 gives 65/10 = 6 in integer
					// division plus 5/10 = 0.5, so 6.5.
					data = ((int)data)/10 + ((data%10))/10;
    			}
    			//Check Boundary value
    			if((measureType == EasyHealthContract.MEASURE_TYPE_GLUCOSE) && (data < 20))
    			{
    				// Accepted ranges are glucose 20 to 600, cholesterol 100 to 400, uric acid 3
    				// to 20 and hemoglobin 7 to 26; a value outside is marked status 5 but still
    				// parsed and listed.
    				isInvalid = 2;
    			}
    			else if((measureType == EasyHealthContract.MEASURE_TYPE_CHOLESTEROL) && (data < 100))
    			{
    				isInvalid = 2;
    			}
    			else if((measureType == EasyHealthContract.MEASURE_TYPE_URIC_ACID) && (data < 3))
    			{
    				isInvalid = 2;
    			}
    			else if((measureType == EasyHealthContract.MEASURE_TYPE_HEMOGLOBIN) && (data < 7))
    			{
    				isInvalid = 2;
    			}
    			else if((measureType == EasyHealthContract.MEASURE_TYPE_GLUCOSE) && (data > 600))
    			{
    				isInvalid = 2;
    			}
    			else if((measureType == EasyHealthContract.MEASURE_TYPE_CHOLESTEROL) && (data > 400))
    			{
    				isInvalid = 2;
    			}
    			else if((measureType == EasyHealthContract.MEASURE_TYPE_URIC_ACID) && (data > 20))
    			{
    				isInvalid = 2;
    			}
    			else if((measureType == EasyHealthContract.MEASURE_TYPE_HEMOGLOBIN) && (data > 26))
    			{
    				isInvalid = 2;
    			}
    			
    			Calendar measureRecordCalender = Calendar.getInstance();
    			// Calendar months are 0-based, hence Month-1; seconds and milliseconds are zeroed
    			// so the same reading always yields the same time for the database lookup.
    			measureRecordCalender.set(Year,Month-1,Day,Hour,Minute,0);
    			measureRecordCalender.set(Calendar.MILLISECOND, 0);
    			
    			Calendar currentTimeCalender = Calendar.getInstance();
    			long diffInTime = currentTimeCalender.getTimeInMillis() - measureRecordCalender.getTimeInMillis();
    			// 548 days
    			long maxHealthRecordTimeInMS = 47347200000L;
    			
    			// Future readings, with a negative difference, and readings older than the limit
    			// are date errors, overriding any range error.
    			if((diffInTime < 0) || (diffInTime > maxHealthRecordTimeInMS))
    			{
    				isInvalid = 1;
    			}
    			
    			healthRecord = new HealthRecord();
    			healthRecord.creationDate = measureRecordCalender.getTimeInMillis();
    			healthRecord.modificationDate = measureRecordCalender.getTimeInMillis();
				// Conversion happens after the range check, so the limits apply to the value
				// before it is multiplied by URIC_ACID_MG_DL_CONV_UMOL_L.
				if (measureType == EasyHealthContract.MEASURE_TYPE_URIC_ACID) {
					data = data * URIC_ACID_MG_DL_CONV_UMOL_L;
				}
    			healthRecord.data1 = data;
    			healthRecord.data2 = 0.0f;
    			healthRecord.data3 = 0.0f;
    			healthRecord.measureType = measureType;
    		}
    	}
    	else if(measureType == EasyHealthContract.MEASURE_TYPE_BP)
    	{
    		int dataStartIndex = 2;
        	// Blood pressure frames are checked at 25 and then 26 bytes, giving a start index of 2
        	// or 3 as above.
        	if(!calculateSyncStringChecksum(25, recordString, recordByte))
        	{
                    if(!calculateSyncStringChecksum(26, recordString, recordByte))
                    {
                            return null;
                    }
                    else
                    {
                          dataStartIndex = 3;	
                    }
        	}
    		
    		// Systolic is three characters at the start index, one character is skipped, diastolic
    		// is the next three, and date fields begin 12 characters past the start; e.g. 120 and
    		// 080 give SBP 120 and DBP 80.
    		String SBPString = recordString.substring(dataStartIndex, 3+dataStartIndex);
    		String DBPString = recordString.substring(4+dataStartIndex, 7+dataStartIndex);
    		String YearString = recordString.substring(12+dataStartIndex, 14+dataStartIndex);
    		String MonthString = recordString.substring(14+dataStartIndex, 16+dataStartIndex);
    		String DayString = recordString.substring(16+dataStartIndex, 18+dataStartIndex);
    		String HourString = recordString.substring(18+dataStartIndex, 20+dataStartIndex);
    		String MinuteString = recordString.substring(20+dataStartIndex, 22+dataStartIndex);

    		if((TextUtils.isEmpty(DBPString) == true) || (TextUtils.isEmpty(SBPString) == true) || (TextUtils.isEmpty(YearString) == true) || (TextUtils.isEmpty(MonthString) == true) || (TextUtils.isEmpty(DayString) == true) || (TextUtils.isEmpty(HourString) == true) || (TextUtils.isEmpty(MinuteString) == true))
    		{
    			return null;
    		}
    		else
    		{
    			YearString = "20" + YearString;
    			
    			float DBP = Float.parseFloat(DBPString);
    			float SBP = Float.parseFloat(SBPString);
    			int Year = Integer.parseInt(YearString);
    			int Month = Integer.parseInt(MonthString);
    			int Day = Integer.parseInt(DayString);
    			int Hour = Integer.parseInt(HourString);
    			int Minute = Integer.parseInt(MinuteString);
    			
    			//Check Boundary value
    			if((DBP < 20) || (SBP < 20))
    			{
    				// Either pressure outside 20 to 280 makes the record out of range.
    				isInvalid = 2;
    			}
    			if((DBP > 280) || (SBP > 280))
    			{
    				isInvalid = 2;
    			}
    			
    			Calendar measureRecordCalender = Calendar.getInstance();
    			measureRecordCalender.set(Year,Month-1,Day,Hour,Minute,0);
    			measureRecordCalender.set(Calendar.MILLISECOND, 0);
    			
    			Calendar currentTimeCalender = Calendar.getInstance();
    			long diffInTime = currentTimeCalender.getTimeInMillis() - measureRecordCalender.getTimeInMillis();
    			// 548 days
    			long maxHealthRecordTimeInMS = 47347200000L;
    			
    			if((diffInTime < 0) || (diffInTime > maxHealthRecordTimeInMS))
    			{
    				isInvalid = 1;
    			}
    			
    			healthRecord = new HealthRecord();
    			healthRecord.creationDate = measureRecordCalender.getTimeInMillis();
    			healthRecord.modificationDate = measureRecordCalender.getTimeInMillis();
    			// data1 holds systolic and data2 diastolic, the order used when rows are formatted
    			// with a slash.
    			healthRecord.data1 = SBP;
    			healthRecord.data2 = DBP;
    			healthRecord.data3 = 0.0f;
    			healthRecord.measureType = measureType;
    		}
    		
    	}
    	
    	SyncHealthRecord syncHealthRecord;
    	// isInvalid 0, 1 and 2 map to statuses 0, 4 and 5; status 0 later becomes new or duplicate
    	// in updateSyncList.
    	if(isInvalid == 0)
    	{
    		syncHealthRecord = new SyncHealthRecord(recordString, 0, healthRecord);
    	}
    	else if(isInvalid == 1) //Date
    	{
    		syncHealthRecord = new SyncHealthRecord(recordString, 4, healthRecord);
    	}
    	else
		{
    		syncHealthRecord = new SyncHealthRecord(recordString, 5, healthRecord);
		}
    	return syncHealthRecord;
    }
    
	/**
	 * Asks before leaving with unsaved records; YES finishes the activity, NO leaves the screen as
	 * it is.
	 */
	private void createBackPressAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		// Setting Dialog Title
		alertDialog.setTitle("New records found...");

		// Setting Dialog Message
		String message = "New Health record(s) are pending to save.";
		message += "\n\nDo you want to Exit?";
		alertDialog.setMessage(message);

		// Setting Icon to Dialog
		alertDialog.setIcon(R.drawable.alert);

		// Setting Positive "Yes" Button
		alertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) 
		            {
		        		finish();
		            }
		        });

		// Setting Negative "NO" Button
		alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) 
		            {
		            }
		        });

		// Showing Alert Message
		alertDialog.show();
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retValue = false;
		// Back is intercepted when new records exist or a grey row has been drawn since the
		// counters were last reset; every other key goes to the default handling.
		if((keyCode == KeyEvent.KEYCODE_BACK) && ((newMsg > 0) || (validdata > 0))) {
			createBackPressAlert();
			retValue = true;
		} else{
			retValue = super.onKeyDown(keyCode, event);
		}
		return retValue;
	}
	
	@Override
	public void onInsertResult(int token, boolean isResultOK) {
		// syncCurrentRecordIndex still points at the record just inserted, as updateSyncRecord set
		// it.
		SyncHealthRecord syncHealthRecord = syncRecordList.get(syncCurrentRecordIndex);
		if (isResultOK == false) {
			EasyHealthCommonUtils.showToast(getApplicationContext(), "Health Record (" + syncCurrentRecordIndex + ") addition failure");
		} else {
			// A successful insert marks the record added; a failed one keeps status 1 and shows a
			// toast.
			syncHealthRecord.status = 3;
		}
		
		// Unticking in both cases means a later save does not pick the record again.
		syncHealthRecord.sync = false;
		showSyncList();
		// Continues the insert chain with the next record.
		updateSyncRecord(syncCurrentRecordIndex+1, false);
	}

	@Override
	public void onDeleteResult(int token, boolean isResultOK) {
	}

	@Override
	public void onUpdateResult(int token, boolean isResultOK) {
	}
}
