/*
 * A single-instance downloader that fetches one file at a time on a background thread. The caller
 * sets downloadUrl, filePath, fileName and optionally needUnZip, registers a DownloadListener,
 * then calls doInBackground. The worker runs downloadFile, then postExecute. Data goes into
 * fileName.tmp, resumes with an HTTP Range request, is renamed to fileName when complete and is
 * optionally unzipped in place. Each status is an Object array starting with a DOWNLOAD_ code,
 * posted both to LiveData and to the listener on the main thread. cancelTask raises isCancelling,
 * cancels the HTTP call and interrupts the thread.
 */
package com.jalbeza.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 采用单例模式，在后台线程中下载文件
 */
public class TaskRunner {
    private static TaskRunner instance = new TaskRunner();

    /**
     * These codes are the first element of each published array. PROGRESS carries an int percent,
     * ERROR an exception, SUCCESS the unzipped file list or null, and FINISH the file name.
     */
    public static final int DOWNLOAD_START = 1;
    public static final int DOWNLOAD_PROGRESS = 2;
    public static final int DOWNLOAD_ERROR = 3;
    public static final int DOWNLOAD_SUCCESS = 4;
    public static final int DOWNLOAD_FILE_EXIST = 5;
    public static final int DOWNLOAD_FINISH = 6;

    /**
     * downloadFile reads these when the worker thread runs, so they must be set before
     * doInBackground.
     */
    public String downloadUrl;
    public String filePath;
    public String fileName;
    /**
     * Reset to 0 on cancel and on every error path; this class changes it nowhere else.
     */
    public AtomicInteger downloadIndex = new AtomicInteger(0);
    public AtomicBoolean isDownloading = new AtomicBoolean(false);
    /**
     * Consumed, reset to false, whenever a .zip download or an existing .zip is unzipped.
     */
    public AtomicBoolean needUnZip = new AtomicBoolean(false);
    public final Map<String, Object> paramMap = new HashMap<>();

    /**
     * Set only when the file was downloaded, unzipped or already present, and read by postExecute.
     */
    private boolean downloadSuccess;
    public AtomicBoolean isCancelling = new AtomicBoolean(false);
    private Thread theDownloadThread;
    private Call downloadCall;

    private AtomicReference<DownloadListener> downloadListenerAtomicReference;
    private final MutableLiveData<Object[]> downloadLiveData = new MutableLiveData<>();

    Handler handler = new Handler(Looper.getMainLooper());

    private TaskRunner() {
    }

    public static synchronized TaskRunner getInstance() {
        if (instance == null) {
            instance = new TaskRunner();
        }
        return instance;
    }

    /**
     * 获取下载状态的 LiveData
     *
     * @return LiveData<Object [ ]> downloadLiveData
     */
    public LiveData<Object[]> getDownloadLiveData() {
        return downloadLiveData;
    }

    /**
     * 设置 DownloadListener
     *
     * @param listener DownloadListener
     */
    public synchronized void setDownloadListener(DownloadListener listener) {
        if (downloadListenerAtomicReference == null) {
            downloadListenerAtomicReference = new AtomicReference<>(listener);
        } else {
            downloadListenerAtomicReference.set(listener);
        }
    }

    protected void publishProgress(Object... values) {
        // 未设置 DownloadListener 时不发布状态
        if (downloadListenerAtomicReference != null) {
            // postValue keeps only the latest array if several arrive before the main thread runs.
            // The posted runnable reads the listener when it runs, not when it is posted.
            downloadLiveData.postValue(values);
            handler.post(() -> downloadListenerAtomicReference.get().onDownloadStatus(values));
        }
    }

    /**
     * 取消下载
     */
    public void cancelTask() {
        isCancelling.set(true);
        downloadIndex.set(0);

        if (downloadCall != null && !downloadCall.isCanceled()) {
            // Cancelling the call makes a pending execute or read throw an IOException, which
            // downloadFile reports as DOWNLOAD_ERROR.
            downloadCall.cancel();
        }
        if (theDownloadThread != null) {
            theDownloadThread.interrupt();
            theDownloadThread = null;
        }
    }

    protected void postExecute() {
        isDownloading.set(false);
        theDownloadThread = null;
        // DOWNLOAD_FINISH is published only after a successful download or unzip, or when the
        // file is already on disk.
        if (downloadSuccess){
            publishProgress(DOWNLOAD_FINISH, fileName);
        }
    }

    public void doInBackground() {
        if (theDownloadThread != null) {
            // A running download is cancelled before the new thread starts. The new run then
            // clears isCancelling at its start.
            cancelTask();
        }
        theDownloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                downloadFile();
                postExecute();
                theDownloadThread = null;
            }
        });
        theDownloadThread.start();
    }

    private void downloadFile() {
        isDownloading.set(true);
        downloadSuccess = false;
        // A cancel that ended the last transfer by an exception, not in the loop, is cleared here.
        isCancelling.set(false);
        try {
            File theFile = new File(filePath, fileName);
            // An existing file is kept only if it checks out as an MP3 or a zip. Otherwise it is
            // deleted and downloaded again.
            if (theFile.exists()) {
                if (JalbezaUtil.isMp3File(filePath, fileName) || ZipUtils.isZipFile(filePath, fileName)) {
                    if (fileName.endsWith(".zip") && needUnZip.get()) {
                        needUnZip.set(false);
                        File unzipDir = new File(filePath);
                        List<File> result = null;
                        try {
                            result = ZipUtils.unzipFile(theFile, unzipDir);
                        } catch (IOException e) {
                            Log.e("jalbeza", "unzip error:" + fileName, e);
                        }
                        if (result == null) {
                            boolean deleted = theFile.delete();
                            if (!deleted) Log.e("jalbeza", "delete error:" + fileName);
                            publishProgress(DOWNLOAD_ERROR, new Exception("Unzip file error."));
                            return;
                        }

                        publishProgress(DOWNLOAD_SUCCESS, result);
                        downloadSuccess = true;
                        return;
                    } else {
                        publishProgress(DOWNLOAD_FILE_EXIST);
                        // Finished too, so a chain of chapters goes on past a file on disk.
                        downloadSuccess = true;
                        return;
                    }
                } else {
                    boolean deleted = theFile.delete();
                    if (!deleted) Log.e("jalbeza", "delete error:" + fileName);
                }
            }

            publishProgress(DOWNLOAD_START);
            File dir = new File(filePath);
            if (!dir.exists()) {
                boolean created = dir.mkdirs();
                if (!created) Log.e("jalbeza", "mkdirs error:" + fileName);
            }
            // Partial data lives in the .tmp file, and its length is the resume point.
            theFile = new File(filePath, fileName + ".tmp");
            long currentLength = 0;
            if (theFile.exists()) {
                currentLength = theFile.length();
            } else {
                boolean created = theFile.createNewFile();
                if (!created) {
                    downloadIndex.set(0);
                    Log.e("jalbeza", "createNewFile error:" + fileName);
                    publishProgress(DOWNLOAD_ERROR, new Exception("create file path:" + filePath + " error."));
                    return;
                }
            }

            // Append mode puts the resumed bytes after those already on disk.
            FileOutputStream outputStream = new FileOutputStream(theFile, true);
            long downloadLength = currentLength;
            OkHttpClient client = new OkHttpClient();
            Request.Builder requestBuilder = new Request.Builder().url(downloadUrl).tag("audio");
            if (downloadLength > 0) {
                // Asks only for the missing bytes. A server that ignores Range replies 200 with the
                // full body, which then replaces the part on disk.
                requestBuilder.addHeader("Range", "bytes=" + downloadLength + "-");
            }
            downloadCall = client.newCall(requestBuilder.build());
            Response response = downloadCall.execute();

            int status = response.code();
            if (status >= 200 && status < 300) {
                if (status == 200 && downloadLength > 0) {
                    // The server ignored Range and sends the whole file, so it replaces the part.
                    outputStream.getChannel().truncate(0);
                    downloadLength = 0;
                }
                long contentLength = response.body().contentLength();
                // With resume, contentLength covers only the remaining bytes, so the total adds
                // what is already on disk. If the length is unknown, contentLength is -1: no
                // percent is published, and the file is complete when the body ends uncancelled.
                long totalLength = downloadLength + contentLength;
                InputStream inputStream = response.body().byteStream();
                byte[] buffer = new byte[4096];  // 采用 4Kb 的缓冲区
                int bytesLen;
                boolean cancelling = false;

                while ((bytesLen = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, bytesLen);
                    downloadLength += bytesLen;
                    if (contentLength >= 0) {
                        // The division is done in long before the cast. For example, 300000 bytes
                        // on disk with contentLength 700000 gives a total of 1000000, and after a
                        // 4096-byte chunk the progress is 304096 * 100 / 1000000 = 30.
                        int progress = (int) (100 * downloadLength / totalLength);
                        publishProgress(DOWNLOAD_PROGRESS, progress);
                    }
                    // getAndSet clears the flag, so one cancel stops one transfer.
                    cancelling = isCancelling.getAndSet(false);
                    if (cancelling) {
                        outputStream.flush();
                        outputStream.close();
                        inputStream.close();
                        downloadCall.cancel();
                        isDownloading.set(false);
                        break;
                    }
                }

                outputStream.flush();
                outputStream.close();
                inputStream.close();

                // A body that ends short without a cancel leaves the .tmp file for a later resume
                // and publishes nothing. downloadSuccess stays false, so no FINISH is published
                // either.
                if (!cancelling && downloadLength >= totalLength) {
                    File targetFile = new File(filePath, fileName);
                    if (targetFile.exists()) {
                        boolean deleted = targetFile.delete();
                        if (!deleted) Log.e("jalbeza", "delete error:" + fileName);
                    }

                    boolean renamed = theFile.renameTo(targetFile);

                    List<File> result = null;
                    // An unzip failure turns renamed false, so it is reported as the rename error
                    // below.
                    if (fileName.endsWith(".zip") && needUnZip.getAndSet(false) && renamed) {
                        File unzipDir = new File(filePath);
                        try {
                            result = ZipUtils.unzipFile(targetFile, unzipDir);
                        } catch (IOException e) {
                            Log.e("jalbeza", "unzip error:" + fileName, e);
                        }
                        if (result == null) {
                            renamed = false;
                        }
                    }

                    if (renamed) {
                        publishProgress(DOWNLOAD_SUCCESS, result);
                        downloadSuccess = true;
                    } else {
                        downloadIndex.set(0);
                        publishProgress(DOWNLOAD_ERROR, new Exception("Rename file error."));
                    }
                }
            } else {
                // Any non-2xx status, including a rejected Range, ends the attempt with the status
                // code in the error message.
                outputStream.close();
                response.close();
                downloadIndex.set(0);
                publishProgress(DOWNLOAD_ERROR, new Exception("audio server error:" + status));
            }
        } catch (Throwable e) {
            // Any throwable, including the IOException from a cancelled call, lands here as
            // DOWNLOAD_ERROR.
            downloadIndex.set(0);
            Log.e("jalbeza", filePath + "/" + fileName, e);
            publishProgress(DOWNLOAD_ERROR, e);
        }
    }
}
