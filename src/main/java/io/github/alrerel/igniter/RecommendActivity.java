/*
 * Lists recommended links fetched with the stored token, and opens the tapped link's URL in the
 * mobile browser. onCreate builds the adapter and click handler in initView, then getLinkList
 * sends an authenticated GET for "linklist". On code 200, the parsed RecModel's data list is
 * posted to the UI thread. There it becomes recList and is added to the adapter. Other codes show
 * the server's "msg", and failures show a generic error. RecModel serves both as the response
 * wrapper and as the row type.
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

import io.github.alrerel.igniter.common.utils.AppUtil;
import io.github.alrerel.igniter.common.utils.GsonUtil;
import io.github.alrerel.igniter.common.utils.ImageUtil;
import io.github.alrerel.igniter.common.utils.JsonUtil;
import io.github.alrerel.igniter.common.utils.OKHttpUtil;
import io.github.alrerel.igniter.common.utils.ToastUtil;
import io.github.alrerel.igniter.model.RecModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RecommendActivity extends BaseActivity {
    private RecyclerView mRecyclerRec;
    private LinearLayout mLinBtnBack;
    private TextView mTxtTitle;
    /**
     * Each response replaces this. The empty starting instance is overwritten before anything
     * reads it.
     */
    private RecModel model = new RecModel();
    private Context mContext = this;
    private CommonRecyclerAdapter<RecModel> adapter;
    /**
     * Starts as an empty list that the adapter does not hold. getLinkList replaces it with the
     * list it adds to the adapter.
     */
    private List<RecModel> recList = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        initView();
        initData();
    }

    private void initData() {
        getLinkList();
    }

    private void initView() {
        getWindow().setStatusBarColor(Color.rgb(0, 31, 63));
        mTxtTitle=findViewById(R.id.txt_title);
        mRecyclerRec =  findViewById(R.id.recycler_rec);
        mLinBtnBack =  findViewById(R.id.lin_btn_back);
        mLinBtnBack.setOnClickListener(v -> finish());
        mTxtTitle.setText("推荐");
        // Built without a starting list, so rows come only from addAll in getLinkList.
        adapter = new CommonRecyclerAdapter<RecModel>(RecommendActivity.this, R.layout.item_rec) {
            @Override
            public void onUpdate(BaseAdapterHelper helper, RecModel item, int position) {
                helper.setText(R.id.txt_name,item.getName());
                // The description line shows the item's content field.
                helper.setText(R.id.txt_desc,item.getContent());
                ImageUtil.setimg(mContext,item.getIcon(),helper.getView(R.id.img_logo),20);
            }
        };
        LinearLayoutManager manager = new LinearLayoutManager(mContext);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        // This handler indexes recList, not the adapter. getLinkList sets recList to the same
        // list given to the adapter, so positions line up. Before any data arrives, no rows exist
        // to click.
        adapter.setOnItemClickListener((holder, view1, position) -> {
            AppUtil.toMobileBrowser(mContext,recList.get(position).getUrl());
        });
        mRecyclerRec.setLayoutManager(manager);
        mRecyclerRec.setAdapter(adapter);
        }
    private void getLinkList() {
        // Unlike the question list, this request goes through getWithToken.
        OKHttpUtil.getInstance().getWithToken(mContext, "linklist", new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                ToastUtil.showErr();
            }
            @Override
            public void onResponse(Response response) throws IOException {
                String resultString = response.body().string();
                LogHelper.LogE("ssssInvite", resultString);
                // The model field is read again inside the UI runnable, so it must hold this
                // response when that runnable runs. It is null when the body is no JSON of RecModel.
                model= GsonUtil.GsonToBean(resultString, RecModel.class);
                // The null check covers a body that does not parse. A parsed reply with any code
                // other than 200 goes to the msg toast.
                if (model != null && model.getCode() == 200) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A missing or empty list leaves recList and the adapter unchanged, so
                            // the screen stays blank with no message.
                            if (model.getData()!=null&&model.getData().size()>0) {
                                // recList must be the same list given to addAll, because the click
                                // handler indexes recList by adapter position.
                                recList = model.getData();
                                adapter.addAll(recList);
                                adapter.notifyDataSetChanged();
                            }
                        }

                        });
                    } else {
                    ToastUtil.show(JsonUtil.getJsonItem(resultString,"msg"));
                }
            }
        });
    }

    @Override
    protected int getRootView() {
        return R.layout.activity_recommend;
    }
}
