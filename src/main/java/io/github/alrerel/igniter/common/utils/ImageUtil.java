package io.github.alrerel.igniter.common.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import io.github.alrerel.igniter.LogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Pictures in image views, a full-size preview, saving to the gallery and view snapshots.
 * A radius above 0 gives rounded corners of that many dp; 0 keeps them square.
 */
public class ImageUtil {
    private static final String TAG = "ImageUtil";

    /**
     * Loads the picture at url off the main thread and sets it on the main thread. Rows of lists
     * are reused, so a picture is set only if the view still waits for that url.
     */
    public static void setimg(Context context, String url, ImageView imageView, int radius) {
        imageView.setTag(url);
        imageView.setImageDrawable(null);
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            return;
        }
        Request request = new Request.Builder().url(httpUrl).build();
        OKHttpUtil.getInstance().client().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                LogHelper.LogE(TAG, "load " + url + ": " + e);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                Bitmap bitmap;
                try (InputStream in = response.body().byteStream()) {
                    bitmap = response.isSuccessful() ? BitmapFactory.decodeStream(in) : null;
                }
                if (bitmap == null) {
                    LogHelper.LogE(TAG, "no picture at " + url + " (HTTP " + response.code() + ")");
                    return;
                }
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (url.equals(imageView.getTag())) {
                        setimg(context, bitmap, imageView, radius);
                    }
                });
            }
        });
    }

    /** resId 0 leaves the view empty. */
    public static void setimg(Context context, int resId, ImageView imageView, int radius) {
        imageView.setTag(null);
        if (resId == 0) {
            imageView.setImageDrawable(null);
            return;
        }
        Bitmap bitmap = radius > 0 ? BitmapFactory.decodeResource(context.getResources(), resId) : null;
        if (bitmap != null) {
            setimg(context, bitmap, imageView, radius);
        } else {
            imageView.setImageResource(resId);
        }
    }

    public static void setimg(Context context, Bitmap bitmap, ImageView imageView, int radius) {
        if (bitmap == null || radius <= 0) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
        drawable.setCornerRadius(radius * context.getResources().getDisplayMetrics().density);
        imageView.setImageDrawable(drawable);
    }

    /** Shows the picture in a dialog; a tap on it closes the dialog. */
    public static void showBigPic(Bitmap bitmap, Context context) {
        Dialog dialog = new Dialog(context);
        ImageView imageView = new ImageView(context);
        imageView.setImageBitmap(bitmap);
        imageView.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(imageView);
        dialog.show();
    }

    /** Writes bitmap as a PNG into the public Pictures folder and tells the gallery. */
    public static boolean saveBitmapToAlbum(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        File file = new File(dir, "image_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                return false;
            }
        } catch (IOException e) {
            LogHelper.LogE(TAG, "save " + file + ": " + e);
            return false;
        }
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()},
                new String[]{"image/png"}, null);
        return true;
    }

    /** The view as drawn; a view without a size is measured and laid out first. */
    public static Bitmap captureView(View view) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(spec, spec);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
