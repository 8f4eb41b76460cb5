/*
 * Reads the installed app's version name and sends it to the server's version-check endpoint
 * without blocking. On success the parsed result goes to the caller's listener. On failure an
 * error dialog lets the user retry the whole check or close the activity.
 */
package kr.co.cymenia.lawtalk.version;

import android.content.pm.PackageManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import kr.co.cymenia.lawtalk.common.ActionDoneListener;
import kr.co.cymenia.lawtalk.common.Common;
import kr.co.cymenia.lawtalk.common.rest.HttpErrorDialog;
import kr.co.cymenia.lawtalk.common.rest.RestAdapterManager;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class VersionCheckHelper {
    public static void check(final AppCompatActivity activity, final ActionDoneListener<VersionCheckDto> listener) {
        String version = versionName();

        // Without a version name no request is made and the listener is never called.
        if (version == null) return;

        RestAdapterManager.getInstance()
                .create(VersionCheckService.class)
                .versionCheck(version, new Callback<VersionCheckDto>() {
                    @Override
                    public void success(VersionCheckDto dto, Response response) {
                        listener.onActionDone(dto);
                    }

                    @Override
                    public void failure(RetrofitError error) {

                        // If showing the dialog throws IllegalStateException, the failure is only
                        // logged and the listener receives no call.
                        try {
                            new HttpErrorDialog(error, (dialog, which) -> {
                                        // Retry calls check again, which rereads the version and
                                        // sends a new request with the same listener.
                                        check(activity, listener);
                                    }, (dialog, which) -> {
                                        activity.finish();
                                    }
                            ).show(activity.getSupportFragmentManager(), "HttpErrorDialog");

                        } catch (IllegalStateException e) {
                            Log.e("lawtalk", e.getMessage());
                            e.printStackTrace();
                        }
                    }
                });
    }

    public static String versionName() {
        try {
            return Common.getContext().getPackageManager().getPackageInfo(Common.getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
