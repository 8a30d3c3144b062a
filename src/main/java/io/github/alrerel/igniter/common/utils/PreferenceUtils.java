package io.github.alrerel.igniter.common.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import io.github.alrerel.igniter.PreferencesProvider;

/** Booleans kept by PreferencesProvider, read and written through a ContentResolver. */
public class PreferenceUtils {
    public static void putBooleanPreference(ContentResolver resolver, Uri uri, String key, boolean value) {
        ContentValues values = new ContentValues();
        values.put(PreferencesProvider.KEY, key);
        values.put(PreferencesProvider.VALUE, value);
        resolver.insert(uri, values);
    }

    /** The stored value, or defaultValue when the key was never put. */
    public static boolean getBooleanPreference(ContentResolver resolver, Uri uri, String key, boolean defaultValue) {
        try (Cursor cursor = resolver.query(uri, null, key, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return defaultValue;
            }
            return cursor.getInt(cursor.getColumnIndexOrThrow(PreferencesProvider.VALUE)) != 0;
        }
    }
}
