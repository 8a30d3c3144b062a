/*
 * Checks the me tab in both login states. Logged out, it shows login prompts, hides the record and
 * quit rows, and offers an update linking to the config's web page. Logged in, it shows the invite
 * code and name from the user info home cached, opens each of its screens, and logging out clears
 * the token both locally and on the server.
 */
package io.github.alrerel.igniter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import io.github.alrerel.igniter.common.constants.Constants;
import io.github.alrerel.igniter.common.utils.JsonUtil;
import io.github.alrerel.igniter.common.utils.SPUtils;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MeTest extends AppTestBase {
    private static String text(Activity activity, int id) {
        // Reads a text view straight from the activity, so ids inside the tab's fragment are found
        // through the activity's view tree.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void assertOpens(Main2Activity main, int id, Class<?> screen) {
        // Clicks the row and checks that the next started activity is the expected screen.
        click(main, id);
        assertEquals(screen.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void loggedOutShowsLoginLabelsAndTheUpdateOpensTheWebsite() {
        Main2Activity main = startMain();
        TestViews.openTab(main, R.id.rb_myself);
        assertEquals("请登录", text(main, R.id.txt_user_id));
        assertEquals("点击登录/注册", text(main, R.id.txt_email));
        // Record and quit rows are gone, not just invisible, while logged out.
        assertEquals(View.GONE, main.findViewById(R.id.lin_btn_record).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.lin_btn_quit).getVisibility());
        // The cached config's version 110 is above the app's 109.
        assertEquals("有新版本,立即更新", text(main, R.id.txt_update));
        click(main, R.id.lin_btn_update);
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String config = JsonUtil.getJsonItem((String) SPUtils.get(app, "ele_config_info", ""), "data");
        // The update opens the config's web_url in a browser view intent.
        assertEquals(JsonUtil.getJsonItem(config, "web_url"), browser.getDataString());
        assertOpens(main, R.id.lin_btn_login, LoginActivity.class);
    }

    @Test
    public void loggedInShowsTheCachedUserOpensItsScreensAndLogsOut() throws Exception {
        String name = logInNewUser();
        String token = Constants.TOKEN;
        Main2Activity main = startMain();
        // Home caches the user info that the me tab shows.
        waitUntil(() -> !"".equals(SPUtils.get(app, "ele_user_info", "")));
        TestViews.openTab(main, R.id.rb_myself);
        // The expected values come from a direct userinfo request with the same token, not from
        // the app's cache.
        JsonObject user = get("userinfo", token).getAsJsonObject("data");
        // The user_id field is shown as the invite code.
        assertEquals("邀请码:" + user.get("user_id").getAsString(), text(main, R.id.txt_user_id));
        assertEquals(name, text(main, R.id.txt_email));
        assertOpens(main, R.id.lin_btn_record, PurchaseHistoryActivity.class);
        assertOpens(main, R.id.lin_btn_share, InviteActivity.class);
        assertOpens(main, R.id.lin_btn_ask, QuestionActivity.class);
        assertOpens(main, R.id.lin_btn_about, AboutUsActivity.class);

        click(main, R.id.lin_btn_quit);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Logout asks for confirmation before doing anything.
        assertEquals("确认退出登录", ((TextView) dialog.findViewById(R.id.txt_content)).getText().toString());
        dialog.findViewById(R.id.txt_btn_confirm).performClick();
        // Waiting on the label change ensures the logout has been handled before its state is
        // checked.
        waitUntil(() -> "请登录".equals(text(main, R.id.txt_user_id)));
        assertFalse(dialog.isShowing());
        assertEquals("", Constants.TOKEN);
        // The token is cleared in memory and in preferences alike.
        assertEquals("", SPUtils.get(app, "ele_token", ""));
        assertEquals(View.GONE, main.findViewById(R.id.lin_btn_quit).getVisibility());
        // quit ended the token on the server.
        assertEquals(401, get("userinfo", token).get("code").getAsInt());
    }
}
