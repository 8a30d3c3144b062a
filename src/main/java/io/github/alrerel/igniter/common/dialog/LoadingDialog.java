/*
 * Shows a spinner with a message line on a transparent background. Unlike the other dialogs, it
 * inflates its layout in the constructor, so setMsg works before show.
 */
package io.github.alrerel.igniter.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ContentLoadingProgressBar;

import io.github.alrerel.igniter.R;

public class LoadingDialog extends Dialog {

    private TextView mMsgTv;

    public LoadingDialog(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        Window window = getWindow();
        if (window != null) {
            // Clears the default window background so that only the layout is drawn.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        setContentView(R.layout.dialog_loading);
        ContentLoadingProgressBar progressBar = findViewById(R.id.dialogLoadingPb);
        // MULTIPLY tints the indeterminate spinner drawable with colorPrimary.
        progressBar.getIndeterminateDrawable().setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.MULTIPLY));

        mMsgTv = findViewById(R.id.dialogLoadingMsgTv);
    }

    /**
     * 设置提示
     */
    public void setMsg(String msg) {
        mMsgTv.setText(msg);
    }

    /**
     * true keeps the dialog open when Back is pressed.
     */
    public void setInterceptBack(boolean interceptBack) {
        // Passing false to setCancelable also blocks canceling by a touch outside the dialog.
        setCancelable(!interceptBack);
    }

    public void close() {
        // This uses dismiss rather than cancel, so a cancel listener is not triggered.
        dismiss();
    }
}
