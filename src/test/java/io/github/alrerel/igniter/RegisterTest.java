/*
 * Drives the register screen through its checks and a real registration with an invite code. An
 * inviter is first registered straight against the server so its invite code is known; then the
 * screen is filled step by step, each missing or mismatched field checked by the toast tapRegister
 * waits for. Success must log the new user in and raise the inviter's invite count to one, read
 * back from the server.
 */
package io.github.alrerel.igniter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;

import com.google.gson.JsonObject;

import host.Host;
import io.github.alrerel.igniter.common.constants.Constants;
import io.github.alrerel.igniter.common.utils.SPUtils;

import org.junit.Test;

import java.util.UUID;

public class RegisterTest extends AppTestBase {
    private static void type(RegisterActivity reg, int id, String text) {
        ((EditText) reg.findViewById(id)).setText(text);
    }

    private static void tapRegister(RegisterActivity reg, String toast) {
        click(reg, R.id.lin_btn_register);
        waitForToast(toast);
    }

    @Test
    public void checksShowHideThenRegistersWithAnInviteCodeLogsInAndCountsForTheInviter() throws Exception {
        startMain();
        JsonObject body = new JsonObject();
        body.addProperty("username", "inviter-" + UUID.randomUUID() + "@example.com");
        body.addProperty("password", "123456");
        body.addProperty("admin_id", "1");
        String inviter = call("register", body).getAsJsonObject("data").get("access_token").getAsString();
        // The inviter's code is read back with the inviter's own token.
        String code = get("myinvite", inviter).getAsJsonObject("data").get("code").getAsString();

        RegisterActivity reg = (RegisterActivity) Host.launch(new Intent(app, RegisterActivity.class));
        tapRegister(reg, "请输入邮箱");
        // A random address keeps each run's account new on the server.
        String name = "new-" + UUID.randomUUID() + "@example.com";
        type(reg, R.id.edit_account, name);
        tapRegister(reg, "请输入密码");
        type(reg, R.id.edit_psw, "123456");
        tapRegister(reg, "请确认密码");
        // The confirmation differs from the password by one digit, 12345 against 123456.
        type(reg, R.id.edit_psw2, "12345");
        tapRegister(reg, "两次输入不一致");
        // A field typed in and then cleared is empty again.
        int[] fields = {R.id.edit_account, R.id.edit_psw, R.id.edit_psw2};
        String[] empty = {"请输入邮箱", "请输入密码", "请确认密码"};
        // Each field is cleared in turn and restored after its check, so only one field is empty
        // per tap and the toast shows which check fires.
        for (int i = 0; i < fields.length; i++) {
            String typed = ((EditText) reg.findViewById(fields[i])).getText().toString();
            type(reg, fields[i], "");
            tapRegister(reg, empty[i]);
            type(reg, fields[i], typed);
        }
        // Each pair is a show/hide button and the password field it controls; two clicks must go
        // visible and then back to hidden.
        int[][] toggles = {{R.id.lin_btn_psw_show, R.id.edit_psw}, {R.id.lin_btn_psw2_show, R.id.edit_psw2}};
        for (int[] t : toggles) {
            EditText field = reg.findViewById(t[1]);
            click(reg, t[0]);
            assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, field.getInputType());
            click(reg, t[0]);
            assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, field.getInputType());
        }
        type(reg, R.id.edit_psw2, "123456");
        type(reg, R.id.edit_invite, code);
        // With matching passwords and the inviter's code, registration succeeds and logs in.
        tapRegister(reg, "注册成功,登录中..");

        Intent next = nextStarted();
        assertEquals(Main2Activity.class.getName(), next.getComponent().getClassName());
        // The from extra marks the main screen as opened by registration.
        assertEquals("Register", next.getStringExtra("from"));
        assertTrue(reg.isFinishing());
        assertEquals(Constants.TOKEN, SPUtils.get(app, "ele_token", ""));
        assertEquals(name, get("userinfo", Constants.TOKEN).getAsJsonObject("data").get("username").getAsString());
        // An invite count of 1 shows the code was sent with the registration and credited to the
        // inviter.
        assertEquals(1, get("myinvite", inviter).getAsJsonObject("data").get("invite_num").getAsInt());
    }
}
