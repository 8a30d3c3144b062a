// A small stand-in for the outside Toaster library (com.hjq.toast), written from the app's
// callers: init and the two show calls ToastUtil uses.
package com.hjq.toast;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** Shows Android toasts from any thread: off the main thread they are posted to it. */
public final class Toaster {
    private static Application application;

    private Toaster() {
    }

    public static void init(Application app) {
        application = app;
    }

    /** A short toast. */
    public static void show(CharSequence text) {
        show(text, Toast.LENGTH_SHORT);
    }

    /** A long toast. */
    public static void showLong(CharSequence text) {
        show(text, Toast.LENGTH_LONG);
    }

    private static void show(CharSequence text, int duration) {
        if (application == null) {
            throw new IllegalStateException("Toaster.init has not been called");
        }
        Runnable r = () -> Toast.makeText(application, text, duration).show();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
