/*
 * Signs in against the stub server from ForumServerTest, follows one post author and blocks
 * another through a row's overflow menu, then reads the account tab's follow and block lists. The
 * follow and the block are only checked through what the server returns to those lists afterwards,
 * so the two halves of the test depend on each other's order.
 */
package com.jalbeza.forum;

import static com.jalbeza.TestSupport.waitFor;
import static com.jalbeza.forum.ForumTestSupport.alertDialog;
import static com.jalbeza.forum.ForumTestSupport.clickPositive;
import static com.jalbeza.forum.ForumTestSupport.row;
import static com.jalbeza.forum.ForumTestSupport.rowBy;
import static com.jalbeza.forum.ForumTestSupport.shownList;
import static com.jalbeza.forum.ForumTestSupport.signIn;
import static com.jalbeza.forum.ForumTestSupport.start;
import static com.jalbeza.forum.ForumTestSupport.startNext;
import static com.jalbeza.forum.ForumTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.jalbeza.bible.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Following and blocking a post's author, and the account's follow and block lists. */
@RunWith(RobolectricTestRunner.class)
public class FollowBlockTest extends ForumServerTest {
    /** Picks an item of the "more" menu of the first post by this author. */
    private static void more(RecyclerView list, String nickname, int item) {
        // rowBy gives the index of the first row by that nickname, and that row's "more" button
        // opens the popup menu.
        row(list, rowBy(list, nickname)).findViewById(R.id.comment_item_more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The chosen item is passed straight to the menu's click listener, which is what a tap on
        // it would run.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    /** Opens one of the account's people lists and returns its nicknames once loaded. */
    private static String listed(ForumActivity forum, NavigationView account, int item) {
        // performIdentifierAction runs the navigation item as a tap would. The screen it starts is
        // then built by startNext.
        account.getMenu().performIdentifierAction(item, 0);
        MyFollowBlockActivity people = startNext(forum, MyFollowBlockActivity.class);
        RecyclerView list = people.findViewById(R.id.recyclerView);
        // An empty list would time out here, so each list must hold at least one person.
        waitFor("people", () -> list.getAdapter().getItemCount() > 0);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Names are joined by commas in list order, such as "A,B". The test compares against a
            // single name, so each list must hold exactly one.
            names.append(names.length() == 0 ? "" : ",").append(text(row(list, i), R.id.tv_nickname));
        }
        return names.toString();
    }

    @Test
    public void followAndBlockAuthorsAndTheListsShowThem() {
        signIn(server, app, "david@example.com", "david123");
        ForumActivity forum = start(ForumActivity.class, new Intent(app, ForumActivity.class));
        waitFor("topics", () -> shownList(forum).getAdapter().getItemCount() > 0);
        RecyclerView list = shownList(forum);

        more(list, "Anna", R.id.menu_follow);
        // The follow is confirmed only by the success toast.
        waitFor("followed", () -> app.getString(R.string.follow_success).equals(ShadowToast.getTextOfLatestToast()));

        more(list, "Ben", R.id.menu_block);
        // Blocking asks for confirmation first, and the positive button sends it.
        clickPositive(alertDialog());
        // rowBy returns a negative index once no row by that author remains in the loaded list.
        waitFor("Ben's posts gone", () -> rowBy(list, "Ben") < 0);

        TabLayout tabs = forum.findViewById(R.id.forum_tabs);
        // Tab 4 shows the account panel that holds the people-list items.
        tabs.getTabAt(4).select();
        NavigationView account = forum.findViewById(R.id.account_navigation_view);
        assertEquals("Anna", listed(forum, account, R.id.item_my_follow));
        assertEquals("Ben", listed(forum, account, R.id.item_my_block));
    }
}
