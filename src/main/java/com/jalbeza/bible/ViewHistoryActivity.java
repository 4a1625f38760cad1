package com.jalbeza.bible;

import android.content.Context;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.jalbeza.dto.VerseInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the chapters read, newest first, from the preference view_history that
 * VerseManager.addViewHistory writes. Choosing one returns book, chapter, verse and bibleCode to
 * MainNewActivity, as a search result does.
 */
public class ViewHistoryActivity extends BackMenuActivity {
    final List<VerseInfo> historyList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_history);
        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        setTitle(R.string.view_history);

        historyList.addAll(getHistoryList(this));
        ListView listView = findViewById(R.id.history_list_view);
        listView.setAdapter(new SearchActivity.VerseListAdapter(this, historyList));
        listView.setOnItemClickListener((parent, view, position, id) -> SearchActivity.finishWithVerse(this, historyList.get(position)));
    }

    /**
     * The entries "code#book#chapter#verse" of view_history, which are joined by "$" oldest
     * first, turned newest first; malformed entries are skipped.
     */
    static List<VerseInfo> getHistoryList(Context context) {
        String viewHistory = context.getSharedPreferences("BIBLE", MODE_PRIVATE).getString("view_history", "");
        List<VerseInfo> list = new ArrayList<>();
        for (String line : viewHistory.split("\\$")) {
            if (line.matches("\\S+#\\d+#\\d+#\\d+")) {
                String[] array = line.split("#");
                list.add(0, new VerseInfo(Integer.parseInt(array[1]), Integer.parseInt(array[2]), Integer.parseInt(array[3]), array[0]));
            }
        }
        return list;
    }
}
