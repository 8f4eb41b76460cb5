package kr.co.cymenia.lawtalk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import kr.co.cymenia.lawtalk.common.Common;

/**
 * The app's start, with Robolectric as the phone: README's run command runs it. Options as -D
 * properties: domain (base URL, e.g. the version server's), initial_url, link (a tapped
 * notification), data (a deep link). It starts the launcher activity, plays the WebView's part
 * (the page finished), waits for the version answer and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void start() throws InterruptedException {
        // This must run before the activity starts, so the first load and the version request use
        // this domain.
        if (System.getProperty("domain") != null) Common.setBaseUrl(System.getProperty("domain"));

        Intent intent = AppRunner.launcherIntent();
        if (System.getProperty("initial_url") != null) intent.putExtra("initial_url", System.getProperty("initial_url"));
        if (System.getProperty("link") != null) intent.putExtra("link", System.getProperty("link"));
        // A deep link keeps the extras set above alongside its data.
        if (System.getProperty("data") != null) {
            // a browser opening a link names itself in an extra
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(System.getProperty("data")))
                    .putExtra(Browser.EXTRA_APPLICATION_ID, "com.android.browser");
        }

        FullscreenActivity activity = AppRunner.start(intent);
        // Read before pageFinished, so this shows the first URL requested and not a later load.
        String url = shadowOf(AppRunner.webView(activity)).getLastLoadedUrl();
        AppRunner.pageFinished(activity);
        // Waits up to 5 s for the version answer. A latest version shows no dialog, and then the
        // full 5 s pass.
        AppRunner.idleUntil(() -> ShadowDialog.getLatestDialog() != null);

        System.out.println("WebView: " + url);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null) {
            System.out.println("Dialog: none");
        } else {
            TextView message = dialog.findViewById(android.R.id.message);
            // A dialog with no message view is printed by its toString.
            System.out.println("Dialog: " + (message == null ? dialog : message.getText()));
            for (int which : new int[] {Dialog.BUTTON_POSITIVE, Dialog.BUTTON_NEGATIVE}) {
                // Only androidx AlertDialogs list buttons. GONE buttons, such as the hidden
                // "later" of a required update, are left out.
                Button button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which) : null;
                if (button != null && button.getVisibility() == Button.VISIBLE) System.out.println("  [" + button.getText() + "]");
            }
        }
        // getNextStartedActivity removes the intent it returns, so this reads the first activity
        // started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("Started next: " + (next == null ? "none"
                : next.getComponent() + " " + (next.hasExtra("initial_url") ? next.getStringExtra("initial_url") : next.getData())));
    }
}
