/*
 * Shows a splash screen while it finds the server domain, then loads startup data and moves on to
 * Main2Activity. getUrl asks for the domain and retries every 3 seconds on failure. On success it
 * caches the domain, sets Constants.APIURL, and only then starts getRechargeList and getSysConfig,
 * whose endpoint names are relative. The two requests run side by side, but only the sysconfig
 * reply, or its failure, opens the main screen and finishes this activity.
 */
package io.github.alrerel.igniter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import io.github.alrerel.igniter.common.constants.Constants;
import io.github.alrerel.igniter.common.utils.GsonUtil;
import io.github.alrerel.igniter.common.utils.JsonUtil;
import io.github.alrerel.igniter.common.utils.OKHttpUtil;
import io.github.alrerel.igniter.common.utils.SPUtils;
import io.github.alrerel.igniter.common.utils.ToastUtil;
import io.github.alrerel.igniter.model.SysConfigResult;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SplashActivity extends AppCompatActivity {

    /**
     * Both fields point to this activity, so the anonymous callbacks can reach it for preferences,
     * threading and navigation.
     */
    private Context mContext = SplashActivity.this;
    private Activity mActivity = SplashActivity.this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // requestFeature has to run before any content is set, so it stays ahead of setContentView
        // below.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // setStatusBarColor and setNavigationBarColor exist only from API 21, hence the version
        // guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            //虚拟按键的导航条
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
        // The launcher theme is applied before the layout is inflated, so the splash view is built
        // with it.
        setTheme(R.style.AppTheme_Launcher);
        setContentView(R.layout.activity_splash);
        setApiUrl();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // HOME and BACK are consumed by returning true, so back cannot leave the splash while
        // requests are pending; every other key gets default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    void setApiUrl() {
        getUrl();
    }

    void getUrl() {
        OKHttpUtil.getInstance().getUrl(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                ToastUtil.showErr();
                // Without the domain no request can run, so the lookup is tried again.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // The retry is posted to the main looper because OkHttp callbacks run on a
                    // background thread, and the isDestroyed check ends the loop once the activity
                    // is gone.
                    if (!isDestroyed()) {
                        getUrl();
                    }
                }, 3000);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String s = response.body().string();
                // With an empty body no domain is stored, neither follow-up request starts and no
                // retry is scheduled.
                if (s.length() > 0) {
                    String domain = JsonUtil.getJsonItem(s, "domain");
                    SPUtils.put(mContext, "ele_api_url", domain);
                    Constants.APIURL = "https://" + domain + "/index/";

                    getRechargeList();
                    getSysConfig();
                }
            }
        });
    }

    void getRechargeList() {
        Map<String, Object> map = new HashMap<>();
        // Serialised by Gson, the request body is {"admin_id":1}.
        map.put("admin_id", 1);
        String strBody = new Gson().toJson(map);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), strBody);
        OKHttpUtil.getInstance().post("recharge_list", body, new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                ToastUtil.showErr();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String s = response.body().string();
                LogHelper.LogE("ssssrecharge", s);
                String code = JsonUtil.getJsonItem(s, "code");
                // On "200" the whole raw response is cached, not a parsed object; any other code
                // shows the server's msg text.
                if ("200".equals(code)) {
                    SPUtils.put(mContext, "ele_recharge", s);
                    LogHelper.LogE("ssssele_recharge", (String) SPUtils.get(mContext, "ele_recharge", ""));
                } else {
                    ToastUtil.show(JsonUtil.getJsonItem(s, "msg"));
                }
            }
        });
    }

    private void getSysConfig() {
        OKHttpUtil.getInstance().get(mContext, "sysconfig", new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // A failed config request still opens the main screen; runOnUiThread is needed
                // because this callback runs off the UI thread.
                mActivity.runOnUiThread(() -> {
                    startActivity(new Intent(mContext, Main2Activity.class));
                    finish();

                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String result = response.body().string();
                SysConfigResult sysConfigResult = GsonUtil.GsonToBean(result, SysConfigResult.class);
                // The null check covers a reply Gson cannot parse. Navigation below happens either
                // way, so "ele_config_info" may be absent when the main screen opens.
                if (sysConfigResult != null && sysConfigResult.getCode() == 200) {
                    SPUtils.put(mContext, "ele_config_info", result);
                }
                mActivity.runOnUiThread(() -> {
                    toMainActivity();
                    // finish follows the start, so the splash leaves the back stack.
                    finish();
                });
            }
        });
    }


    void toMainActivity() {
        Intent intent = new Intent(mContext, Main2Activity.class);
        startActivity(intent);
    }


}
