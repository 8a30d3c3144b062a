package io.github.alrerel.igniter.common.utils;

import android.content.res.Resources;
import android.view.View;

public class BarUtils {
    /**
     * Pads view by the status bar height at the top and the navigation bar height at the bottom
     * where asked, 0 where not; left and right stay.
     */
    public static void setContainerPadding(View view, boolean top, boolean bottom) {
        Resources res = view.getResources();
        view.setPadding(view.getPaddingLeft(),
                top ? systemDimen(res, "status_bar_height") : 0,
                view.getPaddingRight(),
                bottom ? systemDimen(res, "navigation_bar_height") : 0);
    }

    private static int systemDimen(Resources res, String name) {
        int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
