/*
 * Shows a payment QR code built from the "url" intent extra, together with the amount from the
 * "price" extra, and lets the user save that image to the album. initData reads the extras before
 * initView uses them. getRootView gives BaseActivity this screen's layout resource.
 */
package io.github.alrerel.igniter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.alrerel.igniter.common.utils.ImageUtil;
import io.github.alrerel.igniter.common.utils.QrCodeUtil;
import io.github.alrerel.igniter.common.utils.ToastUtil;

public class WechatPayActivity extends BaseActivity {
    private Context mContext = WechatPayActivity.this;

    private LinearLayout mLinBtnBack;
    private TextView mTxtTitle;
    private TextView mTxtFee;
    private ImageView mImgQrcode;
    private TextView mTxtSave;
    private TextView mTxtTips;

    /**
     * initData overwrites these defaults; getStringExtra gives null for a missing extra.
     */
    private String url = "";
    private String price = "";
    private String tips = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData must come first because initView reads url and price.
        initData();
        initView();
    }

    void initData() {
        url = getIntent().getStringExtra("url");
        price = getIntent().getStringExtra("price");
    }

    private void initView() {
        getWindow().setStatusBarColor(Color.rgb(0, 31, 63));
        mLinBtnBack = findViewById(R.id.lin_btn_back);
        mTxtTitle = findViewById(R.id.txt_title);
        mTxtFee = findViewById(R.id.txt_fee);
        mImgQrcode = findViewById(R.id.img_qrcode);
        mTxtSave = findViewById(R.id.txt_save);

        mTxtTitle.setText("微信支付");
        // If the price extra is missing, string concatenation shows the text null here.
        mTxtFee.setText("订单金额：￥" + price);

        mLinBtnBack.setOnClickListener(view -> {
            finish();
        });


        // A 600 by 600 pixel bitmap; the save listener captures this same instance, so the saved
        // image matches the displayed one.
        Bitmap qr = QrCodeUtil.createQRImage(url, 600, 600);
        ImageUtil.setimg(mContext, qr, mImgQrcode, 0);
        mTxtSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A toast appears only on success; a failed save shows nothing.
                if (ImageUtil.saveBitmapToAlbum(mContext, qr)) {
                    ToastUtil.show("保存成功");
                }
            }
        });
    }

    @Override
    protected int getRootView() {
        return R.layout.activity_wechat_pay;
    }
}
