/*
 * Holds the application context and the app's shared preferences, both set by
 * MainActivity.onCreate before anything else reads them, plus small readers over them.
 */
package app.lanvarex;

import android.content.Context;
import android.content.SharedPreferences;

final class Session {
    static Context context;
    static SharedPreferences preferences;

    static String text(int id) {
        return context.getString(id);
    }

    /**
     * The stored intensity is kept inside 45..100, the range saveAppearance clamps to; 100 when
     * nothing is stored.
     */
    static int redIntensity() {
        return Math.max(45, Math.min(100, preferences.getInt("redIntensity", 100)));
    }
}
