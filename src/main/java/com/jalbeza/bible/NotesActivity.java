package com.jalbeza.bible;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.core.util.Consumer;

import com.jalbeza.setting.BibleConfig;
import com.jalbeza.util.HttpUtil;
import com.jalbeza.util.VarConsumer;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * Notes and bookmarks on verses: the local note database with its bookmark table, the notes of a
 * chapter from the server, and the note editor shared by the reading page and the forum.
 */
public class NotesActivity {
    private static Consumer<Uri> pendingImageCallback;

    /**
     * Opens the local note database, which the caller closes. It holds the bookmark table that
     * BookmarksActivity reads and writes.
     */
    public static SQLiteDatabase getNoteDatabase(Context context) {
        SQLiteDatabase db = context.openOrCreateDatabase("note.db", Context.MODE_PRIVATE, null);
        db.execSQL("create table if not exists bookmark(id INTEGER PRIMARY KEY AUTOINCREMENT, book_id INTEGER, chapter_id INTEGER,"
                + " verse_id INTEGER, bible_code TEXT, book_name TEXT, content TEXT, color TEXT)");
        return db;
    }

    /**
     * Asks the server for the notes on a chapter (verseId 0) or on one verse, and hands
     * (bibleCode, JSONArray of {id, verse_id, bible_code, content, image_list, media}) to the
     * callback; the array is null when the request fails.
     */
    public static void requestRemoteNoteList(Context context, int bookId, int chapterId, int verseId, String bibleCode, VarConsumer consumer) {
        String url = BibleConfig.getServerUrl(context) + "/topic/notes?json=1&bibleCode=" + bibleCode
                + "&bookId=" + bookId + "&chapterId=" + chapterId + (verseId > 0 ? "&verseId=" + verseId : "");
        HttpUtil.requestAsync(context, url, null, bytes -> {
            JSONObject reply = JSONValue.optParseJSONObject(bytes);
            consumer.accept(bibleCode, reply == null ? null : reply.get("note_list"));
        }, error -> consumer.accept(bibleCode, null));
    }

    public static Consumer<Uri> getPendingImageCallback() {
        return pendingImageCallback;
    }

    public static void clearPendingImageCallback() {
        pendingImageCallback = null;
    }
}
