/*
 * Walks the invite tab from first load to an ended session in one test. The loaded code drives
 * everything checked after it: user name, poster code, QR text and shared link are all built from
 * it, the link using the API host stored in preferences. Later steps depend on order: copying
 * fills the clipboard, saving asks for permission before it works, signing succeeds once then is
 * refused for the day, and after the server ends the session both sign and a rebuilt view report
 * the expired login while the loaded data stays.
 */
package io.github.alrerel.igniter;

import static io.github.alrerel.igniter.TestViews.clipboard;
import static io.github.alrerel.igniter.TestViews.fragment;
import static io.github.alrerel.igniter.TestViews.qrText;
import static io.github.alrerel.igniter.TestViews.rows;
import static io.github.alrerel.igniter.TestViews.openTab;
import static io.github.alrerel.igniter.TestViews.tap;
import static io.github.alrerel.igniter.TestViews.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import host.Host;
import io.github.alrerel.igniter.common.dialog.SignDialog;
import io.github.alrerel.igniter.common.utils.SPUtils;
import io.github.alrerel.igniter.fragment.InviteFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

public class InviteTest extends AppTestBase {
    @Test
    public void inviteTabShowsTheCodeAndTipsCopiesSavesThePosterAndSignsOnceADay() throws Exception {
        Main2Activity main = startMain();
        // Logged in after the tab was made: it loads when it is shown.
        logInNewUser();
        openTab(main, R.id.rb_invite);
        View tab = fragment(main, InviteFragment.class).requireView();
        waitUntil(() -> !text(tab, R.id.txt_code).isEmpty());
        String code = text(tab, R.id.txt_code);
        String url = "https://" + SPUtils.get(app, "ele_api_url", "") + "/reg?code=" + code;
        assertEquals("用户" + code, text(tab, R.id.txt_user_name));
        assertEquals("邀请码:" + code, text(tab, R.id.txt_poster_code));
        // The QR image must carry the same link that the copy row puts on the clipboard.
        assertEquals(url, qrText(tab.findViewById(R.id.img_qrcode)));
        RecyclerView tips = tab.findViewById(R.id.recycler_tips);
        // Tips come from a reply of their own, so their rows are waited for before reading.
        waitUntil(() -> tips.getChildCount() == 3);
        assertEquals(List.of("好友通过你的邀请码注册，你们都能获得会员时长", "邀请人数越多，奖励越多", "保存海报或复制链接分享给好友"),
                rows(tips, R.id.txt_content));

        tap(tab, R.id.lin_btn_create_link);
        assertEquals(url, clipboard(app));
        assertEquals("已复制链接", ShadowToast.getTextOfLatestToast());
        // The copy button copies only the code, unlike the link row above it.
        tap(tab, R.id.txt_btn_copy);
        assertEquals(code, clipboard(app));
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());

        // Saving the poster asks for the storage permission first, and saves once it is granted.
        tap(tab, R.id.lin_btn_save);
        // Without the permission, the tap starts the system's permission request instead of
        // saving.
        Intent ask = nextStarted();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", ask.getAction());
        List<String> asked = Arrays.asList(ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        assertTrue(asked.toString(), asked.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // Granting both storage permissions on the shadow app lets the second tap save.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(tab, R.id.lin_btn_save);
        waitForToast("保存成功");

        tap(tab, R.id.lin_btn_sign);
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof SignDialog);
        Dialog signed = ShadowDialog.getLatestDialog();
        // The first sign of the day shows a dialog with the time and traffic granted.
        assertEquals("领取时长60分钟,流量100MB", text(signed.getWindow().getDecorView(), R.id.txt_content));
        Host.waitFor(() -> false, 2100); // taps on sign are ignored for 2 s
        tap(tab, R.id.lin_btn_sign);
        waitForToast("今日已签到");

        // Once the session has ended on the server, sign reports it and opens login.
        call("quit", new JsonObject());
        Host.waitFor(() -> false, 2100);
        tap(tab, R.id.lin_btn_sign);
        waitForToast("登录过期,请重新登录");
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        // The tab's view made again fetches again; the refused fetch keeps what was loaded.
        InviteFragment invite = fragment(main, InviteFragment.class);
        // commitNow runs each transaction at once, so the tab's view is torn down and made again
        // before the toast is awaited.
        main.getSupportFragmentManager().beginTransaction().detach(invite).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(invite).commitNow();
        waitForToast("登录过期");
        tap(tab, R.id.lin_btn_create_link);
        assertEquals(url, clipboard(app));
    }
}
