/*
 * Holds one app-wide ExoPlayer and reports its state to the UI in two ways: package-scoped
 * broadcasts whose action is intentAction and whose "status" extra names the event, and a LiveData
 * map whose "action" key carries the same name. playUrl loads a media item and marks the player as
 * preparing. On the first READY state, the player listener seeks to startPlayTime, broadcasts the
 * start and schedules updateProgressAction. That task reposts itself every second on the main
 * looper to publish progress, refresh the notification, apply the sleep timer and loop a verse.
 * pause and stop post their work to the same looper, so player calls and playerStatus changes
 * happen on one thread; other classes read playerStatus to decide what a button press does.
 */
package com.jalbeza.audio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 功能：支持background play
 * 音频状态，所有状态的currentPosition: -1, duration:-1
 * 1.初始状态idle:stop ui:spin to play|0 broadcast:idle
 * 2.(prepare)play ui:stop to spin broadcast:prepareToPlay
 * 3.start paly ui:pause broadcast:startPlay currentPosition>0
 * 4.pause player ui:play broadcast:pause  currentPosition>0
 * 5.stop stop ui:play broadcast:stop currentPosition>0
 * 6.error player ui:play broadcast:error currentPosition>0
 * 7.playing progress ui: pauseButton progress text broadcast:progress currentPosition>0 Displayed
 */
public class AudioPlayer {

    /**
     * Values of playerStatus; AudioView compares against them to choose between pause, resume and
     * starting a new chapter.
     */
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_PREPARE = 1;
    public static final int STATUS_PLAYING = 2;
    public static final int STATUS_PAUSED = 3;

    /**
     * 默认模式
     */
    public static final int REPEAT_MODE_DEFAULT = 0;
    /**
     * 章节重复模式
     */
    public static final int REPEAT_MODE_CHAPTER = 1;
    /**
     * 节重复模式
     */
    public static final int REPEAT_MODE_VERSE = 2;

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static AudioPlayer globalPlayer;
    /**
     * The constructor seeds bookId and chapterId with Integer 0, so callers that cast
     * getParam("bookId") to int never unbox null before a chapter is recorded.
     */
    public final AtomicReference<Map<String, Object>> paramMapAtomicReference = new AtomicReference<>(
            new ConcurrentHashMap<>());
    /**
     * 播放完成通知
     */
    public AudioListener audioListener;
    /**
     * Cleared by stop; AudioView compares it with its downloadUrl or fileName to decide whether to
     * send the file details to the service again.
     */
    public String audioUrl;
    public int repeatMode;
    private WeakReference<Context> appContext;
    /**
     * True from playUrl's prepare() until the first STATE_READY; while it is true, the listener
     * waits only for READY and ignores ENDED and IDLE.
     */
    private boolean mIsPreparing;
    /**
     * startPlayTime !=0 ，每次播放需要从播放时间special time的位置
     */
    public int startPlayTime;
    /**
     * repeatMode == REPEAT_MODE_VERSE时用于结束一节重播
     */
    public int endPlayTime;
    /**
     * Action used for every broadcast; setPackage also limits each broadcast to this app's own
     * package.
     */
    public String intentAction;

    /**
     * 播放器状态
     */
    public int playerStatus;
    /**
     * 上次更新通知栏进度的时间
     */
    private long timerStartTime;
    /**
     * 播放进度和状态消息，postToObserver方法进行传递
     */
    private final MutableLiveData<Map<String, Object>> audioLiveData = new MutableLiveData<>();
    /**
     * ExoPlayer is built on this same looper, so every runnable posted here runs on the player's
     * application thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * 任务：更新进度、或结束播放
     * 在ui线程执行，1000ms循环
     */
    private final Runnable updateProgressAction = new Runnable() {
        @Override
        public void run() {
            // Returning without reposting ends the one-second loop; pause and stop remove the
            // callback as well.
            if (exoPlayer == null || playerStatus == AudioPlayer.STATUS_IDLE) {
                return;
            }
            long currentPosition = exoPlayer.getCurrentPosition();
            final long duration = exoPlayer.getDuration();
            int percentBuffered = exoPlayer.getBufferedPercentage();
            // Buffer progress is broadcast only when positive; nothing is sent before data
            // arrives.
            if (percentBuffered > 0) {
                broadcastEvent("onBufferProgress", "percent", percentBuffered);
            }
            // ExoPlayer reports an unknown duration as a negative value, so the task marks the
            // player idle and lets the loop end rather than divide by it.
            if (duration <= 0) {
                //error or retry play
                playerStatus = AudioPlayer.STATUS_IDLE;
                return;
            }
            // Sleep timer: with 30 minutes stored, playback pauses on the first tick where now
            // minus 1,800,000 ms reaches the stored start time, and the loop stops because it is
            // not reposted.
            SharedPreferences settings = appContext.get().getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
            int timerMinutes = settings.getInt("sleep_timer", 0);
            if (timerMinutes > 0) {
                long startTime = settings.getLong("sleep_timer_start_time", 0);
                long timerTime = System.currentTimeMillis();
                if (timerTime - timerMinutes * 60 * 1000 >= startTime) {
                    pause();
                    return;
                }
            }
            // Example: position 90,500 ms and duration 181,000 ms give 50 percent, 1 minute 30
            // seconds and 3 minutes 1 second, so the text is "1:30/3:1" with no zero padding.
            int progressPercentage = (int) (100 * currentPosition / duration);
            final long minutesDuration = (duration / (1000 * 60)) % 60;
            long secondDuration = (duration / 1000) % 60;
            long currentMinute = (currentPosition / (1000 * 60)) % 60;
            long currentSecond = (currentPosition / 1000) % 60;
            String strDuration = currentMinute + ":" + currentSecond + "/" + minutesDuration + ":" + secondDuration;
            long timer = System.currentTimeMillis();
            long elapsed = timer - timerStartTime;
            // The notification is refreshed at most once per 1000 ms since timerStartTime, which
            // the listener resets when playback starts.
            if (elapsed >= 1000) {
                timerStartTime = timer;
                MediaNotificationManager.getInstance(false).updateProgress(appContext.get(), progressPercentage, strDuration);
            }
            //send broadcast to ui
            Intent intent = new Intent().setPackage(appContext.get().getPackageName());
            intent.setAction(intentAction);
            intent.putExtra("status", "onAudioProgress");
            intent.putExtra("currentPosition", currentPosition);
            intent.putExtra("percent", progressPercentage);
            //total duration
            intent.putExtra("duration", duration);
            intent.putExtra("duration_string", strDuration);
            appContext.get().sendBroadcast(intent);
            Map<String, Object> messageMap = new HashMap<>();
            messageMap.put("action", "onAudioProgress");
            messageMap.put("currentPosition", currentPosition);
            messageMap.put("percent", progressPercentage);
            messageMap.put("duration", duration);
            messageMap.put("duration_string", strDuration);
            postToObserver(messageMap);
            // Verse repeat: with startPlayTime 12,000 and endPlayTime 25,000, the first tick past
            // 25,000 ms seeks back to 12,000 ms and keeps looping. In default mode the loop stops
            // once the position reaches the duration; otherwise it ticks again after a second.
            if (currentPosition > endPlayTime && repeatMode == REPEAT_MODE_VERSE) {
                //节重复
                exoPlayer.seekTo(startPlayTime);
                exoPlayer.play();
                playerStatus = AudioPlayer.STATUS_PLAYING;
                mainHandler.postDelayed(this, 1000);
            } else if (currentPosition >= duration) {
                //播放完毕
                playerStatus = AudioPlayer.STATUS_IDLE;
            } else {
                mainHandler.postDelayed(this, 1000);
            }
        }
    };
    private final ExoPlayer exoPlayer;

    /**
     * Seeds the parameter map, sets the status to idle and builds the player on the main looper,
     * with one listener that drives the start, completion and error events.
     */
    private AudioPlayer(Context context) {
        //paramMapAtomicReference
        Map<String, Object> bibleParamMap = paramMapAtomicReference.get();
        bibleParamMap.put("bookId", 0);
        bibleParamMap.put("chapterId", 0);
        playerStatus = STATUS_IDLE;
        // Connections and reads time out after 10 seconds; DefaultDataSource wraps the HTTP
        // factory so local file and content URIs play through the same player.
        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory().setConnectTimeoutMs(10000).setReadTimeoutMs(10000).setAllowCrossProtocolRedirects(true);
        //DefaultDataSourceFactory often need do cross protocol redirects，i.e. redirects from HTTP to HTTPS，vice versa for media loaded using DefaultHttpDataSource
        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(
                context, httpDataSourceFactory);
        exoPlayer = new ExoPlayer.Builder(context.getApplicationContext())
                .setLooper(mainHandler.getLooper())
                .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSourceFactory)).build();
        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // Only the first READY after playUrl starts playback: it seeks, broadcasts
                // onAudioStartPlay, sets PLAYING, resets the notification throttle, schedules
                // progress, then startPlayer applies the saved speed and plays.
                if (mIsPreparing) {
                    if (state == Player.STATE_READY) {
                        mIsPreparing = false;
                        if (startPlayTime > 0) {
                            exoPlayer.seekTo(startPlayTime);
                        }
                        broadcastEvent("onAudioStartPlay", null, null);
                        playerStatus = STATUS_PLAYING;
                        timerStartTime = System.currentTimeMillis();
                        mainHandler.post(updateProgressAction);
                        startPlayer();
                    }
                } else {
                    // Completion reaches audioListener and LiveData observers but sends no
                    // broadcast; STATE_IDLE, reached after stop or an error, only resets the
                    // status.
                    if (state == Player.STATE_ENDED) {
                        playerStatus = STATUS_IDLE;
                        if (audioListener != null) {
                            audioListener.onAudioCompletion();
                        }
                        Map<String, Object> messageMap = new HashMap<>();
                        messageMap.put("action", "onAudioCompletion");
                        postToObserver(messageMap);
                    } else if (state == Player.STATE_IDLE) {
                        playerStatus = STATUS_IDLE;
                    }
                }
            }

            @Override
            public void onIsLoadingChanged(boolean isLoading) {
                if (isLoading) {
                    Log.e("ExoPlayer", "正在从网络加载数据...");
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // The error message goes out as a string extra, and the IDLE status makes the next
                // progress tick return early.
                broadcastEvent("onAudioError", "errorMessage", error.getMessage());
                playerStatus = STATUS_IDLE;
            }
        });
    }


    /**
     * Observers receive maps only while active, because postToObserver drops messages otherwise.
     */
    public LiveData<Map<String, Object>> getAudioLiveData() {
        return audioLiveData;
    }


    /**
     * Every call replaces appContext with a weak reference to the passed context, so later
     * broadcasts, preference reads and notification updates use the most recent caller's context.
     */
    public static AudioPlayer getInstance(Context context) {
        if (globalPlayer == null) {
            globalPlayer = new AudioPlayer(context);
        }
        globalPlayer.appContext = new WeakReference<>(context);
        return globalPlayer;
    }

    public void putParam(String key, Object value) {
        paramMapAtomicReference.get().put(key, value);
    }

    public Object getParam(String key) {
        return paramMapAtomicReference.get().get(key);
    }

    public long getDuration() {
        return exoPlayer.getDuration();
    }

    /**
     * Example: with duration 200,000 ms, fraction 0.25 seeks to 50,000 ms; nothing happens while
     * the duration is unknown.
     */
    public void seekTo(double fraction) {
        long duration = exoPlayer.getDuration();
        final long position = (long) (duration * fraction);
        if (duration > 0) {
            exoPlayer.seekTo(position);
        }
    }

    /**
     * after Prepare play
     */
    public void play() {
        if (startPlayTime > 0) {
            exoPlayer.seekTo(startPlayTime);
        }
        mainHandler.post(updateProgressAction);
        startPlayer();
        playerStatus = STATUS_PLAYING;
    }

    /**
     * Runs on the player thread; playerStatus stays as it was until the listener sees READY, and
     * audioUrl is not set here.
     */
    public void playUrl(final Uri uri) {
        mainHandler.post(() -> {
            MediaItem mediaItem = MediaItem.fromUri(uri);
            exoPlayer.setMediaItem(mediaItem);
            broadcastEvent("onAudioStart", null, null);
            mIsPreparing = true;
            exoPlayer.prepare();
        });

    }

    public boolean isPlaying() {
        return this.playerStatus == STATUS_PLAYING;
    }

    public boolean isPaused() {
        return this.playerStatus == STATUS_PAUSED;
    }

    /**
     * Removing updateProgressAction stops progress ticks and sleep-timer checks until play is
     * called again.
     */
    public void pause() {
        mainHandler.post(() -> {
            exoPlayer.pause();
            mainHandler.removeCallbacks(updateProgressAction);
            playerStatus = STATUS_PAUSED;
            broadcastEvent("onAudioPause", null, null);
        });

    }

    /**
     * 保证这些操作在同一个线程
     */
    public void stop() {
        // Clearing audioUrl makes AudioView send the file and URL again next time; the stop
        // broadcast carries the bibleCode stored in the parameter map.
        mainHandler.post(() -> {
            audioUrl = null;
            mIsPreparing = false;
            mainHandler.removeCallbacks(updateProgressAction);
            exoPlayer.stop();
            exoPlayer.clearMediaItems();
            playerStatus = STATUS_IDLE;
            broadcastEvent("onAudioStop", "bibleCode", paramMapAtomicReference.get().get("bibleCode"));
        });
    }

    /**
     * Posted, so the speed is applied and play starts after the current callback, including the
     * listener callback that calls it.
     */
    private void startPlayer() {
        mainHandler.post(() -> {
            setAudioSpeed();
            exoPlayer.play();
        });
    }

    /**
     * Unlike startPlayer, runs on the caller's thread rather than being posted.
     */
    public void updateAudioSpeed() {
        setAudioSpeed();
    }

    /**
     * 从设置读取音频播放速度
     */
    private void setAudioSpeed() {
        // The preference holds text such as "1.5X"; removing "X" yields 1.5f, and the default "1X"
        // yields 1.0f. The speed is set only when it differs from the current one.
        PlaybackParameters exoSpeed = exoPlayer.getPlaybackParameters();
        float nowSpeed = exoSpeed.speed;
        String speedText = appContext.get().getSharedPreferences("BIBLE", Context.MODE_PRIVATE).getString(
                "audio_speed_key", "1X");
        float newSpeed = Float.parseFloat(speedText.replaceAll("X", ""));
        if (nowSpeed != newSpeed) {
            exoPlayer.setPlaybackSpeed(newSpeed);
        }
    }

    /**
     * postValue hands the map to the main thread, where quick successive posts can collapse so
     * observers see only the latest.
     */
    private void postToObserver(Map<String, Object> messageMap) {
        if (audioLiveData.hasActiveObservers()) {
            audioLiveData.postValue(messageMap);
        }
    }

    /**
     * Integer values become int extras and other values become strings, while the LiveData map
     * keeps the raw value and includes the key even when the value is null. Without a live
     * context, neither the broadcast nor the map is sent.
     */
    void broadcastEvent(String status, String param, Object value) {
        if (appContext == null || appContext.get() == null) {
            return;
        }
        Intent intent = new Intent().setPackage(appContext.get().getPackageName());
        intent.setAction(intentAction);
        intent.putExtra("status", status);
        if (param != null && value != null) {
            if (value instanceof Integer) {
                intent.putExtra(param, (int) value);
            } else {
                //bibleCode key = e.g.NIV
                intent.putExtra(param, value.toString());
            }
        }
        appContext.get().sendBroadcast(intent);
        Map<String, Object> messageMap = new HashMap<>();
        messageMap.put("action", status);
        if (param != null) {
            messageMap.put(param, value);
        }
        postToObserver(messageMap);
    }

}
