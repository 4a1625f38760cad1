/*
 * Receives the app's own broadcasts for audio playback, downloads, notes and billing, and turns
 * them into changes in the main activity's UI. One shared instance is created through getInstance
 * and registered and unregistered against a context, with a flag that keeps it from being
 * registered twice. Note and billing broadcasts are handled by action name. Every other broadcast
 * is routed by its "status" extra to the on... handler of that name, and each of those handlers
 * takes (Context, Intent). Most audio handlers look up the playing Bible code, find the AudioView
 * tagged "audio_view_" plus that code, and update its buttons, seek bar or text on the UI thread.
 */
package com.jalbeza.bible;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.jalbeza.audio.AudioButton;
import com.jalbeza.audio.AudioLink;
import com.jalbeza.audio.AudioPlayer;
import com.jalbeza.audio.AudioView;
import com.jalbeza.audio.DownloadButton;
import com.jalbeza.util.TaskRunner;
import com.jalbeza.util.Util;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Broadcast manager could manage all receiver
 *
 */
public class BroadcastManager extends BroadcastReceiver {
    /**
     * Activity whose views, resources, preferences and fragment manager the handlers use;
     * getInstance replaces it on every call, so handlers act on the activity passed in most
     * recently.
     */
    private MainNewActivity mainActivity;
    /**
     * Receives the note results and the audio position updates that drive verse tracking;
     * getInstance replaces it on every call.
     */
    private VerseManager verseManager;
    private static BroadcastManager instance;
    /**
     * Tracks whether this receiver is registered, so a repeated register or unregister call does
     * nothing.
     */
    private final AtomicBoolean isRegistered = new AtomicBoolean(false);

    private BroadcastManager(MainNewActivity mainActivity, VerseManager verseManager) {
        this.mainActivity = mainActivity;
        this.verseManager = verseManager;
    }

    /**
     * Singleton pattern model
     * @return BroadcastManager instance
     */
    public static synchronized BroadcastManager getInstance(MainNewActivity mainActivity, VerseManager verseManager) {
        // The instance is created only once, but the activity and verse manager are rebound on
        // every call, so a recreated activity does not leave the receiver holding the old one.
        if (instance == null) {
            instance = new BroadcastManager(mainActivity, verseManager);
        }
        instance.mainActivity = mainActivity;
        instance.verseManager = verseManager;
        return instance;
    }

    /**
     * Register broadcast receiver
     * @param context Main activity context
     */
     @SuppressLint("UnspecifiedRegisterReceiverFlag")
     public void registerReceiver(Context context) {
        // Registering twice would deliver each broadcast twice, so registration is skipped while
        // the flag is set.
        if (!isRegistered.get()) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.jalbeza.audio");
            intentFilter.addAction("note");
            intentFilter.addAction("com.jalbeza.billing");
            // On API 33 and later the platform call takes the not-exported flag directly; older
            // versions go through ContextCompat with the same flag, so other apps cannot send to
            // this receiver.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
                // 33
                context.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                ContextCompat.registerReceiver(context, this, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
            }
            isRegistered.set(true);
        }
    }

    /**
     * Unregister broadcast receiver
     * @param context Main activity context
     */
    public void unRegisterReceiver(Context context) {
        // Any failure to unregister is logged rather than thrown, and the flag is cleared either
        // way so a later register call works again.
        if (isRegistered.get()) {
            try {
                context.unregisterReceiver(instance);
            } catch (Exception ex) {
                Log.e(getClass().getName(), "unregister broadcast manager receiver", ex);
            }
            isRegistered.set(false);
        }
    }

    /**
     * Dealing with the different actions
     * @param context Main activity context
     * @param intent Intent information from receiver
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Note and billing actions are handled by action name and return early. Every other
        // action, including com.jalbeza.audio, goes through status-based dispatch.
        if ("note".equalsIgnoreCase(action)) {
            // An "update_item" extra marks an edit of an existing note; without it the intent is
            // treated as a newly saved note.
            if (intent.hasExtra("update_item")) {
                verseManager.afterUpdateNote(intent);
            } else {
                verseManager.afterSaveNote(intent);
            }
            return;
        }

        if ("com.jalbeza.billing".equalsIgnoreCase(action)) {
            onBilling(context, intent);
            return;
        }

        // The status string is passed as the method name, with a (Context, Intent) signature and
        // the context and intent as arguments. For example, status "onAudioPause" reaches
        // onAudioPause below.
        String status = intent.getStringExtra("status");
        Class<?> cSignature[] = new Class[] {Context.class, Intent.class};
        try {
            // If the reflective call fails for any reason, the failure is logged and shown as a
            // short toast naming the status, so a bad status does not crash the receiver.
            Util.invokeDeclaredMethod(this, status, cSignature, new Object[]{context, intent});
        } catch (Exception ex) {
            Log.e("jalbeza", status + ":" + ex.getMessage(), ex);
            String msg = context.getResources().getString(R.string.error) + ":" + status + " " + ex.getClass().getName() + ":" + ex.getMessage();
            Toast.makeText(mainActivity, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Remove the ad fragment after a billing broadcast
     */
    void onBilling(Context context, Intent intent) {
        // Looks up the ad fragment by its tag and removes it only if it is attached; without the
        // null check, a billing broadcast with no ad showing would fail.
        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("adFragmentTag");
        if (fragment != null) {
            FragmentTransaction fragmentTran = fragmentManager.beginTransaction();
            fragmentTran.remove(fragment);
            fragmentTran.commit();
        }
    }

    /**
     * Display error message
     * @param context Main activity context
     * @param intent Intent data
     */
    void onError(Context context, Intent intent) {
        String errorMessage = intent.getStringExtra("errorMessage");
        // A missing message shows nothing; the toast is posted to the UI thread.
        if (errorMessage != null) {
            mainActivity.runOnUiThread(() -> Toast.makeText(mainActivity, errorMessage, Toast.LENGTH_LONG).show());
        }
    }

    /**
     * Go to another verse
     * @param context Main activity context
     * @param intent Intent information
     */
    void onScrollToVerse(Context context, Intent intent) {
        int verseId = intent.getIntExtra("verseId", 0);
        // A missing verseId defaults to 0, so only positive ids trigger a scroll.
        if (verseId > 0) {
            String bibleCode = intent.getStringExtra("bibleCode");
            VerseManager.scrollToVerse(context, bibleCode, verseId);
        }
    }

    /**
     * Select a chapter
     * @param context Main activity context
     * @param intent Intent information
     */
    void onSelectChapter(Context context, Intent intent) {
        // A missing bookId defaults to 0 while chapterId defaults to 1, so an intent without ids
        // reaches the fallback through bookId.
        int bookId = intent.getIntExtra("bookId", 0);
        int chapterId = intent.getIntExtra("chapterId", 1);
        // If either id is zero, the chapter VerseManager last recorded is used when both its
        // values are set; otherwise the view falls back to book 1, chapter 1.
        if (!(bookId != 0 && chapterId != 0)) {
            if (VerseManager.bookId != 0 && VerseManager.chapterId != 0) {
                bookId = VerseManager.bookId;
                chapterId = VerseManager.chapterId;
            } else {
                bookId = 1;
                chapterId = 1;
            }
        }

        // Closes the navigation drawer before loading the chapter, since the selection usually
        // comes from the drawer.
        DrawerLayout mDrawerLayout = mainActivity.findViewById(R.id.drawer);
        mDrawerLayout.closeDrawer(GravityCompat.START);
        VerseManager.selectChapter(context, bookId, chapterId);
    }

    /**
     * Update the download button from the download status
     * @param context Main activity context
     * @param intent Intent data from receiver
     */
    public void onDownloadStatus(Context context, Intent intent) {
        // The "param" extra is an Object array: index 0 holds the event type and index 1 holds the
        // percent or the Throwable, depending on the type.
        Object[] param = (Object[]) intent.getSerializableExtra("param");
        int type = 0;
        // When param is missing, empty or has no Integer first element, type stays 0.
        if (param != null && param.length >= 1 && param[0] instanceof Integer) {
            type = (Integer) param[0];
        }
        int bookId = intent.getIntExtra("bookId",0);
        int chapterId = intent.getIntExtra("chapterId",0);
        String bibleCode = intent.getStringExtra("bibleCode");

        ViewGroup audioLayout = mainActivity.findViewById(R.id.audioLayout);
        // Only the audio view for this broadcast's Bible code is updated; if it is not on screen
        // the event is ignored.
        AudioView audioView = audioLayout.findViewWithTag("audio_view_" + bibleCode);
        if (audioView == null) {
            return;
        }

        DownloadButton downloadBtn = audioView.findViewById(R.id.audioDownload);
        if (downloadBtn == null) return;
        switch (type) {
            case TaskRunner.DOWNLOAD_START: // download
                // Throughout this switch, events for the chapter shown in the audio view update
                // the button's detailed state, while events for other chapters, such as items of a
                // batch download, only toggle the spinner.
                if (bookId == audioView.bookId && chapterId == audioView.chapterId) {
                    downloadBtn.startDownload();
                }
                downloadBtn.startSpin();
                break;
            case TaskRunner.DOWNLOAD_PROGRESS: // percent
                if (bookId == audioView.bookId && chapterId == audioView.chapterId) {
                    // Example: a progress event with param {DOWNLOAD_PROGRESS, 40} for the
                    // displayed chapter sets the button to 40.
                    int percent = (Integer) param[1];
                    downloadBtn.setDownloadProgress(percent);
                } else {
                    downloadBtn.startSpin();
                }
                break;
            case TaskRunner.DOWNLOAD_ERROR: // error
                Throwable throwable = (Throwable) param[1];
                String errorMsg = mainActivity.getResources().getString(R.string.download_error) + ":" + throwable.getMessage();
                Toast.makeText(mainActivity, errorMsg , Toast.LENGTH_SHORT).show();
                if (bookId == audioView.bookId && chapterId == audioView.chapterId) {
                    downloadBtn.reset();
                } else {
                    downloadBtn.stopSpin();
                }
                break;
            // The success toast shows for every chapter, not just the displayed one, and names it
            // by book name and chapter number.
            case TaskRunner.DOWNLOAD_SUCCESS: //completed;
                if (bookId == audioView.bookId && chapterId == audioView.chapterId) {
                    downloadBtn.setDownloadSuccess();
                }
                String bookName = AudioLink.getBookNameByBookId(bibleCode, bookId);
                String msg = bookName + " " + chapterId  + " " + mainActivity.getResources().getString(R.string.download_success);
                Toast.makeText(mainActivity, msg, Toast.LENGTH_SHORT).show();
                break;
            case TaskRunner.DOWNLOAD_FILE_EXIST: //exists
                downloadBtn.stopSpin();
                Toast.makeText(mainActivity, R.string.file_has_downloaded, Toast.LENGTH_SHORT).show();
                break;
            case TaskRunner.DOWNLOAD_FINISH: //all over
                downloadBtn.stopSpin();
                // The batch-complete toast appears only once TaskRunner's download index has
                // dropped to zero or below.
                if (TaskRunner.getInstance().downloadIndex.get() <= 0) {
                    Toast.makeText(mainActivity, R.string.batch_download_toast, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
        }
    }

    /**
     * After audio completed
     * @param context MainActivity context
     * @param intent Intent data from audio service
     */
    public void onAudioCompletion(Context context, Intent intent) {
        // Shows the play button without a spinner before deciding on ads and the next chapter.
        audioButtonShow(true, false);

        // show an interstitial ad unless paid version or ads erased by server
        SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        boolean billing = sharedPreferences.getBoolean("billing", false);
        boolean serverEraseAds = sharedPreferences.getBoolean("server_erase_ads", false);
        // The interstitial is requested only when neither the "billing" flag nor the
        // "server_erase_ads" flag is set in the "BIBLE" preferences.
        if (!billing && !serverEraseAds) {
            // The ads module is reached by class name through reflection, and its showInterstitial
            // call gets the activity, false and the interstitial unit id; a null result is
            // reported with a toast.
            Object adFragment = Util.invokeStaticMethod("showInterstitial",
                    "com.jalbeza.adsmodule.AdFragment",
                    new Class[] {Activity.class, Boolean.class, String.class},
                    new Object[] {mainActivity, false, Util.getBuildConfigValue("INTERSTITIAL_AD_UNIT_ID")});
            if (adFragment == null) {
                mainActivity.runOnUiThread(() -> Toast.makeText(mainActivity, "Open Interstitial Ad Error", Toast.LENGTH_SHORT).show());
            }
        }

        boolean repeatAudio = sharedPreferences.getBoolean("audio_repeat", false);
        // Auto-advance happens only while the verse web view exists and repeat is off; the chapter
        // to open comes from the completion intent's bookId and chapterId, and both must be
        // positive.
        if (mainActivity.findViewById(R.id.verse_web_view) != null && !repeatAudio) {
            // auto go to next chapter
            int bookId = intent.getIntExtra("bookId", 0);
            int chapterId = intent.getIntExtra("chapterId", 0);
            if(bookId > 0 && chapterId > 0) {
                VerseManager.selectChapter(context,  bookId, chapterId);
            }
        }
    }

    /**
     * After playing audio start , need to init global flag
     * @param context Main activity context
     * @param intent Intent data from audio service
     */
    public void onAudioStart(Context context, Intent intent) {
        try {
            // Resets VerseManager's last-highlighted audio indices to -1 so verse tracking for the
            // new playback starts fresh.
            VerseManager.lastAudioIndex = -1;
            VerseManager.lastAudioSecondIndex = -1;
            // Shows the pause button with a spinner while playback is being prepared.
            audioButtonShow(false, true);
        } catch (Throwable throwable) {
            Log.e("jalbeza", "onAudioStart error:" + throwable.getMessage(), throwable);
        }
    }

    /**
     * Display play button on the audio view once audio pauses
     */
    public void onAudioPause(Context context, Intent intent) {
        audioButtonShow(true, false);
    }

    /**
     * Display pause button on the audio view once audio starts playing
     */
    public void onAudioStartPlay(Context context, Intent intent) {
        // Shows the pause button and stops the spinner once sound actually starts.
        audioButtonShow(false, false);
    }

    /**
     * Display download media progress in audio view
     */
    public void onBufferProgress(Context context, Intent intent) {
        // buffer progress
        AudioPlayer audioPlayer = AudioPlayer.getInstance(context);
        // The chapter and Bible code come from the player's stored parameters, not the intent, and
        // are matched against the audio view so buffering of another chapter is not shown.
        int bookId = (Integer) audioPlayer.getParam("bookId");
        int chapterId = (Integer) audioPlayer.getParam("chapterId");
        String bibleCode = (String) audioPlayer.getParam("bibleCode");
        int percent = intent.getIntExtra("percent", 0);
        ViewGroup audioLayout = mainActivity.findViewById(R.id.audioLayout);

        AudioView audioView = audioLayout.findViewWithTag("audio_view_" + bibleCode);
        if (audioView == null || bookId != audioView.bookId || chapterId != audioView.chapterId) {
            return;
        }

        SeekBar seekBar = audioView.findViewById(R.id.music_progress);
        // The percent extra is written directly as the seek bar's secondary progress; a missing
        // value gives 0.
        seekBar.setSecondaryProgress(percent);
    }

    /**
     * Shared by the audio handlers: the first flag picks the play icon (true) or the pause icon
     * (false), and the second flag starts or stops the spinner. Calls are start (false, true),
     * play begun (false, false), and pause and completion (true, false).
     */
    void audioButtonShow(boolean isPlayNotPause, boolean spinOrNot) {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AudioPlayer audioPlayer = AudioPlayer.getInstance(mainActivity);
                    // The audio view is found through the player's current Bible code; any failure
                    // inside the posted task is logged instead of thrown.
                    String bibleCode = (String) audioPlayer.getParam("bibleCode");
                    ViewGroup audioLayout = mainActivity.findViewById(R.id.audioLayout);
                    AudioView audioView = audioLayout.findViewWithTag("audio_view_" + bibleCode);
                    if (audioView != null) {
                        AudioButton playButton = audioView.findViewById(R.id.audioPlay);
                        if (isPlayNotPause) {
                            playButton.showPlay();
                        } else {
                            playButton.showPause();
                        }
                        if(spinOrNot) {
                            playButton.startSpin();
                        } else {
                            playButton.stopSpin();
                        }
                    }
                } catch (Throwable throwable) {
                    Log.e("jalbeza", "audioButtonShow:" + throwable.getMessage(), throwable);
                }
            }
        });
    }

    public void onAudioError(Context context, Intent intent) {
        String msg = intent.getStringExtra("errorMessage");
        mainActivity.runOnUiThread(() -> {
            // Resets the button to play without a spinner and, when a message is present, shows it
            // as a long toast.
            audioButtonShow(true, false);
            if (msg != null) Toast.makeText(mainActivity, msg, Toast.LENGTH_LONG).show();
        });
    }

    void onDestroyApp(Context context, Intent intent) {
        mainActivity.finish();
    }

    void onSpeakStop(Context context, Intent intent) {
        // Text-to-speech stops use the same button update as audio stops.
        onAudioStop(context, intent);
    }

    /**
     * Display correct stop button on the audio view. Need to know it is pause (not stop at all) or
     * completed(stop at all)
     * @param context Application context
     * @param intent Intent data from audio service
     */
    public void onAudioStop(Context context, Intent intent) {
        String bibleCode = intent.getStringExtra("bibleCode");
        // A true "pause" extra shows the pause icon; a false or missing extra shows the play icon.
        // The audio view is chosen by the intent's Bible code.
        boolean paused = intent.getBooleanExtra("pause", false);
        mainActivity.runOnUiThread(() -> {
            try {
                ViewGroup audioLayout = mainActivity.findViewById(R.id.audioLayout);
                AudioView audioView = audioLayout.findViewWithTag("audio_view_" + bibleCode);
                if (audioView != null) {
                    AudioButton playButton = audioView.findViewById(R.id.audioPlay);
                    if(paused) {
                        playButton.showPause();
                    } else {
                        playButton.showPlay();
                    }
                }
            } catch (Throwable throwable) {
                Log.e("jalbeza", "onAudioStop:" + throwable.getMessage(), throwable);
            }
        });
    }

    /**
     * Play audio file or tts, show audio progress on audio view in views page
     * , also allow to move to next verse if settings is allowed to scroll after tts or audio play
     * @param context Application context
     * @param intent Intent data from audio service
     */
    public void onAudioProgress(Context context, Intent intent) {
        long position = intent.getLongExtra("currentPosition", 0);
        long duration = intent.getLongExtra("duration", 0);
        SharedPreferences preferences = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        // The "verse_scroll" preference defaults to true; when it is false, progress broadcasts
        // update neither the seek bar nor verse tracking.
        boolean scrolled = preferences.getBoolean("verse_scroll", true );
        if (scrolled) {
            mainActivity.runOnUiThread(() -> {
                try {
                    opAudioProgress(position, duration);
                } catch (Exception ex) {
                    Log.e("jalbeza", "Audio progress:" + ex.getMessage(), ex);
                }
            });
        }
    }

    void opAudioProgress(long position, long duration) {
        AudioPlayer audioPlayer = AudioPlayer.getInstance(mainActivity);
        // Nothing changes unless the player reports playing, so a late progress broadcast after a
        // stop leaves the controls alone.
        if (audioPlayer.isPlaying()) {
            int bookId = (Integer) audioPlayer.getParam("bookId");
            int chapterId = (Integer) audioPlayer.getParam("chapterId");
            String bibleCode = (String) audioPlayer.getParam("bibleCode");

            ViewGroup audioLayout = mainActivity.findViewById(R.id.audioLayout);
            AudioView audioView = audioLayout.findViewWithTag("audio_view_" + bibleCode);
            if (audioView != null) {
                AudioButton playButton = audioView.findViewById(R.id.audioPlay);
                playButton.showPause();

                SeekBar seekBar = audioView.findViewById(R.id.music_progress);
                TextView durationTextView = audioView.findViewById(R.id.music_duration);
                // The seek bar and time text follow playback only when the audio view shows the
                // chapter being played; otherwise the bar is reset to 0 and the text cleared.
                if (bookId == audioView.bookId && chapterId == audioView.chapterId) {
                    // Skipped while the user is pressing the seek bar, so the drag is not
                    // overwritten, and when the max or duration is zero, which would otherwise
                    // divide by zero.
                    if (!seekBar.isPressed() && seekBar.getMax() > 0 && duration > 0) {
                        // The multiplication is done in long before dividing. Example: max 100,
                        // position 92500 ms, duration 185000 ms gives progress 50.
                        int progressValue = (int) (seekBar.getMax() * position / duration);
                        seekBar.setProgress(progressValue);
                        // Minutes are taken modulo 60 and nothing is zero-padded. Example:
                        // position 67000 and duration 185000 display "1:7/3:5"; a duration of
                        // 3725000 ms shows 2 minutes.
                        long durationMins = (duration / 1000 / 60) % 60;
                        long durationSecs = (duration / 1000) % 60;

                        long positionMins = (position / 1000 / 60) % 60;
                        long positionSecs = (position / 1000) % 60;
                        durationTextView.setText(positionMins + ":" + positionSecs + "/" + durationMins +":" + durationSecs);
                    }
                } else {
                    if (!seekBar.isPressed() && seekBar.getMax() > 0) {
                        seekBar.setProgress(0);
                    }
                    durationTextView.setText("");
                }

                // Passes the position to the verse manager so the verse being read can be found,
                // but only for the displayed chapter and a known Bible code.
                if (bookId == audioView.bookId && chapterId == audioView.chapterId && bibleCode != null) {
                    // When play audio, determine current verse
                    verseManager.processAudioProgress(position, bibleCode);
                }
            }
        }
    }

    /**
     * Start the ad free purchase
     * @param context Application context
     * @param intent Intent information
     */
    void onClickPaidVersion(Context context, Intent intent) {
        // Hands the purchase flow to the activity.
        this.mainActivity.clickAdFree();
    }
}
