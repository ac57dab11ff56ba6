package com.talvelia.easyHealthPro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Settings screen for auto-sync. It stores the record count to keep, the on/off flag, and the
 * default meter as "name#address#type" in shared preferences, and pairs the chosen meter over
 * Bluetooth.
 */
public class EasyHealthAutoSyncSetting extends Activity{
	
	
	private static final String TAG = "EasyHealthAutoSyncSetting";
	private static final boolean D = true;
	
	EditText editRecordNumber;
	/**
	 * Stored under "max_auto_sync_records", -1 means keep all records. Any other value saved from
	 * this screen is a count of at least 1.
	 */
	public static final int AUTO_RECORD_NUMBER_ALL = -1;
	
	private BluetoothAdapter mBtAdapter;
	
	//show progress dialog when device is pairing
	private ProgressDialog pairDialog;
	
	
	private int androidApi;
	 
	
	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
	private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
	private static final int REQUEST_ENABLE_BT = 3;
	
	
	private List<HashMap<String, String>> pairedListData;
	boolean isAllselected = false;
	TextView textDefaultMeter;
	String pairedDevice = "";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.auto_sync_setting);
		
		
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		 this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		androidApi = Build.VERSION.SDK_INT;
		
		pairedListData = new ArrayList<HashMap<String, String>>();
		
		editRecordNumber = (EditText) findViewById(R.id.editrecordstosave);
		
		//default radio selection of records 
		setDefaultRecordNumRadio();
		
		RadioGroup groupRadioRecordSetting = (RadioGroup) findViewById(R.id.radiosetting);
		
		groupRadioRecordSetting
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					public void onCheckedChanged(RadioGroup group, int checkedId) {
					
						// "All" is written to preferences right away, while an edited count is
						// written only on back press through saveAutoSyncRecordNumbers.
						if(checkedId == R.id.radiobuttonall){
							editTextBoxDissabled(editRecordNumber);
							//save all records
							EasyHealthCommonUtils.shPreferenceSetData(getApplicationContext(), "max_auto_sync_records", AUTO_RECORD_NUMBER_ALL);
							isAllselected = true;
							
						}
						else if(checkedId == R.id.radiobuttonedit){
							editTextBoxEditable(editRecordNumber);
							isAllselected = false;
						}
					
						
					}
				});
		//get paired device name else set it to null
		textDefaultMeter  = (TextView) findViewById(R.id.textdefaultmeter);
		textDefaultMeter.setOnClickListener(textDefaultMeterClickListener);
		//set the default meter
		setDefaultMeterText();
		
		ImageView autoSnycOnOff  = (ImageView) findViewById(R.id.autosynconoff);
		autoSnycOnOff.setOnClickListener(autoSnycOnOffClickListener);
		//set automatic on off synced images
		setDefaultAutoSyncImage(autoSnycOnOff);
		
		
		
		pairDialog = new ProgressDialog(this);
		pairDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

			}

		});
		
		
		// Register for broadcasts when the bond state of a device changes
		this.registerReceiver(mPairReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
 
		
		
	}
	
	private void setDefaultRecordNumRadio() {
		
		//get auto sync record numbers saved else default value is 25
				int auto_sync_record_number = EasyHealthCommonUtils.shPreferenceGetData(
						getApplicationContext(),
						"max_auto_sync_records",
						EasyHealthCommonUtils.AUTO_SYNC_RECORD_DEFAULT_NUMBER);
				
				
				RadioButton radioButtonAll = (RadioButton) findViewById(R.id.radiobuttonall);
				 RadioButton radioButtonEdit = (RadioButton) findViewById(R.id.radiobuttonedit);
						
				// When "all" is stored, the box shows 25 so switching to the edit option starts
				// from a usable count.
				if (AUTO_RECORD_NUMBER_ALL == auto_sync_record_number) {
					isAllselected = true;
					editRecordNumber.setText(String.valueOf(EasyHealthCommonUtils.AUTO_SYNC_RECORD_DEFAULT_NUMBER));
				}else{
					isAllselected = false;
					editRecordNumber.setText(String.valueOf(auto_sync_record_number));
				}
				
				if (auto_sync_record_number != AUTO_RECORD_NUMBER_ALL) {
					this.editTextBoxEditable(editRecordNumber);
					radioButtonAll.setChecked(false);
					radioButtonEdit.setChecked(true);
				} else {
					this.editTextBoxDissabled(editRecordNumber);
					radioButtonAll.setChecked(true);
					radioButtonEdit.setChecked(false);
				}
		
	}
	

	/**
	 * Show Progress Dialog
	 */
	public void showSyncProgressDialog(String msg) {
		pairDialog.setMessage(msg);
		pairDialog.setCancelable(false);
		pairDialog.show();
	}
	
	
	/**
	 * Dismiss progress dialog when pairing is done
	 */
	public void dismissSyncProgressDialog() {
		if (pairDialog.isShowing()) {
			pairDialog.dismiss();
		}
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	@Override
	protected void onDestroy() {
		// Unregister broadcast listeners
		this.unregisterReceiver(mPairReceiver);
		super.onDestroy();
	}
	
	/**
	 * Get default meter set by the user in sharedpreferences
	 */
	private void setDefaultMeterText() {
		String defaultMeter  = bluetoothPairedDevicesFoundDefault();
		textDefaultMeter.setTag(defaultMeter);
		textDefaultMeter.setText(defaultMeter);
	}
	
	/**
	 * Show and set default auto sync settings from shared preferences
	 */
	private void setDefaultAutoSyncImage(ImageView autoSyncImage) {
		boolean auto_sync_selected = EasyHealthCommonUtils.shPreferenceGetData(
				getApplicationContext(),
				"auto_sync_selected",
				true);
		if (auto_sync_selected) {
			autoSyncImage.setBackgroundResource(R.drawable.autosyncon);
		} else {
			autoSyncImage.setBackgroundResource(R.drawable.autosyncoff);
		}
	}
	
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retVal = true;

		// Only the first back event is handled, so holding the key does nothing more. The screen
		// closes only if the count was saved, and the event is consumed either way.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			//save the auto sync record data 
			if(saveAutoSyncRecordNumbers()){
				//set the auto sync once check to true
				EasyHealthCommonUtils.shPreferenceSetData(getApplicationContext(), "auto_sync_setonce_selected", true);
				finish();
			}
			
		} else {
			retVal = super.onKeyDown(keyCode, event);
		}

		return retVal;
	}
	
	
	/**
	 * Save the records number to save when auto syncing
	 */
	private boolean saveAutoSyncRecordNumbers() {

		boolean isNumberSaved = true;
		int autoSaveNumber;
		// get the number selected from auto sync by device
		autoSaveNumber = EasyHealthCommonUtils.shPreferenceGetData(getApplicationContext(),
				"max_auto_sync_records",
				EasyHealthCommonUtils.AUTO_SYNC_RECORD_DEFAULT_NUMBER);
		
		// if "All" radio button is not selected get records number
		if (!isAllselected) {
			// get the records number entered by user
			String recordNumber = editRecordNumber.getText().toString().trim();
			
			// Text that is not a number keeps the value already stored. With -1 stored, typing
			// "abc" leaves -1, which the check below rejects.
			try {
				autoSaveNumber = Integer.parseInt(recordNumber);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			// if zero records selected do not save
			if (autoSaveNumber < 1) {
				isNumberSaved = false;
				EasyHealthCommonUtils.showToast(getApplicationContext(),
						"Please select record number greater than 0");
			}else{
				// save the records number entered by user
				EasyHealthCommonUtils.shPreferenceSetData(getApplicationContext(), "max_auto_sync_records",
						autoSaveNumber);
				isNumberSaved = true;
			}
		
		}
		return isNumberSaved;
	}
	
	
	
	// Method to launch a list of  bluetooth Devices by calling activity EasyhealthBluetoothDeviceListActivity
	public boolean showBluetoothDeviceList() {
		Intent deviceListIntent = new Intent(this,
				EasyHealthBluetoothDeviceListActivity.class);

		startActivityForResult(deviceListIntent,
				REQUEST_CONNECT_DEVICE_SECURE);
		return true;
	}
	
	private void editTextBoxEditable(EditText et){
		et.setEnabled(true);
		et.setFocusable(true);
		et.setFocusableInTouchMode(true);
		et.setClickable(true);
	}
	
	private void editTextBoxDissabled(EditText et){
		et.setEnabled(false);
		et.setFocusable(false);
		et.setFocusableInTouchMode(false);
		et.setClickable(false);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	private View.OnClickListener textDefaultMeterClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// get the bluetooth adapter if not yet available
			if (mBtAdapter == null)
				mBtAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBtAdapter == null) {
				EasyHealthCommonUtils.showToast(getApplicationContext(),
						"Bluetooth is not available");
			} else {
				// The device list opens at the same time as the enable request and does not wait
				// for its result. REQUEST_ENABLE_BT results are ignored in onActivityResult.
				if (!mBtAdapter.isEnabled()) {
					Intent enableIntent = new Intent(
							BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableIntent,
							REQUEST_ENABLE_BT);
				}
				
				showBluetoothDeviceList();
			    
			}
		}
	};
	
	/**
	 * swtich on off of automatic synching of data
	 */
	private View.OnClickListener autoSnycOnOffClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			boolean auto_sync_selected = EasyHealthCommonUtils.shPreferenceGetData(
					getApplicationContext(),
					"auto_sync_selected",
					true);
			if (auto_sync_selected){
				// off the automatic synching 
				EasyHealthCommonUtils.shPreferenceSetData(
						getApplicationContext(),
						"auto_sync_selected", false);
				v.setBackgroundResource(R.drawable.autosyncoff);
			}else{
				// on the automatic synching 
				EasyHealthCommonUtils.shPreferenceSetData(
						getApplicationContext(),
						"auto_sync_selected", true);
				v.setBackgroundResource(R.drawable.autosyncon);
			}
		}
	};
	
	/**
	 * Receive result from Bluetooth when the device pairing state is changed.
	 */
	private final BroadcastReceiver mPairReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// When the device pairing state is changed
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				final int state = intent.getIntExtra(
						BluetoothDevice.EXTRA_BOND_STATE,
						BluetoothDevice.ERROR);
				final int prevState = intent.getIntExtra(
						BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
						BluetoothDevice.ERROR);
				final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Only four bond transitions are handled: BONDING to BONDED saves the pending
				// meter, BONDED to NONE clears the default if it is that device, BONDING to NONE
				// reports failure, and NONE to BONDING shows the wait dialog. Other transitions
				// are ignored.
				if (state == BluetoothDevice.BOND_BONDED
						&& prevState == BluetoothDevice.BOND_BONDING) {
					EasyHealthCommonUtils.showToast(getApplicationContext(), "Paired Sucessfully");
					// Only the pending meter's own bond saves it.
					if (!TextUtils.isEmpty(pairedDevice)
							&& pairedDevice.split("#")[1].equalsIgnoreCase(device.getAddress())) {
						EasyHealthCommonUtils.shPreferenceSetData(getApplicationContext(), "default_meter_selected",
								pairedDevice);
						// The first "#" field is the meter name, so "name#addr#type" shows "name".
						String[] token = pairedDevice.split("#");
						if (token != null) {
							textDefaultMeter.setText(token[0]);
						}
						// Listed as paired too, so that unbonding it clears it
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("device_address", token[1]);
						map.put("device_type", token[2]);
						pairedListData.add(map);

					}
					dismissSyncProgressDialog();
				} else if (state == BluetoothDevice.BOND_NONE
						&& prevState == BluetoothDevice.BOND_BONDED) {
					EasyHealthCommonUtils
							.showToast(getApplicationContext(),
									"Unpaired");
					deletePairedDeviceFromDB(device.getAddress());
					dismissSyncProgressDialog();
				} else if (state == BluetoothDevice.BOND_NONE
						&& prevState == BluetoothDevice.BOND_BONDING) {
					EasyHealthCommonUtils.showToast(getApplicationContext(), "Fail to pair");
					dismissSyncProgressDialog();
				} else if (state == BluetoothDevice.BOND_BONDING
						&& prevState == BluetoothDevice.BOND_NONE) {
					showSyncProgressDialog("Please wait..\n"
									+ "Device is pairing");
				}
			}
		}
	};
	
	
	/**
	 * Check and return the default meter from preferences if it is still paired
	 */
	@SuppressLint("NewApi")
	private String bluetoothPairedDevicesFoundDefault() {
		if (mBtAdapter == null)
			mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		// Reading the stored meter and rebuilding pairedListData happen together. This runs only
		// from setDefaultMeterText in onCreate, so the list holds one entry per bonded device.
		boolean isDefaultDeviceFound = false;
		String deviceBTName = null;
		String deviceBTAddress = null;
		// Get paired device set by the user if any
		String defaultPairedDevice = EasyHealthCommonUtils.shPreferenceGetData(
				getApplicationContext(),
				"default_meter_selected",
				EasyHealthCommonUtils.shDefault_default_mter_selectedVal);
		if (!TextUtils.isEmpty(defaultPairedDevice)) {
			String[] token = defaultPairedDevice.split("#");
			// Only a three-field value is used, and its type field must be numeric or parseInt
			// throws. Any other shape leaves the address null, so no bonded device matches and the
			// default is cleared.
			if (token != null && token.length == 3) {
				deviceBTName = token[0];
				deviceBTAddress = token[1];
				Integer.parseInt(token[2]);
			}
		}
		// no paired devices when bluetooth is not available
		Set<BluetoothDevice> pairedDevices = mBtAdapter != null ? mBtAdapter.getBondedDevices() : null;
		if (pairedDevices != null && pairedDevices.size() > 0) {
			// Loop through paired devices
			for (BluetoothDevice device : pairedDevices) {
				HashMap<String, String> map = new HashMap<String, String>();
				// Get the device name and address
				String deviceName = device.getName();
				String deviceAddress = device.getAddress();
				if (!TextUtils.isEmpty(deviceName)) {
					map.put("device_name", deviceName);
				} else {
					map.put("device_name", "<No name>");
				}

				map.put("device_address", deviceAddress);
				// getType is not called below API 18, so -1 is recorded there.
				if (androidApi < Build.VERSION_CODES.JELLY_BEAN_MR2) {
					map.put("device_type", Integer.toString(-1));
				} else {
					map.put("device_type", Integer.toString(device.getType()));
				}

				// Addresses are compared ignoring case, and the bonded device's current name
				// replaces the stored one.
				if (deviceAddress.equalsIgnoreCase(deviceBTAddress)) {
					deviceBTName = deviceName;
					deviceBTAddress = deviceAddress;
					isDefaultDeviceFound = true;
				}
				pairedListData.add(map);
			}

		}
		// When the stored meter is not bonded, or Bluetooth is absent, the preference is cleared
		// and the select-meter text is returned.
		if (!isDefaultDeviceFound) {
			// Set select meter if no paired device found
			deviceBTName = getResources().getString(R.string.select_meter_text);
			EasyHealthCommonUtils.shPreferenceSetData(
					getApplicationContext(),
					"default_meter_selected", null);
		}

		return deviceBTName;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (D)
			Log.e(TAG, "onActivityResult " + resultCode);
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE_SECURE:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				String meterName = data.getExtras().getString(
						EasyHealthBluetoothDeviceListActivity.EXTRA_DEVICE_NAME);
				String address = data.getExtras().getString(
						EasyHealthBluetoothDeviceListActivity.EXTRA_DEVICE_ADDRESS);
				int type = data.getExtras().getInt(
						EasyHealthBluetoothDeviceListActivity.EXTRA_DEVICE_TYPE);
				
				setDevice(meterName, address, type);
			}

			break;
		case REQUEST_ENABLE_BT:
			break;

		default:

			break;
		}
	}
	
	private void setDevice(String meterName, String address, int type) {
		BluetoothDevice device = mBtAdapter
				.getRemoteDevice(address);
		// This is the same "name#address#type" form read back at startup. It is saved now if
		// already bonded, otherwise by mPairReceiver after BONDING to BONDED.
		pairedDevice = meterName + "#" + address + "#"
				+ String.valueOf(type);
		if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
			EasyHealthCommonUtils.shPreferenceSetData(getApplicationContext(), "default_meter_selected",
					pairedDevice);
			textDefaultMeter.setText(meterName);
		} else {
			pairDevice(device);

		}
		
	}
	
	/**
	 * Returns false when the reflective createBond call throws.
	 */
	private boolean pairDevice(String meterName, String address) {
		BluetoothDevice device = mBtAdapter
				.getRemoteDevice(address);
		Boolean isBonded = false;
		try {
			isBonded = createBond(device);
		} catch (Exception e) {
			if (D) {
				e.printStackTrace();
			}
		}
		return isBonded;
	}
	
	public boolean createBond(BluetoothDevice btDevice) throws Exception {
		Class<?> bluetoothDeviceClass = Class
				.forName("android.bluetooth.BluetoothDevice");

		Method createBondMethod = bluetoothDeviceClass
				.getMethod("createBond");
		Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
		return returnValue.booleanValue();
	}

	private void pairDevice(BluetoothDevice device) {
		try {
			// Exceptions are swallowed, so pairing success or failure is seen only through the
			// bond-state broadcasts.
			Method method = device.getClass().getMethod("createBond",
					(Class[]) null);
			method.invoke(device, (Object[]) null);
		} catch (Exception e) {
			if (D) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Clear the default meter from preferences if it is the unpaired device and among the paired
	 * devices
	 */
	private void deletePairedDeviceFromDB(String unpairedAddress) {
		String deviceBTPairedAddress = null;
		String defaultPairedDevice = EasyHealthCommonUtils.shPreferenceGetData(
				getApplicationContext(),
				"default_meter_selected",
				EasyHealthCommonUtils.shDefault_default_mter_selectedVal);
		if (!TextUtils.isEmpty(defaultPairedDevice)) {
			String[] token = defaultPairedDevice.split("#");
			if (token != null && token.length == 3) {
				deviceBTPairedAddress = token[1];
			}
		}
		// The default is cleared only when it is the unpaired device and its address matches an
		// entry in pairedListData: the devices bonded at onCreate and each meter bonded here since.
		for (int i = 0; i < pairedListData.size(); i++) {
			HashMap<String, String> map = pairedListData.get(i);
			String deviceAddress = map.get("device_address");

			String deviceTypeStr = map.get("device_type");
			int deviceType = Integer.parseInt(deviceTypeStr);
			if (deviceAddress.equalsIgnoreCase(deviceBTPairedAddress)
					&& deviceAddress.equalsIgnoreCase(unpairedAddress)) {
				EasyHealthCommonUtils
						.shPreferenceSetData(
								getApplicationContext(),
								"default_meter_selected",
								EasyHealthCommonUtils.shDefault_default_mter_selectedVal);
				textDefaultMeter.setText(getString(R.string.select_meter_text));
			}
		}

	}
	
	

}
