package com.alneria.Frgsys;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers for the BLE instruments.
 */
public class Utils {
	private static final Pattern NUMBER = Pattern.compile("\\d+(\\.\\d+)?");

	private static final int[] PROPERTIES = {
			BluetoothGattCharacteristic.PROPERTY_BROADCAST,
			BluetoothGattCharacteristic.PROPERTY_READ,
			BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
			BluetoothGattCharacteristic.PROPERTY_WRITE,
			BluetoothGattCharacteristic.PROPERTY_NOTIFY,
			BluetoothGattCharacteristic.PROPERTY_INDICATE,
			BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE,
			BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS,
	};
	private static final String[] PROPERTY_NAMES = {
			"BROADCAST", "READ", "WRITE_NO_RESPONSE", "WRITE", "NOTIFY", "INDICATE", "SIGNED_WRITE", "EXTENDED_PROPS",
	};

	/** The property flags of a characteristic as readable text, e.g. "READ|NOTIFY". */
	public static String getCharPropertie(int property) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < PROPERTIES.length; i++) {
			if ((property & PROPERTIES[i]) != 0) {
				if (sb.length() > 0) {
					sb.append('|');
				}
				sb.append(PROPERTY_NAMES[i]);
			}
		}
		return sb.toString();
	}

	public static String bytesToHexString(byte[] src) {
		if (src == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : src) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * The length a Hid Remote reply carries: the first decimal number in it, as it stands; "" when
	 * it has none, as in the echo of the commands themselves.
	 */
	public static String getLengthFromRawData(String rawData) {
		Matcher m = NUMBER.matcher(rawData);
		return m.find() ? m.group() : "";
	}
}
