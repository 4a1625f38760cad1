/*
 * Reads Bible verses aloud with the platform TextToSpeech engine, keeping a single shared engine
 * and the current bible, book, chapter and verse in static fields. Commands arrive as start
 * intents (init, stop, close, speak) and as notification broadcasts (play or pause, next,
 * previous, close) caught by the receiver registered in onCreate. A speak command stores the
 * position and speaks; when an utterance finishes, onDone calls onSpeakVerseFinished, which
 * fetches the following verse from VerseManager, broadcasts chapter and scroll updates to the app
 * and speaks it, so reading continues verse after verse while isSpeaking stays true. A speak asked
 * for before the engine's onInit has set the language is held in pendingSpeak and run afterwards;
 * status goes back to the app as broadcasts with action "com.jalbeza.audio" limited to this
 * package.
 */
package com.jalbeza.audio;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Log;

import com.jalbeza.bible.R;
import com.jalbeza.bible.VerseManager;
import com.jalbeza.dto.BookItem;
import com.jalbeza.dto.VerseInfo;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SpeakPlayService extends Service {
    /**
     * Static so the static helpers and the engine's callbacks share it; close sets it to null and
     * initTTS builds a new one.
     */
    static TextToSpeech textToSpeech;
    /**
     * Checked by onSpeakVerseFinished, which stops chaining to the next verse once this is false.
     */
    public static boolean isSpeaking;
    /**
     * The same id is reused for every chained verse, so each onDone leads to the next verse.
     */
    static String utteranceId;
    public static String bibleCode;
    public static int bookId;
    public static int chapterId;
    /**
     * Last verse spoken; getNextSpeakVerse is given it to find the verse that follows.
     */
    public static int verseId;
    /** False from the engine's creation until onInit has set its language. */
    static boolean ttsReady;
    /** The speak asked for before the engine was ready; it is spoken once the engine is. */
    static Runnable pendingSpeak;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        // Each action carries the package name after a '#'; the receiver splits it off before
        // matching.
        filter.addAction("speak_play#" + getPackageName());
        filter.addAction("speak_next#" + getPackageName());
        filter.addAction("speak_previous#" + getPackageName());
        filter.addAction("speak_close#" + getPackageName());
        filter.setPriority(700);
        // The flag argument exists from API 33; the receiver is registered as exported there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(audioReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(audioReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            switch (action) {
                case "init":
                    setSpeedAndPitch(this);
                    break;
                case "stop":
                    stop();
                    break;
                case "close":
                    close();
                    break;
                case "speak":
                    // Only a speak command names the Bible; stop and init leave it as it was.
                    bibleCode = intent.getStringExtra("bibleCode");
                    String verseContent = intent.getStringExtra("verse");
                    utteranceId = intent.getStringExtra("utteranceId");
                    bookId = intent.getIntExtra("bookId", 0);
                    chapterId = intent.getIntExtra("chapterId", 0);
                    verseId = intent.getIntExtra("verseId", 0);
                    speak(SpeakPlayService.this, verseContent, utteranceId, true);
                    // After each speak command the media notification is shown and the service is
                    // put in the foreground.
                    MediaNotificationManager mediaNotificationManager = MediaNotificationManager.getInstance(true);
                    mediaNotificationManager.startForeground(SpeakPlayService.this);
                    break;
            }
        }
        // The service is not restarted by the system after being killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        MediaNotificationManager notificationManager = MediaNotificationManager.getInstance(false);
        notificationManager.destroyNotification(getApplicationContext());
        notificationManager.destroyMediaSession(getApplicationContext());
        // The receiver is removed before close shuts the engine down, so no notification action
        // reaches a closed engine.
        unregisterReceiver(audioReceiver);
        close();
        super.onDestroy();
    }

    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // For example "speak_play#<package>" becomes "speak_play".
            action = action.split("#")[0];
            switch (action) {
                case "speak_play":
                    MediaNotificationManager mediaNotificationManager = MediaNotificationManager.getInstance(true);
                    // The play button toggles: while speaking it pauses, otherwise it resumes.
                    if (isSpeaking) {
                        //pause
                        isSpeaking = false;
                        textToSpeech.stop();
                        mediaNotificationManager.updatePlayButton(getApplicationContext(), true);
                        Intent outIntent = new Intent().setPackage(context.getPackageName());
                        outIntent.setAction("com.jalbeza.audio");
                        outIntent.putExtra("status", "onSpeakStop");
                        context.sendBroadcast(outIntent);
                    } else {
                        //play
                        isSpeaking = true;
                        // isSpeaking is set first because onSpeakVerseFinished returns at once
                        // when it is false; verseId is stepped back one because that method speaks
                        // the verse after verseId, so resuming after verse 5 passes 4 and asks for
                        // the verse following 4.
                        verseId--;
                        onSpeakVerseFinished(context, utteranceId);
                        mediaNotificationManager.updatePlayButton(getApplicationContext(), false);
                        Intent outIntent = new Intent().setPackage(context.getPackageName());
                        outIntent.setAction("com.jalbeza.audio");
                        outIntent.putExtra("status", "onSpeakStop");
                        // Both branches report onSpeakStop; only the resume branch adds
                        // pause=true.
                        outIntent.putExtra("pause", true);
                        context.sendBroadcast(outIntent);
                    }
                    break;
                case "speak_close":
                    closeNotification(context);
                    break;
                case "speak_previous":
                    playPreviousOrNextAudio(context, -1);
                    break;
                case "speak_next":
                    playPreviousOrNextAudio(context, 1);
                    break;
            }
        }
    };

    public synchronized void setLocale(Locale locale) {
        if (textToSpeech != null && locale != null) {
            textToSpeech.setLanguage(locale);
        }
    }

    /**
     * Needs an existing engine, since setVoice is called on it directly; the test id makes onDone
     * clear isSpeaking instead of moving to a next verse.
     */
    public static void testSpeak(Context context, Voice voice) {
        textToSpeech.setVoice(voice);
        speak(context, "In the beginning God created the heavens and the earth.", "test_utterance_id", false);
    }

    /**
     * @param filterList name prefixes; only voices whose name starts with one of them are returned
     * @return voices sorted by name, or null if the engine reports no voices
     */
    public static List<Voice> getVoiceList(Context context, List<String> filterList) {
        // An engine just created here may not have finished onInit, in which case no voices are
        // reported and null comes back.
        initTTS(context);
        Set<Voice> voices = textToSpeech.getVoices();
        if (voices == null || voices.isEmpty()) return null;
        List<Voice> ret = new ArrayList<>();
        for (Voice voice : voices) {
            for (String filter : filterList) {
                // A voice whose name matches several prefixes is added once for each match.
                if (voice.getName().startsWith(filter)) {
                    ret.add(voice);
                }
            }
        }
        ret.sort(new Comparator<Voice>() {
            @Override
            public int compare(Voice v1, Voice v2) {
                return v1.getName().compareTo(v2.getName());
            }
        });
        return ret;
    }

    public static synchronized void initTTS(Context context) {
        // A new engine is built when there is none or the current one reports no default engine.
        if (textToSpeech == null
                || textToSpeech.getDefaultEngine() == null) {
            // Reset so that speak queues its text until this engine's onInit has set the language.
            ttsReady = false;
            textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                            @Override
                            public void onStart(String utteranceId) {
                            }

                            @Override
                            public void onDone(String utteranceId) {
                                // The test sentence ends speaking; any other finished utterance
                                // moves on to the next verse.
                                if (utteranceId.equalsIgnoreCase("test_utterance_id")) {
                                    isSpeaking = false;
                                } else {
                                    onSpeakVerseFinished(context, utteranceId);
                                }
                            }

                            @Override
                            public void onError(String utteranceId) {
                                Log.e("jalbeza", "TextToSpeech error:" + utteranceId);
                            }
                        });
                        Map<String, BookItem> map = AudioLink.bibleMap.get();

                        // Locale comes from the current bible's entry, else the build config value
                        // "LOCALE", else English; "en-US" becomes Locale("en", "US"), "ko" becomes
                        // Locale("ko"), and only the first two dash parts are used.
                        BookItem item = map == null || map.isEmpty() || bibleCode == null ? null : map.get(bibleCode);
                        String localeStr = item == null ? null : item.getLocale();
                        Locale loc;
                        if (localeStr == null || localeStr.isEmpty()) {
                            Object buildLocale = Util.getBuildConfigValue("LOCALE");
                            if (buildLocale == null) {
                                loc = Locale.ENGLISH;
                            } else {
                                localeStr = buildLocale.toString();
                                String[] parts = localeStr.split("-");
                                loc = parts.length < 2 ? new Locale(localeStr) : new Locale(parts[0], parts[1]);
                            }
                        } else {
                            String[] parts = localeStr.split("-");
                            loc = parts.length < 2 ? new Locale(localeStr) : new Locale(parts[0], parts[1]);
                        }
                        // setLanguage runs on a new thread; ttsReady is set there after it, even
                        // when the language is unsupported and the error broadcast has gone out.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                int result = textToSpeech.setLanguage(loc);
                                if (result != TextToSpeech.LANG_AVAILABLE && result != TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                                    Intent intent = new Intent().setPackage(context.getPackageName());
                                    intent.setAction("com.jalbeza.audio");
                                    intent.putExtra("status", "onAudioError");
                                    intent.putExtra("errorMessage", "TextToSpeech not available!");
                                    context.sendBroadcast(intent);
                                }
                                ttsReady = true;
                                if (pendingSpeak != null) {
                                    // pendingSpeak is taken and cleared before running, so the
                                    // held speak runs once.
                                    Runnable speakNow = pendingSpeak;
                                    pendingSpeak = null;
                                    speakNow.run();
                                }
                            }
                        }).start();
                    } else {
                        // On failure ttsReady stays false, so later speaks keep waiting in
                        // pendingSpeak.
                        Intent intent = new Intent().setPackage(context.getPackageName());
                        intent.setAction("com.jalbeza.audio");
                        intent.putExtra("status", "onAudioError");
                        intent.putExtra("errorMessage", context.getResources().getString(R.string.tts_not_available));
                        context.sendBroadcast(intent);
                    }
                }
            });
        }
    }

    /**
     * Applies the saved speed, pitch and voice; also called by speak when updateLocale is true.
     */
    public static synchronized void setSpeedAndPitch(Context context) {
        if (textToSpeech == null
                || textToSpeech.getDefaultEngine() == null) {
            initTTS(context);
        }
        SharedPreferences sp = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        int speed = sp.getInt("tts_speed", 0);
        float speedFloat;
        // Speed 1 to 49 maps to speed/50 (25 gives 0.5), 51 to 100 maps to (speed - 25)/25 (75
        // gives 2.0, 100 gives 3.0), and 0, 50 or anything else gives the normal rate 1.0.
        if (speed > 0 && speed < 50) {
            speedFloat = speed * 1f / 50;
        } else if (speed > 50 && speed <= 100) {
            speedFloat = (speed - 25f) / 25f;
        } else {
            speedFloat = 1f;
        }
        int pitch = sp.getInt("tts_pitch", 0);
        float pitchFloat;
        // Pitch 1 to 100 maps to pitch/50, so 50 gives 1.0 and 100 gives 2.0; 0 or anything out of
        // range gives 1.0.
        if (pitch > 0 && pitch <= 100) {
            pitchFloat = pitch * 1f / 50;
        } else {
            pitchFloat = 1f;
        }
        textToSpeech.setPitch(pitchFloat);
        textToSpeech.setSpeechRate(speedFloat);
        String voiceStr = sp.getString("tts_voice", null);
        if (voiceStr != null) {
            // name$locale$quality$latency$features$requiresNetwork
            String[] params = voiceStr.split("\\$");
            if (params.length >= 6) {
                String name = params[0];
                String localeStr = params[1];
                int quality = Integer.parseInt(params[2]);
                int latency = Integer.parseInt(params[3]);
                String featuresStr = params[4];
                Set<String> features = new HashSet<>();
                if (featuresStr != null) {
                    Collections.addAll(features, featuresStr.split(","));
                }
                // "1" means the voice needs a network connection; any other number means it does
                // not.
                boolean requiresNetworkConnection = Integer.parseInt(params[5]) == 1;
                // The stored locale may use '_', as in "en_US", which is turned into the tag
                // "en-US".
                Voice voice = new Voice(name, Locale.forLanguageTag(localeStr.replace('_', '-')), quality, latency, requiresNetworkConnection, features);
                textToSpeech.setVoice(voice);
            }
        }
    }

    /**
     * Called from the engine's onDone and from the play button; returns without speaking when
     * paused or when no next verse is found.
     */
    static void onSpeakVerseFinished(Context context, String utteranceId) {
        if (!isSpeaking) return;
        VerseInfo verse = VerseManager.getNextSpeakVerse(context, bibleCode, bookId, chapterId, verseId);
        if (verse == null || verse.content == null) return;
        String spokenText = convertVerseContent(verse.content);
        // When the next verse lies in another chapter or book, the app is told to show that
        // chapter and the scroll broadcast follows 200 ms later.
        if (bookId != verse.bookId || chapterId != verse.chapterId) {
            bookId = verse.bookId;
            chapterId = verse.chapterId;
            Intent intent = new Intent().setPackage(context.getPackageName());
            intent.setAction("com.jalbeza.audio");
            intent.putExtra("status", "onSelectChapter");
            intent.putExtra("bookId", bookId);
            intent.putExtra("chapterId", chapterId);
            context.sendBroadcast(intent);
            Util.sleep(200);
        }
        bookId = verse.bookId;
        chapterId = verse.chapterId;
        verseId = verse.verseId;
        // VerseManager's own position is kept in step with the verse being read.
        VerseManager.bookId = verse.bookId;
        VerseManager.chapterId = verse.chapterId;
        {
            Intent intent = new Intent().setPackage(context.getPackageName());
            intent.setAction("com.jalbeza.audio");
            intent.putExtra("status", "onScrollToVerse");
            intent.putExtra("bibleCode", bibleCode);
            intent.putExtra("verseId", verseId);
            context.sendBroadcast(intent);
        }
        // Passing the same id means this verse's onDone triggers the one after it.
        speak(context, spokenText, utteranceId, false);
    }

    public static String convertVerseContent(String content) {
        if (content == null) return null;
        String text = content.replaceAll("'", "");
        text = text.replaceAll(":", " ");
        // Footnote <f> and <rt> elements are removed with their text before the general tag strip,
        // which would otherwise keep that text; for example "God's <f>x</f><b>Word</b>" becomes
        // "gods word".
        return text.replaceAll("\\[[^\\]]+\\]", " ")
                        .replaceAll("<f>.*?</f>", "")
                        .replaceAll("<rt>.*?</rt>", "")
                        .replaceAll("<[^>]+>", "")
                .toLowerCase();
    }

    public static void speak(Context context, String verseContent, String utteranceId, boolean updateLocale) {
        if (textToSpeech == null) {
            initTTS(context);
        }
        // An engine drops what it is asked before onInit, so the verse waits for it.
        if (!ttsReady) {
            pendingSpeak = () -> speak(context, verseContent, utteranceId, updateLocale);
            return;
        }
        if (updateLocale) {
            // The language is changed only when the bible's locale differs in language or country
            // from the current voice's locale; with no current voice nothing is changed here.
            Locale locale = textToSpeech.getVoice() == null ? null : textToSpeech.getVoice().getLocale();
            {
                BookItem item = AudioLink.getBibleItem(bibleCode);
                String localeStr = item == null ? null : item.getLocale();
                if (localeStr != null && locale != null) {
                    String[] parts = localeStr.split("-");
                    Locale loc = parts.length < 2 ? new Locale(localeStr) : new Locale(parts[0], parts[1]);
                    if (!loc.getLanguage().equalsIgnoreCase(locale.getLanguage())
                            || !loc.getCountry().equalsIgnoreCase(locale.getCountry())) {
                        textToSpeech.setLanguage(loc);
                    }
                }
            }
            setSpeedAndPitch(context);
        }
        isSpeaking = true;
        Bundle params = null;
        if (utteranceId != null) {
            params = new Bundle();
            params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
        }
        // QUEUE_FLUSH drops whatever is playing or queued and starts this text at once.
        textToSpeech.speak(verseContent, TextToSpeech.QUEUE_FLUSH, params, utteranceId);
        MediaNotificationManager.getInstance(true).updateNotification(context, verseContent, true, bookId, chapterId);
    }

    /**
     * moveNumber -1 goes to the previous chapter and 1 to the next; any other value does nothing.
     */
    void playPreviousOrNextAudio(Context context, int moveNumber) {
        // Nothing happens until a speak command has set a position and bible.
        if (bookId <= 0 || chapterId <= 0 || bibleCode == null) return;
        int[] newBookChapterId = null;
        switch (moveNumber) {
            case -1:
                newBookChapterId = VerseManager.getPreviousBookIdAndChapterId(context, BibleConfig.useBookNumber, bibleCode, null, bookId, chapterId);
                break;
            case 1:
                newBookChapterId = VerseManager.getNextBookIdAndChapterId(context, BibleConfig.useBookNumber, bibleCode, null, bookId, chapterId);
                break;
        }
        if (newBookChapterId != null) {
            bookId = newBookChapterId[0];
            chapterId = newBookChapterId[1];

            {
                Intent intent = new Intent().setPackage(getPackageName());
                intent.setAction("com.jalbeza.audio");
                intent.putExtra("status", "onSelectChapter");
                intent.putExtra("bookId", bookId);
                intent.putExtra("chapterId", chapterId);
                context.sendBroadcast(intent);
                Util.sleep(200);
            }

            // Verse 0 is passed so the chapter starts from the verse after 0, and the spoken text
            // is prefixed with the book name and chapter number, such as "<book> 3. ...".
            VerseInfo verse = VerseManager.getNextSpeakVerse(context, bibleCode, bookId, chapterId, 0);
            verseId = verse.verseId;
            String newVerse = AudioLink.getBookNameByBookId(bibleCode, bookId) + " " + chapterId + ". " + convertVerseContent(verse.content);
            VerseManager.bookId = bookId;
            VerseManager.chapterId = chapterId;
            {
                Intent intent = new Intent().setPackage(getPackageName());
                intent.setAction("com.jalbeza.audio");
                intent.putExtra("status", "onScrollToVerse");
                intent.putExtra("bibleCode", bibleCode);
                intent.putExtra("verseId", verseId);
                context.sendBroadcast(intent);
            }
            // speak sets isSpeaking, so previous or next also resumes reading after a pause.
            speak(context, newVerse, utteranceId, false);
        }
    }

    /**
     * Shuts the engine down, leaves the foreground, removes the notification and tells the app
     * with onDestroyApp.
     */
    void closeNotification(Context context) {
        close();
        stopForeground(true);
        MediaNotificationManager mediaNotificationManager = MediaNotificationManager.getInstance(true);
        mediaNotificationManager.destroyNotification(context.getApplicationContext());
        Intent intent = new Intent().setPackage(getPackageName());
        intent.setAction("com.jalbeza.audio");
        intent.putExtra("status", "onDestroyApp");
        context.sendBroadcast(intent);
    }

    /**
     * Keeps the engine, so a later speak can start at once.
     */
    public void stop() {
        isSpeaking = false;
        if (textToSpeech != null) {
            textToSpeech.stop();
        }
    }

    /**
     * Unlike stop, this releases the engine; the next speak rebuilds it through initTTS and waits
     * for onInit.
     */
    public void close() {
        isSpeaking = false;
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
            textToSpeech = null;
        }
    }
}
