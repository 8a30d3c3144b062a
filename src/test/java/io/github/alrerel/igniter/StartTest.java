package io.github.alrerel.igniter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.github.alrerel.igniter.common.constants.Constants;
import io.github.alrerel.igniter.common.utils.SPUtils;

import org.junit.Test;

import java.net.URI;

public class StartTest extends AppTestBase {
    @Test
    public void splashLooksUpTheDomainCachesPlansAndConfigAndOpensTheMainScreen() {
        startMain();
        assertEquals(URI.create(Constants.LOOKUP_URL).getAuthority(), SPUtils.get(app, "ele_api_url", ""));
        assertTrue(((String) SPUtils.get(app, "ele_config_info", "")).contains("\"about\""));
        waitUntil(() -> ((String) SPUtils.get(app, "ele_recharge", "")).contains("VIP"));
    }
}
