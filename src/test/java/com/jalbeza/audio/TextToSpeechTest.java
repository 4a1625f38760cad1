package com.jalbeza.audio;

import static com.jalbeza.TestSupport.waitFor;
import static com.jalbeza.TestSupport.waitForPage;
import static com.jalbeza.audio.AudioSupport.idleMain;
import static com.jalbeza.audio.AudioSupport.lastScript;
import static com.jalbeza.audio.AudioSupport.page;
import static com.jalbeza.audio.AudioSupport.tapAudioSetting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import com.jalbeza.bible.MainNewActivity;
import com.jalbeza.bible.R;
import com.jalbeza.bible.VerseManager;
import com.jalbeza.dto.VerseInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Speech from the main screen with the CUV, which has no chapter audio and is read aloud (the
 * sample database holds five verses of Genesis 1).
 * Robolectric's TextToSpeech stands in for the engine: it keeps what it is asked to speak and
 * reports each utterance done; the test decides when the engine is up and where reading stops.
 */
@RunWith(RobolectricTestRunner.class)
public class TextToSpeechTest {
    private static final String GENESIS_2_FIRST = "創世記 2. 天地萬物都造齊了。";
    private final AudioSupport support = new AudioSupport();
    private ActivityController<MainNewActivity> controller;
    private MainNewActivity activity;
    private Engine engine;

    /** A speech engine is installed and chosen as the phone's default. */
    @Before
    public void open() throws Exception {
        ComponentName service = new ComponentName("com.example.tts", "com.example.tts.EngineService");
        ShadowPackageManager packages = shadowOf(support.app.getPackageManager());
        packages.addServiceIfNotPresent(service);
        IntentFilter filter = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        // Robolectric answers the engines' MATCH_DEFAULT_ONLY query only for this category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForService(service, filter);
        Settings.Secure.putString(support.app.getContentResolver(), Settings.Secure.TTS_DEFAULT_SYNTH, service.getPackageName());
        controller = Robolectric.buildActivity(MainNewActivity.class).setup();
        activity = controller.get();
        waitForPage(activity, "起初，神創造天地。");
        activity.findViewById(R.id.fab_audio_view).performClick();
    }

    @After
    public void close() {
        support.close(controller);
    }

    /**
     * The engine reports the end of each utterance, so reading goes on, until an utterance the
     * test stops at; it notes the row the page was asked to show while each one was spoken.
     */
    private final class Engine extends UtteranceProgressListener {
        final UtteranceProgressListener app;
        final List<String> shownRows = new ArrayList<>();
        Predicate<String> stopAt = text -> false;
        String heldUtterance;

        Engine(UtteranceProgressListener app) {
            this.app = app;
        }

        @Override
        public void onStart(String utteranceId) {
            app.onStart(utteranceId);
        }

        @Override
        public void onDone(String utteranceId) {
            shownRows.add(lastScript(activity));
            if (stopAt.test(shadowOf(SpeakPlayService.textToSpeech).getLastSpokenText())) {
                heldUtterance = utteranceId;
            } else {
                app.onDone(utteranceId);
            }
        }

        @Override
        public void onError(String utteranceId) {
            app.onError(utteranceId);
        }

        /** Reports the utterance held at the stop done after all. */
        void finishHeld() {
            String utteranceId = heldUtterance;
            heldUtterance = null;
            app.onDone(utteranceId);
            idleMain();
        }
    }

    /** The engine the page made comes up (onInit) and reading runs until an utterance that stops it. */
    private void engineUp(Predicate<String> stopAt) {
        TextToSpeech tts = SpeakPlayService.textToSpeech;
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        engine = new Engine(shadowOf(tts).getUtteranceProgressListener());
        engine.stopAt = stopAt;
        tts.setOnUtteranceProgressListener(engine);
        waitFor("the engine ready", () -> SpeakPlayService.ttsReady);
    }

    private void readUntilTheStop() {
        waitFor("reading to its stop", () -> engine.heldUtterance != null);
    }

    private List<String> spoken() {
        return shadowOf(SpeakPlayService.textToSpeech).getSpokenTextList();
    }

    /** The text of a verse of Genesis 1 as it is read. */
    private String verse(int verse) {
        return SpeakPlayService.convertVerseContent(VerseManager.getVerseList(activity, "cuv", 1, 1).get(verse - 1).content);
    }

    private void tap(int id) {
        AudioView panel = activity.findViewById(R.id.audioLayout).findViewWithTag("audio_view_cuv");
        panel.findViewById(id).performClick();
        support.runStartedService(SpeakPlayService.class);
    }

    @Test
    public void readsTheChapterVerseByVerseShowingEachThenGoesOnToTheNext() {
        tap(R.id.audioPlay);
        // The engine is not up yet: the first verse waits for it rather than being lost.
        assertTrue(spoken().isEmpty());
        engineUp(text -> text.startsWith("創世記 2. "));
        readUntilTheStop();

        List<String> expected = new ArrayList<>();
        for (VerseInfo verse : VerseManager.getVerseList(activity, "cuv", 1, 1)) {
            expected.add(SpeakPlayService.convertVerseContent(verse.content));
        }
        expected.add(GENESIS_2_FIRST);
        assertEquals(expected, spoken());
        for (int row = 0; row < 5; row++) {
            assertEquals("scrollToRow(" + row + ")", engine.shownRows.get(row));
        }
        waitForPage(activity, "天地萬物都造齊了。");
    }

    @Test
    public void startsAtATappedVerseStopsAndRepeatsTheChapter() {
        engineUp(text -> text.equals(verse(4)));
        page(activity).selectRow(2, null);
        tap(R.id.audioPlay);
        readUntilTheStop();
        tap(R.id.audioStop);
        assertTrue(shadowOf(SpeakPlayService.textToSpeech).isStopped());
        engine.finishHeld();
        assertEquals(Arrays.asList(verse(3), verse(4)), spoken());

        tapAudioSetting(activity, 1);
        page(activity).selectRow(4, null);
        engine.stopAt = text -> text.equals(verse(1));
        tap(R.id.audioPlay);
        readUntilTheStop();
        assertEquals(Arrays.asList(verse(3), verse(4), verse(5), verse(1)), spoken());
    }

    @Test
    public void speaksWithTheSavedSpeedPitchAndVoice() {
        engineUp(text -> true);
        // As the voice settings screen saves them: speed 75 (twice the rate), pitch 25 (half).
        activity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).edit()
                .putInt("tts_speed", 75).putInt("tts_pitch", 25)
                .putString("tts_voice", "zh-TW-x-test$zh-TW$400$200$networkTimeoutMs$0").commit();
        tap(R.id.audioPlay);
        readUntilTheStop();

        TextToSpeech tts = SpeakPlayService.textToSpeech;
        assertEquals(Collections.singletonList(verse(1)), spoken());
        assertEquals(new Voice("zh-TW-x-test", Locale.TAIWAN, 400, 200, false, Collections.singleton("networkTimeoutMs")),
                shadowOf(tts).getCurrentVoice());
        Bundle params = ReflectionHelpers.getField(tts, "mParams");
        assertEquals(200, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        assertEquals(50, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
    }

    /** Play after a stop on the chapter's last verse goes on with the next chapter's first. */
    @Test
    public void playAfterAStopOnTheLastVerseReadsTheNextChapter() {
        engineUp(text -> true);
        page(activity).selectRow(4, null);
        tap(R.id.audioPlay);
        readUntilTheStop();
        tap(R.id.audioStop);
        engine.finishHeld();
        tap(R.id.audioPlay);
        readUntilTheStop();
        assertEquals(Arrays.asList(verse(5), SpeakPlayService.convertVerseContent("天地萬物都造齊了。")), spoken());
    }

    /** A button of the reading notification: 1 play or pause, 2 next. */
    private void tapNotification(int button) throws Exception {
        shadowOf(support.notifications()).getNotification(1002).actions[button].actionIntent.send();
        idleMain();
    }

    /** A stop from the panel leaves the Bible being read, which the notification's buttons go on with. */
    @Test
    public void afterAStopTheNotificationResumesAndSkipsToTheNextChapter() throws Exception {
        engineUp(text -> text.equals(verse(2)));
        tap(R.id.audioPlay);
        readUntilTheStop();
        tap(R.id.audioStop);
        engine.finishHeld();

        tapNotification(1);
        readUntilTheStop();
        assertEquals(Arrays.asList(verse(1), verse(2), verse(2)), spoken());

        engine.stopAt = text -> true;
        engine.heldUtterance = null;
        tapNotification(2);
        readUntilTheStop();
        assertEquals(GENESIS_2_FIRST, spoken().get(3));
        waitForPage(activity, "天地萬物都造齊了。");
    }

    /** A verse sent with no Bible code is still read, in the voice the engine has. */
    @Test
    public void readsAVerseSentWithoutABible() {
        engineUp(text -> true);
        support.app.startService(new Intent(support.app, SpeakPlayService.class).setAction("speak")
                .putExtra("verse", verse(1)).putExtra("utteranceId", support.app.getPackageName()));
        support.runStartedService(SpeakPlayService.class);
        readUntilTheStop();
        assertEquals(Collections.singletonList(verse(1)), spoken());
    }
}
