/*
 * Shows the signed-in user's purchase history as a vertical list. onCreate stores the activity as
 * the context, builds the views and an adapter over histList, then fires a single
 * token-authenticated GET for "my_record". On a 200 response the parsed entries are appended to
 * the adapter on the UI thread. Any other code shows the response's "msg" as a toast, and a
 * network failure shows a generic error toast.
 */
package io.github.alrerel.igniter;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.classic.adapter.BaseAdapterHelper;
import com.classic.adapter.CommonRecyclerAdapter;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import io.github.alrerel.igniter.common.utils.GsonUtil;
import io.github.alrerel.igniter.common.utils.JsonUtil;
import io.github.alrerel.igniter.common.utils.OKHttpUtil;
import io.github.alrerel.igniter.common.utils.ToastUtil;
import io.github.alrerel.igniter.model.HistoryResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PurchaseHistoryActivity extends BaseActivity {
    private LinearLayout mLinBtnBack;
    private TextView mTxtTitle;
    private RecyclerView mRecyclerHistory;
    private CommonRecyclerAdapter<HistoryResult> adapter;
    /**
     * Backing list handed to the adapter at construction; rows are only added through
     * adapter.addAll.
     */
    private List<HistoryResult> histList = new ArrayList<>();

    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before initView, because the adapter and layout manager are built with this
        // context.
        mContext = this;
        initView();
        initData();
    }

    void initView() {
        getWindow().setStatusBarColor(Color.rgb(0, 31, 63));

        mLinBtnBack = findViewById(R.id.lin_btn_back);
        mTxtTitle = findViewById(R.id.txt_title);
        mRecyclerHistory = findViewById(R.id.recycler_history);
        mTxtTitle.setText("购买记录");
        mLinBtnBack.setOnClickListener(view -> finish());

        // Binds one HistoryResult per row with fixed prefixes; for example, a price of 30 renders
        // as "￥30".
        adapter = new CommonRecyclerAdapter<HistoryResult>(mContext, R.layout.item_history, histList) {
            @Override
            public void onUpdate(BaseAdapterHelper helper, HistoryResult item, int position) {
                helper.setText(R.id.txt_order, "订单号:" + item.getOrderid());
                helper.setText(R.id.txt_level, item.getName());
                helper.setText(R.id.txt_type, "支付方式:" + item.getPay_type());
                helper.setText(R.id.txt_fee, "￥" + item.getPrice());
                helper.setText(R.id.txt_time, item.getAdd_time());
            }
        };
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerHistory.setLayoutManager(layoutManager);
        mRecyclerHistory.setAdapter(adapter);
    }

    void initData() {
        getHistory();
    }

    void getHistory() {
        // Runs only once per onCreate via initData, so the appended rows are not duplicated within
        // one activity instance.
        OKHttpUtil.getInstance().getWithToken(mContext, "my_record", new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                ToastUtil.showErr();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The body can be read only once, so the string is kept and reused both for the
                // Gson parse and for the msg lookup.
                String body = response.body().string();
                LogHelper.LogE("ssssHist", body);
                HistoryResult model = GsonUtil.GsonToBean(body, HistoryResult.class);
                if (model.getCode() == 200) {
                    // OkHttp delivers this callback on a background thread, so the adapter is
                    // changed only inside runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LogHelper.LogE("ssssNNN", GsonUtil.GsonString(model.getData()));
                            // Appends rather than replaces; the list starts empty, so the result
                            // is exactly the server's data.
                            adapter.addAll(model.getData());
                            adapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    ToastUtil.show(JsonUtil.getJsonItem(body, "msg"));
                }
            }
        });
    }

    @Override
    protected int getRootView() {
        // Layout resource supplied to BaseActivity for this screen.
        return R.layout.activity_purchase_history;
    }
}
