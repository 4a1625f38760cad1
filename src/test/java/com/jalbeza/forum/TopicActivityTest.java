/*
 * Drives the forum's topic screen against the replacement server, using the helpers in
 * ForumTestSupport. openPsalmTopic finds the seeded psalm topic in the forum list, taps it and
 * returns the topic screen's list once its comments have loaded. One test counts the rows that the
 * topic's seventeen comments produce, then pages in more replies and more comments. Another signs
 * in first and then likes the topic, replies and deletes that reply. A third checks, with no
 * screen at all, where HtmlSpanner puts a quote.
 */
package com.jalbeza.forum;

import static com.jalbeza.TestSupport.waitFor;
import static com.jalbeza.forum.ForumTestSupport.alertDialog;
import static com.jalbeza.forum.ForumTestSupport.clickPositive;
import static com.jalbeza.forum.ForumTestSupport.row;
import static com.jalbeza.forum.ForumTestSupport.shownList;
import static com.jalbeza.forum.ForumTestSupport.signIn;
import static com.jalbeza.forum.ForumTestSupport.start;
import static com.jalbeza.forum.ForumTestSupport.startNext;
import static com.jalbeza.forum.ForumTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.QuoteSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.jalbeza.bible.R;
import com.onegravity.rteditor.utils.HtmlSpanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

/** A topic with its comments and replies: paging, like, reply and deleting one's own comment. */
@RunWith(RobolectricTestRunner.class)
public class TopicActivityTest extends ForumServerTest {
    /** Opens the forum and taps the psalm's topic, which has seventeen comments. */
    private RecyclerView openPsalmTopic() {
        ForumActivity forum = start(ForumActivity.class, new Intent(app, ForumActivity.class));
        // Topics come from the server asynchronously, so the list is read only once its adapter
        // holds at least one row.
        waitFor("topics", () -> shownList(forum).getAdapter().getItemCount() > 0);
        RecyclerView list = shownList(forum);
        int position = 0;
        // Walks the rows from the top until the title matches. Each row is a fresh view bound by
        // the adapter, so the click below runs the adapter's own row handling.
        while (!"The LORD is my shepherd".equals(text(row(list, position), R.id.item_topic_recy_tv_title))) {
            position++;
        }
        row(list, position).performClick();
        TopicActivity topic = startNext(forum, TopicActivity.class);
        RecyclerView rows = topic.findViewById(R.id.recyclerView);
        // More than one row means the comments have come too, not just the topic header.
        waitFor("topic", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 1);
        return rows;
    }

    private static int count(RecyclerView rows) {
        return rows.getAdapter().getItemCount();
    }

    @Test
    public void topicShowsCommentsAndRepliesAndLoadsMore() {
        RecyclerView rows = openPsalmTopic();
        assertEquals("The LORD is my shepherd", text(row(rows, 0), R.id.tv_topic_title));
        // The topic, fifteen comments, ten of the newest comment's thirteen replies with their
        // "more" row, the other comment's one reply, and the topic's "more" row.
        assertEquals(29, count(rows));
        // Position 0 is the topic and 1 the newest comment, so 2 is that comment's first reply. A
        // reply row hides the comment view.
        assertEquals(View.GONE, row(rows, 2).findViewById(R.id.tv_topic_comment).getVisibility());
        // 1 topic + 1 comment + 10 replies puts the replies' "more" row at 12. Position 28 is the
        // last of the 29 rows, the topic's "more" row.
        assertEquals(TopicDetailAdapter.VIEW_TYPE_LOADMORE, rows.getAdapter().getItemViewType(12));
        assertEquals(TopicDetailAdapter.VIEW_TYPE_LOADMORE, rows.getAdapter().getItemViewType(28));
        // The replies' "more" row drawn again in the same view keeps its padding.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) rows.getAdapter();
        RecyclerView.ViewHolder footer = adapter.createViewHolder(rows, TopicDetailAdapter.VIEW_TYPE_LOADMORE);
        adapter.bindViewHolder(footer, 12);
        int padding = footer.itemView.getPaddingBottom();
        adapter.bindViewHolder(footer, 12);
        assertEquals(padding, footer.itemView.getPaddingBottom());

        row(rows, 12).findViewById(R.id.btn_load_more).performClick();
        // The three remaining replies arrive, so 29 + 3 = 32 rows, with all thirteen replies at
        // positions 2 to 14.
        waitFor("more replies", () -> count(rows) == 32);
        // The replies' "more" row stays after the full thirteen replies, now at 2 + 13 = 15.
        assertEquals(TopicDetailAdapter.VIEW_TYPE_LOADMORE, rows.getAdapter().getItemViewType(15));

        // Position 31 is the last of the 32 rows, the topic's "more" row. The remaining two of the
        // seventeen comments bring the count to 34.
        row(rows, 31).findViewById(R.id.btn_load_more).performClick();
        waitFor("more comments", () -> count(rows) == 34);
    }

    /** A quote after a line of text styles the quote alone, not the line before it. */
    @Test
    public void aQuoteAfterTextStartsOnItsOwnLine() {
        Spanned html = new HtmlSpanner(app, "").fromHtml("Amen<blockquote>The LORD is my shepherd</blockquote>");
        QuoteSpan quote = html.getSpans(0, html.length(), QuoteSpan.class)[0];
        // "Amen\n" has five characters, so the quote span starts at 5: a line break sits between
        // the text and the quote, and the text stays outside the span.
        assertEquals("Amen\n".length(), html.getSpanStart(quote));
    }

    @Test
    public void likeReplyAndDeleteOnesOwnReply() {
        // The like, reply and delete actions are made as this signed-in user.
        signIn(server, app, "anna@example.com", "anna123");
        RecyclerView rows = openPsalmTopic();
        TopicActivity topic = (TopicActivity) rows.getContext();
        // This is the row count before replying; it is compared after the reply and again after
        // the delete.
        int comments = count(rows);

        View head = row(rows, 0);
        int likes = Integer.parseInt(text(head, R.id.tv_topic_like));
        head.findViewById(R.id.ib_like).performClick();
        // The head view was bound once, before the tap, so its own text changing shows that the
        // click updates the drawn row. Binding row 0 again afterwards shows that the adapter's
        // data holds the new count too.
        waitFor("like", () -> text(head, R.id.tv_topic_like).equals(String.valueOf(likes + 1)));
        assertEquals(String.valueOf(likes + 1), text(row(rows, 0), R.id.tv_topic_like));

        topic.findViewById(R.id.fab_reply).performClick();
        // The reply is typed into an alert dialog that holds a note editor and its save button.
        View editor = alertDialog().findViewById(R.id.note_content);
        ((EditText) editor).setText("Surely goodness and mercy");
        alertDialog().findViewById(R.id.note_save).performClick();
        waitFor("reply", () -> count(rows) == comments + 1);
        // The new reply is placed at position 1, right under the topic and ahead of the older
        // comments.
        assertEquals("Surely goodness and mercy", text(row(rows, 1), R.id.tv_topic_content));

        row(rows, 1).findViewById(R.id.comment_item_more).performClick();
        PopupMenu more = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the delete item, as a tap on that item
        // would call it. The confirmation dialog's positive button then confirms the delete.
        shadowOf(more).getOnMenuItemClickListener().onMenuItemClick(more.getMenu().findItem(R.id.menu_delete));
        clickPositive(alertDialog());
        waitFor("deleted", () -> count(rows) == comments);
        // Deleting brings the count back to its earlier value, and position 1 again holds an older
        // comment.
        assertNotEquals("Surely goodness and mercy", text(row(rows, 1), R.id.tv_topic_content));
    }
}
