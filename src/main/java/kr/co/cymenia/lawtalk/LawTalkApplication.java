/*
 * Initialises shared state when the process starts: it gives Common its context, then starts
 * Adjust with the token and environment read from string resources.
 */
package kr.co.cymenia.lawtalk;

import android.app.Application;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;

import kr.co.cymenia.lawtalk.common.Common;

public class LawTalkApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // This has to run first, because Common's preferences need the stored context.
        Common.setContext(this);

        // Adjust 시작 (앱 토큰과 환경은 리소스에서)
        AdjustConfig config = new AdjustConfig(this, getString(R.string.adjust_app_token), getString(R.string.adjust_environment));
        Adjust.onCreate(config);
    }
}
