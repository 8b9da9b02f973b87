/*
 * Server reply naming the download path of the newest build and its version; a missing apkInfo
 * stays null.
 */
package com.tordanor.android.core.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The latest application build offered by the server: where to download it and its version.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApkOutput {
    private String path;
    private ApkInfo apkInfo;

    public String getPath() {
        return path;
    }

    public ApkInfo getApkInfo() {
        return apkInfo;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ApkInfo {
        /**
         * An int that reads 0 when absent, so it can be compared directly with
         * getApplicationVersionCode().
         */
        private int versionCode;
        private String versionName;

        public int getVersionCode() {
            return versionCode;
        }

        public String getVersionName() {
            return versionName;
        }
    }
}
