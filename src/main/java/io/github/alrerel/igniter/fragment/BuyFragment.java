/*
 * Shows a purchase screen that lists two tiers of plans, which it reads from a recharge
 * configuration cached as JSON in shared preferences, and starts payment for the chosen plan.
 * onCreateView runs initData before initView, so the lists and tip texts are ready when the
 * adapter is built. Tapping a row's buy button checks for a login token and then opens a
 * payment-method dialog. The chosen method is posted as a JSON order to the "pay" endpoint, and
 * the reply decides whether a browser or WechatPayActivity opens. The fields type and itemName,
 * set by the toggle buttons and the row clicks, are read later in the network callback to build
 * the tips extra.
 */
package io.github.alrerel.igniter.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.classic.adapter.BaseAdapterHelper;
import com.classic.adapter.CommonRecyclerAdapter;
import com.google.gson.Gson;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import io.github.alrerel.igniter.common.dialog.LoadingDialog;

import io.github.alrerel.igniter.LogHelper;
import io.github.alrerel.igniter.Main2Activity;
import io.github.alrerel.igniter.R;
import io.github.alrerel.igniter.WechatPayActivity;
import io.github.alrerel.igniter.common.dialog.CommonDialog;
import io.github.alrerel.igniter.common.dialog.PayDialog;
import io.github.alrerel.igniter.common.utils.AppUtil;
import io.github.alrerel.igniter.common.utils.GsonUtil;
import io.github.alrerel.igniter.common.utils.JsonUtil;
import io.github.alrerel.igniter.common.utils.NumUtil;
import io.github.alrerel.igniter.common.utils.OKHttpUtil;
import io.github.alrerel.igniter.common.utils.SPUtils;
import io.github.alrerel.igniter.common.utils.ToastUtil;
import io.github.alrerel.igniter.model.PayResult;
import io.github.alrerel.igniter.model.PayWayModel;
import io.github.alrerel.igniter.model.RechargeResult;
import io.github.alrerel.igniter.model.VipListItemModel;
import io.github.alrerel.igniter.model.VipModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuyFragment extends Fragment {


    private View rootView;
    /**
     * These start as empty instances, so the screen still builds with empty lists and blank tips
     * when no configuration has been cached.
     */
    private RechargeResult rechargeMode = new RechargeResult();
    private VipModel vipModel = new VipModel();
    private VipModel svpModel = new VipModel();
    private PayWayModel payWayModel = new PayWayModel();

    private List<VipListItemModel> vipList = new ArrayList<>();
    private List<VipListItemModel> svpList = new ArrayList<>();
    private List<PayWayModel> payList = new ArrayList<>();

    private CommonRecyclerAdapter<VipListItemModel> adapter;

    private TextView mTxtBtnVip, mTxtBtnSvp, mTxtTips;
    private RecyclerView mRecyclerVip;
    private String vipTips = "";
    private String svpTips = "";

    private LoadingDialog loadingDialog;
    /**
     * Holds "VIP" or "SVP" once a toggle button has been pressed and stays empty until then;
     * payMoney prefixes it to itemName, giving for example "VIP" plus the row name.
     */
    private String type = "";
    private String itemName = "";


    public static BuyFragment newInstance() {
        return new BuyFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A kept rootView may still be attached to the container of an earlier view creation, and
        // a View can have only one parent, so it is detached before being returned again.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.fragment_buy, container, false);
        }
        // initData must run first because initView reads vipList and vipTips when it builds the
        // adapter and the tip text.
        initData();
        initView();
        return rootView;
    }

    private BuyListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement BuyListener, or this cast throws ClassCastException when
        // the fragment is attached.
        listener = (BuyListener) context;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    void initData() {
        // SPUtils.get returns the default "" when the key is missing; the length check then skips
        // parsing and the empty defaults stay.
        String ele_recharge = (String) SPUtils.get(requireContext(), "ele_recharge", "");
        if (ele_recharge.length() > 0) {
            // The plan lists, payment methods and tip texts all come from this one parsed object,
            // so each later view reads this cached snapshot, not live data.
            rechargeMode = GsonUtil.GsonToBean(ele_recharge, RechargeResult.class);
            vipModel = rechargeMode.getData().getVip();
            svpModel = rechargeMode.getData().getSvp();
            payList = rechargeMode.getData().getPay_way();
            vipList = vipModel.getList();
            svpList = svpModel.getList();
            vipTips = vipModel.getContent();
            svpTips = svpModel.getContent();
        }
    }

    void initView() {
        //按钮切换
        mTxtBtnVip = rootView.findViewById(R.id.txt_btn_vip);
        mTxtBtnSvp = rootView.findViewById(R.id.txt_btn_svp);
        mRecyclerVip = rootView.findViewById(R.id.recycler_vip);
        mTxtTips = rootView.findViewById(R.id.txt_tips);
        mTxtBtnVip.setOnClickListener(view -> {
            setVipData();
        });
        mTxtBtnSvp.setOnClickListener(view -> {
            setSvpData();
        });
        mTxtTips.setText(vipTips);

        loadingDialog = new LoadingDialog(requireContext());
        loadingDialog.setInterceptBack(false);


        // The adapter starts with the VIP list, matching the VIP tips set above.
        adapter = new CommonRecyclerAdapter<VipListItemModel>(requireContext(), R.layout.item_recharge, vipList) {
            @Override
            public void onUpdate(BaseAdapterHelper helper, VipListItemModel item, int position) {
                helper.setText(R.id.txt_name, item.getName());
                helper.setText(R.id.txt_quota, "[" + item.getQuota() + "]");
                //推荐标签处理
                helper.getView(R.id.lin_recommend).setVisibility(View.GONE);
                TextView mTxtPrice, mTxtFee;
                mTxtPrice = helper.getView(R.id.txt_price);
                mTxtFee = helper.getView(R.id.txt_fee);
                // Only the exact trimmed string "1.0" counts as no discount. "1" or "1.00" go to
                // the else branch, which multiplies by one and still shows a struck-through
                // original price.
                if ("1.0".equals(item.getDiscount().trim())) {
                    mTxtFee.setText("￥" + item.getPrice());
                    mTxtPrice.setVisibility(View.GONE);
                } else {
                    // Price and discount are turned into numbers and multiplied as doubles, then
                    // formatted by NumUtil.toDecimal. For example, price "30" and discount "0.8"
                    // give 30.0 × 0.8 = 24.0.
                    String price = NumUtil.toDecimal("" + (NumUtil.toDecimalMultiply(item.getPrice()).doubleValue() * NumUtil.toDecimalMultiply(item.getDiscount()).doubleValue()));
                    mTxtFee.setText("￥" + price);
                    mTxtPrice.setVisibility(View.VISIBLE);
                    mTxtPrice.setText("￥" + item.getPrice());
                    //中间划线
                    mTxtPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                }

                //推荐项显示推荐标签
                if ("1".equals(item.getAdvance().trim())) {
                    helper.getView(R.id.lin_recommend).setVisibility(View.VISIBLE);
                }
                helper.setText(R.id.txt_remarks, item.getRemarks());

                //按位置设置颜色
                switch (position) {
                    case 0:
                        mTxtFee.setTextColor(ContextCompat.getColor(requireContext(), R.color.buyBlue));
                        mTxtPrice.setTextColor(ContextCompat.getColor(requireContext(), R.color.buyBlue));
                        helper.setBackgroundRes(R.id.txt_buy, R.drawable.bg_cirall_rad8_blue_gra_l09fdff_r41b8fe);
                        break;
                    case 1:
                        mTxtFee.setTextColor(ContextCompat.getColor(requireContext(), R.color.buyYellow));
                        mTxtPrice.setTextColor(ContextCompat.getColor(requireContext(), R.color.buyYellow));
                        helper.setBackgroundRes(R.id.txt_buy, R.drawable.bg_cirall_rad8_yellow_gra_lfde078_rfac034);
                        break;
                    case 2:
                        mTxtFee.setTextColor(ContextCompat.getColor(requireContext(), R.color.buyRed));
                        mTxtPrice.setTextColor(ContextCompat.getColor(requireContext(), R.color.buyRed));
                        helper.setBackgroundRes(R.id.txt_buy, R.drawable.bg_cirall_rad8_red_gra_lfd8578_rfa4834);
                        break;
                }

                // itemName is stored on the fragment so that the asynchronous payment reply can
                // build its tips text. Logged-out users are sent to login and no dialog opens.
                helper.getView(R.id.txt_buy).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        itemName = item.getName();
                        if (Main2Activity.hasToken()) {
                            showPayDialog(item.getId());
                        } else {
                            Main2Activity.startLoginActivity(requireContext());
                        }
                    }
                });
            }
        };
        //初始化recyclerView
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(requireContext());
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        mRecyclerVip.setLayoutManager(linearLayoutManager);
        mRecyclerVip.setAdapter(adapter);
    }


    /**
     * The adapter is cleared and refilled from vipList, the button styles are swapped to mark VIP
     * as active, and the list is then redrawn.
     */
    void setVipData() {
        type = "VIP";
        adapter.clear();
        mTxtBtnVip.setBackgroundResource(R.drawable.bg_cirall_rad8_blue_gra_l09fdff_r41b8fe);
        mTxtBtnVip.setTextColor(ContextCompat.getColor(requireContext(), R.color.white));
        mTxtBtnSvp.setBackgroundColor(Color.TRANSPARENT);
        mTxtBtnSvp.setTextColor(ContextCompat.getColor(requireContext(), R.color.buyBlue));
        mTxtTips.setText(vipTips);
        adapter.addAll(vipList);
        adapter.notifyDataSetChanged();
    }

    /**
     * Mirrors setVipData for the SVP tier: the same steps run with the roles of the two buttons
     * and lists swapped.
     */
    void setSvpData() {
        type = "SVP";
        adapter.clear();
        mTxtBtnSvp.setBackgroundResource(R.drawable.bg_cirall_rad8_blue_gra_l09fdff_r41b8fe);
        mTxtBtnSvp.setTextColor(ContextCompat.getColor(requireContext(), R.color.white));
        mTxtBtnVip.setBackgroundColor(Color.TRANSPARENT);
        mTxtBtnVip.setTextColor(ContextCompat.getColor(requireContext(), R.color.buyBlue));
        mTxtTips.setText(svpTips);
        adapter.addAll(svpList);
        adapter.notifyDataSetChanged();
    }

    private CommonDialog commonDialog;

    /**
     * Confirm dismisses the dialog and opens login; cancel dismisses it and tells the host,
     * through BuyListener, to switch to the index fragment.
     */
    void showToLoginDialog() {
        commonDialog = new CommonDialog(requireContext(), new CommonDialog.OnSelectedListener() {
            @Override
            public void confirm() {
                if (commonDialog != null) {
                    commonDialog.dismiss();
                }
                Main2Activity.startLoginActivity(requireContext());
            }

            @Override
            public void cancel() {
                if (commonDialog != null) {
                    commonDialog.dismiss();
                }
                listener.sendMessage("toIndexFragment");
            }
        });

        commonDialog.setContent("请先登录").setConfirmText("去登录").show();
    }

    private PayDialog payDialog;

    /**
     * The dialog lists the cached payment methods. Choosing one shows the loading dialog and
     * places the order for this recharge_id.
     */
    void showPayDialog(String recharge_id) {
        payDialog = new PayDialog(requireContext(), new PayDialog.OnSelectedListener() {
            @Override
            public void cancel() {
                if (payDialog != null) {
                    payDialog.dismiss();
                }
            }

            @Override
            public void pay(String pay_id) {

                loadingDialog.show();

                payMoney(recharge_id, pay_id);
            }
        });
        payDialog.setData(payList).show();
    }


    /**
     * The request body is the JSON object {"recharge_id": …, "pay_id": …, "mode": "mobile"}, sent
     * with the stored token to the "pay" endpoint.
     */
    void payMoney(String recharge_id, String pay_id) {

        Map<String, String> map = new HashMap<>();
        map.put("recharge_id", recharge_id);
        map.put("pay_id", pay_id);
        map.put("mode", "mobile");
        Gson gson = new Gson();
        String json = gson.toJson(map);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), json);
        // OkHttp calls these callbacks on a background thread, so every view change is posted to
        // the activity's UI thread.
        OKHttpUtil.getInstance().postWithToken("pay", requestBody, new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                requireActivity().runOnUiThread(() -> {
                    if (loadingDialog != null) {
                        loadingDialog.close();
                    }
                });
                ToastUtil.showErr();

            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The body is read here, before switching threads, because reading it is network
                // I/O and must stay off the main thread.
                String result = response.body().string();
                requireActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.close();
                        }
                        LogHelper.LogE("ssssPay", result);
                        PayResult payResult = GsonUtil.GsonToBean(result, PayResult.class);
                        // On code 200, type "1" always opens the pay URL in the browser. Type "3"
                        // uses web: "1" opens the browser and "2" opens WechatPayActivity with the
                        // URL, the price and the tips text. Any other type or web value does
                        // nothing.
                        if (payResult.getCode() == 200) {
                            if ("1".equals(payResult.getData().getType())) {
                                //打开手机浏览器加载支付链接
                                AppUtil.toMobileBrowser(requireContext(),payResult.getData().getPayurl());
                            }
                            if ("3".equals(payResult.getData().getType())) {
                                //根据web字段选择支付方式
                                if ("1".equals(payResult.getData().getWeb())) {
                                    //打开手机浏览器加载支付链接
                                    AppUtil.toMobileBrowser(requireContext(),payResult.getData().getPayurl());
                                }
                                if ("2".equals(payResult.getData().getWeb())) {
                                    //打开微信支付页面
                                    Intent intent = new Intent(requireContext(), WechatPayActivity.class);
                                    intent.putExtra("url", payResult.getData().getPayurl());
                                    intent.putExtra("price", payResult.getData().getPrice());
                                    intent.putExtra("tips", type + itemName);
                                    startActivity(intent);
                                }
                            }
                        } else {
                            // On any other code, the "msg" field of the raw reply is shown as a
                            // toast.
                            ToastUtil.show(JsonUtil.getJsonItem(result, "msg"));
                        }
                    }
                });
            }
        });
    }


    /**
     * The host activity implements this interface to receive string commands from the fragment,
     * such as "toIndexFragment".
     */
    public interface BuyListener {
        void sendMessage(String msg);
    }
}
