/*
 * Shows the signed-in user's invite screen: the invite code, a QR code built from the invite URL,
 * a list of tips, and buttons to copy the code or link, save a poster image and claim a sign-in
 * reward. onCreateView keeps one inflated root view and then runs initData, which fetches invite
 * info when Main2Activity.hasToken() is true, followed by initView, which binds views and the tip
 * adapter. onResume fetches again only while model holds no data. Response callbacks switch to the
 * UI thread through the host activity before they touch views or replace model. sign() blocks
 * repeat taps with the canClickSign flag and shows a dialog with the reward on success.
 */
package io.github.alrerel.igniter.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.classic.adapter.BaseAdapterHelper;
import com.classic.adapter.CommonRecyclerAdapter;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import io.github.alrerel.igniter.LogHelper;
import io.github.alrerel.igniter.Main2Activity;
import io.github.alrerel.igniter.R;
import io.github.alrerel.igniter.common.dialog.SignDialog;
import io.github.alrerel.igniter.common.utils.AppUtil;
import io.github.alrerel.igniter.common.utils.GsonUtil;
import io.github.alrerel.igniter.common.utils.ImageUtil;
import io.github.alrerel.igniter.common.utils.JsonUtil;
import io.github.alrerel.igniter.common.utils.OKHttpUtil;
import io.github.alrerel.igniter.common.utils.PermissionUtils;
import io.github.alrerel.igniter.common.utils.QrCodeUtil;
import io.github.alrerel.igniter.common.utils.ToastUtil;
import io.github.alrerel.igniter.customview.CircleImageView;
import io.github.alrerel.igniter.customview.CustomPopWindow;
import io.github.alrerel.igniter.model.InviteResult;
import io.github.alrerel.igniter.model.SignResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InviteFragment extends Fragment {
    /**
     * Starts as an empty InviteResult rather than null, so onResume can call getData() before any
     * fetch has succeeded.
     */
    InviteResult model = new InviteResult();
    Context mContext;
    CommonRecyclerAdapter<String> adapter;
    /**
     * Tip strings split from the server's content field; rebuilt on each successful fetch that
     * carries content.
     */
    List<String> tipList = new ArrayList<>();
    ImageView mImgQrcode;
    TextView mTxtCode;
    LinearLayout mLinBtnSign, mLinBtnCreateLink, mLinBtnSave;
    RelativeLayout mRelPoster;
    ImageView mImgPosterQrcode;
    TextView mTxtPosterCode;
    TextView mTxtBtnCopy;
    private SignDialog signDialog;
    private View rootView;
    private TextView mTxtTitle;
    private CircleImageView mImgUserHead;
    private TextView mTxtUserName;
    private RecyclerView mRecyclerTips;
    private RelativeLayout mContainer;
    /**
     * Set to false for 2 seconds after each sign tap, so taps in that window do not start another
     * request.
     */
    boolean canClickSign = true;
    CustomPopWindow mPosterPopWindow;

    public InviteFragment() {

    }

    public static InviteFragment newInstance() {
        return new InviteFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root view is inflated once and kept when the view is recreated; on reuse it is first
        // detached from its old parent, because a view can have only one parent and adding it
        // again would throw IllegalStateException.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_invite, container, false);
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        // initData must run first because it sets mContext, which the adapter and layout manager
        // in initView need; it also fetches again each time the view is created while a token
        // exists.
        initData();
        initView();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Covers a login that happens after the view was created, or an earlier fetch that failed
        // or was dropped, while avoiding a refetch once data is loaded.
        if (Main2Activity.hasToken()) {
            if (model.getData() == null) {
                getInviteInfo();
            }
        }
    }

    void initData() {
        mContext = requireContext();
        if (Main2Activity.hasToken()) {
            getInviteInfo();
        }
    }

    void initView() {
        mTxtTitle = rootView.findViewById(R.id.txt_title);
        mImgUserHead = rootView.findViewById(R.id.img_user_head);
        mTxtUserName = rootView.findViewById(R.id.txt_user_name);
        mTxtBtnCopy = rootView.findViewById(R.id.txt_btn_copy);
        mRecyclerTips = rootView.findViewById(R.id.recycler_tips);
        mLinBtnCreateLink = rootView.findViewById(R.id.lin_btn_create_link);
        mLinBtnSign = rootView.findViewById(R.id.lin_btn_sign);
        mLinBtnSave = rootView.findViewById(R.id.lin_btn_save);
        mImgQrcode = rootView.findViewById(R.id.img_qrcode);
        mTxtCode = rootView.findViewById(R.id.txt_code);

        mContainer = rootView.findViewById(R.id.container);
        mRelPoster = rootView.findViewById(R.id.rel_poster);
        mImgPosterQrcode = rootView.findViewById(R.id.img_poster_qrcode);
        mTxtPosterCode = rootView.findViewById(R.id.txt_poster_code);

        // Binds each tip string to txt_content in one item_invite_tips2 row.
        adapter = new CommonRecyclerAdapter<String>(mContext, R.layout.item_invite_tips2) {
            @Override
            public void onUpdate(BaseAdapterHelper helper, String item, int position) {
                helper.setText(R.id.txt_content, item);
            }
        };
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        mRecyclerTips.setLayoutManager(layoutManager);
        mRecyclerTips.setAdapter(adapter);

    }


    /**
     * 获取邀请信息
     */
    private void getInviteInfo() {
        // Authenticated GET to "myinvite"; a transport failure shows only the generic error toast,
        // and model stays unchanged.
        OKHttpUtil.getInstance().getWithToken(mContext, "myinvite", new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                ToastUtil.showErr();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The body can be read only once, so the same string is used both for Gson parsing
                // and for the "msg" lookup on failure.
                String resultString = response.body().string();
                LogHelper.LogE("ssssInvite", resultString);
                InviteResult result = GsonUtil.GsonToBean(resultString, InviteResult.class);
                Activity activity = getActivity();
                // 200 means success; any other code shows the server's "msg" field instead.
                if (result.getCode() == 200) {
                    // When the fragment is detached the result is dropped and model stays empty,
                    // so the next onResume fetches again.
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only a loaded result replaces model, which the buttons below read.
                            model = result;
                            // The numeric code becomes display text by concatenation, e.g. 12345
                            // gives "12345" and "用户12345".
                            int code = model.getData().getCode();
                            mTxtCode.setText(code + "");
                            mTxtUserName.setText("用户" + code);

                            // One 320x320 bitmap serves both the on-screen QR and the poster QR;
                            // tapping the QR builds a new 480x480 one for the enlarged view.
                            Bitmap qrCodeBitmap = QrCodeUtil.createQRImage(model.getData().getUrl(), 320, 320);
                            ImageUtil.setimg(mContext, qrCodeBitmap, mImgQrcode, 0); //显示二维码
                            mImgQrcode.setOnClickListener(v -> {
                                ImageUtil.showBigPic(QrCodeUtil.createQRImage(model.getData().getUrl(), 480, 480), mContext);
                            });

                            ImageUtil.setimg(mContext, qrCodeBitmap, mImgPosterQrcode, 0);
                            mTxtPosterCode.setText("邀请码:" + code);

                            // Saving captures the mRelPoster layout as a bitmap and writes it to
                            // the album; without storage permission it first requests the STORAGE
                            // group and repeats the same capture once permission is granted.
                            mLinBtnSave.setOnClickListener(v -> {
                                if (PermissionUtils.hasReadWriteExtStoragePermission(mContext)) {
                                    Bitmap poster = ImageUtil.captureView(mRelPoster);
                                    if (ImageUtil.saveBitmapToAlbum(mContext, poster)) {
                                        ToastUtil.show("保存成功");
                                    }
                                } else {
                                    XXPermissions.with(requireContext())
                                            .permission(Permission.Group.STORAGE)
                                            .request(new OnPermissionCallback() {
                                                @Override
                                                public void onGranted(List<String> permissions, boolean all) {
                                                    Bitmap poster = ImageUtil.captureView(mRelPoster);
                                                    if (ImageUtil.saveBitmapToAlbum(mContext, poster)) {
                                                        ToastUtil.show("保存成功");
                                                    }
                                                }

                                                @Override
                                                public void onDenied(List<String> permissions, boolean never) {
                                                    // never means the permission was permanently denied,
                                                    // so the system settings page is the only way left
                                                    // to grant it.
                                                    if (never) {
                                                        ToastUtil.show("您已拒绝储存权限，请从设置中打开储存权限方能储存图片");
                                                        // 如果是被永久拒绝就跳转到应用权限系统设置页面
                                                        XXPermissions.startPermissionActivity(requireActivity(), permissions);
                                                    } else {
                                                        ToastUtil.show("您已拒绝储存权限，暂不能储存图片");
                                                    }
                                                }
                                            });
                                }
                            });

                            // Content is split on "|", e.g. "a|b|c" gives three tips; a string
                            // with no pipe becomes a single tip.
                            if (model.getData().getContent() != null) {
                                tipList.clear();
                                adapter.clear();
                                String tipString = model.getData().getContent();
                                if (tipString.contains("|")) {
                                    // split takes a regex, so the pipe is escaped; Java's split
                                    // drops trailing empty pieces, so "a|b|" yields two tips.
                                    String[] tips = tipString.split("\\|");
                                    LogHelper.LogE("sssstips", GsonUtil.GsonString(tips));
                                    Collections.addAll(tipList, tips);
                                } else {
                                    tipList.add(tipString);
                                }
                            }
                            adapter.addAll(tipList);
                            adapter.notifyDataSetChanged();
                            // The click listeners are attached only after a successful load, so
                            // these buttons do nothing until the first fetch succeeds.
                            mLinBtnSign.setOnClickListener(v -> {
                                if (canClickSign) {
                                    sign();
                                }

                            });
                            mLinBtnCreateLink.setOnClickListener(v -> {
                                AppUtil.copyTextToClipboard(mContext, model.getData().getUrl(), "已复制链接");

                            });
                            mTxtBtnCopy.setOnClickListener(v -> {
                                // Copies the code captured when this load ran, not a value read at
                                // click time.
                                AppUtil.copyTextToClipboard(mContext, code + "", "复制成功");
                            });

                        }
                    });
                } else {
                    ToastUtil.show(JsonUtil.getJsonItem(resultString, "msg"));
                }
            }
        });
    }

    /**
     * 签到
     */
    void sign() {
        // The flag comes back after 2000 ms on the main looper whatever the request outcome, so at
        // most one sign request starts per 2-second window.
        canClickSign = false;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                canClickSign = true;
            }
        }, 2000);
        // Authenticated GET to "user_sign"; the server's code decides among the success dialog,
        // re-login and message toast.
        OKHttpUtil.getInstance().getWithToken(getContext(), "user_sign", new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                ToastUtil.showErr();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String resultString = response.body().string();
                LogHelper.LogE("ssssSign11", resultString);
                SignResult result = GsonUtil.GsonToBean(resultString, SignResult.class);
                LogHelper.LogE("ssssSign12", result.getCode() + "");
                if (result.getCode() == 200) {
                    // Builds the reward text, e.g. sign_time 30 and sign_quota 100 give
                    // "领取时长30分钟,流量100MB".
                    String s = "领取时长" + result.getData().getSign_time() + "分钟," + "流量" + result.getData().getSign_quota() + "MB";
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(() -> {
                        showSignDialog(s);
                    });
                } else if (result.getCode() == 401) {
                    ToastUtil.show("登录过期,请重新登录", false);
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Main2Activity.startLoginActivity(requireContext());
                        }
                    }, 1500);
                } else {
                    ToastUtil.show(JsonUtil.getJsonItem(resultString, "msg"));
                }
            }
        });
    }

    /**
     * 签到成功提示框
     */
    void showSignDialog(String content) {
        // A new dialog replaces the field on each success; its cancel callback dismisses whichever
        // dialog the field holds at that moment.
        signDialog = new SignDialog(requireContext(), new SignDialog.OnSelectedListener() {
            @Override
            public void cancel() {
                if (signDialog != null) {
                    signDialog.dismiss();
                }
            }
        });

        signDialog.setContent(content).show();
    }

    /**
     * Requests write and read external storage through ActivityCompat with request code 1; the
     * answer goes to the activity's onRequestPermissionsResult, not to this fragment.
     */
    void requestStoragePermission(Activity activity) {
        String[] PERMISSIONS_STORAGE = {
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE"
        };
        ActivityCompat.requestPermissions(activity,
                PERMISSIONS_STORAGE,
                1);
    }
}
