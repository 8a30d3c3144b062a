package io.github.alrerel.igniter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.RadioGroup;

import androidx.viewpager2.widget.ViewPager2;

import host.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

public class MainScreenTest extends AppTestBase {
    @Test
    public void fourTabsInviteWithoutTokenOpensLoginAndMessagesAndIntentsPickTheTab() {
        Main2Activity main = startMain();
        ViewPager2 pager = main.findViewById(R.id.vpager);
        RadioGroup tabs = main.findViewById(R.id.rg_tab_bar);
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

        main.sendMessage("toBuyFragment");
        assertEquals(R.id.rb_buy, tabs.getCheckedRadioButtonId());
        main.sendMessage("toIndexFragment");
        assertEquals(R.id.rb_index, tabs.getCheckedRadioButtonId());
        assertEquals(0, pager.getCurrentItem());

        TestViews.openTab(main, R.id.rb_myself);
        main.onNewIntent(new Intent(app, Main2Activity.class).putExtra("from", "NodeList"));
        assertEquals(3, pager.getCurrentItem());
        main.onNewIntent(new Intent(app, Main2Activity.class).putExtra("from", "Login"));
        assertEquals(0, pager.getCurrentItem());
        assertEquals(R.id.rb_index, tabs.getCheckedRadioButtonId());
    }

    @Test
    public void backShowsTheToastAndPressesMoreThanTwoSecondsApartDoNotExit() throws Exception {
        Main2Activity main = startMain();
        main.onBackPressed();
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        Host.waitFor(() -> false, 2200);
        // Guard: a second press with the count not reset would end this JVM (System.exit).
        Field presses = Main2Activity.class.getDeclaredField("isExit");
        presses.setAccessible(true);
        assertEquals(0, presses.getInt(main));
        ShadowToast.reset();
        main.onBackPressed();
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }

}
