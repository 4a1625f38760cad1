/*
 * Drives the chapter reading screen. It reads the verses of up to three translations from SQLite,
 * merges them verse by verse into an HTML page built from an asset template, and shows the page in
 * a WebView whose JavaScript calls back through the "jsInterface" bridge for selection, bookmarks,
 * notes, sharing, references, swipes and playback. The static state is current book and chapter,
 * verseList (the page's rows in paragraph order), per-translation audio timing lists and
 * selectedIndex. buildChapter rebuilds this state and the speech and audio paths read it. A
 * chapter change builds the template on a background thread or the calling thread, then posts an
 * "updateChapter" message that MyHandler runs on the main looper by reflection. Scroll targets and
 * notes that arrive before onPageFinished are held until the page has loaded.
 */
package com.jalbeza.bible;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.jalbeza.audio.AudioButton;
import com.jalbeza.audio.AudioLink;
import com.jalbeza.audio.AudioPlayer;
import com.jalbeza.audio.AudioUtil;
import com.jalbeza.audio.AudioView;
import com.jalbeza.audio.DownloadButton;
import com.jalbeza.audio.SpeakPlayService;
import com.jalbeza.dto.AudioInfo;
import com.jalbeza.dto.BookItem;
import com.jalbeza.dto.CommentInfo;
import com.jalbeza.dto.NoteInfo;
import com.jalbeza.dto.TimingInfo;
import com.jalbeza.dto.VerseInfo;
import com.jalbeza.forum.ForumActivity;
import com.jalbeza.setting.AudioSettingView;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.user.SigninActivity;
import com.jalbeza.util.BackgroundRunner;
import com.jalbeza.util.DBUtil;
import com.jalbeza.util.HttpUtil;
import com.jalbeza.util.NestedScrollWebView;
import com.jalbeza.util.TaskRunner;
import com.jalbeza.util.Util;
import com.jalbeza.util.VarConsumer;
import com.jalbeza.util.ViewUtil;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

public class VerseManager {
    /**
     * Assigned by the constructor and used by every static method that posts to the UI thread
     * (scrollToVerse, selectChapter, selectChapterSync), so a VerseManager must exist before any
     * of them runs; a newer instance replaces it.
     */
    private static MyHandler myHandler;
    /**
     * Current chapter, kept as a book_number when BibleConfig.useBookNumber is set and as a
     * book_id otherwise; the chapter methods change it only after a template has been built.
     */
    public static int bookId, chapterId;
    /**
     * Pending scroll target, consumed and reset to 0 in onPageFinished; 0 means no scroll is
     * pending. selectChapter and selectChapterSync also write it into the view history entry.
     */
    public static int needScrollVerseId;
    public static String needScrollBibleCode;
    /**
     * One entry per rendered verse paragraph (verse id above 0), with the translations interleaved
     * in page order, so a row index sent by the page's JavaScript indexes straight into this list;
     * headings have no entry.
     */
    static List<VerseInfo> verseList = new ArrayList<>();
    /**
     * Timing lists in seconds for the first, second and third translation, filled by buildVerse
     * only for translations that have an audio time map.
     */
    static List<TimingInfo> audioTimeList = new ArrayList<>();
    static List<TimingInfo> audioTimeSecondList = new ArrayList<>();
    static List<TimingInfo> audioTimeThirdList = new ArrayList<>();
    /**
     * Verse id last highlighted or selected for the first translation and for the others;
     * buildChapter resets both to -1 so the first progress update always scrolls.
     */
    static int lastAudioIndex, lastAudioSecondIndex;
    /**
     * Row index of the verse last selected or spoken; -1 means before the first row, since
     * getCurrentSpeakVerse starts searching at selectedIndex + 1.
     */
    static int selectedIndex = -1;
    /**
     * Row whose note list or note editor was opened last; the note callbacks use it to redraw that
     * row's note marker.
     */
    static int lastNoteIndex;
    /**
     * Keyed "code_book_chapter" to the chapter's AudioInfo (null when it has no audio) and
     * "code_book_chapter_has_verse" to a marker saying the translation produced rows;
     * updateAudioPanel reads both.
     */
    static HashMap<String, AudioInfo> audioUrlMap = new HashMap<>();
    private final ComponentActivity mainActivity;
    ActivityResultLauncher<Intent> loginLauncher;
    ActivityResultLauncher<Intent> imagePickerLauncher;
    /**
     * Highest verse id rendered in the current chapter; updateDownloadButton passes it to the
     * audio settings view.
     */
    static int maxVerseId;
    /**
     * Row key remembered while the sign-in screen is open, so loginLauncher can reopen the editor
     * for the same row.
     */
    private String lastRowIndexString;
    /**
     * False from loadDataWithBaseURL until onPageFinished; while false, note lists are queued
     * instead of being pushed into the page.
     */
    private boolean isPageLoaded = false;
    /**
     * Note lists per translation code that arrived before the page finished loading;
     * onPageFinished applies and clears them.
     */
    private final Map<String, JSONArray> needLoadNotesMap = new HashMap<>();

    /**
     * Must run while the activity is being created, because the two result launchers are
     * registered here and the WebView is found by id.
     */
    public VerseManager(ComponentActivity activity) {
        mainActivity = activity;
        // Bound to the main looper so messages posted from background chapter builds touch views
        // on the UI thread.
        myHandler = new MyHandler(activity, this, Looper.getMainLooper());

        // The floating button hides itself and reveals the audio layout.
        ImageButton fab = activity.findViewById(R.id.fab_audio_view);
        fab.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        fab.setVisibility(View.GONE);
                        activity.findViewById(R.id.audioLayout).setVisibility(View.VISIBLE);
                    }
                });

        // Result code 200 is the sign-in screen's success value checked here; on success the
        // editor reopens for the row that was clicked before sign-in.
        loginLauncher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == 200) {
                openEdit(lastRowIndexString);
            }
        });

        // The pick callback is held statically by NotesActivity; it is cleared after any result,
        // cancelled ones included, so a stale callback cannot receive a later pick.
        imagePickerLauncher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            Consumer<android.net.Uri> cb = NotesActivity.getPendingImageCallback();
            if (cb != null) {
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    Uri uri = result.getData().getData();
                    cb.accept(uri);
                }
                NotesActivity.clearPendingImageCallback();
            }
        });

        // A transparent WebView lets the tiled background set by updateVerseBackground, or the
        // dark theme, show through.
        WebView webView = activity.findViewById(R.id.verse_web_view);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setJavaScriptEnabled(true);
        // Public methods marked @JavascriptInterface become callable from the page as
        // jsInterface.name(...); they run on the WebView's bridge thread, not the UI thread.
        webView.addJavascriptInterface(this, "jsInterface");
        // Both overloads return true, which cancels every navigation, so links inside the chapter
        // page never replace it; references go through clickReference instead.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return true;
            }

            // Runs after each loadDataWithBaseURL from updateChapter: marks the page ready,
            // performs any pending scroll, then flushes notes that were queued while loading.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                isPageLoaded = true;
                if (needScrollVerseId > 0) {
                    // The id is copied and cleared before scrolling so a later reload of the same
                    // page does not repeat the jump.
                    int verseId = needScrollVerseId;
                    needScrollVerseId = 0;
                    scrollToVerse(activity, needScrollBibleCode, verseId);
                }
                // Each queued note list is applied once, then the map is emptied.
                if (needLoadNotesMap.isEmpty()) {
                    return;
                }
                for (String bibleCode : needLoadNotesMap.keySet()) {
                    JSONArray array = needLoadNotesMap.get(bibleCode);
                    if (array != null && !array.isEmpty()) {
                        updateNotes(array);
                    }
                }
                needLoadNotesMap.clear();
            }
        });

        // The first chapter is restored on the serial background executor, the same queue
        // selectChapter uses.
        BackgroundRunner.executeSerial(this::initBookAndChapter);
    }

    /**
     * Restores the saved book and chapter and builds that chapter. Until AudioLink reports its
     * configuration ready, it re-posts itself on the main-looper handler every 200 ms, so every
     * retry after the first runs on the UI thread.
     */
    public void initBookAndChapter() {
        if (!AudioLink.bibleConfigReady) {
            myHandler.postDelayed(this::initBookAndChapter, 200);
            return;
        }
        SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        String firstBibleCode = sharedPreferences.getString("first_bible_code", null);
        final int testament = AudioLink.getTestament(firstBibleCode);
        bookId = sharedPreferences.getInt("book", 0);
        // In book-number mode a missing book takes the first entry of the translation's book
        // number array, or a fixed default chosen by testament when there is none; a stored value
        // above the accepted range is replaced the same way.
        if (BibleConfig.useBookNumber) {
            if (bookId == 0) {
                int[] bookNumberArray = AudioLink.getBookNumberArray(firstBibleCode);
                if (bookNumberArray == null) {
                    if (testament < 2) {
                        bookId = 10;
                    } else {
                        bookId = 470;
                    }
                } else {
                    bookId = bookNumberArray[0];
                }
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("book", bookId);
                editor.apply();
            } else if (bookId > 730) {
                bookId = testament < 2 ? 10 : 470;
                chapterId = 1;
                sharedPreferences.edit().putInt("book", bookId).apply();
            }
        } else {
            // In book-id mode a missing book defaults by testament; the value is written back on
            // every start.
            if (bookId == 0) {
                if (testament < 2) {
                    bookId = 1;
                } else {
                    bookId = 40;
                }
            }
            sharedPreferences.edit().putInt("book", bookId).apply();
        }

        // A chapter above 150 is treated as corrupt, reset to 1 and persisted.
        chapterId = sharedPreferences.getInt("chapter", 1);
        if (chapterId > 150) {
            chapterId = 1;
            sharedPreferences.edit().putInt("chapter", chapterId).apply();
        }

        // Returns at once; the page appears once the background build posts "updateChapter".
        selectChapter(mainActivity, bookId, chapterId);
    }

    /**
     * Returns the first row of the given translation whose verse id is strictly greater than
     * verseId and whose content is not blank, or null. For example, verseId 0 yields the first
     * real verse, and verseId 5 skips rows 1 to 5.
     */
    private static VerseInfo loopVerseList(String bibleCode, int verseId, List<VerseInfo> verseList) {
        if (verseList == null) {
            return null;
        }
        for (int i = 0; i < verseList.size(); i++) {
            VerseInfo verseInfo = verseList.get(i);
            if (verseInfo.bibleCode.equalsIgnoreCase(bibleCode) && verseInfo.verseId > verseId
                    && verseInfo.content != null && !verseInfo.content.trim().isEmpty()) {
                return verseInfo;
            }
        }
        return null;
    }

    /**
     * Finds the verse to speak after verseId. The order is: the next verse in the given list; with
     * repeatVerse, the chapter's first verse; otherwise the first verse of the following chapter,
     * read from the database for this one translation. That verse's content is prefixed with the
     * book name and chapter, e.g. "Name 4. text". Returns null past the last chapter.
     */
    static VerseInfo getSpeakVerse(Context mainActivity, String bibleCode, int bookId, int chapterId, int verseId, boolean repeatVerse, List<VerseInfo> verseList) {
        VerseInfo verseInfo = loopVerseList(bibleCode, verseId, verseList);
        if (verseInfo != null) {
            return verseInfo;
        }

        if (repeatVerse) { // first verse
            return loopVerseList(bibleCode, 0, verseList);
        }

        // Only this translation's chapter counts decide the next chapter here, because the second
        // code is passed as null.
        int[] nextBookIdAndChapterId = getNextBookIdAndChapterId(mainActivity, BibleConfig.useBookNumber, bibleCode, null, bookId, chapterId);
        if (nextBookIdAndChapterId == null) {
            return null;
        }

        verseList = getVerseList(mainActivity, bibleCode, nextBookIdAndChapterId[0], nextBookIdAndChapterId[1]);
        verseInfo = loopVerseList(bibleCode, 0, verseList);
        if (verseInfo != null) {
            verseInfo.content = AudioLink.getBookNameByBookId(bibleCode, nextBookIdAndChapterId[0]) + " " + nextBookIdAndChapterId[1] + ". " + verseInfo.content;
        }
        return verseInfo;
    }

    /**
     * Uses the in-memory verseList when the request is for the chapter on screen, and reads the
     * chapter from its database otherwise; "audio_repeat" decides whether the chapter wraps.
     */
    public static VerseInfo getNextSpeakVerse(Context mainActivity, String bibleCode, int bookId, int chapterId, int verseId) {
        SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        boolean repeatVerse = sharedPreferences.getBoolean("audio_repeat", false);
        if (bookId == VerseManager.bookId && chapterId == VerseManager.chapterId) {
            return getSpeakVerse(mainActivity, bibleCode, bookId, chapterId, verseId, repeatVerse, verseList);
        }
        List<VerseInfo> verseList = getVerseList(mainActivity, bibleCode, bookId, chapterId);
        return getSpeakVerse(mainActivity, bibleCode, bookId, chapterId, verseId, repeatVerse, verseList);
    }

    // Get the next bible verse to read aloud
    public static VerseInfo getCurrentSpeakVerse(Activity activity, String bibleCode) {
        // Advances selectedIndex to the next speakable row, so repeated calls walk the chapter one
        // verse at a time.
        boolean found = false;
        for (int i = selectedIndex + 1; i < verseList.size(); i++) {
            VerseInfo verseInfo = verseList.get(i);
            if (verseInfo.bibleCode.equalsIgnoreCase(bibleCode) && verseInfo.content != null && !verseInfo.content.trim().isEmpty()) {
                selectedIndex = i;
                found = true;
                break;
            }
        }

        // When the chapter is exhausted, the search restarts at row 0. With "audio_repeat" it
        // restarts in the same chapter; otherwise goNext must first rebuild verseList for the
        // following chapter on this thread.
        if (!found) { // load next chapter
            selectedIndex = -1;
            boolean repeatChapter = activity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).getBoolean("audio_repeat", false);
            if (repeatChapter || goNext(activity)) {
                for (int i = selectedIndex + 1; i < verseList.size(); i++) {
                    VerseInfo verseInfo = verseList.get(i);
                    if (verseInfo.bibleCode.equalsIgnoreCase(bibleCode) && verseInfo.content != null && !verseInfo.content.trim().isEmpty()) {
                        selectedIndex = i;
                        found = true;
                        break;
                    }
                }
            }
        }

        // The chosen row is scrolled into view, and a speech-ready copy is returned.
        if (found) {
            VerseInfo verseInfo = verseList.get(selectedIndex);
            scrollToVerse(activity, bibleCode, verseInfo.verseId);
            // A row with verse id 0 is spoken with the book name in front of its text.
            String content = SpeakPlayService.convertVerseContent(verseInfo.verseId == 0 ? (AudioLink.getBookNameByBookId(bibleCode, verseInfo.bookId) + ". " + verseInfo.content) : verseInfo.content);
            // A clone receives the converted text so the displayed row in verseList keeps its
            // original content.
            VerseInfo clone = verseInfo.clone();
            clone.content = content;
            return clone;
        }
        return null;
    }

    /**
     * Moves to the previous chapter, with chapter counts taken from the first and second
     * translations, and shows a toast when already at the start.
     */
    public static void goPrevious(Activity activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        String firstBibleCode = sharedPreferences.getString("first_bible_code", null);
        String secondBibleCode = sharedPreferences.getString("second_bible_code", null);
        int[] bookIdAndChapterId = getPreviousBookIdAndChapterId(activity, BibleConfig.useBookNumber, firstBibleCode, secondBibleCode, bookId, chapterId);
        if (bookIdAndChapterId == null) {
            Toast.makeText(activity, R.string.no_previous_chapter, Toast.LENGTH_SHORT).show();
            return;
        }

        selectChapter(activity, bookIdAndChapterId[0], bookIdAndChapterId[1]);
    }

    /**
     * Builds the next chapter synchronously and returns whether one existed; at the end it shows a
     * toast and returns false, which stops getCurrentSpeakVerse.
     */
    public static boolean goNext(Activity activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        String firstBibleCode = sharedPreferences.getString("first_bible_code", null);
        String secondBibleCode = sharedPreferences.getString("second_bible_code", null);
        int[] bookIdAndChapterId = getNextBookIdAndChapterId(activity, BibleConfig.useBookNumber, firstBibleCode, secondBibleCode, bookId, chapterId);
        if (bookIdAndChapterId != null) {
            // Built before returning, so getCurrentSpeakVerse reads the next chapter's rows.
            selectChapterSync(activity, bookIdAndChapterId[0], bookIdAndChapterId[1]);
        } else {
            Toast.makeText(activity, R.string.no_next_chapter, Toast.LENGTH_SHORT).show();
        }
        return bookIdAndChapterId != null;
    }

    /**
     * selectChapter only schedules the build, so this catch sees failures of the scheduling step;
     * failures during the background build are not caught here.
     */
    public void reloadVerse(Context mainActivity) {
        try {
            selectChapter(mainActivity, bookId, chapterId);
        } catch (Exception e) {
            SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
            String firstBibleCode = sharedPreferences.getString("first_bible_code", null);
            String secondBibleCode = sharedPreferences.getString("second_bible_code", null);
            // The report carries the chosen translations and the chapter so a failure can be
            // reproduced.
            String message = "first:" + firstBibleCode + " second:" + secondBibleCode + " bid:" + bookId + " cid:" + chapterId;
            HttpUtil.reportException(this.mainActivity, message, e);
            Log.e("jalbeza", message, e);
        }
    }

    // highlight the verse that is playing
    public void processAudioProgress(long position, String bibleCode) {
        // Highlights the playing verse. The player position in milliseconds is matched against the
        // timing list in seconds, and the page scrolls to the row of the matched verse. Nothing
        // happens while a single verse repeats, or when the position falls in no interval.
        SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        String firstBibleCode = sharedPreferences.getString("first_bible_code", null);
        boolean repeatVerse = sharedPreferences.getBoolean("verse_repeat", false);
        if (repeatVerse) {// repeat playing, no need to scroll
            return;
        }

        int verseId = -1, lastIndex;
        List<TimingInfo> timingList;
        // Only the first translation uses audioTimeList; any other code is matched against the
        // second list.
        if (bibleCode.equalsIgnoreCase(firstBibleCode)) {
            lastIndex = this.lastAudioIndex;
            timingList = this.audioTimeList;
        } else {
            lastIndex = this.lastAudioSecondIndex;
            timingList = this.audioTimeSecondList;
        }
        if (timingList.isEmpty()) {
            return;
        }

        // The first interval containing the position wins. For example, start 12.5 and end 15.0
        // match positions 12500 to 14999 ms.
        for (int i = 0; i < timingList.size(); i++) {
            TimingInfo timingInfo = timingList.get(i);
            float startTime = timingInfo.start, endTime = timingInfo.end;
            // An end before the start, such as an unset end of 0, is stretched to start + 999
            // seconds, so the verse covers the rest of the recording.
            if (endTime < startTime) {
                endTime = startTime + 999;
            }
            if (position >= startTime * 1000 && position < endTime * 1000) {
                verseId = timingInfo.verseId;
                break;
            }
        }

        // The last-played value is a verse id, here and in selectRow.
        if (verseId < 0 || verseId == lastIndex) {
            return;
        }

        // The row index is kept one-based so -1 still means not found; a match at i = 4 becomes 5
        // and is decremented back to row 4 before scrolling.
        int rowIndex = -1;
        for (int i = 0; i < verseList.size(); i++) {
            VerseInfo verseInfo = verseList.get(i);
            if (verseInfo.bibleCode.equalsIgnoreCase(bibleCode) && verseInfo.verseId == verseId) {
                rowIndex = i + 1;
                break;
            }
        }

        if (rowIndex < 0 || rowIndex > verseList.size()) {
            return;
        }

        rowIndex--;
        scrollToRow(rowIndex);

        // The verse id is remembered so later progress ticks inside the same verse do not scroll
        // again.
        if (bibleCode.equalsIgnoreCase(firstBibleCode)) {
            lastAudioIndex = verseId;
        } else {
            lastAudioSecondIndex = verseId;
        }
    }

    /**
     * The argument is a verseList row index, which matches the paragraph order on the page.
     */
    public void scrollToRow(int rowIndex) {
        // Calls the page's scrollToRow function; it touches the WebView, so callers from other
        // threads go through makeScrollToRow.
        WebView webView = mainActivity.findViewById(R.id.verse_web_view);
        Util.executeJavascript(webView, "javascript:scrollToRow(" + rowIndex + ")");
    }

    /**
     * Sets selectedIndex to the row of the verse in the given translation, then asks the UI thread
     * to scroll there. When no row matches, selectedIndex is unchanged and the scroll goes to the
     * previously selected row.
     */
    public static void scrollToVerse(Context mainActivity, String bibleCode, int verseId) {
        for (int i = 0; i < verseList.size(); i++) {
            VerseInfo verseInfo = verseList.get(i);
            if (verseInfo.verseId == verseId && verseInfo.bibleCode.equalsIgnoreCase(bibleCode)) {
                selectedIndex = i;
                break;
            }
        }

        // The "action" string names a VerseManager method that MyHandler calls by reflection with
        // (Context, Bundle), so renaming makeScrollToRow breaks this message at run time only.
        Message message = myHandler.obtainMessage();
        Bundle data = new Bundle();
        data.putString("action", "makeScrollToRow");
        data.putInt("rowIndex", selectedIndex);
        message.setData(data);
        message.sendToTarget();
    }

    /**
     * Reached only through MyHandler's reflective dispatch; its name and (Context, Bundle)
     * parameters must match the posted action.
     */
    void makeScrollToRow(Context mainActivity, Bundle data) {
        int rowIndex = data.getInt("rowIndex");
        scrollToRow(rowIndex);
    }

    /**
     * Applies a saved note from the result intent to the row in lastNoteIndex: the page shows the
     * note image, and the row keeps the "content" and "noteId" extras (0 when absent).
     */
    public void afterSaveNote(Intent data) {
        WebView webView = mainActivity.findViewById(R.id.verse_web_view);
        Util.executeJavascript(webView, "javascript:setNoteImage(" + lastNoteIndex + ")");
        VerseInfo verseInfo = verseList.get(lastNoteIndex);
        verseInfo.noteContent = data.getStringExtra("content");
        verseInfo.noteId = data.getIntExtra("noteId", 0);
    }

    /**
     * Updates the text of the note whose id matches the "id" of the "update_item" extra; only the
     * first matching row changes.
     */
    public void afterUpdateNote(Intent data) {
        Serializable serializable = data.getSerializableExtra("update_item");
        // A broadcast's extras come back from the parcel as a plain map.
        if (serializable instanceof Map) {
            // The map is wrapped in a JSONObject to use its opt accessors, which return defaults
            // for missing keys.
            JSONObject jsonObject = new JSONObject();
            jsonObject.putAll((Map<String, ?>) serializable);
            for (int i = 0; i < verseList.size(); i++) {
                VerseInfo verseInfo = verseList.get(i);
                if (verseInfo.noteId == jsonObject.optInt("id")) {
                    verseInfo.noteContent = jsonObject.optString("content");
                    break;
                }
            }
        }
    }

    /**
     * Matches each note item to a row by "verse_id" and exact, case-sensitive "bible_code". It
     * stores the note id, content, images and media on the row, then tells the page which rows now
     * have notes. For example, rows 2 and 7 produce javascript:updateNotes('2,7').
     */
    private void updateNotes(JSONArray items) {
        WebView webView = mainActivity.findViewById(R.id.verse_web_view);
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            JSONObject jsonObject = items.optJSONObject(i);
            if (jsonObject == null) {
                continue;
            }
            int verseId = jsonObject.optInt("verse_id");
            String bibleCode = jsonObject.optString("bible_code");
            // Only the first row with that verse and translation takes the note.
            for (int j = 0; j < verseList.size(); j++) {
                VerseInfo verseInfo = verseList.get(j);
                if (verseInfo.verseId == verseId && verseInfo.bibleCode.equals(bibleCode)) {
                    verseInfo.noteId = jsonObject.optInt("id");
                    verseInfo.noteContent = jsonObject.optString("content");
                    verseInfo.imageUrl = jsonObject.optString("image_list");
                    verseInfo.audioUrl = jsonObject.optString("media");
                    list.add(j);
                    break;
                }
            }
        }

        if (!list.isEmpty()) {
            // The script runs on the UI thread because note lists also arrive from network
            // callbacks.
            String javascript = "javascript:updateNotes('" + TextUtils.join(",", list) + "')";
            mainActivity.runOnUiThread(() -> Util.executeJavascript(webView, javascript));
        }
    }

    /**
     * Swipe handlers from the page; they change chapter from the bridge thread.
     */
    @JavascriptInterface
    public void onSwipeLeft() {
        goPrevious(mainActivity);
    }

    @JavascriptInterface
    public void onSwipeRight() {
        goNext(mainActivity);
    }

    /**
     * Adds or removes a bookmark for a row. Any op other than "true" removes it, because the
     * remove flag passed on is !add. The color is the part of the CSS file name between the first
     * "_" and the first ".", e.g. "bm_ABC.css" gives "ABC".
     */
    @JavascriptInterface
    public void clickBookmark(String rowIndexString, String op, String cssFileName) {
        int rowIndex = Integer.parseInt(rowIndexString);
        boolean add = "true".equalsIgnoreCase(op);
        VerseInfo verseInfo = verseList.get(rowIndex);
        String bookName = AudioLink.getBookNameByBookId(verseInfo.bibleCode, bookId);
        String content = verseList.get(rowIndex).content;
        String color = cssFileName.substring(cssFileName.indexOf("_") + 1, cssFileName.indexOf("."));
        BookmarksActivity.bookmark(mainActivity, bookName, content, bookId, chapterId, verseInfo.verseId, verseInfo.bibleCode, !add, color);
    }

    /**
     * Opens the note list for the row's verse on the first tab, and remembers the row so
     * afterSaveNote can mark it.
     */
    @JavascriptInterface
    public void clickNoteList(String rowIndexString) {
        int rowIndex = Integer.parseInt(rowIndexString);
        lastNoteIndex = rowIndex;
        VerseInfo verseInfo = verseList.get(rowIndex);
        Intent intent = new Intent(mainActivity, ForumActivity.class);
        intent.putExtra("bibleCode", verseInfo.bibleCode);
        intent.putExtra("bookId", bookId);
        intent.putExtra("chapterId", chapterId);
        intent.putExtra("verseId", verseInfo.verseId);
        intent.putExtra("tab_index", 0);
        mainActivity.startActivity(intent);
    }

    /**
     * Without a signed-in user (user_id 0 or less), the row key is saved and sign-in is launched;
     * the result handler reopens the editor with that key.
     */
    @JavascriptInterface
    public void clickEdit(String key) {
        long userId = mainActivity.getSharedPreferences("user", Context.MODE_PRIVATE).getLong("user_id", 0);
        if (userId <= 0) {
            Intent intent = new Intent(mainActivity, SigninActivity.class);
            intent.putExtra("requestCode", 200);
            lastRowIndexString = key;
            loginLauncher.launch(intent);
        } else {
            openEdit(key);
        }
    }

    /**
     * Opens the note editor for a row. The key must be all digits, which also rejects a null key
     * after sign-in. A new note is prefilled with the reference "Book chapter:verse". The callback
     * updates the row, drops the chapter's cached note list and redraws the note marker.
     */
    void openEdit(String key) {
        if (key == null || !key.matches("\\d+")) {
            return;
        }

        int rowIndex = Integer.parseInt(key);
        lastNoteIndex = rowIndex;
        VerseInfo verseInfo = verseList.get(rowIndex);
        String bookName = AudioLink.getBookNameByBookId(verseInfo.bibleCode, bookId);
        // An existing note shows its text; a verse without one starts from its reference text.
        String content = verseInfo.noteContent == null ? (bookName + " " + chapterId + ":" + verseInfo.verseId) : verseInfo.noteContent;
        int entityId = verseInfo.noteId;
        WeakReference<Activity> reference = new WeakReference<>(mainActivity);
        // The callback receives the saved note id, its text and a change object; the activity is
        // held weakly so an open dialog does not keep it alive.
        VarConsumer finish = objects -> {
            if (objects == null || objects.length < 2) {
                return;
            }
            // Same cache keys as getCachedNoteList and updateChapter, "code,book,chapter" and
            // "code,book,chapter,time"; removing them forces the next chapter load to fetch notes
            // again.
            String key0 = String.join(",", verseInfo.bibleCode, String.valueOf(verseInfo.bookId), String.valueOf(verseInfo.chapterId));
            String key1 = String.join(",", key0, "time");
            Activity activity1 = reference.get();
            activity1.getSharedPreferences("note", Context.MODE_PRIVATE).edit().remove(key0).remove(key1).apply();
            verseInfo.noteContent = objects[1].toString();
            // The note id is taken only when it arrives as an Integer, and 0 otherwise.
            verseInfo.noteId = (objects[0] instanceof Integer) ? ((int) objects[0]) : 0;
            // Image and media fields change only when the editor reports them changed, so
            // untouched attachments keep their values.
            if (objects[2] instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) objects[2];
                if (jsonObject.optBoolean("imageChanged")) {
                    verseInfo.imageUrl = jsonObject.optString("image_list");
                }
                if (jsonObject.optBoolean("audioChanged")) {
                    verseInfo.audioUrl = jsonObject.optString("media");
                }
            }
            Activity activity2 = reference.get();
            activity2.runOnUiThread(() -> {
                WebView webView = activity2.findViewById(R.id.verse_web_view);
                Util.executeJavascript(webView, "javascript:setNoteImage(" + lastNoteIndex + ")");
            });
        };

        // The dialog is shown on the UI thread, because this method can run on the bridge thread.
        mainActivity.runOnUiThread(() -> NotesActivity.showEditNoteDialog(mainActivity, verseInfo.noteId, false, 0, entityId, -1, bookId, chapterId, verseInfo.verseId,
                verseInfo.bibleCode, bookName, content, null, verseInfo.imageUrl, verseInfo.audioUrl, finish, imagePickerLauncher));
    }

    /**
     * Shares a row as plain text through the system chooser.
     */
    @JavascriptInterface
    public void clickShare(String rowIndexString) {
        int rowIndex = Integer.parseInt(rowIndexString);
        VerseInfo verseInfo = verseList.get(rowIndex);
        String shortName = AudioLink.getBookNameByBookId(verseInfo.bibleCode, bookId);
        String content = verseInfo.content;
        // HTML tags are stripped so the shared text holds only the verse words.
        content = content.replaceAll("<[^>]+>", "");
        // The shared text is "Name chapter:verse", a newline, then the content; the chooser title
        // repeats the reference.
        String text = shortName + " " + chapterId + ":" + verseInfo.verseId + " \n" + content;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        String title = mainActivity.getResources().getString(R.string.share_verse) + ":" + shortName +
                " " + chapterId + ":" + verseInfo.verseId;
        mainActivity.startActivity(Intent.createChooser(intent, title));
    }

    /**
     * Calls AudioUtil.openStrongItem by name through reflection, so the target method's signature
     * must stay (Activity, String, String).
     */
    @JavascriptInterface
    public void clickStrong(String text, String language) {
        Util.invokeStaticMethod("openStrongItem", AudioUtil.class, new Class[]{Activity.class, String.class, String.class}, new Object[]{mainActivity, text, language});
    }

    /**
     * Follows a cross reference written as "B:book chapter:verse". For example, "B:12 3:4" opens
     * book 12, chapter 3 and queues a scroll to verse 4 in the given translation. The chapter is
     * built on the calling thread, and a snackbar reports a failed build.
     */
    @JavascriptInterface // openHyperlink
    public void clickReference(String content, String needScrollBibleCode) {
        Pattern pattern = Pattern.compile("B:(\\d+)\\s(\\d+):(\\d+)");
        Matcher matcher = pattern.matcher(content);
        if (matcher.find() && matcher.groupCount() >= 3) {
            int bookId = Integer.parseInt(matcher.group(1));
            int chapterId = Integer.parseInt(matcher.group(2));
            int verseId = Integer.parseInt(matcher.group(3));
            // References carry book numbers, so in book-id mode they are converted; a result of 0
            // or less is ignored.
            if (!BibleConfig.useBookNumber) {
                bookId = AudioLink.bookNumberToBookId(bookId);
            }
            if (bookId > 0) {
                // The scroll target is set before the build, so both the history entry and
                // onPageFinished use it.
                VerseManager.needScrollBibleCode = needScrollBibleCode;
                VerseManager.needScrollVerseId = verseId;
                if (!selectChapterSync(mainActivity, bookId, chapterId)) {
                    Snackbar.make(Util.getActivityRootView(mainActivity), R.string.go_chapter_error, Snackbar.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Starts playback at a row. A translation with no audio array is spoken through text-to-speech
     * from that verse. Otherwise the player is stopped when it holds another chapter, paused when
     * playing, and the translation's audio view restarts it in the given repeat mode.
     */
    void playFromVerse(String rowIndexString, int repeat) {
        int rowIndex = Integer.parseInt(rowIndexString);
        VerseInfo verseInfo = verseList.get(rowIndex);
        BookItem bookItem = AudioLink.bibleMap.get().get(verseInfo.bibleCode);
        // A translation missing from bibleMap falls through to the audio-player path.
        if (bookItem != null && bookItem.getAudioArray() == null) {
            String verse = SpeakPlayService.convertVerseContent(verseInfo.content);
            speakFromVerse(verseInfo.bibleCode, verseInfo.bookId, verseInfo.chapterId, verseInfo.verseId, verse);
            return;
        }
        // The player's "bookId" and "chapterId" params are unboxed to int for the comparison.
        AudioPlayer audioPlayer = AudioPlayer.getInstance(mainActivity);
        int playingBookId = (int) audioPlayer.getParam("bookId");
        int playingChapterId = (int) audioPlayer.getParam("chapterId");
        if (playingBookId != bookId || playingChapterId != chapterId) {
            audioPlayer.stop();
        }
        // A playing player is paused here, so the audio view restarts from a paused state.
        if (audioPlayer.playerStatus == AudioPlayer.STATUS_PLAYING) {
            audioPlayer.pause();
        }
        // Called on the JavaScript bridge thread: the audio view belongs to the UI thread.
        mainActivity.runOnUiThread(() -> {
            ViewGroup group = mainActivity.findViewById(R.id.audioLayout);
            AudioView audioView = group.findViewWithTag("audio_view_" + verseInfo.bibleCode);
            audioView.startPlayAudio(repeat);
        });
    }

    /**
     * Goes back to the previous chapter in "view_history", a "$"-joined list of
     * "code#book#chapter#verse" entries. Entries for the current chapter are popped and skipped;
     * the first other entry is opened and scrolled to its verse. For example, history
     * "a#1#1#0$a#1#2#5$a#1#3#0" seen from book 1 chapter 3 saves "a#1#1#0", opens chapter 2 and
     * scrolls to verse 5 in "a".
     */
    @JavascriptInterface // click chapter back button
    public void clickChapterBack(String rowIndexString) {
        int rowIndex = Integer.parseInt(rowIndexString);
        VerseInfo verseInfo = verseList.get(rowIndex);
        SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        String viewHistory = sharedPreferences.getString("view_history", "");
        // An empty history splits into one empty item, which fails the pattern below and shows "no
        // previous chapter".
        String[] itemArray = viewHistory.split("\\$");
        Stack<String> stack = new Stack<>();
        for (String item : itemArray) {
            stack.push(item);
        }
        while (true) {
            String line = stack.pop();
            if (line == null) {
                return;
            }
            // A malformed entry stops the walk with a snackbar and leaves the history unchanged.
            if (!line.matches("\\S+#\\d+#\\d+#\\d+")) {
                Snackbar.make(Util.getActivityRootView(mainActivity), R.string.no_previous_chapter, Snackbar.LENGTH_SHORT).show();
                return;
            }
            String[] array = line.split("#");
            String bibleCode = array[0];
            int bookIdTmp = Integer.parseInt(array[1]);
            int chapterIdTmp = Integer.parseInt(array[2]);
            int verseIdTmp = Integer.parseInt(array[3]);
            if (verseInfo.bookId == bookIdTmp && verseInfo.chapterId == chapterIdTmp) {
                // When only current-chapter entries remain, there is nowhere to go back to.
                if (stack.isEmpty()) {
                    View view = mainActivity.findViewById(R.id.main_layout);
                    Snackbar.make(view, R.string.no_previous_chapter, Snackbar.LENGTH_SHORT).show();
                    return;
                }
            } else {
                // The target entry is popped as well; selectChapterSync's addViewHistory appends
                // it again, using the verse id set here.
                VerseManager.needScrollBibleCode = bibleCode;
                VerseManager.needScrollVerseId = verseIdTmp;
                SharedPreferences.Editor editor = sharedPreferences.edit();
                itemArray = Arrays.copyOfRange(itemArray, 0, itemArray.length - 2);
                // The remaining stack, oldest first, becomes the new history.
                editor.putString("view_history", TextUtils.join("$", stack));
                editor.apply();
                selectChapterSync(mainActivity, bookIdTmp, chapterIdTmp);
                break;
            }
        }
    }

    /**
     * Setting "verse_repeat" also stops processAudioProgress from following the playback.
     */
    @JavascriptInterface //play audio from the current row and repeat it
    public void clickPlayRepeat(String rowIndexString) {
        mainActivity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).edit().putBoolean("verse_repeat", true).apply();
        playFromVerse(rowIndexString, AudioPlayer.REPEAT_MODE_VERSE);
    }

    /**
     * Clears verse repeat so progress highlighting resumes.
     */
    @JavascriptInterface //play audio from the current row
    public void clickPlay(String rowIndexString) {
        mainActivity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).edit().remove("verse_repeat").apply();
        playFromVerse(rowIndexString, AudioPlayer.REPEAT_MODE_DEFAULT);
    }

    /**
     * jsInterface calls this method when a verse is clicked
     *
     * @param rowIndex the position of the row in the list
     * @param word     click the word
     */
    @JavascriptInterface
    public void selectRow(int rowIndex, String word) {
        // Row indexes outside verseList are ignored.
        if (rowIndex < 0 || rowIndex > verseList.size() - 1) {
            return;
        }
        // One less than the row, so the next getCurrentSpeakVerse call starts speaking at this
        // row.
        selectedIndex = rowIndex - 1;
        VerseInfo verseInfo = verseList.get(rowIndex);
        // A clicked word goes to AudioUtil.onClickWord through reflection, with the verse's
        // translation and reference.
        if (word != null && !word.isEmpty()) {
            Util.invokeStaticMethod("onClickWord", AudioUtil.class, new Class[]{Context.class, String.class,
                            Integer.class, Integer.class, Integer.class, String.class},
                    new Object[]{mainActivity, verseInfo.bibleCode, verseInfo.bookId, verseInfo.chapterId, verseInfo.verseId, word});
        }

        List<TimingInfo> timingList;
        SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        String firstBibleCode = sharedPreferences.getString("first_bible_code", null);
        // Recording the verse id as the last audio verse keeps processAudioProgress from scrolling
        // back to it.
        if (verseInfo.bibleCode.equalsIgnoreCase(firstBibleCode)) {
            lastAudioIndex = verseInfo.verseId;
            timingList = audioTimeList;
        } else {
            lastAudioSecondIndex = verseInfo.verseId;
            timingList = audioTimeSecondList;
        }

        // A verse id beyond the timing list's length, or an empty list, leaves the audio view's
        // play window unchanged.
        if (verseInfo.verseId > timingList.size() || timingList.isEmpty()) {
            return;
        }

        // The matching timing becomes the audio view's play window in milliseconds, e.g. start
        // 3.25 s gives 3250.
        for (int i = 0; i < timingList.size(); i++) {
            TimingInfo timingInfo = timingList.get(i);
            if (timingInfo.verseId == verseInfo.verseId) {
                ViewGroup group = mainActivity.findViewById(R.id.audioLayout);
                AudioView audioView = group.findViewWithTag("audio_view_" + verseInfo.bibleCode);
                audioView.verseStartPlayTime = (int) (timingInfo.start * 1000.0);
                audioView.verseEndPlayTime = (int) (timingInfo.end * 1000.0);
                break;
            }
        }
    }

    // set background color and font size
    public void updateUISetting() {
        // Applies the font size only inside 10 to 50 and keeps the WebView's current size
        // otherwise; the default is 18.
        SharedPreferences sharedPreferences = mainActivity.getApplicationContext().getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        int fontSize = sharedPreferences.getInt("font_size", 18);
        NestedScrollWebView webView = mainActivity.findViewById(R.id.verse_web_view);
        if (fontSize >= 10 && fontSize <= 50) {
            webView.getSettings().setDefaultFontSize(fontSize);
        }
        // Whether scrolling the page also scrolls the toolbar; on by default.
        webView.toolbarScroll = sharedPreferences.getBoolean("toolbar_scroll", true);
        updateVerseBackground(webView);
    }

    void updateVerseBackground(NestedScrollWebView webView) {
        // Background index 0 selects the drawable "background1", index 1 "background2" and so on.
        int bgIndex = mainActivity.getApplicationContext().getSharedPreferences("BIBLE", Context.MODE_PRIVATE).getInt("background", 0);
        int resId = mainActivity.getResources().getIdentifier("background" + (bgIndex + 1), "drawable", mainActivity.getPackageName());
        boolean darkMode = ViewUtil.isDarkMode(mainActivity);
        // Dark mode drops the image so the dark theme shows through; otherwise the bitmap is tiled
        // in both directions.
        if (darkMode) {
            webView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            Bitmap bitmap = BitmapFactory.decodeResource(mainActivity.getResources(), resId);
            BitmapDrawable drawable = new BitmapDrawable(mainActivity.getResources(), bitmap);
            drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            webView.setBackground(drawable);
        }
    }

    /**
     * Appends "code#book#chapter#verse" to "view_history", skipping it when the history already
     * ends with the same text. Entries beyond the newest 30 are dropped before the append, so at
     * most 31 are stored.
     */
    static void addViewHistory(Context context, String bibleCode, int bookId, int chapterId, int verseId) {
        String line = bibleCode + "#" + bookId + "#" + chapterId + "#" + verseId;
        SharedPreferences sharedPreferences = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        String viewHistory = sharedPreferences.getString("view_history", "");
        if (viewHistory.endsWith(line)) {
            return;
        }

        // For example, 31 stored items are cut to the newest 30, then the new one makes 31 again.
        int maxSize = 30;
        String[] items = viewHistory.split("\\$");
        if (items.length > maxSize) {
            items = Arrays.copyOfRange(items, items.length - maxSize, items.length);
            viewHistory = TextUtils.join("$", items);
        }
        // The first entry is stored without a leading "$".
        if (!viewHistory.isEmpty()) {
            viewHistory += "$" + line;
        } else {
            viewHistory = line;
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("view_history", viewHistory);
        editor.apply();
    }

    // returns true if successful
    static boolean selectChapterSync(Context mainActivity, int bookId, int chapterId) {
        // Builds a chapter on the calling thread and returns false when no template could be
        // built. The book and chapter preferences are saved before the build, even when it fails.
        // Shared state changes only on success, and then the page update is posted to the UI
        // thread and a history entry is written.
        SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        String firstBibleCode = sharedPreferences.getString("first_bible_code", null);
        String secondBibleCode = sharedPreferences.getString("second_bible_code", null);
        String thirdBibleCode = sharedPreferences.getString("third_bible_code", null);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("book", bookId);
        editor.putInt("chapter", chapterId);
        editor.apply();

        String template = buildChapter(mainActivity, bookId, chapterId, firstBibleCode, secondBibleCode, thirdBibleCode);

        if (template == null) {
            return false;
        }

        // selectedIndex is reset so speaking starts at the top of the new chapter.
        VerseManager.selectedIndex = -1;
        VerseManager.bookId = bookId;
        VerseManager.chapterId = chapterId;

        Message message = myHandler.obtainMessage();
        Bundle data = new Bundle();
        data.putInt("book", bookId);
        data.putInt("chapter", chapterId);
        data.putString("action", "updateChapter");
        data.putString("template", template);
        message.setData(data);
        message.sendToTarget();
        // The history entry names the scroll target's translation when one is pending, and the
        // first translation otherwise.
        String selectedBibleCode = firstBibleCode;
        if (VerseManager.needScrollBibleCode != null && !VerseManager.needScrollBibleCode.isEmpty()) {
            selectedBibleCode = VerseManager.needScrollBibleCode;
        }
        addViewHistory(mainActivity, selectedBibleCode, bookId, chapterId, needScrollVerseId);
        return true;
    }

    /**
     * Same steps as selectChapterSync, but the build runs on the serial background executor with
     * the application context, so builds that rewrite the shared static lists do not run at once.
     * It returns true as soon as the build is queued, whatever its outcome.
     */
    public static boolean selectChapter(Context mainActivity, int bookId, int chapterId) {
        SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        String firstBibleCode = sharedPreferences.getString("first_bible_code", null);
        String secondBibleCode = sharedPreferences.getString("second_bible_code", null);
        String thirdBibleCode = sharedPreferences.getString("third_bible_code", null);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("book", bookId);
        editor.putInt("chapter", chapterId);
        editor.apply();
        Context context = mainActivity.getApplicationContext();
        BackgroundRunner.executeSerial(() -> {
            String template = buildChapter(context, bookId, chapterId, firstBibleCode, secondBibleCode, thirdBibleCode);
            if (template != null) {
                VerseManager.selectedIndex = -1;
                VerseManager.bookId = bookId;
                VerseManager.chapterId = chapterId;

                Message message = myHandler.obtainMessage();
                Bundle data = new Bundle();
                data.putInt("book", bookId);
                data.putInt("chapter", chapterId);
                data.putString("action", "updateChapter");
                data.putString("template", template);
                message.setData(data);
                message.sendToTarget();
                String selectedBibleCode = firstBibleCode;
                if (VerseManager.needScrollBibleCode != null && !VerseManager.needScrollBibleCode.isEmpty()) {
                    selectedBibleCode = VerseManager.needScrollBibleCode;
                }
                addViewHistory(context, selectedBibleCode, bookId, chapterId, needScrollVerseId);
            }
        });

        return true;
    }

    /**
     * Runs on the UI thread through MyHandler. It loads the built template into the WebView,
     * gathers note lists for each chosen translation and refreshes the toolbar and audio bar.
     * Fresh cached notes are queued for onPageFinished; otherwise they are requested remotely.
     */
    void updateChapter(Context mainActivity, Bundle data) {
        String template = data.getString("template");
        int bookId = data.getInt("book");
        int chapterId = data.getInt("chapter");
        updateUISetting();
        if (template != null) {
            SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
            String firstBibleCode = sharedPreferences.getString("first_bible_code", null);
            String secondBibleCode = sharedPreferences.getString("second_bible_code", null);
            String thirdBibleCode = sharedPreferences.getString("third_bible_code", null);
            // The first code is always listed; the second and third are listed only when set.
            List<String> bibleCodeList = new ArrayList<>();
            bibleCodeList.add(firstBibleCode);
            if (secondBibleCode != null) {
                bibleCodeList.add(secondBibleCode);
            }
            if (thirdBibleCode != null) {
                bibleCodeList.add(thirdBibleCode);
            }
            // Receives the remote result as (bibleCode, list). The fetch time is stored in every
            // case, so a non-array result still counts as fresh and getCachedNoteList returns an
            // empty list for the next 5 minutes.
            VarConsumer consumer = objects -> {
                if (objects == null || objects.length < 2) {
                    return;
                }
                String bibleCode = objects[0].toString();
                SharedPreferences sharedPreferences1 = mainActivity.getSharedPreferences("note", Context.MODE_PRIVATE);
                String key0 = String.join(",", bibleCode, String.valueOf(bookId), String.valueOf(chapterId));
                String key1 = String.join(",", key0, "time");
                SharedPreferences.Editor editor = sharedPreferences1.edit();
                editor.putLong(key1, System.currentTimeMillis());
                if (objects[1] instanceof JSONArray) {
                    JSONArray jsonArray = (JSONArray) objects[1];
                    editor.putString(key0, jsonArray.toJSONString());
                    editor.apply();
                    // When the page is already up, the notes are applied now; otherwise
                    // onPageFinished applies them.
                    if (isPageLoaded) {
                        updateNotes(jsonArray);
                    } else {
                        needLoadNotesMap.put(bibleCode, jsonArray);
                    }
                } else {
                    editor.apply();
                }
            };

            for (String bibleCode : bibleCodeList) {
                JSONArray jsonArray = getCachedNoteList(mainActivity, bibleCode, bookId, chapterId);
                if (jsonArray == null) {
                    NotesActivity.requestRemoteNoteList(mainActivity, bookId, chapterId, 0, bibleCode, consumer);
                } else {
                    needLoadNotesMap.put(bibleCode, jsonArray);
                }
            }

            WebView webView = this.mainActivity.findViewById(R.id.verse_web_view);
            // Cleared before loading so notes arriving during the load are queued instead of being
            // sent to a page that is being replaced.
            isPageLoaded = false;
            // The asset base URL lets relative links in the template, such as scripts and styles,
            // resolve inside assets/html.
            webView.loadDataWithBaseURL("file:///android_asset/html/", template, "text/html", "UTF-8", null);
        }
        // The toolbar and audio bar refresh even when no template was passed.
        updateToolbarTitle(bookId, chapterId);
        updateDownloadButton(mainActivity);
    }

    /**
     * Reads one chapter of one translation in the book's configured order, with the column
     * defaulting to "content" and the order to "rowid". Each text is passed through
     * AudioUtil.convertVerse when that call returns a value. Returns null when the translation or
     * its database is missing; on a query error the rows read so far are returned.
     */
    public static List<VerseInfo> getVerseList(Context mContext, String bibleCode, int bookId, int chapterId) {
        SQLiteDatabase database = AudioLink.getDatabase(mContext, bibleCode);
        BookItem bookItem = AudioLink.bibleMap.get().get(bibleCode);
        if (bookItem == null || database == null) {
            Log.e("jalbeza", "bookItem or db is null:" + bibleCode + " " + bookId + " " + chapterId);
            return null;
        }
        String tableName = bookItem.getTableName(mContext);
        String viewContentColumn = bookItem.getColumn();
        if (viewContentColumn == null || viewContentColumn.isEmpty()) {
            viewContentColumn = "content";
        }
        String orderBy = bookItem.getOrderBy();
        if (orderBy == null || orderBy.equalsIgnoreCase("")) {
            orderBy = "rowid";
        }
        List<VerseInfo> verseList = new ArrayList<>();
        StringBuilder builder = new StringBuilder("select verse_id,").append(viewContentColumn).append(" from ").append(tableName);
        builder.append(" where ");
        if (BibleConfig.useBookNumber) {
            builder.append("book_number");
        } else {
            builder.append("book_id");
        }
        // The WHERE clause uses book_number or book_id to match BibleConfig.useBookNumber, the
        // same switch as the page builder.
        builder.append(" = ").append(bookId).append(" and chapter_id = ").append(chapterId).append(" order by ").append(orderBy);
        String sql = builder.toString();
        try {
            Cursor cursor = database.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                int verseId = cursor.getInt(0);
                String content = cursor.getString(1);
                Object newContent = Util.invokeStaticMethod("convertVerse", AudioUtil.class, new Class[]{Context.class, String.class, String.class},
                        new Object[]{mContext, bibleCode, content});
                if (newContent != null) {
                    content = (String) newContent;
                }
                VerseInfo verseInfo = new VerseInfo(bookId, chapterId, verseId, bibleCode);
                verseInfo.content = content;
                verseList.add(verseInfo);
            }
            DBUtil.closeCursor(cursor);
        } catch (Exception e) {
            Log.e("jalbeza", "getVerseById " + bookId + " " + chapterId, e);
        } finally {
            // The database handle is closed here after every read, on success and on failure.
            DBUtil.closeDatabase(database);
        }
        return verseList;
    }

    /**
     * Returns the cached note list for a chapter in one of three forms: null when the timestamp is
     * older than 5 minutes or was never written (the keys are then removed), an empty list when
     * fresh but no JSON is stored, or the parsed list. For example, a list cached 4 minutes ago is
     * reused, and one cached 6 minutes ago is refetched.
     */
    private static JSONArray getCachedNoteList(Context context, String bibleCode, int bookId, int chapterId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("note", Context.MODE_PRIVATE);
        String key0 = String.join(",", bibleCode, String.valueOf(bookId), String.valueOf(chapterId));
        String key1 = String.join(",", key0, "time");
        long time = sharedPreferences.getLong(key1, 0);
        long timeoutLimit = 5 * 60 * 1000;//5 minutes
        long timeDiff = System.currentTimeMillis() - time;
        if (timeDiff > timeoutLimit) {
            sharedPreferences.edit().remove(key0).remove(key1).apply();
            return null;
        }
        String json = sharedPreferences.getString(key0, null);
        if (json == null) {
            return new JSONArray();
        }
        return JSONValue.optParseJSONArray(json.getBytes());
    }

    /**
     * Builds the complete chapter page and rebuilds the shared verse and timing state. It returns
     * null when the first translation has no name for the book, or when a required database cannot
     * be opened, in which case an error broadcast is sent. A database error during the build is
     * logged and the page is built from what was gathered; a failure reading the template is
     * rethrown unchecked.
     */
    static String buildChapter(Context mContext, int bookId, int chapterId, String firstBibleCode,
                               String secondBibleCode, String thirdBibleCode) {
        String headerName = AudioLink.getBookNameByBookId(firstBibleCode, bookId);
        if (headerName == null) {
            return null;
        }
        // Reset before building because buildVerse only appends to these lists and raises
        // maxVerseId.
        lastAudioIndex = lastAudioSecondIndex = -1;
        maxVerseId = 0;
        verseList.clear();
        audioTimeList.clear();
        audioTimeSecondList.clear();
        StringBuilder contentBuilder = new StringBuilder();
        List<String> bibleCodeList = new ArrayList<>();
        bibleCodeList.add(firstBibleCode);
        boolean rtl = AudioLink.getIsRTL(firstBibleCode);
        if (secondBibleCode != null) {
            bibleCodeList.add(secondBibleCode);
            String[] bookNameArray = AudioLink.getBookNameArray(secondBibleCode);
            if (bookNameArray != null) {
                String secondName = AudioLink.getBookNameByBookId(secondBibleCode, bookId);
                // A second book name that differs is shown in parentheses, e.g. "Name1(Name2) 3".
                if (secondName != null && !secondName.isEmpty() && !headerName.equalsIgnoreCase(secondName)) {
                    headerName += "(" + secondName + ")";
                }
            }
            // The page is right-to-left when either the first or the second translation is.
            if (!rtl && AudioLink.getIsRTL(secondBibleCode)) {
                rtl = true;
            }
        }

        String title = headerName + " " + chapterId;
        contentBuilder.append("<h3 class='title'>" + title + "</h3>");
        List<BookmarksActivity.BookmarkInfo> bookmarkList = BookmarksActivity.getBookmarkList(mContext, bookId, chapterId, bibleCodeList);
        SQLiteDatabase db1 = null;
        SQLiteDatabase db2 = null;
        SQLiteDatabase db3 = null;
        StringBuilder commentBuilder = new StringBuilder();
        try {
            db1 = AudioLink.getDatabase(mContext, firstBibleCode); // the first book
            db2 = AudioLink.getDatabase(mContext, secondBibleCode); // the second book
            db3 = AudioLink.getDatabase(mContext, thirdBibleCode); // the third book
            // A missing third database is tolerated: its cursor stays null and it contributes no
            // rows.
            if (db1 == null || (secondBibleCode != null && db2 == null)) {
                Intent intent = new Intent().setPackage(mContext.getPackageName());
                intent.setAction("com.jalbeza.audio");
                intent.putExtra("status", "onAudioError");
                intent.putExtra("errorMessage", mContext.getResources().getString(R.string.select_bible_tips));
                mContext.sendBroadcast(intent);
                return null;
            }
            buildBilingualVerse(mContext, bookId, chapterId, contentBuilder, firstBibleCode, secondBibleCode, thirdBibleCode,
                    db1, db2, db3, bookmarkList, null); // construct text or audio
            List<CommentInfo> commentList = AudioLink.getCommentList(mContext, db1, firstBibleCode, bookId, chapterId);
            if (commentList != null) {
                for (int i = 0; i < commentList.size(); i++) {
                    CommentInfo commentInfo = commentList.get(i);
                    // Each comment paragraph is tagged "code_marker" so the page script can find
                    // the comment for a marker.
                    commentBuilder.append("<p m='" + firstBibleCode + "_" + commentInfo.marker + "'>" + commentInfo.content + "</p>");
                }
            }
            if (secondBibleCode != null) {
                commentList = AudioLink.getCommentList(mContext, db2, secondBibleCode, bookId, chapterId);
                if (commentList != null) {
                    for (int i = 0; i < commentList.size(); i++) {
                        CommentInfo commentInfo = commentList.get(i);
                        commentBuilder.append("<p m='" + secondBibleCode + "_" + commentInfo.marker + "'>" + commentInfo.content + "</p>");
                    }
                }
            }
        } catch (Exception e) {
            Log.e("jalbeza", "bc1:" + firstBibleCode + " bc2:" + secondBibleCode + " bc3:" + thirdBibleCode + " book:" + bookId + " chapter:" + chapterId, e);
        } finally {
            DBUtil.closeDatabase(db1, db2, db3);
        }

        // Placeholder colors for the page, chosen by dark mode; the six bookmark colors replace
        // the template's matching placeholders in order.
        boolean darkMode = ViewUtil.isDarkMode(mContext);
        String titleColor = darkMode ? "white" : "red";
        String firstBibleCodeColor = darkMode ? "white" : "black";
        String secondBibleCodeColor = darkMode ? "#ccffff" : "#0E628C";
        String storyColor = darkMode ? "white" : "black";
        String verseNumberColor = darkMode ? "#ffcccc" : "blue";
        String[] bookmarkColors;
        if (darkMode) {
            bookmarkColors = new String[]{"#B36666", "#8B6508", "#0A6B5A", "#16758C", "#7A2E99", "#666666"};
        } else {
            bookmarkColors = new String[]{"#FFCCCC", "#FAB005", "#12B886", "#22C3E6", "#C850F2", "#EBEBEB"};
        }

        try {
            byte[] bytes = Util.readFileFromAssets(mContext, "html/template.html");
            String template = new String(bytes)
                    .replace("#bm_FFCCCC#", bookmarkColors[0]).replace("#bm_FAB005#", bookmarkColors[1])
                    .replace("#bm_12B886#", bookmarkColors[2]).replace("#bm_22C3E6#", bookmarkColors[3])
                    .replace("#bm_C850F2#", bookmarkColors[4]).replace("#bm_EBEBEB#", bookmarkColors[5])
                    .replace("#title_color#", titleColor).replace("#first_color#", firstBibleCodeColor)
                    .replace("#second_color#", secondBibleCodeColor).replace("#story_color#", storyColor)
                    .replace("#verse_number_color#", verseNumberColor).replace("#content#", contentBuilder.toString())
                    .replace("#contentfontsize#", "1.2em").replace("#comment#", commentBuilder.toString());
            // The direction attributes make the whole page lay out right to left.
            if (rtl) {
                template = template.replace("#dir#", "lang=\"ar\" xml:lang=\"ar\" dir=\"rtl\"");
            } else {
                template = template.replace("#dir#", "");
            }
            return template;
        } catch (Throwable e) {
            // Rethrows the template read failure without wrapping it; in selectChapter's task it
            // escapes the background runnable.
            throw sneakyThrow(e);
        }
    }

    /**
     * Writes the verse paragraphs of up to three translations into sb, interleaved by verse
     * number, and records audio info and timing for each. A missing first book item logs and
     * returns without rows. When a second translation's database is missing, its code is removed
     * from the preferences so later chapters show one translation.
     */
    static void buildBilingualVerse(
            Context mContext, Integer bookId, Integer chapterId, StringBuilder sb,
            String firstBibleCode, String secondBibleCode, String thirdBibleCode,
            SQLiteDatabase db1, SQLiteDatabase db2, SQLiteDatabase db3,
            List<BookmarksActivity.BookmarkInfo> bookmarkList, List<NoteInfo> noteList) {

        StringBuilder builder;
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        // The map is cleared per chapter, so it only ever describes the chapter being built.
        audioUrlMap.clear();
        String key = String.join("_", firstBibleCode, String.valueOf(bookId), String.valueOf(chapterId));
        AudioInfo audioInfo = VerseManager.getAudioUrl(mContext, bookId, chapterId, firstBibleCode);
        VerseManager.audioUrlMap.put(key, audioInfo);
        // True when the translation has no audio URL for this chapter; buildVerse then still marks
        // its paragraphs "sync".
        boolean verseEnd1 = audioInfo == null;
        String firstBibleAudioType = sharedPreferences.getString("audio_type_" + firstBibleCode, null);
        BookItem bookItem0 = AudioLink.bibleMap.get().get(firstBibleCode);
        if (bookItem0 == null) {
            Log.e("jalbeza", "firstBiblCode:" + firstBibleCode);
            return;
        }

        boolean hasDict0 = bookItem0.isHasDict();
        Map<Integer, Float[]> secondAudioMap = null;
        Map<Integer, Float[]> thirdAudioMap = null;
        // A per-verse map of start and end times for the first translation and its chosen audio
        // type; it stays null when no timing exists.
        Map<Integer, Float[]> firstAudioMap = AudioLink.getAudioTimeMap(mContext, firstBibleCode, firstBibleAudioType, bookId, chapterId);
        String orderBy = bookItem0.getOrderBy();
        if (orderBy == null || orderBy.equalsIgnoreCase("")) {
            orderBy = "rowid";
        }

        String viewContentColumn1 = bookItem0.getColumn();
        if (viewContentColumn1 == null || viewContentColumn1.isEmpty()) {
            viewContentColumn1 = "content";
        }
        String tableName1 = bookItem0.getTableName(mContext);
        builder = new StringBuilder("select verse_id,").append(viewContentColumn1).append(" from ").append(tableName1);
        builder.append(" where ");
        if (BibleConfig.useBookNumber) {
            builder.append("book_number");
        } else {
            builder.append("book_id");
        }
        builder.append("= ").append(bookId).append(" and chapter_id = ").append(chapterId).append(" order by ").append(orderBy);
        String sql1 = builder.toString();
        Cursor cursor1 = db1.rawQuery(sql1, null);
        Cursor cursor2 = null;
        boolean verseEnd2 = false;
        boolean hasDict1 = false;
        String bookContent2 = "";
        int viewOrder2 = 0, viewOrder3 = 0;
        BookItem bookItem1 = null;
        if (secondBibleCode != null) {
            bookItem1 = AudioLink.bibleMap.get().get(secondBibleCode);
        }
        if (secondBibleCode == null || bookItem1 == null) {
            cursor2 = null;
        } else {
            String key2 = String.join("_", secondBibleCode, String.valueOf(bookId), String.valueOf(chapterId));
            AudioInfo audioInfo2 = VerseManager.getAudioUrl(mContext, bookId, chapterId, secondBibleCode);
            VerseManager.audioUrlMap.put(key2, audioInfo2);
            verseEnd2 = audioInfo2 == null;
            hasDict1 = bookItem1.isHasDict();
            String viewContentColumn2 = bookItem1.getColumn();
            if (viewContentColumn2 == null || viewContentColumn2.isEmpty()) {
                viewContentColumn2 = "content";
            }
            String orderBy1 = bookItem1.getOrderBy();
            if (orderBy1 == null || orderBy1.equalsIgnoreCase("")) {
                orderBy1 = "rowid";
            }
            String tableName2 = bookItem1.getTableName(mContext);
            secondAudioMap = AudioLink.getAudioTimeMap(mContext, secondBibleCode, sharedPreferences.getString("audio_type_" + secondBibleCode, null), bookId, chapterId);
            String sql2 = new StringBuilder("select verse_id,").append(viewContentColumn2).append(" from ").append(tableName2)
                    .append(" where ").append(BibleConfig.useBookNumber ? "book_number" : "book_id").append("= ")
                    .append(bookId).append(" and chapter_id = ")
                    .append(chapterId).append(" order by ").append(orderBy1).toString();
            // A known second translation whose database cannot be opened is dropped from the
            // preferences and gets no cursor.
            if (db2 == null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.remove("second_bible_code");
                editor.apply();
            } else {
                cursor2 = db2.rawQuery(sql2, null);
            }
        }

        String bookContent3 = "";
        boolean verseEnd3 = false;
        boolean hasDict2 = false;
        BookItem bookItem2 = null;
        if (thirdBibleCode == null) {
            bookItem2 = null;
        } else {
            bookItem2 = AudioLink.bibleMap.get().get(thirdBibleCode);
        }
        Cursor cursor3 = null;
        if (thirdBibleCode != null && bookItem2 != null) {
            String key3 = String.join("_", thirdBibleCode, String.valueOf(bookId), String.valueOf(chapterId));
            AudioInfo audioInfo3 = VerseManager.getAudioUrl(mContext, bookId, chapterId, thirdBibleCode);
            VerseManager.audioUrlMap.put(key3, audioInfo3);
            verseEnd3 = audioInfo3 == null;
            hasDict2 = bookItem2.isHasDict();
            String tableName3 = bookItem2.getTableName(mContext);
            // The third translation always reads the "content" column in verse_id order, whatever
            // its book item configures.
            builder = new StringBuilder().append("select verse_id,content from ").append(tableName3)
                    .append(" where ");
            if (BibleConfig.useBookNumber) {
                builder.append("book_number");
            } else {
                builder.append("book_id");
            }
            builder.append("= ").append(bookId).append(" and chapter_id = ").append(chapterId).append(" order by verse_id");
            String sql3 = builder.toString();
            if (db3 != null) {
                cursor3 = db3.rawQuery(sql3, null);
            }
        }

        // Example round: the first translation has verses 1, 2, 3 and the second has 1, 3. In
        // round 2 the second cursor reads 3 and parks it. In round 3 the parked row is replayed
        // next to verse 3 of the first. Round 4 finds all cursors empty and ends.
        boolean moveNext1 = true;
        boolean moveNext2 = true;
        boolean moveNext3 = true;
        int viewOrder1 = 1;
        int viewOrder1Second = 0;
        String bookContent1 = "";
        // This loop merges up to three translations row by row into one HTML page, with viewOrder1
        // as the verse number being emitted in each round. Each cursor drains rows whose verse_id
        // is at or below viewOrder1. When a cursor reads a row that is ahead, it parks it
        // (moveNext = false) and replays it in a later round, once viewOrder1 has caught up. The
        // loop ends only when a round produces no row from any cursor and none is parked. Rows
        // with verse_id 0 or less are headings: buildVerse returns false for them, so the same
        // cursor keeps reading in the same round.
        while (true) {
            // stays true when no cursor delivered a row in this round
            boolean eof;
            // A fresh row builder per cursor per round holds any headings read before the verse
            // they precede.
            StringBuilder rowStringBuilder1 = new StringBuilder();
            if (moveNext1) {
                eof = true;
                while (cursor1.moveToNext()) {
                    // retrieve the bottom layer row by row
                    viewOrder1Second = cursor1.getInt(0);
                    bookContent1 = cursor1.getString(1);
                    // if the sorting result is not consistent, don't use cursor this time, and wait for the next reading
                    if (viewOrder1Second > viewOrder1) {
                        eof = false;
                        moveNext1 = false;
                        break;
                    } else {
                        // Marks that this translation produced rows for the chapter;
                        // updateAudioPanel needs this marker to offer text-to-speech.
                        AudioInfo hasVerseAudioInfo = new AudioInfo();
                        hasVerseAudioInfo.setHasVerse(true);
                        audioUrlMap.put(firstBibleCode + "_" + bookId + "_" + chapterId + "_has_verse", hasVerseAudioInfo);
                        // True means a verse paragraph was written, so this cursor stops for the
                        // round; false means a heading, so it keeps reading.
                        if (buildVerse(mContext, bookId, chapterId, viewOrder1Second, bookContent1, "first", firstAudioMap, audioTimeList, firstBibleCode, bookmarkList, noteList, sb, rowStringBuilder1, verseEnd1, hasDict0)) {
                            eof = false;
                            break;
                        }
                        eof = false;
                    }
                }
            } else if (viewOrder1Second > viewOrder1) {
                eof = true;
            } else {// if the verse is not read last time, use the last data to continue to build
                AudioInfo hasVerseAudioInfo = new AudioInfo();
                hasVerseAudioInfo.setHasVerse(true);
                audioUrlMap.put(firstBibleCode + "_" + bookId + "_" + chapterId + "_has_verse", hasVerseAudioInfo);
                buildVerse(mContext, bookId, chapterId, viewOrder1Second, bookContent1, "first", firstAudioMap, audioTimeList, firstBibleCode, bookmarkList, noteList, sb, rowStringBuilder1, verseEnd1, hasDict0);
                moveNext1 = true;
                eof = false;
            }
            StringBuilder rowStringBuilder2 = new StringBuilder();
            if (moveNext2) {
                while (cursor2 != null && cursor2.moveToNext()) {
                    // retrieve the bottom layer row by row
                    viewOrder2 = cursor2.getInt(0);
                    bookContent2 = cursor2.getString(1);
                    // if the sorting result is not consistent, don't use cursor this time, and wait for the next reading
                    if (viewOrder2 > viewOrder1) {
                        eof = false;
                        moveNext2 = false;
                        break;
                    } else {
                        AudioInfo hasVerseAudioInfo = new AudioInfo();
                        hasVerseAudioInfo.setHasVerse(true);
                        audioUrlMap.put(secondBibleCode + "_" + bookId + "_" + chapterId + "_has_verse", hasVerseAudioInfo);
                        if (buildVerse(mContext, bookId, chapterId, viewOrder2, bookContent2, "second", secondAudioMap, audioTimeSecondList, secondBibleCode, bookmarkList, noteList, sb, rowStringBuilder2, verseEnd2, hasDict1)) {
                            eof = false;
                            break;
                        }
                        eof = false;
                    }
                }
            } else if (viewOrder2 <= viewOrder1) {// if the verse is not read last time, use the last data to continue to build
                AudioInfo hasVerseAudioInfo = new AudioInfo();
                hasVerseAudioInfo.setHasVerse(true);
                audioUrlMap.put(secondBibleCode + "_" + bookId + "_" + chapterId + "_has_verse", hasVerseAudioInfo);
                buildVerse(mContext, bookId, chapterId, viewOrder2, bookContent2, "second", secondAudioMap, audioTimeSecondList, secondBibleCode, bookmarkList, noteList, sb, rowStringBuilder2, verseEnd2, hasDict1);
                moveNext2 = true;
                eof = false;
            }
            StringBuilder rowStringBuilder3 = new StringBuilder();
            // The third cursor checks its parked row first, then reads on when nothing is parked.
            if (!moveNext3) {
                if (viewOrder3 <= viewOrder1) {
                    AudioInfo hasVerseAudioInfo = new AudioInfo();
                    hasVerseAudioInfo.setHasVerse(true);
                    audioUrlMap.put(thirdBibleCode + "_" + bookId + "_" + chapterId + "_has_verse", hasVerseAudioInfo);
                    buildVerse(mContext, bookId, chapterId, viewOrder3, bookContent3, "third", thirdAudioMap, audioTimeThirdList, thirdBibleCode, bookmarkList, noteList, sb, rowStringBuilder3, verseEnd3, hasDict2);
                    moveNext3 = true;
                    eof = false;
                }
            } else {
                while (cursor3 != null && cursor3.moveToNext()) {
                    viewOrder3 = cursor3.getInt(0);
                    bookContent3 = cursor3.getString(1);
                    if (viewOrder3 > viewOrder1) {
                        eof = false;
                        moveNext3 = false;
                        break;
                    } else {
                        AudioInfo hasVerseAudioInfo = new AudioInfo();
                        hasVerseAudioInfo.setHasVerse(true);
                        audioUrlMap.put(thirdBibleCode + "_" + bookId + "_" + chapterId + "_has_verse", hasVerseAudioInfo);
                        if (buildVerse(mContext, bookId, chapterId, viewOrder3, bookContent3, "third", thirdAudioMap, audioTimeThirdList, thirdBibleCode, bookmarkList, noteList, sb, rowStringBuilder3, verseEnd3, hasDict2)) {
                            eof = false;
                            break;
                        }
                        eof = false;
                    }
                }
            }
            // a parked row still waits for its verse number, e.g. after a verse a translation omits
            if (eof && moveNext1 && moveNext2 && moveNext3) {
                // Ends only after a round in which every cursor is exhausted and none holds a
                // parked row.
                break;
            }
            // Next round handles the next verse number.
            viewOrder1 += 1;
        }
        // Only the cursors are closed here; buildChapter closes the databases.
        DBUtil.closeCursor(cursor1, cursor2, cursor3);
    }

    /**
     * Renders one row. Text is first passed through AudioUtil.convertVerse when that returns a
     * value. A verse (id above 0) gets a timing entry and bookmark, note, sync, dict and
     * translation classes, is appended to the page with its buffered headings, is added to
     * verseList, and returns true. A heading (id 0 or less) only goes into rowStringBuilder and
     * returns false, so it reaches the page with the next verse built into the same builder.
     */
    static boolean buildVerse(Context mContext, int bookId, int chapterId, int verseId, String content,
                              String bibleCodeIndex, Map<Integer, Float[]> playMap, List<TimingInfo> audioTimeList,
                              String bibleCode, List<BookmarksActivity.BookmarkInfo> bookmarkList, List<NoteInfo> noteList, StringBuilder sb,
                              StringBuilder rowStringBuilder, boolean verseEnd, boolean hasDict) {

        Object newContent = Util.invokeStaticMethod("convertVerse", AudioUtil.class, new Class[]{Context.class, String.class, String.class},
                new Object[]{mContext, bibleCode, content});
        if (newContent != null) {
            content = (String) newContent;
        }
        if (verseId > 0) {
            if (verseId > VerseManager.maxVerseId) {
                VerseManager.maxVerseId = verseId;
            }
            // A verse missing from the time map gets a 0 to 0 timing; processAudioProgress
            // stretches that to start + 999 seconds.
            if (playMap != null) {
                Float[] floats = playMap.get(verseId);
                float start = 0;
                float end = 0;
                if (floats != null) {
                    start = floats[0];
                    end = floats[1];
                }
                audioTimeList.add(new TimingInfo(verseId, start, end));
            }

            VerseInfo verseInfo = new VerseInfo(bookId, chapterId, verseId, bibleCode);
            List<String> paragraphStyleList = new ArrayList<>();
            List<String> contentStyleList = new ArrayList<>();
            // Only the first bookmark for this verse and translation styles it.
            for (int x = 0; x < bookmarkList.size(); x++) {
                BookmarksActivity.BookmarkInfo bookmarkInfo = bookmarkList.get(x);
                if (bookmarkInfo.verseId == verseId && bookmarkInfo.bibleCode.equals(bibleCode)) {
                    contentStyleList.add("bookmark_" + bookmarkInfo.color);
                    break;
                }
            }
            // A matching note underlines the verse and fills the row's note id and text; noteList
            // is null when called from buildChapter.
            for (int x = 0; noteList != null && x < noteList.size(); x++) {
                NoteInfo noteInfo = noteList.get(x);
                if (noteInfo.getVerseId() == verseId && noteInfo.getBibleCode().equals(bibleCode)) {
                    contentStyleList.add("underline");
                    verseInfo.noteId = noteInfo.getId();
                    verseInfo.noteContent = noteInfo.getContent();
                    break;
                }
            }
            if (playMap != null || verseEnd) {
                paragraphStyleList.add("sync");
            }

            if (hasDict) {
                paragraphStyleList.add("dict");
            }
            // Rows of the second and third translations get a "second" or "third" class for
            // styling.
            if (!bibleCodeIndex.equalsIgnoreCase("first")) {
                paragraphStyleList.add(bibleCodeIndex.toLowerCase());
            }

            String paragraphStyle = "";
            String contentStyle = "";
            if (!paragraphStyleList.isEmpty()) {
                paragraphStyle = " class='" + TextUtils.join(" ", paragraphStyleList) + "'";
            }
            if (!contentStyleList.isEmpty()) {
                contentStyle = " class='verseContent " + TextUtils.join(" ", contentStyleList) + "'";
            } else {
                contentStyle = " class='verseContent'" + " ";
            }
            // Paragraphs are written in the same order as verseList grows, which keeps page row
            // indexes equal to list indexes; the bc attribute names the translation.
            rowStringBuilder.append("<p " + paragraphStyle + " bc='" + bibleCode + "'><span class='verseNumber'>" + verseId + "</span>");
            rowStringBuilder.append("<span " + contentStyle + ">" + content + "</span>");
            rowStringBuilder.append("</p>\n");
            sb.append(rowStringBuilder);
            verseInfo.content = content;
            verseList.add(verseInfo);
            return true;
        } else {
            // Heading text is buffered only; sb is not touched here.
            rowStringBuilder.append("<h4>" + content + "</h4>");
            return false;
        }
    }

    /**
     * Shows the first translation's abbreviation, falling back to its full name, with the chapter
     * as title. The second translation's abbreviation becomes the subtitle only when it differs,
     * or the title when the first has no name.
     */
    void updateToolbarTitle(Integer bookId, Integer chapterId) {
        Toolbar toolbar = mainActivity.findViewById(R.id.toolBar);
        SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        String firstBibleCode = sharedPreferences.getString("first_bible_code", null);
        String secondBibleCode = sharedPreferences.getString("second_bible_code", null);
        String shortBookName1 = AudioLink.getBookNameAbbrByBookId(firstBibleCode, bookId);
        if (shortBookName1 == null) {
            shortBookName1 = AudioLink.getBookNameByBookId(firstBibleCode, bookId);
        }
        if (shortBookName1 != null && !shortBookName1.isEmpty()) {
            toolbar.setTitle(shortBookName1 + " " + chapterId);
        }
        if (secondBibleCode == null) {
            toolbar.setSubtitle(null);
            return;
        }
        String shortBookName2 = AudioLink.getBookNameAbbrByBookId(secondBibleCode, bookId);
        if (shortBookName2 != null && !shortBookName2.isEmpty() && !shortBookName2.equalsIgnoreCase(shortBookName1)) {
            if (shortBookName1 != null && !shortBookName1.isEmpty()) {
                toolbar.setSubtitle(shortBookName2 + " " + chapterId);
            } else {
                toolbar.setTitle(shortBookName2 + " " + chapterId);
            }
        } else {
            toolbar.setSubtitle(null);
        }
    }

    /**
     * Creates an audio view of the given type at the given position, or at the end when the
     * position is past the child count. Only text-to-speech views get their play and stop
     * listeners here.
     */
    AudioView buildAudioView(Context mContext, ViewGroup audioBarLayout, String bibleCode, int audioType, int index) {
        AudioView audioView = new AudioView(mContext, null);
        audioView.buildView(audioType);
        if (index > audioBarLayout.getChildCount()) {
            audioBarLayout.addView(audioView);
        } else {
            audioBarLayout.addView(audioView, index);
        }

        if (audioType == BibleConfig.AUDIO_TYPE_TTS) {
            AudioButton audioPlay = audioView.findViewById(R.id.audioPlay);
            audioPlay.setOnClickListener(view -> clickSpeakPlay(audioView));
            AudioButton audioStop = audioView.findViewById(R.id.audioStop);
            audioStop.setOnClickListener(view -> clickSpeakStop(audioView));
        }
        return audioView;
    }

    /**
     * Pauses the audio player when it is playing or preparing, and resets the play button of the
     * view tagged with the player's translation, so speech does not overlap a recording.
     */
    void stopAudioPlay() {
        AudioPlayer audioPlayer = AudioPlayer.getInstance(mainActivity);
        if (audioPlayer.isPlaying() || audioPlayer.playerStatus == AudioPlayer.STATUS_PREPARE) {
            audioPlayer.pause();
            String bibleCode = (String) audioPlayer.getParam("bibleCode");
            ViewGroup group = mainActivity.findViewById(R.id.audioLayout);
            AudioView audioView = group.findViewWithTag("audio_view_" + bibleCode);
            if (audioView != null) {
                AudioButton btn = audioView.findViewById(R.id.audioPlay);
                btn.showPlay();
            }
        }
    }

    /**
     * Asks SpeakPlayService to speak one verse; the package name is the utterance id, and the
     * verse reference travels with it for the next-verse lookup.
     */
    void speakFromVerse(String bibleCode, int bookId, int chapterId, int verseId, String verse) {
        Intent intent = new Intent(mainActivity, SpeakPlayService.class);
        intent.setAction("speak");
        intent.putExtra("verse", verse);
        intent.putExtra("bibleCode", bibleCode);
        intent.putExtra("bookId", bookId);
        intent.putExtra("chapterId", chapterId);
        intent.putExtra("verseId", verseId);
        intent.putExtra("utteranceId", mainActivity.getPackageName());
        mainActivity.startService(intent);
    }

    /**
     * Toggles speech. Starting stops the audio player and speaks the next verse from
     * getCurrentSpeakVerse. Stopping moves selectedIndex back by one so the next start repeats the
     * interrupted verse, e.g. row 5 becomes 4 and resumes at 5; at 0 it stays 0.
     */
    void clickSpeakPlay(AudioView audioView) {
        stopAudioPlay();
        AudioButton audioButton = audioView.findViewById(R.id.audioPlay);
        if (SpeakPlayService.isSpeaking) {
            Intent intent = new Intent(mainActivity, SpeakPlayService.class);
            intent.setAction("stop");
            mainActivity.startService(intent);
            if (selectedIndex > 0) {
                selectedIndex -= 1;
            }
            audioButton.showPlay();
        } else {
            audioButton.showPause();
            String bibleCode = audioView.bibleCode;
            VerseInfo verseInfo = getCurrentSpeakVerse(mainActivity, bibleCode);
            if (verseInfo != null) {
                speakFromVerse(bibleCode, verseInfo.bookId, verseInfo.chapterId, verseInfo.verseId, SpeakPlayService.convertVerseContent(verseInfo.content));
            }
        }
    }

    /**
     * Stops speech and resets the play button without touching selectedIndex.
     */
    void clickSpeakStop(AudioView audioView) {
        Intent intent = new Intent(mainActivity, SpeakPlayService.class);
        intent.setAction("stop");
        mainActivity.startService(intent);
        AudioButton audioBtn = audioView.findViewById(R.id.audioPlay);
        audioBtn.showPlay();
    }

    /**
     * Fills a real-audio view with the current chapter's download data and clears its verse play
     * window. A file at the old storage location is moved to the new path. The download button
     * shows success when the file exists, and spins when a download for the same translation is
     * running.
     */
    void updateRealAudioView(AudioView audioView, String audioUrl, String fileName, String audioLabel, String bibleCode) {
        String filePath = AudioLink.getLocalFilePath(mainActivity);
        audioView.bibleCode = bibleCode;
        audioView.bookId = bookId;
        audioView.chapterId = chapterId;
        audioView.filePath = filePath;
        audioView.downloadUrl = audioUrl;
        audioView.fileName = fileName;
        audioView.verseStartPlayTime = 0;
        audioView.verseEndPlayTime = 0;
        TextView musicLabel = audioView.findViewById(R.id.music_label);
        if (audioLabel != null) {
            musicLabel.setText(audioLabel);
        }
        File file = new File(filePath, audioView.fileName);
        try {
            File oldFile = new File(AudioLink.getLocalFilePathOld(mainActivity, bibleCode), audioView.fileName); // move a file from the old location
            if (oldFile.exists()) {
                oldFile.renameTo(file);
            }
        } catch (Exception e) {
            Log.e("jalbeza", "move file:" + fileName + " error");
        }
        DownloadButton dlBtn = audioView.findViewById(R.id.audioDownload);
        if (file.exists()) {
            dlBtn.setDownloadSuccess();
        } else {
            dlBtn.reset();
        }
        TaskRunner taskRunner = TaskRunner.getInstance();
        if (taskRunner.isDownloading.get()) {
            String downloadingBibleCode = (String) taskRunner.paramMap.get("bibleCode");
            if (audioView.bibleCode.equalsIgnoreCase(downloadingBibleCode)) {
                dlBtn.startSpin();
            }
        }
    }

    /**
     * Decides what audio the translation gets for this chapter. An AudioInfo means a real
     * recording. Without one, text-to-speech is offered only when the book item has a locale and
     * the translation produced rows, shown by the has_verse marker. Otherwise no view is added. A
     * recording URL of "NONE" keeps the view but hides it.
     */
    void updateAudioPanel(Activity activity, ViewGroup audioBarLayout, int bookId, int chapterId, String bibleCode, int index) {
        String key = String.join("_", bibleCode, String.valueOf(bookId), String.valueOf(chapterId));
        AudioInfo audioInfo = VerseManager.audioUrlMap.get(key);
        int audioType = BibleConfig.AUDIO_TYPE_NONE;
        if (audioInfo == null) {
            String hasVerseKey = String.join("_", bibleCode, String.valueOf(bookId), String.valueOf(chapterId), "has_verse");
            AudioInfo hasVerseInfo = VerseManager.audioUrlMap.get(hasVerseKey);
            BookItem bookItem = AudioLink.bibleMap.get().get(bibleCode);
            if (bookItem != null && bookItem.getLocale() != null && (hasVerseInfo != null && hasVerseInfo.isHasVerse())) {
                audioType = BibleConfig.AUDIO_TYPE_TTS;
            }
        } else {
            audioType = BibleConfig.AUDIO_TYPE_REAL;
        }

        if (audioType == BibleConfig.AUDIO_TYPE_NONE) {
            return;
        }

        AudioView audioView = buildAudioView(activity, audioBarLayout, bibleCode, audioType, index);
        audioView.setTag("audio_view_" + bibleCode);
        audioView.bibleCode = bibleCode;
        audioView.action = "com.jalbeza.audio";
        if (audioType == BibleConfig.AUDIO_TYPE_REAL && audioInfo != null) {
            if ("NONE".equalsIgnoreCase(audioInfo.getAudioUrl())) {
                audioView.setVisibility(View.GONE);
            } else {
                audioView.setVisibility(View.VISIBLE);
                updateRealAudioView(audioView, audioInfo.getAudioUrl(), audioInfo.getFileName(), audioInfo.getAudioLabel(), bibleCode);
            }
        } else {
            BookItem bookItem = AudioLink.bibleMap.get().get(bibleCode);
            if (bookItem != null) {
                String name = bookItem.getName();
                TextView musicLabel = audioView.findViewById(R.id.music_label);
                musicLabel.setText(name);
            }
            // The speech service follows one translation, so with several text-to-speech panels
            // the last one set up wins.
            SpeakPlayService.bibleCode = bibleCode;
            SpeakPlayService.initTTS(activity);
        }
    }

    /**
     * Rebuilds the audio bar for the current chapter in translation order. The third panel is
     * added only when a second translation is set. The audio settings view is created once, found
     * again by its tag afterwards, and gets the chapter's highest verse id.
     */
    void updateDownloadButton(Context mContext) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        String firstBibleCode = sharedPreferences.getString("first_bible_code", null);
        String secondBibleCode = sharedPreferences.getString("second_bible_code", null);
        String thirdBibleCode = sharedPreferences.getString("third_bible_code", null);
        ViewGroup audioBarLayout = mainActivity.findViewById(R.id.audioBarLayout);
        audioBarLayout.removeAllViews();
        updateAudioPanel(mainActivity, audioBarLayout, bookId, chapterId, firstBibleCode, 0);
        if (secondBibleCode != null) {
            updateAudioPanel(mainActivity, audioBarLayout, bookId, chapterId, secondBibleCode, 1);
            if (thirdBibleCode != null) {
                updateAudioPanel(mainActivity, audioBarLayout, bookId, chapterId, thirdBibleCode, 2);
            }
        }
        ViewGroup audioLayout = mainActivity.findViewById(R.id.audioLayout);
        View view = audioLayout.findViewWithTag("AudioSettingView");
        AudioSettingView settingView;
        if (view == null) {
            settingView = new AudioSettingView(mainActivity, audioLayout, null);
            settingView.setTag("AudioSettingView");
            audioLayout.addView(settingView);
        } else {
            settingView = (AudioSettingView) view;
        }
        settingView.maxVerseId = maxVerseId;
    }

    // get the audio url
    // Return null if it cannot be obtained
    public static AudioInfo getAudioUrl(Context mContext, int bookId, int chapterId, String bibleCode) {
        // Returns null when the translation is unknown or has no audio source at all, or when the
        // URL method returns nothing or throws.
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        sharedPreferences.getInt("audio_type", BibleConfig.AUDIO_TYPE_REAL);
        BookItem bookItem = AudioLink.bibleMap.get().get(bibleCode);
        if (bookItem == null) {
            return null;
        }
        if (bookItem.getAudioArray() == null && bookItem.getAudioUrl() == null) {
            return null;
        }

        String audioType = sharedPreferences.getString("audio_type_" + bibleCode, null);
        String audioUrl = null, code = null, audioLabel = null;
        try {
            JSONArray audioArray = bookItem.getAudioArray();
            if (audioArray != null) {
                JSONObject audioJSONObject = null;
                // With a preferred audio type and several entries, the entry whose "code" matches
                // is used; a single entry or no preference takes the first, and no match returns
                // null.
                if (audioType != null && audioArray.size() != 1) {
                    for (int i = 0; i < audioArray.size(); i++) {
                        JSONObject item = audioArray.optJSONObject(i);
                        if (audioType.equalsIgnoreCase(item.optString("code"))) {
                            audioJSONObject = item;
                            break;
                        }
                    }
                } else {
                    audioJSONObject = audioArray.optJSONObject(0);
                }
                if (audioJSONObject == null) {
                    return null;
                }
                audioUrl = audioJSONObject.optString("url");
                code = audioJSONObject.optString("code");
                audioLabel = audioJSONObject.optString("name");
            }
            // Translations without an audio array fall back to the item's own audio URL, name and
            // code.
            if (audioUrl == null && bookItem.getAudioUrl() != null) {
                audioUrl = bookItem.getAudioUrl();
                audioLabel = bookItem.getName();
                code = bibleCode;
            }

            // The stored URL value is a name: "get" + value + "Audio" is called by reflection with
            // (Context, Integer, Integer), first on AudioLink for English translations, then on
            // AudioUtil when that gave nothing; its result is the real URL.
            String language = AudioLink.getLanguage(bibleCode);
            String resolvedUrl = null;
            if (language != null && language.contains("English")) {
                String methodName = "get" + audioUrl + "Audio";
                resolvedUrl = (String) Util.invokeStaticMethod(methodName, AudioLink.class, new Class[]{Context.class, Integer.class, Integer.class},
                        new Object[]{mContext, bookId, chapterId});
            }

            if (resolvedUrl == null) {
                String methodName = "get" + audioUrl + "Audio";
                resolvedUrl = (String) Util.invokeStaticMethod(methodName, AudioUtil.class,
                        new Class[]{Context.class, Integer.class, Integer.class}, new Object[]{mContext, bookId, chapterId});
            }
            audioUrl = resolvedUrl;
            if (audioUrl == null) {
                return null;
            }
            // The local file name is built from the chapter and the audio code, e.g. book 1,
            // chapter 2, code "x" gives "bible_1_2_x.mp3".
            String fileName = "bible_" + bookId + "_" + chapterId + "_" + code + ".mp3";
            AudioInfo audioInfo = new AudioInfo();
            audioInfo.setAudioUrl(audioUrl);
            audioInfo.setFileName(fileName);
            audioInfo.setAudioLabel(audioLabel);
            return audioInfo;
        } catch (Throwable e) {
            Log.e("jalbeza", "getAudioUrl:" + bibleCode + " error", e);
            return null;
        }
    }

    // get last bookId, chapterId
    // return null:no last
    public static int[] getPreviousBookIdAndChapterId(Context mContext, boolean useBookNumber, String bibleCode1, String bibleCode2, int bookId, int chapterId) {
        // Within a book the previous chapter is chapter - 1. From chapter 1 it moves to the last
        // chapter of the previous book, or returns null at the start of the collection.
        boolean goPrevious = false;
        if (chapterId > 1) { // it will be easier to get the previous chapter
            chapterId -= 1;
            goPrevious = true;
        } else {// go to the previous volume
            BookItem bookItem = AudioLink.getBibleItem(bibleCode1);
            int testament = bookItem == null ? 0 : bookItem.getTestament();
            int[] bookIdArray = AudioLink.getBookOrder(bibleCode1);
            // In book-id mode, book 1 and book 40 of a testament-2 translation have no
            // predecessor. In book-number mode the book must come after the first entry of the
            // book order.
            if ((useBookNumber || (bookId != 1 && !(testament == 2 && bookId == 40)))//Exclude Matthew
                    && (!useBookNumber || bookId > bookIdArray[0])) {
                if (!useBookNumber) {
                    int bookIdTmp = bookId - 1;
                    int[] chapterArray = AudioLink.getChapterCountArray(bibleCode1);
                    // The previous book's chapter count is the larger of the two translations'
                    // counts; e.g. bookId 5 reads chapterArray[3], the count for book 4.
                    chapterId = chapterArray[bookId - 2];
                    if (bibleCode2 != null) {
                        int[] chapterArray2 = AudioLink.getChapterCountArray(bibleCode2);
                        int chapterCount2 = 0;
                        if (bookIdTmp <= chapterArray2.length) {
                            chapterCount2 = chapterArray2[bookIdTmp - 1];
                        }
                        if (chapterCount2 > chapterId) {
                            chapterId = chapterCount2;
                        }
                    }
                    bookId = bookIdTmp;
                    goPrevious = true;
                } else {
                    // In book-number mode the predecessor is the entry before this book in the
                    // order array, and the chapter count comes from the same index.
                    for (int i = 0; i < bookIdArray.length - 1; i++) {
                        if (bookIdArray[i + 1] == bookId) {
                            bookId = bookIdArray[i];
                            int[] chapterArray = AudioLink.getChapterCountArray(bibleCode1);
                            chapterId = chapterArray[i];
                            goPrevious = true;
                            break;
                        }
                    }
                }
            } else {
                return null;
            }
        }
        if (goPrevious) {
            return new int[]{bookId, chapterId};
        } else {
            return null;
        }
    }

    /**
     * Goes to chapter + 1 while below the larger chapter count of the two translations, and
     * otherwise to chapter 1 of the next book. Returns null after the last book. For example, with
     * counts {3, 2}, book 1 chapter 3 gives {2, 1}, and book 2 chapter 2 gives null.
     */
    public static int[] getNextBookIdAndChapterId(Context mContext, boolean useBookNumber, String bibleCode1, String bibleCode2, int bookId, int chapterId) {
        boolean goNext = false;
        if (useBookNumber) {
            int chapterCount = AudioLink.getChapterCount(bibleCode1, bookId, true);
            if (bibleCode2 != null) {
                int chapterCount2 = AudioLink.getChapterCount(bibleCode2, bookId, true);
                if (chapterCount2 > chapterCount) {
                    chapterCount = chapterCount2;
                }
            }
            if (chapterId >= chapterCount) { // go to next volume
                int[] bookIdArray = AudioLink.getBookOrder(bibleCode1);
                // nothing follows the last volume
                if (bookId != bookIdArray[bookIdArray.length - 1]) {
                    // In book-number mode the next book is the entry after this one in the book
                    // order array.
                    goNext = true;
                    for (int i = 0; i < bookIdArray.length - 1; i++) {
                        if (bookId == bookIdArray[i]) {
                            bookId = bookIdArray[i + 1];
                            chapterId = 1;
                            break;
                        }
                    }
                }
            } else {
                chapterId++;
                goNext = true;
            }
        } else {
            int[] chapterCountArray = AudioLink.getChapterCountArray(bibleCode1);
            int chapterCount = chapterCountArray[bookId - 1];
            if (bibleCode2 != null) {
                int[] chapterCountArray2 = AudioLink.getChapterCountArray(bibleCode2);
                int chapterCount2 = 0;
                if (bookId <= chapterCountArray2.length) {
                    chapterCount2 = chapterCountArray2[bookId - 1];
                }
                if (chapterCount2 > chapterCount) {
                    chapterCount = chapterCount2;
                }
            }
            if (chapterId >= chapterCount) { // go to the next volume
                // In book-id mode books are numbered 1 to the array's length, so the last book has
                // no successor.
                if (bookId < chapterCountArray.length) {
                    chapterId = 1;
                    bookId++;
                    goNext = true;
                }
            } else {
                chapterId++;
                goNext = true;
            }
        }
        if (goNext) {
            return new int[]{bookId, chapterId};
        } else {
            return null;
        }
    }

    // get bookId and chapterId and audio URL
    public static Object[] getNextAudioUrl(Context mContext, int bookId, int chapterId, String bibleCode) {
        // Returns {bookId, chapterId, audio URL, file name, label} for the chapter after the given
        // one in this translation; null when there is no next chapter or it has no audio.
        int[] array = getNextBookIdAndChapterId(mContext, BibleConfig.useBookNumber, bibleCode, null, bookId, chapterId);
        if (array == null) {
            return null;
        }

        bookId = array[0];
        chapterId = array[1];

        AudioInfo audioInfo = VerseManager.getAudioUrl(mContext, bookId, chapterId, bibleCode);
        if (audioInfo == null) {
            return null;
        }

        Object[] info = new Object[5];
        info[0] = bookId;
        info[1] = chapterId;
        info[2] = audioInfo.getAudioUrl();
        info[3] = audioInfo.getFileName();
        info[4] = audioInfo.getAudioLabel();
        return info;
    }

    // rethrows any throwable without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site, so checked exceptions pass without
        // a throws clause; the RuntimeException return type lets callers write "throw
        // sneakyThrow(e)".
        throw (T) thrown;
    }

    /**
     * Runs posted actions on the main looper. The activity and manager are held weakly, so queued
     * messages do not keep them alive, and messages are dropped once either is gone.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<Activity> mActivity;
        private final WeakReference<VerseManager> mVerseManager;

        private MyHandler(Activity activity, VerseManager verseManager, Looper looper) {
            super(looper);
            mActivity = new WeakReference<>(activity);
            mVerseManager = new WeakReference<>(verseManager);
        }

        @Override
        public void handleMessage(Message msg) {
            // The message's "action" selects a declared VerseManager method taking (Context,
            // Bundle), such as updateChapter or makeScrollToRow.
            super.handleMessage(msg);
            Activity activity = mActivity.get();
            VerseManager manager = mVerseManager.get();
            if (activity != null && manager != null) {
                Bundle data = msg.getData();
                if (data != null) {
                    String action = data.getString("action");
                    Class<?>[] parameterTypes = new Class[]{Context.class, Bundle.class};
                    try {
                        // Any failure in the called method is logged and shown as a toast with the
                        // action and exception, so it does not reach the looper.
                        Util.invokeDeclaredMethod(manager, action, parameterTypes, new Object[]{activity, data});
                    } catch (Exception e) {
                        Log.e("jalbeza", action + ":" + e.getMessage(), e);
                        Toast.makeText(activity, activity.getResources().getString(R.string.error) +
                                ":" + action + " " + e.getClass().getName() + ":" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }


}
