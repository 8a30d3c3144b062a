/*
 * Drives home's connect button end to end. Each test logs in, starts the main screen, waits for
 * the first node's country to show, then taps start/stop through toggle, which delivers
 * started-service intents to the proxy service until the button's label changes. Results are read
 * back from what the service leaves behind: the JSON config file it writes, parsed by
 * writtenConfig, and the messages it logs under the ProxyService tag, collected in order by
 * states. The mode and node-list tests change stored settings or the chosen node before connecting
 * and check that the config and the logged states follow.
 */
package io.github.alrerel.igniter;

import static io.github.alrerel.igniter.TestViews.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import apiserver.ApiServer;
import host.Host;
import io.github.alrerel.igniter.common.constants.Constants;
import io.github.alrerel.igniter.common.utils.PreferenceUtils;
import io.github.alrerel.igniter.common.utils.SPUtils;
import io.github.alrerel.igniter.fragment.IndexFragment;
import io.github.alrerel.igniter.tile.ProxyHelper;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

/** Home's connect button, the mode window and the node list, through the real proxy service. */
public class ConnectTest extends AppTestBase {
    @Test
    public void connectWritesTheConfigAndStartsTheServiceThenDisconnectStopsIt() throws Exception {
        logIn("demo@example.com");
        View home = homeWithNode();
        // homeWithNode waits only for the country; the node id 1 and its 45ms speed confirm that
        // the first listed node is the one selected.
        assertEquals(1, Constants.NODEID);
        assertEquals("45ms", text(home, R.id.txt_speed));
        // The label turns to "断开" only after the service has reported a connected state, so
        // reaching it means the connect finished.
        toggle(home, "断开");
        JsonObject config = writtenConfig();
        // The written config carries the chosen node's address, port and password; the password is
        // the first element of a JSON array, not a plain string.
        assertEquals("localhost", config.get("remote_addr").getAsString());
        assertEquals(8443, config.get("remote_port").getAsInt());
        assertEquals("demo-node-pass", config.getAsJsonArray("password").get(0).getAsString());
        // Exactly one state is logged so far: code 1 with the rule-mode label, since no connect
        // mode was stored before this tap.
        assertEquals(List.of("1 已连接(规则模式)"), states());
        // Rule mode produces ClashConfig log entries; the global-mode test below expects that tag
        // to stay empty.
        assertFalse(ShadowLog.getLogsForTag("ClashConfig").isEmpty());
        // As after the app's process restarted while connected: the last connect reply is gone.
        IndexFragment.SNI = IndexFragment.PSW = IndexFragment.ADDR = "";
        // Disconnecting must still work with those fields blank, and it appends code 3 after the
        // earlier connect state.
        toggle(home, "连接");
        assertEquals(List.of("1 已连接(规则模式)", "3 已断开"), states());
    }

    @Test
    public void modeWindowStoresBothModesAndTheServiceRoutesEverything() throws Exception {
        logIn("demo@example.com");
        View home = homeWithNode();
        // The popup is clicked in this order: second connect mode, second route mode, then
        // confirm, which stores both choices and closes it.
        assertTrue(home.findViewById(R.id.lin_btn_connect_model).performClick());
        PopupWindow pop = shadowOf(app).getLatestPopupWindow();
        for (int id : new int[]{R.id.txt_btn_connect_model2, R.id.txt_btn_route_model2, R.id.txt_btn_confirm}) {
            assertTrue(pop.getContentView().findViewById(id).performClick());
        }
        assertFalse(pop.isShowing());
        // The connect mode is kept in shared preferences as 2, and the route choice turns off the
        // enable_clash preference read through the content provider, whose default here is true.
        assertEquals(2, SPUtils.get(app, "ele_connect_model", 1));
        assertFalse(PreferenceUtils.getBooleanPreference(app.getContentResolver(),
                Uri.parse("content://elephantspeed.com/preferences"), "enable_clash", true));
        toggle(home, "断开");
        // With those settings the service reports global mode and writes nothing under
        // ClashConfig, the reverse of the default connect test.
        assertEquals(List.of("1 已连接(全局模式)"), states());
        assertTrue(ShadowLog.getLogsForTag("ClashConfig").isEmpty());
    }

    @Test
    public void choosingAnotherNodeWhileConnectedStopsAndStartsOnIt() throws Exception {
        logIn("demo@example.com");
        Main2Activity main = startMain();
        View home = homeWithNode(main);
        toggle(home, "断开");
        assertTrue(home.findViewById(R.id.con_btn_node_list).performClick());
        // The system's part: the node list covers the main screen, which stops and later resumes.
        ActivityController<?> mainController = ReflectionHelpers.getField(Shadow.extract(main), "controller");
        mainController.pause().stop();
        NodeListActivity list = follow(NodeListActivity.class);
        RecyclerView vip = list.findViewById(R.id.recycler_vip);
        // List rows appear only after the node-list reply is bound, so the VIP child count is
        // waited for before any row is read.
        waitUntil(() -> vip.getChildCount() == 3);
        assertEquals(2, ((RecyclerView) list.findViewById(R.id.recycler_svp)).getAdapter().getItemCount());
        // Row 0, the node in use, has the stroked background and row 1 the plain one, so the
        // stroke marks the current node.
        assertEquals(R.drawable.bg_cirall_rad8_blue_09375f_stroke, background(vip.getChildAt(0)));
        assertEquals(R.drawable.bg_cirall_rad8_blue_09375f, background(vip.getChildAt(1)));
        // Tapping the second VIP row chooses that node and finishes the list screen.
        assertTrue(vip.getChildAt(1).performClick());
        assertTrue(list.isFinishing());
        // Main is restarted and resumed as the system would after the list closes; the loop below
        // then delivers service intents until three states exist.
        mainController.restart().resume();
        waitUntil(() -> {
            Host.deliverStartedServices(app);
            return states().size() == 3;
        });
        // The stop and the new start follow the first connect, all with code 1 or 3 as in the
        // first test.
        assertEquals(List.of("1 已连接(规则模式)", "3 已断开", "1 已连接(规则模式)"), states());
        // The second node differs from the first by its port, 8444 against 8443, and by its
        // country.
        assertEquals(8444, writtenConfig().get("remote_port").getAsInt());
        assertEquals("新加坡-新加坡", text(home, R.id.txt_country));
        // The button label is waited for apart from the states, which can be logged before the
        // label is updated.
        waitUntil(() -> "断开".equals(text(home, R.id.txt_start_stop)));
    }

    @Test
    public void connectOpensLoginWithoutOrWithABadTokenAndWorksOnceLoggedInAndAStopReportsAnEngineRefusal() throws Exception {
        View home = homeWithNode();
        // Without a login, tapping connect starts LoginActivity instead of the service.
        assertTrue(home.findViewById(R.id.lin_btn_start_stop).performClick());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // A config without a password reaches the service: the engine refuses it.
        Files.write(Paths.get(Globals.getTrojanConfigPath()),
                "{\"remote_addr\":\"localhost\",\"remote_port\":443,\"password\":[\"\"]}".getBytes(StandardCharsets.UTF_8));
        // Starting the service directly skips the button; delivering its intent makes it read the
        // file just written.
        ProxyHelper.startProxyService(app);
        Host.deliverStartedServices(app);
        waitUntil(() -> !states().isEmpty());
        // The refusal is logged with code 3, the same code as a disconnect, followed by the
        // engine's reason.
        assertEquals(List.of("3 trojan config lacks a password"), states());
        Host.waitFor(() -> false, 1100); // past the button's re-enable after that state
        // A token the server will not accept: the tap reaches the server, which answers with the
        // expired-login toast and login opens again.
        Constants.TOKEN = "bogus";
        assertTrue(home.findViewById(R.id.lin_btn_start_stop).performClick());
        waitForToast("登录过期,请重新登录");
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        logIn("demo@example.com");
        toggle(home, "断开");
    }

    @Test
    public void anEmptyNodeListLeavesNoNodeAndConnectIsRefused() throws Exception {
        logIn("demo@example.com");
        // The node-list reply is replaced by one whose VIP and SVP lists are both empty, so no
        // node can be selected.
        ApiServer.answer("/index/vipnodelist", 0, "{\"code\":200,\"msg\":\"ok\",\"data\":{\"vip_list\":[],\"svp_list\":[]}}");
        View home = TestViews.home(startMain());
        assertTrue(home.findViewById(R.id.lin_btn_start_stop).performClick());
        // With no node, connect shows the config error toast and the country text stays empty.
        waitForToast("配置出错");
        assertEquals("", text(home, R.id.txt_country));
    }

    private View homeWithNode() {
        return homeWithNode(startMain());
    }

    private View homeWithNode(Main2Activity main) {
        View root = TestViews.home(main);
        // Waiting for the first node's country ensures the node-list reply has been applied before
        // any test taps connect.
        waitUntil(() -> "日本-东京".equals(text(root, R.id.txt_country)));
        return root;
    }

    /** Taps the start/stop button once it takes taps again, running the service's intents until it reads label. */
    private void toggle(View home, String label) {
        // The pause comes first because the button ignores taps for a while after each state;
        // without it the click could do nothing and the wait would time out.
        Host.waitFor(() -> false, 1100);
        assertTrue(home.findViewById(R.id.lin_btn_start_stop).performClick());
        waitUntil(() -> {
            // Started-service intents are delivered on each poll, since the service handles them
            // only when they are delivered.
            Host.deliverStartedServices(app);
            return label.equals(text(home, R.id.txt_start_stop));
        });
    }

    private static List<String> states() {
        // Each ProxyService log message is one reported state, in logging order, and the list
        // grows across a test, so later checks include earlier states.
        return ShadowLog.getLogsForTag("ProxyService").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private static JsonObject writtenConfig() throws Exception {
        // Reads the config file as UTF-8 and parses it as a single JSON object.
        return JsonParser.parseString(new String(Files.readAllBytes(Paths.get(Globals.getTrojanConfigPath())),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static int background(View v) {
        // Returns the drawable resource id the view's background was created from, as recorded by
        // Robolectric's shadow.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

}
