/*
 * Base for the app's screens. onCreate sets up the window (no title bar, pan on soft input, bar
 * colors by API level), creates a shared loading dialog, then inflates the layout id from
 * getRootView. Subclasses call super.onCreate before findViewById, because the content view only
 * exists after it. Touch dispatch hides the soft keyboard when a press lands outside the focused
 * EditText.
 */
package io.github.alrerel.igniter;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import io.github.alrerel.igniter.common.dialog.LoadingDialog;

public abstract class BaseActivity extends AppCompatActivity {
    protected LoadingDialog loadingDialog;
    protected abstract int getRootView();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Window window = getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // The window feature has to be requested before setContentView below. Android rejects
        // feature requests once content has been added.
        window.requestFeature(Window.FEATURE_NO_TITLE);

        // Below API 26 the layout extends under a transparent status bar. On 26 and up both bars
        // get a solid rgb(0, 31, 63) instead.
        if (Build.VERSION.SDK_INT < 26) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            window.getDecorView().setSystemUiVisibility(option);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        if (Build.VERSION.SDK_INT >= 26) {
            window.setStatusBarColor(Color.rgb(0, 31, 63));
            window.setNavigationBarColor(Color.rgb(0, 31, 63));
        }
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setInterceptBack(false);
        setContentView(this.getRootView());
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only a press-down is checked, so drags and releases never close the keyboard. Every
        // event still goes to super for normal handling.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideKeyboard(v, ev)) {
                hideKeyboard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    // True when the touch lands outside the focused EditText.
    private boolean isShouldHideKeyboard(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] location = {0, 0};
            v.getLocationInWindow(location);
            // The bounds are in window coordinates and the checks are strict. For example, an
            // EditText at left 100 with width 200 gives right 300, so a touch at x = 300 counts as
            // outside.
            int left = location[0], top = location[1], bottom = top + v.getHeight(), right = left
                    + v.getWidth();
            return !(event.getX() > left) || !(event.getX() < right)
                    || !(event.getY() > top) || !(event.getY() < bottom);
        }
        return false;
    }

    private void hideKeyboard(IBinder token) {
        // The token is null when the view is not attached to a window. In that case nothing is
        // hidden.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(
                    INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
