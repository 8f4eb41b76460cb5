/*
 * Sorts a launching intent into either a background FCM tap or an in-app notification, and copies
 * its link into a new Bundle. An intent yields at most one non-null result.
 */
package kr.co.cymenia.lawtalk.common;

import android.content.Intent;
import android.os.Bundle;

public class IntentUtil {
    private static final String LINK = "link";
    private static final String FCM_MESSAGE_ID = "google.message_id";

    // 앱이 백그라운드일 때 시스템 트레이에서 누른 FCM 알림
    public static Bundle backgroundBundle(Intent intent) {
        String messageId = intent.getStringExtra(FCM_MESSAGE_ID);
        if (messageId == null) {
            return null;
        }

        Bundle bundle = new Bundle();
        bundle.putString(LINK, intent.getStringExtra(LINK));
        bundle.putString("message_id", messageId);
        return bundle;
    }

    // 실행 중인 앱이 띄운 알림
    public static Bundle foregroundBundle(Intent intent) {
        String link = intent.getStringExtra(LINK);
        // Rejecting intents that carry the FCM id keeps the two cases apart: for example, a link
        // plus a message id goes only to backgroundBundle.
        if (link == null || intent.hasExtra(FCM_MESSAGE_ID)) {
            return null;
        }

        Bundle bundle = new Bundle();
        bundle.putString(LINK, link);
        return bundle;
    }
}
