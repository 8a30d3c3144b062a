// The host's part under Robolectric (test scope), for the tests and the start command: VPN
// consent, running the proxy service's started intents (Robolectric records startService and
// startForegroundService but never calls onStartCommand), and a bounded wait on the main looper.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.IBinder;
import android.os.Looper;

import io.github.alrerel.igniter.ProxyService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

public class Host {
    private static final long STEP_MS = 10;
    private static int startId;

    /** The user has accepted the VPN prompt: VpnService.prepare returns null. */
    public static void grantVpnConsent() {
        ShadowVpnService.setPrepareResult(null);
    }

    /**
     * Calls onStartCommand on the running ProxyService for each start or stop intent sent to it
     * since the last call. Bind intents, which Robolectric records among the started ones, are
     * skipped. The running service is the one bound with -Drobolectric.bindRealServices=true
     * (TrojanConnection's): binding it again with the same intent gives the same binder, whose
     * outer instance is that service.
     */
    public static void deliverStartedServices(Application app) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            if (component == null || !ProxyService.class.getName().equals(component.getClassName())
                    || ProxyService.ACTION_BIND.equals(intent.getAction())
                    || VpnService.SERVICE_INTERFACE.equals(intent.getAction())) {
                continue;
            }
            runningProxyService(app).onStartCommand(intent, 0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Idles the main looper and sleeps in steps until cond holds or timeoutMs passes; the looper's
     * clock moves on by the time slept, so delayed posts run as they would on a device.
     */
    public static boolean waitFor(BooleanSupplier cond, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() >= deadline) {
                return false;
            }
            try {
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return cond.getAsBoolean();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        }
    }

    /** Starts the activity that the intent names, as the system would, and shows it. */
    public static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits for the next activity the app starts and launches it; null when none comes. */
    public static Activity follow(Application app, long timeoutMs) {
        if (!waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, timeoutMs)) {
            return null;
        }
        return launch(shadowOf(app).getNextStartedActivity());
    }

    private static ProxyService runningProxyService(Application app) {
        IBinder[] bound = new IBinder[1];
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = binder;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // No BIND_AUTO_CREATE: only a service that is already running answers.
        app.bindService(new Intent(app, ProxyService.class).setAction(ProxyService.ACTION_BIND), connection, 0);
        shadowOf(Looper.getMainLooper()).idle();
        app.unbindService(connection);
        if (bound[0] == null) {
            throw new IllegalStateException("ProxyService is not running: nothing bound it");
        }
        for (Field field : bound[0].getClass().getDeclaredFields()) {
            if (ProxyService.class.isAssignableFrom(field.getType())) {
                try {
                    field.setAccessible(true);
                    return (ProxyService) field.get(bound[0]);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("binder " + bound[0] + " has no ProxyService outer instance");
    }
}
