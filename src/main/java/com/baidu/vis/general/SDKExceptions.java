package com.baidu.vis.general;

/**
 * The checked exceptions of the OCR SDK: Predictor and Util throw them, IDCardOcrUtils catches
 * them.
 */
public class SDKExceptions {

    public static class MissingModleFileInAssetFolder extends Exception {
    }

    public static class IlleagleLicense extends Exception {
    }

    public static class NotInit extends Exception {
    }

    public static class NoSDCardPermission extends Exception {
    }

    public static class IlleagleCpuArch extends Exception {
    }

    /** The native library failed to load; the cause is the loader's error. */
    public static class loadGeneralLibraryError extends Exception {
        public loadGeneralLibraryError(Throwable cause) {
            super(cause);
        }
    }

    public static class loadLicenseLibraryError extends Exception {
        public loadLicenseLibraryError(Throwable cause) {
            super(cause);
        }
    }
}
