/*
 * Serves an ExpandableListView from two parallel lists held by reference: group i's bookmarks are
 * children.get(i). Each view comes from view binding, inflated when there is no convertView and
 * rebound onto it otherwise. Ids are plain positions and hasStableIds is false, so the list can't
 * keep items apart across changes.
 */
package com.jalbeza.bible;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.jalbeza.bible.BookmarksActivity.BookmarkInfo;
import com.jalbeza.bible.databinding.BookmarkChildLayoutBinding;
import com.jalbeza.bible.databinding.BookmarkItemLayoutBinding;

import java.util.List;

/**
 * The bookmarks screen's list by book: a group per book, named by its head bookmark, and a child
 * per bookmarked verse. It holds the activity's own lists, so a notify shows their changes.
 */
public class BookmarkAdapter extends BaseExpandableListAdapter {
    private final Context context;
    /**
     * One entry per book; its size must equal that of children.
     */
    private final List<BookmarkInfo> groups;
    private final List<List<BookmarkInfo>> children;

    public BookmarkAdapter(Context context, List<BookmarkInfo> groups, List<List<BookmarkInfo>> children) {
        this.context = context;
        this.groups = groups;
        this.children = children;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Reads children at the same index as the group, so the two lists must stay in step.
        return children.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are positions, so they shift when a group or child is removed.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /** The book name and how many verses of it are bookmarked. */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled view is rebound instead of inflated again.
        BookmarkItemLayoutBinding binding = convertView == null
                ? BookmarkItemLayoutBinding.inflate(LayoutInflater.from(context), parent, false)
                : BookmarkItemLayoutBinding.bind(convertView);
        BookmarkInfo info = groups.get(groupPosition);
        // For three bookmarked verses of a book this shows, for example, "Genesis (3)".
        binding.bookmarkTextView.setText(info.bookName + " (" + getChildrenCount(groupPosition) + ")");
        return binding.getRoot();
    }

    /** "chapter:verse" and the verse text on the bookmark's colour, as the list by date shows it. */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        BookmarkChildLayoutBinding binding = convertView == null
                ? BookmarkChildLayoutBinding.inflate(LayoutInflater.from(context), parent, false)
                : BookmarkChildLayoutBinding.bind(convertView);
        BookmarkInfo info = children.get(groupPosition).get(childPosition);
        // The colour is a hex value without '#', so "ffff00" becomes background-color:#ffff00; the
        // colour and the verse text go into the markup as stored.
        String content = "<b>" + info.chapterId + ":" + info.verseId + "</b> " +
                "<span style='background-color:#" + info.color + ";'>" + info.content + "</span>";
        binding.tvBookmarkContent.setText(Html.fromHtml(content));
        return binding.getRoot();
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children are selectable so a tap on a bookmark reaches the list's child click listener.
        return true;
    }
}
