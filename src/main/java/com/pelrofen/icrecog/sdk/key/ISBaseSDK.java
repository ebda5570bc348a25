package com.pelrofen.icrecog.sdk.key;

import android.app.Application;

import com.pelrofen.icrecognizer.ICCardRecognizer;
import com.pelrofen.scanner.ScannerEngine;

import java.io.File;

/**
 * Base of the card recognizer: keeps the folder for its working files and runs the key check and
 * engine start of AppkeySDK.
 */
public class ISBaseSDK extends AppkeySDK {

	/** Where the recognizer writes its copies, crops and head image. */
	protected static File mTmpDir;

	public int initRecognizer(Application app, int classifierId, String appKey, File tmpDir) {
		mTmpDir = tmpDir;
		if (!tmpDir.exists()) {
			tmpDir.mkdirs();
		}
		return initIDCardScan(app, classifierId, appKey);
	}

	public void releaseRecognizer() {
		ICCardRecognizer.release();
		ScannerEngine.releaseEngine();
		mCheckAvaiable = false;
	}
}
