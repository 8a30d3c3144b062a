/*
 * Registers an account from the entered email and password, then logs in with the same credentials
 * and opens Main2Activity. Text watchers copy each input into a string field as the user types. A
 * register tap checks those strings in canRegister, then register posts them as JSON to
 * "register". On code 200, the access token from the response goes into Constants.TOKEN and shared
 * preferences. login then posts to "login", stores its token the same way and, after 1.5 seconds,
 * starts Main2Activity with "from" set to "Register" and closes this screen. A two-second flag
 * blocks repeated register taps.
 */
package io.github.alrerel.igniter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import io.github.alrerel.igniter.common.constants.Constants;
import io.github.alrerel.igniter.common.utils.AppUtil;
import io.github.alrerel.igniter.common.utils.GsonUtil;
import io.github.alrerel.igniter.common.utils.JsonUtil;
import io.github.alrerel.igniter.common.utils.OKHttpUtil;
import io.github.alrerel.igniter.common.utils.SPUtils;
import io.github.alrerel.igniter.common.utils.ToastUtil;
import io.github.alrerel.igniter.model.BaseModel;
import io.github.alrerel.igniter.model.LoginModel;
import io.github.alrerel.igniter.model.RegisterModel;
import io.github.alrerel.igniter.model.SysConfigResult;

import java.io.IOException;

public class RegisterActivity extends BaseActivity implements View.OnClickListener   {
    private RelativeLayout mRelTitleBar;
    private ImageView mImgPswShow, mImgPsw2Show;
    private LinearLayout mLinBtnBack, mLinBtnPswShow, mLinBtnPsw2Show, mLinBtnRegister;
    private TextView mTxtBtnKefu;
    private EditText mEditAccount, mEditPsw, mEditPsw2, mEditInvite;
    /**
     * Visibility flags for the two password fields. The eye buttons toggle them, and checkPswShow
     * and checkPsw2Show apply them.
     */
    private Boolean pswShow = false, psw2Show = false;
    /**
     * Copies of the inputs kept by the text watchers. canRegister, register and login read these,
     * never the EditTexts directly.
     */
    private String account = "", password = "", password2 = "", inviteCode = "";
    /**
     * Caret positions saved across an input-type change.
     */
    int pswPosition, psw2Position;
    private Context mContext;
    /**
     * False for two seconds after each register call. Taps in that window are ignored.
     */
    private Boolean canClick = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        // mContext is set after initView. The click and network handlers that read it only run
        // later, after a user tap.
        mContext = this;
    }

    @Override
    protected int getRootView() {
        return R.layout.activity_register;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lin_btn_back:
                finish();
                break;
            case R.id.lin_btn_psw_show:
                pswShow = !pswShow;
                checkPswShow();
                break;
            case R.id.lin_btn_psw2_show:
                psw2Show = !psw2Show;
                checkPsw2Show();
                break;
            case R.id.lin_btn_register:
                // The invite watcher ignores empty text, so a cleared invite field would keep the
                // last code. It is reset here before sending.
                if (mEditInvite.getText().toString().length()==0){
                    inviteCode="";
                }
                // While canClick is false, a tap does nothing, not even the validation toasts.
                if (canClick){
                    if (canRegister()) {
                        register();
                    }
                }
                break;
            case R.id.txt_btn_kefu:
                // The empty result is replaced only when a stored config exists. With no stored
                // "ele_config_info", the tap does nothing.
                SysConfigResult configResult = new SysConfigResult();
                String eleConfigInfo = (String) SPUtils.get(mContext, "ele_config_info", "");
                if (eleConfigInfo.length() > 0) {
                    configResult = GsonUtil.GsonToBean(eleConfigInfo, SysConfigResult.class);
                    // Opens the customer URL from the cached system config in the mobile browser.
                    AppUtil.toMobileBrowser(mContext, configResult.getData().getCustomer());
                }
                break;
            default:
                break;
        }
    }

    private void initView() {
        getWindow().setStatusBarColor(Color.rgb(0, 31, 63));
        mRelTitleBar = findViewById(R.id.rel_title_bar);
        mImgPswShow = findViewById(R.id.img_psw_show);
        mImgPsw2Show = findViewById(R.id.img_psw2_show);
        mLinBtnBack = findViewById(R.id.lin_btn_back);
        mLinBtnPswShow = findViewById(R.id.lin_btn_psw_show);
        mLinBtnPsw2Show = findViewById(R.id.lin_btn_psw2_show);
        mLinBtnRegister = findViewById(R.id.lin_btn_register);
        mTxtBtnKefu = findViewById(R.id.txt_btn_kefu);
        mLinBtnBack.setOnClickListener(this);
        mLinBtnPswShow.setOnClickListener(this);
        mLinBtnPsw2Show.setOnClickListener(this);
        mLinBtnRegister.setOnClickListener(this);
        mTxtBtnKefu.setOnClickListener(this);
        mEditAccount = findViewById(R.id.edit_account);
        mEditPsw = findViewById(R.id.edit_psw);
        mEditPsw2 = findViewById(R.id.edit_psw2);
        mEditInvite = findViewById(R.id.edit_invite);
        mEditAccount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            // The trimmed text is stored on every change, so clearing the field clears account.
            // The same rule applies to both password fields.
            @Override
            public void afterTextChanged(Editable editable) {
                if (editable != null) {
                    String str = editable.toString();
                    account = str.trim();
                }
            }
        });
        mEditPsw.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable != null) {
                    String str = editable.toString();
                    password = str.trim();
                }
            }
        });
        mEditPsw2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable != null) {
                    String str = editable.toString();
                    password2 = str.trim();
                }
            }
        });
        mEditInvite.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only non-empty input changes inviteCode; the register tap clears it for an empty field.
                if (editable.length()>0){
                    String str = editable.toString();
                    if (str.length() > 0) {
                        inviteCode = str.trim();
                    }
                }
                LogHelper.LogE("ssssedit1", inviteCode);
            }
        });
    }

    /**
     * Applies pswShow to the password field: the visible-password input type and the show icon
     * when true, the masked type and the hide icon when false. The caret position is read before
     * setInputType and set again after it, so the cursor stays where the user left it.
     */
    private void checkPswShow() {
        if (pswShow) {
            pswPosition = mEditPsw.getSelectionStart();
            mEditPsw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            mEditPsw.setSelection(pswPosition);
            mImgPswShow.setImageResource(R.drawable.show);
        } else {
            pswPosition = mEditPsw.getSelectionStart();
            mEditPsw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            mEditPsw.setSelection(pswPosition);
            mImgPswShow.setImageResource(R.drawable.hide);
        }
    }

    /**
     * Same steps as checkPswShow, for the confirmation field and driven by psw2Show.
     */
    private void checkPsw2Show() {
        if (psw2Show) {
            psw2Position = mEditPsw2.getSelectionStart();
            mEditPsw2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            mEditPsw2.setSelection(psw2Position);
            mImgPsw2Show.setImageResource(R.drawable.show);
        } else {
            psw2Position = mEditPsw2.getSelectionStart();
            mEditPsw2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            mEditPsw2.setSelection(psw2Position);
            mImgPsw2Show.setImageResource(R.drawable.hide);
        }
    }

    /**
     * 输入项判断
     */
    private Boolean canRegister() {
        // The checks run in order and stop at the first failure, each with its own toast: empty
        // email, empty password, empty confirmation, then a mismatch. Example: "abc" and "abc "
        // pass, since both sides are trimmed before the comparison.
        if (account.trim().length() == 0) {
            ToastUtil.show("请输入邮箱");
            return false;
        } else if (password.trim().length() == 0) {
            ToastUtil.show("请输入密码");
            return false;
        } else if (password2.trim().length() == 0) {
            ToastUtil.show("请确认密码");
            return false;
        } else if (!password.trim().equals(password2.trim())) {
            ToastUtil.show("两次输入不一致");
            return false;
        }
        return true;
    }

    /**
     * 注册方法
     */
    private void register() {
        // Cleared before the request starts and set back on the main thread after 2000 ms,
        // whatever the request returns. A second tap within two seconds is therefore ignored.
        canClick = false;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                canClick = true;
            }
        }, 2000);
        RegisterModel registerModel = new RegisterModel();
        registerModel.setUsername(account);
        registerModel.setPassword(password);
        // admin_id is always sent as the fixed string "1".
        registerModel.setAdmin_id("1");
        // When no invite was entered, the onClick reset makes this an empty string.
        registerModel.setInvite_id(inviteCode);
        String json = new Gson().toJson(registerModel);
        LogHelper.LogE("ssssReg1", account);
        // The body is the Gson JSON of registerModel, sent as application/json.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), json);
        // This call passes no context and goes through plain post, not getWithToken.
        OKHttpUtil.getInstance().post("register", requestBody, new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                ToastUtil.showErr();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String resultString = response.body().string();
                // Parsed into BaseModel only for the code and msg. The token is read from the raw
                // string below.
                BaseModel model = GsonUtil.GsonToBean(resultString, BaseModel.class);
                LogHelper.LogE("ssssReg2", String.valueOf(model.getCode()));
                if (model.getCode() == 200) {
                    // The token is nested: the "data" item is read as JSON text, then
                    // "access_token" is read from that.
                    Constants.TOKEN = JsonUtil.getJsonItem(JsonUtil.getJsonItem(resultString, "data"), "access_token");
                    SPUtils.put(mContext, "ele_token", Constants.TOKEN);
                    // The toast and the login call run on the UI thread. login then sends its own
                    // request.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.toast("注册成功,登录中..", 1500);
                            login();
                        }
                    });
                } else {
                    // On failure, the message comes from the parsed model here, while login reads
                    // "msg" from the raw JSON.
                    ToastUtil.show(model.getMsg());
                }
            }
        });
    }

    /**
     * 获取token并登录
     */
    private void login() {
        // Reuses the account and password fields that register just sent.
        LoginModel loginModel = new LoginModel();
        loginModel.setUsername(account);
        loginModel.setPassword(password);
        String json = new Gson().toJson(loginModel);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), json);
        OKHttpUtil.getInstance().post("login", requestBody, new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                ToastUtil.showErr();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String resultString = response.body().string();
                // The code is compared as the string "200" taken from the raw JSON, not parsed
                // into a model.
                if ("200".equals(JsonUtil.getJsonItem(resultString, "code"))) {
                    //login success
                    Constants.TOKEN = JsonUtil.getJsonItem(JsonUtil.getJsonItem(resultString, "data"), "access_token");
                    // Overwrites the token saved after registration with the one returned by
                    // login.
                    SPUtils.put(mContext, "ele_token", Constants.TOKEN);
                    // The 1500 ms delay equals the duration passed to the success toast in
                    // register.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(mContext, Main2Activity.class);
                            intent.putExtra("from", "Register");
                            startActivity(intent);
                            // finish closes this screen, so going back from Main2Activity does not
                            // return to the register form.
                            finish();
                        }
                    }, 1500);
                } else {
                    ToastUtil.show(JsonUtil.getJsonItem(resultString, "msg"));
                }
            }
        });
    }
}
