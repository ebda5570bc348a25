/*
 * Robolectric tests run against the app started by AppTestBase. They check that start wires the
 * compass listeners, the image picker and the OCR licence log, and that simulated accelerometer
 * and magnetometer readings give a heading text and native heading calls, with a zero heading on
 * pause. They also check that the OCR entries return empty or false when their licence checks
 * fail, that saving an unreadable picture removes an earlier upload, and that device-id encryption
 * decrypts only with its seed.
 */
package com.alneria.Frgsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.alneria.host.NativeEngine;
import com.pelrofen.icrecog.sdk.key.AESEncryptor;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.util.Arrays;

public class AppStartTest extends AppTestBase {

	@Test
	public void startHandsTheActivityToItsParts() {
		ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
		assertFalse(sensors.getListeners().isEmpty());

		ImagePicker.openPhoto();
		// openPhoto is expected to start a picker for a result through the activity handed over at
		// start.
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		// The OCR licence was checked at start and its refusal logged with what support needs.
		assertTrue(logged("Frgsys", "license检查失败:Pkg:com.alneria.Frgsys\nApiKey:YOUR_LICENSE_ID"));
	}

	private void sense(int type, float... values) {
		SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = manager.getDefaultSensor(type);
		shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
	}

	@Test
	public void compassGivesTheHeadingAndZeroWhenPaused() {
		// Lying flat, the top of the device towards east: north is to its left.
		sense(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f);
		// With only the accelerometer reported, no heading has reached native code yet; the
		// magnetometer reading below completes the pair.
		assertEquals(Arrays.asList(), NativeEngine.calls());
		sense(Sensor.TYPE_MAGNETIC_FIELD, -30f, 0f, -40f);

		assertEquals("E#90.0", CompassUtils.getCurrentOrientationText());
		assertEquals(Arrays.asList("setCompassOrientation 90.0"), NativeEngine.calls());

		// After the pause, index 1 holds the zero heading; resume returns the activity to the
		// resumed state so stopApp's pause starts from there.
		controller.pause();
		assertEquals("setCompassOrientation 0.0", NativeEngine.calls().get(1));
		controller.resume();
	}

	@Test
	public void compassSectorsWrapAroundNorth() {
		// Heading a little west of north (about 350 degrees) is still "N".
		sense(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f);
		// The horizontal field (5.29, 30) leans 10 degrees to the right of the device's top, since
		// 5.29/30 is tan 10 degrees, so the heading is about 350. The first argument of assertTrue
		// shows the actual text on failure.
		sense(Sensor.TYPE_MAGNETIC_FIELD, 5.29f, 30f, -40f);
		assertTrue(CompassUtils.getCurrentOrientationText(), CompassUtils.getCurrentOrientationText().startsWith("N#350."));
	}

	@Test
	public void ocrEntriesEndBehindTheirLicences() throws Exception {
		String img = tmp.newFile("card.jpg").getPath();

		// The synchronous entries give empty text or false without throwing when the check fails.
		assertEquals("", IDCardOcrUtils.getIdCardInfoSync(img));
		// The card SDK's key check cannot reach its server: 204, a network error.
		assertTrue(logged("Frgsys", "网络错误"));
		assertFalse(IDCardOcrUtils.cropIdCardSync(img));
		assertEquals("", IDCardOcrUtils.getIdCardInfoByBaidu(img));

		IDCardOcrUtils.getInstance().getIdCardInfoAsync(img);
		long end = System.currentTimeMillis() + 20000;
		// Idles the main looper every 50 ms until the error log appears or 20 seconds pass; the
		// assertion below fails on a timeout.
		while (!logged("Frgsys", "Error:204\nMsg:网络错误") && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(logged("Frgsys", "Error:204\nMsg:网络错误"));
	}

	@Test
	public void ocrPictureThatCannotBeReadLeavesNoEarlierUpload() throws Exception {
		File upload = tmp.newFile("uploadcard.jpg");
		// The file does not exist, so loadBitmap yields a bitmap that cannot be read, and
		// saveBitmap given it must delete the file that newFile created.
		Bitmap unread = IDCardOcrUtils.loadBitmap(new File(tmp.getRoot(), "missing.jpg").getPath(), 1200.0f, 1600.0f);
		IDCardOcrUtils.saveBitmap(upload.getPath(), unread);
		assertFalse(upload.exists());
	}

	@Test
	public void deviceIdEncryptionRoundTripsOnlyWithItsSeed() throws Exception {
		String secret = AESEncryptor.encrypt("4545312", "device-42");
		assertNotEquals("device-42", secret);
		assertEquals("device-42", AESEncryptor.decrypt("4545312", secret));
		// Either outcome of a wrong seed passes, an exception or text other than the original;
		// only getting back device-42 fails.
		try {
			assertNotEquals("device-42", AESEncryptor.decrypt("other", secret));
		} catch (Exception expected) {
			// a wrong key usually fails the padding check
		}
	}
}
