/*
 * Tests the main screen that MainScreenTest launches: it opens on the first Bible's first chapter,
 * the catalog lists books and a chapter grid, and chapter stepping crosses book boundaries. Deep
 * links and the menu's intents are covered too. Deep links arrive through the controller's
 * newIntent, and menu clicks are checked through the activities Robolectric records as started.
 * The toolbar title, read by title(), confirms which chapter is on screen after each move.
 */
package com.jalbeza.bible;

import static com.jalbeza.TestSupport.page;
import static com.jalbeza.TestSupport.waitFor;
import static com.jalbeza.TestSupport.waitForPage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.appcompat.widget.Toolbar;

import com.jalbeza.dto.BookItem;

import com.jalbeza.MainScreenTest;
import com.jalbeza.TestSupport;
import com.jalbeza.setting.BibleConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app opens on a chapter; the catalog, next/previous, deep links and the menu's intents. */
@RunWith(RobolectricTestRunner.class)
public class MainNewActivityTest extends MainScreenTest {

    private String title() {
        // String.valueOf turns a null title into "null", so a missing title fails the comparison
        // instead of throwing.
        Toolbar toolbar = activity.findViewById(R.id.toolBar);
        return String.valueOf(toolbar.getTitle());
    }

    @Test
    public void opensOnTheFirstBiblesChapter() {
        assertEquals("cuv", activity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).getString("first_bible_code", null));
        assertEquals("創 1", title());
        assertTrue(page(activity).contains("神稱光為「晝」，稱暗為「夜」。"));
    }

    @Test
    public void catalogListsBooksAndAChapterOpensFromItsGrid() {
        ExpandableListView catalog = activity.findViewById(R.id.menu_list);
        // The catalog's adapter is set asynchronously, so the test waits for it before counting.
        waitFor("catalog", () -> catalog.getExpandableListAdapter() != null);
        CatalogAdapter adapter = (CatalogAdapter) catalog.getExpandableListAdapter();
        // Two groups hold 39 and 27 books, and child 18 of the first group is the nineteenth book.
        assertEquals(2, adapter.getGroupCount());
        assertEquals(39, adapter.getChildrenCount(0));
        assertEquals(27, adapter.getChildrenCount(1));
        BookItem psalms = (BookItem) adapter.getChild(0, 18);
        assertTrue(psalms.getName().startsWith("詩篇"));

        catalog.expandGroup(0);
        catalog.setSelectedChild(0, 18, true);
        // Clicking a book opens its chapter grid as the next child, so index 19 becomes a grid row
        // with item type 2 instead of the following book.
        catalog.performItemClick(null, catalog.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 18)), 0);
        BookItem grid = (BookItem) adapter.getChild(0, 19);
        assertEquals(2, grid.getItemType());
        TableLayout chapters = (TableLayout) adapter.getChildView(0, 19, false, null, catalog);
        // Row 4, column 2 holds 23, which fits five buttons per row: 4 × 5 + 2 + 1 = 23.
        Button chapter23 = (Button) ((TableRow) chapters.getChildAt(4)).getChildAt(2);
        assertEquals("23", chapter23.getText().toString());
        chapter23.performClick();

        waitForPage(activity, "耶和華是我的牧者");
        assertEquals("詩 23", title());
    }

    @Test
    public void nextAndPreviousChapterCrossABooksEnd() {
        // Chapter 50 of book 1 is the book's last chapter, so a step forward must cross into book
        // 2, chapter 1.
        VerseManager.selectChapter(activity, 1, 50);
        waitForPage(activity, "約瑟伏在他父親的面上哀哭");
        // A right swipe moves forward and a left swipe moves back.
        activity.getVerseManager().onSwipeRight();
        waitForPage(activity, "以色列的眾子");
        assertEquals("出 1", title());
        activity.getVerseManager().onSwipeLeft();
        waitForPage(activity, "約瑟伏在他父親的面上哀哭");
        assertEquals("創 50", title());
        // The menu's next item moves forward as a right swipe does.
        shadowOf(activity).clickMenuItem(R.id.navigation_next);
        waitForPage(activity, "以色列的眾子");

        // With book numbers, a Bible that lists none of its own goes in the Protestant order.
        BibleConfig.useBookNumber = true;
        try {
            // Next from 10:50 gives 20:1, and previous from 20:1 gives back 10:50, so the two
            // calls undo each other across the book boundary.
            assertArrayEquals(new int[]{20, 1}, VerseManager.getNextBookIdAndChapterId(activity, true, "cuv", null, 10, 50));
            assertArrayEquals(new int[]{10, 50}, VerseManager.getPreviousBookIdAndChapterId(activity, true, "cuv", null, 20, 1));
        } finally {
            BibleConfig.useBookNumber = false;
        }
    }

    @Test
    public void deepLinkOpensItsChapter() {
        Intent link = new Intent(activity, MainNewActivity.class)
                .putExtra("bible_code", "cuv").putExtra("book_id", 43).putExtra("chapter_id", 1).putExtra("verse_id", 4);
        // Delivered to the running activity, as a second launch would be, rather than building a
        // new one.
        controller.newIntent(link);
        waitForPage(activity, "太初有道");
        assertEquals("約 1", title());
    }

    @Test
    public void menuSendsShareFeedbackPrivacyAndTtsStoreIntents() {
        // Each click records one started activity, and getNextStartedActivity reads them in order,
        // so each check follows its own click.
        shadowOf(activity).clickMenuItem(R.id.menu_share);
        assertEquals("market://details?id=com.jalbeza.bible", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity).clickMenuItem(R.id.menu_feedback);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertTrue(mail.getData().getSchemeSpecificPart().startsWith("feedback@bibleapp.example"));
        shadowOf(activity).clickMenuItem(R.id.privacy_policy);
        assertEquals("http://www.bibleapp.example/bible/privacy_policy.html", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity).clickMenuItem(R.id.menu_tts_setting);
        assertEquals("market://details?id=com.google.android.tts", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
