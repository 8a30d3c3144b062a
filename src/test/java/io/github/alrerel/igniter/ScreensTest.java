/*
 * Checks the purchase history, FAQ and about screens against the local API server. The history
 * test first reads the seeded demo user's paid order. Then, as a new user, it places two orders
 * through the API, marks only the second one paid on the server, and expects the list to hold just
 * that order. The FAQ test toggles one answer by tapping its title, and the about test reads the
 * config text that the splash cached.
 */
package io.github.alrerel.igniter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import apiserver.ApiServer;
import host.Host;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Purchase history, FAQ and about. */
public class ScreensTest extends AppTestBase {
    /**
     * Collects the text of every TextView under view, depth first in child order, so a check can
     * find a label anywhere in a row without knowing its id.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** Pays for plan 1 through the API as the current user; the new order's id. */
    private static String pay() throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("recharge_id", "1");
        body.addProperty("pay_id", "1");
        body.addProperty("mode", "1");
        String url = call("pay", body).getAsJsonObject("data").get("payurl").getAsString();
        // The order id is the last path segment of the pay URL, which ApiServer builds as base +
        // "/pay/" + orderid.
        return url.substring(url.lastIndexOf('/') + 1);
    }

    @Test
    public void historyListsPaidOrdersOnly() throws Exception {
        logIn("demo@example.com");
        Main2Activity main = startMain();
        TestViews.openTab(main, R.id.rb_myself);
        click(main, R.id.lin_btn_record);
        View demo = follow(PurchaseHistoryActivity.class).findViewById(R.id.recycler_history);
        waitUntil(() -> texts(demo).contains("订单号:202401150930210001"));
        assertTrue(texts(demo).containsAll(List.of("VIP月卡", "支付方式:支付宝", "￥24.00", "2024-01-15 09:30:21")));

        logInNewUser();
        String unpaid = pay();
        String paid = pay();
        ApiServer.markPaid(paid);
        RecyclerView mine = Host.launch(new Intent(app, PurchaseHistoryActivity.class)).findViewById(R.id.recycler_history);
        // Waiting for any row first and then requiring exactly one means the unpaid order is shown
        // to be left out even before the row texts are read.
        waitUntil(() -> mine.getAdapter().getItemCount() > 0);
        assertEquals(1, mine.getAdapter().getItemCount());
        waitUntil(() -> texts(mine).contains("订单号:" + paid));
        assertFalse(texts(mine).contains("订单号:" + unpaid));
    }

    @Test
    public void faqTitleTapsExpandAndCollapseTheContent() {
        startMain();
        RecyclerView list = Host.launch(new Intent(app, QuestionActivity.class)).findViewById(R.id.recycler_question);
        waitUntil(() -> list.getChildCount() == 3);
        // Row 1 is the second question. Its answer starts hidden and appears only after the title
        // is tapped.
        TextView title = list.getChildAt(1).findViewById(R.id.txt_title);
        View content = list.getChildAt(1).findViewById(R.id.txt_content);
        assertEquals("2.会员过期后还能用吗?", title.getText().toString());
        assertEquals(View.GONE, content.getVisibility());
        title.performClick();
        assertEquals(View.VISIBLE, content.getVisibility());
        assertEquals("过期后无法连接节点，续费或每日签到可延长时长。", ((TextView) content).getText().toString());
        title.performClick();
        assertEquals(View.GONE, content.getVisibility());
    }

    @Test
    public void aboutShowsTheCachedConfigText() {
        startMain(); // the splash caches the config
        TextView about = Host.launch(new Intent(app, AboutUsActivity.class)).findViewById(R.id.txt_content);
        assertEquals("一款简单易用的网络加速工具。", about.getText().toString());
    }
}
