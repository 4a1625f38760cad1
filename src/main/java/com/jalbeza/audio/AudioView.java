/*
 * A horizontal control bar for one chapter's audio that starts playback and downloads by sending
 * intents to AudioPlayService rather than by driving the player itself. Its layout is inflated
 * either when the view is inflated or through buildView, and initAudioView then wires the play,
 * stop, download and label clicks and the progress seek bar. Click handling reads the AudioPlayer
 * singleton's status and parameter map to pause, resume the loaded chapter or start another one.
 * Callers fill the public chapter fields before any click is handled. Downloaded files under
 * AudioLink.getLocalFilePath can be deleted one at a time or in bulk, or shared by email through a
 * FileProvider URI. updateUI syncs the download and play buttons with the file on disk and the
 * player state.
 */
package com.jalbeza.audio;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;
import com.jalbeza.bible.R;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.util.JalbezaUtil;
import com.jalbeza.util.TaskRunner;
import com.jalbeza.util.Util;

import java.io.File;
import java.io.FileFilter;

/**
 * 章节音频控制条：播放、停止、下载、删除和分享音频
 */
public class AudioView extends LinearLayout implements View.OnClickListener {

    /**
     * Set as the action of the service intent in startPlayAudio and of the stop broadcast sent
     * while the player is preparing.
     */
    public String action;
    public String bibleCode;
    public int bookId;
    public int chapterId;
    public String fileName;
    public String filePath;
    public String downloadUrl;
    /**
     * Both runnables are posted rather than run directly, so they execute after the attach or
     * detach callback has returned.
     */
    private Runnable attachRunnable;
    private Runnable detachRunnable;
    private DownloadButton downloadButton;
    private AudioButton playButton;
    private AudioButton stopButton;
    /**
     * Passed to the service as startPlayTime and endPlayTime; AudioPlayer seeks with them, so they
     * are in milliseconds.
     */
    public int verseStartPlayTime;
    public int verseEndPlayTime;
    /**
     * Prevents a second inflation when both onFinishInflate and buildView run.
     */
    private boolean viewsInitialized = false;

    public AudioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOrientation(HORIZONTAL);
        this.setGravity(Gravity.CENTER);
    }

    public void setAttachRunnable(Runnable runnable) {
        this.attachRunnable = runnable;
    }

    public void setDetachRunnable(Runnable runnable) {
        this.detachRunnable = runnable;
    }


    @Override
    protected void onAttachedToWindow() {
        //onFinishInflate only run once, onAttachedToWindow will run after every "onCreateView" and "onDestroyView".
        super.onAttachedToWindow();
        if (attachRunnable != null) {
            this.post(attachRunnable);
        }
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (detachRunnable != null) {
            this.post(detachRunnable);
        }
    }

    @Override
    protected void onFinishInflate() {

        super.onFinishInflate();
        if (viewsInitialized) {
            return;
        }
        // If the view already contains an audioDownload child, it neither inflates nor wires the
        // buttons, and viewsInitialized stays false, so buildView can still run later.
        if (findViewById(R.id.audioDownload) != null) {
            return;
        }
        //audioType != BibleConfig.AUDIO_TYPE_TTS
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.audio_player, this, true);
        initAudioView(getContext());
        viewsInitialized = true;
    }

    /**
     * The TTS branch wires no buttons because initSpeakView does nothing, so downloadButton stays
     * null and updateUI has no effect.
     */
    public void buildView(int audioType) {
        if (viewsInitialized) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        if (audioType == BibleConfig.AUDIO_TYPE_TTS) {
            inflater.inflate(R.layout.audio_tts_player, this, true);
            initSpeakView();
        } else {//default show download button
            inflater.inflate(R.layout.audio_player, this, true);
            initAudioView(getContext());
        }
        viewsInitialized = true;

    }

    /**
     * Requires a layout with the audioPlay, audioStop, audioDownload, music_label and
     * music_progress ids. Tapping the label opens the same delete and share menu that the download
     * button shows.
     */
    void initAudioView(Context context) {
        playButton = findViewById(R.id.audioPlay);
        playButton.setOnClickListener(this);
        stopButton = findViewById(R.id.audioStop);
        stopButton.setOnClickListener(this);
        downloadButton = findViewById(R.id.audioDownload);
        downloadButton.setOnClickListener(this);
        TextView musicLabelView = findViewById(R.id.music_label);

        musicLabelView.setOnClickListener(v -> showAudioFileMenu(context,musicLabelView));
        SeekBar progressSeekBar = findViewById(R.id.music_progress);
        SeekBar.OnSeekBarChangeListener progressListener = new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                AudioPlayer audioPlayer = AudioPlayer.getInstance(getContext());
                String playCode = (String) audioPlayer.getParam("bibleCode");
                // Seeks only when the player holds this view's bible code and is playing or
                // paused; for example, progress 30 of max 100 seeks to 0.3 of the duration.
                if (playCode != null && AudioView.this.bibleCode.equalsIgnoreCase(playCode) &&
                        (audioPlayer.playerStatus == AudioPlayer.STATUS_PLAYING || audioPlayer.playerStatus == AudioPlayer.STATUS_PAUSED)) {
                    if (seekBar.getMax() > 0) {
                        audioPlayer.seekTo(seekBar.getProgress() * 1d / seekBar.getMax());
                    }
                }
            }

        };
        progressSeekBar.setOnSeekBarChangeListener(progressListener);
    }

    void initSpeakView() {
        //do nothing
    }
    /**
     * The menu appears only when this chapter's file exists locally. Positions 0 to 2 are delete
     * choices (all, earlier chapters, current chapter, matching deleteAudio's messages), and any
     * later item shares the file.
     */
    void showAudioFileMenu(Context context, View anchorView) {
        String path = AudioLink.getLocalFilePath(context) + File.separator + this.fileName;
        File currentFile = new File(path);
        if (!currentFile.exists()) {
            return;
        }
        final ListPopupWindow listPopupWindow = new ListPopupWindow(context);
        String[] deleteItems = context.getResources().getStringArray(R.array.delete_audio_array);
        ArrayAdapter<String> listAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, deleteItems);
        listPopupWindow.setAdapter(listAdapter);
        listPopupWindow.setHeight(LayoutParams.WRAP_CONTENT);
        listPopupWindow.setWidth(Util.dip2px(context, 150));
        listPopupWindow.setAnchorView(anchorView);
        listPopupWindow.setModal(true);
        listPopupWindow.setOnItemClickListener((parent, view, position, id) -> {
            listPopupWindow.dismiss();
            if (position < 3) {
                deleteAudio(context, position);
            } else {
                shareAudio(context);
            }
        });
        listPopupWindow.show();
    }

    /**
     * Asks for confirmation with a message chosen by the menu position before deleting anything.
     */
    void deleteAudio(Context context, final int pos) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(true);
        builder.setTitle(R.string.delete_audio_file);
        String message;
        if (pos == 0) {
            message = getResources().getString(R.string.delete_all_audio);
        } else if (pos == 1) {
            message = getResources().getString(R.string.delete_before_audio);
        } else {
            message = getResources().getString(R.string.delete_current_audio);
        }
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> deleteAudioConfirm(context, pos));
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * Deletes files only after the dialog is confirmed. Position 2 removes this chapter's file,
     * position 0 removes every file matching the name pattern, and position 1 removes files from
     * earlier chapters.
     */
    void deleteAudioConfirm(Context context, final int pos) {
        String path = AudioLink.getLocalFilePath(context);
        File dir = new File(path);
        DownloadButton downloadBtn = findViewById(R.id.audioDownload);
        //删除当前章节音频文件
        if (pos == 2) {
            File deleteFile = new File(path + File.separator + this.fileName);
            deleteFile.delete();
            downloadBtn.reset();
            return;
        }
        //删除全部或前面的音频文件
        File[] files = dir.listFiles(new FileFilter() {
            public boolean accept(File file) {
                //bible_123_20_NIV.mp3
                if (file.getName().matches("bible_\\d+_\\d+_.*.mp3")) {
                    if (pos == 0) {
                        return true;
                    } else if (pos == 1) {
                        // "bible_5_2_NIV.mp3" loses its extension and splits into bible, 5 and 2,
                        // giving bookId 5 and chapterId 2.
                        final String audioName = file.getName().substring(0, file.getName().lastIndexOf("."));
                        final String[] split = audioName.split("_");
                        final int bookId = Integer.parseInt(split[1]);
                        final int chapterId = Integer.parseInt(split[2]);
                        // Example with the current book 5 chapter 3: bible_4_10 and bible_5_2 are
                        // deleted, while bible_5_3 and bible_6_1 are kept.
                        if (bookId >= AudioView.this.bookId) {
                            if (bookId == AudioView.this.bookId && chapterId < AudioView.this.chapterId) {
                                return true;
                            }
                        } else {
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        for (File f : files) {
            f.delete();
        }
        // The button is reset for deleting all but not for deleting earlier chapters, because
        // position 1 never deletes this chapter's file.
        if (pos == 0) {
            downloadBtn.reset();
        }
    }

    /**
     * Shows a snackbar when the file is missing; otherwise it sends an email whose subject names
     * the book and chapter, attaching the file through the package name plus ".provider"
     * authority.
     */
    void shareAudio(Context context) {
        String path = AudioLink.getLocalFilePath(context);
        File file = new File(path, this.fileName);
        if (!file.exists()) {
            Snackbar.make(this, R.string.audio_not_exist, Snackbar.LENGTH_LONG).show();
            return;
        }
        String bookName = AudioLink.getBookNameByBookId(this.bibleCode, this.bookId);
        String subject = String.format(context.getResources().getString(R.string.share_audio), bookName, this.chapterId);
        String content = context.getResources().getString(R.string.like_audio_install) + ":\nhttps://play.google.com/store/apps/details?id=" + context.getPackageName();
        //sendEmailWithAttachments
        Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
        Util.sendEmailWithAttachments(context, null, subject, content, uri);
    }

    /**
     * Without a downloadUrl, the play button is reset and a toast says the chapter has no audio.
     */
    public void startPlayAudio(final int menuRepeatMode) {
        if (this.downloadUrl == null) {
            AudioButton playBtn = findViewById(R.id.audioPlay);
            playBtn.showPlay();
            Toast.makeText(getContext(), R.string.no_audio_chapter, Toast.LENGTH_LONG).show();
            return;
        }
        final AudioPlayer audioPlayer = AudioPlayer.getInstance(getContext());
        Intent serviceIntent = new Intent(getContext().getApplicationContext(), AudioPlayService.class);
        serviceIntent.setAction(action);
        serviceIntent.putExtra("bookId", this.bookId);
        serviceIntent.putExtra("chapterId", this.chapterId);
        serviceIntent.putExtra("bibleCode", this.bibleCode);
        // fileName and downloadUrl are sent only when the player is idle, has no URL or holds a
        // different URL or file name; otherwise the service receives just the chapter ids, repeat
        // mode and start time.
        if (audioPlayer.audioUrl == null || audioPlayer.playerStatus == AudioPlayer.STATUS_IDLE ||
                !(audioPlayer.audioUrl.equalsIgnoreCase(this.downloadUrl) || audioPlayer.audioUrl.endsWith(this.fileName))) {
            serviceIntent.putExtra("fileName", this.fileName);
            serviceIntent.putExtra("downloadUrl", this.downloadUrl);
        }
        serviceIntent.putExtra("repeatMode", menuRepeatMode);
        serviceIntent.putExtra("startPlayTime", this.verseStartPlayTime);
        // The end time is only needed for verse repeat, where AudioPlayer loops back once the
        // position passes it.
        if (menuRepeatMode == AudioPlayer.REPEAT_MODE_VERSE) {
            serviceIntent.putExtra("endPlayTime", this.verseEndPlayTime);
        }
        getContext().startService(serviceIntent);
    }

    @Override
    public void onClick(View v) {
        AudioPlayer audioPlayer = AudioPlayer.getInstance(getContext());
        // Stop resets the play button before asking the player to stop.
        if (v.getId() == R.id.audioStop) {
            AudioButton playBtn = findViewById(R.id.audioPlay);
            playBtn.showPlay();
            audioPlayer.stop();
        } else if (v.getId() == R.id.audioPlay) {
            AudioButton playBtn = (AudioButton) v;
            Context context = getContext();
            // Playing: pause, and update the notification's play button with true.
            if (audioPlayer.playerStatus == AudioPlayer.STATUS_PLAYING) {
                audioPlayer.pause();
                MediaNotificationManager.getInstance(false).updatePlayButton(context, true);
            } else if (audioPlayer.playerStatus == AudioPlayer.STATUS_PREPARE) {
                //click after play button and before audio was played
                Intent intent = new Intent().setPackage(context.getPackageName());
                intent.setAction(action);
                intent.putExtra("status", "onAudioStop");
                intent.putExtra("bibleCode", bibleCode);
                context.sendBroadcast(intent);
            } else if (audioPlayer.playerStatus == AudioPlayer.STATUS_PAUSED) {
                // These casts depend on the constructor having seeded bookId and chapterId with
                // Integer values.
                int playingBookId = (int) audioPlayer.getParam("bookId");
                int playingChapterId = (int) audioPlayer.getParam("chapterId");
                String playingBibleCode = (String) audioPlayer.getParam("bibleCode");
                getContext().getSharedPreferences("BIBLE", Context.MODE_PRIVATE).edit().remove("verse_repeat").apply();

                // The same chapter resumes in default mode; setting startPlayTime to 0 makes play
                // skip the seek, so playback continues from the paused position.
                if (playingBookId == this.bookId && playingChapterId == this.chapterId
                        && this.bibleCode.equalsIgnoreCase(playingBibleCode)) {

                    //AudioMenu default mode
                    audioPlayer.repeatMode = AudioPlayer.REPEAT_MODE_DEFAULT;
                    audioPlayer.startPlayTime = 0;
                    audioPlayer.play();
                    playBtn.showPause();
                    playBtn.startSpin();
                } else {
                    // A different chapter is started on the UI thread, after this click, so its
                    // button and toast can show. Any error is swallowed.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                startPlayAudio(AudioPlayer.REPEAT_MODE_DEFAULT);
                            } catch (Throwable t) {
                            }
                        }
                    });
                }
                MediaNotificationManager.getInstance(false).updatePlayButton(getContext(), false);
            } else if (audioPlayer.playerStatus == AudioPlayer.STATUS_IDLE) {
                playBtn.showPause();
                getContext().getSharedPreferences("BIBLE", Context.MODE_PRIVATE).edit().remove("verse_repeat").apply();
                startPlayAudio(AudioPlayer.REPEAT_MODE_DEFAULT);
                Activity activity = Util.getActivityFromView(v);
                Util.requestPermission(activity, Manifest.permission.POST_NOTIFICATIONS, 200, Build.VERSION_CODES.TIRAMISU);
            }
        } else if (v.getId() == R.id.audioDownload) {
            DownloadButton downloadBtn = (DownloadButton) v;
            TaskRunner task = TaskRunner.getInstance();
            // A tap during a download cancels it, unless a cancel is already in progress, and the
            // button then shows success only if a valid mp3 file is left.
            if (task.isDownloading.get()) {
                if (task.isCancelling.get()) {
                    Toast.makeText(getContext(), R.string.cancelling_download_toast, Toast.LENGTH_SHORT).show();
                    return;
                }
                task.cancelTask();
                //file exist and mp3 will show Download Success
                File currentCheckAudioFile = new File(filePath, this.fileName);
                if (currentCheckAudioFile.exists() && JalbezaUtil.isMp3File(this.filePath, this.fileName)) {
                    downloadBtn.setDownloadSuccess();
                } else {
                    downloadBtn.reset();
                }
            } else {
                final File currentAudioFile = new File(this.filePath, this.fileName);
                // A missing or non-mp3 file starts a download through the service's "download"
                // action; a valid file opens the delete and share menu anchored on the button.
                if (!currentAudioFile.exists() || !JalbezaUtil.isMp3File(this.filePath, this.fileName)) {
                    Intent serviceIntent = new Intent(getContext().getApplicationContext(), AudioPlayService.class);
                    serviceIntent.setAction("download");
                    serviceIntent.putExtra("bookId", this.bookId);
                    serviceIntent.putExtra("chapterId", this.chapterId);
                    serviceIntent.putExtra("bibleCode", this.bibleCode);
                    serviceIntent.putExtra("fileName", this.fileName);
                    serviceIntent.putExtra("downloadUrl", this.downloadUrl);
                    getContext().startService(serviceIntent);
                } else {//downloaded audio file: show delete/share menu
                    showAudioFileMenu(getContext(), downloadBtn);
                }
            }
        }
    }

    /**
     * The download state here depends only on whether the file exists, not on the mp3 check. The
     * play button is switched to pause only when the player is playing this chapter's URL or file,
     * and is never switched back to play here.
     */
    public void updateUI() {
        if (this.downloadButton != null) {
            File audioFile = new File(this.filePath, this.fileName);
            if (audioFile.exists()) {
                downloadButton.setDownloadSuccess();
            } else {
                downloadButton.reset();
            }
            AudioPlayer audioPlayer = AudioPlayer.getInstance(getContext());
            // isPlaying only checks the status; audioUrl stays set while a track is loaded.
            if (audioPlayer.isPlaying() && //if the audio is play now
                    (audioPlayer.audioUrl.equalsIgnoreCase(this.downloadUrl) || //audio newly download
                            audioPlayer.audioUrl.endsWith(this.fileName))) //audio cache
            {
                playButton.showPause();
            }
        }
    }

}
