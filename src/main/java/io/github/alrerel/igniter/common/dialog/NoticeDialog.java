/*
 * Shows a single-button notice whose message is set with setContent before show, and the button
 * only dismisses it. The text is written after super.show has created the views, so content set
 * before showing appears, with a default when it is empty.
 */
package io.github.alrerel.igniter.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import io.github.alrerel.igniter.R;
import io.github.alrerel.igniter.common.utils.StringUtil;

public class NoticeDialog extends Dialog {

    Context mContext;

    private TextView mTxtDialogContent,mTxtBtnConfirm;

    // 标题
    private String title;

    // 内容
    private String content;


    public NoticeDialog(Context context) {
        super(context, R.style.alert_dialog);
        this.mContext = context;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_notice);
        // Outside touches are ignored, so the button or Back closes the notice.
        setCanceledOnTouchOutside(false);
        mTxtDialogContent = findViewById(R.id.txt_dialog_content);
        mTxtBtnConfirm = findViewById(R.id.txt_btn_confirm);
        mTxtBtnConfirm.setOnClickListener(view -> dismiss());
        refreshView();
    }

    /**
     * Runs from onCreate and after every show, because the views exist only once onCreate has run
     * on first display.
     */
    void refreshView() {
        if (StringUtil.isEmpty(content)) {
            // This is the default text used when no content has been set.
            mTxtDialogContent.setText("系统消息");
        } else {
            mTxtDialogContent.setText(content);
        }
    }

    @Override
    public void show() {
        super.show();
        // This must come after super.show, since the first show is what runs onCreate and binds
        // the view.
        refreshView();
    }


    public String getTitle() {
        return title;
    }

    public NoticeDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getContent() {
        return content;
    }

    public NoticeDialog setContent(String content) {
        this.content = content;
        return this;
    }
}
