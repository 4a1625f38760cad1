/*
 * Builds each settings activity on its own and checks what it writes to the "BIBLE" preferences.
 * For the voice screen it checks instead what Robolectric's speech shadow was asked to speak, and
 * with which voice. setUp runs AudioLink.initBibleConfig before any screen is built and keeps the
 * preferences that the screens write to.
 */
package com.jalbeza.setting;

import static com.jalbeza.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.jalbeza.audio.AudioLink;
import com.jalbeza.bible.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Collections;
import java.util.Locale;

/**
 * Without the main screen: each settings screen saves what the page and the speech
 * service read back.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {
    Context context;
    SharedPreferences sp;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AudioLink.initBibleConfig(context);
        sp = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
    }

    @Test
    public void fontSizeBackgroundAndScrollingAreSavedForThePage() {
        FontColorSettingActivity activity = Robolectric.buildActivity(FontColorSettingActivity.class).setup().get();
        ((SeekBar) activity.findViewById(R.id.sb_font_size)).setProgress(14);
        ((RadioButton) activity.findViewById(R.id.background3)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.toobar_scroll)).setChecked(false);
        ((CheckBox) activity.findViewById(R.id.cb_verse_scroll)).setChecked(false);

        // The bar's progress of 14 is saved as a font size of 24, ten above the progress.
        assertEquals(24, sp.getInt("font_size", 18));
        // VerseManager.updateVerseBackground shows drawable "background" + (index + 1).
        assertEquals(2, sp.getInt("background", 0));
        // The read uses true as its default, so getting false proves that false was actually
        // written.
        assertFalse(sp.getBoolean("toolbar_scroll", true));
        assertFalse(sp.getBoolean("verse_scroll", true));
    }

    @Test
    public void bilingualChoiceSetsTheBiblesAndAsksForAReload() {
        BilingualSettingActivity activity = Robolectric.buildActivity(BilingualSettingActivity.class).setup().get();
        ((CheckBox) activity.findViewById(R.id.bible_english)).setChecked(true);
        // With the local Bible still checked, ticking English makes cuv the first Bible and kjv
        // the second.
        assertEquals("cuv", sp.getString("first_bible_code", null));
        assertEquals("kjv", sp.getString("second_bible_code", null));

        ((CheckBox) activity.findViewById(R.id.bible_local)).setChecked(false);
        // Unticking the local Bible moves kjv up to first and removes the second code entirely.
        assertEquals("kjv", sp.getString("first_bible_code", null));
        assertNull(sp.getString("second_bible_code", null));
        // The screen hands its caller the result code 1111 after the choice changes.
        assertEquals(1111, shadowOf(activity).getResultCode());
    }

    @Test
    public void testVoiceSpeaksWithTheChosenVoice() {
        Voice voice = new Voice("zh-TW-x-test", Locale.TAIWAN, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, Collections.emptySet());
        // The voice is added before the screen starts, so the screen's list holds exactly this one
        // voice.
        ShadowTextToSpeech.addVoice(voice);
        VoiceSettingActivity activity = Robolectric.buildActivity(VoiceSettingActivity.class).setup().get();
        ListView voiceList = activity.findViewById(R.id.voice_list);
        assertEquals(1, voiceList.getAdapter().getCount());
        voiceList.performItemClick(null, 0, 0);

        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        ShadowTextToSpeech shadow = shadowOf(tts);
        // Robolectric's engine never reports its start by itself.
        shadow.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        waitFor("sample spoken", () -> shadow.getLastSpokenText() != null);
        // Once the engine reports its start, the sample sentence is spoken with the voice that was
        // clicked in the list.
        assertEquals(voice, shadow.getCurrentVoice());
        assertEquals("In the beginning God created the heavens and the earth.", shadow.getLastSpokenText());
    }
}
