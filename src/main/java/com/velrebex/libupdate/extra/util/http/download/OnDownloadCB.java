package com.velrebex.libupdate.extra.util.http.download;

/**
 * Download call back
 */
public interface OnDownloadCB {

    /**
     * download start
     * @param urlPath   download url
     * @param fileSize  download file size
     */
    public void onStart(String urlPath, long fileSize);

    /**
     * download finish
     * @param urlPath   download url
     */
    public void onFinish(String urlPath);

    /**
     * download progress update
     * @param urlPath   download url
     */
    public void onProgressUpdate(String urlPath, long downloadedSize, long fileSize);

    /**
     * catch exception
     * @param urlPath       download url
     * @param exceptionType exception type
     */
    public void onFailed(String urlPath, int exceptionType);
}
