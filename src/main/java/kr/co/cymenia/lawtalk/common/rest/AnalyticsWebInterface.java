/*
 * Lets page JavaScript log Firebase Analytics events. The JSON parameter string is turned into a
 * Bundle of typed values before the event is passed on.
 */
package kr.co.cymenia.lawtalk.common.rest;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

// 웹 페이지의 이벤트를 Firebase Analytics로 보낸다
public class AnalyticsWebInterface {
    private final FirebaseAnalytics analytics;

    public AnalyticsWebInterface(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    @JavascriptInterface
    public void logEvent(String name, String jsonParams) {
        analytics.logEvent(name, toBundle(jsonParams));
    }

    /**
     * Never returns null: empty input or invalid JSON gives an empty Bundle, so the event is still
     * logged, just without parameters.
     */
    private Bundle toBundle(String json) {
        Bundle bundle = new Bundle();
        if (TextUtils.isEmpty(json)) {
            return bundle;
        }

        try {
            JSONObject params = new JSONObject(json);
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = params.get(key);

                // Integral JSON numbers become longs and other numbers become doubles; for
                // example, {"n":3,"p":2.5} gives long 3 and double 2.5.
                if (value instanceof Integer || value instanceof Long) {
                    bundle.putLong(key, ((Number) value).longValue());
                } else if (value instanceof Number) {
                    bundle.putDouble(key, ((Number) value).doubleValue());
                } else {
                    // Everything else, including booleans, nested objects and JSON null, is stored
                    // in its string form; for example, true becomes "true".
                    bundle.putString(key, value.toString());
                }
            }
        } catch (JSONException e) {
            Log.w("lawtalk", "logEvent params are not a JSON object: " + json, e);
        }
        return bundle;
    }
}
