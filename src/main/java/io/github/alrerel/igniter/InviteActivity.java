/*
 * Shows the user's invite code, invite count, a QR code of the invite link and a list of tips,
 * fetched from "myinvite". onCreate binds the views with an empty tips adapter, then starts the
 * request. The callback parses the reply into model. On code 200 it posts the view updates with
 * runOnUiThread; otherwise it shows the reply's "msg". The QR, save and copy listeners are set
 * only after a successful reply, so before that those taps do nothing.
 */
package io.github.alrerel.igniter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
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
import io.github.alrerel.igniter.common.utils.QrCodeUtil;
import io.github.alrerel.igniter.common.utils.ToastUtil;
import io.github.alrerel.igniter.model.InviteResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InviteActivity extends BaseActivity {

    private LinearLayout mLinBtnBack;
    private TextView mTxtTitle;
    private TextView mTxtShareId;
    private TextView mTxtShareNum;
    private LinearLayout mLinBtnCopy;
    private LinearLayout mLinBtnSave;
    private ImageView mImgQrcode;
    /**
     * Set once at field initialization and set again in onCreate. Both values are this activity.
     */
    private Context mContext = this;
    private RecyclerView mRecyclerTips;
    /**
     * Replaced by each parsed reply. The click listeners read it when tapped, so they use the
     * latest reply.
     */
    private InviteResult model = new InviteResult();
    /**
     * Holds the tip lines split from the reply before they are handed to the adapter.
     */
    private List<String> tipList = new ArrayList<>();

    private CommonRecyclerAdapter<String> adapter;
    @Override
    protected int getRootView() {
        return R.layout.activity_invite;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        initView();
        initData();
    }

    private void initData(){
        getInviteInfo();
    }
    private void initView(){
        getWindow().setStatusBarColor(Color.rgb(0, 31, 63));
        mLinBtnBack = findViewById(R.id.lin_btn_back);
        mTxtTitle = findViewById(R.id.txt_title);
        mTxtShareId = findViewById(R.id.txt_share_id);
        mTxtShareNum = findViewById(R.id.txt_share_num);
        mLinBtnCopy = findViewById(R.id.lin_btn_copy);
        mLinBtnSave = findViewById(R.id.lin_btn_save);
        mImgQrcode = findViewById(R.id.img_qrcode);
        mRecyclerTips = findViewById(R.id.recycler_tips);

        mLinBtnBack.setOnClickListener(view -> {
            finish();
        });
        mTxtTitle.setText("分享");

        // Binds each tip string to txt_content in one item_invite_tips row.
        adapter = new CommonRecyclerAdapter<String>(InviteActivity.this, R.layout.item_invite_tips) {
            @Override
            public void onUpdate(BaseAdapterHelper helper, String item, int position) {
                helper.setText(R.id.txt_content, item);
            }

        };
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerTips.setLayoutManager(linearLayoutManager);
        mRecyclerTips.setAdapter(adapter);
    }

    private void getInviteInfo(){
       OKHttpUtil.getInstance().getWithToken(this, "myinvite", new Callback() {
           @Override
           public void onFailure(Request request, IOException e) {
               // A network failure only shows a generic error toast. The code, count and QR stay
               // empty.
               ToastUtil.showErr();
           }

           @Override
           public void onResponse(Response response) throws IOException {
               // The body can be read only once, so it is kept in res for both parsing and the
               // "msg" lookup.
               final String res = response.body().string();
               LogHelper.LogE("ssssInvite", res);
               model = GsonUtil.GsonToBean(res, InviteResult.class);
               // 200 here is the code field inside the JSON body, not the HTTP status.
               if(model.getCode() == 200)
               {
                   runOnUiThread(new Runnable() {
                       @Override
                       public void run() {
                           mTxtShareId.setText("推荐码:" + model.getData().getCode());
                           mTxtShareNum.setText("已分享人数：" + model.getData().getInvite_num());
                           // A 320 by 320 QR is shown on screen. Tapping it builds a new 480 by
                           // 480 one for the enlarged view.
                           Bitmap qrCodeBitmap = QrCodeUtil.createQRImage(model.getData().getUrl(), 320 , 320);
                           ImageUtil.setimg(mContext, qrCodeBitmap, mImgQrcode, 0);
                           mImgQrcode.setOnClickListener(view->{
                               Bitmap qr = QrCodeUtil.createQRImage(model.getData().getUrl(), 480 , 480);
                               ImageUtil.showBigPic(qr, mContext);
                           });
                           // Saves the 320 px bitmap captured above, not the larger one. A toast
                           // appears only when saving reports success.
                           mLinBtnSave.setOnClickListener(view->{
                               if(ImageUtil.saveBitmapToAlbum(mContext, qrCodeBitmap))
                                   ToastUtil.show("保存成功");
                           });

                           // Tips come as one string separated by '|'
                           if(model.getData().getContent() != null)
                           {
                               String tipString = model.getData().getContent();
                               if(tipString.contains("|")) {
                                   // split takes a regex, so the pipe is escaped. For example,
                                   // "a|b|c" gives three tips, and "a|b|" gives two, because
                                   // trailing empty strings are dropped.
                                   String[] tips = tipString.split("\\|");
                                   LogHelper.LogE("sssstips", GsonUtil.GsonString(tips));
                                   Collections.addAll(tipList, tips);
                               }
                               else
                                   tipList.add(tipString);
                           }
                           // The adapter receives the collected tips. With null content nothing is
                           // added, and the list stays empty.
                           adapter.addAll(tipList);
                           adapter.notifyDataSetChanged();

                           mLinBtnCopy.setOnClickListener(view->{
                               // Copies the invite URL from the current model to the clipboard.
                               AppUtil.copyTextToClipboard(mContext, model.getData().getUrl(), "复制成功");
                           });
                       }
                   });
               }
               else
               {
                   // Shows the server's "msg" text taken from the raw JSON.
                   ToastUtil.show(JsonUtil.getJsonItem(res, "msg"));
               }
           }
       });
    }




}
