package com.alneria.host;

import android.hardware.Camera;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for the camera device: a shot hands over the bytes of the JPEG file that the setting
 * frgsys.cameraJpeg names (none when it is not set).
 */
@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {
	@RealObject private Camera realCamera;

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		String file = NativeEngine.setting("cameraJpeg", null);
		byte[] picture = new byte[0];
		try {
			if (file != null) {
				picture = Files.readAllBytes(Paths.get(file));
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		if (shutter != null) {
			shutter.onShutter();
		}
		if (jpeg != null) {
			jpeg.onPictureTaken(picture, realCamera);
		}
	}
}
