/*
 * Exercises a forum post's voice clip through AudioPlayService under Robolectric. One test stops
 * the server after a clip is found, plays it, and checks that the service's error broadcast
 * reaches the row's snackbar. The other starts a clip download directly and checks that every
 * progress report carries the forum's action. Each test gets a fresh BibleServer bound to the
 * shared AudioSupport's app and a ForumActivity built through its whole setup. Teardown closes the
 * activity through the support before stopping the server.
 */
package com.jalbeza.audio;

import static com.jalbeza.TestSupport.waitFor;
import static com.jalbeza.audio.AudioSupport.playUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalbeza.TestSupport;
import com.jalbeza.bible.R;
import com.jalbeza.forum.ForumActivity;
import com.jalbeza.stubserver.BibleServer;
import com.jalbeza.util.TaskRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A post's voice clip in the forum, played by the same player and service as chapter audio. */
@RunWith(RobolectricTestRunner.class)
public class ForumClipTest {
    /**
     * Supplies the application, the step that runs a started service, and the record of audio
     * broadcasts that both tests read.
     */
    private final AudioSupport support = new AudioSupport();
    private BibleServer server;
    private ActivityController<ForumActivity> controller;

    @Before
    public void open() {
        // Started before the activity is built, so the forum's first load of posts can reach it.
        server = TestSupport.startServer(support.app);
        controller = Robolectric.buildActivity(ForumActivity.class).setup();
    }

    @After
    public void close() {
        support.close(controller);
        server.stop();
    }

    /** Scrolls down the list to the first post with a voice clip. */
    private static AudioView scrollToClip(RecyclerView list) {
        // Rows are tried in adapter order, so the first visible clip wins. Each row must be
        // scrolled to and the main looper idled before its holder exists; otherwise
        // findViewHolderForAdapterPosition returns null for rows off screen.
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
            // A row with no holder or no player view is skipped, and a player that exists but is
            // hidden means the post has no clip.
            AudioView clip = row == null ? null : row.itemView.findViewById(R.id.audio_player_view);
            if (clip != null && clip.getVisibility() == View.VISIBLE) {
                return clip;
            }
        }
        // Also reached when the list has no rows at all.
        throw new AssertionError("no post with a voice clip");
    }

    /** The player's error reaches the post's row under the name it is sent with. */
    @Test
    public void aClipThatCannotLoadShowsThePlayersError() {
        ForumActivity forum = controller.get();
        RecyclerView list = forum.findViewById(R.id.recyclerView);
        // The adapter fills asynchronously, so scrolling waits until it has at least one row.
        waitFor("the posts", () -> list.getAdapter().getItemCount() > 0);
        AudioView clip = scrollToClip(list);
        // Stopping the server after the clip row is on screen but before play makes only the
        // clip's load fail.
        server.stop();
        clip.findViewById(R.id.audioPlay).performClick();
        // The click only records the service start; nothing runs until the support drives the
        // service.
        support.runStartedService(AudioPlayService.class);

        View root = forum.getWindow().getDecorView();
        // The snackbar view exists only once the error has travelled from the service to the row,
        // so its appearance is the cue to stop playing.
        playUntil("the error shown", () -> root.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        List<Intent> errors = support.audioEvents("onAudioError");
        // The first onAudioError broadcast must use the forum's action, so that the forum, not the
        // chapter player, receives it.
        assertEquals("forum.audio", errors.get(0).getAction());
        String message = errors.get(0).getStringExtra("errorMessage");
        assertNotNull(message);
        // The snackbar must show the errorMessage extra word for word.
        assertEquals(message, ((TextView) root.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
    }

    /** A clip's download sent without a post's ids still reports to the forum. */
    @Test
    public void aClipDownloadWithoutIdsReportsToTheForum() {
        // The intent carries only a Bible code, a file name and a URL, with no post ids.
        support.app.startService(new Intent(support.app, AudioPlayService.class).setAction("download")
                .putExtra("bibleCode", "forum").putExtra("fileName", "v_seed_psalm23.wav")
                .putExtra("downloadUrl", server.getBaseUrl() + "/static/audio/v_seed_psalm23.wav"));
        support.runStartedService(AudioPlayService.class);
        // Rebuilt on every poll from all recorded broadcasts, keeping only those that carry a
        // param extra.
        List<Intent> reports = new ArrayList<>();
        playUntil("the clip saved", () -> {
            reports.clear();
            for (Intent intent : shadowOf(support.app).getBroadcastIntents()) {
                if (intent.hasExtra("param")) {
                    reports.add(intent);
                }
            }
            // Done once the newest report's param array starts with TaskRunner.DOWNLOAD_FINISH;
            // earlier reports are not checked for their kind.
            return !reports.isEmpty() && ((Object[]) reports.get(reports.size() - 1).getSerializableExtra("param"))[0].equals(TaskRunner.DOWNLOAD_FINISH);
        });
        // Every report, not only the last, must use the forum's action.
        for (Intent report : reports) {
            assertEquals("forum.audio", report.getAction());
        }
    }
}
