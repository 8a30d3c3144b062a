package io.github.alrerel.igniter.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {
    /** ms since the epoch as text of pattern, in the default time zone. */
    public static String timeStamp2Date(long ms, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(ms));
    }

    /** Time from now to end as "X天Y小时Z分钟"; "0" when end is not after now. */
    public static String getTimeDifference(long now, long end) {
        if (end <= now) {
            return "0";
        }
        long minutes = (end - now) / 60000;
        return minutes / (24 * 60) + "天" + minutes / 60 % 24 + "小时" + minutes % 60 + "分钟";
    }
}
