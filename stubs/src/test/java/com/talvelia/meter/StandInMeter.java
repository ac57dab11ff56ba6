package com.talvelia.meter;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * A stand-in for a Bluetooth blood/glucose meter, for Robolectric tests (the device itself is not
 * rebuilt). On a thread of its own it serves Robolectric's shared RFCOMM socket: it reads the
 * app's command frames ({I#, {M<category>#, {L#, {D#, {P#) and answers each with its id, an ACK,
 * the count or a record, newest first, in the frame format of shared/NOTES.md. Categories are the
 * letters B (BP), G, C, U, H; values are whole units, tenths for U and H.
 */
public class StandInMeter extends Thread {
	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final BluetoothDevice device;
	private final String id;
	private final List<String> readings = new ArrayList<String>(); // category letter + record body
	private volatile boolean stopped;
	private char category;
	private int pointer;

	/** id: the letters of the categories it measures, e.g. "BGC". */
	public StandInMeter(BluetoothDevice device, String id) {
		this.device = device;
		this.id = id;
		setDaemon(true);
	}

	/** A reading taken at time: one value, or SBP and DBP for BP. Add them oldest first. */
	public StandInMeter reading(char category, long time, int... values) {
		String date = new SimpleDateFormat("yyMMddHHmm", Locale.US).format(new Date(time));
		String body = (category == 'B')
				? String.format(Locale.US, "B%03d/%03d00000%s", values[0], values[1], date)
				: String.format(Locale.US, "%c%04d00000%s", category, values[0], date);
		readings.add(category + body);
		return this;
	}

	public void halt() {
		stopped = true;
	}

	/** '{' body '#' checksum '}', the checksum the XOR of body and '#' with bit 7 set. */
	public static byte[] frame(String body) {
		byte[] b = ("{" + body + "#??").getBytes();
		int sum = 0;
		for (int i = 1; i < b.length - 2; i++) {
			sum ^= b[i];
		}
		b[b.length - 2] = (byte) (sum | 0x80);
		b[b.length - 1] = '}';
		return b;
	}

	@Override
	public void run() {
		try {
			while (!stopped) {
				BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
				while (!socket.isConnected()) {
					if (stopped) {
						return;
					}
					Thread.sleep(2);
				}
				// The app holds this socket now: its next connection gets a new one
				ShadowBluetoothDevice.reset();
				serve(socket);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void serve(BluetoothSocket socket) throws Exception {
		ShadowBluetoothSocket shadow = Shadow.extract(socket);
		InputStream in = shadow.getOutputStreamSink();
		OutputStream out = shadow.getInputStreamFeeder();
		ByteArrayOutputStream command = new ByteArrayOutputStream();
		while (!stopped && socket.isConnected()) {
			if (in.available() == 0) {
				Thread.sleep(2);
				continue;
			}
			int b = in.read();
			command.write(b);
			if (b == '}') {
				String reply = answer(command.toByteArray());
				command.reset();
				if (reply != null) {
					out.write(frame(reply));
					out.flush();
				}
			}
		}
	}

	private String answer(byte[] command) {
		List<String> records = new ArrayList<String>();
		for (String reading : readings) {
			if (reading.charAt(0) == category) {
				records.add(0, reading.substring(1));
			}
		}
		switch (command[1]) {
		case 'I':
			return id;
		case 'M':
			category = (char) command[2];
			return (id.indexOf(category) >= 0) ? "ACK" : "NAK";
		case 'L':
			pointer = 0;
			return String.format(Locale.US, "L%03d", records.size());
		case 'D':
			return (pointer < records.size()) ? records.get(pointer) : null;
		case 'P':
			pointer++;
			return "ACK";
		default:
			return null;
		}
	}
}
