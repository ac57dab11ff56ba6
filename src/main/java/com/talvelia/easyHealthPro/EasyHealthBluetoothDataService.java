package com.talvelia.easyHealthPro;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Connection to a meter for EasyHealthSync: a classic device over RFCOMM to the serial port
 * service, an LE device (after setLeDevice(true)) over GATT. It reports to the handler with
 * EasyHealthSync's MESSAGE_* constants; each MESSAGE_READ holds one whole frame, '{' to '}'.
 */
public class EasyHealthBluetoothDataService {
	private static final String TAG = "EasyHealthBluetoothDataService";
	private static final boolean D = true;

	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

	// States, as EasyHealthSync reads getState()
	static final int STATE_NONE = 0;
	static final int STATE_CONNECTING = 1;
	static final int STATE_CONNECTED = 2;

	// Every frame ends with '}'; its checksum byte has bit 7 set, so it is never '}'
	private static final int FRAME_END = 0x7d;

	private final Context mContext;
	private final Handler mHandler;
	private int mState = STATE_NONE;
	private boolean isLeDevice = false;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private BluetoothGatt mGatt;
	private BluetoothGattCharacteristic mWriteCharacteristic;
	private final ByteArrayOutputStream mGattFrame = new ByteArrayOutputStream();

	public EasyHealthBluetoothDataService(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	public synchronized int getState() {
		return mState;
	}

	private synchronized void setState(int state) {
		if (D) Log.d(TAG, "setState " + mState + " -> " + state);
		mState = state;
		mHandler.obtainMessage(EasyHealthSync.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public void setLeDevice(boolean isLeDevice) {
		this.isLeDevice = isLeDevice;
	}

	/**
	 * Connects to the device: a socket opened and then read on threads of their own for a classic
	 * device, a GATT connection for an LE one. The socket is secure or insecure as asked.
	 */
	public synchronized void connect(BluetoothDevice device, boolean secure) {
		if (D) Log.d(TAG, "connect to " + device.getAddress());
		cancelThreads();
		setState(STATE_CONNECTING);
		if (isLeDevice) {
			mGattFrame.reset();
			// A GATT connection only disconnected by stop(false) is opened again
			if ((mGatt != null) && mGatt.getDevice().getAddress().equals(device.getAddress())) {
				mGatt.connect();
			} else {
				if (mGatt != null) {
					mGatt.close();
				}
				mGatt = device.connectGatt(mContext, false, mGattCallback);
			}
		} else {
			mConnectThread = new ConnectThread(device, secure);
			mConnectThread.start();
		}
	}

	/**
	 * Ends the threads and the connection and sets state 0 without posting it. A GATT connection
	 * is closed when close is true and only disconnected when it is false.
	 */
	public synchronized void stop(boolean close) {
		if (D) Log.d(TAG, "stop " + close);
		cancelThreads();
		if (mGatt != null) {
			if (close) {
				mGatt.close();
				mGatt = null;
			} else {
				mGatt.disconnect();
			}
		}
		mWriteCharacteristic = null;
		mState = STATE_NONE;
	}

	public void write(byte[] out, int command) {
		ConnectedThread connectedThread;
		BluetoothGatt gatt;
		BluetoothGattCharacteristic characteristic;
		synchronized (this) {
			if (mState != STATE_CONNECTED) {
				return;
			}
			connectedThread = mConnectedThread;
			gatt = mGatt;
			characteristic = mWriteCharacteristic;
		}
		if (connectedThread != null) {
			connectedThread.write(out);
		} else if ((gatt != null) && (characteristic != null)) {
			characteristic.setValue(out);
			gatt.writeCharacteristic(characteristic);
		}
		mHandler.obtainMessage(EasyHealthSync.MESSAGE_WRITE, command, -1, out).sendToTarget();
	}

	private void cancelThreads() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device, ConnectThread connectThread) {
		// A thread that stop or connect has cancelled meanwhile has closed its socket
		if (connectThread != mConnectThread) {
			return;
		}
		mConnectThread = null;
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();
		postDeviceName(device);
		setState(STATE_CONNECTED);
	}

	private void postDeviceName(BluetoothDevice device) {
		Message msg = mHandler.obtainMessage(EasyHealthSync.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(EasyHealthSync.DEVICE_NAME, device.getName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	// A connection that failed or was lost posts state 0, unless stop or connect ended it first
	private synchronized void connectionEnded(Thread thread) {
		if ((thread != null) && (thread != mConnectThread) && (thread != mConnectedThread)) {
			return;
		}
		mConnectThread = null;
		mConnectedThread = null;
		if (mState != STATE_NONE) {
			mState = STATE_NONE;
			mHandler.obtainMessage(EasyHealthSync.MESSAGE_STATE_CHANGE, STATE_NONE, -1).sendToTarget();
		}
	}

	/**
	 * Adds the bytes read to the frame being built and posts each frame as it closes.
	 */
	private void readBytes(ByteArrayOutputStream frame, byte[] bytes, int length) {
		for (int i = 0; i < length; i++) {
			frame.write(bytes[i]);
			if (bytes[i] == FRAME_END) {
				byte[] readBuf = frame.toByteArray();
				frame.reset();
				mHandler.obtainMessage(EasyHealthSync.MESSAGE_READ, readBuf.length, -1, readBuf).sendToTarget();
			}
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;

		ConnectThread(BluetoothDevice device, boolean secure) {
			mmDevice = device;
			BluetoothSocket socket = null;
			try {
				if (secure) {
					socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
				} else {
					socket = device.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
				}
			} catch (IOException e) {
				Log.e(TAG, "socket create failed", e);
			}
			mmSocket = socket;
		}

		@Override
		public void run() {
			// Discovery slows a connection down
			BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
			try {
				if (mmSocket == null) {
					throw new IOException("no socket");
				}
				mmSocket.connect();
			} catch (IOException e) {
				Log.e(TAG, "connect failed", e);
				cancel();
				connectionEnded(this);
				return;
			}
			connected(mmSocket, mmDevice, this);
		}

		void cancel() {
			try {
				if (mmSocket != null) {
					mmSocket.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "close failed", e);
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private InputStream mmInStream;
		private OutputStream mmOutStream;

		ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
			try {
				mmInStream = socket.getInputStream();
				mmOutStream = socket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "streams not available", e);
			}
		}

		@Override
		public void run() {
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			byte[] buffer = new byte[256];
			try {
				while (true) {
					int bytes = mmInStream.read(buffer);
					if (bytes < 0) {
						throw new IOException("end of stream");
					}
					readBytes(frame, buffer, bytes);
				}
			} catch (IOException | NullPointerException e) {
				Log.e(TAG, "connection ended", e);
				connectionEnded(this);
			}
		}

		void write(byte[] buffer) {
			try {
				mmOutStream.write(buffer);
				mmOutStream.flush();
			} catch (IOException e) {
				Log.e(TAG, "write failed", e);
			}
		}

		// Closing the socket ends a blocked read; the interrupt ends one that ignores the close
		void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close failed", e);
			}
			interrupt();
		}
	}

	private synchronized void gattConnected(BluetoothGatt gatt, BluetoothGattCharacteristic writeCharacteristic) {
		if ((gatt != mGatt) || (mState != STATE_CONNECTING)) {
			return;
		}
		mWriteCharacteristic = writeCharacteristic;
		postDeviceName(gatt.getDevice());
		setState(STATE_CONNECTED);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				gatt.discoverServices();
			} else if ((newState == BluetoothProfile.STATE_DISCONNECTED) && (gatt == mGatt)) {
				connectionEnded(null);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattCharacteristic notifyCharacteristic = null;
			BluetoothGattCharacteristic writeCharacteristic = null;
			for (BluetoothGattService service : gatt.getServices()) {
				for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
					int properties = characteristic.getProperties();
					if ((notifyCharacteristic == null) && ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0)) {
						notifyCharacteristic = characteristic;
					}
					if ((writeCharacteristic == null) && ((properties & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0)) {
						writeCharacteristic = characteristic;
					}
				}
			}
			if ((status != BluetoothGatt.GATT_SUCCESS) || (notifyCharacteristic == null) || (writeCharacteristic == null)) {
				Log.e(TAG, "meter service not found");
				gatt.disconnect();
				return;
			}
			// The meter's replies arrive as notifications of this characteristic
			gatt.setCharacteristicNotification(notifyCharacteristic, true);
			BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(CLIENT_CONFIG_UUID);
			if (descriptor != null) {
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				gatt.writeDescriptor(descriptor);
			}
			gattConnected(gatt, writeCharacteristic);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			byte[] value = characteristic.getValue();
			if (value != null) {
				readBytes(mGattFrame, value, value.length);
			}
		}
	};
}
