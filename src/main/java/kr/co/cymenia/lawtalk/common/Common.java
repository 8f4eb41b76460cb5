/*
 * Holds the process-wide application context and keeps the chosen server base URL in a private
 * SharedPreferences file, falling back to the production URL.
 */
package kr.co.cymenia.lawtalk.common;

import android.content.Context;
import android.content.SharedPreferences;

public class Common {
    public static final String PRODUCTION_URL = "https://www.legalhub.example";

    private static final String PREFERENCES_NAME = "lawtalk";
    private static final String KEY_BASE_URL = "base_url";

    private static Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        // Only the application context is kept, so passing an Activity does not tie that
        // Activity's lifetime to this field.
        Common.context = context.getApplicationContext();
    }

    // 선택한 도메인, 없으면 운영 도메인
    public static String getBaseUrl() {
        return preferences().getString(KEY_BASE_URL, PRODUCTION_URL);
    }

    public static void setBaseUrl(String baseUrl) {
        preferences().edit().putString(KEY_BASE_URL, baseUrl).apply();
    }

    /**
     * setContext must have run first; the application class calls it in onCreate.
     */
    private static SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
