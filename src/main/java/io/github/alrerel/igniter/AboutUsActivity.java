/*
 * Shows an about screen whose body text comes from a config JSON cached in shared preferences
 * under "ele_config_info". onCreate runs the base window setup, binds the views, then fills the
 * text.
 */
package io.github.alrerel.igniter;

import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.alrerel.igniter.common.utils.GsonUtil;
import io.github.alrerel.igniter.common.utils.SPUtils;
import io.github.alrerel.igniter.model.SysConfigResult;

public class AboutUsActivity extends BaseActivity {
    private LinearLayout mLinBtnBack;
    private TextView mTxtTitle;
    private TextView mTxtContent;
    private Context mContext;
    private SysConfigResult sysMode = new SysConfigResult();
    @Override
    protected int getRootView() {
        return R.layout.activity_about_us;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // initView must run before initData, because initData writes into mTxtContent.
        initView();
        initData();
    }

    void initView() {
        mLinBtnBack = findViewById(R.id.lin_btn_back);
        mTxtTitle = findViewById(R.id.txt_title);
        mTxtContent = findViewById(R.id.txt_content);

        mTxtTitle.setText("关于我们");
        mLinBtnBack.setOnClickListener(view -> {
            finish();
        });
    }

    void initData() {
        // The default "" means no cached config, so the length check skips parsing and leaves the
        // content view unchanged; otherwise the JSON is parsed and its about text is shown.
        String res = (String) SPUtils.get(this, "ele_config_info", "");
        if (res.length() > 0) {
            sysMode = GsonUtil.GsonToBean(res, SysConfigResult.class);
            mTxtContent.setText(sysMode.getData().getAbout());
        }
    }
}
