/*
 * Robolectric shadow recording MainActivityGPS location callbacks as text.
 */
package com.alneria.host;

import com.alneria.Frgsys.MainActivityGPS;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The native engine's side of MainActivityGPS (stand-in, see NativeEngine). */
@Implements(MainActivityGPS.class)
public class MainActivityGPSNative {

	@Implementation
	protected static void onGpsLocationChanged(double latitude, double longitude, double altitude) {
		NativeEngine.record("onGpsLocationChanged " + latitude + " " + longitude + " " + altitude);
	}
}
