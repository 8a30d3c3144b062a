/*
 * Process-wide Application. attachBaseContext runs the initializers and loads any saved token into
 * Constants.TOKEN. This happens before onCreate, which records the instance and sets up the toast
 * library.
 */
package io.github.alrerel.igniter;

import android.app.Application;
import android.content.Context;

import com.hjq.toast.Toaster;

import io.github.alrerel.igniter.common.constants.Constants;
import io.github.alrerel.igniter.common.utils.SPUtils;
import io.github.alrerel.igniter.initializer.InitializerHelper;

import java.util.Objects;

public class IgniterApplication extends Application {
    private static IgniterApplication instance;

    public IgniterApplication() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Toaster.init(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        InitializerHelper.runInit(this);
        // The default "" marks no saved token. In that case Constants.TOKEN keeps whatever value
        // it already had.
        String token= Objects.requireNonNull(SPUtils.get(this, "ele_token", "")).toString();
        if(!"".equals(token)){
            Constants.TOKEN = token;
        }
    }

    /**
     * Normally returns the instance stored in onCreate. The locked branch only runs if this is
     * called before onCreate has run.
     */
    public static IgniterApplication getInstance() {
        if (instance == null) {
            synchronized (IgniterApplication.class) {
                if (instance == null) {
                    instance = new IgniterApplication();
                }
            }
        }
        return instance;
    }
}
