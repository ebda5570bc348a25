/*
 * Answers are read from NativeEngine settings and callbacks are only recorded there;
 * getPhotoPageCount ignores its file name.
 */
package com.alneria.host;

import com.alneria.Frgsys.ImagePicker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The native engine's side of ImagePicker (stand-in, see NativeEngine). */
@Implements(ImagePicker.class)
public class ImagePickerNative {

	@Implementation
	protected static int getMultiPhotoEnable() {
		return NativeEngine.intSetting("multiPhoto", 0);
	}

	@Implementation
	protected static int getPhotoPageCount(String fileName) {
		return NativeEngine.intSetting("pageCount", 1);
	}

	@Implementation
	protected static int getPhotoWHMaxValue() {
		return NativeEngine.intSetting("maxSize", 1600);
	}

	@Implementation
	protected static int getPhotoCompressPercent() {
		return NativeEngine.intSetting("compress", 80);
	}

	@Implementation
	protected static String getCameraPhotoPath() {
		return NativeEngine.setting("photoPath", NativeEngine.defaultPhotoPath());
	}

	@Implementation
	protected static void onImageSaved(String imagePath) {
		NativeEngine.record("onImageSaved " + imagePath);
	}

	@Implementation
	protected static void onAddPagePhoto(String imagePath) {
		NativeEngine.record("onAddPagePhoto " + imagePath);
	}

	@Implementation
	protected static void onOcrPhoto(String imagePath, int nPageInfo) {
		NativeEngine.record("onOcrPhoto " + imagePath + " " + nPageInfo);
	}
}
