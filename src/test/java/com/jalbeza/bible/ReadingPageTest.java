/*
 * Drives the reading screen set up by MainScreenTest through its VerseManager, menu items and
 * returned activity results, then checks the rendered page, the "view_history" preference or the
 * stored data. Page updates land asynchronously, so most tests act and then poll with waitFor or
 * waitForPage rather than asserting at once. returnFrom fakes the round trip to another screen: a
 * menu click, a check of which activity was started for a result, and a result delivered back. The
 * note test starts its own stub server, signs in against it, and stops the server in a finally
 * block whether or not the assertions pass.
 */
package com.jalbeza.bible;

import static com.jalbeza.TestSupport.page;
import static com.jalbeza.TestSupport.waitFor;
import static com.jalbeza.TestSupport.waitForPage;
import static com.jalbeza.forum.ForumTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;
import android.widget.EditText;

import com.jalbeza.MainScreenTest;
import com.jalbeza.TestSupport;
import com.jalbeza.setting.BilingualSettingActivity;
import com.jalbeza.setting.FontColorSettingActivity;
import com.jalbeza.stubserver.BibleServer;
import com.jalbeza.user.SigninActivity;
import com.jalbeza.util.NestedScrollWebView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The reading page's side of bookmarks, search results, settings and notes. */
@RunWith(RobolectricTestRunner.class)
public class ReadingPageTest extends MainScreenTest {

    /** Finishes the screen a menu item opened for a result and hands its result back. */
    private void returnFrom(Class<? extends Activity> type, int menuId, int resultCode, Intent data) {
        shadowOf(activity).clickMenuItem(menuId);
        // The menu click must have queued a start-for-result; taking the next one and checking its
        // class proves the item opens the expected screen before any result is fed back.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), started.getComponent().getClassName());
        // Delivering the result as if that screen had finished runs the activity's own result
        // handling for the original request.
        shadowOf(activity).receiveResult(started, resultCode, data);
    }

    @Test
    public void bookmarksFromThePageMarkTheVersesAndRemovingUnmarksThem() {
        // The first argument is a verse index given as a string, "true" adds the mark, and the
        // style file name minus ".css" becomes the verse's class. For example, bookmark_FFCCCC.css
        // later shows as 'verseContent bookmark_FFCCCC' on the verse.
        activity.getVerseManager().clickBookmark("0", "true", "bookmark_FFCCCC.css");
        activity.getVerseManager().clickBookmark("2", "true", "bookmark_12B886.css");
        // Both marks are already stored under Genesis 1 for cuv when the call returns, before any
        // reload.
        assertEquals(2, BookmarksActivity.getBookmarkList(activity, 1, 1, Arrays.asList("cuv")).size());
        // Reloading makes the marks come from the stored bookmarks. Waiting for the second colour
        // first ensures the reload has finished before the first verse is checked.
        activity.getVerseManager().reloadVerse(activity);
        waitForPage(activity, "verseContent bookmark_12B886");
        // Index "0" lands on the verse starting 起初 (Genesis 1:1), so indexes count from zero.
        assertTrue(page(activity), page(activity).contains("verseContent bookmark_FFCCCC'>起初"));

        // "false" removes the mark on the same verse; the remaining bookmark at index "2" must
        // survive.
        activity.getVerseManager().clickBookmark("0", "false", "bookmark_FFCCCC.css");
        activity.getVerseManager().reloadVerse(activity);
        waitFor("unmarked verse", () -> !page(activity).contains("bookmark_FFCCCC'>"));
        assertEquals(1, BookmarksActivity.getBookmarkList(activity, 1, 1, Arrays.asList("cuv")).size());
    }

    /**
     * The extras are the ones SearchActivity finishes with; here they name John 1:4 in cuv.
     */
    @Test
    public void aChosenSearchResultOpensItsChapterAtTheVerse() {
        Intent verse = new Intent().putExtra("book", 43).putExtra("chapter", 1).putExtra("verse", 4).putExtra("bibleCode", "cuv");
        returnFrom(SearchActivity.class, R.id.navigation_search, Activity.RESULT_OK, verse);
        waitForPage(activity, "太初有道");
        // needScrollVerseId holds the verse the loaded chapter should scroll to.
        assertEquals(4, VerseManager.needScrollVerseId);
        // History entries take the form code#book#chapter#verse with the newest at the end, so
        // opening John 1:4 appends cuv#43#1#4.
        assertTrue(prefs.getString("view_history", "").endsWith("cuv#43#1#4"));
    }

    @Test
    public void aReferenceLinkInAVerseOpensTheReferredChapterAtTheVerse() {
        VerseManager.selectChapterSync(activity, 43, 1);
        waitForPage(activity, "太初有道");
        // The group captures the href of the link to 創 1:3. The page must also wire link clicks to
        // jsInterface.clickReference, or the captured href would never reach the app.
        java.util.regex.Matcher link = java.util.regex.Pattern.compile("<a href='([^']+)'>創 1:3</a>").matcher(page(activity));
        assertTrue(page(activity), link.find() && page(activity).contains("jsInterface.clickReference(a.getAttribute('href')"));
        // This calls the same method the page's click handler calls, passing the captured href and
        // the current Bible code.
        activity.getVerseManager().clickReference(link.group(1), "cuv");
        waitForPage(activity, "起初，神創造天地。");
        // Book 1 is Genesis; the page then scrolls to verse 3 and appends cuv#1#1#3 to the
        // history.
        assertEquals(1, VerseManager.bookId);
        assertEquals(3, VerseManager.needScrollVerseId);
        assertTrue(prefs.getString("view_history", "").endsWith("cuv#1#1#3"));
    }

    @Test
    public void versesAfterAnOmittedOneAndBesideAThirdBibleNotDownloadedAreShown() {
        // Genesis 1:2-3 left out of the first Bible, as a translation may omit a verse.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("cuv.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Verses 2 and 3 are deleted from the cuv database file on the device, so Genesis 1 has a
        // gap in its verse numbers.
        db.execSQL("delete from verses where book_id = 1 and chapter_id = 1 and verse_id in (2, 3)");
        db.close();
        activity.getVerseManager().reloadVerse(activity);
        // Verse 3's text (要有光) must be gone while verse 5's (這是頭一日) still shows, so rendering
        // continues past the gap.
        waitFor("verses 4 and 5", () -> !page(activity).contains("要有光") && page(activity).contains("這是頭一日"));

        // Unlike the bilingual test, this one never installs kjv, so this third Bible code names a
        // Bible that is not on the device. Loading John 1 must still render the first Bible's
        // text.
        prefs.edit().putString("third_bible_code", "kjv").commit();
        VerseManager.selectChapterSync(activity, 43, 1);
        waitForPage(activity, "太初有道");
    }

    @Test
    public void fontAndBackgroundSettingsAreAppliedOnReturn() {
        // The preferences are written before the result arrives, as the settings screen would have
        // done; only the return makes the page apply them.
        prefs.edit().putInt("font_size", 30).putInt("background", 2).commit();
        returnFrom(FontColorSettingActivity.class, R.id.menu_background, Activity.RESULT_OK, null);
        NestedScrollWebView webView = activity.findViewById(R.id.verse_web_view);
        waitFor("font size", () -> webView.getSettings().getDefaultFontSize() == 30);
        // Background value 2 resolves to the drawable background3, so the stored index is one less
        // than the drawable's number.
        assertEquals(activity.getResources().getIdentifier("background3", "drawable", activity.getPackageName()),
                shadowOf(webView.getBackground()).getCreatedFromResId());
    }

    @Test
    public void bilingualChoicesReloadThePage() throws Exception {
        // kjv has to be on the device so the second column has text to show.
        TestSupport.installKjv(activity);
        prefs.edit().putString("second_bible_code", "kjv").commit();
        // menu_bible_setting shows only with the MENU_BIBLE_SETTING build flag; it calls this.
        activity.clickBibleSetting();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BilingualSettingActivity.class.getName(), started.getComponent().getClassName());
        // The result comes back with code 1111. The reload is proven by the KJV text of Genesis
        // 1:1 appearing on the page.
        shadowOf(activity).receiveResult(started, 1111, null);
        waitForPage(activity, "In the beginning God created the heaven and the earth.");
    }

    @Test
    public void notesAskASignedOutUserToSignInFirst() {
        // With no one signed in, the note item starts the sign-in screen with a plain start, not a
        // start-for-result.
        shadowOf(activity).clickMenuItem(R.id.menu_note);
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        assertEquals(SigninActivity.class.getName(), signIn.getComponent().getClassName());
        // tab_index 3 and dist_class "forum" are the extras the sign-in screen receives for this
        // case.
        assertEquals(3, signIn.getIntExtra("tab_index", 0));
        assertEquals("forum", signIn.getStringExtra("dist_class"));
    }

    @Test
    public void aPublicNoteWrittenOnAVerseIsPostedAndMarked() throws Exception {
        BibleServer server = TestSupport.startServer(activity);
        try {
            signIn(server, activity, "ben@example.com", "ben123");
            activity.getVerseManager().clickEdit("1");
            // The note dialog is posted to the main looper, so the looper has to run before the
            // latest dialog can be fetched.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.note_content)).setText("The Spirit moved upon the waters.");
            ((CheckBox) dialog.findViewById(R.id.cb_public)).setChecked(true);
            dialog.findViewById(R.id.note_save).performClick();
            // Saving is complete once the page has been told to show the note icon on verse 1,
            // seen through the last JavaScript evaluated in the web view.
            waitFor("note mark", () -> String.valueOf(shadowOf((android.webkit.WebView) activity.findViewById(R.id.verse_web_view))
                    .getLastEvaluatedJavascript()).contains("setNoteImage(1)"));
            assertFalse(dialog.isShowing());
            // The topic list is fetched straight from the stub server over HTTP to confirm the
            // public note was posted as a forum topic, not just saved on the device.
            String list = new String(new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                    .url(server.getBaseUrl() + "/topic/list?json=1&p=1").build()).execute().body().bytes(), "UTF-8");
            assertTrue(list.contains("The Spirit moved upon the waters."));
        } finally {
            // The server is stopped even when an assertion fails, so a port or thread is not left
            // to the next test.
            server.stop();
        }
    }
}
