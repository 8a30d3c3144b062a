/*
 * connect() binds once and keeps the application context only when bindService succeeds.
 * onServiceConnected then registers serviceCallback with the service and, if asked, links to
 * binder death. State changes reach whichever Callback is current; each path reads the volatile
 * callback once into a local. disconnect() undoes these steps in reverse order.
 */
package io.github.alrerel.igniter.connection;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import io.github.alrerel.igniter.ProxyService;
import io.github.alrerel.igniter.proxy.aidl.ITrojanService;
import io.github.alrerel.igniter.proxy.aidl.ITrojanServiceCallback;

/**
 * Binds the proxy service and passes its binder and state changes to a Callback. The binding is
 * made on the application context, so it does not hold the caller's activity.
 */
public class TrojanConnection implements ServiceConnection, IBinder.DeathRecipient {
    public interface Callback {
        void onServiceConnected(ITrojanService service);

        void onTestResult(String url, boolean success, long elapsed, String reason);

        void onServiceDisconnected();

        void onStateChanged(int state, String msg);

        void onBinderDied();
    }

    /**
     * When true, onServiceConnected links this object to the binder's death, so a dead service is
     * reported through onBinderDied.
     */
    private final boolean listenToDeath;
    private volatile Callback callback;
    private Context bindContext;
    private IBinder binder;
    private ITrojanService service;

    /**
     * The service calls this stub, possibly on a binder thread; reading callback into a local
     * keeps a concurrent disconnect() from nulling it between the check and the call.
     */
    private final ITrojanServiceCallback serviceCallback = new ITrojanServiceCallback.Stub() {
        @Override
        public void onStateChanged(int state, String msg) {
            Callback cb = callback;
            if (cb != null) {
                cb.onStateChanged(state, msg);
            }
        }
    };

    public TrojanConnection(boolean listenToDeath) {
        this.listenToDeath = listenToDeath;
    }

    public void connect(Context context, Callback callback) {
        // A second connect() while a binding exists is ignored, so the first Callback stays in
        // place.
        if (bindContext != null) {
            return;
        }
        this.callback = callback;
        Intent intent = new Intent(context, ProxyService.class).setAction(ProxyService.ACTION_BIND);
        Context appContext = context.getApplicationContext();
        // bindContext is set only on success, so disconnect() unbinds only a real binding and a
        // failed bind can be retried with connect().
        if (appContext.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
            bindContext = appContext;
        }
    }

    public void disconnect(Context context) {
        if (service != null) {
            try {
                service.unregisterCallback(serviceCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if (binder != null && listenToDeath) {
            binder.unlinkToDeath(this, 0);
        }
        if (bindContext != null) {
            try {
                bindContext.unbindService(this);
            } catch (IllegalArgumentException ignored) {
                // Not registered: the binding was already gone.
            }
            bindContext = null;
        }
        binder = null;
        service = null;
        // The callback is cleared before it is notified, so later service events are dropped.
        Callback cb = callback;
        callback = null;
        if (cb != null) {
            cb.onServiceDisconnected();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        Callback cb = callback;
        // Nothing is stored without a binder or a callback to report to.
        if (binder == null || cb == null) {
            return;
        }
        this.binder = binder;
        service = ITrojanService.Stub.asInterface(binder);
        try {
            if (listenToDeath) {
                binder.linkToDeath(this, 0);
            }
            // If linking or registering throws, the error is printed and the connection is still
            // reported, but no state changes follow.
            service.registerCallback(serviceCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        cb.onServiceConnected(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The service's process is gone; the binding stays and reconnects when it comes back.
        binder = null;
        service = null;
        Callback cb = callback;
        if (cb != null) {
            cb.onServiceDisconnected();
        }
    }

    @Override
    public void binderDied() {
        // Clears the dead handles but keeps the binding and the callback, unlike disconnect().
        binder = null;
        service = null;
        Callback cb = callback;
        if (cb != null) {
            cb.onBinderDied();
        }
    }
}
