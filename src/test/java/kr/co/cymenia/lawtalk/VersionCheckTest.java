/*
 * Tests the startup version check for an app at version 1.0.0, against a local VersionServer that
 * answers with a latest version and a lowest available version. The cases are a forced update, an
 * optional update, no dialog, and a failed request. The failure case shows HttpErrorDialog and
 * goes through retry, activity recreation and close.
 */
package kr.co.cymenia.lawtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

import kr.co.cymenia.lawtalk.common.Common;
import server.VersionServer;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {
    /**
     * Each test gets its own server on a free port, and stopServer stops it afterwards.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /** Starts the app (version 1.0.0) on a version server with these versions, until a dialog shows or 5 s pass. */
    private FullscreenActivity startOnServer(String latest, String available) throws Exception {
        server = VersionServer.start(0, latest, available);
        Common.setBaseUrl("http://127.0.0.1:" + server.getAddress().getPort());
        // Taking a snapshot of the counter means the later assertion proves that this launch's
        // request reached the server.
        int answered = VersionServer.answered.get();
        FullscreenActivity activity = AppRunner.start(AppRunner.launcherIntent());
        // The wait ends when a dialog shows or after 5 s. In the latest case no dialog comes, so
        // the full wait runs.
        AppRunner.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(VersionServer.answered.get() > answered);
        return activity;
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void belowMinimumRequiresUpdateFromStore() throws Exception {
        // 1.0.0 is below the lowest available version, 1.0.1. The forced-update dialog hides its
        // negative button, and the positive button opens the package's store page.
        FullscreenActivity activity = startOnServer("2.0.0", "1.0.1");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.request_update_unavailable), message(dialog));
        assertEquals(View.GONE, dialog.getButton(Dialog.BUTTON_NEGATIVE).getVisibility());

        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=kr.co.cymenia.lawtalk", store.getDataString());
    }

    @Test
    public void belowLatestSuggestsUpdateWithLater() throws Exception {
        // 1.0.0 meets the lowest version but is below 1.10.0, so the update is only suggested,
        // with a Later button.
        FullscreenActivity activity = startOnServer("1.10.0", "1.0.0");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.request_update), message(dialog));
        assertEquals(activity.getString(R.string.later), dialog.getButton(Dialog.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void latestShowsNoDialog() throws Exception {
        // A two-part latest version of 1.0 does not count as newer than 1.0.0, so no dialog shows.
        startOnServer("1.0", "0.9.9");
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void failedRequestShowsErrorDialogThatRetriesOrCloses() throws Exception {
        int closedPort;
        // The socket is closed as soon as its port is read, so nothing listens there. The request
        // then gets no response, and the dialog shows the network message.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Common.setBaseUrl("http://127.0.0.1:" + closedPort);
        ActivityController<FullscreenActivity> controller = AppRunner.controller(AppRunner.launcherIntent());
        FullscreenActivity activity = controller.get();
        AppRunner.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("HttpErrorDialog") != null);
        DialogFragment first = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("HttpErrorDialog");
        AlertDialog dialog = (AlertDialog) first.getDialog();
        assertEquals(activity.getString(R.string.http_error_network), message(dialog));

        // Retry sends a new request. Its failure shows a new fragment under the same tag, which is
        // a different instance.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppRunner.idleUntil(() -> {
            Object shown = activity.getSupportFragmentManager().findFragmentByTag("HttpErrorDialog");
            return shown != null && shown != first;
        });
        DialogFragment second = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("HttpErrorDialog");
        assertNotSame(first, second);

        // the screen turns: the recreated activity checks again and shows the only dialog
        FullscreenActivity recreated = controller.recreate().get();
        AppRunner.idleUntil(() -> {
            DialogFragment shown = (DialogFragment) recreated.getSupportFragmentManager().findFragmentByTag("HttpErrorDialog");
            return shown != null && shown.getDialog() != null;
        });
        assertEquals(1, recreated.getSupportFragmentManager().getFragments().size());
        DialogFragment third = (DialogFragment) recreated.getSupportFragmentManager().findFragmentByTag("HttpErrorDialog");

        ((AlertDialog) third.getDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(recreated.isFinishing());
    }
}
