/*
 * Stand-in for Firebase Dynamic Links (FirebaseDynamicLinks.getInstance().getDynamicLink(intent)).
 * The real SDK needs Google Play services on the device, which Robolectric does not have, and the
 * service has been shut down. This one resolves a long dynamic link (...?link=<deep link>&...) to
 * its deep link, and anything else to null data, through a real play-services-tasks Task.
 */
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        String link = data == null || data.isOpaque() ? null : data.getQueryParameter("link");
        // Already complete, unlike the SDK's, which completes asynchronously.
        return Tasks.forResult(link == null ? null : new PendingDynamicLinkData(Uri.parse(link)));
    }
}
