package io.github.alrerel.igniter.initializer;

import android.content.Context;

import io.github.alrerel.igniter.Globals;

public class InitializerHelper {
    /**
     * Runs from IgniterApplication.attachBaseContext, so the context already has its base and its
     * files dir. Runs again for every new application, which sets the paths afresh.
     */
    public static void runInit(Context context) {
        Globals.Init(context);
    }
}
