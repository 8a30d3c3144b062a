/*
 * Login screen that checks the typed credentials, posts them as JSON and, on success, stores the
 * returned token and opens Main2Activity. onCreate sets mContext, then initData loads the cached
 * config JSON into sysMode, and initView wires the views. Text watchers keep account and password
 * in step with the two fields. A tap on the login row must pass the canClick gate and canLogin
 * before login runs. Network callbacks close the loading dialog through runOnUiThread, and the
 * token login writes is the shared Constants.TOKEN that Main2Activity reads.
 */
package io.github.alrerel.igniter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import io.github.alrerel.igniter.common.constants.Constants;
import io.github.alrerel.igniter.common.dialog.PrivacyDialog;
import io.github.alrerel.igniter.common.utils.AppUtil;
import io.github.alrerel.igniter.common.utils.GsonUtil;
import io.github.alrerel.igniter.common.utils.JsonUtil;
import io.github.alrerel.igniter.common.utils.OKHttpUtil;
import io.github.alrerel.igniter.common.utils.SPUtils;
import io.github.alrerel.igniter.common.utils.ToastUtil;
import io.github.alrerel.igniter.model.LoginModel;
import io.github.alrerel.igniter.model.SysConfigResult;
import io.github.alrerel.igniter.model.UserInfoResult;

import java.io.IOException;

public class LoginActivity extends BaseActivity implements View.OnClickListener {


    private Context mContext;
    private LinearLayout mLinBtnBack, mLinBtnLogin, mLinBtnRegister, mLinBtnAgree;
    private EditText mEditAccount, mEditPsw;
    private ImageView mImgAgree;
    private TextView mTxtBtnKefu, mTxtYinsi, mTxtXieyi;
    /**
     * Hold the trimmed field text and are updated only by the watchers in initView; both start
     * empty, so canLogin fails until something non-blank is typed.
     */
    private String account = "", password = "";
    /**
     * Starts true, so the agreement row shows as accepted at launch; each tap on the row flips it,
     * and canLogin refuses while it is false.
     */
    private Boolean isChecked = true;
    private PrivacyDialog privacyDialog;
    private int isExit = 0;
    /**
     * The default instance keeps the field non-null when no config is cached; initData replaces it
     * only when the cached string is non-empty.
     */
    private SysConfigResult sysMode = new SysConfigResult();
    /**
     * login clears this and a main-looper post sets it back 2000 ms later, so login taps within
     * those two seconds are dropped whether or not the request has finished.
     */
    private Boolean canClick = true;

    @Override
    protected int getRootView() {
        return R.layout.activity_login;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be assigned before initData, which passes it to SPUtils.get.
        mContext = this;
        initData();
        initView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lin_btn_back:
                finish();
                break;
            case R.id.lin_btn_login:
                if (canClick)
                    if (canLogin()) {
                        login();
                    }
                break;
            case R.id.txt_yinsi:
                // Status 1 builds the dialog from getYinsi; any other value uses getXieyi.
                showPrivacyDialog(1);
                break;
            case R.id.txt_xieyi:
                showPrivacyDialog(2);
                break;
            case R.id.lin_btn_register:
                Intent toRegister = new Intent(mContext, RegisterActivity.class);
                startActivity(toRegister);
                break;
            case R.id.lin_btn_agree:
                isChecked = !isChecked;
                checkAgree();
                break;
            case R.id.txt_btn_kefu:
                // Reads the cache again at tap time instead of using sysMode; when nothing is
                // cached the tap does nothing, otherwise the getCustomer value goes to
                // AppUtil.toMobileBrowser.
                String cfg = (String) SPUtils.get(mContext, "ele_config_info", "");
                if (cfg.length() > 0) {
                    SysConfigResult mode = GsonUtil.GsonToBean(cfg, SysConfigResult.class);
                    AppUtil.toMobileBrowser(mContext, mode.getData().getCustomer());
                }
                break;
        }
    }

    void initData() {
        // Same key as the customer lookup in onClick; an empty result leaves the default sysMode
        // in place.
        String cfg = (String) SPUtils.get(mContext, "ele_config_info", "");
        if (cfg.length() > 0) {
            sysMode = GsonUtil.GsonToBean(cfg, SysConfigResult.class);
        }
    }

    void initView() {
        // rgb(0, 31, 63) is #001f3f, the status bar color Main2Activity uses for its first two
        // tabs.
        getWindow().setStatusBarColor(Color.rgb(0, 31, 63));
        mLinBtnBack = findViewById(R.id.lin_btn_back);
        mLinBtnBack.setOnClickListener(this);
        mEditAccount = findViewById(R.id.edit_account);
        mEditPsw = findViewById(R.id.edit_psw);
        mLinBtnLogin = findViewById(R.id.lin_btn_login);
        mLinBtnLogin.setOnClickListener(this);
        mLinBtnRegister = findViewById(R.id.lin_btn_register);
        mLinBtnRegister.setOnClickListener(this);
        mLinBtnAgree = findViewById(R.id.lin_btn_agree);
        mLinBtnAgree.setOnClickListener(this);
        mTxtBtnKefu = findViewById(R.id.txt_btn_kefu);
        mTxtBtnKefu.setOnClickListener(this);
        mImgAgree = findViewById(R.id.img_agree);
        mTxtYinsi = findViewById(R.id.txt_yinsi);
        mTxtYinsi.setOnClickListener(this);
        mTxtXieyi = findViewById(R.id.txt_xieyi);
        mTxtXieyi.setOnClickListener(this);
        // Runs after mImgAgree is bound so the image matches the initial isChecked of true, which
        // shows agree1.
        checkAgree();

        mEditAccount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming turns whitespace-only input into an empty string, e.g. "  " gives "",
                // which canLogin then rejects.
                if (s != null) {
                    String res = s.toString();
                    LogHelper.LogE("ssss7", res);
                    account = res.trim();
                }
            }
        });
        mEditPsw.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null) {
                    String res = s.toString();
                    password = res.trim();
                }
            }
        });
    }

    /*
     * 检查是否 勾选协议
     * */
    void checkAgree() {
        if (isChecked) {
            mImgAgree.setImageResource(R.drawable.agree1);
        } else {
            mImgAgree.setImageResource(R.drawable.agree2);
        }
    }

    /*
     * 检查是否能登录
     * */
    private Boolean canLogin() {
        // Checks run in the order agreement, account, password; the first failure shows its toast
        // and returns false, so only one message appears per tap.
        if (!isChecked) {
            ToastUtil.show("请先同意隐私政策");
            return false;
        }
        if (account.length() == 0) {
            ToastUtil.show("请输入邮箱");
            return false;
        }
        if (password.length() == 0) {
            ToastUtil.show("请输入密码");
            return false;
        }

        return true;
    }

    /*
     * 登录
     * */
    void login() {
        canClick = false;
        loadingDialog.show();
        LogHelper.LogE("ssss123", "asd");
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                canClick = true;
            }
        }, 2000);

        // The trimmed fields go into a LoginModel, which Gson serialises as the application/json
        // request body.
        LoginModel model = new LoginModel();
        model.setUsername(account);
        model.setPassword(password);

        String json = new Gson().toJson(model);

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);

        OKHttpUtil.getInstance().post("login", body, new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // The dialog is closed on the UI thread via runOnUiThread; every branch of both
                // callbacks closes it.
                runOnUiThread(() -> loadingDialog.close());
                ToastUtil.showErr();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String rep = response.body().string();
                // code is read from the JSON as a string and compared with "200"; any other value
                // takes the else branch and shows the server's msg.
                String code = JsonUtil.getJsonItem(rep, "code");
                LogHelper.LogE("ssssLogin12", code);
                if ("200".equals(code)) {
                    String data = JsonUtil.getJsonItem(rep, "data");
                    // The access_token inside data becomes the shared Constants.TOKEN, which
                    // Main2Activity.hasToken tests, and is also persisted under ele_token.
                    Constants.TOKEN = JsonUtil.getJsonItem(data, "access_token");
                    SPUtils.put(mContext, "ele_token", Constants.TOKEN);
                    runOnUiThread(() -> loadingDialog.close());
                    ToastUtil.toast("登录成功", 1500);
                    // The 1500 ms delay equals the toast duration, so the message shows before
                    // navigation. finish removes this screen from the back stack. The from=Login
                    // extra makes Main2Activity.onNewIntent show its first page when an existing
                    // instance receives the intent.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(mContext, Main2Activity.class);
                            intent.putExtra("from", "Login");
                            startActivity(intent);
                            finish();
                        }
                    }, 1500);

                } else {
                    runOnUiThread(() -> loadingDialog.close());
                    ToastUtil.show(JsonUtil.getJsonItem(rep, "msg"));
                }
            }
        });
    }

    /*
     * 获取个人信息
     * */
    void getUserInfo() {
        // Fetches user info with the stored token. The reply is parsed into UserInfoResult, and
        // only a non-200 code has a visible effect: the loading dialog closes and msg is shown.
        OKHttpUtil.getInstance().getWithToken(mContext, "userinfo", new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                runOnUiThread(() -> loadingDialog.close());
                ToastUtil.showErr();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String rep = response.body().string();
                UserInfoResult mode = GsonUtil.GsonToBean(rep, UserInfoResult.class);
                if (mode.getCode() != 200) {
                    runOnUiThread(() -> loadingDialog.close());
                    ToastUtil.show(JsonUtil.getJsonItem(rep, "msg"));
                }
            }
        });
    }

    /*
     * 显示 协议弹窗
     * */
    void showPrivacyDialog(int status) {
        // A new dialog is built on each call and replaces the previous reference; its title,
        // content and confirm text depend on status.
        privacyDialog = new PrivacyDialog(mContext);
        if (status == 1) {
            LogHelper.LogE("ssssdia1", sysMode.getData().getYinsi());
            privacyDialog.setTitle("隐私政策")
                    .setContent(sysMode.getData().getYinsi())
                    .setConfirmText("确认隐私政策")
                    .show();
        } else {
            LogHelper.LogE("ssssdia2", sysMode.getData().getXieyi());
            privacyDialog.setTitle("用户协议")
                    .setContent(sysMode.getData().getXieyi())
                    .setConfirmText("确认用户协议")
                    .show();
        }
    }
}
