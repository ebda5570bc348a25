package com.alneria.Frgsys;

import android.content.Context;

import com.baidu.easymobile.license.AndroidLicenser;

/**
 * Gathers what a support desk needs when the OCR licence fails, in the way
 * CommonUtil.getPkgSigKeyLog does it for the card recognizer.
 */
public class LicenseChecker {

	public static String check(Context context, String apiKey, int algorithmId) {
		StringBuilder sb = new StringBuilder();
		String pkg = context.getPackageName();
		sb.append("Pkg:").append(pkg == null ? "" : pkg).append("\n");
		sb.append("ApiKey:").append(apiKey).append("\n");
		sb.append("Algorithm:").append(algorithmId).append("\n");
		sb.append("License:").append(AndroidLicenser.getInstance().authenticate(context, algorithmId)).append("\n");
		return sb.toString();
	}
}
