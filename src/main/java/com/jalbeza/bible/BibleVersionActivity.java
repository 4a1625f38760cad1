/*
 * Builds one group per language, in the order the languages first appear in bibleMap, each holding
 * a row item for every Bible in that language, and hands groups and rows to CatalogAdapter, which
 * draws them and starts selections and downloads. A receiver registered in onCreate and removed in
 * onDestroy takes two broadcasts. The audio broadcast closes the screen with result 1111 once a
 * chapter has been selected. The database download broadcast moves the adapter's current download
 * button through start, progress, error and finish.
 */
package com.jalbeza.bible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.jalbeza.audio.AudioLink;
import com.jalbeza.audio.DownloadButton;
import com.jalbeza.dto.BookItem;
import com.jalbeza.util.TaskRunner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the Bible versions by language for the slot given in extra "index" (0 first, 1 second):
 * select one, download one that does not ship with the app, or open its settings. Returns 1111
 * once a version is chosen.
 */
public class BibleVersionActivity extends BaseActivity {
    /**
     * Read by the receiver for currentDownloadButton and given the slot index in onCreate.
     */
    private CatalogAdapter adapter;

    /** A chosen version ends with onSelectChapter; a database download reports its progress. */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Other statuses of the audio broadcast are ignored, so the screen stays open.
            if ("com.jalbeza.audio".equals(intent.getAction())) {
                if ("onSelectChapter".equals(intent.getStringExtra("status"))) {
                    BibleVersionActivity.this.setResult(1111);
                    finish();
                }
                return;
            }
            // param[0] is a TaskRunner download code; for DOWNLOAD_PROGRESS, param[1] is the
            // percent.
            Object[] param = (Object[]) intent.getSerializableExtra("param");
            DownloadButton button = adapter.currentDownloadButton;
            // A download broadcast is dropped when the adapter has no current download button or
            // carries no param.
            if (button == null || param == null) {
                return;
            }
            // A code other than the four cases leaves the button as it is.
            switch ((int) param[0]) {
                case TaskRunner.DOWNLOAD_START:
                    button.startDownload();
                    break;
                case TaskRunner.DOWNLOAD_PROGRESS:
                    button.setDownloadProgress((int) param[1]);
                    break;
                case TaskRunner.DOWNLOAD_ERROR:
                    button.reset();
                    Toast.makeText(context, R.string.download_error, Toast.LENGTH_LONG).show();
                    break;
                case TaskRunner.DOWNLOAD_FINISH:
                    button.setDownloadSuccess();
                    Toast.makeText(context, R.string.download_success, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bible_version);
        Toolbar toolbar = findViewById(R.id.toolBar);
        toolbar.setTitle(R.string.select_bible_version);
        setSupportActionBar(toolbar);

        Map<String, List<BookItem>> languages = new LinkedHashMap<>();
        for (BookItem bible : AudioLink.bibleMap.get().values()) {
            // Item type 1 marks a Bible row, and its chapter count is set to the number of its
            // book names.
            BookItem item = new BookItem(bible);
            item.setItemType(1);
            item.setChapters(AudioLink.getBookNameArray(bible.getBibleCode()).length);
            // For Bibles A (English), B (Spanish), C (English) in that order, this gives English
            // [A, C] then Spanish [B].
            languages.computeIfAbsent(AudioLink.getLanguage(bible.getBibleCode()), key -> new ArrayList<>()).add(item);
        }
        List<BookItem> groups = new ArrayList<>();
        for (Map.Entry<String, List<BookItem>> language : languages.entrySet()) {
            // A group row carries the language as its name and the number of its Bibles as its
            // chapter count.
            BookItem group = new BookItem();
            group.setName(language.getKey());
            group.setChapters(language.getValue().size());
            groups.add(group);
        }
        // The group list and the row lists are in the same order, so group i's rows are
        // languages.values() at index i.
        adapter = new CatalogAdapter(this, groups, new ArrayList<>(languages.values()));
        // The slot being chosen for: 0, the first, when the extra is absent.
        adapter.bibleIndex = getIntent().getIntExtra("index", 0);
        ExpandableListView listView = findViewById(R.id.bible_list);
        listView.setAdapter(adapter);
        // Every language starts expanded, so all versions show without a tap.
        for (int i = 0; i < groups.size(); i++) {
            listView.expandGroup(i);
        }

        IntentFilter filter = new IntentFilter("com.jalbeza.audio");
        filter.addAction("com.jalbeza.database.download");
        // Not exported, so only broadcasts from inside the app reach the receiver.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
