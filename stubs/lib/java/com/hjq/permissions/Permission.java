// A small stand-in for the outside XXPermissions library (com.hjq.permissions), written from the
// app's callers: the permission group they name.
package com.hjq.permissions;

import android.Manifest;

public final class Permission {
    private Permission() {
    }

    public static final class Group {
        private Group() {
        }

        public static final String[] STORAGE = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }
}
