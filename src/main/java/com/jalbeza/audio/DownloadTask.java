/*
 * Runs one audio download on a background thread and reports its status to downloadListener on the
 * main thread, through publishProgress and onProgressUpdate. A leftover ".tmp" part is resumed
 * with an HTTP Range request and renamed to the target name once enough bytes arrive. When
 * needUnZip is set, a ".zip" file is then unzipped into the same folder. Static fields hold the
 * running task and its OkHttp call, so cancelTask can stop both from anywhere; onPreExecute sets
 * them and onPostExecute or onCancelled clears them. Callers set downloadUrl, filePath and
 * fileName before execute.
 */
package com.jalbeza.audio;

import android.os.AsyncTask;
import android.util.Log;

import com.jalbeza.util.DownloadListener;
import com.jalbeza.util.Util;
import com.jalbeza.util.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads an audio file into filePath, optionally unzips it, and notifies the progress/status.
 */
public class DownloadTask extends AsyncTask<String, Object, Void> {

    /**
     * Status codes sent as the first value of each onDownloadStatus call: PROGRESS carries an
     * Integer percent, ERROR a Throwable, and FINISH the file name.
     */
    public static final int DOWNLOAD_START = 1;
    public static final int DOWNLOAD_PROGRESS = 2;
    public static final int DOWNLOAD_ERROR = 3;
    public static final int DOWNLOAD_SUCCESS = 4;
    public static final int DOWNLOAD_FILE_EXIST = 5;
    public static final int DOWNLOAD_FINISH = 6;

    /**
     * Shared by all instances: set true in onPreExecute and false when the task finishes or is
     * cancelled.
     */
    public static boolean isDownloading;
    public static boolean isCancelling;
    private boolean downloadSuccess;
    public DownloadListener downloadListener;

    /**
     * Reset to false by doInBackground after each unzip attempt, so it applies to one zip only.
     */
    public static boolean needUnZip;
    /**
     * Reset to 0 on errors, on cancellation and when the file already exists.
     */
    public static int downloadIndex;

    public static final Map<String, Object> paramMap = new HashMap<>();
    public static DownloadTask theDownloadTask;

    /**
     * Static so cancelTask can abort the blocking execute or body read from another thread.
     */
    public static Call downloadCall;

    public String downloadUrl;
    public String filePath;
    public String fileName;

    public DownloadTask() {

    }

    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
        if (null != downloadListener) {
            downloadListener.onDownloadStatus(values);
        }
    }

    /**
     * Cancels both the HTTP call and the AsyncTask; isCancelling stays true until onCancelled
     * clears it.
     */
    public static void cancelTask() {
        DownloadTask.isCancelling = true;
        DownloadTask.downloadIndex = 0;
        if (null != DownloadTask.downloadCall && !DownloadTask.downloadCall.isCanceled()) {
            DownloadTask.downloadCall.cancel();
        }
        if (DownloadTask.theDownloadTask != null) {
            DownloadTask.theDownloadTask.cancel(true);
        }
    }

    @Override
    protected void onPostExecute(Void v) {
        super.onPostExecute(v);
        DownloadTask.isDownloading = false;
        DownloadTask.theDownloadTask = null;
        // FINISH follows only a download or unzip that succeeded; an existing file reported as
        // FILE_EXIST gets no FINISH.
        if (null != downloadListener && downloadSuccess) {
            downloadListener.onDownloadStatus(DOWNLOAD_FINISH, this.fileName);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        DownloadTask.isDownloading = true;
        DownloadTask.theDownloadTask = this;
    }

    @Override
    protected void onCancelled(Void result) {
        super.onCancelled(result);
        DownloadTask.isCancelling = false;
        DownloadTask.isDownloading = false;
        DownloadTask.theDownloadTask = null;
    }

    @Override
    protected Void doInBackground(String... params) {
        downloadSuccess = false;
        try {
            File localFile = new File(filePath, fileName);
            if (localFile.exists()) {
                // An existing file that fails both the mp3 and the zip check is deleted and
                // downloaded again.
                if (Util.isMp3File(filePath, fileName) || Util.isZipFile(filePath, fileName)) {
                    downloadIndex = 0;
                    // An existing zip is unzipped only if needUnZip is set; otherwise the caller
                    // just gets FILE_EXIST.
                    if (fileName.endsWith(".zip") && DownloadTask.needUnZip) {
                        DownloadTask.needUnZip = false;
                        File parentFile = new File(filePath);
                        List<File> fileList = null;
                        try {
                            fileList = ZipUtils.unzipFile(localFile, parentFile);
                        } catch (IOException ex) {
                            Log.e("jalbeza", "unzip error:" + fileName, ex);
                        }
                        // A null list covers both an IOException and a null return from unzipFile;
                        // the zip is deleted so the next run fetches it again.
                        if (null == fileList) {
                            localFile.delete();
                            publishProgress(DOWNLOAD_ERROR, new Exception("Unzip file error."));
                        } else {
                            publishProgress(DOWNLOAD_SUCCESS);
                            downloadSuccess = true;
                        }
                    } else {
                        publishProgress(DOWNLOAD_FILE_EXIST);
                    }

                    return null;
                } else {
                    localFile.delete();
                }

            }

            publishProgress(DOWNLOAD_START);

            File path = new File(filePath);
            if (!path.exists()) {
                path.mkdirs();
            }

            // Partial data lives in the name plus ".tmp", and its length is the resume offset:
            // 1000 bytes already present sends "Range: bytes=1000-".
            File tmpFile = new File(filePath, fileName + ".tmp");
            long totalLength = 0L;
            if (tmpFile.exists()) {
                totalLength = tmpFile.length();
            } else {
                tmpFile.createNewFile();
            }

            // Append mode, so resumed bytes follow the existing part.
            FileOutputStream out = new FileOutputStream(tmpFile, true);

            // check if url is null or not
            if (null == downloadUrl) {
                Log.e("jalbeza", this.downloadUrl);
            }

            OkHttpClient client = new OkHttpClient();
            Request.Builder requestBuilder = new Request.Builder().url(this.downloadUrl).tag("audio");
            if (totalLength > 0) {
                requestBuilder.addHeader("Range", "bytes=" + totalLength + "-");
            }

            DownloadTask.downloadCall = client.newCall(requestBuilder.build());

            Response response = DownloadTask.downloadCall.execute();

            int statusCode = response.code();
            if (statusCode < 200 || statusCode >= 300) { // Server error
                out.close();
                response.close();
                DownloadTask.downloadIndex = 0;
                publishProgress(DOWNLOAD_ERROR, new Exception("audio server error:" + statusCode));
                return null;
            }
            // A 200 reply to a range request means the server sent the whole file, so the part is
            // dropped and counting restarts at 0.
            if (statusCode == 200 && totalLength > 0) { // Range ignored: the whole file replaces the part
                out.getChannel().truncate(0);
                totalLength = 0;
            }

            // For a 206 reply contentLength is the remaining byte count, so adding the offset
            // gives the full size: 1000 kept plus 4000 sent gives 5000. An unknown length of -1
            // makes the sum one below the offset, so the completion check below passes.
            long fileContentLength = totalLength + response.body().contentLength();
            InputStream in = response.body().byteStream();
            if (in != null) {
                byte[] buf = new byte[4096];
                int numRead;
                while ((numRead = in.read(buf)) > 0) {
                    out.write(buf, 0, numRead);
                    totalLength += numRead;
                    if (response.body().contentLength() >= 0) { // no percent for an unknown length
                        // Percent of the full size: 2500 of 5000 bytes gives 50.
                        Integer progress = (int) (totalLength * 100 / fileContentLength);
                        publishProgress(DOWNLOAD_PROGRESS, progress);
                    }
                    // Checked after each chunk of up to 4096 bytes; the .tmp file keeps what was
                    // written, so a later run resumes from it.
                    if (this.isCancelled()) {
                        break;
                    }
                }

                out.flush();
                out.close();

                in.close();
            }

            // A cancelled or short transfer leaves the .tmp file in place and publishes no status.
            if (!this.isCancelled() && totalLength >= fileContentLength) {
                if (localFile.exists()) {
                    localFile.delete();
                }
                // A false result from renameTo is reported below as the rename error.
                boolean success = tmpFile.renameTo(localFile);

                // unzip
                if (fileName.endsWith(".zip") && DownloadTask.needUnZip && success) {
                    DownloadTask.needUnZip = false;
                    File parentFile = new File(filePath);
                    List<File> fileList = null;
                    try {
                        fileList = ZipUtils.unzipFile(localFile, parentFile);
                    } catch (IOException ex) {
                        Log.e("jalbeza", "unzip error:" + fileName, ex);
                    }
                    // An unzip failure is reported with the same "Rename file error." message, and
                    // the downloaded zip is kept.
                    if (null == fileList) {
                        success = false;
                    }
                }

                if (success) {
                    publishProgress(DOWNLOAD_SUCCESS);
                    downloadSuccess = true;
                } else {
                    DownloadTask.downloadIndex = 0;
                    publishProgress(DOWNLOAD_ERROR, new Exception("Rename file error."));
                }
            }

        } catch (Throwable e) {
            // Any failure, including a network error raised by a cancelled call, is reported as
            // DOWNLOAD_ERROR with the Throwable.
            DownloadTask.downloadIndex = 0;
            Log.e("jalbeza", filePath + "/" + fileName, e);
            publishProgress(DOWNLOAD_ERROR, e);
        }

        return null;
    }
}
