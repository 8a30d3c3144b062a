package io.github.alrerel.igniter;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Keeps boolean settings shared by the screens and the proxy service, at
 * content://elephantspeed.com/preferences, in one SharedPreferences file.
 * <ul>
 * <li>query: selection is the key; the cursor has the columns key and value (1 or 0) and one row,
 * or no row when the key was never put.</li>
 * <li>insert / update: ContentValues with key (String) and value (Boolean) store that value.</li>
 * <li>delete: selection is the key to remove.</li>
 * </ul>
 */
public class PreferencesProvider extends ContentProvider {
    public static final String KEY = "key";
    public static final String VALUE = "value";
    private static final String PREFS_NAME = "preferences_provider";

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{KEY, VALUE});
        SharedPreferences prefs = prefs();
        if (selection != null && prefs.contains(selection)) {
            cursor.addRow(new Object[]{selection, prefs.getBoolean(selection, false) ? 1 : 0});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        put(values);
        return uri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return put(values);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (selection == null || !prefs().contains(selection)) {
            return 0;
        }
        prefs().edit().remove(selection).apply();
        return 1;
    }

    private int put(ContentValues values) {
        String key = values.getAsString(KEY);
        Boolean value = values.getAsBoolean(VALUE);
        if (key == null || value == null) {
            return 0;
        }
        prefs().edit().putBoolean(key, value).apply();
        return 1;
    }
}
