/*
 * Lists the domains from a string-array resource. Tapping one saves it as the base URL in Common,
 * returns RESULT_OK and closes the screen.
 */
package kr.co.cymenia.lawtalk;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import kr.co.cymenia.lawtalk.common.Common;

// 도메인 설정 화면: 고른 도메인을 기본 URL로 저장한다
public class SelectDomainActivity extends LawTalkActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String[] domains = getResources().getStringArray(R.array.domains);

        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, domains));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // RestAdapterManager reads this value again on every request, so the new domain takes
            // effect without a restart.
            Common.setBaseUrl(domains[position]);
            setResult(RESULT_OK);
            finish();
        });
        setContentView(listView);
    }
}
