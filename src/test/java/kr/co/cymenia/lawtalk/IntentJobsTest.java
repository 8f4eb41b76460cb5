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

    /** The popup started after the app opened this deep link, as a browser hands it over. */
    private static Intent popupForDeepLink(String link) throws Exception {
        Intent intent = AppRunner.launcherIntentOnLatest().setAction(Intent.ACTION_VIEW).setData(Uri.parse(link))
                .putExtra(Browser.EXTRA_APPLICATION_ID, "com.android.browser");
        FullscreenActivity activity = AppRunner.start(intent);
        AppRunner.pageFinished(activity);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void notificationTapOpensPopupOnItsLink() throws Exception {
        ActivityController<FullscreenActivity> controller = Robolectric.buildActivity(FullscreenActivity.class, AppRunner.launcherIntentOnLatest()).setup();
        controller.newIntent(new Intent().putExtra("link", "https://www.legalhub.example/notices/3"));

        Intent popup = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(PopupWindowActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals("https://www.legalhub.example/notices/3", popup.getStringExtra("initial_url"));
    }

    @Test
    public void notificationBundlesTellTrayTapsFromTheAppsOwn() {
        Intent tray = new Intent().putExtra("link", "https://www.legalhub.example/a").putExtra("google.message_id", "0:99");
        Bundle background = IntentUtil.backgroundBundle(tray);
        assertEquals("https://www.legalhub.example/a", background.getString("link"));
        assertEquals("0:99", background.getString("message_id"));
        assertNull(IntentUtil.foregroundBundle(tray));

        Intent shown = new Intent().putExtra("link", "https://www.legalhub.example/b");
        assertEquals("https://www.legalhub.example/b", IntentUtil.foregroundBundle(shown).getString("link"));
        assertNull(IntentUtil.backgroundBundle(shown));
        assertNull(IntentUtil.foregroundBundle(new Intent()));
    }

    @Test
    public void deepLinksOpenPopupOnTheirUrl() throws Exception {
        Intent popup = popupForDeepLink("https://lawtalk.page.link/?link=" + Uri.encode("https://www.legalhub.example/event?id=5") + "&apn=kr.co.cymenia.lawtalk");
        assertEquals(PopupWindowActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals("https://www.legalhub.example/event?id=5", popup.getStringExtra("initial_url"));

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
        Activity popup = Robolectric.buildActivity(PopupWindowActivity.class, intent).setup().get();
        WebView webView = (WebView) ((android.view.ViewGroup) popup.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://www.legalhub.example/notices/3", shadowOf(webView).getLastLoadedUrl());

        shadowOf(webView).pushEntryToHistory("https://www.legalhub.example/notices/3");
        shadowOf(webView).pushEntryToHistory("https://www.legalhub.example/notices/4");
        popup.onBackPressed();
        assertEquals("https://www.legalhub.example/notices/3", webView.getUrl());
        assertFalse(popup.isFinishing());

        popup.onBackPressed();
        assertTrue(popup.isFinishing());
    }
}
