/*
 * Shows a failed Retrofit request as an alert that cannot be cancelled and offers retry and close
 * buttons wired to the caller's listeners. The message depends on whether any HTTP response came
 * back. An instance built through the no-argument constructor has no error, so in onCreate it
 * removes itself without ever building a dialog.
 */
package kr.co.cymenia.lawtalk.common.rest;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import kr.co.cymenia.lawtalk.R;

import retrofit.RetrofitError;

// 요청 실패 안내: 다시 시도 / 닫기
public class HttpErrorDialog extends DialogFragment {
    private RetrofitError error;
    private DialogInterface.OnClickListener retryListener;
    private DialogInterface.OnClickListener closeListener;

    // 화면 재생성 시 복원용: 리스너가 없으므로 닫고, 새 화면이 요청을 다시 한다
    public HttpErrorDialog() {
    }

    public HttpErrorDialog(RetrofitError error, DialogInterface.OnClickListener retryListener, DialogInterface.OnClickListener closeListener) {
        this.error = error;
        this.retryListener = retryListener;
        this.closeListener = closeListener;
        // The user must pick one of the two buttons, because back and outside touches do not
        // dismiss the alert.
        setCancelable(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (error == null) {
            // This turns off dialog creation before dismissing, so onCreateDialog, which reads
            // error, is never reached with error null.
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null response means no HTTP answer arrived, for example a refused connection.
        // Otherwise the status code is put into the message.
        String message = error.getResponse() == null
                ? getString(R.string.http_error_network)
                : getString(R.string.http_error_status, error.getResponse().getStatus());

        return new AlertDialog.Builder(requireContext())
                .setMessage(message)
                .setPositiveButton(R.string.retry, retryListener)
                .setNegativeButton(R.string.close, closeListener)
                .create();
    }
}
