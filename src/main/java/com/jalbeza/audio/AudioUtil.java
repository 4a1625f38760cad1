package com.jalbeza.audio;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.jalbeza.bible.VerseManager;
import com.jalbeza.dto.AudioInfo;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.util.Util;

/**
 * Hooks of this edition of the app. Callers look up further optional hooks by name and fall
 * back to their defaults when a hook is absent.
 */
public class AudioUtil {

    /** Reads the edition's build flags into the shared settings. */
    public static void initConfig(Context context) {
        BibleConfig.useBookNumber = Util.getBoolConfigValue("USE_BOOK_NUMBER");
    }

    /** The code of the first (0), second (1) or third (2) Bible chosen. */
    public static String getBibleCode(Context context, int index) {
        String[] keys = {"first_bible_code", "second_bible_code", "third_bible_code"};
        return context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).getString(keys[index], null);
    }

    public static String[] getBookNameArray(Context context) {
        return AudioLink.getBookNameArray(getBibleCode(context, 0));
    }

    public static int[] getChapterCountArray(Context context) {
        return AudioLink.getChapterCountArray(getBibleCode(context, 0));
    }

    public static SQLiteDatabase getDatabase(Context context, String bibleCode) {
        return AudioLink.getDatabase(context, bibleCode);
    }

    /** The address of a chapter's audio in the first Bible; null when it has none. */
    public static String getLocalAudio(Context context, int bookId, int chapterId) {
        AudioInfo audioInfo = VerseManager.getAudioUrl(context, bookId, chapterId, getBibleCode(context, 0));
        return audioInfo == null ? null : audioInfo.getAudioUrl();
    }
}
