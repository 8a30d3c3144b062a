/*
 * Shows a message with a single cancel button whose click is passed to the OnSelectedListener, and
 * the dialog does not dismiss itself. Content set before show is written to the view after
 * super.show has created it, with a default when it is empty.
 */
package io.github.alrerel.igniter.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import io.github.alrerel.igniter.R;
import io.github.alrerel.igniter.common.utils.StringUtil;

public class SignDialog extends Dialog {

    Context mContext;
    /**
     * May be null, in which case the button does nothing.
     */
    OnSelectedListener listener;

    private TextView mTxtContent, mTxtBtnCancel;

    // 弹框内容
    private String content;


    public SignDialog(Context context, OnSelectedListener listener) {
        super(context, R.style.alert_dialog);
        this.mContext = context;
        this.listener = listener;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_sign);
        // Outside touches are ignored, so the button or Back must close the dialog.
        setCanceledOnTouchOutside(false);
        mTxtContent = findViewById(R.id.txt_content);
        mTxtBtnCancel = findViewById(R.id.txt_btn_cancel);
        mTxtBtnCancel.setOnClickListener(view -> {
            if (listener != null)
                listener.cancel();
        });

        // Runs refreshView again after onCreate because show also refreshes, but the first show
        // needs the view bound here.
        refreshView();
    }

    void refreshView() {
        if (StringUtil.isEmpty(content)) {
            // This is the default text shown when no content has been set.
            mTxtContent.setText("错误！");
        } else {
            mTxtContent.setText(content);
        }
    }

    @Override
    public void show() {
        super.show();
        refreshView();
    }

    public interface OnSelectedListener {
        void cancel();
    }


    public String getContent() {
        return content;
    }

    public SignDialog setContent(String content) {
        this.content = content;
        return this;
    }
}
