/*
 * Checks the buy tab end to end. The first test reads the plans cached by the splash screen,
 * switches the VIP and SVP tabs and expects a buy without a token to open login. The second
 * registers and logs in a new user, opens the pay dialog and follows the browser and WeChat pay
 * ways. Both reach the tab through buyTab(), which waits for the cached plans first.
 */
package io.github.alrerel.igniter;

import static io.github.alrerel.igniter.TestViews.fragment;
import static io.github.alrerel.igniter.TestViews.qrText;
import static io.github.alrerel.igniter.TestViews.row;
import static io.github.alrerel.igniter.TestViews.rows;
import static io.github.alrerel.igniter.TestViews.openTab;
import static io.github.alrerel.igniter.TestViews.tap;
import static io.github.alrerel.igniter.TestViews.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import host.Host;
import io.github.alrerel.igniter.common.dialog.PayDialog;
import io.github.alrerel.igniter.common.utils.SPUtils;
import io.github.alrerel.igniter.fragment.BuyFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class BuyTest extends AppTestBase {
    @Test
    public void plansComeFromTheCacheWithTabsDiscountsAndTagsAndBuyingWithoutTokenOpensLogin() {
        View buy = buyTab();
        RecyclerView list = buy.findViewById(R.id.recycler_vip);
        assertEquals("VIP 会员可使用全部 VIP 节点", text(buy, R.id.txt_tips));
        // subList limits the check to the first two rows, whatever follows them.
        assertEquals(List.of("VIP月卡", "VIP季卡"), rows(list, R.id.txt_name).subList(0, 2));

        tap(buy, R.id.txt_btn_svp);
        assertEquals("SVP 会员可使用全部 VIP 与 SVP 节点", text(buy, R.id.txt_tips));
        assertEquals(List.of("SVP月卡", "SVP年卡"), rows(list, R.id.txt_name));
        // Two decimals mark a discounted fee, as with the month plan below.
        assertEquals("￥360.00", text(row(list, R.id.txt_name, "SVP年卡"), R.id.txt_fee));

        // Back on VIP the rows are reused: the tag and the list price follow each plan.
        tap(buy, R.id.txt_btn_vip);
        View month = row(list, R.id.txt_name, "VIP月卡");
        TextView listPrice = month.findViewById(R.id.txt_price);
        // The month plan is discounted: its list price 30 times a factor of 0.8 gives the fee
        // 24.00, while the struck-through list price keeps its raw text.
        assertEquals("￥24.00", text(month, R.id.txt_fee));
        assertEquals(View.VISIBLE, listPrice.getVisibility());
        assertEquals("￥30", listPrice.getText().toString());
        assertTrue((listPrice.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        // The recommend tag shows for the month plan and hides for the quarter plan, so a reused
        // row must reset it.
        assertEquals(View.VISIBLE, month.findViewById(R.id.lin_recommend).getVisibility());
        View quarter = row(list, R.id.txt_name, "VIP季卡");
        // An undiscounted plan shows its raw price, "￥80" without decimals, and hides the list
        // price.
        assertEquals("￥80", text(quarter, R.id.txt_fee));
        assertEquals(View.GONE, quarter.findViewById(R.id.txt_price).getVisibility());
        assertEquals(View.GONE, quarter.findViewById(R.id.lin_recommend).getVisibility());

        tap(month, R.id.txt_buy);
        // No token is stored in this test, so buying starts the login screen; nextStarted() reads
        // the intent without launching it.
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void payingOpensTheBrowserOrTheWechatScreenWhichShowsAndSavesTheCode() throws Exception {
        // The pay dialog needs a logged-in user; without a token, buying opens login, as in the
        // first test.
        logInNewUser();
        View buy = buyTab();
        tap(buy, R.id.txt_btn_vip);
        tap(row(buy.findViewById(R.id.recycler_vip), R.id.txt_name, "VIP月卡"), R.id.txt_buy);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PayDialog && dialog.isShowing());
        RecyclerView ways = dialog.findViewById(R.id.recycler_pay);
        // The pay ways arrive from the API after the dialog opens, so the test waits for all three
        // rows.
        waitUntil(() -> ways.getChildCount() == 3);
        assertEquals(List.of("支付宝", "银行卡", "微信支付"), rows(ways, R.id.txt_name));
        // Pay links must point at the API domain the app stored under ele_api_url.
        String payUrl = "https://" + SPUtils.get(app, "ele_api_url", "") + "/pay/";

        row(ways, R.id.txt_name, "支付宝").performClick();
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString(), browser.getDataString().startsWith(payUrl));

        row(ways, R.id.txt_name, "微信支付").performClick();
        Intent intent = nextStarted();
        assertEquals(WechatPayActivity.class.getName(), intent.getComponent().getClassName());
        // The extras carry the discounted fee 24.00 and tips made from the tier name followed by
        // the plan name, "VIP" + "VIP月卡".
        assertEquals("24.00", intent.getStringExtra("price"));
        assertEquals("VIPVIP月卡", intent.getStringExtra("tips"));
        String url = intent.getStringExtra("url");
        assertTrue(url, url.startsWith(payUrl));

        // Launching the captured intent runs the WeChat screen with exactly the extras the app
        // sent.
        WechatPayActivity pay = (WechatPayActivity) Host.launch(intent);
        assertEquals("订单金额：￥24.00", ((TextView) pay.findViewById(R.id.txt_fee)).getText().toString());
        // The QR code must encode the same pay URL that the intent carried.
        assertEquals(url, qrText(pay.findViewById(R.id.img_qrcode)));
        click(pay, R.id.txt_save);
        // Saving the code is checked only through its toast.
        waitForToast("保存成功");
    }

    /** The main screen on the buy tab, opened once the splash has cached the plans. */
    private View buyTab() {
        startMain();
        // The plans are cached under ele_recharge by a request that can finish after startMain()
        // returns, so the test waits for the cache and then opens a new main screen that reads it.
        waitUntil(() -> !"".equals(SPUtils.get(app, "ele_recharge", "")));
        Main2Activity main = (Main2Activity) Host.launch(new Intent(app, Main2Activity.class));
        openTab(main, R.id.rb_buy);
        View buy = fragment(main, BuyFragment.class).requireView();
        RecyclerView list = buy.findViewById(R.id.recycler_vip);
        // Callers pick rows by name, so at least two plan rows must be laid out first.
        waitUntil(() -> list.getChildCount() >= 2);
        return buy;
    }
}
