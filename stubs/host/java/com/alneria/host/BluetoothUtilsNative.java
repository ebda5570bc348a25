/*
 * Calls are only recorded in NativeEngine, not acted on.
 */
package com.alneria.host;

import com.alneria.Frgsys.BluetoothUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The native engine's side of BluetoothUtils (stand-in, see NativeEngine). */
@Implements(BluetoothUtils.class)
public class BluetoothUtilsNative {

	@Implementation
	protected static void onRidRemoteDataChanged(String sValue) {
		NativeEngine.record("onRidRemoteDataChanged " + sValue);
	}

	@Implementation
	protected static void onBluetoothStatusChanged(String status) {
		NativeEngine.record("onBluetoothStatusChanged " + status);
	}
}
