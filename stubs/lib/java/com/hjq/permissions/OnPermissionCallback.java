// A small stand-in for the outside XXPermissions library (com.hjq.permissions), written from the
// app's callers.
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {
    /** Called with the granted permissions; all is true when every asked one was granted. */
    void onGranted(List<String> permissions, boolean all);

    /** Called with the denied permissions; never is true when Android will not ask again. */
    void onDenied(List<String> permissions, boolean never);
}
