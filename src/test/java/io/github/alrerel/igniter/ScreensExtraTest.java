/*
 * Drives the share and recommend screens end to end against the local ApiServer and reads the
 * results back through TestViews. The share test reads the invite code from the screen. It checks
 * that the QR image, the enlarged QR dialog and the copy button all carry the registration link
 * built from the cached API host. It then registers a friend with that code over the API and
 * reopens the screen until the count reads one. The recommend test checks the link rows and the
 * browser intent of a tapped row, and that a non-JSON reply leaves the list empty without a crash.
 */
package io.github.alrerel.igniter;

import static io.github.alrerel.igniter.TestViews.clipboard;
import static io.github.alrerel.igniter.TestViews.fragment;
import static io.github.alrerel.igniter.TestViews.qrText;
import static io.github.alrerel.igniter.TestViews.row;
import static io.github.alrerel.igniter.TestViews.rows;
import static io.github.alrerel.igniter.TestViews.openTab;
import static io.github.alrerel.igniter.TestViews.tap;
import static io.github.alrerel.igniter.TestViews.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import apiserver.ApiServer;
import host.Host;
import io.github.alrerel.igniter.common.utils.SPUtils;
import io.github.alrerel.igniter.fragment.IndexFragment;
import io.github.alrerel.igniter.fragment.MySelfFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.UUID;

/** The share screen and the recommend screen. */
public class ScreensExtraTest extends AppTestBase {
    @Test
    public void shareScreenShowsCodeCountAndQrWhichEnlargesAndCopiesTheLink() throws Exception {
        logInNewUser();
        Main2Activity main = startMain();
        openTab(main, R.id.rb_myself);
        tap(fragment(main, MySelfFragment.class).requireView(), R.id.lin_btn_share);
        InviteActivity share = follow(InviteActivity.class);
        View screen = share.getWindow().getDecorView();
        waitUntil(() -> text(screen, R.id.txt_share_id).matches("推荐码:\\d+"));
        // The label has four characters before the digits, so for "推荐码:10001" substring(4) leaves
        // "10001".
        String code = text(screen, R.id.txt_share_id).substring(4);
        assertEquals("已分享人数：0", text(screen, R.id.txt_share_num));
        // The expected link is rebuilt from the host the splash cached, so it follows whatever
        // port the local server listens on.
        String url = "https://" + SPUtils.get(app, "ele_api_url", "") + "/reg?code=" + code;
        ImageView qr = share.findViewById(R.id.img_qrcode);
        assertEquals(url, qrText(qr));
        RecyclerView tips = share.findViewById(R.id.recycler_tips);
        waitUntil(() -> tips.getChildCount() == 3);
        assertEquals("邀请人数越多，奖励越多", rows(tips, R.id.txt_content).get(1));

        // Keeping the previous latest dialog lets the next checks tell that the tap opened a new
        // dialog, not an older one that is still showing.
        Dialog before = ShadowDialog.getLatestDialog();
        assertTrue(qr.performClick());
        Dialog big = ShadowDialog.getLatestDialog();
        assertNotSame(before, big);
        assertTrue(big.isShowing());
        ViewGroup content = big.findViewById(android.R.id.content);
        assertEquals(url, qrText((ImageView) content.getChildAt(0)));

        click(share, R.id.lin_btn_copy);
        assertEquals(url, clipboard(app));
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());

        // A friend registers with the code: the next visit counts them.
        JsonObject friend = new JsonObject();
        friend.addProperty("username", "f" + UUID.randomUUID().toString().substring(0, 8) + "@example.com");
        friend.addProperty("password", "123456");
        friend.addProperty("admin_id", "1");
        friend.addProperty("invite_id", code);
        // ApiServer rejects an admin_id that differs from its data with code 400. It raises the
        // invite count of the user whose id equals invite_id by one.
        assertEquals(200, call("register", friend).get("code").getAsInt());
        tap(fragment(main, MySelfFragment.class).requireView(), R.id.lin_btn_share);
        InviteActivity again = follow(InviteActivity.class);
        waitUntil(() -> "已分享人数：1".equals(text(again.getWindow().getDecorView(), R.id.txt_share_num)));
    }

    @Test
    public void recommendListsTheLinksAndOpensTheTappedOneInTheBrowser() {
        Main2Activity main = startMain();
        tap(fragment(main, IndexFragment.class).requireView(), R.id.lin_btn_sign);
        RecommendActivity recommend = follow(RecommendActivity.class);
        RecyclerView list = recommend.findViewById(R.id.recycler_rec);
        waitUntil(() -> list.getChildCount() == 2);
        assertEquals(List.of("使用教程", "官方网站"), rows(list, R.id.txt_name));
        assertEquals(List.of("新手入门指南", "最新公告与下载"), rows(list, R.id.txt_desc));
        row(list, R.id.txt_name, "官方网站").performClick();
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://" + SPUtils.get(app, "ele_api_url", "") + "/", browser.getDataString());
        // An error page that is no JSON leaves the list empty.
        ApiServer.answer("/index/linklist", 0, "<html>502 Bad Gateway</html>");
        RecyclerView empty = Host.launch(new Intent(app, RecommendActivity.class)).findViewById(R.id.recycler_rec);
        // This waits up to a second for a crash to be recorded, so the empty-list check below also
        // covers a late failure while parsing the reply.
        Host.waitFor(() -> !CRASHES.isEmpty(), 1000);
        assertEquals(List.of(), CRASHES);
        assertEquals(0, empty.getChildCount());
    }
}
