/*
 * Runs audio playback and audio downloads, for chapters of a Bible text and for forum audio, as an
 * Android service. Start intents are routed by action to a database download, a chapter or forum
 * file download, or playback. Notification buttons come back as package-suffixed broadcasts
 * handled by an internal receiver. Playback state lives in the shared AudioPlayer, whose bookId,
 * chapterId and bibleCode params let completion, next and previous work out what to play; download
 * state lives in the shared TaskRunner, whose paramMap tells onDownloadStatus where to route
 * progress. Results go out as package-limited broadcasts with a status extra, and before Android
 * 12 phone calls pause and later resume playback.
 */
package com.jalbeza.audio;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;

import com.jalbeza.bible.R;
import com.jalbeza.bible.VerseManager;
import com.jalbeza.dto.AudioInfo;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.util.DownloadListener;
import com.jalbeza.util.TaskRunner;
import com.jalbeza.util.Util;

import java.io.File;
import java.io.IOException;

/**
 * Implements AudioListener to receive track completion from AudioPlayer and DownloadListener to
 * receive TaskRunner progress; both are wired by setting this service as the listener before each
 * play or download.
 */
public class AudioPlayService extends Service implements AudioListener, DownloadListener {

    public static final int DOWNLOAD_MAX_FILES = 20;

    /**
     * Set only when a ringing or off-hook call paused audio that was playing, so the return to
     * idle resumes only playback this service stopped.
     */
    private boolean ongoingCall = false;
    private PhoneStateListener phoneStateListener;
    private TelephonyManager telephonyManager;
    /**
     * Local audio folder, filled in onCreate; playAudio looks for downloaded files under it before
     * falling back to streaming.
     */
    public String filePath;
    private int sleepTimerCount;

    /**
     * Receives a raw call state; CustomTelephonyCallback forwards each TelephonyCallback
     * call-state change to one of these.
     */
    interface CallBack {
        void callStateChanged(int state);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        filePath = AudioLink.getLocalFilePath(this);
        // Sets up call handling before any playback starts; on API 31 and later this only fetches
        // the TelephonyManager.
        callStateListener();
        IntentFilter filter = new IntentFilter();

        // Each action carries the package name after '#', and onReceive strips that suffix again
        // with split.
        filter.addAction("action_play" + "#" + getPackageName());
        filter.addAction("action_next" + "#" + getPackageName());
        filter.addAction("action_previous" + "#" + getPackageName());
        filter.addAction("action_close" + "#" + getPackageName());
        // The priority only orders this receiver against others for ordered broadcasts of the same
        // actions.
        filter.setPriority(700); // Range is -1000 to 1000
        // Android 13 (API 33) and later require an explicit exported or not-exported flag for
        // runtime receivers; earlier versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            this.registerReceiver(audioReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(audioReceiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: binding returns null, so clients reach it through start intents and
        // broadcasts.
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a null action does nothing.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            switch (action) {
                case "downloadDatabase":
                    downloadDatabase(intent);
                    break;
                case "download":
                    downloadAudioFile(intent);
                    break;
                default:
                    // Any other action, including 'forum.audio', is treated as a play request and
                    // checked in playAudioFromIntent.
                    playAudioFromIntent(intent);
                    break;
            }
        }
        // START_NOT_STICKY keeps the system from recreating the service after it is killed, until
        // a new start intent arrives.
        return Service.START_NOT_STICKY;
    }

    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                AudioPlayer audioPlayer = AudioPlayer.getInstance(context);

                // Example: 'action_next#com.example' splits to 'action_next'. An unknown prefix
                // falls through the switch with no effect.
                switch (action.split("#")[0]) {
                    case "action_play":
                        MediaNotificationManager mediaNotificationManager = MediaNotificationManager.getInstance(false);

                        // Play is a toggle: the current player state picks pause or play, the
                        // notification button flips to match, and the app is told onAudioStop or
                        // onAudioStartPlay.
                        if (audioPlayer.isPlaying()) {
                            audioPlayer.pause();
                            mediaNotificationManager.updatePlayButton(getApplicationContext(), true);
                            Intent sendIntent = new Intent().setPackage(context.getPackageName());
                            sendIntent.setAction("com.jalbeza.audio");
                            sendIntent.putExtra("status", "onAudioStop");
                            context.sendBroadcast(sendIntent);
                        } else {
                            audioPlayer.play();
                            mediaNotificationManager.updatePlayButton(getApplicationContext(), false);
                            Intent sendIntent = new Intent().setPackage(context.getPackageName());
                            sendIntent.setAction("com.jalbeza.audio");
                            sendIntent.putExtra("status", "onAudioStartPlay");
                            context.sendBroadcast(sendIntent);
                        }

                        break;
                    case "action_next":
                        playPreviousOrNextAudio(context, 1);
                        break;
                    case "action_previous":
                        playPreviousOrNextAudio(context, -1);
                        break;
                    case "action_close":
                        closeNotification(context);
                        break;
                }
            }
        }
    };

    /**
     * Pauses first, drops foreground state and the notification, tells the app with onDestroyApp,
     * and stops the player last.
     */
    void closeNotification(Context context) {
        AudioPlayer audioPlayer = AudioPlayer.getInstance(context);
        audioPlayer.pause();
        stopForeground(true);
        MediaNotificationManager mediaNotificationManager = MediaNotificationManager.getInstance(false);
        mediaNotificationManager.destroyNotification(context.getApplicationContext());

        Intent sendIntent = new Intent().setPackage(context.getPackageName());
        sendIntent.setAction("com.jalbeza.audio");
        sendIntent.putExtra("status", "onDestroyApp");
        context.sendBroadcast(sendIntent);

        audioPlayer.stop();
    }

    void playAudioFromIntent(Intent intent) {
        AudioPlayer audioPlayer = AudioPlayer.getInstance(this);
        // Setting this service as listener is what routes track completion back to
        // onAudioCompletion.
        audioPlayer.audioListener = this;

        int bookId = intent.getIntExtra("bookId", 0);
        int chapterId = intent.getIntExtra("chapterId", 0);
        String bibleCode = intent.getStringExtra("bibleCode");
        // A 'forum.audio' action skips the check, so forum requests may carry zero ids and no
        // Bible code. Other requests need positive book and chapter ids and a code, or nothing
        // plays.
        if ("forum.audio".equalsIgnoreCase(intent.getAction()) || (bookId > 0 && chapterId > 0 && bibleCode != null)) {
            int startPlayTime = intent.getIntExtra("startPlayTime", 0);
            // endPlayTime defaults to -1 when absent, while startPlayTime defaults to 0, the start
            // of the file.
            int endPlayTime = intent.getIntExtra("endPlayTime", -1);
            audioPlayer.repeatMode = intent.getIntExtra("repeatMode", AudioPlayer.REPEAT_MODE_DEFAULT);
            audioPlayer.startPlayTime = startPlayTime;
            audioPlayer.endPlayTime = endPlayTime;
            audioPlayer.intentAction = intent.getAction();

            String fileName = intent.getStringExtra("fileName");
            String downloadUrl = intent.getStringExtra("downloadUrl");

            playAudio(getApplicationContext(), bibleCode, bookId, chapterId, downloadUrl, fileName, startPlayTime);
            MediaNotificationManager mediaNotificationManager = MediaNotificationManager.getInstance(false);
            // Promotes the service to the foreground after playAudio returns, including when
            // playAudio returned early because there was no local file and no network.
            mediaNotificationManager.startForeground(this);
        }
    }

    /**
     * moveNumber is -1 for previous, 1 for next, or 0 from onAudioCompletion in repeat mode; with
     * 0 the switch leaves {bookId, chapterId} unchanged, so the same chapter plays again from the
     * start.
     */
    void playPreviousOrNextAudio(Context context, int moveNumber) {
        AudioPlayer audioPlayer = AudioPlayer.getInstance(this);

        // Reads the ids that playAudio saves on each play; the int casts rely on those params
        // having been put.
        int bookId = (int) audioPlayer.getParam("bookId");
        int chapterId = (int) audioPlayer.getParam("chapterId");
        String bibleCode = (String) audioPlayer.getParam("bibleCode");

        if (bookId > 0 && chapterId > 0 && bibleCode != null) {
            int[] newBookChapterId = {bookId, chapterId};
            switch (moveNumber) {
                case -1:
                    newBookChapterId = VerseManager.getPreviousBookIdAndChapterId(context, BibleConfig.useBookNumber, bibleCode, null, bookId, chapterId);
                    break;
                case 1:
                    newBookChapterId = VerseManager.getNextBookIdAndChapterId(context, BibleConfig.useBookNumber, bibleCode, null, bookId, chapterId);
                    break;
            }
            // A null result from VerseManager, or a chapter with no audio info, ends here without
            // a broadcast or playback.
            if (newBookChapterId != null) {
                bookId = newBookChapterId[0];
                chapterId = newBookChapterId[1];
                AudioInfo audioInfo = VerseManager.getAudioUrl(context, bookId, chapterId, bibleCode);
                if (audioInfo != null) {
                    Intent sendIntent = new Intent().setPackage(context.getPackageName());
                    sendIntent.setAction("com.jalbeza.audio");
                    // The broadcast carries the new ids, not the finished ones, and is sent before
                    // the new audio starts.
                    sendIntent.putExtra("status", "onAudioCompletion");
                    sendIntent.putExtra("bookId", bookId);
                    sendIntent.putExtra("chapterId", chapterId);
                    sendIntent.putExtra("bibleCode", bibleCode);

                    context.sendBroadcast(sendIntent);
                    playAudio(context, bibleCode, bookId, chapterId, audioInfo.getAudioUrl(), audioInfo.getFileName(), 0);
                }
            }
        }
    }

    /**
     * Saves the ids for later next, previous and completion handling, picks a source, starts it
     * and refreshes the notification title.
     */
    void playAudio(Context context, String bibleCode, int bookId, int chapterId, String audioUrl, String fileName, int startPlayTime) {
        AudioPlayer audioPlayer = AudioPlayer.getInstance(context);

        audioPlayer.putParam("bookId", bookId);
        audioPlayer.putParam("chapterId", chapterId);
        // A null code keeps the code already stored from the previous track.
        if (bibleCode != null) {
            audioPlayer.putParam("bibleCode", bibleCode);
        }

        String titleText = "";
        // Forum audio gets an empty title. Otherwise the title is the book name plus the chapter:
        // chapter 3 appends ' 3', and with bookId 0 the title is just ' 3'.
        if (!"forum".equalsIgnoreCase(bibleCode)) {
            titleText = bookId > 0 ? AudioLink.getBookNameByBookId(bibleCode, bookId) : "";
            titleText += " " + chapterId;
        }

        audioPlayer.startPlayTime = startPlayTime;

        // A null URL resumes the current source, and its URL, instead of loading a new one.
        if (audioUrl == null) {
            audioPlayer.play();
        } else {
            audioPlayer.audioUrl = audioUrl;
            File file = new File(filePath + "/" + fileName);
            Uri mediaUri;

            // Prefers a downloaded copy whose name stays inside the audio folder, otherwise
            // streams the URL. With no network, checkNetwork broadcasts onAudioError and the
            // notification is left as it was.
            if (file.exists() && isInsideFolder(filePath, fileName)) {
                mediaUri = Uri.fromFile(file);
            } else if (checkNetwork(context)) {
                mediaUri = Uri.parse(audioUrl);
            } else {
                return;
            }
            audioPlayer.playUrl(mediaUri);
        }

        MediaNotificationManager mediaNotificationManager = MediaNotificationManager.getInstance(false);
        mediaNotificationManager.updateNotification(context, titleText, true, bookId, chapterId);
    }

    /**
     * Resolves both paths canonically so '..' and links are gone before comparing: folder
     * '/d/audio' with '../x.mp3' resolves to '/d/x.mp3' and fails. The added separator stops
     * '/d/audio2/x' passing as inside '/d/audio'. A null name passes; an I/O error while resolving
     * fails.
     */
    private static boolean isInsideFolder(String folder, String fileName) {
        if (fileName == null) {
            return true;
        }
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(folder + "/" + fileName).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns false after broadcasting onAudioError with the localized not-connected message, so
     * callers only need to return.
     */
    static boolean checkNetwork(Context context) {
        if (!Util.isNetworkConnected(context)) {
            Intent sendIntent = new Intent().setPackage(context.getPackageName());
            sendIntent.setAction("com.jalbeza.audio");
            sendIntent.putExtra("status", "onAudioError");
            sendIntent.putExtra("errorMessage", context.getResources().getString(R.string.network_not_connected));
            context.sendBroadcast(sendIntent);
            return false;
        }
        return true;
    }

    void downloadDatabase(Intent intent) {
        TaskRunner audioDownloadTask = TaskRunner.getInstance();
        // A request while a download runs cancels it instead of starting another. Zeroing
        // downloadIndex also stops downloadNextAudio from chaining more files.
        if (audioDownloadTask.isDownloading.get()) {
            audioDownloadTask.downloadIndex.set(0);
            audioDownloadTask.cancelTask();
        } else {
            if (!checkNetwork(this)) {
                return;
            }
            String downloadUrl = intent.getStringExtra("url");
            String fileName = intent.getStringExtra("fileName");
            // A file name that resolves outside the audio folder ends the request silently.
            if (!isInsideFolder(AudioLink.getLocalFilePath(this), fileName)) {
                return;
            }
            audioDownloadTask.setDownloadListener(this);
            audioDownloadTask.downloadIndex.set(0);
            // Database downloads are unzipped after fetching; audio downloads set needUnZip to
            // false.
            audioDownloadTask.needUnZip.set(true);
            audioDownloadTask.fileName = fileName;
            audioDownloadTask.filePath = AudioLink.getLocalFilePath(this);
            audioDownloadTask.downloadUrl = downloadUrl;
            // Book and chapter both 0 with no Bible code mark this task as a database download,
            // and onDownloadStatus routes its progress on that basis.
            audioDownloadTask.paramMap.put("bookId", 0);
            audioDownloadTask.paramMap.put("chapterId", 0);
            audioDownloadTask.paramMap.put("langId", 0);
            // Removing the code matters: a 'forum' code left from an earlier download would make
            // onDownloadStatus treat this task as forum audio.
            audioDownloadTask.paramMap.remove("bibleCode");
            audioDownloadTask.doInBackground();
        }
    }

    void downloadAudioFile(Intent intent) {
        TaskRunner audioDownloadTask = TaskRunner.getInstance();
        if (audioDownloadTask.isDownloading.get()) {
            audioDownloadTask.downloadIndex.set(0);
            audioDownloadTask.cancelTask();
        } else {
            if (!checkNetwork(this)) {
                return;
            }
            // Starts the chain counter at 3. Each finished chapter decrements it in
            // downloadNextAudio, and the next chapter is fetched while the result is above 0: 3 →
            // 2 and 2 → 1 fetch two more chapters, and 1 → 0 stops, giving three files in all.
            audioDownloadTask.downloadIndex.set(3);
            String bibleCode = intent.getStringExtra("bibleCode");
            int bookId = intent.getIntExtra("bookId", 0);
            int chapterId = intent.getIntExtra("chapterId", 0);

            // Forum files bring their own name and URL in the intent. Bible chapters need positive
            // ids and get their URL and file name from VerseManager. Anything else starts no
            // download.
            if ("forum".equalsIgnoreCase(bibleCode) || (bookId > 0 && chapterId > 0)) {
                if ("forum".equalsIgnoreCase(bibleCode)) {
                    String fileName = intent.getStringExtra("fileName");
                    if (!isInsideFolder(AudioLink.getLocalFilePath(this), fileName)) {
                        return;
                    }
                    audioDownloadTask.setDownloadListener(this);
                    audioDownloadTask.needUnZip.set(false);
                    audioDownloadTask.fileName = fileName;
                    audioDownloadTask.filePath = AudioLink.getLocalFilePath(this);
                    audioDownloadTask.downloadUrl = intent.getStringExtra("downloadUrl");
                    audioDownloadTask.paramMap.put("bookId", bookId);
                    audioDownloadTask.paramMap.put("chapterId", chapterId);
                    audioDownloadTask.paramMap.put("bibleCode", bibleCode);
                    audioDownloadTask.doInBackground();
                } else {
                    AudioInfo audioInfo = VerseManager.getAudioUrl(this, bookId, chapterId, bibleCode);
                    if (audioInfo != null) {
                        audioDownloadTask.setDownloadListener(this);
                        audioDownloadTask.needUnZip.set(false);
                        audioDownloadTask.fileName = audioInfo.getFileName();
                        audioDownloadTask.filePath = AudioLink.getLocalFilePath(this);
                        audioDownloadTask.downloadUrl = audioInfo.getAudioUrl();
                        audioDownloadTask.paramMap.put("bookId", bookId);
                        audioDownloadTask.paramMap.put("chapterId", chapterId);
                        audioDownloadTask.paramMap.put("bibleCode", bibleCode);
                        audioDownloadTask.doInBackground();
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stops the call listener only if one was created, which never happens on API 31 and
        // later.
        stopForeground(true);
        if (phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        MediaNotificationManager mediaNotificationManager = MediaNotificationManager.getInstance(false);
        mediaNotificationManager.destroyNotification(getApplicationContext());
        mediaNotificationManager.destroyMediaSession(getApplicationContext());
        // Pairs with the registration in onCreate.
        unregisterReceiver(audioReceiver);
        super.onDestroy();
    }

    @Override
    public void onAudioCompletion() {
        AudioPlayer audioPlayer = AudioPlayer.getInstance(this);
        String bibleCode = (String) audioPlayer.getParam("bibleCode");
        // Forum audio never auto-advances; the app gets onAudioCompletion on the 'forum.audio'
        // action with the stored ids.
        if ("forum".equalsIgnoreCase(bibleCode)) {
            Intent sendIntent = new Intent().setPackage(getPackageName());
            sendIntent.setAction("forum.audio");
            sendIntent.putExtra("status", "onAudioCompletion");
            sendIntent.putExtra("bookId", (int) audioPlayer.getParam("bookId"));
            sendIntent.putExtra("chapterId", (int) audioPlayer.getParam("chapterId"));
            sendIntent.putExtra("bibleCode", (String) audioPlayer.getParam("bibleCode"));
            sendBroadcast(sendIntent);
        } else {
            SharedPreferences pref = getSharedPreferences("BIBLE", MODE_PRIVATE);
            //audio_repeat mode conditional on when to repeat audio
            boolean isRepeat = pref.getBoolean("audio_repeat", false);
            if (isRepeat) {//from preference settings
                playPreviousOrNextAudio(this, 0);
            } else {// possible to handle sleep scenario if repeat mode is false
                // sleep_timer -1 means stop after this track, -2 means one more track then stop,
                // and any other value keeps advancing. With -2 the value is rewritten to -1 and
                // the next chapter plays, so the following completion returns early.
                int sleepCount = pref.getInt("sleep_timer", 0);
                if (sleepCount == -1) {//Sleep Timer is stopped
                    return;
                }
                if (sleepCount == -2) {//Play one more audio, then stop
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putInt("sleep_timer", -1);
                    editor.apply();
                }
                playPreviousOrNextAudio(this, 1);
            }
        }
    }

    @Override
    public void onDownloadStatus(Object... values) {
        // values[0] must be the integer status; the whole array is forwarded as the 'param' extra.
        if (values != null && values.length >= 1 && values[0] instanceof Integer) {
            int status = (int) values[0];
            TaskRunner audioDownloadTask = TaskRunner.getInstance();
            // Missing or mistyped entries fall back to 0 and null, which routes to the database
            // branch below.
            int bookId = audioDownloadTask.paramMap.get("bookId") instanceof Integer ? (int) audioDownloadTask.paramMap.get("bookId") : 0;
            int chapterId = audioDownloadTask.paramMap.get("chapterId") instanceof Integer ? (int) audioDownloadTask.paramMap.get("chapterId") : 0;
            String bibleCode = audioDownloadTask.paramMap.get("bibleCode") instanceof String ? (String) audioDownloadTask.paramMap.get("bibleCode") : null;
            // Zero book and chapter outside the forum come from downloadDatabase, so these updates
            // go to the database download receiver.
            if (bookId == 0 && chapterId == 0 && !"forum".equalsIgnoreCase(bibleCode)) {
                Intent sendIntent = new Intent().setPackage(getPackageName());
                sendIntent.setAction("com.jalbeza.database.download");
                sendIntent.putExtra("param", values);
                sendBroadcast(sendIntent);
            } else {
                // Only a finished Bible chapter chains the next download. downloadNextAudio
                // overwrites paramMap, but the broadcast below still carries the finished
                // chapter's ids because they were read into locals first.
                if (status == TaskRunner.DOWNLOAD_FINISH && !"forum".equalsIgnoreCase(bibleCode)) {
                    downloadNextAudio(bookId, chapterId, bibleCode);
                }
                Intent sendIntent = new Intent().setPackage(getPackageName());
                sendIntent.setAction("forum".equalsIgnoreCase(bibleCode) ? "forum.audio" : "com.jalbeza.audio");
                sendIntent.putExtra("status", "onDownloadStatus");
                sendIntent.putExtra("param", values);
                sendIntent.putExtra("bookId", bookId);
                sendIntent.putExtra("chapterId", chapterId);
                sendIntent.putExtra("bibleCode", bibleCode);
                sendBroadcast(sendIntent);
            }
        }
    }

    /**
     * Reuses the shared TaskRunner for the next chapter that has audio, taking its ids, URL and
     * file name from the array VerseManager returns, in that order.
     */
    void downloadNextAudio(int bookId, int chapterId, String bibleCode) {
        Object[] downloadObject = VerseManager.getNextAudioUrl(this, bookId, chapterId, bibleCode);
        if (downloadObject != null) {
            bookId = (int) downloadObject[0];
            chapterId = (int) downloadObject[1];
            String downloadUrl = (String) downloadObject[2];
            String fileName = (String) downloadObject[3];

            TaskRunner audioDownloadTask = TaskRunner.getInstance();

            // Decrementing before the check is what bounds the chain: with downloadIndex 0 after a
            // cancel or a database download, the result is -1 and nothing is fetched.
            if (audioDownloadTask.downloadIndex.addAndGet(-1) > 0) {
                audioDownloadTask.setDownloadListener(this);
                audioDownloadTask.paramMap.put("bookId", bookId);
                audioDownloadTask.paramMap.put("chapterId", chapterId);
                audioDownloadTask.paramMap.put("bibleCode", bibleCode);
                audioDownloadTask.fileName = fileName;
                audioDownloadTask.filePath = AudioLink.getLocalFilePath(this);
                audioDownloadTask.downloadUrl = downloadUrl;
                audioDownloadTask.doInBackground();
            }
        }
    }

    //CallStateListener for pause and resume the audio. From Call state
    void processPhoneState(Context context, int state) {
        // Ringing and off-hook pause only audio that is playing; idle resumes only after such a
        // pause, so a call during stopped audio does not start playback.
        AudioPlayer audioPlayer = AudioPlayer.getInstance(context);
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
            case TelephonyManager.CALL_STATE_OFFHOOK:
                if (audioPlayer.isPlaying()) {
                    audioPlayer.pause();
                    ongoingCall = true;
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                if (ongoingCall) {
                    ongoingCall = false;
                    audioPlayer.play();
                }
                break;
        }
    }

    //Start call state Listener
    private void callStateListener() {
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // On API 31 (S) and later the method returns before creating a PhoneStateListener, leaving
        // phoneStateListener null.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            return;
        }

        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                processPhoneState(AudioPlayService.this, state);
            }
        };
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Adapts the API 31 TelephonyCallback call-state interface to CallBack, passing each state
     * through unchanged.
     */
    class CustomTelephonyCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {

        private CallBack mCallBack;

        public CustomTelephonyCallback(CallBack callBack) {
            mCallBack = callBack;
        }

        @Override
        public void onCallStateChanged(int state) {
            mCallBack.callStateChanged(state);
        }
    }
}
