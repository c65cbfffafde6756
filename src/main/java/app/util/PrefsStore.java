/*
 * Keeps strings in one private SharedPreferences file named adsdk, which is opened anew on each
 * call.
 */
package app.util;

import android.content.Context;

public class PrefsStore {

    private static final String NAME = "adsdk";

    public static String get(Context context, String key, String defaultValue) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    public static void put(Context context, String key, String value) {
        // apply updates memory at once and writes to disk later; a null value removes the key.
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
