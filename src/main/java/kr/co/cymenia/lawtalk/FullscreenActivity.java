/*
 * Hosts the site in one full-screen WebView and bridges it to Android. Page scripts reach the app
 * through injected interface objects. LawtalkWebViewClient lets http and https links load in the
 * WebView and hands tel:, app-scheme and intent: links to other apps. File inputs, media capture
 * and downloads go through runtime permissions, and each flow keeps its pending arguments in
 * fields so onRequestPermissionsResult can resume it. onActivityResult finishes file picks, domain
 * changes and the store update by request code. Push links and deep links open in
 * PopupWindowActivity through handleIntent, which runs when a page finishes loading or a new
 * intent arrives.
 */
package kr.co.cymenia.lawtalk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.adjust.sdk.Adjust;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kr.co.cymenia.lawtalk.common.ActionDoneListener;
import kr.co.cymenia.lawtalk.common.AdjustEventTrackingHelper;
import kr.co.cymenia.lawtalk.common.Common;
import kr.co.cymenia.lawtalk.common.IntentUtil;
import kr.co.cymenia.lawtalk.common.rest.AmplitudeWebInterface;
import kr.co.cymenia.lawtalk.common.rest.AnalyticsWebInterface;
import kr.co.cymenia.lawtalk.enums.MessagingTopicType;
import kr.co.cymenia.lawtalk.version.VersionCheckDto;
import kr.co.cymenia.lawtalk.version.VersionCheckHelper;

public class FullscreenActivity extends LawTalkActivity {

    private static final String TAG = FullscreenActivity.class.getName();

    /**
     * Deep link scheme handled by the older branch of processAdjustDeepLink, where the target URL
     * is the link's path without its leading slash.
     */
    private static final String DEEPLINK_ADJUST_OLD_VERSION_SCHEME = "https";
    /**
     * Custom deep link scheme handled by the newer branch of processAdjustDeepLink; its path
     * either embeds a full https target or is appended to the site prefix below.
     */
    private static final String DEEPLINK_ADJUST_LATEST_VERSION_SCHEME = "lawtalk";
    private static final String DEEPLINK_ADJUST_PATH_PREFIX = "/https:";
    /**
     * Base prepended to a newer-scheme deep link path that does not embed its own target.
     */
    private static final String DEEPLINK_LAWTALK_URL_PREFIX = "https://www.legalhub.example";

    /**
     * Query appended to the base URL on a default start; loadInitialUrl adds the app version name
     * as the campaign value.
     */
    private static final String GA_QUERY_URL = "?utm_source=legalhub.example&utm_medium=android&utm_campaign=";

    // 권한 요청 코드
    private static final int FILE_DOWNLOAD_PERMISSION_REQUEST_CODE = 110;
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 210;
    private static final int CALL_PERMISSION_REQUEST_CODE = 310;
    private static final int FILE_PICK_PERMISSION_REQUEST_CODE = 510;

    /**
     * Base context, used to resolve intents against the package manager and to start the domain
     * selector.
     */
    private Context context;

    /**
     * Window in milliseconds within which a second back press on the first page exits; see
     * onBackPressed.
     */
    private static final long backButtonDelayTime = 2000;
    /**
     * Time of the last back press that showed the exit toast; 0 means none yet.
     */
    private long backButtonClickTimeStamp = 0;

    /**
     * The single WebView showing the site; it is bound by ButterKnife in onCreate, so it is null
     * until bind runs.
     */
    @BindView(R.id.main_webview)
    WebView webView;

    /**
     * Loading indicator, hidden (and the WebView shown) on every finished page load.
     */
    @BindView(R.id.webview_progress)
    View progress;

    /*
    도메인 토글
     */
    @BindView(R.id.frame_domain_state)
    FrameLayout frameDomainState;

    /**
     * Text inside the domain badge: an emoji for a known domain or the raw base URL for an unknown
     * one; see showDomainStateToEmoji.
     */
    @BindView(R.id.txt_domain_emoji)
    TextView txtEmoji;

    /**
     * Name received from the page through setUsername, written from the JavaScript bridge thread.
     */
    private String userName;

    /**
     * File the camera writes to in showChooserDialog; used as the result when the chooser returns
     * no data, as can happen after a camera capture.
     */
    private Uri fileUri = null;
    /**
     * Arguments of the last download attempt, kept so the download can be retried once write
     * storage permission is granted in onRequestPermissionsResult.
     */
    private String fileDownloadUrl = null;
    private String fileDownloadUserAgent = null;
    private String fileDownloadContentDisposition = null;
    private String fileDownloadMimeType = null;

    /**
     * tel: URI waiting for call permission; set by call and read by the permission result.
     */
    private String callInfo = null;
    /**
     * Page-supplied code naming the JavaScript function to notify about media permission; null
     * when no request is pending.
     */
    private String callbackCode = null;

    /**
     * Answered in onActivityResult for request 1001 and cleared after use.
     */
    public ValueCallback<Uri> filePathAPI21LessCallback;
    /**
     * File input callback of the current onShowFileChooser call; answered with the picked Uris, or
     * with null on cancel or denied permission, and then cleared.
     */
    public ValueCallback<Uri[]> filePathAPI21AboveCallback;

    /**
     * Views are bound first because initWebView uses the bound WebView; then cookies are enabled,
     * the WebView is built and loaded, the domain badge is set and the version check starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen);
        context = getBaseContext();

        ButterKnife.bind(this);

        // The legacy sync manager must exist before onResume and onPause call getInstance on it.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().setAcceptCookie(true);

        initWebView();
        setWebViewOnLongClick();
        showDomainStateToEmoji();
        versionCheck();
    }

    /**
     * Asks VersionCheckHelper for the version state and, when the installed build is not the
     * latest, shows an update dialog that touching outside cannot dismiss.
     */
    private void versionCheck() {
        VersionCheckHelper.check(FullscreenActivity.this, new ActionDoneListener<VersionCheckDto>() {
            @Override
            public void onActionDone(VersionCheckDto checked) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(FullscreenActivity.this);

                // An unavailable build gets a message with no later button, so the only ways out
                // are updating or closing the app; an available but outdated build may be
                // postponed.
                if (!checked.isAvailable())
                    builder.setMessage(getResources().getString(R.string.request_update_unavailable));
                else if (!checked.isLatest()) {
                    builder.setMessage(getResources().getString(R.string.request_update));
                    builder.setNegativeButton(getResources().getString(R.string.later), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                }

                // Title, update button and cancel handling are shared by both outdated cases.
                if (!checked.isLatest()) {
                    builder.setTitle(getResources().getString(R.string.update));
                    builder.setPositiveButton(getResources().getString(R.string.update), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            update();
                        }
                    });

                    // Cancelling, for example with back, finishes the activity, so an outdated app
                    // can be used past this dialog only through the later button.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    // Touching outside does nothing, so the cancel listener is reached only by
                    // back.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            }

            // Opens the store page for this class's Java package with request code 1000;
            // onActivityResult runs versionCheck again on return, so the state is checked anew.
            private void update() {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + FullscreenActivity.class.getPackage().getName()));
                    startActivityForResult(intent, 1000);
                } catch (ActivityNotFoundException e) {
                    Log.e("lawtalk", e.getMessage());
                    e.printStackTrace();
                }
            }
        });

    }


    /**
     * Configures settings, bridges and clients and then loads the start URL; it runs again after a
     * domain change, which reapplies all of this and reloads.
     */
    @SuppressLint("JavascriptInterface")
    private void initWebView() {
        WebSettings webSettings = webView.getSettings();

        final String CUSTOM_STRING = "lawtalk_android";
        // Appends a marker to the default user agent so the server can tell requests coming from
        // this app.
        webSettings.setUserAgentString(webView.getSettings().getUserAgentString() + " " + CUSTOM_STRING);

        webSettings.setDomStorageEnabled(true);
        // Cached resources are used even when expired; the network is used only when nothing is
        // cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setJavaScriptEnabled(true);
        // Together with the next line this lets pages open new windows, which reach
        // onCreateWindow.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Media may start without a user tap.
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

            // The third-party cookie setting exists only from Lollipop, hence its place inside the
            // version check.
            final CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        webView.setBackgroundColor(Color.WHITE);

        // Each object is exposed to page scripts under the given global name; only its methods
        // marked @JavascriptInterface are callable.
        webView.addJavascriptInterface(new AnalyticsWebInterface(this), "AnalyticsWebInterface");
        webView.addJavascriptInterface(new injectedClass(), "lawtalkApplication");
        webView.addJavascriptInterface(new AmplitudeWebInterface(this), "amplitudeApplication");

        // Downloads are handed to DownloadManager; the arguments are stored first so an attempt
        // that fails for lack of storage permission can be retried from the permission result.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                try {
                    fileDownloadUrl = url;
                    fileDownloadUserAgent = userAgent;
                    fileDownloadContentDisposition = contentDisposition;
                    fileDownloadMimeType = mimetype;

                    fileDownloadManager(url, userAgent, contentDisposition, mimetype);
                } catch (Exception ex) {
                    // Any failure leads here; permission is requested only when write storage is
                    // not granted, and otherwise nothing more happens.
                    if (ContextCompat.checkSelfPermission(FullscreenActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(FullscreenActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        }
                        ActivityCompat.requestPermissions(FullscreenActivity.this,
                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                FullscreenActivity.FILE_DOWNLOAD_PERMISSION_REQUEST_CODE);
                    }
                }
            }
        });

        // Both clients are new instances; LawtalkWebChromeClient also serves popup windows through
        // its own subclass.
        webView.setWebViewClient(new LawtalkWebViewClient());

        webView.setWebChromeClient(new LawtalkWebChromeClient());

        loadInitialUrl();
    }

    /**
     * Prefers an initial_url extra on the launching intent, accepted only when it starts with the
     * base URL followed by a slash, so other hosts fall back to the default page.
     */
    private void loadInitialUrl() {
        //push to url
        if (getIntent().getExtras() != null) {
            String initialUrl = getIntent().getExtras().getString("initial_url");

            if (initialUrl != null && initialUrl.startsWith(Common.getBaseUrl() + "/")) {
                webView.loadUrl(initialUrl);
                // Removing the extra makes the reload after a domain change load the default page
                // instead of this URL.
                getIntent().removeExtra("initial_url");
                return;
            }
        }

        //default initial url
        String url = Common.getBaseUrl() + GA_QUERY_URL + VersionCheckHelper.versionName();
        // Default start: base URL, then GA_QUERY_URL, then the version name as the campaign value.
        webView.loadUrl(url);
    }

    // 전화걸기 동작
    private void requestCall(String phoneNumber) {
        // The argument is the full tel: URI from the page, parsed as is; ACTION_CALL dials without
        // a confirmation screen and needs CALL_PHONE, which call checks first.
        Uri number = Uri.parse(phoneNumber);

        Intent intent = new Intent(Intent.ACTION_CALL, number);
        startActivity(intent);
    }

    /**
     * Enqueues a DownloadManager request that carries the WebView's cookies and user agent, so the
     * server sees the same session; the file is saved under the public Downloads folder with a
     * notification on completion.
     */
    private void fileDownloadManager(String url, String userAgent, String contentDisposition, String mimetype) throws Exception {
        try {
            Uri source = Uri.parse(url);

            DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(source);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            // Cookies are copied from the WebView's store for this URL, since DownloadManager
            // fetches the file over its own connection.
            request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));
            request.addRequestHeader("User-Agent", userAgent);

            // With a Content-Disposition, the name comes from stripping the attachment prefix and
            // the quotes and URL-decoding the rest: attachment; filename="a%20b.pdf" becomes a
            // b.pdf. Without one, the name is guessed from the URL and MIME type.
            String fileName = contentDisposition == null ? URLUtil.guessFileName(url, null, mimetype)
                    : URLDecoder.decode(contentDisposition.replace("attachment; filename=", "").replaceAll("\"", ""), "UTF-8");

            // content-disposition에 ':'를 포함하는 경우 :파일명과 상관없는 string이 추가되는 경우가 있으므로 Replace함
            fileName = fileName.replace(":", "_");

            request.setTitle(fileName);
            request.setDescription(fileName);
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            request.setMimeType(mimetype);

            // Enqueue returns at once; completion arrives as the ACTION_DOWNLOAD_COMPLETE
            // broadcast, handled by completeReceiver while the activity is resumed.
            downloadManager.enqueue(request);
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Builds a chooser offering camera capture or picking an image or PDF and starts it with
     * request code 1002; the chosen Uri reaches the page through filePathAPI21AboveCallback in
     * onActivityResult.
     */
    public void showChooserDialog() {
        // 사진 촬영과 파일 선택 Intent를 함께 띄우는 chooser
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        try {
            // 촬영한 사진이 저장될 파일을 EXTRA_OUTPUT으로 설정
            fileUri = getFileUri(createImageFile());
            // The grant flags let the camera app write into the FileProvider Uri.
            intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            //파일 업로드
            final String[] mimetypes = new String[] {"image/*", "application/pdf"};

            final Intent fileIntent = new Intent(Intent.ACTION_PICK);
            fileIntent.setType("*/*");
            fileIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
            fileIntent.setAction(Intent.ACTION_GET_CONTENT);

            //사진업로드 + 파일업로드// gallery access
            final Intent chooser = Intent.createChooser(fileIntent, getString(R.string.choose_file));
            // When a camera app exists, both the camera intent and the file intent are added as
            // initial choices; otherwise only the chooser's own file intent is offered.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {intent, fileIntent});
            } else {
                // gallery access
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {});
            }

            startActivityForResult(chooser, 1002);

            // 실행했던 Activity의 처리는 onActivityResult에서 한다.
        } catch (IOException e) {
            // If the temporary image file cannot be created, no chooser opens.
            e.printStackTrace();
        }
    }

    private Uri getFileUri(File file) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(FullscreenActivity.this, getApplicationContext().getPackageName(), file) : Uri.fromFile(file);
    }

    /**
     * Creates an empty jpg in the app's external Pictures folder, named IMAGE_ plus a
     * yyyyMMdd_HHmmss timestamp, with a random suffix added by createTempFile.
     */
    private File createImageFile() throws IOException {
        final String imageFileName = "IMAGE_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.KOREA).format(new Date());
        return File.createTempFile(imageFileName, ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
    }

    /**
     * Returns false at the first denied permission and true when all are granted; an empty array
     * yields true.
     */
    private boolean checkPermission(String[] permissions) {
        Log.d("lawtalk", "checkPermission : " + Arrays.toString(permissions));
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED) {
                Log.d("lawtalk", permission + " permission is denied");
                return false;
            }
        }
        return true;
    }

    /**
     * Resumes the flow that asked for permission, matched by request code, using the arguments it
     * stored in fields before asking.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case FILE_DOWNLOAD_PERMISSION_REQUEST_CODE: {
                //파일 다운로드 권한
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    //메모리write 권한 획득 후 다운로드 시작
                    try {
                        // Only the first result is checked because exactly one permission was
                        // requested; the retry uses the stored arguments of the failed attempt.
                        fileDownloadManager(fileDownloadUrl, fileDownloadUserAgent, fileDownloadContentDisposition, fileDownloadMimeType);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else
                {
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.request_agree_for_download_file), Toast.LENGTH_LONG).show();
                }
                break;
            }

            case CAMERA_PERMISSION_REQUEST_CODE: {
                //cam + audio 권한
                Log.d("lawtalk", Arrays.toString(permissions) + Arrays.toString(grantResults));

                // Without a pending code there is no page function to call, so the method returns.
                if (callbackCode == null)
                    return;
                // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when
                // every result is granted; for example [0, -1, 0] sums to -1 and reports false.
                int totalpermission = 0;
                for (int grantResult : grantResults) {
                    totalpermission = totalpermission + grantResult;
                }

                boolean isPermissionGranted = grantResults.length > 0 && totalpermission == PackageManager.PERMISSION_GRANTED;
                Log.d("lawtalk", "all permission is granted? : " + (isPermissionGranted ? "true" : "false"));
                // Calls the page function named after the code: code abc runs
                // requestAndroidMeetPermissionCallback_abc(false, 'abc') on denial. The code is
                // then cleared.
                webView.loadUrl("javascript:requestAndroidMeetPermissionCallback_" + callbackCode + "(" + (isPermissionGranted ? "true" : "false") + ", '" + callbackCode + "')");
                callbackCode = null;
                break;
            }

            case CALL_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        // Places the call to the tel: URI saved by call.
                        requestCall(callInfo);
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.request_agree_for_call), Toast.LENGTH_LONG).show();
                }
                break;

            case FILE_PICK_PERMISSION_REQUEST_CODE: {
                // Any denied result blocks the chooser; the page's file input then receives null
                // through initializeValueCallback(false).
                boolean isPickPermission = true;
                //권한 전체를 수락해주지 않으면 실행이 안되도록 함.
                for (int grantResult : grantResults) {
                    if (grantResult == PackageManager.PERMISSION_DENIED) {
                        isPickPermission = false;
                    }
                }

                if(!isPickPermission) {
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.request_agree_for_write_external_storage), Toast.LENGTH_LONG).show();

                    initializeValueCallback(false);
                } else {
                    // 전부수락하면 바로 업로드모달 실행되게
                    showChooserDialog();
                }
                break;
            }
        }
    }

    /**
     * Restarts cookie syncing, resumes the WebView and registers the download receiver; onPause
     * undoes each step, which keeps register and unregister paired.
     */
    @Override
    protected void onResume() {
        super.onResume();

        CookieSyncManager.getInstance().startSync();
        resetWebView("onResume");
        // Registered only while resumed, so downloads that complete while paused produce no toast.
        registerReceiver(completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    protected void onPause() {
        super.onPause();

        CookieSyncManager.getInstance().stopSync();
        // Pauses the WebView through the same reflective call that onResume uses.
        resetWebView("onPause");
        unregisterReceiver(completeReceiver);
    }

    /**
     * On a completed download, shows a done toast and opens the system downloads list.
     */
    private BroadcastReceiver completeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, context.getResources().getString(R.string.download_done), Toast.LENGTH_SHORT).show();

            Intent download = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
            startActivity(download);
        }
    };

    // WebView의 onResume/onPause 등을 리플렉션으로 호출
    public void resetWebView(String method) {
        try {
            // Looks up a public no-argument WebView method by name, such as onResume or onPause,
            // and invokes it on this WebView; an unknown name only prints the exception.
            Class.forName("android.webkit.WebView").getMethod(method, (Class[]) null).invoke(webView, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when Play services are ready; a user-recoverable problem shows the system
     * error dialog, and dismissing that dialog finishes the activity.
     */
    private boolean checkPlayServices() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if(status != ConnectionResult.SUCCESS) {
            if(GooglePlayServicesUtil.isUserRecoverableError(status)) {
                // The status also serves as the request code for the dialog's resolution.
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, status);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        finish();
                    }
                });
                dialog.show();
            }
            return false;
        }
        return true;
    }

    // 도메인 설정 화면 열기
    private boolean onDomainLongClick(View view) {
        // The badge is hidden while the selector is open; showDomainStateToEmoji restores it when
        // result 999 comes back.
        frameDomainState.setVisibility(View.GONE);
        Intent intent = new Intent(context, SelectDomainActivity.class);
        startActivityForResult(intent, 999);
        // Returning false leaves the long click unconsumed, so the WebView's own long-press
        // handling still runs.
        return false;
    }

    /**
     * Releases the stored file chooser callback: with false it is first answered with null,
     * meaning no file was chosen; with true it has already been answered or is being replaced, so
     * only the field is cleared.
     */
    private void initializeValueCallback(boolean isAccessFilePath) {
        if (filePathAPI21AboveCallback != null) {
            if (!isAccessFilePath) {
                filePathAPI21AboveCallback.onReceiveValue(null);
            }
            filePathAPI21AboveCallback = null;
        }
    }

    /**
     * Dispatches on the request codes this class passes to startActivityForResult: 999 domain
     * selector, 1000 store, 1001 and 1002 file pickers.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        boolean isAccessFilePath = false;

        switch (requestCode) {
            case 999:   // SelectDomainActivity Result code
                if (resultCode == RESULT_OK) {
                    // A new domain was chosen, so settings, bridges and the start page are rebuilt
                    // for the new base URL.
                    initWebView();
                }

                showDomainStateToEmoji();
                break;

            case 1000:  // check version
                versionCheck();

                break;

            case 1001: // use file 21 bellow
                if (filePathAPI21LessCallback == null) {
                    return;
                }

                // Only a successful result with data yields a Uri; cancelling answers the page
                // with null.
                Uri result = (intent != null && resultCode == RESULT_OK) ? intent.getData() : null;

                filePathAPI21LessCallback.onReceiveValue(result);
                filePathAPI21LessCallback = null;
                break;

            case 1002: // use file 21 above
                // Set only on success; on cancel the callback is answered with null below.
                isAccessFilePath = (resultCode == RESULT_OK);

                if (isAccessFilePath) {
                    if (filePathAPI21AboveCallback == null) {
                        return;
                    }

                    // A camera capture may return no intent or no data, so the Uri of the file it
                    // wrote is used.
                    if (intent == null)
                        intent = new Intent();
                    if (intent.getData() == null) {
                        intent.setData(fileUri);
                    }

                    // 선택된 파일 path callback
                    filePathAPI21AboveCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                }

                // On success the callback was answered above and is only cleared here; otherwise
                // it receives null.
                initializeValueCallback(isAccessFilePath);
                break;
            
            default:
                break;
        }
    }
    
    /**
     * Handles popup windows, close requests, page media permission requests, video posters and
     * file inputs, for the main WebView and for popups alike.
     */
    public class LawtalkWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        // 새창열기 -
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Creates a popup WebView inside a full-screen dialog; the page's new window loads
            // into it once it is handed back through the message below.
            WebView newWebView = new WebView(view.getContext());
            WebSettings webSetting = newWebView.getSettings();
            webSetting.setJavaScriptEnabled(true);
            webSetting.setDomStorageEnabled(true);
            webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
            webSetting.setSupportMultipleWindows(true);
            
            // create dialog
            final Dialog dialog = new Dialog(FullscreenActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(newWebView);
            dialog.show();

            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyEvent) {
                    // back key
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // Back goes through the popup's own history first and closes the dialog
                        // only when there is none left.
                        if (newWebView.canGoBack()) {
                            newWebView.goBack();
                        } else {
                            dialog.dismiss();
                        }
                        return true;
                    }

                    return false;
                }
            });

            newWebView.setWebViewClient(new LawtalkWebViewClient());
            // This subclass closes the dialog when the popup page calls window.close, instead of
            // only hiding and destroying the view.
            newWebView.setWebChromeClient(new LawtalkWebChromeClient() {
                @Override
                public void onCloseWindow(WebView window) {
                    dialog.dismiss();
                }
            });

            // The engine expects the new WebView in the message's transport and the message sent
            // back; returning true tells it a window was created.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();

            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            // Hides and destroys the window; the main WebView uses this version, while popups use
            // the overriding one above.
            window.setVisibility(View.GONE);
            window.destroy();
            super.onCloseWindow(window);
        }

        // PermissionRequest setting
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Maps page media requests to Android permissions: video to CAMERA, audio to
            // MODIFY_AUDIO_SETTINGS and RECORD_AUDIO.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String[] resources = request.getResources();
                List<String> permissions = new ArrayList<>();

                if (Arrays.asList(resources).contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                    permissions.add(Manifest.permission.CAMERA);
                }

                if (Arrays.asList(resources).contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                    permissions.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
                    permissions.add(Manifest.permission.RECORD_AUDIO);
                }

                String[] permissionsArr = permissions.toArray(new String[0]);


                // Grants only when the app already holds these permissions, as after
                // requestAndroidMeetPermission from the page; this method never asks the user
                // itself. A request for neither resource gives an empty list, which
                // checkPermission treats as granted.
                if (!checkPermission(permissionsArr)) {
                    Log.d("lawtalk", "checkPermission but not granted");
                }
                else {
                    Log.d("lawtalk", Arrays.toString(permissionsArr) + " permissions are granted");
                    request.grant(resources);
                }
            }
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            // Returns a blank 10x10 bitmap as the poster for videos that lack one.
            return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        }

        /**
         * Requests the file pick permissions when any is missing and returns whether all were
         * already held; when it returns false, the chooser opens later from
         * onRequestPermissionsResult.
         */
        private boolean isGrantFilePickPermission() {
            String[] filePickPermissions = getFilePickPermissions();

            final boolean isHavePickPermission = checkPermission(filePickPermissions);

            if (!isHavePickPermission) {
                ActivityCompat.requestPermissions(FullscreenActivity.this, filePickPermissions, FILE_PICK_PERMISSION_REQUEST_CODE);
            }

            return isHavePickPermission;
        }

        // 파일업로드 처리
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathAPI21AboveCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // Clears the previous callback without answering it, then stores the new one for
            // onActivityResult or the permission result to answer.
            initializeValueCallback(true);
            FullscreenActivity.this.filePathAPI21AboveCallback = filePathAPI21AboveCallback;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (isGrantFilePickPermission()) {
                    FullscreenActivity.this.showChooserDialog();
                }
            } else {
                this.openFileChooser();
            }

            // Returning true tells WebView the app will answer the callback.
            return true;
        }

        // 롤리팝 미만 파일 선택
        public void openFileChooser() {
            // Pre-Lollipop chooser for openable content, started with request code 1001.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            String mimetypes = "image/*|application/pdf";
            intent.setType(mimetypes);
            Intent chooser = Intent.createChooser(intent, getString(R.string.choose_file));
            startActivityForResult(chooser, 1001);
        }
    }
    /**
     * Decides for each link whether the WebView loads it or another app handles it, and ends each
     * page load by syncing cookies, showing the WebView and handling pending push or deep links.
     */
    public class LawtalkWebViewClient extends WebViewClient {
        private static final String URI_TYPE_TELEPHONE_PREFIX = "tel:";
        private static final String URI_TYPE_BAND_PREFIX = "bandapp://";
        private static final String URI_TYPE_KAKAO = "kakao";

        private static final String INTENT_PROTOCOL_START = "intent:";
        private static final String INTENT_PROTOCOL_INTENT = "#Intent;";
        private static final String INTENT_PROTOCOL_END = ";end;";
        private static final String GOOGLE_PLAY_STORE_PREFIX = "market://details?id=";

        private static final String HTTP_PROTOCOL_START = "http://";
        private static final String HTTPS_PROTOCOL_START = "https://";

        /**
         * Both overloads share one handler; returning true means the app handled the URL.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return lawtalkShouldOverrideUrlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return lawtalkShouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // 쿠키 동기화
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // From Lollipop, flush writes cookies to storage; older versions use the sync
                // manager.
                flushCookies();
            } else {
                CookieSyncManager.getInstance().sync();
            }

            progress.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            showDomainStateToEmoji();
            // Runs after every load, so push and deep links open only once a page is ready;
            // handleIntent clears what it used, which keeps later loads from opening the popup
            // again.
            handleIntent(getIntent());
        }

        private void flushCookies() {
            CookieManager.getInstance().flush();
        }

         /*@param view
         * @param url curUrl
         * @return true = handled by app, false = loaded by webview
         * */

        private boolean lawtalkShouldOverrideUrlLoading(WebView view, String url) {
            // Web links stay in the WebView, after any tracking event is sent.
            if (url.startsWith(HTTP_PROTOCOL_START) || url.startsWith(HTTPS_PROTOCOL_START)) {
                checkNeedEventTracking(url);
                return false;
            }

            // getURIType returns one of the three type constants or the URL itself, so any other
            // URL falls to default.
            String currentUriType = getURIType(url);

            // 전화걸기
            switch (currentUriType) {
                case URI_TYPE_TELEPHONE_PREFIX:
                    call(url);

                    // switch 문 탈출
                    return true;
                
                // 밴드 연동
                case URI_TYPE_BAND_PREFIX:

                    // Opens the app-scheme link; if no app handles it, opens the store page of the
                    // matching package instead.
                    try {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.nhn.android.band"));
                        startActivity(marketIntent);
                    }

                    // switch 문 탈출
                    return true;
                
                case URI_TYPE_KAKAO: {
                    int intentIndex;
                    // Without an #Intent; marker, the URL is left to the WebView.
                    if ((intentIndex = url.indexOf(INTENT_PROTOCOL_INTENT)) < 0) {
                        return false; // loading url
                    }

                    String appCustomSchemeUrl = url.substring(INTENT_PROTOCOL_START.length(), intentIndex);

                    try {
                        // Fallback order: a resolvable intent is started; otherwise
                        // browser_fallback_url is loaded in the WebView; otherwise the store page
                        // for the intent's package opens.
                        Intent intent = parseBrowsableIntent(url);

                        if (intent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
                            FullscreenActivity.this.startActivity(intent);
                            return true;
                        }

                        String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                        if (fallbackUrl != null) {
                            view.loadUrl(fallbackUrl);
                            return true;
                        }

                        String packageName = intent.getPackage();
                        if (packageName != null) {
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(GOOGLE_PLAY_STORE_PREFIX + packageName));
                            FullscreenActivity.this.startActivity(marketIntent);
                            return true;
                        }
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }

                    // Reached when parsing fails or the intent has neither fallback nor package:
                    // the custom part is opened directly, and if nothing handles it the package is
                    // cut out of the URL for the store page.
                    try {
                        FullscreenActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appCustomSchemeUrl)));
                    } catch (ActivityNotFoundException e1) {
                        // Takes the text between #Intent; and ;end; (or the end of the URL) minus
                        // package=; for example #Intent;package=p;end; gives p.
                        int packageStartIndex = intentIndex + INTENT_PROTOCOL_INTENT.length();
                        int packageEndIndex = url.indexOf(INTENT_PROTOCOL_END);
                        if (packageEndIndex < 0) {
                            packageEndIndex = url.length();
                        }

                        String packageName = url.substring(packageStartIndex, packageEndIndex).replace("package=", "");
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(GOOGLE_PLAY_STORE_PREFIX + packageName));
                        FullscreenActivity.this.startActivity(marketIntent);
                    }
                    return true;
                }
                default:
                    Intent intent = null;

                    try {
                        // URLs that cannot be parsed are left to the WebView.
                        intent = parseBrowsableIntent(url);
                    } catch (URISyntaxException e1) {
                        e1.printStackTrace();
                        return false;
                    }

                    try {
                        startActivity(intent);
                        return true;
                    } catch (ActivityNotFoundException e) {
                        // If no activity matches, the intent's package, when set, opens in the
                        // store; otherwise control leaves the switch and the WebView loads the
                        // URL.
                        String packageName = intent.getPackage();

                        if (packageName != null) {
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(GOOGLE_PLAY_STORE_PREFIX + packageName));
                            FullscreenActivity.this.startActivity(marketIntent);
                            return true;
                        }
                    }
            }

            checkNeedEventTracking(url);

            return false;
        }

        // intent: 링크는 브라우저에서 연 것처럼만 실행되고, 컴포넌트를 직접 지정하지 못한다
        private Intent parseBrowsableIntent(String url) throws URISyntaxException {
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            // Clearing the selector matters as well, since a selector intent would be resolved in
            // place of the main intent.
            intent.setSelector(null);
            return intent;
        }

        /**
         * Checks tel: first, then the app scheme, then intent: URLs containing the URI_TYPE_KAKAO
         * marker anywhere; all other URLs are returned unchanged.
         */
        private String getURIType(String url) {
            if (url.startsWith(URI_TYPE_TELEPHONE_PREFIX)) {
                return URI_TYPE_TELEPHONE_PREFIX;
            } else if (url.startsWith(URI_TYPE_BAND_PREFIX)) {
                return URI_TYPE_BAND_PREFIX;
            } else if (url.startsWith(INTENT_PROTOCOL_START) && url.contains(URI_TYPE_KAKAO)) {
                return URI_TYPE_KAKAO;
            }
            return url;
        }

        /**
         * Sends an Adjust event when the helper maps the URL to a token; an empty token means
         * there is no event for this URL.
         */
        private void checkNeedEventTracking(String url) {

            AdjustEventTrackingHelper adjustEventTracking = new AdjustEventTrackingHelper();
            String token = adjustEventTracking.getEventTrackingToken(url);

            if (token.isEmpty() == true) {
                return;
            }

            adjustEventTracking.sendEventTracking(token);

        }
        
        /**
         * Saves the URI first so the permission result can place the call; asks for CALL_PHONE
         * when it is missing and otherwise calls at once.
         */
        private void call(final String url) {
            callInfo = url;

            String[] permissionsArr = {Manifest.permission.CALL_PHONE};
            if (!checkPermission(permissionsArr)) {
                ActivityCompat.requestPermissions(FullscreenActivity.this, permissionsArr, CALL_PERMISSION_REQUEST_CODE);
            }
            else {
                requestCall(callInfo);
            }
        }
    }

    /**
     * Methods exposed to page scripts under the name given in initWebView; they run on the
     * WebView's JavaScript bridge thread, not the main thread.
     */
    private class injectedClass {
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void setUsername(String usernameString) {
            // Empty names are ignored; a real name triggers the Play services check, which may
            // finish the activity.
            if (!TextUtils.isEmpty(usernameString)) {
                userName = usernameString;
                checkPlayServices();
            }
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void requestAndroidMeetPermission(String callbackCode) {
            // Stores the page's code so the permission result can call the page's function after
            // the user answers.
            FullscreenActivity.this.callbackCode = callbackCode;

            String[] permissionsArr = {
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.MODIFY_AUDIO_SETTINGS};

            if (!checkPermission(permissionsArr)) {
                ActivityCompat.requestPermissions(FullscreenActivity.this, permissionsArr, CAMERA_PERMISSION_REQUEST_CODE);
            }
            else {
                // Posted to the WebView because loadUrl must run on the UI thread and this method
                // runs on the bridge thread.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:requestAndroidMeetPermissionCallback_" + FullscreenActivity.this.callbackCode + "(true, '" + FullscreenActivity.this.callbackCode + "')");
                        FullscreenActivity.this.callbackCode = null;
                    }
                });
            }
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void sendLawyerSignInEvent() {
            // Subscribes to the lawyer messaging topic when the page reports a lawyer sign-in; the
            // client variant below does the same for clients.
            MessagingTopicType.subscribe(MessagingTopicType.lawyer);
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void sendClientSignInEvent() {
            MessagingTopicType.subscribe(MessagingTopicType.client);
        }
    }


    /**
     * Goes back in history while possible. On the first page, one press shows a toast and a second
     * press within 2000 ms exits: presses at 10000 and 11500 ms exit, while presses at 10000 and
     * 12500 ms show the toast again.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack())
            webView.goBack();
        else {
            long currentTimeStamp = System.currentTimeMillis();

            if ((currentTimeStamp - backButtonClickTimeStamp) > backButtonDelayTime || backButtonClickTimeStamp == 0) {
                backButtonClickTimeStamp = System.currentTimeMillis();
                Toast.makeText(this, getResources().getString(R.string.app_finish), Toast.LENGTH_SHORT).show();
            } else 
                super.onBackPressed();
        }
    }

    /**
     * Handles a push or deep link that arrives while the activity already exists.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * A link extra from a notification takes precedence over a deep link: it opens in the popup,
     * the tap is logged, and the extra is removed along with the activity intent's data, so later
     * page loads do not repeat it.
     */
    private void handleIntent(Intent intent) {
        if (intent.getExtras() != null) {
            String url = intent.getExtras().getString("link");
            if (url != null) {
                showPopupWindow(url);

                sendAnalyticsLogEvent(intent);

                intent.removeExtra("link");
                getIntent().setData(null);
                return;
            }
            // Without a link extra, the intent's data is treated as a deep link; this is reached
            // only when the intent has extras.
            processDeepLink(intent);
        }
    }

    private void processDeepLink(Intent intent) {
        if (intent.getData() != null && intent.getData().getScheme() != null) {
            // Firebase Dynamic Links resolves the intent; a resolved link opens in the popup, and
            // when there is none the data is tried as an Adjust deep link. Both listeners are
            // bound to this activity.
            FirebaseDynamicLinks.getInstance().getDynamicLink(intent).addOnSuccessListener(this, data -> {
                if (data != null) {
                    showPopupWindow(data.getLink().toString());
                    intent.setData(null);
                } else {
                    processAdjustDeepLink(intent);
                }
            }).addOnFailureListener(this, Throwable::printStackTrace);
        }
    }

    /**
     * Builds a site URL from the decoded deep link according to its scheme and opens it in the
     * popup, then reports the link to Adjust and clears the activity intent's data.
     */
    private void processAdjustDeepLink(Intent intent) {
        String scheme = intent.getData().getScheme();
        Uri intentUri = decode(intent.getData().toString());
        String path = intentUri.getPath();
        String query = intentUri.getQuery();

        if (scheme.equals(DEEPLINK_ADJUST_LATEST_VERSION_SCHEME)) {
            showPopupWindow(path.startsWith(DEEPLINK_ADJUST_PATH_PREFIX) ? (path.replaceAll(DEEPLINK_ADJUST_PATH_PREFIX, "https:/") + "?" + query) : (DEEPLINK_LAWTALK_URL_PREFIX + path + "?" + query));
        } else if (scheme.equals(DEEPLINK_ADJUST_OLD_VERSION_SCHEME)) {
            String deeplinkUrl = path.substring(1);
            showPopupWindow(((deeplinkUrl.startsWith("https")) ? "" : "https://") + deeplinkUrl + "?" + query);
        }

        // Adjust receives the original, undecoded data.
        Adjust.appWillOpenUrl(intent.getData(), getApplicationContext());
        getIntent().setData(null);
    }

    /**
     * URL-decodes the whole link before parsing, so an encoded target inside the path becomes
     * readable; on an encoding failure the raw string is parsed.
     */
    private Uri decode(String url) {
        try {
            return Uri.parse(URLDecoder.decode(url, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return Uri.parse(url);
        }
    }

    /**
     * Each link opens in PopupWindowActivity under the initial_url extra name.
     */
    private void showPopupWindow(final String url) {
        Intent intent = new Intent(this, PopupWindowActivity.class);
        intent.putExtra("initial_url", url);
        startActivity(intent);
    }

    /**
     * Logs notification_tapped once, with the foreground bundle when IntentUtil finds one and
     * otherwise the background bundle; nothing is logged when both are null.
     */
    private void sendAnalyticsLogEvent(Intent intent) {
        Bundle foregroundBundle = IntentUtil.foregroundBundle(intent);
        Bundle backgroundBundle = IntentUtil.backgroundBundle(intent);

        if (foregroundBundle != null) {
            FirebaseAnalytics.getInstance(this).logEvent("notification_tapped", foregroundBundle);
        } else if (backgroundBundle != null) {
            FirebaseAnalytics.getInstance(this).logEvent("notification_tapped", backgroundBundle);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Looks up the base URL in the domains array. Index 0 hides the badge, a later index shows the
     * emoji at the same position in domain_emojis, and -1 shows the raw base URL, so both arrays
     * must be in the same order.
     */
    private void showDomainStateToEmoji() {
        int index = Arrays.asList(getResources().getStringArray(R.array.domains)).indexOf(Common.getBaseUrl());
        frameDomainState.setVisibility(index == 0 ? View.GONE : View.VISIBLE);
        txtEmoji.setText(index < 0 ? Common.getBaseUrl() : getResources().getStringArray(R.array.domain_emojis)[index]);
    }

    /**
     * Write storage and camera, both needed by the chooser that mixes camera capture with file
     * picking; the permission result requires all of them to be granted.
     */
    private String[] getFilePickPermissions() {
        String camera = Manifest.permission.CAMERA;
        String read_write = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        String[] permissionStr = {read_write, camera};
        return permissionStr;
    }

    /**
     * A long press anywhere on the WebView opens the domain selector.
     */
    private void setWebViewOnLongClick() {
        webView.setOnLongClickListener(this::onDomainLongClick);
    }
}
