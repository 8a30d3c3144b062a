/*
 * Checks the splash screen. A normal start caches the API host from the lookup, the config and the
 * plans. A failed lookup shows a toast and is retried, and a non-JSON config still reaches the
 * main screen with nothing cached.
 */
package io.github.alrerel.igniter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import apiserver.ApiServer;
import host.Host;
import io.github.alrerel.igniter.common.constants.Constants;
import io.github.alrerel.igniter.common.utils.SPUtils;

import org.junit.Test;

import java.net.URI;

public class StartTest extends AppTestBase {
    @Test
    public void splashLooksUpTheDomainCachesPlansAndConfigAndOpensTheMainScreen() {
        startMain();
        // ApiServer answers the lookup with its own host and port, so the cached value equals the
        // lookup URL's authority.
        assertEquals(URI.create(Constants.LOOKUP_URL).getAuthority(), SPUtils.get(app, "ele_api_url", ""));
        assertTrue(((String) SPUtils.get(app, "ele_config_info", "")).contains("\"about\""));
        waitUntil(() -> ((String) SPUtils.get(app, "ele_recharge", "")).contains("VIP"));
    }

    @Test
    public void splashTriesAFailedLookupAgainAndOpensTheMainScreenOnAConfigThatIsNoJson() {
        // An empty body makes ApiServer close /domain requests without a reply until answer is
        // called again with null.
        ApiServer.answer("/domain", 0, "");
        ApiServer.answer("/index/sysconfig", 0, "<html>502 Bad Gateway</html>");
        Host.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        waitForToast("网络连接失败,请稍后重试");
        ApiServer.answer("/domain", 0, null);
        assertTrue(Host.follow(app, 15000) instanceof Main2Activity);
        assertEquals("", SPUtils.get(app, "ele_config_info", ""));
    }
}
