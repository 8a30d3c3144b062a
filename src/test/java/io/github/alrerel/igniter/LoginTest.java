/*
 * Exercises the login screen reached from the me tab. openLogin gets there through the tab's login
 * row, and tapLogin taps login and waits for the toast each check produces. The first test walks
 * the checks in the order the screen applies them, agreement, email, password, credentials, before
 * a correct login stores the token and opens the main screen; the second checks the two text
 * dialogs fed by the cached config and the register link.
 */
package io.github.alrerel.igniter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import host.Host;
import io.github.alrerel.igniter.common.constants.Constants;
import io.github.alrerel.igniter.common.utils.JsonUtil;
import io.github.alrerel.igniter.common.utils.SPUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LoginTest extends AppTestBase {
    /** Opens login from the me tab's login row. */
    private LoginActivity openLogin() {
        Main2Activity main = startMain();
        TestViews.openTab(main, R.id.rb_myself);
        click(main, R.id.lin_btn_login);
        // The login row's click starts LoginActivity, and the test then works on that started
        // instance.
        return follow(LoginActivity.class);
    }

    private void tapLogin(LoginActivity login, String toast) {
        click(login, R.id.lin_btn_login);
        waitForToast(toast);
    }

    @Test
    public void checksThenWrongPasswordThenLoginStoresTheTokenAndOpensTheMainScreen() {
        LoginActivity login = openLogin();
        click(login, R.id.lin_btn_agree); // the box starts ticked
        tapLogin(login, "请先同意隐私政策");
        click(login, R.id.lin_btn_agree);
        tapLogin(login, "请输入邮箱");
        ((EditText) login.findViewById(R.id.edit_account)).setText(" demo@example.com ");
        tapLogin(login, "请输入密码");
        ((EditText) login.findViewById(R.id.edit_psw)).setText("654321");
        // The server refuses the wrong password, and the token stays empty.
        tapLogin(login, "账号或密码错误");
        assertEquals("", Constants.TOKEN);
        Host.waitFor(() -> false, 2100); // login taps are ignored for 2 s after a login
        ((EditText) login.findViewById(R.id.edit_psw)).setText("123456");
        tapLogin(login, "登录成功");
        Intent next = nextStarted();
        assertEquals(Main2Activity.class.getName(), next.getComponent().getClassName());
        // The from extra tells the main screen it came from login, which MainScreenTest shows
        // selects the home tab.
        assertEquals("Login", next.getStringExtra("from"));
        assertTrue(login.isFinishing());
        assertNotEquals("", Constants.TOKEN);
        // The token is held both in memory and in preferences under ele_token, with the same
        // value.
        assertEquals(Constants.TOKEN, SPUtils.get(app, "ele_token", ""));
    }

    @Test
    public void privacyAndAgreementDialogsShowTheCachedConfigAndRegisterOpens() {
        LoginActivity login = openLogin();
        // The dialogs must show the config's yinsi and xieyi fields as stored.
        String config = JsonUtil.getJsonItem((String) SPUtils.get(app, "ele_config_info", ""), "data");
        click(login, R.id.txt_yinsi);
        assertDialog("隐私政策", JsonUtil.getJsonItem(config, "yinsi"));
        click(login, R.id.txt_xieyi);
        assertDialog("用户协议", JsonUtil.getJsonItem(config, "xieyi"));
        click(login, R.id.lin_btn_register);
        assertEquals(RegisterActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    private static void assertDialog(String title, String content) {
        // Checks the latest dialog; the body must be non-empty so an empty config cannot pass by
        // matching empty text, and confirm must close it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, ((TextView) dialog.findViewById(R.id.txt_dialog_title)).getText().toString());
        assertFalse(content.isEmpty());
        assertEquals(content, ((TextView) dialog.findViewById(R.id.txt_dialog_content)).getText().toString());
        dialog.findViewById(R.id.txt_btn_confirm).performClick();
        assertFalse(dialog.isShowing());
    }
}
