/*
 * Static helpers that the screen tests use to act on views and read back what a user sees: text by
 * id, rows of a RecyclerView, fragments of an activity, the clipboard, and the text inside a QR
 * image. Both tap helpers click and then pause briefly so that posted work can run before the test
 * reads the screen. tap also asserts that a click listener handled the click, which openTab cannot
 * do.
 */
package io.github.alrerel.igniter;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import host.Host;
import io.github.alrerel.igniter.fragment.IndexFragment;

import java.util.ArrayList;
import java.util.List;

/** Reading what the user sees in lists, fragments and the clipboard. */
final class TestViews {
    private TestViews() {
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static void tap(View root, int id) {
        assertTrue(root.findViewById(id).performClick());
        // A condition that never holds makes Host.waitFor a fixed pause of 50 ms.
        Host.waitFor(() -> false, 50);
    }

    /** Taps a tab of the main screen's bottom bar (radio buttons have no click listener). */
    static void openTab(Activity main, int id) {
        main.findViewById(id).performClick();
        Host.waitFor(() -> false, 50);
    }

    /** The text that the QR code shown in view holds. */
    static String qrText(ImageView view) throws Exception {
        // The drawable must be a BitmapDrawable. Its pixels are copied row by row, with stride w,
        // into one int array that ZXing reads as RGB luminance, and decode throws when it finds no
        // QR code.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
    }

    /** The text under id in each shown row of the list. */
    static List<String> rows(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        // Only rows laid out as children are read, so rows scrolled out of view are not included.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(text(list.getChildAt(i), id));
        }
        return texts;
    }

    /** The shown row whose text under id is value. */
    static View row(RecyclerView list, int id, String value) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (value.equals(text(list.getChildAt(i), id))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + value + " in " + rows(list, id));
    }

    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> cls) {
        T found = null;
        // If more than one fragment matches, the last one in the manager's list wins; if none
        // matches, the assertion fails with the class name.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                found = cls.cast(f);
            }
        }
        assertNotNull(cls.getSimpleName(), found);
        return found;
    }

    /** The home tab's view. */
    static View home(FragmentActivity main) {
        return fragment(main, IndexFragment.class).getView();
    }

    static String clipboard(Context context) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the first item of the primary clip is read, as text.
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }
}
