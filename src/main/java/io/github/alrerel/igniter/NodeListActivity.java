/*
 * Shows the server's node list in two tabs, fetched from the "vipnodelist" endpoint, and lets the
 * user pick one node. onCreate starts the request first, then builds both RecyclerViews and their
 * adapters. The response is posted to the UI thread, where each non-empty list is added to its
 * adapter. Picking a row writes the node's id and tab number into static fields of Constants and
 * the node's display text into IndexFragment, then closes the screen. These static fields are
 * shared with other screens and are read back here to mark the current node.
 */
package io.github.alrerel.igniter;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.classic.adapter.BaseAdapterHelper;
import com.classic.adapter.CommonRecyclerAdapter;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import io.github.alrerel.igniter.common.constants.Constants;
import io.github.alrerel.igniter.common.utils.GsonUtil;
import io.github.alrerel.igniter.common.utils.ImageUtil;
import io.github.alrerel.igniter.common.utils.JsonUtil;
import io.github.alrerel.igniter.common.utils.OKHttpUtil;
import io.github.alrerel.igniter.common.utils.ToastUtil;
import io.github.alrerel.igniter.fragment.IndexFragment;
import io.github.alrerel.igniter.model.NodeListModel;
import io.github.alrerel.igniter.model.NodeListResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NodeListActivity extends BaseActivity {
    private Context mContext = this;
    private LinearLayout mLinBtnBack;
    private TextView mTxtTitle, mTxtBtnVip, mTxtBtnSvp;
    private RecyclerView mRecyclerVip, mRecyclerSvp;
    private NodeListResult node = new NodeListResult();
    /**
     * Both adapters use the same item_node row layout and differ only in their list and in which
     * NODEMODEL value counts as current.
     */
    private CommonRecyclerAdapter<NodeListResult> adapterVip;
    private CommonRecyclerAdapter<NodeListResult> adapterSvp;
    private List<NodeListResult> vipList = new ArrayList<>();
    private List<NodeListResult> svpList = new ArrayList<>();
    // 1 = VIP node list shown, 2 = SVP node list shown
    private int mNodeModel = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The request starts before the views exist. This works because the response work is
        // posted to the UI thread, and that work can only run after onCreate returns and the
        // adapters are set.
        initData();
        initView();
    }

    @Override
    protected int getRootView() {
        return R.layout.activity_node_list;
    }

    void initData() {
        getNodeList();
    }

    private void initView() {
        getWindow().setStatusBarColor(Color.rgb(0, 31, 63));
        mLinBtnBack = findViewById(R.id.lin_btn_back);
        mTxtTitle = findViewById(R.id.txt_title);
        mRecyclerVip = findViewById(R.id.recycler_vip);
        mRecyclerSvp = findViewById(R.id.recycler_svp);
        mTxtBtnVip = findViewById(R.id.txt_btn_vip);
        mTxtBtnSvp = findViewById(R.id.txt_btn_svp);

        mTxtTitle.setText("全部节点");

        mLinBtnBack.setOnClickListener(v -> finish());

        (adapterVip = new CommonRecyclerAdapter<NodeListResult>(this, R.layout.item_node, vipList) {
            @Override
            public void onUpdate(BaseAdapterHelper helper, NodeListResult item, int position) {
                helper.getView().setBackgroundResource(R.drawable.bg_cirall_rad8_blue_09375f);
                ImageUtil.setimg(mContext, item.getIcon(), helper.getView(R.id.img_country), 0);
                helper.setText(R.id.txt_country, item.getCountry() + "-" + item.getCity());
                helper.setText(R.id.txt_speed, item.getPing() + "ms");
                // A row gets the stroked background only when its id matches the saved node and
                // the saved tab is this one. For example, with NODEID 5 and NODEMODEL 2, the SVP
                // row with id 5 is marked but a VIP row with id 5 is not.
                if (item.getId() == Constants.NODEID && Constants.NODEMODEL == 1) {
                    helper.getView().setBackgroundResource(R.drawable.bg_cirall_rad8_blue_09375f_stroke);
                }
            }
        }).setOnItemClickListener(new CommonRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, View v, int position) {
                // Display text is copied into IndexFragment before closing. For example, a ping of
                // 120 becomes "120ms", and the area reads country, a dash, then city.
                IndexFragment.NODE_ICON = vipList.get(position).getIcon();
                IndexFragment.NODE_AREA = vipList.get(position).getCountry() + "-" + vipList.get(position).getCity();
                IndexFragment.NODE_PING = vipList.get(position).getPing() + "ms";
                nodeSelected(vipList.get(position).getId());
            }
        });

        (adapterSvp = new CommonRecyclerAdapter<NodeListResult>(this, R.layout.item_node, svpList) {
            @Override
            public void onUpdate(BaseAdapterHelper helper, NodeListResult item, int position) {
                helper.getView().setBackgroundResource(R.drawable.bg_cirall_rad8_blue_09375f);
                ImageUtil.setimg(mContext, item.getIcon(), helper.getView(R.id.img_country), 0);
                helper.setText(R.id.txt_country, item.getCountry() + "-" + item.getCity());
                helper.setText(R.id.txt_speed, item.getPing() + "ms");
                // Same rule as the VIP list, with the tab value 2.
                if (item.getId() == Constants.NODEID && Constants.NODEMODEL == 2) {
                    helper.getView().setBackgroundResource(R.drawable.bg_cirall_rad8_blue_09375f_stroke);
                }
            }
        }).setOnItemClickListener(new CommonRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, View v, int position) {
                // Looks up the item in svpList, which holds the server list after loading, by the
                // clicked row position.
                IndexFragment.NODE_ICON = svpList.get(position).getIcon();
                IndexFragment.NODE_AREA = svpList.get(position).getCountry() + "-" + svpList.get(position).getCity();
                IndexFragment.NODE_PING = svpList.get(position).getPing() + "ms";
                nodeSelected(svpList.get(position).getId());
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        mRecyclerVip.setLayoutManager(layoutManager);

        LinearLayoutManager layoutManagerSvp = new LinearLayoutManager(mContext);
        layoutManagerSvp.setOrientation(RecyclerView.VERTICAL);
        mRecyclerSvp.setLayoutManager(layoutManagerSvp);

        mRecyclerVip.setAdapter(adapterVip);
        mRecyclerSvp.setAdapter(adapterSvp);
        // The tab that opens first follows the last saved NODEMODEL. Any value other than 2 opens
        // the VIP tab.
        if (Constants.NODEMODEL == 2) {
            svpSelected();
        } else {
            vipSelected();
        }
        setData();

    }

    void setData() {
        // Only the tab buttons are wired here. Switching tabs never refetches; it just swaps which
        // list is visible.
        mTxtBtnVip.setOnClickListener(v -> vipSelected());
        mTxtBtnSvp.setOnClickListener(v -> svpSelected());

    }

    void vipSelected() {
        // mNodeModel records the visible tab, so nodeSelected can tell which list the chosen id
        // came from. Only the visible list can be clicked, so the two stay in step.
        mNodeModel = 1;
        mRecyclerVip.setVisibility(View.VISIBLE);
        mRecyclerSvp.setVisibility(View.GONE);
        mTxtBtnVip.setBackgroundResource(R.drawable.bg_cirall_rad8_blue_gra_l09fdff_r41b8fe);
        mTxtBtnVip.setTextColor(ContextCompat.getColor(mContext, R.color.white));
        mTxtBtnSvp.setBackgroundColor(Color.TRANSPARENT);
        mTxtBtnSvp.setTextColor(ContextCompat.getColor(mContext, R.color.buyBlue));
    }

    void svpSelected() {
        mNodeModel = 2;
        mRecyclerVip.setVisibility(View.GONE);
        mRecyclerSvp.setVisibility(View.VISIBLE);
        mTxtBtnSvp.setBackgroundResource(R.drawable.bg_cirall_rad8_blue_gra_l09fdff_r41b8fe);
        mTxtBtnSvp.setTextColor(ContextCompat.getColor(mContext, R.color.white));
        mTxtBtnVip.setBackgroundColor(Color.TRANSPARENT);
        mTxtBtnVip.setTextColor(ContextCompat.getColor(mContext, R.color.buyBlue));
    }

    /**
     * Saves the choice and closes the screen. FROM_NODE_LIST set to 1 marks that the selection
     * came from this screen. NODEMODEL takes the tab open at click time, which is the value the
     * row highlighting checks on the next visit.
     */
    void nodeSelected(int nodeId) {
        IndexFragment.FROM_NODE_LIST = 1;
        Constants.NODEID = nodeId;
        Constants.NODEMODEL = mNodeModel;
        ToastUtil.show("节点切换成功");
        finish();
    }

    void getNodeList() {
        OKHttpUtil.getInstance().get(mContext, "vipnodelist", new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // On a network failure only a generic error toast is shown, and both lists stay
                // empty.
                ToastUtil.showErr();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The body can be read only once, so it is kept as a string and then parsed twice,
                // once for "code" and once for "data".
                String strBody = response.body().string();
                LogHelper.LogE("ssssNodeList", strBody);
                // The code is compared as the string "200". Any other value, including a missing
                // one, shows the server's "msg" text instead.
                if ("200".equals(JsonUtil.getJsonItem(strBody, "code"))) {
                    NodeListModel model = GsonUtil.GsonToBean(JsonUtil.getJsonItem(strBody, "data"), NodeListModel.class);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null model or an empty list leaves that tab's adapter untouched.
                            // Each list is checked on its own, so one tab can fill while the other
                            // stays blank.
                            if ((model != null) && !model.getVip_list().isEmpty()) {
                                // The field is pointed at the server list so that the click
                                // handler's lookup by position reads the same items that were just
                                // added to the adapter.
                                vipList = model.getVip_list();
                                adapterVip.addAll(vipList);
                                adapterVip.notifyDataSetChanged();
                            }
                            if ((model != null) && !model.getSvp_list().isEmpty()) {
                                svpList = model.getSvp_list();
                                adapterSvp.addAll(svpList);
                                adapterSvp.notifyDataSetChanged();
                            }
                        }
                    });
                } else {
                    ToastUtil.show(JsonUtil.getJsonItem(strBody, "msg"));
                }
            }
        });
    }
}
