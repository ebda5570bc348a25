/*
 * Tests run ImagePicker's capture paths under Robolectric: the app's CameraActivity with a mask
 * shape, the system camera and the gallery. Each test reads the intent the host activity started
 * and plays the other side by pressing a camera button, writing the file the camera would, or
 * handing back a picked Uri. It then returns the result and checks the saved JPEG's size and the
 * calls NativeEngine recorded. Settings reach the code as frgsys.* system properties, and
 * MediaProvider answers the media scan of the photo path. The last tests call the image helpers
 * and MaskView.getFrameRect directly.
 */
package com.alneria.Frgsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;

import com.alneria.host.NativeEngine;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PhotoTest extends AppTestBase {

	/**
	 * The device's media provider: an app targeting SDK 22 hands the camera a file Uri, which the
	 * system has the provider scan into a content Uri.
	 */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Static, so the list outlives provider instances; it is cleared before each test and
		 * keeps the scanned paths in order.
		 */
		static final List<String> scanned = new ArrayList<String>();

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			scanned.add(arg);
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + scanned.size()));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The remaining operations answer null or 0; the tests use only call.
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void mediaProvider() {
		// Cleared first because the static list would otherwise carry paths from an earlier test;
		// registering under the media authority makes the app's scan requests reach this provider.
		MediaProvider.scanned.clear();
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
	}

	private static File jpeg(File file, int width, int height) throws Exception {
		// A single-colour image of the given size at quality 90; the file is returned so a call
		// can stand where a path is needed.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(40, 120, 200));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	private static int[] size(String path) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Reads only the header; for a file that can't be decoded, Android reports -1 for both
		// sides.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		return new int[] {o.outWidth, o.outHeight};
	}

	private Intent nextRequest() {
		// Takes the next started-for-result intent off the shadow's queue, so each call consumes
		// one request.
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	/** Runs CameraActivity as started, presses the given button and hands its result back. */
	private Activity runCamera(Intent request, int button) {
		// setup takes the activity through create, start and resume before the button is pressed.
		Activity camera = Robolectric.buildActivity(CameraActivity.class, request).setup().get();
		camera.findViewById(button).performClick();
		// The button must finish the camera, or there is no result to hand back.
		assertTrue(camera.isFinishing());
		// The result goes back with null data, so the app must work from the path it gave the
		// camera.
		shadowOf(activity).receiveResult(request, shadowOf(camera).getResultCode(), null);
		return camera;
	}

	private String photoPath(String name) throws Exception {
		// The file is not created; the setting only decides where the app saves.
		String path = new File(tmp.getRoot(), name).getPath();
		System.setProperty("frgsys.photoPath", path);
		return path;
	}

	@Test
	public void idCardFrontIsCroppedToTheCardAndSaved() throws Exception {
		String path = photoPath("front.jpg");
		System.setProperty("frgsys.cameraJpeg", jpeg(tmp.newFile("shot.jpg"), 1600, 1200).getPath());
		System.setProperty("frgsys.maxSize", "1000");

		ImagePicker.takeIdcardFront();
		Intent request = nextRequest();
		assertEquals(CameraActivity.class.getName(), request.getComponent().getClassName());
		assertEquals("IDCardFront", request.getStringExtra("contentType"));
		assertEquals(path, request.getStringExtra("outputFilePath"));

		Activity camera = runCamera(request, R.id.take_photo_button);
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		int[] saved = size(path);
		// Width is capped at maxSize 1000, and the ratio stays the card's 856 / 540 ≈ 1.585, so
		// the height is about 631.
		assertEquals(1000, saved[0]);
		assertEquals(856.0 / 540.0, (double) saved[0] / saved[1], 0.01);
		assertEquals(Arrays.asList("onImageSaved " + path), NativeEngine.calls());
	}

	@Test
	public void customSizeIsCroppedToTheMaskShape() throws Exception {
		String path = photoPath("a4.jpg");
		System.setProperty("frgsys.cameraJpeg", jpeg(tmp.newFile("shot.jpg"), 1600, 1200).getPath());

		ImagePicker.takePhotoPaperA4();
		Intent request = nextRequest();
		assertEquals("CustomSize", request.getStringExtra("contentType"));
		assertEquals(210, request.getIntExtra("maskWidth", 0));
		assertEquals(297, request.getIntExtra("maskHeight", 0));

		runCamera(request, R.id.take_photo_button);
		int[] saved = size(path);
		// A height of 1080 at the A4 ratio 210 / 297 gives a width of about 764.
		assertEquals(1080, saved[1]);
		assertEquals(210.0 / 297.0, (double) saved[0] / saved[1], 0.01);
		assertEquals(Arrays.asList("onImageSaved " + path), NativeEngine.calls());
	}

	@Test
	public void namedShapesHandTheirSizesToTheCamera() {
		ImagePicker.takePhotoHousehold();
		Intent household = nextRequest();
		// The household shape is 143 x 105; an unknown name falls back to a 600 x 600 square.
		assertEquals(143, household.getIntExtra("maskWidth", 0));
		assertEquals(105, household.getIntExtra("maskHeight", 0));

		ImagePicker.takePhotoCustom("unknown");
		Intent other = nextRequest();
		assertEquals(600, other.getIntExtra("maskWidth", 0));
		assertEquals(600, other.getIntExtra("maskHeight", 0));

		ImagePicker.takeIdcardBack();
		assertEquals("IDCardBack", nextRequest().getStringExtra("contentType"));
	}

	@Test
	public void closingTheCameraReportsNothing() throws Exception {
		String path = photoPath("closed.jpg");
		ImagePicker.takePhotoCustom(300, 200);
		Activity camera = runCamera(nextRequest(), R.id.close_button);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
		// Cancelling leaves no file at the photo path and calls nothing.
		assertFalse(new File(path).exists());
		assertEquals(Arrays.asList(), NativeEngine.calls());
	}

	@Test
	public void systemCameraPhotoIsResavedWithinTheMaxSize() throws Exception {
		String path = photoPath("camera.jpg");
		System.setProperty("frgsys.maxSize", "800");

		ImagePicker.openCamera();
		Intent request = nextRequest();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
		// The path is scanned exactly once, before the camera is started.
		assertEquals(Arrays.asList(path), MediaProvider.scanned);

		// Written as the camera would write it, after the request and before the result.
		jpeg(new File(path), 1600, 1200);
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
		// 1600 x 1200 under maxSize 800 is scaled by 800 / 1600 = 0.5, giving 800 x 600.
		assertEquals(800, size(path)[0]);
		assertEquals(600, size(path)[1]);
		assertEquals(Arrays.asList("onImageSaved " + path), NativeEngine.calls());
	}

	@Test
	public void cameraSeriesNamesEachPageUntilCancelled() throws Exception {
		// A 14-digit stamp followed by #cXY#p3#; the next page must keep #cXY# and count p3 up to
		// p4.
		String first = photoPath("20201111151255#cXY#p3#.jpg");
		System.setProperty("frgsys.multiPhoto", "1");
		System.setProperty("frgsys.pageCount", String.valueOf(ImagePicker.MULTI_PAGE));

		ImagePicker.openCamera();
		Intent request = nextRequest();
		assertEquals(first, MediaProvider.scanned.get(0));
		jpeg(new File(first), 64, 48);
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);

		request = nextRequest();
		String second = MediaProvider.scanned.get(1);
		// A new stamp, with the page counted up to 4.
		assertTrue(second, second.matches(".*/\\d{14}#cXY#p4#\\.jpg"));
		jpeg(new File(second), 64, 48);
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);

		request = nextRequest();
		// Cancelling the third shot ends the series: no further request, and the last saved photo
		// is reported through onAddPagePhoto with the prefix 3:.
		shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(Arrays.asList("onImageSaved " + first, "onImageSaved " + second, "onAddPagePhoto 3:" + second),
				NativeEngine.calls());
	}

	@Test
	public void cameraSeriesWithoutAStampGivesLaterPhotosTheTime() throws Exception {
		String first = photoPath("plain.jpg");
		System.setProperty("frgsys.multiPhoto", "1");

		ImagePicker.openCamera();
		Intent request = nextRequest();
		jpeg(new File(first), 64, 48);
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);

		nextRequest();
		String second = MediaProvider.scanned.get(1);
		// Without a stamp in the name, the next path gets 14 digits added before the extension.
		assertTrue(second, second.matches(".*/plain\\d{14}\\.jpg"));
		// The second shot is only requested, not returned, so only the first is saved.
		assertEquals(Arrays.asList("onImageSaved " + first), NativeEngine.calls());
	}

	@Test
	public void galleryPhotoIsScaledWithinTheMaxSizeAndNeverEnlarged() throws Exception {
		String path = photoPath("picked.jpg");
		System.setProperty("frgsys.maxSize", "1000");

		ImagePicker.openPhoto();
		Intent request = nextRequest();
		assertEquals(Intent.ACTION_PICK, request.getAction());
		File big = jpeg(tmp.newFile("big.jpg"), 2000, 1000);
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(big)));
		// 2000 x 1000 under maxSize 1000 is scaled by 0.5, giving 1000 x 500.
		assertEquals(1000, size(path)[0]);
		assertEquals(500, size(path)[1]);
		assertEquals(Arrays.asList("onImageSaved " + path), NativeEngine.calls());

		ImagePicker.openPhoto();
		request = nextRequest();
		File small = jpeg(tmp.newFile("small.jpg"), 400, 300);
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(small)));
		// 400 x 300 is already within 1000 and keeps its width; the same path is overwritten.
		assertEquals(400, size(path)[0]);
	}

	@Test
	public void compressBitmapHalvesTheImageAndBoundsItsScale() throws Exception {
		String source = jpeg(tmp.newFile("src.jpg"), 400, 300).getPath();
		String low = new File(tmp.getRoot(), "low.jpg").getPath();
		String high = new File(tmp.getRoot(), "high.jpg").getPath();

		// -1 and 5 both give half size, 400 x 300 to 200 x 150, so the third argument changes only
		// the byte size compared below.
		ImagePicker.CompressBitmap(source, low, -1);
		ImagePicker.CompressBitmap(source, high, 5);
		assertEquals(200, size(low)[0]);
		assertEquals(150, size(high)[1]);
		assertTrue(new File(low).length() < new File(high).length());

		// A source that cannot be decoded leaves no stale target behind.
		ImagePicker.CompressBitmap(tmp.newFile("broken.jpg").getPath(), high, 0.5);
		// The new file is empty and can't be decoded, so the target from the previous call is
		// removed.
		assertFalse(new File(high).exists());
	}

	@Test
	public void decodeJpegAndCamera2Check() throws Exception {
		String source = jpeg(tmp.newFile("src.jpg"), 40, 30).getPath();
		// Pixels come back in Base64 at the requested 20 x 10, four bytes each: 800 bytes in all.
		assertEquals(20 * 10 * 4, Base64.decode(ImagePicker.decodeJpeg(source, 20, 10), Base64.DEFAULT).length);
		// A file that cannot be read gives no pixels.
		assertEquals("", ImagePicker.decodeJpeg(new File(tmp.getRoot(), "missing.jpg").getPath(), 20, 10));

		// With no camera registered, the check fails; adding camera 0 at FULL hardware level makes
		// it pass.
		assertFalse(ImagePicker.checkCamera2());
		CameraCharacteristics full = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(full).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
				CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
		shadowOf((CameraManager) activity.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", full);
		assertTrue(ImagePicker.checkCamera2());
	}

	@Test
	public void maskFrameIsTheLargestCentredShapeWithinTheMargin() {
		// 1000 x 600 less a 30 margin leaves 940 x 540: an ID card is limited by the height.
		Rect card = MaskView.getFrameRect(1000, 600, 856, 540);
		// Scale min(940 / 856, 540 / 540) = 1 keeps 856 x 540, centred at left (1000 - 856) / 2 =
		// 72 and top 30.
		assertEquals(new Rect(72, 30, 928, 570), card);
		// A tall page in a tall view is limited by the width.
		Rect a4 = MaskView.getFrameRect(600, 2000, 210, 297);
		// Room is 540 x 1940; scale 540 / 210 ≈ 2.571 gives height 297 × 2.571 ≈ 764, so the top
		// is (2000 - 764) / 2 = 618 and the bottom 1381.
		assertEquals(new Rect(30, 618, 570, 1381), a4);
		// A mask without a size takes all the room.
		assertEquals(new Rect(30, 30, 970, 570), MaskView.getFrameRect(1000, 600, 0, 0));
	}
}
