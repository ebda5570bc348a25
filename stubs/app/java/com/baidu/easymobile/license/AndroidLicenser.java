package com.baidu.easymobile.license;

import android.content.Context;

/**
 * Stand-in for Baidu's licence library, which no registry serves. Its licence server can't be
 * reached from here, so every check is refused: init and authenticate never return 0.
 */
public class AndroidLicenser {
    /** The answer to every call: no licence could be obtained. */
    public static final int ERROR_NO_LICENSE = -1;

    private static AndroidLicenser sInstance = null;

    public static synchronized AndroidLicenser getInstance() {
        if (sInstance == null) {
            sInstance = new AndroidLicenser();
        }
        return sInstance;
    }

    public int init(Context context, String apiKey, String licenseName, int algorithmId) {
        return ERROR_NO_LICENSE;
    }

    public int authenticate(Context context, int algorithmId) {
        return ERROR_NO_LICENSE;
    }
}
