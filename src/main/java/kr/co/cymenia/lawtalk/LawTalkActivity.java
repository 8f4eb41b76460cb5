package kr.co.cymenia.lawtalk;

import androidx.appcompat.app.AppCompatActivity;

import com.adjust.sdk.Adjust;

// 앱 화면들의 기본 Activity: Adjust에 세션 시작/종료를 알린다
public class LawTalkActivity extends AppCompatActivity {
    @Override
    protected void onResume() {
        super.onResume();
        Adjust.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Adjust.onPause();
    }
}
