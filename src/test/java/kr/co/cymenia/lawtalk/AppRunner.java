package kr.co.cymenia.lawtalk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.google.firebase.provider.FirebaseInitProvider;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import kr.co.cymenia.lawtalk.common.Common;
import server.VersionServer;

/** Starts the app from its launcher as the phone would, for the tests and LaunchApp. */
final class AppRunner {
    /**
     * Loaded URLs are checked against the base URL plus this query. The campaign matches the app's
     * version 1.0.0.
     */
    static final String GA_QUERY = "?utm_source=legalhub.example&utm_medium=android&utm_campaign=1.0.0";

    /**
     * Started once on first use and not stopped here, so later tests reuse its port.
     */
    private static HttpServer latestServer;

    static Intent launcherIntent() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /** The launcher intent with the domain on a version server that finds this version the latest. */
    static Intent launcherIntentOnLatest() throws IOException {
        // Port 0 lets the system pick a free port. Both versions equal the app's 1.0.0, so no
        // update dialog appears.
        if (latestServer == null) latestServer = VersionServer.start(0, "1.0.0", "1.0.0");
        Common.setBaseUrl("http://127.0.0.1:" + latestServer.getAddress().getPort());
        return launcherIntent();
    }

    static FullscreenActivity start(Intent intent) {
        return controller(intent).get();
    }

    static ActivityController<FullscreenActivity> controller(Intent intent) {
        // the phone's part: it creates the manifest's content providers when the app's process starts
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "kr.co.cymenia.lawtalk.firebaseinitprovider");
        // setup() runs create through resume, so the first URL is already requested when the tests
        // read it.
        return Robolectric.buildActivity(FullscreenActivity.class, intent).setup();
    }

    static WebView webView(FullscreenActivity activity) {
        return activity.findViewById(R.id.main_webview);
    }

    /** The WebView's part: the page finished loading. */
    static void pageFinished(FullscreenActivity activity) {
        WebView webView = webView(activity);
        // Robolectric's WebView loads nothing, so the client's onPageFinished is called here with
        // the last URL. The idle then runs whatever that posted.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for 5 s at most. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 50 rounds of 100 ms make the 5 s bound. The sleep gives background threads, such as HTTP
        // calls, time to finish. Hitting the bound is not an error, so callers check the condition
        // themselves.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // Runs once more on either exit, so work posted in the last round still runs.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
