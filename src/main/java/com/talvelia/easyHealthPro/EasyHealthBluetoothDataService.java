package com.talvelia.easyHealthPro;

// SKELETON: compile placeholder, replaced by its issue's owner.
public class EasyHealthBluetoothDataService {
	public EasyHealthBluetoothDataService(android.content.Context context, android.os.Handler handler) { }
	public synchronized int getState() { return 0; }
	public synchronized void connect(android.bluetooth.BluetoothDevice device, boolean secure) { }
	public synchronized void stop(boolean close) { }
	public void write(byte[] out, int command) { }
	public void setLeDevice(boolean isLeDevice) { }
}
