package kr.co.cymenia.lawtalk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The phone's WebView provider part that Robolectric lacks: FileChooserParams.parseResult, which
 * turns a file chooser's result into the Uris handed to the page.
 */
@Implements(WebChromeClient.FileChooserParams.class)
public class WebViewProviderShadow {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        // A cancelled chooser, a missing Intent or no Uri gives null, not an empty array.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return null;
        // Only getData() is returned; ClipData Uris are not.
        return new Uri[] {data.getData()};
    }
}
