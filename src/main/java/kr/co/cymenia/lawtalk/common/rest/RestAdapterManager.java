/*
 * Lazily builds one process-wide Retrofit RestAdapter whose endpoint is looked up from Common
 * rather than fixed, and creates service proxies from it.
 */
package kr.co.cymenia.lawtalk.common.rest;

import kr.co.cymenia.lawtalk.common.Common;

import retrofit.Endpoint;
import retrofit.RestAdapter;

public class RestAdapterManager {
    private static RestAdapterManager instance;

    private final RestAdapter restAdapter;

    private RestAdapterManager() {
        // 도메인을 바꾸면 다음 요청부터 새 기본 URL로 보낸다
        restAdapter = new RestAdapter.Builder()
                .setEndpoint(new Endpoint() {
                    @Override
                    public String getUrl() {
                        // Reading the saved preference here, instead of holding a fixed string, is
                        // what lets a domain change apply without rebuilding the adapter.
                        return Common.getBaseUrl();
                    }

                    @Override
                    public String getName() {
                        return "lawtalk";
                    }
                })
                .build();
    }

    /**
     * Synchronized, so concurrent first calls still share a single instance.
     */
    public static synchronized RestAdapterManager getInstance() {
        if (instance == null) {
            instance = new RestAdapterManager();
        }
        return instance;
    }

    public <T> T create(Class<T> service) {
        return restAdapter.create(service);
    }
}
