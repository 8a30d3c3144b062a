/*
 * Covers the main screen's shell: the four-page pager with its radio tab bar, the back-press exit
 * guard, and replies that arrive after the screen is gone. Tab switching is checked through radio
 * taps, sendMessage strings and onNewIntent extras, each of which must keep the checked radio
 * button and the pager page in step. The last test delays server replies so they land after
 * destroy and passes only if CRASHES stays empty.
 */
package io.github.alrerel.igniter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.RadioGroup;

import androidx.viewpager2.widget.ViewPager2;

import apiserver.ApiServer;
import host.Host;
import io.github.alrerel.igniter.fragment.InviteFragment;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.List;

public class MainScreenTest extends AppTestBase {
    @Test
    public void fourTabsInviteWithoutTokenOpensLoginAndMessagesAndIntentsPickTheTab() {
        Main2Activity main = startMain();
        ViewPager2 pager = main.findViewById(R.id.vpager);
        RadioGroup tabs = main.findViewById(R.id.rg_tab_bar);
        // Pages map to tabs by index: home 0, buy 1, me 3.
        assertEquals(4, pager.getAdapter().getItemCount());
        TestViews.openTab(main, R.id.rb_buy);
        assertEquals(1, pager.getCurrentItem());
        TestViews.openTab(main, R.id.rb_myself);
        assertEquals(3, pager.getCurrentItem());
        // Without a token the invite tab checks the me tab again and opens login.
        TestViews.openTab(main, R.id.rb_invite);
        assertEquals(R.id.rb_myself, tabs.getCheckedRadioButtonId());
        assertEquals(3, pager.getCurrentItem());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        // sendMessage picks the tab from the message string; these two select buy and home.
        main.sendMessage("toBuyFragment");
        assertEquals(R.id.rb_buy, tabs.getCheckedRadioButtonId());
        main.sendMessage("toIndexFragment");
        assertEquals(R.id.rb_index, tabs.getCheckedRadioButtonId());
        assertEquals(0, pager.getCurrentItem());

        TestViews.openTab(main, R.id.rb_myself);
        // Coming from the node list keeps the current page, while coming from login returns to
        // home.
        main.onNewIntent(new Intent(app, Main2Activity.class).putExtra("from", "NodeList"));
        assertEquals(3, pager.getCurrentItem());
        main.onNewIntent(new Intent(app, Main2Activity.class).putExtra("from", "Login"));
        assertEquals(0, pager.getCurrentItem());
        assertEquals(R.id.rb_index, tabs.getCheckedRadioButtonId());
    }

    @Test
    public void backShowsTheToastAndPressesMoreThanTwoSecondsApartDoNotExit() throws Exception {
        Main2Activity main = startMain();
        // The first press only shows the warning toast.
        main.onBackPressed();
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        // The wait runs past the two-second window, so the first press should no longer count.
        Host.waitFor(() -> false, 2200);
        // Guard: a second press with the count not reset would end this JVM (System.exit).
        Field presses = Main2Activity.class.getDeclaredField("isExit");
        presses.setAccessible(true);
        assertEquals(0, presses.getInt(main));
        ShadowToast.reset();
        main.onBackPressed();
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        // The late second press warns again and does not finish the activity.
        assertFalse(main.isFinishing());
    }

    @Test
    public void repliesThatArriveAfterTheMainScreenIsDestroyedCrashNothing() throws Exception {
        logInNewUser();
        // Each of these replies is held back 1000 ms, so they arrive after the first main screen
        // is destroyed.
        for (String path : new String[]{"/index/vipnodelist", "/index/userinfo", "/index/myinvite"}) {
            ApiServer.answer(path, 1000, null);
        }
        destroy(startMain());
        // Invite now answers at once for the second screen, while the sign reply is delayed so it
        // lands after that screen is destroyed.
        ApiServer.answer("/index/myinvite", 0, null);
        ApiServer.answer("/index/user_sign", 1000, null);
        Main2Activity main = startMain();
        View invite = TestViews.fragment(main, InviteFragment.class).requireView();
        waitUntil(() -> !TestViews.text(invite, R.id.txt_code).isEmpty());
        TestViews.tap(invite, R.id.lin_btn_sign);
        destroy(main);
        // Gives the delayed replies up to 2 s to arrive, ending early if a crash is recorded.
        Host.waitFor(() -> !CRASHES.isEmpty(), 2000);
        assertEquals(List.of(), CRASHES);
    }

    private static void destroy(Main2Activity main) {
        // Takes main through pause, stop and destroy in order, as leaving it for good would.
        ActivityController<?> controller = ReflectionHelpers.getField(Shadow.extract(main), "controller");
        controller.pause().stop().destroy();
    }

}
