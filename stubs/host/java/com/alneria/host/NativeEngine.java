package com.alneria.host;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app's native engine, which draws the screens and is not rebuilt here. The
 * shadows beside this class implement the Java classes' native methods with it: the getters answer
 * from settings (system properties, with defaults), the callbacks are recorded in order and
 * printed, so a run sees what the app reported.
 *
 * Settings: frgsys.photoPath (camera photo path), frgsys.multiPhoto (multi-photo switch, 1 is on),
 * frgsys.pageCount (pages of a series), frgsys.maxSize (max width and height),
 * frgsys.compress (JPEG quality in percent).
 */
public final class NativeEngine {
	private static final List<String> CALLS = new ArrayList<String>();

	private NativeEngine() {
	}

	static synchronized void record(String call) {
		CALLS.add(call);
		System.out.println("native <- " + call);
	}

	/** The callbacks received so far, in order. */
	public static synchronized List<String> calls() {
		return new ArrayList<String>(CALLS);
	}

	/** Forgets the recorded callbacks; tests call it before each run. */
	public static synchronized void reset() {
		CALLS.clear();
	}

	static String setting(String name, String defaultValue) {
		return System.getProperty("frgsys." + name, defaultValue);
	}

	static int intSetting(String name, int defaultValue) {
		return Integer.parseInt(setting(name, String.valueOf(defaultValue)));
	}

	static String defaultPhotoPath() {
		return new File(System.getProperty("java.io.tmpdir"), "frgsys_photo.jpg").getPath();
	}
}
