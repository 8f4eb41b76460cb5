/*
 * Tests how the main screen turns a notification link or a deep link into a PopupWindowActivity
 * opened on that URL. At a cold start the popup waits for the first page to finish and opens once.
 * An intent handed to the running activity opens its own popup. The file also covers how
 * IntentUtil tells tray notifications from the app's own notifications, and the popup's back
 * handling.
 */
package kr.co.cymenia.lawtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Browser;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import kr.co.cymenia.lawtalk.common.IntentUtil;

/** Notification taps, deep links and the popup window. */
@RunWith(RobolectricTestRunner.class)
public class IntentJobsTest {

    /** A deep link as a browser hands it over. */
    private static Intent deepLink(String link) throws Exception {
        // This builds a view intent that names a browser in EXTRA_APPLICATION_ID, on the version
        // server that finds this version the latest.
        return AppRunner.launcherIntentOnLatest().setAction(Intent.ACTION_VIEW).setData(Uri.parse(link))
                .putExtra(Browser.EXTRA_APPLICATION_ID, "com.android.browser");
    }

    /** The popup started after the app opened this deep link. */
    private static Intent popupForDeepLink(String link) throws Exception {
        // A cold-start popup starts only after a page finishes, so the WebView's onPageFinished is
        // played before the started activity is read.
        FullscreenActivity activity = AppRunner.start(deepLink(link));
        AppRunner.pageFinished(activity);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void notificationTapOpensPopupOnItsLink() throws Exception {
        ActivityController<FullscreenActivity> controller = AppRunner.controller(AppRunner.launcherIntentOnLatest());
        // A link delivered by newIntent opens the popup at once, with no page load needed.
        controller.newIntent(new Intent().putExtra("link", "https://www.legalhub.example/notices/3"));

        Intent popup = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(PopupWindowActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals("https://www.legalhub.example/notices/3", popup.getStringExtra("initial_url"));

        // tapped while the app was closed: opened once, however many pages then finish
        FullscreenActivity activity = AppRunner.start(AppRunner.launcherIntentOnLatest().putExtra("link", "https://www.legalhub.example/notices/4"));
        AppRunner.pageFinished(activity);
        assertEquals("https://www.legalhub.example/notices/4", shadowOf(activity).getNextStartedActivity().getStringExtra("initial_url"));
        // The first finish used up the pending link, so a later finish starts nothing.
        AppRunner.pageFinished(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void notificationBundlesTellTrayTapsFromTheAppsOwn() {
        // The google.message_id extra marks a delivery from the system tray. backgroundBundle
        // carries the link and exposes that id as message_id, and foregroundBundle returns null.
        Intent tray = new Intent().putExtra("link", "https://www.legalhub.example/a").putExtra("google.message_id", "0:99");
        Bundle background = IntentUtil.backgroundBundle(tray);
        assertEquals("https://www.legalhub.example/a", background.getString("link"));
        assertEquals("0:99", background.getString("message_id"));
        assertNull(IntentUtil.foregroundBundle(tray));

        // Without that key the extras count as the app's own notification, so only
        // foregroundBundle answers. An intent with no link gives null from foregroundBundle.
        Intent shown = new Intent().putExtra("link", "https://www.legalhub.example/b");
        assertEquals("https://www.legalhub.example/b", IntentUtil.foregroundBundle(shown).getString("link"));
        assertNull(IntentUtil.backgroundBundle(shown));
        assertNull(IntentUtil.foregroundBundle(new Intent()));
    }

    @Test
    public void deepLinksOpenPopupOnTheirUrl() throws Exception {
        // The dynamic link carries its target URL encoded in the link query parameter, and the
        // popup opens the decoded target.
        String dynamicLink = "https://lawtalk.page.link/?apn=kr.co.cymenia.lawtalk&link=";
        ActivityController<FullscreenActivity> controller = AppRunner.controller(deepLink(dynamicLink + Uri.encode("https://www.legalhub.example/event?id=5")));
        AppRunner.pageFinished(controller.get());
        Intent popup = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(PopupWindowActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals("https://www.legalhub.example/event?id=5", popup.getStringExtra("initial_url"));
        AppRunner.pageFinished(controller.get());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        // one handed to the running app opens its own link
        controller.newIntent(deepLink(dynamicLink + Uri.encode("https://www.legalhub.example/event?id=6")));
        // Unlike the notification case, this deep link needs the main looper run before its popup
        // has started.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://www.legalhub.example/event?id=6", shadowOf(controller.get()).getNextStartedActivity().getStringExtra("initial_url"));

        assertEquals("https://www.legalhub.example/lawyers/7?tab=review",
                popupForDeepLink("lawtalk://open/https:/www.legalhub.example/lawyers/7?tab=review").getStringExtra("initial_url"));
        assertEquals("https://www.legalhub.example/qna/12?from=push",
                popupForDeepLink("lawtalk://open/qna/12?from=push").getStringExtra("initial_url"));
        assertEquals("https://www.legalhub.example/posts/8?utm=ad",
                popupForDeepLink("https://www.legalhub.example/www.legalhub.example/posts/8?utm=ad").getStringExtra("initial_url"));
    }

    @Test
    public void popupLoadsItsUrlAndBackGoesBackThenCloses() {
        Intent intent = new Intent().putExtra("initial_url", "https://www.legalhub.example/notices/3");
        // The popup is built directly from an intent carrying initial_url. Its WebView is the
        // first child of the content view.
        Activity popup = Robolectric.buildActivity(PopupWindowActivity.class, intent).setup().get();
        WebView webView = (WebView) ((android.view.ViewGroup) popup.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://www.legalhub.example/notices/3", shadowOf(webView).getLastLoadedUrl());

        shadowOf(webView).pushEntryToHistory("https://www.legalhub.example/notices/3");
        shadowOf(webView).pushEntryToHistory("https://www.legalhub.example/notices/4");
        // Back steps through WebView history while any remains. With none left, the popup finishes
        // at once, with no toast.
        popup.onBackPressed();
        assertEquals("https://www.legalhub.example/notices/3", webView.getUrl());
        assertFalse(popup.isFinishing());

        popup.onBackPressed();
        assertTrue(popup.isFinishing());
    }
}
