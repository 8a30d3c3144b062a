/*
 * Shows the user's profile screen: the cached login details, a row of menu buttons and an update
 * hint, and it handles logout. On creation it loads the stored user and config JSON, fetches the
 * question list and compares the installed version code with the configured one, and only then
 * binds views and fills them. onResume repeats the cache load and refresh, so changes made by
 * other screens show on return. Network callbacks from OKHttpUtil write shared preferences or the
 * token, and UI refreshes after logout are posted back to the main thread.
 */
package io.github.alrerel.igniter.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import io.github.alrerel.igniter.AboutUsActivity;
import io.github.alrerel.igniter.InviteActivity;
import io.github.alrerel.igniter.LogHelper;
import io.github.alrerel.igniter.LoginActivity;
import io.github.alrerel.igniter.Main2Activity;
import io.github.alrerel.igniter.PurchaseHistoryActivity;
import io.github.alrerel.igniter.QuestionActivity;
import io.github.alrerel.igniter.R;
import io.github.alrerel.igniter.common.constants.Constants;
import io.github.alrerel.igniter.common.dialog.CommonDialog;
import io.github.alrerel.igniter.common.utils.AppUtil;
import io.github.alrerel.igniter.common.utils.GsonUtil;
import io.github.alrerel.igniter.common.utils.JsonUtil;
import io.github.alrerel.igniter.common.utils.OKHttpUtil;
import io.github.alrerel.igniter.common.utils.SPUtils;
import io.github.alrerel.igniter.common.utils.ToastUtil;
import io.github.alrerel.igniter.model.QuestionResult;
import io.github.alrerel.igniter.model.SysConfigResult;
import io.github.alrerel.igniter.model.TroJanModel;
import io.github.alrerel.igniter.model.UserInfoResult;

import java.io.IOException;

public class MySelfFragment extends Fragment implements View.OnClickListener {
    private TextView mTxtUserId;
    private TextView mTxtEmail;
    private TextView mTxtUpdate;
    private LinearLayout mLinBtnRecord;
    private LinearLayout mLinBtnShare;
    private LinearLayout mLinBtnAsk;
    private LinearLayout mLinBtnWeb;
    private LinearLayout mLinBtnKefu;
    private LinearLayout mLinBtnLogin;
    private LinearLayout mLinBtnAbout;
    private LinearLayout mLinBtnQuit;
    private LinearLayout mLinBtnUpdate;
    /**
     * Inflated once and reused when the fragment's view is recreated, so later onCreateView calls
     * rebind listeners on the same view tree.
     */
    private View rootView;
    /**
     * Kept in a field so the cancel button and the logout network callbacks can dismiss the same
     * dialog instance.
     */
    private CommonDialog commonDialog;
    /**
     * Starts as an empty object so reads never see null before getCache runs; every config value
     * is read through getData(), which stays null until a stored config is parsed.
     */
    private SysConfigResult sysMode = new SysConfigResult();
    /**
     * Replaced by the parsed "ele_user_info" JSON in getCache; setData reads its user id and
     * username only when a token exists.
     */
    private UserInfoResult userModel = new UserInfoResult();
    private ImageView mImgUserHead;
    /**
     * Set by getVersion and read by setData and the update button; nothing here sets it back to
     * false.
     */
    private boolean hasNewVersion = false;

    public static MySelfFragment newInstance() {
        return new MySelfFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A reused rootView must leave its old parent before it is returned, and the layout is
        // inflated only on the first call.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.fragment_myself, container, false);
        }
        // 缓存的rootView需要判断是否已经被加过parent， 如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。

        initData();
        // initData runs first so userModel, sysMode and hasNewVersion are ready when initView ends
        // by calling setData.
        initView();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        LogHelper.LogE("ssssonResume","123");
        // Reloads the cache on every resume, after login or logout elsewhere, so setData shows the
        // current user and token state.
        getQuestionList();
        getCache();
        setData();

    }

    @Override
    public void onClick(View view) {
        // Each case matches a row registered in initView. The web, support and update rows open
        // URLs from the cached config through getData(), so they need a stored config to work.
        switch (view.getId()) {
            case R.id.lin_btn_login:
                Main2Activity.checkToken(requireContext());
                break;
            case R.id.lin_btn_record:
                if (!Main2Activity.hasToken())
                    toActivity(LoginActivity.class);
                toActivity(PurchaseHistoryActivity.class);
                break;
            case R.id.lin_btn_share:
                toActivity(InviteActivity.class);
                break;
            case R.id.lin_btn_ask:
                toActivity(QuestionActivity.class);

                break;
            case R.id.lin_btn_web:
                AppUtil.toMobileBrowser(requireContext(), sysMode.getData().getWeb_url());
                break;
            case R.id.lin_btn_kefu:
                AppUtil.toMobileBrowser(requireContext(), sysMode.getData().getCustomer());
                break;
            case R.id.lin_btn_about:
                toActivity(AboutUsActivity.class);
                break;
            case R.id.lin_btn_update:
                // Acts only when getVersion found a newer configured version, and then opens
                // web_url, not version_url.
                if (hasNewVersion)
                    AppUtil.toMobileBrowser(requireContext(), sysMode.getData().getWeb_url());

                break;
            case R.id.lin_btn_quit:
                showQuitDialog();
                break;
        }

    }

    /**
     * getCache must come before getVersion, because the version check reads the config loaded into
     * sysMode.
     */
    void initData() {
        getQuestionList();
        getCache();
        getVersion();

    }


    /**
     * Runs again after logout, which binds the views and listeners a second time before setData
     * repaints them.
     */
    void initView() {
        mImgUserHead = rootView.findViewById(R.id.img_user_head);
        mLinBtnLogin = rootView.findViewById(R.id.lin_btn_login);
        mTxtUserId = rootView.findViewById(R.id.txt_user_id);
        mTxtEmail = rootView.findViewById(R.id.txt_email);
        mLinBtnRecord = rootView.findViewById(R.id.lin_btn_record);
        mLinBtnShare = rootView.findViewById(R.id.lin_btn_share);
        mLinBtnAsk = rootView.findViewById(R.id.lin_btn_ask);
        mLinBtnWeb = rootView.findViewById(R.id.lin_btn_web);
        mLinBtnKefu = rootView.findViewById(R.id.lin_btn_kefu);
        mLinBtnAbout = rootView.findViewById(R.id.lin_btn_about);
        mLinBtnQuit = rootView.findViewById(R.id.lin_btn_quit);
        mLinBtnUpdate = rootView.findViewById(R.id.lin_btn_update);
        mTxtUpdate = rootView.findViewById(R.id.txt_update);

        mLinBtnLogin.setOnClickListener(this);
        mLinBtnRecord.setOnClickListener(this);
        mLinBtnShare.setOnClickListener(this);
        mLinBtnAsk.setOnClickListener(this);
        mLinBtnWeb.setOnClickListener(this);
        mLinBtnKefu.setOnClickListener(this);
        mLinBtnAbout.setOnClickListener(this);
        mLinBtnQuit.setOnClickListener(this);
        mLinBtnUpdate.setOnClickListener(this);

        setData();
    }

    void getCache() {
        // SPUtils returns the "" default when no value is stored; the length check then keeps the
        // default objects instead of parsing an empty string.
        String userJson = (String) SPUtils.get(requireContext(), "ele_user_info", "");
        if (userJson.length() > 0) {
            userModel = GsonUtil.GsonToBean(userJson, UserInfoResult.class);
        }
        String s = (String) SPUtils.get(getContext(), "ele_config_info", "");
        if (s.length() > 0) {
            sysMode = GsonUtil.GsonToBean(s, SysConfigResult.class);
        }
    }


    void getVersion() {
        PackageManager packageManager = requireContext().getPackageManager();
        try {
            long version = packageManager.getPackageInfo(requireActivity().getPackageName(), 0).getLongVersionCode();
            // Compares the installed long version code with the config's version string parsed as
            // a decimal long: installed 5 and config "7" sets hasNewVersion. A null config or
            // version skips the check. A non-numeric string throws NumberFormatException, which
            // only the NameNotFoundException catch below does not cover.
            if (sysMode.getData() != null && sysMode.getData().getVersion() != null && version < Long.parseLong(sysMode.getData().getVersion())) {
                hasNewVersion = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    void setData() {
        // The update text changes only when an update exists; otherwise the layout's own text
        // stays.
        if (hasNewVersion) {
            mTxtUpdate.setText("有新版本,立即更新");
            mTxtUpdate.setTextColor(Color.WHITE);
        }
        // The record and quit rows show only for a logged-in user. For example, user_id 1024 shows
        // "邀请码:1024" with the username below it.
        if (Main2Activity.hasToken()) {
            mLinBtnRecord.setVisibility(View.VISIBLE);
            mLinBtnQuit.setVisibility(View.VISIBLE);
            mTxtUserId.setText("邀请码:" + userModel.getUser_id());
            mTxtEmail.setText(userModel.getUsername());
        } else {
            mLinBtnRecord.setVisibility(View.GONE);
            mLinBtnQuit.setVisibility(View.GONE);
            mTxtUserId.setText("请登录");
            mTxtEmail.setText("点击登录/注册");
        }
    }

    void showQuitDialog() {
        // Confirm starts the logout request and leaves the dialog open; the quitApp callbacks
        // close it on failure or on either response branch.
        commonDialog = new CommonDialog(requireContext(), new CommonDialog.OnSelectedListener() {
            @Override
            public void confirm() {
                quitApp();
            }

            @Override
            public void cancel() {
                if (commonDialog != null)
                    commonDialog.dismiss();
            }
        });
        commonDialog.setContent("确认退出登录").show();
    }

    void quitApp() {
        // The quit endpoint takes an empty JSON body; postWithToken adds the current token.
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), "");
        OKHttpUtil.getInstance().postWithToken("quit", body, new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                ToastUtil.showErr();
                if (commonDialog != null) commonDialog.dismiss();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String jsonResult = response.body().string();
                LogHelper.LogE("ssssQuit", jsonResult);
                TroJanModel quitResult = GsonUtil.GsonToBean(jsonResult, TroJanModel.class);
                // Only code 200 clears Constants.TOKEN and the stored user and token. initView is
                // then posted to the UI thread, because this callback does not run on the main
                // thread.
                if (quitResult.getCode() == 200) {
                    if (commonDialog != null) commonDialog.dismiss();
                    Constants.TOKEN = "";
                    SPUtils.remove(requireContext(), "ele_user_info");
                    SPUtils.remove(requireContext(), "ele_token");
                    requireActivity().runOnUiThread(() -> initView());
                } else {
                    if (commonDialog != null) commonDialog.dismiss();
                    // Any other code shows the server's "msg" field and keeps the user logged in.
                    ToastUtil.show(JsonUtil.getJsonItem(jsonResult, "msg"));
                }
            }
        });
    }

    void getQuestionList() {

        // Fetches the question list and caches the raw JSON under "ele_question" when the code is
        // 200; otherwise it shows the server's "msg" field.
        OKHttpUtil.getInstance().get(this.getContext(), "question",
                new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        ToastUtil.showErr();
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        String jsonResult = response.body().string();
                        LogHelper.LogE("ssssQuset2", jsonResult);
                        QuestionResult question = GsonUtil.GsonToBean(jsonResult, QuestionResult.class);
                        if (question.getCode() == 200) {
                            SPUtils.put(requireContext(), "ele_question", jsonResult);
                            LogHelper.LogE("ssssQuset22",(String) SPUtils.get(getContext(), "ele_question", ""));

                        } else {
                            ToastUtil.show(JsonUtil.getJsonItem(jsonResult, "msg"));
                        }
                    }
                });

    }

    private String subStringEmail(String email) {
        return email.substring(0, 1) + "***" +
                email.substring(email.indexOf("@") - 1);
    }

    void toActivity(Class c) {
        Intent intent = new Intent(requireContext(), c);
        startActivity(intent);
    }

}
