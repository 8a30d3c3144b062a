package io.github.alrerel.igniter;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import apiserver.ApiServer;
import host.Host;
import io.github.alrerel.igniter.common.constants.Constants;
import io.github.alrerel.igniter.common.utils.SPUtils;
import io.github.alrerel.igniter.fragment.IndexFragment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The host's setup shared by the tests: the API stand-in, a fresh app state, waits and launches. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    /** What ended a thread other than the test's own: on a device, a crash of the app. */
    protected static final List<Throwable> CRASHES = new CopyOnWriteArrayList<>();

    @Before
    public void setUpHost() {
        ApiServer.ensureStarted();
        app = RuntimeEnvironment.getApplication();
        // Robolectric keeps static fields from test to test; a fresh app starts with these.
        Constants.TOKEN = "";
        Constants.NODEID = 0;
        Constants.NODEMODEL = 1;
        IndexFragment.NODE_AREA = "";
        IndexFragment.NODE_ICON = "";
        IndexFragment.NODE_PING = "";
        IndexFragment.FROM_NODE_LIST = 0;
        Host.grantVpnConsent();
        CRASHES.clear();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> CRASHES.add(e));
    }

    protected static void waitUntil(BooleanSupplier cond) {
        assertTrue("timed out", Host.waitFor(cond, 15000));
    }

    /** Launches the app from its launcher and follows the splash screen to the main screen. */
    protected Main2Activity startMain() {
        Host.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Activity main = Host.follow(app, 30000);
        assertTrue(String.valueOf(main), main instanceof Main2Activity);
        Host.waitFor(() -> false, 300);
        return (Main2Activity) main;
    }

    /** Waits for the next activity the app starts, checks its class and launches it. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Class<T> expected) {
        Activity next = Host.follow(app, 15000);
        assertNotNull("no activity started", next);
        assertTrue(next.getClass().getSimpleName(), expected.isInstance(next));
        return (T) next;
    }

    /** The next started activity's intent, without launching it. */
    protected Intent nextStarted() {
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    protected static void waitForToast(String text) {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        assertTrue(view.performClick());
        Host.waitFor(() -> false, 50);
    }

    /** Logs in through the API as the app would after its login screen, storing the token. */
    protected String logIn(String username) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("username", username);
        body.addProperty("password", "123456");
        String token = call("login", body).getAsJsonObject("data").get("access_token").getAsString();
        Constants.TOKEN = token;
        SPUtils.put(app, "ele_token", token);
        return token;
    }

    /** Registers a new user with a fresh name and logs in as that user. */
    protected String logInNewUser() throws Exception {
        String name = "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        JsonObject body = new JsonObject();
        body.addProperty("username", name);
        body.addProperty("password", "123456");
        body.addProperty("admin_id", "1");
        body.addProperty("invite_id", "");
        call("register", body);
        logIn(name);
        return name;
    }

    /** A direct POST to the API stand-in with the current token, outside the app. */
    protected static JsonObject call(String path, JsonObject body) throws Exception {
        return api(path, Constants.TOKEN, RequestBody.create(MediaType.parse("application/json"), body.toString()));
    }

    /** A direct GET to the API stand-in with the given token, outside the app. */
    protected static JsonObject get(String path, String token) throws Exception {
        return api(path, token, null);
    }

    private static JsonObject api(String path, String token, RequestBody body) throws Exception {
        OkHttpClient client = new OkHttpClient();
        String lookup = client.newCall(new Request.Builder().url(Constants.LOOKUP_URL).build()).execute().body().string();
        String domain = JsonParser.parseString(lookup).getAsJsonObject().get("domain").getAsString();
        Request.Builder request = new Request.Builder().url("https://" + domain + "/index/" + path).header("token", token);
        if (body != null) {
            request.post(body);
        }
        return JsonParser.parseString(client.newCall(request.build()).execute().body().string()).getAsJsonObject();
    }
}
