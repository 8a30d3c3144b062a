/*
 * Checks two app rules. Starting the application copies a non-empty token saved under "ele_token"
 * into Constants.TOKEN, and an empty saved token leaves that field unchanged. JsonUtil.getJsonItem
 * gives a key's value as text and a nested object as compact JSON, and it gives "" for a missing
 * key, a non-JSON body or a top-level array.
 */
package io.github.alrerel.igniter;

import static org.junit.Assert.assertEquals;

import io.github.alrerel.igniter.common.constants.Constants;
import io.github.alrerel.igniter.common.utils.JsonUtil;
import io.github.alrerel.igniter.common.utils.SPUtils;

import org.junit.Test;

public class RulesTest extends AppTestBase {
    @Test
    public void appStartRestoresAStoredTokenAndAnEmptyOneLeavesTheCurrentToken() {
        SPUtils.put(app, "ele_token", "stored-token");
        new IgniterApplication().attachBaseContext(app.getBaseContext());
        assertEquals("stored-token", Constants.TOKEN);

        SPUtils.put(app, "ele_token", "");
        // This is set after the empty token is saved, so the second start has a known value that
        // it must keep.
        Constants.TOKEN = "current";
        new IgniterApplication().attachBaseContext(app.getBaseContext());
        assertEquals("current", Constants.TOKEN);
    }

    @Test
    public void jsonItemGivesValuesAsTextAndEmptyForMissingKeysAndNonJson() {
        String reply = "{\"code\":200,\"msg\":\"ok\",\"data\":{\"vip\":[1,2]}}";
        assertEquals("200", JsonUtil.getJsonItem(reply, "code"));
        assertEquals("ok", JsonUtil.getJsonItem(reply, "msg"));
        assertEquals("{\"vip\":[1,2]}", JsonUtil.getJsonItem(reply, "data"));
        assertEquals("", JsonUtil.getJsonItem(reply, "domain"));
        assertEquals("", JsonUtil.getJsonItem("<html>502 Bad Gateway</html>", "msg"));
        assertEquals("", JsonUtil.getJsonItem("[1,2]", "msg"));
    }
}
