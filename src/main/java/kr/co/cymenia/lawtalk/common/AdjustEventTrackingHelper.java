/*
 * Maps a visited URL to an Adjust event token through two parallel string-array resources, and
 * sends events with a given token.
 */
package kr.co.cymenia.lawtalk.common;

import android.content.res.Resources;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

import kr.co.cymenia.lawtalk.R;

public class AdjustEventTrackingHelper {
    // url이 포함하는 첫 추적 URL 조각의 이벤트 토큰, 없으면 ""
    public String getEventTrackingToken(String url) {
        Resources resources = Common.getContext().getResources();
        String[] urls = resources.getStringArray(R.array.adjust_tracking_urls);
        String[] tokens = resources.getStringArray(R.array.adjust_tracking_tokens);

        // Order matters because the first fragment found anywhere in the URL wins, so the same
        // index in both arrays must describe one event.
        for (int i = 0; i < urls.length; i++) {
            if (url.contains(urls[i])) {
                return tokens[i];
            }
        }
        return "";
    }

    public void sendEventTracking(String token) {
        Adjust.trackEvent(new AdjustEvent(token));
    }
}
