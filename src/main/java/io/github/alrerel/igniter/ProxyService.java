/*
 * Runs the VPN as a foreground service in which both start() and stop() call release() before
 * anything else, so a restart or stop never leaves an engine run or TUN descriptor from the
 * previous run. Both paths end in setState(), which stores the state that binder clients read
 * through getState() and broadcasts it to every registered callback. The single TunEngine instance
 * lives as long as the service and is stopped, not replaced, between runs.
 */
package io.github.alrerel.igniter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import io.github.alrerel.igniter.common.utils.PreferenceUtils;
import io.github.alrerel.igniter.proxy.aidl.ITrojanService;
import io.github.alrerel.igniter.proxy.aidl.ITrojanServiceCallback;

import java.io.IOException;
import java.net.InetAddress;

import tunengine.TunEngine;

/**
 * The proxy VPN service. A start (ProxyHelper.startProxyService) establishes the TUN device,
 * starts the VPN engine on it with the written trojan config (plus the clash rule config when
 * "enable_clash" is on) and reports state 1; ACTION_STOP stops the engine, closes the TUN and
 * reports 3, as does any failure, with its reason. Clients bind with ACTION_BIND for the
 * ITrojanService binder. The state is -1 until the first start.
 */
public class ProxyService extends VpnService {
    public static final String ACTION_BIND = "io.github.alrerel.igniter.action.BIND_PROXY";
    public static final String ACTION_STOP = "io.github.alrerel.igniter.action.STOP_PROXY";
    private static final int STATE_STARTED = 1;
    private static final int STATE_STOPPED = 3;
    private static final String TAG = "ProxyService";
    private static final String CHANNEL_ID = "proxy_service";
    private static final int NOTIFICATION_ID = 1;
    private static final Uri PREFERENCES_URI = Uri.parse("content://elephantspeed.com/preferences");
    // The TUN interface's own address, in a private /30 of its own.
    private static final byte[] TUN_ADDRESS = {(byte) 172, 19, 0, 1};
    private static final int TUN_PREFIX_LENGTH = 30;
    private static final int TUN_MTU = 1500;

    /**
     * Clients registered through the binder; RemoteCallbackList drops entries whose processes die,
     * and kill() in onDestroy clears the rest.
     */
    private final RemoteCallbackList<ITrojanServiceCallback> callbacks = new RemoteCallbackList<>();
    private final TunEngine engine = new TunEngine();
    /**
     * Volatile because binder threads read it in getState() while setState() writes it from the
     * service's own thread.
     */
    private volatile int state = -1;
    /**
     * The open TUN descriptor while running, null otherwise; release() closes it and sets it back
     * to null.
     */
    private ParcelFileDescriptor tun;

    private final ITrojanService.Stub binder = new ITrojanService.Stub() {
        @Override
        public int getState() {
            return state;
        }

        @Override
        public void registerCallback(ITrojanServiceCallback cb) {
            callbacks.register(cb);
        }

        @Override
        public void unregisterCallback(ITrojanServiceCallback cb) {
            callbacks.unregister(cb);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Only an intent carrying ACTION_BIND gets the app's own binder; every other bind falls
        // through to VpnService.
        if (intent != null && ACTION_BIND.equals(intent.getAction())) {
            return binder;
        }
        // VpnService.SERVICE_INTERFACE: the system's own binding.
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only a stop request ends the run; any other intent, including null, starts the proxy or
        // restarts it on the current config.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stop("已断开");
        } else {
            start();
        }
        // If the process is killed, the system does not recreate the service, so the VPN stays
        // down until it is started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // No state is broadcast here; the engine and TUN are released before the callback list is
        // killed.
        release();
        callbacks.kill();
        super.onDestroy();
    }

    private void start() {
        // Foreground comes first so the service may keep running while the TUN is set up; on
        // Android O and later this also creates the notification channel.
        startForeground(NOTIFICATION_ID, buildNotification());
        // A start while running starts again on the config just written.
        release();
        // Read through the content provider; a key that was never stored gives true, so rule mode
        // is the default.
        boolean enableClash = PreferenceUtils.getBooleanPreference(getContentResolver(), PREFERENCES_URI,
                "enable_clash", true);
        // Stays null in global mode, and that null is what engine.start receives as the clash
        // config.
        String clashConfigPath = null;
        if (enableClash) {
            clashConfigPath = Globals.getClashConfigPath();
            ClashHelper.ShowConfig(clashConfigPath);
        }
        try {
            // Everything is routed into the TUN; in rule mode the engine splits it by the clash config.
            tun = new Builder()
                    .setSession(getSessionName())
                    .setMtu(TUN_MTU)
                    .addAddress(InetAddress.getByAddress(TUN_ADDRESS), TUN_PREFIX_LENGTH)
                    .addRoute(InetAddress.getByAddress(new byte[4]), 0)
                    .establish();
            // establish() returns null when the app has no VPN permission, so the run ends as a
            // stop with that reason.
            if (tun == null) {
                stop("VPN interface not established (no VPN permission)");
                return;
            }
            // The engine gets the raw descriptor number, while this service keeps the
            // ParcelFileDescriptor and stays its owner until release() closes it.
            engine.start(tun.getFd(), Globals.getTrojanConfigPath(), clashConfigPath);
        } catch (IOException | RuntimeException e) {
            // Any failure while building the TUN or starting the engine becomes state 3, using the
            // exception's message or, when that is null, its toString().
            stop(e.getMessage() != null ? e.getMessage() : e.toString());
            return;
        }
        // Only reached when both establish() and engine.start succeed; the message names rule or
        // global mode.
        setState(STATE_STARTED, enableClash ? "已连接(规则模式)" : "已连接(全局模式)");
    }

    /**
     * Release happens before the broadcast, so clients told the proxy stopped never see a live
     * TUN; then the notification is removed and the service ends itself.
     */
    private void stop(String msg) {
        release();
        setState(STATE_STOPPED, msg);
        stopForeground(true);
        stopSelf();
    }

    private void release() {
        // Called even when nothing runs, as on the first start; the TUN is closed only if it is
        // open and then nulled, so a second release skips it.
        engine.stop();
        if (tun != null) {
            try {
                tun.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            tun = null;
        }
    }

    private void setState(int newState, String msg) {
        state = newState;
        LogHelper.v(TAG, newState + " " + msg);
        // RemoteCallbackList allows only one broadcast at a time, so concurrent setState calls are
        // serialized on the list.
        synchronized (callbacks) {
            int count = callbacks.beginBroadcast();
            for (int i = 0; i < count; i++) {
                try {
                    callbacks.getBroadcastItem(i).onStateChanged(newState, msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            callbacks.finishBroadcast();
        }
    }

    private String getSessionName() {
        // The app's label, used as the VPN session name and as the notification's title and
        // channel name.
        return getApplicationInfo().loadLabel(getPackageManager()).toString();
    }

    private Notification buildNotification() {
        Notification.Builder builder;
        // Notification channels exist only from Android O; older versions use the builder without
        // a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getSessionName(),
                    NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        // Ongoing, so the user cannot swipe the notification away while the VPN runs.
        return builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(getSessionName())
                .setContentText("VPN 运行中")
                .setOngoing(true)
                .build();
    }
}
