/*
 * Receives the download result: finish, or failure with the downloader state code.
 */
package com.obsatix.obb;

public interface OBBDownloadCallback {
    void OnLoadFinish();

    void OnLoadFailed(int errorCode);
}
