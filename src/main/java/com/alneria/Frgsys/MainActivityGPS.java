package com.alneria.Frgsys;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Positions from a Bluetooth GPS receiver: its NMEA GGA sentences are read and each fix is handed
 * to native code.
 */
public class MainActivityGPS {
	private static final String TAG = "MainActivityGPS";
	/** A whole GGA sentence of any talker ($GPGGA, $GNGGA, ...): its body and its checksum. */
	private static final Pattern GGA = Pattern.compile("\\$(G[A-Z]GGA,[^$*\\r\\n]*)\\*([0-9A-Fa-f]{2})");

	private static boolean sBluetoothSource = false;

	public static native void onGpsLocationChanged(double latitude, double longitude, double altitude);

	/** Positions come from the Bluetooth receiver from now on. */
	public static void enableBluetooth() {
		sBluetoothSource = true;
	}

	/**
	 * Reads every whole GGA sentence in what the receiver sent; a sentence whose checksum fails or
	 * that has no fix is skipped.
	 */
	public static void parseData(String data) {
		if (!sBluetoothSource || data == null) {
			return;
		}
		Matcher m = GGA.matcher(data);
		while (m.find()) {
			String body = m.group(1);
			if (checksum(body) != Integer.parseInt(m.group(2), 16)) {
				Log.w(TAG, "bad checksum: " + body);
				continue;
			}
			String[] f = body.split(",", -1);
			if (f.length < 10 || f[6].isEmpty() || f[6].equals("0") || f[2].isEmpty() || f[4].isEmpty()) {
				continue;
			}
			try {
				double latitude = degrees(f[2], 2) * (f[3].equals("S") ? -1 : 1);
				double longitude = degrees(f[4], 3) * (f[5].equals("W") ? -1 : 1);
				double altitude = f[9].isEmpty() ? 0 : Double.parseDouble(f[9]);
				onGpsLocationChanged(latitude, longitude, altitude);
			} catch (NumberFormatException e) {
				Log.w(TAG, "bad sentence: " + body);
			}
		}
	}

	private static int checksum(String body) {
		int sum = 0;
		for (int i = 0; i < body.length(); i++) {
			sum ^= body.charAt(i);
		}
		return sum;
	}

	/** "ddmm.mmmm" (or "dddmm.mmmm") to decimal degrees. */
	private static double degrees(String value, int degreeDigits) {
		double deg = Double.parseDouble(value.substring(0, degreeDigits));
		double min = Double.parseDouble(value.substring(degreeDigits));
		return deg + min / 60.0;
	}
}
