package io.github.alrerel.igniter.tile;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import io.github.alrerel.igniter.ProxyService;

public class ProxyHelper {
    /** Starts the proxy service, as a foreground service on API 26+. */
    public static void startProxyService(Context context) {
        Intent intent = new Intent(context, ProxyService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /** Asks the running proxy service to stop; it reports state 3 and stops itself. */
    public static void stopProxyService(Context context) {
        context.startService(new Intent(context, ProxyService.class).setAction(ProxyService.ACTION_STOP));
    }
}
