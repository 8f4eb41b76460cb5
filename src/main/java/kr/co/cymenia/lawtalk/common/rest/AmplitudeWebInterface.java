/*
 * Exposes logEvent to page JavaScript and forwards each call to the shared Amplitude instance,
 * which the constructor initialises with the key from resources.
 */
package kr.co.cymenia.lawtalk.common.rest;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.amplitude.api.Amplitude;

import org.json.JSONException;
import org.json.JSONObject;

import kr.co.cymenia.lawtalk.R;

// 웹 페이지의 이벤트를 Amplitude로 보낸다
public class AmplitudeWebInterface {

    public AmplitudeWebInterface(Context context) {
        Amplitude.getInstance().initialize(context, context.getString(R.string.amplitude_api_key));
    }

    @JavascriptInterface
    public void logEvent(String eventType, String jsonProperties) {
        try {
            // Null or empty properties are sent as null. Text that is not a JSON object drops the
            // event and only logs a warning.
            Amplitude.getInstance().logEvent(eventType, TextUtils.isEmpty(jsonProperties) ? null : new JSONObject(jsonProperties));
        } catch (JSONException e) {
            Log.w("lawtalk", "logEvent properties are not a JSON object: " + jsonProperties, e);
        }
    }
}
