/*
 * Tests the handlers FullscreenActivity registers on its WebView: link routing in the
 * WebViewClient, new windows, the file chooser and media permissions in the WebChromeClient, the
 * download listener, and the JavaScript bridges. Each test calls these objects directly, as
 * WebView would, then checks the started intents, permission requests, toasts, dialogs and the
 * DownloadManager queue. @Before launches a fresh activity on the version server that finds this
 * version the latest.
 */
package kr.co.cymenia.lawtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import com.amplitude.api.AmplitudeEvents;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

import kr.co.cymenia.lawtalk.common.AdjustEventTrackingHelper;

/** Jobs a page drives: each is started by calling what FullscreenActivity registered on its WebView. */
@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {
    /**
     * These fields are set again before each test by startApp.
     */
    private Application app;
    private FullscreenActivity activity;
    private WebView webView;

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        activity = AppRunner.start(AppRunner.launcherIntentOnLatest());
        webView = AppRunner.webView(activity);
    }

    /**
     * false means the WebView loads the URL itself. true means the activity took the link over.
     */
    private boolean openLink(String url) {
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /** Calls a JavaScript bridge method as the page would. */
    private void callBridge(String name, String method, String... args) throws Exception {
        // The bridge object is the one registered under this JavaScript name. Its method is found
        // by name and by the number of String arguments.
        Object bridge = shadowOf(webView).getJavascriptInterface(name);
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(method, types);
        // This lets a public method be invoked even when the bridge's class is not public.
        m.setAccessible(true);
        m.invoke(bridge, (Object[]) args);
        // The main looper is run so any work the bridge posted there happens before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void httpLinkStaysInWebViewAndTrackedUrlHasAdjustToken() {
        // Both http and https links on the site stay in the WebView.
        assertFalse(openLink("https://www.legalhub.example/sign-up/complete?ref=1"));
        assertFalse(openLink("http://www.legalhub.example/lawyers"));

        AdjustEventTrackingHelper helper = new AdjustEventTrackingHelper();
        // Each completed sign-up URL and completed reservation URL maps to an Adjust event token,
        // whatever its query. Any other URL maps to the empty string.
        assertEquals("lt1sgn", helper.getEventTrackingToken("https://www.legalhub.example/sign-up/complete?ref=1"));
        assertEquals("lt2rsv", helper.getEventTrackingToken("https://www.legalhub.example/counsel/reservation/complete"));
        assertEquals("", helper.getEventTrackingToken("https://www.legalhub.example/lawyers"));
    }

    @Test
    public void telLinkCallsWithPermissionOrAsksForIt() {
        // With CALL_PHONE granted, a tel: link is handled by starting ACTION_CALL on the same URI.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        assertTrue(openLink("tel:0212345678"));
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0212345678", call.getDataString());

        // Without the permission, the permission request is started with code 310 and the number
        // is kept.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        assertTrue(openLink("tel:0299999999"));
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(310, shadowOf(activity).getLastRequestedPermission().requestCode);

        // A grant for code 310 places the kept call, which is the second number and not the first.
        activity.onRequestPermissionsResult(310, new String[] {Manifest.permission.CALL_PHONE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("tel:0299999999", shadowOf(activity).getNextStartedActivity().getDataString());

        // A denial only shows the request_agree_for_call toast.
        activity.onRequestPermissionsResult(310, new String[] {Manifest.permission.CALL_PHONE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.request_agree_for_call), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appLinksOpenTheAppItsStorePageOrTheFallback() {
        // only the store app is installed
        shadowOf(app).checkActivities(true);
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Store");
        IntentFilter marketLinks = new IntentFilter(Intent.ACTION_VIEW);
        marketLinks.addCategory(Intent.CATEGORY_DEFAULT);
        marketLinks.addDataScheme("market");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, marketLinks);

        // The band scheme's link names no package, yet the store link opens the details page for
        // com.nhn.android.band.
        assertTrue(openLink("bandapp://create/post?text=hello"));
        assertEquals("market://details?id=com.nhn.android.band", shadowOf(activity).getNextStartedActivity().getDataString());

        String fallback = "https://www.legalhub.example/share";
        // When the intent: URI's package is not installed and the URI has S.browser_fallback_url,
        // the WebView loads the decoded fallback instead of the store.
        assertTrue(openLink("intent://send?x=1#Intent;scheme=kakaolink;package=com.kakao.talk;S.browser_fallback_url="
                + Uri.encode(fallback) + ";end"));
        assertEquals(fallback, shadowOf(webView).getLastLoadedUrl());

        // Without a fallback, the store details page opens for the package named in the intent:
        // URI.
        assertTrue(openLink("intent://pay#Intent;scheme=toss;package=viva.republica.toss;end"));
        assertEquals("market://details?id=viva.republica.toss", shadowOf(activity).getNextStartedActivity().getDataString());

        // an intent: link reaches no component that it names
        for (String url : new String[] {"intent:#Intent;component=kr.co.cymenia.lawtalk/.SelectDomainActivity;end",
                "intent:#Intent;component=kr.co.cymenia.lawtalk/.SelectDomainActivity;S.app=kakao;end"}) {
            // For intent: links that name a component of this app, with or without an extra, at
            // most an intent with no explicit component may be started.
            openLink(url);
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertTrue(url, next == null || next.getComponent() == null);
        }
    }

    @Test
    public void newWindowOpensInDialogAndClosesOnWindowClose() {
        // The new-window request arrives as a WebViewTransport inside a Message on the main
        // handler. Returning true accepts it.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        Message resultMsg = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, resultMsg));

        Dialog dialog = ShadowDialog.getLatestDialog();
        // The chrome client puts its new WebView into the transport and shows it as the content of
        // a dialog.
        WebView window = transport.getWebView();
        assertTrue(dialog.isShowing());
        assertEquals(window, ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0));

        // The page's window.close reaches the new WebView's own chrome client, and that client
        // dismisses the dialog.
        shadowOf(window).getWebChromeClient().onCloseWindow(window);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void downloadIsQueuedUnderItsFileNameAndCompletionToasts() {
        // The title is taken from the content-disposition filename, percent-decoded and with its
        // colon replaced by an underscore. The request keeps the download URL.
        shadowOf(webView).getDownloadListener().onDownloadStart("https://www.legalhub.example/files/42", "agent",
                "attachment; filename=\"%EC%86%8C%EC%9E%A5:1.pdf\"", "application/pdf", 1024);

        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals("소장_1.pdf", shadowOf(request).getTitle().toString());
        assertEquals("https://www.legalhub.example/files/42", shadowOf(request).getUri().toString());

        // no content-disposition header: named after its URL
        shadowOf(webView).getDownloadListener().onDownloadStart("https://www.legalhub.example/files/report.pdf", "agent", null, "application/pdf", 1024);
        assertEquals(2, shadowOf(downloads).getRequestCount());
        assertEquals("report.pdf", shadowOf(shadowOf(downloads).getRequest(1)).getTitle().toString());

        // after the storage permission is asked for: retried on grant, a toast on denial
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Code 110 is the storage permission. A grant queues the last download again as a third
        // request, and a denial shows a toast.
        activity.onRequestPermissionsResult(110, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(3, shadowOf(downloads).getRequestCount());
        activity.onRequestPermissionsResult(110, storage, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.request_agree_for_download_file), ShadowToast.getTextOfLatestToast());

        // The completion broadcast reaches the receiver the activity registered. Idling delivers
        // it, and it shows the download_done toast.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.download_done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = WebViewProviderShadow.class)
    public void fileChooserAnswersPageWithPickedFileOrNullWhenDenied() {
        // The one-element array is a cell the callback lambda can write to.
        Uri[][] answer = new Uri[1][];
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, value -> answer[0] = value, null);

        // With both permissions granted, a chooser is started for a result. Its returned data URI
        // becomes the page's answer.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri picked = Uri.parse("content://media/external/images/1");
        shadowOf(activity).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, answer[0][0]);

        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // answer is set to a non-null value first, so the later assertNull proves the callback ran
        // with null.
        answer[0] = new Uri[0];
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, value -> answer[0] = value, null);
        // Without the permissions, both are asked for under code 510. If both are denied, the page
        // gets null and a toast appears.
        assertEquals(510, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(510, shadowOf(activity).getLastRequestedPermission().requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertNull(answer[0]);
        assertEquals(activity.getString(R.string.request_agree_for_write_external_storage), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lawtalkBridgeGrantsMeetPermissionsChecksPlayServicesAndSubscribes() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        callBridge("lawtalkApplication", "requestAndroidMeetPermission", "42");
        // The answer is a javascript: URL calling a callback named with the id suffix, with true
        // and the id, because all three permissions are granted.
        assertEquals("javascript:requestAndroidMeetPermissionCallback_42(true, '42')", shadowOf(webView).getLastLoadedUrl());

        // no Google Play services here: their error dialog
        callBridge("lawtalkApplication", "setUsername", "kim");
        // setUsername checks for Play services, which Robolectric lacks, so their error dialog
        // shows.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // These two calls pass only if they return without throwing, since invoke wraps any
        // exception the bridge throws.
        callBridge("lawtalkApplication", "sendLawyerSignInEvent");
        callBridge("lawtalkApplication", "sendClientSignInEvent");
    }

    @Test
    public void pageMediaRequestIsGrantedOnlyWithCameraPermission() {
        boolean[] granted = new boolean[1];
        // This stub asks for video capture only, and grant sets the flag.
        PermissionRequest request = new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://www.legalhub.example"); }
            @Override public String[] getResources() { return new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { granted[0] = true; }
            @Override public void deny() { }
        };

        // Without CAMERA the request is not granted. Once CAMERA is granted, the same request is.
        shadowOf(webView).getWebChromeClient().onPermissionRequest(request);
        assertFalse(granted[0]);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(webView).getWebChromeClient().onPermissionRequest(request);
        assertTrue(granted[0]);
    }

    @Test
    public void analyticsBridgesLogThePagesEvents() throws Exception {
        // Firebase Analytics takes the event (it shows nothing of it without Play services); bad JSON does not throw
        callBridge("AnalyticsWebInterface", "logEvent", "lawyer_view", "{\"lawyer_id\":7,\"name\":\"kim\"}");
        // Malformed JSON must not throw from the bridge.
        callBridge("AnalyticsWebInterface", "logEvent", "broken", "{not json");

        // Amplitude keeps its events in its database until it uploads them
        callBridge("amplitudeApplication", "logEvent", "lawyer_view", "{\"lawyer_id\":7}");
        callBridge("amplitudeApplication", "logEvent", "broken", "{not json");
        // Amplitude writes to its database off the main thread, so this waits up to 5 s for the
        // event. The properties object is then stored as sent.
        AppRunner.idleUntil(() -> storedAmplitudeEvents().contains("lawyer_view"));
        assertTrue(storedAmplitudeEvents(), storedAmplitudeEvents().contains("\"event_properties\":{\"lawyer_id\":7}"));
    }

    /**
     * A checked JSONException becomes an AssertionError, so this method can be called inside the
     * BooleanSupplier lambda.
     */
    private static String storedAmplitudeEvents() {
        try {
            return AmplitudeEvents.stored();
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }
}
