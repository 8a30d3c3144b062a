/*
 * Runs the home screen of a proxy client: the chosen node, a connect/disconnect button, membership
 * status and a popup for connection and route modes. On view creation it copies bundled raw files
 * to disk, binds to the proxy service through TrojanConnection, and fetches the node list; the
 * first node fills the static NODE_* fields and Constants.NODEID. Pressing connect posts the mode
 * and node to the "connect" endpoint, keeps the returned host, password, address and port in
 * static fields, writes them into the shared config and starts the service, asking for VPN consent
 * first when the system requires it. States reported back by the service set proxyState and the
 * button look, and re-enable the canClickStartStop guard, which blocks repeated taps while a
 * request or state change is pending.
 */
package io.github.alrerel.igniter.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import io.github.alrerel.igniter.Globals;
import io.github.alrerel.igniter.IgniterApplication;
import io.github.alrerel.igniter.LogHelper;
import io.github.alrerel.igniter.Main2Activity;
import io.github.alrerel.igniter.NodeListActivity;
import io.github.alrerel.igniter.R;
import io.github.alrerel.igniter.RecommendActivity;
import io.github.alrerel.igniter.TrojanConfig;
import io.github.alrerel.igniter.TrojanHelper;
import io.github.alrerel.igniter.common.constants.Constants;
import io.github.alrerel.igniter.common.dialog.NoticeDialog;
import io.github.alrerel.igniter.common.dialog.SignDialog;
import io.github.alrerel.igniter.common.os.Task;
import io.github.alrerel.igniter.common.os.Threads;
import io.github.alrerel.igniter.common.utils.AppUtil;
import io.github.alrerel.igniter.common.utils.GsonUtil;
import io.github.alrerel.igniter.common.utils.ImageUtil;
import io.github.alrerel.igniter.common.utils.JsonUtil;
import io.github.alrerel.igniter.common.utils.OKHttpUtil;
import io.github.alrerel.igniter.common.utils.PreferenceUtils;
import io.github.alrerel.igniter.common.utils.SPUtils;
import io.github.alrerel.igniter.common.utils.TimeUtil;
import io.github.alrerel.igniter.common.utils.ToastUtil;
import io.github.alrerel.igniter.connection.TrojanConnection;
import io.github.alrerel.igniter.customview.CircleImageView;
import io.github.alrerel.igniter.customview.CustomPopWindow;
import io.github.alrerel.igniter.customview.RoundCornerLinear;
import io.github.alrerel.igniter.model.NodeListModel;
import io.github.alrerel.igniter.model.NodeListResult;
import io.github.alrerel.igniter.model.SysConfigResult;
import io.github.alrerel.igniter.model.TroJanModel;
import io.github.alrerel.igniter.model.UserInfoResult;
import io.github.alrerel.igniter.proxy.aidl.ITrojanService;
import io.github.alrerel.igniter.tile.ProxyHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives service events through TrojanConnection.Callback and taps through View.OnClickListener.
 * The public static fields outlive any one instance and any class can write them; onResume reads
 * FROM_NODE_LIST and the NODE_* fields to react to choices made on other screens.
 */
public class IndexFragment extends Fragment implements View.OnClickListener, TrojanConnection.Callback {
    private View rootView;
    private Context mContext;
    private RoundCornerLinear mLinBtnVip;
    private RelativeLayout mContainer;
    private CircleImageView mImgFlag;
    private LinearLayout mLinBtnStartStop, mLinBtnKefu, mLinBtnSign, mLinMarquee, mLinBtnConnectModel;
    private ImageView mImgStartStop, mImgSignal, mImgVip;
    private ConstraintLayout mConBtnNodeList;
    private TextView mTxtStartStop, mTxtCountry, mTxtSpeed, mTxtMarquee, mTxtVipState, mTxtBeVip, mTxtTime;
    private IndexListener listener;
    /**
     * Cached system config, parsed again from the JSON stored under "ele_config_info" in onResume,
     * in initView and on the customer-service tap, so the latest saved copy is used each time.
     */
    private SysConfigResult sysMode = new SysConfigResult();
    /**
     * Last state reported by the service, -1 until the first report. The code treats 1 as running
     * and 3 or -1 as stopped; any other value leaves the start/stop tap doing nothing.
     */
    private int proxyState = -1;
    /**
     * Written only inside synchronized (lock): set when the service binds, cleared when it
     * disconnects. Volatile makes each write visible to other threads.
     */
    private volatile ITrojanService trojanService;
    private final TrojanConnection connection = new TrojanConnection(true);
    private final Object lock = new Object();
    /**
     * Cleared as soon as start() or stop() begins, and set back one second after a state report or
     * a failed request, so taps during that window are ignored.
     */
    private boolean canClickStartStop = true;
    /**
     * The three NODE_* fields are display strings for the chosen node; onResume redraws the node
     * card only when all three are non-empty.
     */
    public static String NODE_AREA = "";
    public static String NODE_ICON = "";
    public static String NODE_PING = "";
    /**
     * When 1, onResume resets it to 0 and calls checkStatus, which connects, or reconnects a
     * running proxy, to the current node.
     */
    public static int FROM_NODE_LIST = 0;
    /**
     * Set to 1 by checkStatus before stopping a running proxy; updateViews sees it on the next
     * stopped state, resets it and calls start() after 500 ms, so stop and restart run as one
     * sequence.
     */
    private int connectingFlag = 0;
    /**
     * Mirrors the "enable_clash" preference: read in initData, changed by the popup buttons,
     * written back only on confirm.
     */
    private boolean routeModel = true;
    /**
     * SNI, PSW, ADDR and PORT hold the server details from the last successful connect response;
     * startOrStopService copies them into the shared config. PORT stays 443 until a response
     * replaces it.
     */
    public static String SNI = "";
    public static String PSW = "";
    public static String ADDR = "";
    public static int PORT = 443;
    /**
     * Either 1 or 2, set by the popup and sent as "mode" in the connect request; stored under
     * "ele_connect_model" when the popup is confirmed.
     */
    public static int CONNECT_MODE = 1;
    /**
     * Runs the system VPN consent screen; a RESULT_OK answer starts the proxy service, any other
     * answer leaves it stopped.
     */
    private ActivityResultLauncher<Intent> startProxyActivityResultLauncher;
    /**
     * Kept so the popup's confirm button can dismiss the window it belongs to.
     */
    CustomPopWindow mConnectModelPopWindow;
    /**
     * Kept so the dialog's own cancel callback can dismiss it.
     */
    private SignDialog signDialog;

    public static IndexFragment newInstance() {
        return new IndexFragment();
    }

    /**
     * The host context must implement this: onAttach casts it, and a host that does not would
     * throw ClassCastException there. The message "toBuyFragment" is sent when the membership
     * button is tapped.
     */
    public interface IndexListener {
        void sendMessage(String msg);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        listener = (IndexListener) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is reused when the fragment builds its view again. A view can have
        // only one parent, so it is first removed from the old one; adding a view that still has a
        // parent throws IllegalStateException.
        if (rootView != null) {
            ViewGroup viewGroup = (ViewGroup) rootView.getParent();
            if (viewGroup != null) {
                viewGroup.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.fragment_index, container, false);
        }
        // Set before initView and initData, which both use mContext.
        mContext = getContext();

        initView();
        initData();

        // The first two files are rewritten on every view creation; the third is written only when
        // missing, so an existing copy is kept.
        copyRawResourceToDir(R.raw.cacert, Globals.getCaCertPath(), true);
        copyRawResourceToDir(R.raw.country, Globals.getCountryMmdbPath(), true);
        copyRawResourceToDir(R.raw.clash_config, Globals.getClashConfigPath(), false);

        startProxyActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                (ActivityResult result) -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        ProxyHelper.startProxyService(requireContext().getApplicationContext());
                    }
                });
        // Turns the "allow_lan" preference off through a content provider each time the view is
        // created.
        PreferenceUtils.putBooleanPreference(requireContext().getContentResolver(),
                Uri.parse("content://elephantspeed.com/preferences"),
                "allow_lan",
                false);

        // Binds to the proxy service; the outcome comes back through onServiceConnected,
        // onStateChanged, onServiceDisconnected and onBinderDied below.
        connection.connect(requireContext(), this);

        // Clears "first_start" through the same provider, on a worker thread rather than the UI
        // thread.
        Threads.instance().runOnWorkThread(new Task() {
            @Override
            public void onRun() {
                PreferenceUtils.putBooleanPreference(requireContext().getContentResolver(),
                        Uri.parse("content://elephantspeed.com/preferences"),
                        "first_start",
                        false);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the cached config each time the screen comes back into view.
        String regInfo = (String) SPUtils.get(IgniterApplication.getInstance(), "ele_config_info", "");
        if (regInfo.length() > 0) {
            sysMode = GsonUtil.GsonToBean(regInfo, SysConfigResult.class);
        }
        // Nothing is drawn until all three node fields are filled, by getNodeList or by another
        // screen.
        if ("".equals(NODE_AREA) || "".equals(NODE_ICON) || "".equals(NODE_PING)) {
        } else {
            setNode();
        }

        // With a token the membership info is fetched from the server; without one the guest label
        // is shown and the expiry-time text is hidden.
        if (Main2Activity.hasToken()) {
            getUserInfo();
        } else {
            ImageUtil.setimg(requireContext(), R.drawable.open_vip, mImgVip, 0);
            mTxtVipState.setText("开通会员");
            mTxtBeVip.setText("注册即可获得会员时长");
            mTxtTime.setVisibility(View.INVISIBLE);
        }
        // Resetting the flag first makes the reconnect happen once for each return from the node
        // list.
        if (FROM_NODE_LIST == 1) {
            FROM_NODE_LIST = 0;
            checkStatus();
        }
    }

    @Override
    public void onClick(View v) {
        // Without a token every tap routed here opens the login screen instead of acting.
        if (Main2Activity.hasToken()) {
            switch (v.getId()) {
                case R.id.lin_btn_start_stop: {
                    // A node id of 0 is rejected with an error toast before any request is sent.
                    if (Constants.NODEID == 0) {
                        ToastUtil.show("配置出错");
                        break;
                    }
                    // Running (1) leads to stop(); stopped (3) or never reported (-1) leads to
                    // start(). Taps while the guard is cleared are dropped.
                    if (canClickStartStop) {
                        if (proxyState == 3 || proxyState == -1) {
                            start();
                        } else if (proxyState == 1) {
                            stop();
                        }
                    }
                    break;
                }
                case R.id.con_btn_node_list: {
                    toNodeList();
                    break;
                }
                case R.id.lin_btn_vip: {
                    listener.sendMessage("toBuyFragment");
                    break;
                }
            }
        } else {
            Main2Activity.startLoginActivity(requireContext());
        }
    }

    /**
     * Stores the binder, then reads its state on a worker thread, since getState is a remote call
     * that throws RemoteException, and hands the result to updateViews on the UI thread so the
     * button matches the service at bind time.
     */
    @Override
    public void onServiceConnected(@NonNull ITrojanService service) {
        synchronized (lock) {
            trojanService = service;
        }
        Threads.instance().runOnWorkThread(new Task() {
            @Override
            public void onRun() {
                try {
                    int state = service.getState();
                    LogHelper.LogE("sssssssss2", state + "|");
                    requireActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateViews(state);
                        }
                    });
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * No test result is shown on this screen.
     */
    @Override
    public void onTestResult(String url, boolean success, long elapsed, String reason) {

    }

    /**
     * Uses the same lock as onServiceConnected for the shared reference.
     */
    @Override
    public void onServiceDisconnected() {
        synchronized (lock) {
            trojanService = null;
        }
    }

    /**
     * updateViews posts its view changes to the main looper itself, so this callback may run on
     * any thread.
     */
    @Override
    public void onStateChanged(int state, String msg) {
        LogHelper.LogE("sssssssss3", state + "|" + msg);
        updateViews(state);
    }

    /**
     * Rebinds after the service process dies: unbind first, then bind again with this fragment as
     * callback.
     */
    @Override
    public void onBinderDied() {
        connection.disconnect(requireContext());
        connection.connect(requireContext(), this);
    }

    /**
     * Unbinds when the fragment leaves its host.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        connection.disconnect(requireContext());
    }

    /**
     * Loads the saved connection mode (default 1) and route flag (default true) for the popup,
     * starts the node-list request, and shows the guest membership labels when there is no token.
     */
    void initData() {
        //获取连接模式
        CONNECT_MODE = (int) SPUtils.get(mContext, "ele_connect_model", 1);
        //获取路由模式
        routeModel = PreferenceUtils.getBooleanPreference(requireContext().getContentResolver(),
                Uri.parse("content://elephantspeed.com/preferences"),
                "enable_clash", true);
        getNodeList();
        if (!Main2Activity.hasToken()) {
            ImageUtil.setimg(requireContext(), R.drawable.open_vip, mImgVip, 0);
            mTxtVipState.setText("开通会员");
            mTxtBeVip.setText("注册即可获得会员时长");
        }
    }

    /**
     * Looks up all views and wires their clicks. The start/stop, node-list and membership buttons
     * go through onClick; the others use their own lambdas. Then the cached config drives the
     * notice dialog and the scrolling marquee.
     */
    void initView() {
        mContainer = rootView.findViewById(R.id.container);
        mLinBtnKefu = rootView.findViewById(R.id.lin_btn_kefu);
        mLinBtnSign = rootView.findViewById(R.id.lin_btn_sign);
        mTxtMarquee = rootView.findViewById(R.id.txt_marquee);
        mImgFlag = rootView.findViewById(R.id.img_flag);
        mTxtCountry = rootView.findViewById(R.id.txt_country);
        mTxtSpeed = rootView.findViewById(R.id.txt_speed);
        mImgSignal = rootView.findViewById(R.id.img_signal);
        mLinBtnStartStop = rootView.findViewById(R.id.lin_btn_start_stop);
        mImgStartStop = rootView.findViewById(R.id.img_start_stop);
        mTxtStartStop = rootView.findViewById(R.id.txt_start_stop);
        mLinBtnVip = rootView.findViewById(R.id.lin_btn_vip);
        mConBtnNodeList = rootView.findViewById(R.id.con_btn_node_list);
        mLinMarquee = rootView.findViewById(R.id.lin_marquee);
        mImgVip = rootView.findViewById(R.id.img_vip);
        mTxtVipState = rootView.findViewById(R.id.txt_vip_state);
        mTxtBeVip = rootView.findViewById(R.id.txt_be_vip);
        mTxtTime = rootView.findViewById(R.id.txt_time);

        mLinBtnConnectModel = rootView.findViewById(R.id.lin_btn_connect_model);
        mLinBtnVip.setOnClickListener(this);
        mLinBtnSign.setOnClickListener((View v) -> {
            toRecommend();
        });
        mLinBtnStartStop.setOnClickListener(this);
        mConBtnNodeList.setOnClickListener(this);
        // Reads the config again before taking the customer link from it, so a config saved after
        // the view was built is used.
        mLinBtnKefu.setOnClickListener((View v) -> {
            String regInfo = (String) SPUtils.get(getContext(), "ele_config_info", "");
            if (regInfo.length() > 0) {
                sysMode = GsonUtil.GsonToBean(regInfo, SysConfigResult.class);
            }
            AppUtil.toMobileBrowser(requireContext(), sysMode.getData().getCustomer());
        });
        mLinBtnConnectModel.setOnClickListener((View v) -> {
            pop_window();
        });

        String regInfo = (String) SPUtils.get(IgniterApplication.getInstance(), "ele_config_info", "");
        if (regInfo.length() > 0) {
            sysMode = GsonUtil.GsonToBean(regInfo, SysConfigResult.class);
        }
        // A TextView set to marquee only scrolls while it is selected or focused, so it is
        // selected here.
        mTxtMarquee.setSelected(true);
        // Without a cached config (its first fetch failed) there is no notice or marquee.
        if (sysMode != null && sysMode.getData() != null) {
            // The notice dialog opens each time the view is built, but only when the tips text is
            // non-empty.
            if (!"".equals(sysMode.getData().getTips())) {
                showNoticeDialog(sysMode.getData().getTips());
            }
            mLinMarquee.setVisibility(View.VISIBLE);
            mTxtMarquee.setText(sysMode.getData().getSwiper());

        } else {
            mLinMarquee.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Opens the mode popup at the bottom of the container, full screen width and 4/7 of the screen
     * height. The height is multiplied before the integer division: a 2340 px tall screen gives
     * 2340 * 4 / 7 = 1337 px. Touches outside the popup do not dismiss it.
     */
    public void pop_window() {
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.pop_connect_model, null);
        handleConnectModelView(contentView);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenHeight = dm.heightPixels;
        int screenWidth = dm.widthPixels;
        mConnectModelPopWindow = new CustomPopWindow.PopupWindowBuilder(mContext)
                .setView(contentView)
                .size(screenWidth, screenHeight * 4 / 7) //显示大小
                .setBgDarkAlpha(0.24f) // 控制亮度
                .setOutsideTouchable(false)//设置是否PopupWindow外部点击事件，可以响应点击事件
                .setAnimationStyle(R.style.Animation_MaterialComponents_BottomSheetDialog)//设置动画
                .enableOutsideTouchableDissmiss(false)//是否PopupWindow 以外触摸dissmiss
                .create()//创建PopupWindow
                .showAtLocation(mContainer, Gravity.BOTTOM, 0, 0);//显示PopupWindow
    }

    /**
     * Highlights the current connection and route choices. Each tap updates CONNECT_MODE or
     * routeModel at once, even before confirm; confirm saves both, the mode to "ele_connect_model"
     * and the route flag through setRouteModel, then closes the popup.
     */
    public void handleConnectModelView(@NonNull View contentView) {
        TextView mTxtConnModel1 = contentView.findViewById(R.id.txt_btn_connect_model1),
                mTxtConnModel2 = contentView.findViewById(R.id.txt_btn_connect_model2),
                mTxtRouteModel1 = contentView.findViewById(R.id.txt_btn_route_model1),
                mTxtRouteModel2 = contentView.findViewById(R.id.txt_btn_route_model2),
                mTxtBtnConfirm = contentView.findViewById(R.id.txt_btn_confirm);
        if (CONNECT_MODE == 2) {
            setPopBtnSelected(mTxtConnModel2, mTxtConnModel1);
        } else {
            setPopBtnSelected(mTxtConnModel1, mTxtConnModel2);
        }
        if (routeModel == true) {
            setPopBtnSelected(mTxtRouteModel1, mTxtRouteModel2);
        } else {
            setPopBtnSelected(mTxtRouteModel2, mTxtRouteModel1);
        }
        mTxtConnModel1.setOnClickListener((View v) -> {
            setPopBtnSelected(mTxtConnModel1, mTxtConnModel2);
            CONNECT_MODE = 1;
        });
        mTxtConnModel2.setOnClickListener((View v) -> {
            setPopBtnSelected(mTxtConnModel2, mTxtConnModel1);
            CONNECT_MODE = 2;
        });

        mTxtRouteModel1.setOnClickListener((View v) -> {
            setPopBtnSelected(mTxtRouteModel1, mTxtRouteModel2);
            routeModel = true;
        });
        mTxtRouteModel2.setOnClickListener((View v) -> {
            setPopBtnSelected(mTxtRouteModel2, mTxtRouteModel1);
            routeModel = false;
        });

        mTxtBtnConfirm.setOnClickListener((View v) -> {
            SPUtils.put(mContext, "ele_connect_model", CONNECT_MODE);
            setRouteModel(routeModel);
            mConnectModelPopWindow.dissmiss();
        });
    }

    /**
     * The first argument gets the silver background and dark text, the second the blue background
     * and light text. Callers pass the chosen option first, so silver marks the selection.
     */
    void setPopBtnSelected(TextView connectModel1, TextView connectModel2) {
        connectModel1.setBackgroundResource(R.drawable.bg_cirall_r100_silver);
        connectModel1.setTextColor(Color.parseColor("#333333"));
        connectModel2.setBackgroundResource(R.drawable.bg_cirall_r100_btnblue);
        connectModel2.setTextColor(Color.parseColor("#dddddd"));
    }

    /**
     * Stores the flag in the "enable_clash" preference through the content provider, where
     * initData reads it on the next view creation.
     */
    void setRouteModel(boolean routeModel) {
        PreferenceUtils.putBooleanPreference(requireContext().getContentResolver(),
                Uri.parse("content://elephantspeed.com/preferences"),
                "enable_clash",
                routeModel);
    }

    /**
     * Records the state, then re-enables taps one second later and redraws the button for states 1
     * and 3/-1; any other state is only recorded. View changes are posted to the main looper
     * because service callbacks may arrive on other threads.
     */
    void updateViews(int state) {
        proxyState = state;
        if (state == 1) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> canClickStartStop = true, 1000);
            new Handler(Looper.getMainLooper()).post(this::setServiceViewStarted);
        } else if (state == 3 || state == -1) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> canClickStartStop = true, 1000);
            new Handler(Looper.getMainLooper()).post(this::setServiceViewStopped);
            // Second half of checkStatus: the proxy was stopped to switch nodes, so it is started
            // again 500 ms after the stopped state arrives.
            if (connectingFlag == 1) {
                connectingFlag = 0;
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    start();
                }, 500);
            }
        }
    }

    /**
     * Copies the fields from the last connect response into the shared config, then acts on
     * proxyState. When stopped (-1 or 3) it writes the config file, then either starts the service
     * at once or, when VpnService.prepare returns an intent because consent is missing, launches
     * the consent screen first. When running (1) it stops the service.
     */
    void startOrStopService() {
        TrojanConfig config = Globals.getTrojanConfigInstance();
        config.setEnableIpv6(false);
        config.setVerifyCert(true);
        config.setRemotePort(PORT);
        config.setSNI(SNI);
        config.setPassword(PSW);
        config.setRemoteAddr(ADDR);
        // The check covers the values just written. Stopping a running proxy needs no valid config.
        if (proxyState != 1 && !config.isValidRunningConfig()) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> canClickStartStop = true, 1000);
            ToastUtil.show("无效配置");
            return;
        }
        // States -1 and 3 follow the same start path; they differ only in whether the service has
        // reported a state yet.
        if (proxyState == -1) {
            TrojanHelper.WriteTrojanConfig(Globals.getTrojanConfigInstance(), Globals.getTrojanConfigPath());
            TrojanHelper.ShowConfig(Globals.getTrojanConfigPath());
            Intent intentPrepare = VpnService.prepare(requireContext().getApplicationContext());
            if (intentPrepare != null) {
                LogHelper.LogE("sssssssss6", "123");
                startProxyActivityResultLauncher.launch(intentPrepare);
            } else {
                LogHelper.LogE("sssssssss7", "123");
                ProxyHelper.startProxyService(requireContext().getApplicationContext());
            }
        } else if (proxyState == 1) {
            LogHelper.LogE("sssssssss4", proxyState + "");
            ProxyHelper.stopProxyService(requireContext().getApplicationContext());
        } else if (proxyState == 3) {
            TrojanHelper.WriteTrojanConfig(Globals.getTrojanConfigInstance(), Globals.getTrojanConfigPath());
            TrojanHelper.ShowConfig(Globals.getTrojanConfigPath());
            Intent intentPrepare = VpnService.prepare(requireContext().getApplicationContext());
            if (intentPrepare != null) {
                LogHelper.LogE("sssssssss6", "123");
                startProxyActivityResultLauncher.launch(intentPrepare);
            } else {
                LogHelper.LogE("sssssssss7", "123");
                ProxyHelper.startProxyService(requireContext().getApplicationContext());
            }
        }
    }

    /**
     * Copies a raw resource to the given path in 1024-byte chunks until read() returns -1 at the
     * end of the stream. With overwrite false, an existing file is left as it is. Any exception is
     * printed and ignored, leaving whatever was written so far.
     */
    void copyRawResourceToDir(int resourceId, String fileName, boolean overwrite) {
        File ofile = new File(fileName);
        if (!overwrite && ofile.exists()) {
            return;
        }
        try (InputStream is = getResources().openRawResource(resourceId);
             FileOutputStream fos = new FileOutputStream(ofile)) {
            byte[] buffer = new byte[1024];
            int byteCount;
            while ((byteCount = is.read(buffer)) > 0) {
                fos.write(buffer, 0, byteCount);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the node list from "vipnodelist". The OkHttp callbacks run on a background thread,
     * so the UI work goes through runOnUiThread or a main-looper Handler. On code 200 the first
     * node becomes the current one; 401 shows a toast and opens login after 1.5 s; other codes
     * show the server's "msg".
     */
    void getNodeList() {
        OKHttpUtil.getInstance().get(getContext(), "vipnodelist", new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                ToastUtil.showErr();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String rtn = response.body().string();
                LogHelper.LogE("ssssNode", rtn);
                String code = JsonUtil.getJsonItem(rtn, "code");
                if ("200".equals(code)) {
                    String data = JsonUtil.getJsonItem(rtn, "data");
                    NodeListModel nodeListModel = GsonUtil.GsonToBean(data, NodeListModel.class);
                    List<NodeListResult> list = nodeListModel.getVip_list();
                    Activity activity = getActivity();
                    // An empty list leaves NODEID at 0; a fragment that is gone shows nothing.
                    if (list == null || list.isEmpty() || activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // These are set on the UI thread, together with setNode, so onResume
                            // and setNode read a complete set.
                            Constants.NODEID = list.get(0).getId();
                            // Builds "country-city" and "<ping>ms": a node with country "A", city
                            // "B" and ping 45 shows "A-B" and "45ms".
                            NODE_AREA = list.get(0).getCountry() + "-" + list.get(0).getCity();
                            NODE_PING = list.get(0).getPing() + "ms";
                            NODE_ICON = list.get(0).getIcon();
                            setNode();
                        }
                    });
                } else if ("401".equals(code)) {
                    ToastUtil.show("登录过期,请重新登录", false);
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Main2Activity.startLoginActivity(requireContext());
                        }
                    }, 1500);
                } else {
                    ToastUtil.show(JsonUtil.getJsonItem(rtn, "msg"));
                }
            }
        });
    }

    /**
     * The started look: second background, close icon and the disconnect label.
     */
    void setServiceViewStarted() {
        mLinBtnStartStop.setBackgroundResource(R.drawable.btn_bg2);
        mImgStartStop.setImageResource(R.drawable.close_connect);
        mTxtStartStop.setText("断开");
    }

    /**
     * The stopped look: first background, default icon and the connect label.
     */
    void setServiceViewStopped() {
        mLinBtnStartStop.setBackgroundResource(R.drawable.btn_bg1);
        mImgStartStop.setImageResource(R.drawable.btn_icon);
        mTxtStartStop.setText("连接");
    }

    /**
     * Draws the flag, area and ping from the static NODE_* fields.
     */
    void setNode() {
        ImageUtil.setimg(getContext(), NODE_ICON, mImgFlag, 0);
        mTxtCountry.setText(NODE_AREA);
        mTxtSpeed.setText(NODE_PING);
    }

    /**
     * Connects to the current node. A stopped or never-reported proxy starts directly; a running
     * one is stopped first with connectingFlag set, and updateViews starts it again once it
     * reports stopped.
     */
    void checkStatus() {
        if (proxyState == -1) {
            start();
        } else if (proxyState == 1) {
            connectingFlag = 1;
            ProxyHelper.stopProxyService(requireContext().getApplicationContext());
        } else if (proxyState == 3) {
            start();
        }
    }

    /**
     * Blocks further taps, asks the server to connect with the mode and node, and on code 200
     * stores the returned server details and calls startOrStopService on the UI thread. Failures
     * and other codes re-enable taps after one second; 401 also opens login after 1.5 s.
     */
    void start() {
        canClickStartStop = false;
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("mode", CONNECT_MODE);
        paramMap.put("node_id", Constants.NODEID);
        paramMap.put("vip_node", Constants.NODEMODEL);
        // Sent as a JSON object with the keys "mode", "node_id" and "vip_node"; Gson turns the map
        // into that object.
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), new Gson().toJson(paramMap));
        OKHttpUtil.getInstance().postWithToken("connect", body, new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        canClickStartStop = true;
                    }
                }, 1000);
                ToastUtil.showErr();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String rtn = response.body().string();
                TroJanModel troJanModel = GsonUtil.GsonToBean(rtn, TroJanModel.class);
                Activity activity = getActivity();
                if (troJanModel.getCode() == 200) {
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SNI = troJanModel.getData().getDomain();
                            PSW = troJanModel.getData().getPassword();
                            ADDR = troJanModel.getData().getServer_ip();
                            PORT = troJanModel.getData().getServer_port();
                            startOrStopService();
                        }
                    });
                } else if (troJanModel.getCode() == 401) {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> canClickStartStop = true, 1000);
                    ToastUtil.show("登录过期,请重新登录", false);
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Main2Activity.startLoginActivity(requireContext());
                        }
                    }, 1500);
                } else {
                    ToastUtil.show(JsonUtil.getJsonItem(rtn, "msg"));
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            canClickStartStop = true;
                        }
                    }, 1000);
                }
            }
        });
    }

    /**
     * Tells the server to disconnect, then calls startOrStopService whatever the response body
     * holds; with proxyState 1 that stops the service. Taps come back through updateViews when the
     * stopped state is reported, or after one second if the request fails.
     */
    void stop() {
        canClickStartStop = false;
        OKHttpUtil.getInstance().getWithToken(requireContext(), "disconnect", new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        canClickStartStop = true;

                    }
                }, 1000);
                ToastUtil.showErr();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String rtn = response.body().string();
                LogHelper.LogE("ssssStop", rtn);
                startOrStopService();
            }
        });
    }

    /**
     * Opens the node list; choosing a node there is picked up in onResume through the static
     * fields.
     */
    void toNodeList() {
        startActivity(new Intent(getContext(), NodeListActivity.class));
    }

    void toRecommend() {
        startActivity(new Intent(getContext(), RecommendActivity.class));
    }

    /**
     * Builds a dialog whose cancel callback dismisses it through the signDialog field, then sets
     * the text and shows it.
     */
    void showSignDialog(String s) {

        signDialog = new SignDialog(requireContext(), new SignDialog.OnSelectedListener() {
            @Override
            public void cancel() {
                if (signDialog != null) {
                    signDialog.dismiss();
                }
            }
        });
        signDialog.setContent(s)
                .show();
    }

    /**
     * Fetches the user's info with the token. On code 200 it stores the "data" JSON under
     * "ele_user_info" and, on the UI thread, maps the vip level "0", "1" or "2" to an icon and
     * label; any other level keeps the previous label. The expiry time is then shown through
     * setTime. 401 opens login after 1.5 s.
     */
    void getUserInfo() {
        OKHttpUtil.getInstance().getWithToken(requireContext(), "userinfo", new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                ToastUtil.showErr();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String rtn = response.body().string();
                LogHelper.LogE("ssssGetUInfo2", rtn);
                UserInfoResult userInfoResult = GsonUtil.GsonToBean(rtn, UserInfoResult.class);
                Activity activity = getActivity();
                if (userInfoResult.getCode() == 200) {
                    if (activity == null) {
                        return;
                    }
                    SPUtils.put(activity, "ele_user_info", JsonUtil.getJsonItem(rtn, "data"));
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            switch (userInfoResult.getData().getVip_level()) {
                                //普通会员(过期)
                                case "0": {
                                    ImageUtil.setimg(requireContext(), R.drawable.open_vip, mImgVip, 0);
                                    mTxtVipState.setText("开通会员");
                                    break;
                                }
                                //VIP
                                case "1": {
                                    ImageUtil.setimg(requireContext(), R.drawable.is_vip, mImgVip, 0);
                                    mTxtVipState.setText("(VIP)会员续费");
                                    break;
                                }
                                //SVIP
                                case "2": {
                                    ImageUtil.setimg(requireContext(), R.drawable.is_vip, mImgVip, 0);
                                    mTxtVipState.setText("(SVP)会员续费");
                                    break;
                                }
                            }
                            setTime(userInfoResult.getData().getEndtime());
                        }
                    });
                } else if (userInfoResult.getCode() == 401) {
                    ToastUtil.show("登录过期,请重新登录", false);
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Main2Activity.startLoginActivity(requireContext());
                        }
                    }, 1500);
                } else {
                    ToastUtil.show(JsonUtil.getJsonItem(rtn, "msg"));
                }
            }
        });
    }

    /**
     * The end time is a string of seconds; an unparsable value leaves 0. It is multiplied by 1000
     * for the millisecond time utilities, so "1000" becomes 1000000 ms. When TimeUtil returns "0"
     * for the remaining time, the expired label is shown and the remaining-time text is hidden;
     * otherwise both the end date and the remaining time are shown.
     */
    void setTime(String time) {
        long t = 0;
        try {
            t = Long.parseLong(time);
        } catch (Exception ignored) {
        }
        String cTime = TimeUtil.timeStamp2Date(t * 1000, "yyyy-MM-dd HH:mm:ss");
        String dTime = TimeUtil.getTimeDifference(System.currentTimeMillis(), t * 1000);
        if ("0".equals(dTime)) {
            mTxtBeVip.setText("已过期");
            mTxtTime.setVisibility(View.INVISIBLE);
        } else {
            mTxtBeVip.setText("到期时间:" + cTime);
            mTxtTime.setVisibility(View.VISIBLE);
            mTxtTime.setText("剩余时间:" + dTime);
        }
    }

    /**
     * Shows the given text in a notice dialog; initView calls it with the config tips.
     */
    void showNoticeDialog(String s) {
        new NoticeDialog(requireContext())
                .setContent(s)
                .show();
    }
}
