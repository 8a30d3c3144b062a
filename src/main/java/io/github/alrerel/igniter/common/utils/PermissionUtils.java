/*
 * Answers whether the app may both read and write external storage.
 */
package io.github.alrerel.igniter.common.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class PermissionUtils {
    /** True when both storage permissions are granted. */
    public static boolean hasReadWriteExtStoragePermission(Context context) {
        // False if either permission is denied, so having only read access still gives false.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
