/*
 * Shows a yes/no confirmation prompt whose message and confirm label come from chained setters,
 * with defaults when they are empty. Views are bound in onCreate, and show refreshes the texts
 * after the platform has created them, so setters called before show take effect. Each button
 * click is passed to the OnSelectedListener, and the dialog never dismisses itself.
 */
package io.github.alrerel.igniter.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import io.github.alrerel.igniter.R;
import io.github.alrerel.igniter.common.utils.StringUtil;

public class CommonDialog extends Dialog implements View.OnClickListener{

    Context mContext;
    /**
     * May be null, in which case both buttons do nothing.
     */
    OnSelectedListener listener;

    private TextView mTxtContent, mTxtBtnCancel,mTxtBtnConfirm;

    // 弹框内容
    private String content;

    private String confirmStr;

    public CommonDialog(Context context, OnSelectedListener listener) {
        super(context, R.style.alert_dialog);
        this.mContext = context;
        this.listener = listener;
    }
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_common);
        // Outside touches are ignored, so the buttons or Back must close it.
        setCanceledOnTouchOutside(false);
        mTxtContent = findViewById(R.id.txt_content);
        mTxtBtnCancel = findViewById(R.id.txt_btn_cancel);
        mTxtBtnConfirm = findViewById(R.id.txt_btn_confirm);
        mTxtBtnCancel.setOnClickListener(this);
        mTxtBtnConfirm.setOnClickListener(this);
        refreshView();
    }

    /**
     * Runs from onCreate and after every show; it needs the views bound by onCreate.
     */
    void refreshView() {
        if (StringUtil.isEmpty(content)){
            mTxtContent.setText("是否确定？");
        }else {
            mTxtContent.setText(content);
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
        // super.show creates the views on first display, so refreshing afterwards is what applies
        // texts set since the last show.
        refreshView();
    }

    @Override
    public void onClick(View v) {
        // Neither branch dismisses the dialog, so a listener that wants it closed must call
        // dismiss itself.
        switch (v.getId()) {
            case R.id.txt_btn_cancel:
                if (listener!=null)
                listener.cancel();
                break;
            case R.id.txt_btn_confirm:
                if (listener!=null)
                listener.confirm();
                break;

        }
    }

    public interface OnSelectedListener {
        void cancel();
        void confirm();
    }


    public String getContent() {
        return content;
    }

    public CommonDialog setContent(String content) {
        this.content = content;
        return this;
    }

    public String getConfirmText() {
        return confirmStr;
    }

    public CommonDialog setConfirmText(String confirmStr) {
        this.confirmStr = confirmStr;
        return this;
    }
}
