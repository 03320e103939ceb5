/*
 * Provides one shared update helper for the process. initialize stores the application and API
 * credentials in that instance, and getInstance returns it. checkVersion sends a signed GET
 * carrying the user and game ids, and handleVersionResponse compares the JSON reply with the
 * installed versionCode and reports through VersionCheckCB. downloadApk saves the target path in
 * preferences and starts HttpUtils.download; checkLocalApk and installLocalApk later read that
 * stored path, so they need an earlier download call. Download progress is kept in three fields
 * that only the built-in fallback callback updates.
 */
package com.velrebex.libupdate;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.velrebex.libupdate.extra.util.common.StorageDirectory;
import com.velrebex.libupdate.extra.util.common.StringUtils;
import com.velrebex.libupdate.extra.util.SignatureUtils;
import com.velrebex.libupdate.extra.util.AppInfoUtils;
import com.velrebex.libupdate.extra.util.PreferenceUtils;
import com.velrebex.libupdate.extra.util.ApkArchiveUtils;
import com.velrebex.libupdate.extra.util.http.HttpUtils;
import com.velrebex.libupdate.extra.util.http.HttpResponseCB;
import com.velrebex.libupdate.extra.util.http.download.OnDownloadCB;
import com.velrebex.libupdate.http.VersionBean;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class VersionSdk
{
    /**
     * Static, so setHost changes the base URL for every later request; checkVersion chooses HTTPS
     * or plain HTTP from this prefix.
     */
    public static String HOST = "https://api.example";

    // singleton instance
    private static VersionSdk instance = null;

    // app's application
    private Application application = null;

    // app's download info
    private long downloadTotalSize = 0;
    private long downloadedSize = 0;
    /**
     * Starts at 10121, and downloadApk resets it to that value; only the fallback callback moves
     * it to 10120, 10122, 10010 or 10011.
     */
    private int  downloadStatus = 10121;

    // API auth info
    private String accessKeyId = null;
    private String accessKeySecret = null;

    // private constructor
    private VersionSdk(Application application, String accessKeyId, String accessKeySecret) {
        this.application = application;
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
    }

    /**
     * initialize VersionSdk's singleton instance
     */
    public static void initialize(Application application, String accessKeyId, String accessKeySecret)
    {
        // Double-checked locking: only the first call creates the instance, and later calls are
        // ignored even with different arguments. getInstance returns null until this has run.
        if (instance == null) {
            synchronized (VersionSdk.class) {
                if (instance == null) {
                    instance = new VersionSdk(application, accessKeyId, accessKeySecret);
                }
            }
        }
    }

    /**
     * get VersionSdk's singleton instance
     */
    public static VersionSdk getInstance() { return instance; }

    /**
     * change API host
     */
    public void setHost(String host)
    {
        HOST = host;
    }

    /**
     * check app's version
     */
    public void checkVersion(int user_id, int game_id, VersionCheckCB cb)
    {
        try {
            // get local app's version
            PackageInfo packageInfo = AppInfoUtils.getPackageInfo(this.application);
            // Without the installed package info there is nothing to compare against, so the
            // callback gets (false, false, null) and no request is sent.
            if (packageInfo == null) {
                if (cb != null) {
                    cb.onResult(false, false, null);
                }
            }

            else {
                // nextInt(10000) yields 0 to 9999, so the nonce ranges from 1 to 10000.
                int nonce = new Random().nextInt(10000) + 1;
                long timestamp = System.currentTimeMillis();

                // request version info from service
                String params = "user_id=" + user_id +
                                "&" + "nonce=" + nonce +
                                "&" + "timestamp=" + timestamp +
                                "&" + "game_id=" + game_id;
                String url = HOST + "/v1/gameconf/version" + "?" + params;
                // The signed headers are built from the access key, an empty content-MD5 slot and
                // their own timestamp; the query string passed here does not enter them.
                Map<String, String> headers = buildSignedHeaders(params);
                if (url.startsWith("https://")) {
                    HttpUtils.httpsGet(url, headers, new HttpResponseCB() {
                        @Override
                        public void onResponse(String url, Object response) {
                            // The response is cast to String, and the result reaches cb only
                            // through handleVersionResponse, never through this method.
                            handleVersionResponse(url, (String)response, cb);
                        }
                    });
                } else {
                    HttpUtils.httpGet(url, headers, new HttpResponseCB() {
                        @Override
                        public void onResponse(String url, Object response) {
                            handleVersionResponse(url, (String)response, cb);
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Any exception while building or sending the request is reported as no update, with a
            // null bean.
            if (cb != null) {
                cb.onResult(false, false, null);
            }
            e.printStackTrace();
        }
    }

    /**
     * download apk
     */
    public void downloadApk(String urlPath, String fileHash, OnDownloadCB cb)
    {
        // Delegates with threadCount 0, which is passed unchanged to HttpUtils.download.
        downloadApk(urlPath, fileHash, 0, cb);
    }

    /**
     * multi-threaded download apk
     */
    public void downloadApk(String urlPath, String fileHash, int threadCount, OnDownloadCB cb)
    {
        // init local vars
        this.downloadStatus = 10121;
        // Counters are cleared before each download so the getters don't show the previous run's
        // figures.
        this.downloadedSize = 0;
        this.downloadTotalSize = 0;

        // init an download cb
        if (cb == null) {
            // This callback is used only when the caller passes none; with a caller-supplied
            // callback the three fields stay at their reset values for the whole download.
            cb = new OnDownloadCB() {
                @Override
                public void onStart(String fileUrl, long totalSize) {
                    downloadedSize = 0;
                    downloadTotalSize = 0;
                    downloadStatus = 10120;
                }

                @Override
                public void onProgressUpdate(String fileUrl, long downloadedSize, long totalSize) {
                    // The parameters shadow the fields, so the VersionSdk.this qualifier is needed
                    // to write to the fields.
                    VersionSdk.this.downloadedSize = downloadedSize;
                    VersionSdk.this.downloadTotalSize = totalSize;
                    downloadStatus = 10122;
                }

                @Override
                public void onFinish(String fileUrl) {
                    // Copies the last reported total, so a finished download shows the downloaded
                    // size equal to the total.
                    downloadedSize = downloadTotalSize;
                    downloadStatus = 10010;
                }

                @Override
                public void onFailed(String fileUrl, int exceptionType) {
                    downloadedSize = 0;
                    downloadTotalSize = 0;
                    downloadStatus = 10011;
                }
            };
        }

        // open apk download
        String saveDirectory = StorageDirectory.getPath();
        String savePath = saveDirectory + "/" + StringUtils.getFileName(urlPath);
        // The path is saved before the download begins, so it stays stored even if the download
        // fails; checkLocalApk therefore inspects the file itself rather than relying on this
        // entry.
        PreferenceUtils.putString(this.application, "VersionSdkLocalApkPath", savePath);
        HttpUtils.download(urlPath, fileHash, saveDirectory, threadCount, false, cb);
    }

    /**
     * check whether there is a new versioned apk on the local device
     */
    public boolean checkLocalApk()
    {
        boolean newVersion = false;

        // check apk and version info
        String localApkPath = PreferenceUtils.getString(this.application, "VersionSdkLocalApkPath", null);
        // Returns false when no path is stored, the file can't be read as an archive, or the
        // installed package info is missing.
        if (StringUtils.isNotEmpty(localApkPath)) {
            PackageInfo apkPackage = ApkArchiveUtils.getArchiveInfo(this.application, localApkPath);
            if (apkPackage != null) {
                PackageInfo appPackage = AppInfoUtils.getPackageInfo(this.application);
                // Requires the same package name and a strictly higher versionCode: an archive at
                // 8 over an installed 7 gives true, while 8 over 8 gives false.
                if ((appPackage != null) &&
                    (apkPackage.packageName.equals(appPackage.packageName)) &&
                    (apkPackage.versionCode > appPackage.versionCode)) {
                    newVersion = true;
                }
            }
        }

        // return
        return newVersion;
    }

    /**
     * install new version of apk on the local device
     */
    public boolean installLocalApk()
    {
        boolean ok = true;

        // check apk path
        String localApkPath = PreferenceUtils.getString(this.application, "VersionSdkLocalApkPath", null);
        // Only the stored path is checked here and no version is compared, so a caller that needs
        // the version check calls checkLocalApk first.
        if (!StringUtils.isNotEmpty(localApkPath)) {
            ok = false;
        }

        // install local apk
        if (ok) {
            // The result is whatever AppInfoUtils.installApk reports for the stored path.
            ok = AppInfoUtils.installApk(this.application, localApkPath);
        }

        // return
        return ok;
    }

    /**
     * get the download status of app
     */
    public long getDownloadedSize() { return this.downloadedSize; }
    public long getDownloadTotalSize() { return this.downloadTotalSize; }
    public int  getDownloadStatus() { return this.downloadStatus; }

    /**
     * build signed headers for the request
     */
    private Map<String, String> buildSignedHeaders(String params)
    {
        // The signed string is accessKeyId;contentmd5;timestamp;secret, with the values read back
        // from the map so they match the headers that are sent. The secret appears only in that
        // string, not in any header.
        Map<String, String> headerMap = new HashMap<String, String>();

        // build header config
        headerMap.put("X-Xq5-Accesskeyid", this.accessKeyId);
        headerMap.put("X-Xq5-Timestamp", "" + System.currentTimeMillis());
        headerMap.put("X-Xq5-Contentmd5", "");
        String headersStr = headerMap.get("X-Xq5-Accesskeyid") + ";" +
                            headerMap.get("X-Xq5-Contentmd5") + ";" +
                            headerMap.get("X-Xq5-Timestamp");

        // add signature
        String key = headersStr + ";" + this.accessKeySecret;
        headerMap.put("X-Xq5-Signature", SignatureUtils.sign(key));

        // return value
        return headerMap;
    }

    /**
     * handle version check(http request) response
     */
    private void handleVersionResponse(String url, String response, VersionCheckCB cb)
    {
        // A null response is treated as no update.
        if (response == null) {
            if (cb != null) {
                cb.onResult(false, false, null);
            }
        }

        else {

            try {
                // get local app's version
                PackageInfo packageInfo = AppInfoUtils.getPackageInfo(this.application);
                if (packageInfo == null) {
                    if (cb != null) {
                        cb.onResult(false, false, null);
                    }
                }

                else {
                    // getInt and getString throw when a key is missing or has the wrong type; the
                    // catch below turns that into (false, false, null).
                    JSONObject respJSON = new JSONObject(response);

                    // 1.common version parse part
                    VersionBean versionBean = new VersionBean();
                    versionBean.game_id = respJSON.getInt("game_id");
                    versionBean.version = respJSON.getString("version");
                    versionBean.version_code = respJSON.getInt("version_code");
                    versionBean.version_code_min = respJSON.getInt("version_code_min");
                    versionBean.changelog = respJSON.getString("changelog");
                    versionBean.install_url = respJSON.getString("apk_url");
                    if (versionBean.install_url != null) {
                        // Removes every space, so "a b.apk" becomes "ab.apk".
                        versionBean.install_url = versionBean.install_url.replaceAll(" ", "");
                    }
                    versionBean.apk_hash = respJSON.getString("apk_hash");

                    // 2.has a new version
                    if (versionBean.version_code > packageInfo.versionCode) {
                        if (cb != null) {
                            // 2.1force upgrade version
                            if (versionBean.version_code_min > packageInfo.versionCode) {
                                cb.onResult(true, true, versionBean);
                            }
                            // 2.2unforce upgrade version
                            else {
                                cb.onResult(false, true, versionBean);
                            }
                        }
                    }

                    // 3.has no new version
                    else {
                        if (cb != null) {
                            cb.onResult(false, false, null);
                        }
                    }
                }
            }

            catch (Exception e)
            {
                // Parse failures are reported the same way as no update, so callers can't tell an
                // error from an up-to-date app.
                if (cb != null) {
                    cb.onResult(false, false, null);
                }
            }
        }
    }
}
