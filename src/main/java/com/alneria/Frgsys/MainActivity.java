package com.alneria.Frgsys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * The app's start: the native engine draws the screens, this activity hands itself to the Java
 * parts that the engine calls.
 */
public class MainActivity extends Activity {
	private static final String TAG = "Frgsys";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BluetoothUtils.getInstance().init(this, this);
		CompassUtils.getInstance().init(this);
		IDCardOcrUtils.getInstance().init(this);
		ImagePicker.getInstance().init(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		CompassUtils.getInstance().onResume();
	}

	@Override
	protected void onPause() {
		CompassUtils.getInstance().onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		CompassUtils.getInstance().onDestroy();
		IDCardOcrUtils.getInstance().release();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		ImagePicker.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Called from background threads too, so the dialog is built on the UI thread.
	 */
	public void showDialog(final String title, final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(MainActivity.this)
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, null)
						.show();
			}
		});
	}

	public static void logAndroidMessage(String message) {
		Log.i(TAG, String.valueOf(message));
	}
}
