/*
 * Reports the device's ABIs straight from Build, and guesses root access by looking for an su file
 * at a fixed list of paths.
 */
package jp.valdefen.util;

import android.os.Build;

import java.io.File;

public class DeviceUtil {
    private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su",
            "/data/local/xbin/su", "/su/bin/su" };

    public static String[] getSupportedABIs() {
        return Build.SUPPORTED_ABIS;
    }

    /**
     * True when an su binary is in one of the usual places.
     */
    public static boolean isPhoneRooted() {
        // Stops at the first path that exists and returns false only when none of the listed paths
        // exists, so an su binary elsewhere is not seen.
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
