/*
 * Retrofit GET call that passes the app version as a query parameter and delivers the result
 * through the callback.
 */
package kr.co.cymenia.lawtalk.version;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface VersionCheckService {
    @GET("/api/application/version/satisfy")
    void versionCheck(@Query("version") String version, Callback<VersionCheckDto> callback);
}
