package com.jalbeza.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.jalbeza.bible.BuildConfig;
import com.jalbeza.dto.BookItem;
import com.jalbeza.dto.CommentInfo;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.util.DBUtil;
import com.jalbeza.util.Util;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The Bibles this app offers, read from the config file BuildConfig.CONFIG_FILE in the assets:
 * their book names and chapter counts, databases and files.
 */
public class AudioLink {
    public static final AtomicReference<Map<String, BookItem>> bibleMap = new AtomicReference<>(new LinkedHashMap<>());
    public static volatile boolean bibleConfigReady;
    public static List<Map<String, String>> billingList;

    private static final Map<String, JSONObject> configMap = new HashMap<>();
    private static JSONObject config;

    private static synchronized JSONObject readConfig(Context context) {
        if (config == null) {
            config = (JSONObject) JSONValue.parse(Util.getTextFromAssetsFile(context, BuildConfig.CONFIG_FILE, "utf-8"));
        }
        return config;
    }

    /** Fills billingList with the products of the config file: product_id, product_type, title. */
    public static void initBilling(Context context) {
        JSONArray products = (JSONArray) readConfig(context).get("billing");
        List<Map<String, String>> list = new ArrayList<>();
        for (Object product : products) {
            Map<String, String> map = new HashMap<>();
            ((JSONObject) product).forEach((key, value) -> map.put(key, String.valueOf(value)));
            list.add(map);
        }
        billingList = list;
    }

    /**
     * Fills bibleMap from the config file and sets bibleConfigReady. A fresh install opens on the
     * first Bible of the file.
     */
    public static void initBibleConfig(Context context) {
        Map<String, BookItem> map = new LinkedHashMap<>();
        for (Object bible : (JSONArray) readConfig(context).get("bibles")) {
            JSONObject item = (JSONObject) bible;
            configMap.put(item.getAsString("code"), item);
            map.put(item.getAsString("code"), new BookItem(item));
        }
        bibleMap.set(map);
        SharedPreferences sp = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        if (sp.getString("first_bible_code", null) == null && !map.isEmpty()) {
            sp.edit().putString("first_bible_code", map.keySet().iterator().next()).apply();
        }
        bibleConfigReady = true;
    }

    public static BookItem getBibleItem(String bibleCode) {
        return bibleCode == null ? null : bibleMap.get().get(bibleCode);
    }

    private static JSONObject getConfig(String bibleCode) {
        JSONObject item = bibleCode == null ? null : configMap.get(bibleCode);
        return item == null ? new JSONObject() : item;
    }

    private static String[] getStringArray(String bibleCode, String key) {
        JSONArray array = (JSONArray) getConfig(bibleCode).get(key);
        return array == null ? null : array.toArray(new String[0]);
    }

    private static int[] toIntArray(JSONArray array) {
        if (array == null) {
            return null;
        }
        int[] result = new int[array.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Number) array.get(i)).intValue();
        }
        return result;
    }

    public static String[] getBookNameArray(String bibleCode) {
        return getStringArray(bibleCode, "bookNames");
    }

    public static String[] getBookNameAbbrArray(String bibleCode) {
        return getStringArray(bibleCode, "bookAbbrs");
    }

    /** Chapters per book; a Bible without its own list uses the config file's common one. */
    public static int[] getChapterCountArray(String bibleCode) {
        JSONArray counts = (JSONArray) getConfig(bibleCode).get("chapterCounts");
        return toIntArray(counts != null || bibleCode == null ? counts : (JSONArray) config.get("chapterCounts"));
    }

    /** The book numbers of a Bible that counts its books by number; null otherwise. */
    public static int[] getBookNumberArray(String bibleCode) {
        return toIntArray((JSONArray) getConfig(bibleCode).get("bookNumbers"));
    }

    /** The book numbers in a Bible's order; a Bible without its own list follows the Protestant order. */
    public static int[] getBookOrder(String bibleCode) {
        int[] numbers = getBookNumberArray(bibleCode);
        return numbers == null ? BibleConfig.PROTESTANT_BOOK_NUMBER_ARRAY : numbers;
    }

    /** The book id, 1 based, of a book; with book numbers, the id is the book number. */
    private static int getBookIndex(String bibleCode, int bookId) {
        if (BibleConfig.useBookNumber) {
            return Util.linearSearch(getBookOrder(bibleCode), bookId);
        }
        return bookId - 1;
    }

    public static String getBookNameByBookId(String bibleCode, int bookId) {
        return getArrayItem(getBookNameArray(bibleCode), getBookIndex(bibleCode, bookId));
    }

    public static String getBookNameAbbrByBookId(String bibleCode, int bookId) {
        return getArrayItem(getBookNameAbbrArray(bibleCode), getBookIndex(bibleCode, bookId));
    }

    private static String getArrayItem(String[] array, int index) {
        return array == null || index < 0 || index >= array.length ? null : array[index];
    }

    public static int getChapterCount(String bibleCode, int bookId, boolean useBookNumber) {
        int[] counts = getChapterCountArray(bibleCode);
        int index = useBookNumber ? getBookIndex(bibleCode, bookId) : bookId - 1;
        return counts == null || index < 0 || index >= counts.length ? 0 : counts[index];
    }

    public static int bookNumberToBookId(int bookNumber) {
        return Util.linearSearch(BibleConfig.PROTESTANT_BOOK_NUMBER_ARRAY, bookNumber) + 1;
    }

    /** 0 both testaments, 1 the Old only, 2 the New only. */
    public static int getTestament(String bibleCode) {
        BookItem item = getBibleItem(bibleCode);
        return item == null ? 0 : item.getTestament();
    }

    public static String getOldTestament(String bibleCode) {
        return getConfig(bibleCode).getAsString("oldTestament");
    }

    public static String getNewTestament(String bibleCode) {
        return getConfig(bibleCode).getAsString("newTestament");
    }

    public static String getDeuterocanonical(String bibleCode) {
        return getConfig(bibleCode).getAsString("deuterocanonical");
    }

    public static String getLanguage(String bibleCode) {
        return getConfig(bibleCode).getAsString("language");
    }

    public static boolean getIsRTL(String bibleCode) {
        BookItem item = getBibleItem(bibleCode);
        return item != null && item.getIsRTL() == 1;
    }

    /** The folder of the downloaded Bible databases and chapter audio files. */
    public static String getLocalFilePath(Context context) {
        File dir = new File(context.getExternalFilesDir(null), BuildConfig.LOCAL_STORAGE_PATH);
        dir.mkdirs();
        return dir.getPath();
    }

    /** The older per-translation folder of a Bible's downloaded audio. */
    public static String getLocalFilePathOld(Context context, String bibleCode) {
        return new File(context.getExternalFilesDir(null), bibleCode).getPath();
    }

    /** A KJV chapter's audio on the app's server; the config file's audio url "KJV" names it. */
    public static String getKJVAudio(Context context, Integer bookId, Integer chapterId) {
        return BibleConfig.getServerUrl(context) + "/bible/audio/kjv/" + bookId + "_" + chapterId + ".mp3";
    }

    /**
     * Opens a new handle on a Bible's database, which the caller closes; null when the Bible is
     * unknown or its database is not downloaded. A bundled database is copied out of the assets
     * (db/&lt;dbName&gt;.db) on first use.
     */
    public static SQLiteDatabase getDatabase(Context context, String bibleCode) {
        BookItem item = getBibleItem(bibleCode);
        if (item == null) {
            return null;
        }
        File file;
        if (item.getDownload() == 1) {
            file = new File(getLocalFilePath(context), item.getDbName() + ".db");
        } else {
            file = context.getDatabasePath(item.getDbName() + ".db");
            if (!file.exists()) {
                copyAsset(context, "db/" + item.getDbName() + ".db", file);
            }
        }
        if (!file.exists()) {
            return null;
        }
        return SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
    }

    private static synchronized void copyAsset(Context context, String assetName, File file) {
        file.getParentFile().mkdirs();
        File tmp = new File(file.getPath() + ".tmp");
        try (InputStream in = context.getAssets().open(assetName); OutputStream out = new FileOutputStream(tmp)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } catch (Exception e) {
            Log.e("jalbeza", "copy " + assetName, e);
            return;
        }
        tmp.renameTo(file);
    }

    /**
     * Verse id to {start, end} seconds in a chapter's audio, from the asset
     * audio/timing_&lt;bibleCode&gt;_&lt;audioType&gt;.json ({"book_chapter": [[verse, start, end], ...]});
     * null when there is no timing for it. With no audio type chosen, or only one, it is the
     * Bible's first audio track, as for VerseManager.getAudioUrl.
     */
    public static Map<Integer, Float[]> getAudioTimeMap(Context context, String bibleCode, String audioType, int bookId, int chapterId) {
        JSONArray audioArray = (JSONArray) getConfig(bibleCode).get("audio");
        if (audioArray != null && (audioType == null || audioArray.size() == 1)) {
            audioType = ((JSONObject) audioArray.get(0)).getAsString("code");
        }
        String json = Util.getTextFromAssetsFile(context, "audio/timing_" + bibleCode + "_" + audioType + ".json", "utf-8");
        JSONArray verses = json == null ? null : (JSONArray) ((JSONObject) JSONValue.parse(json)).get(bookId + "_" + chapterId);
        if (verses == null) {
            return null;
        }
        Map<Integer, Float[]> map = new HashMap<>();
        for (Object verse : verses) {
            JSONArray timing = (JSONArray) verse;
            map.put(((Number) timing.get(0)).intValue(),
                    new Float[]{((Number) timing.get(1)).floatValue(), ((Number) timing.get(2)).floatValue()});
        }
        return map;
    }

    /** The footnotes of a chapter, from the table the config file names; null when it names none. */
    public static List<CommentInfo> getCommentList(Context context, SQLiteDatabase db, String bibleCode, int bookId, int chapterId) {
        String table = getConfig(bibleCode).getAsString("commentTable");
        if (table == null || db == null) {
            return null;
        }
        List<CommentInfo> list = new ArrayList<>();
        Cursor cursor = db.rawQuery("select marker, content from " + table + " where book_id = ? and chapter_id = ?",
                new String[]{String.valueOf(bookId), String.valueOf(chapterId)});
        while (cursor.moveToNext()) {
            CommentInfo info = new CommentInfo();
            info.marker = cursor.getString(0);
            info.content = cursor.getString(1);
            list.add(info);
        }
        DBUtil.closeCursor(cursor);
        return list;
    }
}
