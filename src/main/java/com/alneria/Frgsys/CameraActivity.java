/*
 * Lets the user photograph a document through a frame: onCreate reads the output path and mask
 * ratio from the intent extras, onResume opens the camera, and the preview starts once both the
 * camera and the surface exist. The shutter button takes one picture, crops it to the frame from
 * MaskView.getFrameRect and writes it as JPEG, then finishes with RESULT_OK; the close button
 * finishes with RESULT_CANCELED.
 */
package com.alneria.Frgsys;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The custom camera: the preview under a MaskView of the document's shape; the photo is cropped
 * to the mask's frame and written as JPEG at outputFilePath.
 */
public class CameraActivity extends Activity implements SurfaceHolder.Callback {
	private static final String TAG = "CameraActivity";
	private static final int JPEG_QUALITY = 95;

	private Camera mCamera;
	private SurfaceHolder mHolder;
	private boolean mSurfaceReady = false;
	private String mOutputFilePath;
	private int mMaskWidth;
	private int mMaskHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bd_ocr_activity_camera);

		mOutputFilePath = getIntent().getStringExtra("outputFilePath");
		// With CustomSize, a missing maskWidth or maskHeight extra gives 0, and getFrameRect then
		// uses the whole area inside the margin with no ratio.
		if ("CustomSize".equals(getIntent().getStringExtra("contentType"))) {
			mMaskWidth = getIntent().getIntExtra("maskWidth", 0);
			mMaskHeight = getIntent().getIntExtra("maskHeight", 0);
		} else {
			mMaskWidth = MaskView.IDCARD_SIZE.getWidth();
			mMaskHeight = MaskView.IDCARD_SIZE.getHeight();
		}
		((MaskView) findViewById(R.id.crop_mask_view)).setMaskSize(mMaskWidth, mMaskHeight);

		mHolder = ((SurfaceView) findViewById(R.id.camera_view)).getHolder();
		mHolder.addCallback(this);

		findViewById(R.id.take_photo_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePhoto(v);
			}
		});
		findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Camera.open throws when the camera is held elsewhere; mCamera then stays null, and
			// startPreview and takePhoto do nothing.
			mCamera = Camera.open();
		} catch (RuntimeException e) {
			Log.e(TAG, "camera not available", e);
		}
		// Whichever comes last, this call or surfaceCreated, actually starts the preview; the
		// other returns early.
		startPreview();
	}

	@Override
	protected void onPause() {
		if (mCamera != null) {
			// Released on every pause so other apps can use the camera; onResume opens it again.
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		super.onPause();
	}

	private void startPreview() {
		if (mCamera == null || !mSurfaceReady) {
			return;
		}
		try {
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
		} catch (IOException e) {
			Log.e(TAG, "preview failed", e);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceReady = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceReady = false;
	}

	private void takePhoto(final View button) {
		if (mCamera == null) {
			return;
		}
		// Disabled until the picture is handled, so a second tap cannot call takePicture while one
		// is pending; only a failed save enables it again.
		button.setEnabled(false);
		mCamera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				if (savePhoto(data)) {
					setResult(RESULT_OK);
					finish();
				} else {
					button.setEnabled(true);
				}
			}
		});
	}

	/**
	 * Keeps the part of the photo that the mask's frame shows, by the same rule as MaskView.
	 */
	private boolean savePhoto(byte[] data) {
		Bitmap photo = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (photo == null) {
			Log.e(TAG, "the camera gave no picture");
			return false;
		}
		// Example: a 4000x3000 photo with the ID card mask has a 150 margin and 3700x2700 room;
		// 3700*540 is not more than 2700*856, so the height becomes 3700*540/856 = 2334, giving
		// Rect(150, 333, 3850, 2667).
		Rect frame = MaskView.getFrameRect(photo.getWidth(), photo.getHeight(), mMaskWidth, mMaskHeight);
		Bitmap cropped = Bitmap.createBitmap(photo, frame.left, frame.top, frame.width(), frame.height());
		// Reached only after a successful decode; a write failure returns false, which enables the
		// shutter button again.
		try (FileOutputStream out = new FileOutputStream(mOutputFilePath)) {
			cropped.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
			return true;
		} catch (IOException e) {
			Log.e(TAG, "cannot write " + mOutputFilePath, e);
			return false;
		}
	}
}
