package com.pelrofen.scanner;

import android.content.Context;

/**
 * Stand-in for the vendor's native image engine (decode, edge detection, trimming), which can't be
 * had. Its start is a licence check on the app key, so initEngine always refuses; the image calls
 * answer as an engine that holds no image.
 */
public class ScannerEngine {
	/** The engine's answer for a key it does not accept. */
	public static final int ERROR_KEY = -1;

	public static void loadLibrary(String libraryDir) {
	}

	public static int initEngine(Context context, String appKey) {
		return ERROR_KEY;
	}

	public static void releaseEngine() {
	}

	public static int scaleImage(String input, String output, float scale, int rotation, int quality) {
		return ERROR_KEY;
	}

	/** 0 is no image, which the callers reject. */
	public static int decodeImageS(String fileName) {
		return 0;
	}

	public static int initThreadContext() {
		return 0;
	}

	public static int detectImageS(int threadContext, int imageStruct, int[] borders, int mode) {
		return 0;
	}

	public static int trimImageS(int threadContext, int imageStruct, int[] borders) {
		return ERROR_KEY;
	}

	public static int encodeImageS(int imageStruct, String fileName, int quality) {
		return ERROR_KEY;
	}

	public static void releaseImageS(int imageStruct) {
	}

	public static void destroyThreadContext(int threadContext) {
	}
}
