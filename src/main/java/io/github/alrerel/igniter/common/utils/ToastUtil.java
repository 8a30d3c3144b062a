package io.github.alrerel.igniter.common.utils;

import com.hjq.toast.Toaster;

/**
 * Toasts through Toaster, which shows them on the main thread, so these may be called from
 * OkHttp's threads. Android toasts come in two lengths only: short (about 2 s) and long (3.5 s).
 */
public class ToastUtil {
    public static void show(String msg) {
        Toaster.show(msg);
    }

    /** longDuration true shows the long toast, false the short one. */
    public static void show(String msg, boolean longDuration) {
        if (longDuration) {
            Toaster.showLong(msg);
        } else {
            Toaster.show(msg);
        }
    }

    /** The message shown when a request fails. */
    public static void showErr() {
        Toaster.show("网络连接失败,请稍后重试");
    }

    /** Shows msg for about ms: the long toast above 2000 ms, otherwise the short one. */
    public static void toast(String msg, int ms) {
        show(msg, ms > 2000);
    }
}
