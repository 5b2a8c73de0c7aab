/*
 * True only in the MEDIA_MOUNTED state; a read-only mount, MEDIA_MOUNTED_READ_ONLY, returns false.
 */
package com.ixlerel.dev5820.app63058;

import android.os.Environment;

public final class StorageUtils {
    private StorageUtils() {
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
