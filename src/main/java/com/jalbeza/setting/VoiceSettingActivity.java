/*
 * Builds the audio settings screen: a real-audio or TTS switch, speed and pitch bars, and a list
 * of TTS voices for the languages of the three stored Bible codes. Each control writes its
 * preference at once, and the bar releases and voice taps also call
 * SpeakPlayService.setSpeedAndPitch, which reads those preferences back. The voice list fills in
 * later: loadVoiceList asks SpeakPlayService.getVoiceList again through the main-thread handler
 * until voices arrive or the tries run out, and onDestroy drops any retry still pending.
 */
package com.jalbeza.setting;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.Voice;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalbeza.audio.AudioLink;
import com.jalbeza.audio.SpeakPlayService;
import com.jalbeza.bible.BackMenuActivity;
import com.jalbeza.bible.R;
import com.jalbeza.bible.databinding.AudioSettingBinding;
import com.jalbeza.bible.databinding.ListVoiceItemBinding;
import com.jalbeza.dto.BookItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The audio type and the text-to-speech speed, pitch and voice, saved at once in the BIBLE
 * preferences as SpeakPlayService.setSpeedAndPitch and VerseManager read them: audio_type,
 * tts_speed and tts_pitch (0 to 100, 50 normal) and tts_voice
 * (name$locale$quality$latency$features$requiresNetwork). Tapping a voice chooses it and speaks
 * SpeakPlayService.testSpeak's sample with the saved speed and pitch.
 */
public class VoiceSettingActivity extends BackMenuActivity {
    /** How often the voice list is asked again while the engine is still starting. */
    static final int VOICE_LIST_TRIES = 10;
    AudioSettingBinding binding;
    /**
     * Backs voiceAdapter, which holds this same list, so it is cleared and refilled in place and
     * never replaced.
     */
    final List<Voice> voiceList = new ArrayList<>();
    ArrayAdapter<Voice> voiceAdapter;
    /**
     * Main looper, so retries run on the UI thread where they may touch the adapter.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = AudioSettingBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar(binding.toolBar);
        setTitle(R.string.voice_setting);
        SharedPreferences sp = getSharedPreferences("BIBLE", MODE_PRIVATE);

        // Any stored value other than AUDIO_TYPE_TTS selects the real-audio button.
        int audioType = sp.getInt("audio_type", BibleConfig.AUDIO_TYPE_REAL);
        binding.audioTypeGroup.check(audioType == BibleConfig.AUDIO_TYPE_TTS ? R.id.audioTypeTTS : R.id.audioTypeReal);
        binding.audioTypeGroup.setOnCheckedChangeListener((group, checkedId) -> sp.edit()
                .putInt("audio_type", checkedId == R.id.audioTypeTTS ? BibleConfig.AUDIO_TYPE_TTS : BibleConfig.AUDIO_TYPE_REAL).apply());

        initSeekBar(sp, "tts_speed", binding.sbTtsSpeed, binding.tvTtsSpeed);
        initSeekBar(sp, "tts_pitch", binding.sbTtsPitch, binding.tvTtsPitch);

        // Each row is inflated or rebound through view binding, so it can show a radio button next
        // to the name.
        voiceAdapter = new ArrayAdapter<Voice>(this, R.layout.list_voice_item, R.id.tv_voice_name, voiceList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ListVoiceItemBinding item = convertView == null
                        ? ListVoiceItemBinding.inflate(LayoutInflater.from(getContext()), parent, false)
                        : ListVoiceItemBinding.bind(convertView);
                Voice voice = voiceList.get(position);
                item.tvVoiceName.setText(voice.getName());
                // Read again for every row, so a tap followed by notifyDataSetChanged moves the
                // check mark; the trailing $ keeps a name that is a prefix of another, such as "a"
                // against "ab", from matching.
                String savedVoice = sp.getString("tts_voice", null);
                item.radioVoice.setChecked(savedVoice != null && savedVoice.startsWith(voice.getName() + "$"));
                return item.getRoot();
            }
        };
        binding.voiceList.setAdapter(voiceAdapter);
        binding.voiceList.setOnItemClickListener((parent, view, position, id) -> {
            Voice voice = voiceList.get(position);
            // Stored before setSpeedAndPitch runs, because that method reads tts_voice back from
            // the preferences.
            sp.edit().putString("tts_voice", voiceToString(voice)).apply();
            voiceAdapter.notifyDataSetChanged();
            SpeakPlayService.setSpeedAndPitch(getApplicationContext());
            SpeakPlayService.testSpeak(getApplicationContext(), voice);
        });
        // The first call may start the engine and come back empty; the retries follow from there.
        loadVoiceList(VOICE_LIST_TRIES);
    }

    /** A 0 to 100 bar for an int preference where 0 reads as the normal 50. */
    void initSeekBar(SharedPreferences sp, String key, SeekBar seekBar, TextView valueView) {
        // 0 is the getInt default for a key never saved, so it shows as 50; a 0 saved by dragging
        // fully left also reads back as 50.
        int value = sp.getInt(key, 0);
        seekBar.setProgress(value == 0 ? 50 : value);
        valueView.setText(String.valueOf(seekBar.getProgress()));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                valueView.setText(String.valueOf(progress));
                // Saved on every step, while the engine is told only once per drag, in
                // onStopTrackingTouch.
                sp.edit().putInt(key, progress).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                SpeakPlayService.setSpeedAndPitch(getApplicationContext());
            }
        });
    }

    /**
     * Lists the voices of the page Bibles' languages. The engine starts on the first call and has
     * no voices until then, so an empty answer is asked again a second later, a few times.
     */
    void loadVoiceList(int tries) {
        List<String> languages = new ArrayList<>();
        SharedPreferences sp = getSharedPreferences("BIBLE", MODE_PRIVATE);
        // Up to three languages, one per stored code; a code with no Bible item or no locale adds
        // none, and repeats are kept.
        for (String key : new String[]{"first_bible_code", "second_bible_code", "third_bible_code"}) {
            BookItem bookItem = AudioLink.getBibleItem(sp.getString(key, null));
            if (bookItem != null && bookItem.getLocale() != null) {
                // Only the language part of the tag is kept, e.g. "en-US" gives "en".
                languages.add(Locale.forLanguageTag(bookItem.getLocale()).getLanguage());
            }
        }
        List<Voice> voices = SpeakPlayService.getVoiceList(getApplicationContext(), languages);
        // Only null leads to a retry; an empty list is shown as it is.
        if (voices == null) {
            // With VOICE_LIST_TRIES at 10 this gives the first call plus up to nine retries a
            // second apart, and none is scheduled once the activity is finishing.
            if (tries > 1 && !isFinishing()) {
                handler.postDelayed(() -> loadVoiceList(tries - 1), 1000);
            }
            return;
        }
        voiceList.clear();
        voiceList.addAll(voices);
        voiceAdapter.notifyDataSetChanged();
    }

    /** The form setSpeedAndPitch reads: name$locale$quality$latency$features$requiresNetwork. */
    static String voiceToString(Voice voice) {
        // Features are joined with commas and the network need is written as 1 or 0, e.g. voice
        // "x", en-US, quality 400, latency 200, no features, offline gives "x$en-US$400$200$$0".
        return TextUtils.join("$", new Object[]{voice.getName(), voice.getLocale().toLanguageTag(), voice.getQuality(),
                voice.getLatency(), TextUtils.join(",", voice.getFeatures()), voice.isNetworkConnectionRequired() ? 1 : 0});
    }

    @Override
    protected void onDestroy() {
        // Drops pending retries so that loadVoiceList cannot run after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
