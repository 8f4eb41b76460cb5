/*
 * Robolectric tests of the main screen: the first URL its WebView loads, the long-press switch to
 * another domain, and back-button handling. Each start uses the local version server that finds
 * this version the latest, so no update dialog gets in the way.
 */
package kr.co.cymenia.lawtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import kr.co.cymenia.lawtalk.common.Common;

@RunWith(RobolectricTestRunner.class)
public class FullscreenActivityTest {

    @Test
    public void startLoadsBaseUrlWithVersionOrInitialUrl() throws Exception {
        FullscreenActivity activity = AppRunner.start(AppRunner.launcherIntentOnLatest());
        // A plain launch loads the base URL with the campaign query appended.
        assertEquals(Common.getBaseUrl() + AppRunner.GA_QUERY, shadowOf(AppRunner.webView(activity)).getLastLoadedUrl());

        // An initial_url on the current domain is loaded exactly as given, with no query added.
        activity = AppRunner.start(AppRunner.launcherIntentOnLatest().putExtra("initial_url", Common.getBaseUrl() + "/qna/1"));
        assertEquals(Common.getBaseUrl() + "/qna/1", shadowOf(AppRunner.webView(activity)).getLastLoadedUrl());

        // a page off the domain is not opened
        activity = AppRunner.start(AppRunner.launcherIntentOnLatest().putExtra("initial_url", "https://other.example/qna/1"));
        assertEquals(Common.getBaseUrl() + AppRunner.GA_QUERY, shadowOf(AppRunner.webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void longPressChoosesDomainAndReloadsOnIt() throws Exception {
        FullscreenActivity activity = AppRunner.start(AppRunner.launcherIntentOnLatest());
        WebView webView = AppRunner.webView(activity);
        // A long press starts SelectDomainActivity for a result, with request code 999.
        shadowOf(webView).getOnLongClickListener().onLongClick(webView);

        ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(999, forResult.requestCode);
        Activity select = Robolectric.buildActivity(SelectDomainActivity.class, forResult.intent).setup().get();
        ListView domains = (ListView) ((android.view.ViewGroup) select.findViewById(android.R.id.content)).getChildAt(0);
        // Position 1 is the stage domain. The selection screen stores the new base URL itself and
        // then finishes with RESULT_OK, before the main screen sees any result.
        domains.performItemClick(null, 1, 1);

        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        assertEquals("https://stage.legalhub.example", Common.getBaseUrl());

        // When the main screen receives the result, it reloads the new base URL with the query and
        // shows the domain banner with its emoji.
        shadowOf(activity).receiveResult(forResult.intent, Activity.RESULT_OK, null);
        assertEquals("https://stage.legalhub.example" + AppRunner.GA_QUERY, shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frame_domain_state).getVisibility());
        assertEquals("🚧", ((TextView) activity.findViewById(R.id.txt_domain_emoji)).getText().toString());
    }

    @Test
    public void backGoesBackThenNeedsTwoPressesToLeave() throws Exception {
        FullscreenActivity activity = AppRunner.start(AppRunner.launcherIntentOnLatest());
        WebView webView = AppRunner.webView(activity);
        String start = shadowOf(webView).getLastLoadedUrl();
        // Two history entries make the first back press a WebView step back rather than a leave.
        shadowOf(webView).pushEntryToHistory(start);
        shadowOf(webView).pushEntryToHistory("https://www.legalhub.example/lawyers");

        activity.onBackPressed();
        assertEquals(start, webView.getUrl());
        assertFalse(activity.isFinishing());

        // With no history left, the second press only shows the app_finish toast. The third press
        // finishes the activity.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.app_finish), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
