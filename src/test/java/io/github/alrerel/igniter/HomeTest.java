/*
 * Checks home's membership row for three kinds of account and the extras around it. The first test
 * loops over VIP, SVP and expired users, matching label and icon, then for members derives the
 * time left from the shown expiry and checks the remaining-time line against it. The second reads
 * the cached config and checks that the notice dialog, marquee, support link, recommend screen and
 * VIP button all follow it.
 */
package io.github.alrerel.igniter;

import static io.github.alrerel.igniter.TestViews.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import io.github.alrerel.igniter.common.dialog.NoticeDialog;
import io.github.alrerel.igniter.common.utils.JsonUtil;
import io.github.alrerel.igniter.common.utils.SPUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Home's membership row and its extras: notice, marquee, support, recommend, VIP button. */
public class HomeTest extends AppTestBase {
    @Test
    public void membershipShowsLevelExpiryAndRemainingTimeOrExpired() throws Exception {
        // Each pair is an account and the membership label home should show for it.
        String[][] users = {{"demo@example.com", "(VIP)会员续费"}, {"svp@example.com", "(SVP)会员续费"},
                {"expired@example.com", "开通会员"}};
        for (String[] user : users) {
            logIn(user[0]);
            View home = TestViews.home(startMain());
            // The expiry row is filled only by the userinfo reply, together with the level.
            waitUntil(() -> !text(home, R.id.txt_be_vip).isEmpty());
            assertEquals(user[1], text(home, R.id.txt_vip_state));
            // Expired users get the open-VIP icon, members the VIP icon.
            int icon = user[0].startsWith("expired") ? R.drawable.open_vip : R.drawable.is_vip;
            assertEquals(icon, shadowOf(((ImageView) home.findViewById(R.id.img_vip)).getDrawable()).getCreatedFromResId());
            TextView time = home.findViewById(R.id.txt_time);
            if (user[0].startsWith("expired")) {
                // An expired account shows the expired text and hides the remaining-time line, so
                // the time checks below are skipped.
                assertEquals("已过期", text(home, R.id.txt_be_vip));
                assertEquals(View.INVISIBLE, time.getVisibility());
                continue;
            }
            assertEquals(View.VISIBLE, time.getVisibility());
            String expiry = text(home, R.id.txt_be_vip);
            assertTrue(expiry, expiry.startsWith("到期时间:"));
            // The date after the 5-character prefix is parsed in the JVM's default time zone;
            // subtracting now gives the milliseconds left.
            long left = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(expiry.substring(5)).getTime()
                    - System.currentTimeMillis();
            // Dividing by 86400000 ms per day and rounding: 364.6 days gives 365, so member
            // accounts here expire about a year out.
            assertEquals(365, Math.round(left / 86400000.0));
            // Hours must be 0 to 23 and minutes 0 to 59; the day count is unbounded.
            Matcher m = Pattern.compile("剩余时间:(\\d+)天([01]?\\d|2[0-3])小时([0-5]?\\d)分钟").matcher(time.getText());
            assertTrue(time.getText().toString(), m.matches());
            // Converts the line to minutes: 2 days 3 hours 4 minutes is (2*24+3)*60+4 = 3064; the
            // 1.5-minute tolerance covers truncation and the time between render and check.
            long minutes = (Long.parseLong(m.group(1)) * 24 + Long.parseLong(m.group(2))) * 60 + Long.parseLong(m.group(3));
            assertEquals(left / 60000.0, minutes, 1.5);
        }
    }

    @Test
    public void homeShowsNoticeAndMarqueeAndOpensSupportRecommendAndBuy() throws Exception {
        logIn("demo@example.com");
        Main2Activity main = startMain();
        View home = TestViews.home(main);
        // The expected texts come from the data member of the stored config-info JSON, the same
        // source the screen uses.
        String config = JsonUtil.getJsonItem((String) SPUtils.get(app, "ele_config_info", ""), "data");
        // The notice is picked among all shown dialogs by type, so other dialogs opened on start
        // do not matter.
        Dialog notice = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof NoticeDialog).findFirst().get();
        assertTrue(notice.isShowing());
        assertEquals(JsonUtil.getJsonItem(config, "tips"), text(notice.getWindow().getDecorView(), R.id.txt_dialog_content));
        assertEquals(JsonUtil.getJsonItem(config, "swiper"), text(home, R.id.txt_marquee));
        assertTrue(home.findViewById(R.id.lin_btn_kefu).performClick());
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(JsonUtil.getJsonItem(config, "customer"), browser.getDataString());
        assertTrue(home.findViewById(R.id.lin_btn_sign).performClick());
        assertEquals(RecommendActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(home.findViewById(R.id.lin_btn_vip).performClick());
        // The VIP button moves the pager to page 1, the buy tab, and its radio button must be
        // checked too.
        waitUntil(() -> ((ViewPager2) main.findViewById(R.id.vpager)).getCurrentItem() == 1);
        assertTrue(((RadioButton) main.findViewById(R.id.rb_buy)).isChecked());
    }


}
