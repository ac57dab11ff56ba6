package com.talvelia.easyHealthPro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * This Activity lists paired and newly discovered Bluetooth devices and returns the selected one.
 */

public class EasyHealthBluetoothDeviceListActivity extends EasyHealthDBHelperActivity {
	// Debugging
    private static final String TAG = "DeviceListActivity";
    /**
     * Controls only the debug trace in doDiscovery.
     */
    private static final boolean D = true;

    // Return Intent extra
    public static String EXTRA_DEVICE_NAME = "device_name";
    /**
     * Keys for the result Intent. The caller reads the name and address as strings and the type as
     * an int, which is -1 when unknown.
     */
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
    public static String EXTRA_DEVICE_TYPE = "device_type";
 
    // Member fields
    private BluetoothAdapter mBtAdapter;
    private SimpleAdapter mPairedDevicesArrayAdapter;
    private SimpleAdapter mNewDevicesArrayAdapter;
    
    private List<HashMap<String, String>> pairedListData;
    private List<HashMap<String, String>> newListData;
 
    private ProgressDialog bluetoothDialog;
    /**
     * True from a successful startDiscovery until ACTION_DISCOVERY_FINISHED arrives. onResume uses
     * it to show the dialog again after a pause.
     */
    private boolean deviceListLoadInProgress = false;
    
    private int androidApi;

    
    @Override
    @SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
  
        bluetoothDialog = new ProgressDialog(this);
        
        // Setup the window
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        
        // setContentView must come after the requestWindowFeature calls, because requesting a
        // window feature once content is set throws.
        setContentView(R.layout.bt_device_list);
        // Stretch the window to full screen once the content is set.
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        
        // Set result CANCELED in case the user backs out
        setResult(Activity.RESULT_CANCELED);

        androidApi = android.os.Build.VERSION.SDK_INT;
        
        // Initialize the button to perform device discovery
        TextView scanButton = (TextView) findViewById(R.id.button_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doDiscovery();
                // Hiding the button means the button can start only one scan per screen.
                v.setVisibility(View.GONE);
            }
        });
             
        // Attributes of each item in the list
        String[] listFrom = new String[] { "device_name", "device_address" };
        // The keys in listFrom must match the map keys used below. device_type is stored in each
        // row but not shown, and is read back on click.
        int[] listTo = new int[] { R.id.devicename, R.id.deviceaddress };	
        
        pairedListData = new ArrayList<HashMap<String, String>>();
        newListData = new ArrayList<HashMap<String, String>>();
        
        // Initialize the array adapters.
        mPairedDevicesArrayAdapter = new SimpleAdapter(this, pairedListData, R.layout.device_name, listFrom, listTo);
        mNewDevicesArrayAdapter = new SimpleAdapter(this, newListData, R.layout.device_name, listFrom, listTo);
 
        // Find and set up the ListView for paired devices
        ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
        pairedListView.setAdapter(mPairedDevicesArrayAdapter);
        pairedListView.setOnItemClickListener(mDeviceClickListener);
 
        // Find and set up the ListView for newly discovered devices
        ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
        newDevicesListView.setOnItemClickListener(mDeviceClickListener);
 
        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        this.registerReceiver(mReceiver, filter);
 
        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // The same receiver is registered for both actions, so the single unregisterReceiver in
        // onDestroy removes both registrations.
        this.registerReceiver(mReceiver, filter);
 
        // Get the local Bluetooth adapter
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        
        // Get a set of currently paired devices
        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
 
        // If there are paired devices, add each one to the ArrayAdapter
        findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
        // With no bonded devices, a placeholder row is shown instead. Its address text is not 17
        // characters long, so clicking it returns nothing.
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
            	HashMap<String, String> map = new HashMap<String, String>();
            	String deviceName = device.getName(), deviceAddress = device.getAddress();
            	if(!TextUtils.isEmpty(deviceName))
        			map.put("device_name", deviceName);
        		else
        			map.put("device_name", "<No name>");
        		map.put("device_address", deviceAddress);
        		// BluetoothDevice.getType exists only from API 18, so older systems store -1 as an
        		// unknown type.
        		if(androidApi < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) 
  	    	    	map.put("device_type", Integer.toString(-1));
  	    	    else
  	    	    	map.put("device_type", Integer.toString(device.getType()));
        		
           		pairedListData.add(map);
            }
            mPairedDevicesArrayAdapter.notifyDataSetChanged();
        } else {
            String noDevices = getResources().getText(R.string.none_paired).toString();
        	HashMap<String, String> map = new HashMap<String, String>();
        	map.put("device_name", noDevices);
        	map.put("device_address", "Please pair the device");
        	pairedListData.add(map);
        	mPairedDevicesArrayAdapter.notifyDataSetChanged();
        }
    }
 
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Make sure we're not doing discovery anymore
        if (mBtAdapter != null) {
            // A running scan keeps going after the Activity is gone unless it is cancelled here.
            mBtAdapter.cancelDiscovery();
        }
 
        // Unregister broadcast listeners
        this.unregisterReceiver(mReceiver);
    }

 	@Override	
	protected void onPause() {
		// Dismissing here keeps the dialog's window from outliving the Activity. onResume shows it
		// again if scanning is still in progress.
		dismissProgressDialog();		
		super.onPause();
	}
 	
	 @Override
	protected void onResume() {
		// onPause dismissed the dialog, so it is shown again while discovery is still running.
		if(deviceListLoadInProgress)
			showProgressDialog();
		
		super.onResume();
	}
	
	@Override
	public void showProgressDialog(){
	   bluetoothDialog.setMessage("Scanning for devices...");
	   // The dialog cannot be cancelled, so it stays up until discovery finishes or the screen
	   // pauses.
	   bluetoothDialog.setCancelable(false);
	   bluetoothDialog.show();
	}
	
	@Override
	public void dismissProgressDialog(){
	   if(bluetoothDialog.isShowing())
	       bluetoothDialog.dismiss();
	}
	
	@Override	
	public void onAttachedToWindow(){
	    super.onAttachedToWindow();
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}
	
    /**
     * Start device discover with the BluetoothAdapter
     */
    private void doDiscovery() {
        if (D) Log.d(TAG, "doDiscovery()");
        
        // Show the section for newly discovered devices
        findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
        findViewById(R.id.new_devices).setVisibility(View.VISIBLE);
        
        // If we're already discovering, stop it
        if (mBtAdapter.isDiscovering()) {
            // A scan that is already running is cancelled so that startDiscovery begins a new one.
            mBtAdapter.cancelDiscovery();
        }
        // Request discover from BluetoothAdapter
         if(mBtAdapter.startDiscovery()){
        	 // The flag is set before the dialog is shown so that a pause during scanning is
        	 // restored on resume.
        	 deviceListLoadInProgress = true;
         	 showProgressDialog();
        }else{
        	 // startDiscovery returned false, so no broadcast will follow and the hint row is
        	 // added here instead.
        	 String noDevices = getResources().getText(R.string.none_found).toString();
        	 HashMap<String, String> map = new HashMap<String, String>();
        	 map.put("device_name", noDevices);
        	 map.put("device_address", "Please make the device discoverable");
        	 newListData.add(map);
        	 mNewDevicesArrayAdapter.notifyDataSetChanged();
        }
    }
	
	// The on-click listener for all devices in the ListViews
	private OnItemClickListener mDeviceClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
	        // Cancel discovery because it's costly and we're about to connect
	        mBtAdapter.cancelDiscovery();
 
	        HashMap<String, String> map = (HashMap<String, String>) av.getItemAtPosition(position);
	        
	        // Get the device name, address and type of the selected item
	        String deviceName = map.get("device_name");
	        String deviceAddress = map.get("device_address");
	        // Placeholder rows carry no device_type, so the type stays -1 for them.
	        int deviceType = -1;
	        if(map.get("device_type") != null)
	        	deviceType = Integer.parseInt(map.get("device_type"));
	        
	        Log.d("TAG", "Bluetooth device address: " + deviceAddress); 
	        
			// A MAC address in AA:BB:CC:DD:EE:FF form is 17 characters long (6 pairs plus 5
			// colons). This check also keeps placeholder rows from being returned.
			if(!TextUtils.isEmpty(deviceAddress) && deviceAddress.length() == 17){
	            // Create the result Intent and include the MAC address
		    	
		        Intent intent = new Intent();
		        intent.putExtra(EXTRA_DEVICE_NAME, deviceName);
		        intent.putExtra(EXTRA_DEVICE_ADDRESS, deviceAddress);
		        intent.putExtra(EXTRA_DEVICE_TYPE, deviceType);
		        
	            // Set result and finish this Activity
		        setResult(Activity.RESULT_OK, intent);
		        finish();
			}
		}
	};
	
    // The BroadcastReceiver that listens for discovered devices and
     // for the end of discovery
     @SuppressLint("NewApi")
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
             String action = intent.getAction();
             if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                 // Get the BluetoothDevice object from the Intent
                 BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE); 
                 // If it's already paired, skip it, because it's been listed already
                 if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                	 HashMap<String, String> map = new HashMap<String, String>();
                	 String deviceName = device.getName(), deviceAddress = device.getAddress();
                	 if(!TextUtils.isEmpty(deviceName))
             			map.put("device_name", deviceName);
             		 else
             			map.put("device_name", "<No name>");
                	 map.put("device_address", deviceAddress);
                	 if(androidApi < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) 
 	    	    		map.put("device_type", Integer.toString(-1));
 	    	    	 else
 	    	    		map.put("device_type", Integer.toString(device.getType()));
             			
                	 // ACTION_FOUND can arrive more than once for one device. A row is added only
                	 // when no existing row has the same name, address and type.
                	 boolean match = false; 
                	 int size = newListData.size();
                	 int i = 0;
                	 for(; i < size; i++){
                		 HashMap<String, String> tmpMap = newListData.get(i);
                		 if(map.equals(tmpMap))
                			 break;
                	 }
                	 if(i == size)
                		 match = false;
                	 else
                		 match = true;
                	 if(!match){
                		 newListData.add(map);
            			 mNewDevicesArrayAdapter.notifyDataSetChanged();
                	 }
                     return;
          
                 }
             // When discovery is finished, hide the progress dialog and show a hint if nothing was found
             // A scan cancelled for a restart reports its end while the new one still runs.
             } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action) && !mBtAdapter.isDiscovering()) {
     	    	 deviceListLoadInProgress = false;
             	 dismissProgressDialog();
                 // The hint is added only when the list is empty, so a hint left by a failed
                 // startDiscovery is not repeated.
                 if (mNewDevicesArrayAdapter.getCount() == 0) {
                	 String noDevices = getResources().getText(R.string.none_found).toString();
                	 HashMap<String, String> map = new HashMap<String, String>();
                	 map.put("device_name", noDevices);
                	 map.put("device_address", "Please make the device discoverable");
                	 newListData.add(map);
                	 mNewDevicesArrayAdapter.notifyDataSetChanged();
                 }
             }
         }
     };
	/**
	 * Database result callbacks required by the base class; this screen ignores them.
	 */
	@Override
	public void onQueryResult(int token, ArrayList<?> recordList) {
		
	}
	
	@Override
	public void onInsertResult(int token, boolean isResultOK) {
		
	}
	
	@Override
	public void onDeleteResult(int token, boolean isResultOK) {
		
	}
	
	@Override
	public void onUpdateResult(int token, boolean isResultOK) {
		
	}

}
