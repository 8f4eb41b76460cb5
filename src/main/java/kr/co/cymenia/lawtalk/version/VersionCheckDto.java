/*
 * Holds the version-check response that Gson fills from the JSON keys latest, available,
 * isAvailable and isLatest, and the getters only read these fields.
 */
package kr.co.cymenia.lawtalk.version;

import com.google.gson.annotations.SerializedName;

public class VersionCheckDto {
    @SerializedName("latest")
    private String latestVersion;
    @SerializedName("available")
    private String availableVersion;
    /**
     * Both boolean flags stay false when their key is missing from the response.
     */
    @SerializedName("isAvailable")
    private boolean available;
    @SerializedName("isLatest")
    private boolean latest;

    public String getLatestVersion() {
        return latestVersion;
    }

    public String getAvailableVersion() {
        return availableVersion;
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean isLatest() {
        return latest;
    }
}
