/*
 * Runs the search, history and bookmark screens on their own, without the main screen, and checks
 * the intent each one finishes with through assertResult. setUp calls AudioLink.initBibleConfig on
 * the application before each test, ahead of building any screen. Each test seeds its data first,
 * through the "BIBLE" preferences or BookmarksActivity.bookmark, then builds the activity, waits
 * for its list, clicks a row and reads the result.
 */
package com.jalbeza.bible;

import static com.jalbeza.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.jalbeza.audio.AudioLink;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/**
 * Without the main screen: search, history and bookmarks each hand back the book,
 * chapter, verse and bibleCode that MainNewActivity's searchLauncher opens. The bundled Bible cuv
 * holds Genesis 1:1-5, where "光" is in verses 3 to 5, and John 1:4-5.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchHistoryBookmarkTest {
    /**
     * This is the Robolectric application, used both for seeding preferences and bookmarks and for
     * reading them back.
     */
    Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AudioLink.initBibleConfig(context);
    }

    /**
     * Extras that are missing read back as 0, so a result without a verse only passes when the
     * expected verse is 0, as in the chapter-only history entry.
     */
    static void assertResult(Activity activity, int book, int chapter, int verse, String bibleCode) {
        Intent data = shadowOf(activity).getResultIntent();
        assertEquals(book, data.getIntExtra("book", 0));
        assertEquals(chapter, data.getIntExtra("chapter", 0));
        assertEquals(verse, data.getIntExtra("verse", 0));
        assertEquals(bibleCode, data.getStringExtra("bibleCode"));
        // The screen must also be finishing, because a result is only handed back when it closes.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void searchListsTheVersesOfAWordAndReturnsTheChosenOne() {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        SearchView searchView = activity.findViewById(R.id.custom_search_view);
        ListView listView = activity.findViewById(R.id.search_list_view);

        // Passing true submits the query. A word with no match must show the empty view and leave
        // the adapter at zero rows.
        searchView.setQuery("沒有這個字", true);
        waitFor("empty result", () -> activity.findViewById(R.id.search_empty).getVisibility() == View.VISIBLE);
        assertEquals(0, listView.getAdapter().getCount());

        searchView.setQuery("光", true);
        waitFor("search result", () -> listView.getAdapter().getCount() > 0);
        // "光" is in Genesis 1:3-5 and John 1:4-5, giving five rows.
        assertEquals(5, listView.getAdapter().getCount());
        // With Genesis rows first, positions 0-2 are Genesis 1:3-5, so position 3 is John 1:4. The
        // result below confirms this order.
        listView.performItemClick(null, 3, 3);
        assertResult(activity, 43, 1, 4, "cuv");
    }

    @Test
    public void historyListsChaptersNewestFirstAndOpensTheChosenOne() {
        // Entries are separated by "$" and stored oldest first. A verse of 0 marks a whole
        // chapter, so cuv#19#23#0 is labelled "詩篇 23" without a verse.
        context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).edit()
                .putString("view_history", "cuv#1#1#1$cuv#19#23#0$cuv#43#1#3").apply();
        ViewHistoryActivity activity = Robolectric.buildActivity(ViewHistoryActivity.class).setup().get();
        ListView listView = activity.findViewById(R.id.history_list_view);

        assertEquals(3, listView.getAdapter().getCount());
        // The list reverses the stored order, so the last entry, John 1:3, comes first.
        assertEquals("約翰福音 1:3", label(listView, 0));
        assertEquals("詩篇 23", label(listView, 1));
        listView.performItemClick(null, 1, 1);
        assertResult(activity, 19, 23, 0, "cuv");
    }

    private static String label(ListView listView, int position) {
        // The row view is built through the adapter, so the label is checked without the list
        // having laid out any rows.
        return ((TextView) listView.getAdapter().getView(position, null, listView).findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void bookmarksAreListedInBothModesOpenedAndDeleted() {
        // The arguments are the book name, verse text, book, chapter, verse, Bible code, a flag
        // and a colour; the flag is false for both bookmarks.
        BookmarksActivity.bookmark(context, "創世記", "起初，神創造天地。", 1, 1, 1, "cuv", false, "FFCCCC");
        BookmarksActivity.bookmark(context, "約翰福音", "太初有道", 43, 1, 1, "cuv", false, "FAB005");

        // With bookmark_by_date unset, the screen groups bookmarks by book in an expandable list,
        // one group each for Genesis and John.
        ActivityController<BookmarksActivity> controller = Robolectric.buildActivity(BookmarksActivity.class).setup();
        BookmarksActivity byBook = controller.get();
        ExpandableListView listView = byBook.findViewById(R.id.bookmark_listview);
        waitFor("bookmarks by book", () -> listView.getExpandableListAdapter() != null);
        assertEquals(2, listView.getExpandableListAdapter().getGroupCount());
        // Leaving the screen and coming back keeps the long-press menu.
        controller.pause().stop().restart().start().resume();
        waitFor("bookmark rows laid out", () -> listView.getChildCount() > 0);
        // showContextMenuForChild returns true only when a context menu is still registered for
        // the row after the restart.
        assertTrue(listView.showContextMenuForChild(listView.getChildAt(0)));
        // Group 0, child 0 is the Genesis bookmark, as the empty Genesis list below confirms.
        byBook.removeBookmarks(0, 0);
        waitFor("bookmark deleted", () -> listView.getExpandableListAdapter().getGroupCount() == 1);
        assertEquals(0, BookmarksActivity.getBookmarkList(context, 1, 1, Arrays.asList("cuv")).size());
        listView.expandGroup(0);
        // After John becomes group 0 and is expanded, flat position 0 is its header and position 1
        // its first bookmark.
        listView.performItemClick(null, 1, 0);
        assertResult(byBook, 43, 1, 1, "cuv");

        // bookmark_by_date switches the screen to a flat RecyclerView. Only the John bookmark is
        // left, so one item shows.
        context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).edit().putBoolean("bookmark_by_date", true).apply();
        BookmarksActivity byDate = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
        RecyclerView recyclerView = byDate.findViewById(R.id.bookmark_recyclerview);
        waitFor("bookmarks by date", () -> recyclerView.getAdapter() != null);
        assertEquals(1, recyclerView.getAdapter().getItemCount());
    }
}
