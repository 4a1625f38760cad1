/*
 * Opens ForumActivity against the stub server's seeded topics, with the starting tab chosen by the
 * "tab_index" extra. Each test waits until the visible list has rows, then reads row text or
 * starts actions from it. A page holds fifteen topics followed by one load-more row, which is
 * where counts such as 16 and 19 come from. The tests cover the tabs, recreation, likes, paging
 * and refresh, search, and opening a post's verse.
 */
package com.jalbeza.forum;

import static com.jalbeza.TestSupport.waitFor;
import static com.jalbeza.forum.ForumTestSupport.nextStarted;
import static com.jalbeza.forum.ForumTestSupport.row;
import static com.jalbeza.forum.ForumTestSupport.shownList;
import static com.jalbeza.forum.ForumTestSupport.signIn;
import static com.jalbeza.forum.ForumTestSupport.start;
import static com.jalbeza.forum.ForumTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.jalbeza.bible.MainNewActivity;
import com.jalbeza.bible.R;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The forum's topic lists: the tabs, load more, pull to refresh, search, and a post's verse. */
@RunWith(RobolectricTestRunner.class)
public class ForumActivityTest extends ForumServerTest {
    private ForumActivity openForum(int tab) {
        return start(ForumActivity.class, new Intent(app, ForumActivity.class).putExtra("tab_index", tab));
    }

    private static RecyclerView loadedList(ForumActivity forum) {
        // shownList is read again after the wait, so a caller gets whichever list is on screen
        // once it has loaded.
        waitFor("topics", () -> shownList(forum).getAdapter().getItemCount() > 0);
        return shownList(forum);
    }

    /** Every topic row of the list is by this nickname. */
    private static void assertAllBy(RecyclerView list, String nickname) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Only topic rows carry an author, so the load-more row is skipped.
            if (list.getAdapter().getItemViewType(i) == ForumAdapter.VIEW_TYPE_TOPIC) {
                assertEquals(nickname, text(row(list, i), R.id.item_topic_recy_tv_name));
            }
        }
    }

    @Test
    public void eachTabListsItsTopics() {
        signIn(server, app, "anna@example.com", "anna123");
        ForumActivity forum = openForum(0);
        TabLayout tabs = forum.findViewById(R.id.forum_tabs);

        // Latest: a page of fifteen topics and the "more" row.
        assertEquals(16, loadedList(forum).getAdapter().getItemCount());
        // Position 15 is the sixteenth row, after the fifteen topics.
        assertEquals(ForumAdapter.VIEW_TYPE_LOADMORE, shownList(forum).getAdapter().getItemViewType(15));

        // This app: its fourteen public topics and the "more" row, none of the hymn app's.
        tabs.getTabAt(1).select();
        RecyclerView thisApp = loadedList(forum);
        assertEquals(15, thisApp.getAdapter().getItemCount());
        for (int i = 0; i < 14; i++) {
            // Checking for "ymn" catches both "Hymn" and "hymn" in a title.
            assertFalse(text(row(thisApp, i), R.id.item_topic_recy_tv_title).contains("ymn"));
        }

        // Following: Anna follows Ben alone.
        tabs.getTabAt(2).select();
        assertAllBy(loadedList(forum), "Ben");

        // My posts.
        tabs.getTabAt(3).select();
        RecyclerView mine = loadedList(forum);
        assertAllBy(mine, "Anna");
        assertTrue(text(row(mine, 0), R.id.item_topic_recy_tv_title).length() > 0);
    }

    @Test
    public void theTabsWorkAfterARotation() {
        signIn(server, app, "anna@example.com", "anna123");
        // The controller is kept so the same activity can be recreated later, as on a rotation.
        ActivityController<ForumActivity> controller = Robolectric.buildActivity(ForumActivity.class,
                new Intent(app, ForumActivity.class)).setup();
        loadedList(controller.get());
        ((TabLayout) controller.get().findViewById(R.id.forum_tabs)).getTabAt(4).select();
        // The account tab was selected before recreating, so the fragments are restored from saved
        // state.
        controller.recreate();

        ForumActivity forum = controller.get();
        // The recreated activity must still load a full first page of sixteen rows.
        assertEquals(16, loadedList(forum).getAdapter().getItemCount());
        for (Fragment fragment : forum.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AccountFragment) {
                // If an account fragment is present after recreation, it must still show the
                // signed-in email.
                assertEquals("anna@example.com", text(fragment.getView(), R.id.tv_email));
            }
        }
    }

    @Test
    public void aLikeStaysWhenItsRowIsDrawnAgain() {
        signIn(server, app, "anna@example.com", "anna123");
        RecyclerView list = loadedList(openForum(0));
        View newest = row(list, 0);
        String likes = text(newest, R.id.tv_thumb_up);
        newest.findViewById(R.id.ib_thumb_up).performClick();
        // The like is done once the count text on the bound row changes.
        waitFor("like", () -> !text(newest, R.id.tv_thumb_up).equals(likes));
        // The row is fetched again, so the adapter must keep the new count rather than only the
        // old view showing it.
        assertEquals(text(newest, R.id.tv_thumb_up), text(row(list, 0), R.id.tv_thumb_up));
    }

    @Test
    public void loadMoreAddsThePageAndPullToRefreshReloads() throws Exception {
        ForumActivity forum = openForum(0);
        RecyclerView list = loadedList(forum);
        assertEquals(16, list.getAdapter().getItemCount());

        // No one is signed in here; the topics come from the public list.
        row(list, 15).findViewById(R.id.btn_load_more).performClick();
        // The three oldest public topics come in before the "more" row.
        waitFor("page 2", () -> list.getAdapter().getItemCount() == 19);
        assertEquals("Light on the first day", text(row(list, 17), R.id.item_topic_recy_tv_title));
        assertEquals(ForumAdapter.VIEW_TYPE_LOADMORE, list.getAdapter().getItemViewType(18));

        SwipeRefreshLayout refresh = forum.findViewById(R.id.swipeRefreshLayout);
        // SwipeRefreshLayout has no getter for its listener, so its private mListener field is
        // read by reflection and fired as a pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // The list must return to one page and the spinner must stop.
        waitFor("page 1 again", () -> list.getAdapter().getItemCount() == 16 && !refresh.isRefreshing());
    }

    @Test
    public void searchListsTheTopicsHoldingTheWord() {
        ForumActivity forum = openForum(0);
        loadedList(forum);
        Toolbar toolbar = forum.findViewById(R.id.toolBar);
        MenuItem search = toolbar.getMenu().findItem(R.id.forum_search);
        // The search view only exists once the action view is expanded; passing true submits the
        // query.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("light", true);

        RecyclerView found = loadedList(forum);
        int count = found.getAdapter().getItemCount();
        // The bounds rule out both a single-row result and the whole unfiltered set.
        assertTrue(count > 1 && count < 18);
        for (int i = 0; i < count; i++) {
            String post = text(row(found, i), R.id.item_topic_recy_tv_title) + text(row(found, i), R.id.item_topic_recy_tv_content);
            // Matching ignores case and may fall in either the title or the content.
            assertTrue(post, post.toLowerCase().contains("light"));
        }
    }

    @Test
    public void aPostOpensItsVerse() {
        // The verse opens in the Bible set as first_bible_code.
        app.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).edit().putString("first_bible_code", "kjv").commit();
        ForumActivity forum = openForum(0);
        RecyclerView list = loadedList(forum);
        View newest = row(list, 0);
        assertEquals("My cup runneth over", text(newest, R.id.item_topic_recy_tv_title));
        newest.findViewById(R.id.ib_verse).performClick();

        // The newest post refers to Psalm 23:5, sent as book 19, chapter 23, verse 5 with the code
        // kjv.
        Intent verse = nextStarted(forum);
        assertEquals(MainNewActivity.class.getName(), verse.getComponent().getClassName());
        assertEquals("kjv", verse.getStringExtra("bible_code"));
        assertEquals(19, verse.getIntExtra("book_id", 0));
        assertEquals(23, verse.getIntExtra("chapter_id", 0));
        assertEquals(5, verse.getIntExtra("verse_id", 0));
    }
}
