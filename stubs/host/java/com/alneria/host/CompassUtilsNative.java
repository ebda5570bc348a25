package com.alneria.host;

import com.alneria.Frgsys.CompassUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The native engine's side of CompassUtils (stand-in, see NativeEngine). */
@Implements(CompassUtils.class)
public class CompassUtilsNative {

	@Implementation
	protected static void setCompassOrientation(double orientation) {
		NativeEngine.record("setCompassOrientation " + orientation);
	}
}
