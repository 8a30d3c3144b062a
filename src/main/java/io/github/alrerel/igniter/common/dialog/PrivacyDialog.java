/*
 * Shows a titled message with a confirm button and a close icon, both of which only dismiss it.
 * The title, content and button label come from chained setters. They are written to the views
 * after super.show has created them, so values set before show appear. An empty title or content
 * shows blank, while an empty label falls back to a default.
 */
package io.github.alrerel.igniter.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import io.github.alrerel.igniter.R;
import io.github.alrerel.igniter.common.utils.StringUtil;

public class PrivacyDialog extends Dialog {

    Context mContext;

    private TextView mTxtDialogTitle, mTxtDialogContent,mTxtBtnConfirm;
    private ImageView mImgCancel;
    // 标题
    private String title;

    // 内容
    private String content;

    // 确定按钮文字
    private String confirmStr;

    public PrivacyDialog(Context context) {
        super(context, R.style.alert_dialog);
        this.mContext = context;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_privacy);
        // Outside touches don't close it, but the icon, the button or Back do.
        setCanceledOnTouchOutside(false);
        mImgCancel = findViewById(R.id.img_cancel);
        mTxtDialogTitle = findViewById(R.id.txt_dialog_title);
        mTxtDialogContent = findViewById(R.id.txt_dialog_content);
        mTxtBtnConfirm = findViewById(R.id.txt_btn_confirm);
        mTxtBtnConfirm.setOnClickListener(view -> {
            dismiss();
        });
        mImgCancel.setOnClickListener(view -> dismiss());
        refreshView();
    }

    /**
     * The views exist only after onCreate, which is why this runs from onCreate and again after
     * super.show.
     */
    void refreshView() {
        if (StringUtil.isEmpty(title)) {
            // Blanks the view explicitly so that a title cleared since the last show does not stay
            // on screen.
            mTxtDialogTitle.setText("");
        } else {
            mTxtDialogTitle.setText(title);
        }
        if (StringUtil.isEmpty(content)) {
            mTxtDialogContent.setText("");
        } else {
            mTxtDialogContent.setText(content);
        }

        if (StringUtil.isEmpty(confirmStr)){
            mTxtBtnConfirm.setText("确定");
        }else {
            mTxtBtnConfirm.setText(confirmStr);
        }
    }

    @Override
    public void show() {
        super.show();
        refreshView();
    }


    public String getTitle() {
        return title;
    }

    public PrivacyDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getContent() {
        return content;
    }

    public PrivacyDialog setContent(String content) {
        this.content = content;
        return this;
    }

    public String getConfirmText() {
        return confirmStr;
    }

    public PrivacyDialog setConfirmText(String confirmStr) {
        this.confirmStr = confirmStr;
        return this;
    }

}
