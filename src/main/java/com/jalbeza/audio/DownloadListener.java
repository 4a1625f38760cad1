package com.jalbeza.audio;

public interface DownloadListener {

    void onDownloadStatus(Object... progress);
}
