/*
 * Lets the user search a word in up to three Bibles named in the "BIBLE" preferences, then pick a
 * matching verse to return. onCreate loads the usable codes into bibleCodes, adds one tab per
 * code, and sends both tab changes and query submits to search. search runs searchVerses through
 * BackgroundRunner, then on the UI thread replaces resultList, the list the adapter is backed by.
 * Tapping a row passes that row's VerseInfo to finishWithVerse, which sets the result and closes
 * the activity.
 */
package com.jalbeza.bible;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;
import com.jalbeza.audio.AudioLink;
import com.jalbeza.bible.databinding.ViewSearchBarBinding;
import com.jalbeza.dto.BookItem;
import com.jalbeza.dto.VerseInfo;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.util.BackgroundRunner;
import com.jalbeza.util.DBUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches a word in the Bibles shown on the page, one tab per Bible. Choosing a verse returns
 * book, chapter, verse and bibleCode to MainNewActivity, which opens that chapter at the verse.
 */
public class SearchActivity extends BackMenuActivity {
    /** The codes of the tabs: first_bible_code, then second and third when set. */
    final List<String> bibleCodes = new ArrayList<>();
    /**
     * Backing list of the adapter, so a list position is also an index here; it is only changed
     * inside the runOnUiThread block of search.
     */
    final List<VerseInfo> resultList = new ArrayList<>();
    ViewSearchBarBinding searchBar;
    VerseListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        setTitle(R.string.search);

        SharedPreferences sp = getSharedPreferences("BIBLE", MODE_PRIVATE);
        for (String key : new String[]{"first_bible_code", "second_bible_code", "third_bible_code"}) {
            String code = sp.getString(key, null);
            // A key whose code gets no BookItem from AudioLink is skipped, so bibleCodes holds
            // only Bibles that can be named and searched.
            BookItem bookItem = AudioLink.getBibleItem(code);
            if (bookItem != null) {
                bibleCodes.add(code);
            }
        }
        searchBar = ViewSearchBarBinding.bind(findViewById(R.id.search_container));
        for (String code : bibleCodes) {
            // Tabs are added in bibleCodes order, so a tab position is an index into bibleCodes in
            // search.
            searchBar.searchTabs.addTab(searchBar.searchTabs.newTab().setText(AudioLink.getBibleItem(code).getName()));
        }
        searchBar.searchTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Switching tabs reruns the query in the search field against the newly chosen
                // Bible; an empty field does nothing.
                search(searchBar.customSearchView.getQuery().toString());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        searchBar.customSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search(query);
                searchBar.customSearchView.clearFocus();
                // Returning true marks the submit as handled by this listener.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone never searches; only a submit does.
                return false;
            }
        });

        ListView listView = findViewById(R.id.search_list_view);
        adapter = new VerseListAdapter(this, resultList);
        listView.setAdapter(adapter);
        // The position is valid for resultList because the adapter shows exactly that list.
        listView.setOnItemClickListener((parent, view, position, id) -> finishWithVerse(this, resultList.get(position)));
    }

    /** Searches the selected tab's Bible off the UI thread; an empty word does nothing. */
    void search(String word) {
        int tab = searchBar.searchTabs.getSelectedTabPosition();
        // With no Bible configured there are no tabs and the position is negative; returning here
        // keeps bibleCodes.get from failing.
        if (word.trim().isEmpty() || tab < 0) {
            return;
        }
        String bibleCode = bibleCodes.get(tab);
        BackgroundRunner.execute(() -> {
            // The word is trimmed before matching, so "  grace " is searched as "grace".
            List<VerseInfo> list = searchVerses(this, bibleCode, word.trim());
            // The adapter and list views are changed only on the UI thread.
            runOnUiThread(() -> {
                resultList.clear();
                resultList.addAll(list);
                adapter.notifyDataSetChanged();
                ListView listView = findViewById(R.id.search_list_view);
                // The empty view is attached only after a search, so "search_empty" does not show
                // before the first query.
                listView.setEmptyView(findViewById(R.id.search_empty));
                // Each new result set is shown from its first row.
                listView.setSelection(0);
            });
        });
    }

    /**
     * The verses of a Bible whose text holds the word, in book order; headings (verse ids of 0
     * or less) are left out. An unknown Bible or one without its database gives an empty list.
     */
    static List<VerseInfo> searchVerses(Context context, String bibleCode, String word) {
        List<VerseInfo> list = new ArrayList<>();
        BookItem bookItem = AudioLink.getBibleItem(bibleCode);
        SQLiteDatabase db = AudioLink.getDatabase(context, bibleCode);
        if (bookItem == null || db == null) {
            // The database may be open even when the BookItem is missing, so it is closed before
            // the early return.
            DBUtil.closeDatabase(db);
            return list;
        }
        String column = bookItem.getColumn() == null ? "content" : bookItem.getColumn();
        // BibleConfig.useBookNumber chooses which column holds the book; that value becomes
        // VerseInfo.bookId.
        String bookColumn = BibleConfig.useBookNumber ? "book_number" : "book_id";
        String sql = "select " + bookColumn + ",chapter_id,verse_id," + column + " from " + bookItem.getTableName(context) +
                " where " + column + " like ? and verse_id > 0 order by " + bookColumn + ",chapter_id,verse_id";
        Cursor cursor = null;
        try {
            // Only the word is a bound parameter; wrapped in % it matches anywhere in the text, so
            // "love" also finds "beloved".
            cursor = db.rawQuery(sql, new String[]{"%" + word + "%"});
            while (cursor.moveToNext()) {
                // Columns 0 to 2 follow the select order: book, chapter, verse.
                VerseInfo verseInfo = new VerseInfo(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), bibleCode);
                verseInfo.content = cursor.getString(3);
                list.add(verseInfo);
            }
        } catch (SQLException e) {
            // The error is logged with the SQL, and the verses read before it are still returned.
            Log.e("jalbeza", sql, e);
        } finally {
            // Runs on every path, so the cursor and the database are both closed once the search
            // ends.
            DBUtil.closeCursor(cursor);
            DBUtil.closeDatabase(db);
        }
        return list;
    }

    /** Returns the verse to the caller as the extras book, chapter, verse and bibleCode. */
    static void finishWithVerse(Activity activity, VerseInfo verseInfo) {
        Intent intent = new Intent();
        intent.putExtra("book", verseInfo.bookId);
        intent.putExtra("chapter", verseInfo.chapterId);
        intent.putExtra("verse", verseInfo.verseId);
        intent.putExtra("bibleCode", verseInfo.bibleCode);
        // RESULT_OK with these extras is what the calling activity receives when a verse is
        // chosen.
        activity.setResult(RESULT_OK, intent);
        activity.finish();
    }

    /**
     * Rows of verses: "Book chapter:verse", then the verse text, or the Bible's name for a verse
     * without text (a history entry).
     */
    static class VerseListAdapter extends ArrayAdapter<VerseInfo> {
        VerseListAdapter(Context context, List<VerseInfo> list) {
            // ArrayAdapter fills text1 by itself; getView then overwrites text1 and sets text2.
            super(context, android.R.layout.simple_list_item_2, android.R.id.text1, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            VerseInfo verseInfo = getItem(position);
            // Book 43, chapter 3, verse 16 shows as the book name then "3:16"; a verseId of 0
            // shows only "3".
            String bookName = AudioLink.getBookNameByBookId(verseInfo.bibleCode, verseInfo.bookId);
            ((TextView) view.findViewById(android.R.id.text1)).setText(bookName + " " + verseInfo.chapterId + (verseInfo.verseId > 0 ? ":" + verseInfo.verseId : ""));
            BookItem bookItem = AudioLink.getBibleItem(verseInfo.bibleCode);
            // Verse text is parsed as HTML so its markup renders; without content the Bible's
            // name, or its code when unknown, fills the line.
            CharSequence text = verseInfo.content != null ? Html.fromHtml(verseInfo.content)
                    : bookItem != null ? bookItem.getName() : verseInfo.bibleCode;
            ((TextView) view.findViewById(android.R.id.text2)).setText(text);
            return view;
        }
    }
}
