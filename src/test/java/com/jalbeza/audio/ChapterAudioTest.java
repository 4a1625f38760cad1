/*
 * Drives KJV chapter audio end to end from the main screen. Each test copies the stub audio into a
 * temporary server root, serves it, installs the KJV database, opens MainNewActivity and taps the
 * audio button. It then acts through the KJV panel, the page's jsInterface object, the
 * notification and the menus. Under Robolectric a startService call is only recorded, so each
 * action that starts AudioPlayService is followed by runStartedService. playUntil moves the looper
 * clock in quarter-second steps so that the player's position and broadcasts advance. Results are
 * read from the last scrollToRow script, the button texts, the AudioPlayer state and the audio
 * broadcasts.
 */
package com.jalbeza.audio;

import static com.jalbeza.TestSupport.waitForPage;
import static com.jalbeza.audio.AudioSupport.idleMain;
import static com.jalbeza.audio.AudioSupport.lastScript;
import static com.jalbeza.audio.AudioSupport.page;
import static com.jalbeza.audio.AudioSupport.play;
import static com.jalbeza.audio.AudioSupport.playUntil;
import static com.jalbeza.audio.AudioSupport.tapAudioSetting;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalbeza.TestSupport;
import com.jalbeza.bible.MainNewActivity;
import com.jalbeza.bible.R;
import com.jalbeza.bible.VerseManager;
import com.jalbeza.stubserver.BibleServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Playback from the main screen with KJV, the Bible with chapter audio: media3 plays the replacement
 * server's MP3 files under Robolectric (no sound device; the position follows the looper's clock),
 * and the page is followed through the row it is asked to scroll to.
 */
@RunWith(RobolectricTestRunner.class)
public class ChapterAudioTest {
    /**
     * The opening words of each chapter serve as markers that tell which chapter the page holds.
     */
    private static final String GENESIS_1 = "In the beginning God created the heaven and the earth.";
    private static final String GENESIS_2 = "Thus the heavens and the earth were finished";

    /**
     * Each test gets a fresh server root, so files that one test deletes or adds cannot leak into
     * the next.
     */
    @Rule
    public TemporaryFolder serverRoot = new TemporaryFolder();
    private final AudioSupport support = new AudioSupport();
    private BibleServer server;
    private ActivityController<MainNewActivity> controller;
    private MainNewActivity activity;

    /**
     * The replacement server's chapter audio, with Genesis 3 read by Genesis 2's file, so that a
     * chapter and the next two can be downloaded.
     */
    @Before
    public void serve() throws Exception {
        File kjv = new File(serverRoot.getRoot(), "bible/audio/kjv");
        for (File file : new File("stubs/server-data/bible/audio/kjv").listFiles()) {
            TestSupport.copy(file, new File(kjv, file.getName()));
        }
        TestSupport.copy(new File(kjv, "1_2.mp3"), new File(kjv, "1_3.mp3"));
        server = TestSupport.startServer(support.app, serverRoot.getRoot());
        // The KJV database and first_bible_code are in place before open builds the activity, so
        // the first page shown is in KJV.
        support.useKjv();
    }

    @After
    public void close() {
        // The support is closed before the server stops: the player is stopped and the queued
        // chapters are drained first.
        support.close(controller);
        server.stop();
    }

    private void open() {
        controller = Robolectric.buildActivity(MainNewActivity.class).setup();
        activity = controller.get();
        waitForPage(activity, GENESIS_1);
        // The audio button opens the panels, and panel() then finds the KJV panel by its
        // audio_view_kjv tag.
        activity.findViewById(R.id.fab_audio_view).performClick();
    }

    private AudioView panel() {
        // This may return null until the panel for the current chapter is built, which is why the
        // Genesis 3 wait checks for null.
        return activity.findViewById(R.id.audioLayout).findViewWithTag("audio_view_kjv");
    }

    private TextView button(int id) {
        return panel().findViewById(id);
    }

    /** A tap, with what it queues on the main thread run before the next one. */
    private void tap(int id) {
        button(id).performClick();
        idleMain();
    }

    private void chooseFromPopup(int item) {
        // Clicks the row at position item in the most recently opened list popup, so the meaning
        // of item depends on which popup that was.
        shadowOf(support.app).getLatestListPopupWindow().getListView().performItemClick(null, item, item);
    }

    private boolean highlighted(int row) {
        // True only while the last evaluated script is exactly this row's scrollToRow:
        // highlighted(1) matches "scrollToRow(1)", which is the second verse.
        return ("scrollToRow(" + row + ")").equals(lastScript(activity));
    }

    private AudioPlayer player() {
        return AudioPlayer.getInstance(support.app);
    }

    private boolean playingChapter(int chapter) {
        // isPlaying is checked first, so a paused or stopped player on the right chapter does not
        // count.
        return player().isPlaying() && (int) player().getParam("chapterId") == chapter;
    }

    private void startPlaying() {
        tap(R.id.audioPlay);
        // The tap only records a start request; running the service here delivers the play
        // command.
        support.runStartedService(AudioPlayService.class);
        playUntil("the first verse highlighted", () -> highlighted(0));
    }

    private void seekTo(int percent) {
        SeekBar bar = panel().findViewById(R.id.music_progress);
        bar.setProgress(percent);
        // Calling onStopTrackingTouch imitates the end of a drag, because setProgress from code
        // does not call it.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    private File saved(int chapter) {
        // Builds the file name the app uses for a saved chapter: book 1, the chapter number, then
        // the Bible code.
        return new File(AudioLink.getLocalFilePath(support.app), "bible_1_" + chapter + "_kjv.mp3");
    }

    @Test
    public void playHighlightsTheVersesAndPausesResumesSeeksAndStops() {
        open();
        startPlaying();
        playUntil("the second verse highlighted", () -> highlighted(1));
        SeekBar bar = panel().findViewById(R.id.music_progress);
        assertTrue(bar.getProgress() > 0);

        tap(R.id.audioPlay);
        playUntil("paused", player()::isPaused);
        assertEquals(activity.getString(R.string.audio_button_play), button(R.id.audioPlay).getText().toString());
        int pausedAt = bar.getProgress();
        // Two seconds of clock time while paused must leave the bar where it was.
        play(2000);
        assertEquals(pausedAt, bar.getProgress());

        tap(R.id.audioPlay);
        playUntil("playing on", () -> bar.getProgress() > pausedAt);
        // While playing, the notification's second action offers pause.
        assertEquals(activity.getString(R.string.audio_button_pause), notification().actions[1].title.toString());

        // 60% of its 32 s is in verse 4 (18.06 s to 24.24 s).
        seekTo(60);
        playUntil("the fourth verse highlighted", () -> highlighted(3));

        tap(R.id.audioStop);
        // STATUS_IDLE is the state the player reaches after a stop.
        playUntil("stopped", () -> player().playerStatus == AudioPlayer.STATUS_IDLE);
        assertEquals(activity.getString(R.string.audio_button_play), button(R.id.audioPlay).getText().toString());
    }

    @Test
    public void downloadsTheChapterWithTheNextTwoPlaysOfflineAndDeletes() throws Exception {
        open();
        tap(R.id.audioDownload);
        support.runStartedService(AudioPlayService.class);
        playUntil("the three chapters saved", () -> ShadowToast.showedToast(activity.getString(R.string.batch_download_toast)));
        for (int chapter = 1; chapter <= 3; chapter++) {
            File onServer = new File(serverRoot.getRoot(), "bible/audio/kjv/1_" + chapter + ".mp3");
            // Each saved file must match the server's bytes exactly, not just exist.
            assertArrayEquals(Files.readAllBytes(onServer.toPath()), Files.readAllBytes(saved(chapter).toPath()));
        }
        assertEquals(activity.getString(R.string.download_button_done), button(R.id.audioDownload).getText().toString());

        // With the server stopped and no active network, playback can only come from the saved
        // file.
        server.stop();
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        startPlaying();
        playUntil("the second verse played offline", () -> highlighted(1));
        tap(R.id.audioStop);

        // Moves to Genesis 2 so that the menu's earlier-chapters entry has Genesis 1 to delete.
        shadowOf(activity).clickMenuItem(R.id.navigation_next);
        waitForPage(activity, GENESIS_2);
        deleteFromMenu(1);
        assertFalse(saved(1).exists());
        assertTrue(saved(2).exists() && saved(3).exists());
        deleteFromMenu(2);
        assertFalse(saved(2).exists());
        // Once the shown chapter is deleted, the button offers the download again.
        assertEquals(activity.getString(R.string.download_button_get), button(R.id.audioDownload).getText().toString());

        // The sample KJV database has no text for Genesis 3; its audio bar is there all the same.
        shadowOf(activity).clickMenuItem(R.id.navigation_next);
        playUntil("Genesis 3's audio bar", () -> panel() != null && panel().chapterId == 3);
        deleteFromMenu(0);
        assertFalse(saved(3).exists());
    }

    @Test
    public void aLaterChapterMissingOnTheServerLeavesTheShownChapterSaved() {
        // With Genesis 3 missing, the chain ends with its error after Genesis 1 and 2 are saved,
        // and the shown chapter must still read as done.
        new File(serverRoot.getRoot(), "bible/audio/kjv/1_3.mp3").delete();
        open();
        tap(R.id.audioDownload);
        support.runStartedService(AudioPlayService.class);
        playUntil("Genesis 3's error", () -> String.valueOf(ShadowToast.getTextOfLatestToast())
                .startsWith(activity.getString(R.string.download_error)));
        assertEquals(activity.getString(R.string.download_button_done), button(R.id.audioDownload).getText().toString());
    }

    /** The menu of a saved chapter's label: 0 delete all, 1 earlier chapters, 2 this chapter. */
    private void deleteFromMenu(int item) {
        tap(R.id.music_label);
        chooseFromPopup(item);
        // Confirms the dialog that the menu item opens; idling then runs the deletion that the
        // confirmation queued.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleMain();
    }

    @Test
    public void repeatsAVerseThenTheChapter() {
        open();
        // Selects the second row as the page script would, then calls the page object's
        // repeat-play entry.
        page(activity).selectRow(1, null);
        page(activity).clickPlayRepeat("1");
        support.runStartedService(AudioPlayService.class);
        // Verse 2 runs from 3.81 s to 13.62 s: past its end the player goes back to its start.
        playUntil("verse 2 again", () -> {
            boolean pastTheEnd = false;
            // Broadcasts are scanned in order: once a position past 13,620 ms has been seen, any
            // later position before it means the player jumped back to the verse's start.
            for (Intent progress : support.audioEvents("onAudioProgress")) {
                long position = progress.getLongExtra("currentPosition", 0);
                if (pastTheEnd && position < 13620) {
                    return true;
                }
                pastTheEnd |= position > 13620;
            }
            return false;
        });

        tap(R.id.audioStop);
        tapAudioSetting(activity, 1); // repeat the chapter
        tap(R.id.audioPlay);
        support.runStartedService(AudioPlayService.class);
        playUntil("playing", () -> playingChapter(1));
        // Seeking to 95% leaves only a short tail of the chapter, so completion comes quickly.
        seekTo(95);
        playUntil("the chapter's end", () -> !support.audioEvents("onAudioCompletion").isEmpty());
        playUntil("Genesis 1 again", () -> playingChapter(1));
        // With chapter repeat on, the page must stay on Genesis 1 after the chapter ends.
        assertEquals(1, VerseManager.chapterId);
    }

    @Test
    public void goesOnToTheNextChapterUntilTheSleepTimerStopsIt() {
        open();
        tapAudioSetting(activity, 4);
        chooseFromPopup(2); // stop after the next chapter
        startPlaying();
        seekTo(95);
        // Seeking near the end of Genesis 1 lets it complete, which moves the page to Genesis 2.
        waitForPage(activity, GENESIS_2);
        playUntil("Genesis 2 playing", () -> playingChapter(2));

        seekTo(95);
        playUntil("stopped at the end", () -> player().playerStatus == AudioPlayer.STATUS_IDLE);
        // Two more seconds show that playback does not resume, and both the player and the page
        // stay on chapter 2.
        play(2000);
        assertEquals(2, (int) player().getParam("chapterId"));
        assertFalse(player().isPlaying());
        assertEquals(2, VerseManager.chapterId);
    }

    private Notification notification() {
        // Looks up the notification by id 1001; the result is null once the notification has been
        // removed.
        return shadowOf(support.notifications()).getNotification(1001);
    }

    /** Taps a button of the player's notification: 0 previous, 1 play or pause, 2 next, 3 close. */
    private void tapNotification(int button) throws Exception {
        // Sending the PendingIntent acts as the system does on a button tap, and idling runs what
        // the tap queued.
        notification().actions[button].actionIntent.send();
        idleMain();
    }

    @Test
    public void notificationButtonsPauseResumeSkipAndClose() throws Exception {
        open();
        startPlaying();
        tapNotification(1);
        playUntil("paused", player()::isPaused);
        tapNotification(1);
        playUntil("playing again", player()::isPlaying);

        tapNotification(2);
        waitForPage(activity, GENESIS_2);
        playUntil("Genesis 2 playing", () -> playingChapter(2));
        tapNotification(0);
        waitForPage(activity, GENESIS_1);
        playUntil("Genesis 1 playing", () -> playingChapter(1));

        tapNotification(3);
        playUntil("stopped", () -> player().playerStatus == AudioPlayer.STATUS_IDLE);
        // Closing from the notification removes the notification and also finishes the activity.
        assertNull(notification());
        assertTrue(activity.isFinishing());
    }

    /**
     * Playing from another verse of the chapter on the player resumes the loaded track there: the
     * service is sent no address, and the player keeps the one it has, by which the next verse is
     * known to be of the same track too.
     */
    @Test
    public void playingFromOtherVersesResumesTheLoadedTrack() {
        open();
        startPlaying();
        page(activity).selectRow(2, null);
        page(activity).clickPlay("2");
        // The service still receives a command, but the player keeps the track it has already
        // loaded.
        support.runStartedService(AudioPlayService.class);
        playUntil("verse 3", () -> highlighted(2));

        page(activity).selectRow(4, null);
        page(activity).clickPlay("4");
        support.runStartedService(AudioPlayService.class);
        playUntil("verse 5", () -> highlighted(4));
        // A single onAudioStart across all three plays shows the track was loaded only once.
        assertEquals(1, support.audioEvents("onAudioStart").size());
    }
}

