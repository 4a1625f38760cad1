/*
 * Receives download status codes, each followed by its payload values.
 */
package com.jalbeza.util;

public interface DownloadListener {

    void onDownloadStatus(Object... progress);
}
