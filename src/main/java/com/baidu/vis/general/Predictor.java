/*
 * Wraps a native OCR library behind a license gate. A static block loads the license and
 * recognition libraries and keeps any load failure; init rethrows those failures and stores the
 * license result; initModel loads the model once that result is 0; the prediction and release
 * methods run only while both conditions hold. All state is static, so every instance from
 * getInstance shares one license status and one init flag. Call init, then initModel, then any
 * predict or idcardDetection calls, then modelRelease; if init fails or is skipped, every later
 * call throws IlleagleLicense.
 */
package com.baidu.vis.general;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.baidu.easymobile.license.AndroidLicenser;

public class Predictor {
    private static final String TAG = "Predictor-General";
    /**
     * Null after a successful load; otherwise holds the load failure, which init rethrows as a
     * checked exception.
     */
    public static SDKExceptions.loadLicenseLibraryError loadLicenseLibraryError;
    public static SDKExceptions.loadGeneralLibraryError loadGeneralLibraryError;

    static {

        // Each library loads in its own try, so a failure in the first does not stop the second.
        // Throwable is caught because a missing library raises an Error (UnsatisfiedLinkError),
        // not an Exception.
        try {
            System.loadLibrary("baidu_easymobile_license");
            loadLicenseLibraryError = null;
        } catch (Throwable e) {
            Log.e(TAG, "loadLibrary baidu_license error");
            loadLicenseLibraryError = new SDKExceptions.loadLicenseLibraryError(e);
        }

        try {
            System.loadLibrary("general_ocr_2_0_0");
            loadGeneralLibraryError = null;
        } catch (Throwable e) {
            Log.e(TAG, "loadLibrary general_ocr_2_0_0 error");
            loadGeneralLibraryError = new SDKExceptions.loadGeneralLibraryError(e);
        }

    }

    private static final boolean sCheckAuthority = true;
    /**
     * License result from init: -1 until init runs, 0 when the licenser both initialized and
     * authenticated, otherwise the licenser's nonzero code. Every guarded method requires 0.
     */
    private static int mAuthorityStatus = -1;


    public static native int GeneralModelInit(AssetManager mgr, String modelPath, int width);
    public static native int GeneralPredict(Object singlePicBuffer, String fileName);
    public static native int GeneralPredictWithOrientation(Object singlePicBuffer, String fileName);
    public static native int GeneralPredictWithOrientationPoints(Object singlePicBuffer, String fileName, int[] Points);
    public static native int Release();


    public static native IdcardModel IdcardDetection(int isFont);



    private static final String fastrcnn_model_path = "/fastrcnn_fg_bg_4dir_encrpyt.model";

    static private Predictor mInstance = null;

    /**
     * Set only by an initModel whose native init returned 0, and cleared by a successful
     * modelRelease.
     */
    private static boolean isInited = false;

    /**
     * Lazy singleton, synchronized so that concurrent first calls create one instance; the
     * instance has no fields of its own.
     */
    static public synchronized Predictor getInstance() {
        if (mInstance == null) {
            mInstance = new Predictor ();
        }
        return mInstance;
    }

    /**
     * The recognition-library error is checked before the license-library error, so when both
     * loads failed only the former is thrown. Returns the stored license status, 0 on success.
     */
    public static synchronized int init(Context mContext, String apikey) throws SDKExceptions.loadGeneralLibraryError, SDKExceptions.loadLicenseLibraryError {
        if (loadGeneralLibraryError != null) {
            throw loadGeneralLibraryError;
        }
        if (loadLicenseLibraryError != null) {
            throw loadLicenseLibraryError;
        }
        if (sCheckAuthority) {
            try {
                // authenticate runs only when the licenser init returned 0; a nonzero init code is
                // stored directly as the status.
                int ret = AndroidLicenser.getInstance().init(mContext, apikey, "idl_license_ocr_idcard_v2", 16);
                if (ret == 0){
                    mAuthorityStatus = AndroidLicenser.getInstance().authenticate(mContext, 16);
                }else {
                    mAuthorityStatus = ret;
                }
            } catch (Exception e) {
                // An exception from the licenser leaves mAuthorityStatus at its previous value, -1
                // on a first call, so initModel then refuses.
                e.printStackTrace();
            }
        }
        return mAuthorityStatus;
    }

    /**
     * Throws IlleagleLicense unless init left the status at 0. Returns the native init status;
     * only 0 sets isInited, so a failed load keeps prediction blocked.
     */
    public int initModel(Context mContext, String modelBundlePath, int seqlType) throws SDKExceptions.IlleagleLicense, SDKExceptions.MissingModleFileInAssetFolder
    {
        int status = 0;
        if (mAuthorityStatus != 0) {
            Log.d(TAG, "license error : " + mAuthorityStatus);
            throw new SDKExceptions.IlleagleLicense();
        }
        status = GeneralModelInit(mContext.getAssets(), modelBundlePath, 2);
        if(status == 0){
            isInited = true;
        }
        return status;
    }
    /**
     * Requires the same license and init state as prediction before calling the native Release.
     * A release that returns 0 marks the model as no longer inited.
     */
    public int modelRelease() throws SDKExceptions.IlleagleLicense, SDKExceptions.NotInit {

        if (mAuthorityStatus != 0) {
            Log.d(TAG, "license error : " + mAuthorityStatus);
            throw new SDKExceptions.IlleagleLicense();
        }
        if (!isInited) {
            Log.d(TAG, "model not init");
            throw new SDKExceptions.NotInit();
        }

        int status = 0;
        status = Release();
        if (status == 0) {
            isInited = false;
        }
        return status;
    }

    /**
     * The guards shared by every prediction method check the license first, so with a bad license
     * NotInit is never thrown, even without a loaded model. This variant passes the image object
     * with an empty file name.
     */
    public int predict(Object bmp1)  throws SDKExceptions.IlleagleLicense, SDKExceptions.NotInit
    {
        if (mAuthorityStatus != 0) {
            Log.d(TAG, "license error : " + mAuthorityStatus);
            throw new SDKExceptions.IlleagleLicense();
        }
        if (!isInited) {
            Log.d(TAG, "model not init");
            throw new SDKExceptions.NotInit();
        }

        return GeneralPredict(bmp1,"");
    }


    /**
     * Same guards; the orientation-aware native call gets the image object and an empty name.
     */
    public int predictOrientation(Object bmp1)  throws SDKExceptions.IlleagleLicense, SDKExceptions.NotInit
    {
        if (mAuthorityStatus != 0) {
            Log.d(TAG, "license error : " + mAuthorityStatus);
            throw new SDKExceptions.IlleagleLicense();
        }
        if (!isInited) {
            Log.d(TAG, "model not init");
            throw new SDKExceptions.NotInit();
        }

        return GeneralPredictWithOrientation(bmp1,"");
    }

    /**
     * Same guards; the caller's array goes to the native call as given, with no length or null
     * check here.
     */
    public int predictOrientationPoints(Object bmp1, int[] array)  throws SDKExceptions.IlleagleLicense, SDKExceptions.NotInit
    {
        if (mAuthorityStatus != 0) {
            Log.d(TAG, "license error : " + mAuthorityStatus);
            throw new SDKExceptions.IlleagleLicense();
        }
        if (!isInited) {
            Log.d(TAG, "model not init");
            throw new SDKExceptions.NotInit();
        }

        return GeneralPredictWithOrientationPoints(bmp1,"", array);
    }


    /**
     * File-based counterpart of predict(Object): passes a null image object and the caller's file
     * name.
     */
    public int predict(String fileName)  throws SDKExceptions.IlleagleLicense, SDKExceptions.NotInit
    {
        if (mAuthorityStatus != 0) {
            Log.d(TAG, "license error : " + mAuthorityStatus);
            throw new SDKExceptions.IlleagleLicense();
        }
        if (!isInited) {
            Log.d(TAG, "model not init");
            throw new SDKExceptions.NotInit();
        }

        return GeneralPredict(null,fileName);
    }

    public int predictOrientation(String fileName)  throws SDKExceptions.IlleagleLicense, SDKExceptions.NotInit
    {
        if (mAuthorityStatus != 0) {
            Log.d(TAG, "license error : " + mAuthorityStatus);
            throw new SDKExceptions.IlleagleLicense();
        }
        if (!isInited) {
            Log.d(TAG, "model not init");
            throw new SDKExceptions.NotInit();
        }

        return GeneralPredictWithOrientation(null,fileName);
    }

    /**
     * File-based points variant: null image object, the file name and the caller's array.
     */
    public int predictOrientationPoints(String fileName, int[] array)  throws SDKExceptions.IlleagleLicense, SDKExceptions.NotInit
    {
        if (mAuthorityStatus != 0) {
            Log.d(TAG, "license error : " + mAuthorityStatus);
            throw new SDKExceptions.IlleagleLicense();
        }
        if (!isInited) {
            Log.d(TAG, "model not init");
            throw new SDKExceptions.NotInit();
        }

        return GeneralPredictWithOrientationPoints(null,fileName, array);
    }

    /**
     * Same guards as prediction, then returns the model object that the native detection produces
     * for the given isFont value.
     */
    public IdcardModel idcardDetection(int isFont) throws SDKExceptions.IlleagleLicense, SDKExceptions.NotInit {
        if (mAuthorityStatus != 0) {
            Log.d(TAG, "license error : " + mAuthorityStatus);
            throw new SDKExceptions.IlleagleLicense();
        }
        if (!isInited) {
            Log.d(TAG, "model not init");
            throw new SDKExceptions.NotInit();
        }
        return IdcardDetection(isFont);
    }

}
