/*
 * Shared setup and teardown for the app tests, plus two polling helpers: awaitCall scans
 * NativeEngine.calls for a prefix while running the main looper, and logged searches the messages
 * ShadowLog captured under a tag. Each test ends with the activity destroyed and the frgsys system
 * properties cleared.
 */
package com.alneria.Frgsys;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.alneria.host.NativeEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app as its host does: a fresh process (the singletons cleared, since Robolectric keeps
 * statics between tests), the device's sensors, then MainActivity brought to resumed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * A new folder for each test, deleted after it, for the files the OCR tests create.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	@Before
	public void startApp() {
		for (Class<?> c : new Class<?>[] {BluetoothUtils.class, CompassUtils.class, IDCardOcrUtils.class, ImagePicker.class}) {
			ReflectionHelpers.setStaticField(c, "instance", null);
		}
		BluetoothUtils.btSocketIrxon = null;
		ReflectionHelpers.setStaticField(ImagePicker.class, "curPage", -1);
		// Reset so MainActivityGPS.parseData ignores data until a test calls enableBluetooth.
		ReflectionHelpers.setStaticField(MainActivityGPS.class, "sBluetoothSource", false);
		NativeEngine.reset();
		// Cleared before the start, so logged sees only this test's messages, including those
		// written during onCreate.
		ShadowLog.clear();

		Context app = RuntimeEnvironment.getApplication();
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Added before setup, so they exist when the activity starts and when sense() asks
		// getDefaultSensor for them.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));

		// setup runs the activity through create, start and resume.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void stopApp() {
		// destroy runs MainActivity.onDestroy, which stops the compass and releases the OCR
		// instance.
		controller.pause().stop().destroy();
		for (String p : new String[] {"photoPath", "multiPhoto", "pageCount", "maxSize", "compress", "cameraJpeg"}) {
			// System properties live for the whole JVM, so any a test set would otherwise reach
			// later tests.
			System.clearProperty("frgsys." + p);
		}
	}

	/** Waits up to timeoutMs, running the main looper, until a callback starting with prefix arrives. */
	protected static String awaitCall(String prefix, long timeoutMs) throws InterruptedException {
		long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
		// The do-while checks the calls at least once even when the timeout is already spent; the
		// first matching call in list order wins, and null means none arrived in time.
		do {
			ShadowLooper.idleMainLooper();
			for (String call : NativeEngine.calls()) {
				if (call.startsWith(prefix)) {
					return call;
				}
			}
			Thread.sleep(50);
		} while (System.nanoTime() < end);
		return null;
	}

	protected static boolean logged(String tag, String text) {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
		for (ShadowLog.LogItem item : logs) {
			// A substring match, so a test can check part of a longer message; entries with no
			// message are skipped.
			if (item.msg != null && item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}
}
