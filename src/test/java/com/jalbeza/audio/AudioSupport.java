package com.jalbeza.audio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.RadioGroup;

import androidx.media3.exoplayer.ExoPlayer;

import com.jalbeza.TestSupport;
import com.jalbeza.bible.R;
import com.jalbeza.bible.VerseManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * For the audio and speech tests: runs the services the app starts as the system would (one
 * instance each, a new command per start), lets playback time pass on the main looper's clock,
 * and clears the players the app keeps in static fields between tests.
 */
final class AudioSupport {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private int startId;

    /**
     * Runs the service the app started last, after what the main thread had queued before: created
     * on its first start, then given the command.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T runStartedService(Class<T> type) {
        idleMain();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ServiceController<T> controller = (ServiceController<T>) services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type, intent).create();
            services.put(type, controller);
        }
        return controller.withIntent(intent).startCommand(0, ++startId).get();
    }

    /** Lets the clock run in steps of a quarter second, as the player's position follows it. */
    static void play(long millis) {
        long end = SystemClock.uptimeMillis() + millis;
        playUntil(millis + " ms played", () -> SystemClock.uptimeMillis() >= end);
    }

    static void playUntil(String what, BooleanSupplier condition) {
        TestSupport.waitFor(what, 250, condition);
    }

    /** A tap's or a broadcast's work queued on the main thread, run. */
    static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page's object its script calls when a verse is tapped (jsInterface). */
    static VerseManager page(Activity activity) {
        return (VerseManager) shadowOf((WebView) activity.findViewById(R.id.verse_web_view)).getJavascriptInterface("jsInterface");
    }

    /** The script the page was last asked to run, such as "scrollToRow(2)" to show the third row. */
    static String lastScript(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.verse_web_view)).getLastEvaluatedJavascript();
    }

    /** A button of the bar under the audio panels: 1 repeat, 4 sleep timer. */
    static void tapAudioSetting(Activity activity, int index) {
        ((RadioGroup) activity.findViewById(R.id.audio_setting_radio_group)).getChildAt(index).performClick();
    }

    /** The statuses the app has broadcast on its audio action so far, in order. */
    List<Intent> audioEvents(String status) {
        List<Intent> events = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (status.equals(intent.getStringExtra("status"))) {
                events.add(intent);
            }
        }
        return events;
    }

    NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Puts the KJV database where a download leaves it and makes KJV the first Bible. */
    void useKjv() throws IOException {
        TestSupport.installKjv(app);
        app.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).edit().putString("first_bible_code", "kjv").commit();
    }

    /**
     * Stops the player first, so that the page's receiver unregisters when the activity goes, then
     * ends the activity (once its queued chapters are built) and the services, and drops the
     * players kept in static fields.
     */
    void close(ActivityController<?> activity) {
        AudioPlayer player = ReflectionHelpers.getStaticField(AudioPlayer.class, "globalPlayer");
        if (player != null) {
            player.stop();
            idleMain();
        }
        if (activity != null) {
            TestSupport.finish(activity);
        }
        for (ServiceController<?> service : services.values()) {
            service.destroy();
        }
        player = ReflectionHelpers.getStaticField(AudioPlayer.class, "globalPlayer");
        if (player != null) {
            ((ExoPlayer) ReflectionHelpers.getField(player, "exoPlayer")).release();
            ReflectionHelpers.setStaticField(AudioPlayer.class, "globalPlayer", null);
        }
        SpeakPlayService.textToSpeech = null;
        SpeakPlayService.ttsReady = false;
        SpeakPlayService.pendingSpeak = null;
        SpeakPlayService.isSpeaking = false;
        idleMain();
    }
}
