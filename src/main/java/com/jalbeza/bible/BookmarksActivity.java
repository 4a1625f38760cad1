/*
 * Shows the saved bookmarks in one of two layouts and lets the user open or delete them, while
 * static helpers let other screens read and write the bookmark table. initBookmark loads every row
 * on a background thread, then on the UI thread fills groupList and childList and binds either a
 * flat RecyclerView ordered by id (date mode) or an ExpandableListView grouped by book. Those two
 * lists are shared by the adapters, the click handlers and the delete paths, so every change to
 * them must happen on the UI thread and be followed by an adapter notification. Choosing a
 * bookmark returns its location to the caller through setResult(100) and closes the screen.
 */
package com.jalbeza.bible;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalbeza.dto.VerseTextViewHolder;
import com.jalbeza.util.BackgroundRunner;
import com.jalbeza.util.DBUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BookmarksActivity extends BaseActivity {
    public static final int MENU_GOTO = Menu.FIRST;
    public static final int MENU_DELETE = Menu.FIRST + 1;
    /**
     * Rows shown by either layout. In date mode this is every bookmark; in book mode it holds one
     * head entry per book, which is the first bookmark loaded for that book.
     */
    List<BookmarkInfo> groupList = new ArrayList<>();
    /**
     * Book mode only: entry i lists every bookmark of groupList entry i's book, the head included.
     * In date mode it stays empty.
     */
    List<List<BookmarkInfo>> childList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmarks);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.bookmark);
        // Loading runs on a background thread, so the lists are still empty when onCreate returns.
        initBookmark(this);
    }

    /**
     * Reads the bookmarks of one chapter for the given bible codes, filling only book, chapter,
     * verse, code and color. Returns null when the database cannot be opened, and a list that may
     * be empty when the query fails, since errors are only logged.
     */
    public static List<BookmarkInfo> getBookmarkList(Context context, int book, int chapter, List<String> bibleCodes) {
        // one bound parameter per bible code
        String placeholders = TextUtils.join(",", Collections.nCopies(bibleCodes.size(), "?"));
        SQLiteDatabase db = NotesActivity.getNoteDatabase(context);
        if (db == null) return null;
        List<BookmarkInfo> result = new ArrayList<>();
        // book and chapter are ints, so joining them straight into the text cannot change the
        // shape of the query.
        String sql = "select bible_code,verse_id,color from bookmark where book_id = " + book +
                " and chapter_id = " + chapter + " and bible_code in (" + placeholders + ")";
        try {
            Cursor cursor = db.rawQuery(sql, bibleCodes.toArray(new String[0]));
            while (cursor.moveToNext()) {
                int verse = cursor.getInt(cursor.getColumnIndex("verse_id"));
                String bibleCode = cursor.getString(cursor.getColumnIndex("bible_code"));
                String color = cursor.getString(cursor.getColumnIndex("color"));
                BookmarkInfo bookmarkInfo = new BookmarkInfo(book, chapter, verse, bibleCode);
                bookmarkInfo.color = color;
                result.add(bookmarkInfo);
            }
            DBUtil.closeCursor(cursor);
        } catch (Exception e) {
            Log.e("jalbeza", sql, e);
        } finally {
            // The database is closed even when the query throws; the cursor is closed only on the
            // success path.
            DBUtil.closeDatabase(db);
        }
        return result;
    }

    /**
     * Adds or removes one bookmark row. Removal matches book, chapter, verse and bible code;
     * insertion also stores bookName as book_name and content. SQL errors are logged, not
     * thrown, so callers get no sign of failure.
     */
    public static void bookmark(Context context, String bookName, String content, int bookId, int chapterId, int verseId, String bibleCode, boolean removing, String color) {
        SQLiteDatabase db = NotesActivity.getNoteDatabase(context);
        if (db == null) return;
        try {
            if (removing) {
                String sql = "delete from bookmark where book_id = ? and chapter_id = ? and verse_id = ? and bible_code = ?";
                db.execSQL(sql, new Object[]{bookId, chapterId, verseId, bibleCode});
            } else {
                String sql = "insert into bookmark(book_id,chapter_id,verse_id,bible_code,book_name,content,color) values(?,?,?,?,?,?,?)";
                db.execSQL(sql, new Object[]{bookId, chapterId, verseId, bibleCode, bookName, content, color});
            }
        } catch (SQLException e) {
            Log.e("jalbeza", "bookmark:" + bookName + " " + bookId + " " + chapterId + " " + verseId, e);
        } finally {
            DBUtil.closeDatabase(db);
        }
    }

    /**
     * Reloads every bookmark using the layout chosen by the "bookmark_by_date" preference;
     * changeMode calls it again after toggling that preference.
     */
    void initBookmark(Context context) {
        BackgroundRunner.execute(() -> {
            SharedPreferences prefs = context.getSharedPreferences("BIBLE", MODE_PRIVATE);
            boolean bookmarkByDate = prefs.getBoolean("bookmark_by_date", false);
            // These locals shadow the fields, so the worker thread never touches the lists the
            // adapters are reading.
            List<BookmarkInfo> groupList = new ArrayList<>();
            List<List<BookmarkInfo>> childList = new ArrayList<>();
            SQLiteDatabase db = NotesActivity.getNoteDatabase(context);
            // Date mode puts the highest id first. Book mode sorts by book, so all rows of one
            // book are adjacent, which the grouping below depends on.
            StringBuilder ordering = new StringBuilder(bookmarkByDate ? "id desc" : "book_id,chapter_id,verse_id");
            String sql = "select id,book_id,chapter_id,verse_id,bible_code,book_name,content,color from bookmark order by " + ordering;
            try {
                Cursor cursor = db.rawQuery(sql, null);
                while (cursor.moveToNext()) {
                    BookmarkInfo bookmarkInfo = new BookmarkInfo();
                    bookmarkInfo.id = cursor.getInt(cursor.getColumnIndex("id"));
                    bookmarkInfo.bookId = cursor.getInt(cursor.getColumnIndex("book_id"));
                    bookmarkInfo.chapterId = cursor.getInt(cursor.getColumnIndex("chapter_id"));
                    bookmarkInfo.verseId = cursor.getInt(cursor.getColumnIndex("verse_id"));
                    bookmarkInfo.bibleCode = cursor.getString(cursor.getColumnIndex("bible_code"));
                    bookmarkInfo.bookName = cursor.getString(cursor.getColumnIndex("book_name"));
                    bookmarkInfo.content = cursor.getString(cursor.getColumnIndex("content"));
                    bookmarkInfo.color = cursor.getString(cursor.getColumnIndex("color"));
                    if (bookmarkByDate) {
                        groupList.add(bookmarkInfo);
                    } else {
                        // Book mode opens a new group whenever bookId differs from the last group
                        // head. For rows with book ids 1,1,2 this gives groupList [row1, row3] and
                        // childList [[row1, row2], [row3]].
                        if (groupList.size() > 0) {
                            BookmarkInfo lastInfo = groupList.get(groupList.size() - 1);
                            if (bookmarkInfo.bookId == lastInfo.bookId) {
                                childList.get(childList.size() - 1).add(bookmarkInfo);
                            } else {
                                groupList.add(bookmarkInfo);
                                List<BookmarkInfo> subList = new ArrayList<>();
                                subList.add(bookmarkInfo);
                                childList.add(subList);
                            }
                        } else {
                            groupList.add(bookmarkInfo);
                            List<BookmarkInfo> subList = new ArrayList<>();
                            subList.add(bookmarkInfo);
                            childList.add(subList);
                        }
                    }
                }
                cursor.close();
            } catch (SQLException e) {
                Log.e("jalbeza", sql, e);
            } finally {
                DBUtil.closeDatabase(db);
            }
            // The results are copied into the existing field lists with clear and addAll, so the
            // fields keep the same list objects the adapters and click handlers use.
            runOnUiThread(() -> {
                this.groupList.clear();
                this.childList.clear();
                this.groupList.addAll(groupList);
                this.childList.addAll(childList);
                if (bookmarkByDate) {
                    findViewById(R.id.bookmark_listview).setVisibility(View.GONE);
                    RecyclerView recyclerView = findViewById(R.id.bookmark_recyclerview);
                    recyclerView.setVisibility(View.VISIBLE);
                    BookmarkRecyclerViewAdapter adapter = new BookmarkRecyclerViewAdapter(this, this.groupList);
                    recyclerView.setAdapter(adapter);
                    recyclerView.setLayoutManager(new LinearLayoutManager(this));
                    adapter.notifyDataSetChanged();
                    adapter.setOnItemClickListener(new BookmarkRecyclerViewAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            clickBookmarkItem(position);
                        }
                    });
                    // Swiping toward the start edge deletes the row; dragging is turned off by
                    // passing 0 drag directions.
                    new ItemTouchHelper(new SwipeCallback(0, ItemTouchHelper.START))
                            .attachToRecyclerView(recyclerView);
                } else {
                    findViewById(R.id.bookmark_recyclerview).setVisibility(View.GONE);
                    ExpandableListView listview = findViewById(R.id.bookmark_listview);
                    listview.setVisibility(View.VISIBLE);
                    listview.setGroupIndicator(null);
                    // Only the expandable list gets a context menu; the flat list deletes by
                    // swipe.
                    registerForContextMenu(listview);
                    BookmarkAdapter adapter = new BookmarkAdapter(this,
                            this.groupList, this.childList);
                    listview.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    listview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                        @Override
                        public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {
                            clickBookmarkItem(groupPosition, childPosition);
                            // Returning false leaves the click to the list's default handling,
                            // although the screen is already finishing.
                            return false;
                        }
                    });
                }
            });

        });
    }

    @Override
    protected void onStop() {
        // Pairs with registerForContextMenu in initBookmark, and with onRestart on return.
        unregisterForContextMenu(findViewById(R.id.bookmark_listview));
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        registerForContextMenu(findViewById(R.id.bookmark_listview));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        ExpandableListView.ExpandableListContextMenuInfo info =
                (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        // A long press on a verse (a child row) adds Go to, while a press on a book header offers
        // only Delete.
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            menu.setHeaderTitle("Options");
            menu.add(0, MENU_GOTO, 0, R.string.go_to);
        }
        menu.add(0, MENU_DELETE, 1, R.string.delete);
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        ExpandableListView.ExpandableListContextMenuInfo info =
                (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
        // For a group header childPos is set to -1, which deleteBookmark and removeBookmarks read
        // as a request to delete the whole book.
        int groupPos = 0, childPos = 0, type = ExpandableListView.getPackedPositionType(info.packedPosition);
        if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
            childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
        } else {
            groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
            childPos = -1;
        }
        switch (item.getItemId()) {
            case MENU_GOTO:
                clickBookmarkItem(groupPos, childPos);
                return true;
            case MENU_DELETE:
                deleteBookmark(groupPos, childPos);
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Date-mode click: position indexes groupList directly.
     */
    void clickBookmarkItem(int position) {
        BookmarkInfo info = groupList.get(position);
        // Bookmarks without a positive chapter and verse are ignored, so no result is set and the
        // screen stays open.
        if (info.bookId <= 0 || info.chapterId <= 0 || info.verseId <= 0) return;
        Intent intent = new Intent();
        intent.putExtra("book", info.bookId);
        intent.putExtra("chapter", info.chapterId);
        intent.putExtra("verse", info.verseId);
        intent.putExtra("bibleCode", info.bibleCode);
        // Result code 100 carries the book, chapter, verse and bible code extras back to the
        // caller.
        setResult(100, intent);
        finish();
    }

    /**
     * Book-mode click: looks the bookmark up in its book's child list. Called with childPos -1
     * from the context menu, get would throw, but that menu only offers Go to for child rows.
     */
    void clickBookmarkItem(int groupPosition, int childPosition) {
        BookmarkInfo info = childList.get(groupPosition).get(childPosition);
        if (info.bookId <= 0 || info.chapterId <= 0 || info.verseId <= 0) return;
        Intent intent = new Intent();
        intent.putExtra("book", info.bookId);
        intent.putExtra("chapter", info.chapterId);
        intent.putExtra("verse", info.verseId);
        intent.putExtra("bibleCode", info.bibleCode);
        setResult(100, intent);
        finish();
    }

    /**
     * Deleting a whole book (childPosition < 0) first asks for confirmation; deleting a single
     * verse happens at once.
     */
    void deleteBookmark(int groupPosition, int childPosition) {
        if (childPosition < 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setTitle(R.string.delete_bookmark_title);
            builder.setMessage(R.string.delete_bookmark_content);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    removeBookmarks(groupPosition, childPosition);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
        } else {
            removeBookmarks(groupPosition, childPosition);
        }
    }

    /**
     * Swipe delete in date mode. The entry leaves groupList before the database call, so the row
     * disappears even if the delete fails and is logged. The database work runs on the UI thread.
     */
    void deleteBookmark(int position) {
        BookmarkInfo info = groupList.remove(position);
        SQLiteDatabase db = NotesActivity.getNoteDatabase(this);
        try {
            String sql = "delete from bookmark where id = ?";
            db.execSQL(sql, new Object[]{info.id});
        } catch (Throwable t) {
            Log.e(this.getClass().getName(), "delete from bookmark where id = ? " + position, t);
        } finally {
            DBUtil.closeDatabase(db);
        }
        RecyclerView recyclerView = findViewById(R.id.bookmark_recyclerview);
        recyclerView.getAdapter().notifyItemRemoved(position);
        // Rebinding every remaining row refreshes the position tags that
        // BookmarkRecyclerViewAdapter.onClick reads, which shift down by one after a removal.
        recyclerView.getAdapter().notifyItemRangeChanged(0, groupList.size());
    }

    /**
     * The bookmark is read on the UI thread before the background delete starts, so the worker
     * never reads the shared lists.
     */
    void removeBookmarks(int groupPosition, int childPosition) {
        BookmarkInfo info = childPosition < 0 ? groupList.get(groupPosition) : childList.get(groupPosition).get(childPosition);
        BackgroundRunner.execute(() -> {
            SQLiteDatabase db = NotesActivity.getNoteDatabase(this);
            try {
                if (childPosition < 0) {
                    // Deleting a book removes every bookmark with that book id, whatever its bible
                    // code.
                    String sql = "delete from bookmark where book_id = ?";
                    db.execSQL(sql, new Object[]{info.bookId});
                } else {
                    String sql = "delete from bookmark where id = ?";
                    db.execSQL(sql, new Object[]{info.id});
                }
            } catch (Exception e) {
                Log.e("jalbeza", "delete bookmark:" + groupPosition + " " + childPosition, e);
            } finally {
                DBUtil.closeDatabase(db);
            }
            // The in-memory lists are updated after the delete is tried, even when the SQL failed.
            runOnUiThread(() -> {
                if (childPosition < 0) {
                    childList.get(groupPosition).clear();
                    childList.remove(groupPosition);
                    this.groupList.remove(groupPosition);
                } else {
                    childList.get(groupPosition).remove(childPosition);
                    // Removing the last verse of a book also drops that book's group, keeping
                    // groupList and childList the same length.
                    if (childList.get(groupPosition).isEmpty()) {
                        childList.remove(groupPosition);
                        groupList.remove(groupPosition);
                    }
                }
                ExpandableListView listView = findViewById(R.id.bookmark_listview);
                BookmarkAdapter adapter = (BookmarkAdapter)listView.getExpandableListAdapter();
                adapter.notifyDataSetChanged();
            });
        });
    }

    /**
     * Toggles "bookmark_by_date" and reloads the screen in the other layout. apply saves
     * asynchronously, but the new value is readable through the same preferences at once, so the
     * reload sees it.
     */
    void changeMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("BIBLE", MODE_PRIVATE);
        boolean bookmarkByDate = prefs.getBoolean("bookmark_by_date", false);
        SharedPreferences.Editor editor = prefs.edit();
        if (bookmarkByDate) {
            editor.putBoolean("bookmark_by_date", false);
        } else {
            editor.putBoolean("bookmark_by_date", true);
        }
        editor.apply();
        initBookmark(context);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_back, menu);
        // Item id 0 is the layout toggle; its listener returns false, so onOptionsItemSelected
        // also sees it and passes it on to the superclass because it is not R.id.back.
        MenuItem mode = menu.add(0, 0, 0, "");
        mode.setIcon(android.R.drawable.ic_menu_sort_by_size);
        mode.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mode.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                changeMode(BookmarksActivity.this);
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.back) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Flat adapter for date mode. It holds the activity's groupList itself, not a copy, so
     * removals made by deleteBookmark show up after the matching notify calls.
     */
    static class BookmarkRecyclerViewAdapter extends RecyclerView.Adapter<VerseTextViewHolder>
            implements View.OnClickListener {
        private final Context mContext;
        private final List<BookmarkInfo> bookmarkList;
        private OnItemClickListener mOnItemClickListener;

        public interface OnItemClickListener {
            void onItemClick(View view, int position);
        }

        public BookmarkRecyclerViewAdapter(Context mContext, List<BookmarkInfo> bookmarkList) {
            this.mContext = mContext;
            this.bookmarkList = bookmarkList;
        }

        @NonNull
        @Override
        public VerseTextViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.bookmark_item_layout, parent, false);
            // One listener, this adapter, serves every row view and reads the position from the
            // view's tag.
            view.setOnClickListener(this);
            return new VerseTextViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull VerseTextViewHolder holder, int position) {
            BookmarkInfo info = bookmarkList.get(position);
            String chapterVerse = "";
            // The "chapter:verse" label is left blank unless both numbers are positive.
            if (info.chapterId > 0 && info.verseId > 0) {
                chapterVerse = info.chapterId + ":" + info.verseId;
            }
            String swipeToast = mContext.getResources().getString(R.string.swipe_left_toast);
            // For a row with chapter 0 the stored content is overwritten on the object with the
            // swipe hint, so the bound text and any later read of info.content both hold the hint.
            info.content = info.chapterId == 0 ? swipeToast : info.content;
            // color holds hex digits placed after '#' as the span's background, and the built HTML
            // is rendered with Html.fromHtml.
            String content = "<h2>" + info.bookName + " " + chapterVerse + "</h2>\n" +
                    "<span style='background-color:#" + info.color + ";'>" +
                    info.content + "</span>";
            // Position is stored on the row view at bind time; onClick depends on it being
            // current, which is why deletions rebind the range.
            holder.itemView.setTag(position);
            holder.mTextView.setText(Html.fromHtml(content));
        }

        @Override
        public void onClick(View view) {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(view, (int) view.getTag());
            }
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            mOnItemClickListener = listener;
        }

        @Override
        public int getItemCount() {
            return bookmarkList.size();
        }
    }

    /**
     * Swipe handler for date mode: it draws the delete hint under the row while swiping and
     * deletes the row once the swipe finishes.
     */
    class SwipeCallback extends ItemTouchHelper.SimpleCallback {

        public SwipeCallback(int dragDirs, int swipeDirs) {
            super(dragDirs, swipeDirs);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                View itemView = viewHolder.itemView;
                // Sizes come from the row height: with a height of 90, width is 30.
                float height = (float) itemView.getBottom() - itemView.getTop();
                float width = height / 3;
                if (dX < 0) { // swipe left
                    Paint p = new Paint();
                    // draw gray background behind the swiped item
                    p.setColor(Color.LTGRAY);
                    // The gray strip covers only the part the row has moved away from, from right
                    // + dX to the right edge.
                    RectF background = new RectF(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                    c.drawRect(background, p);

                    Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.delete);
                    // The icon is a square of side height/3, inset that far from the right edge
                    // and from top and bottom. For height 90 it spans right-60 to right-30 and
                    // top+30 to bottom-30.
                    RectF iconDest = new RectF((float) itemView.getRight() -  2*width, itemView.getTop() + width,
                            (float) itemView.getRight() - width, itemView.getBottom() - width);
                    c.drawBitmap(icon, null, iconDest, p);
                }
            }
            // The superclass call still moves the row itself; the drawing above only paints what
            // is behind it.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int swipeDir) {
            // The adapter position is read when the swipe finishes and is the index deleteBookmark
            // removes from groupList.
            int position = viewHolder.getAbsoluteAdapterPosition();
            switch (swipeDir) {
                case ItemTouchHelper.START:
                    deleteBookmark(position);
                    break;
            }
        }
    }


    /**
     * One bookmark row. Objects built by getBookmarkList leave id, bookName and content unset.
     */
    public static class BookmarkInfo {
        /**
         * Row id in the bookmark table, used for single-row deletes.
         */
        int id;
        int bookId;
        int chapterId;
        int verseId;
        String bibleCode;
        String bookName;
        String content;
        /**
         * Hex color string used as the span background when the row is shown.
         */
        String color;

        public BookmarkInfo() {
        }

        /**
         * Used by getBookmarkList, which sets color afterward.
         */
        public BookmarkInfo(int bookId, int chapterId, int verseId, String bibleCode) {
            this.bookId = bookId;
            this.chapterId = chapterId;
            this.verseId = verseId;
            this.bibleCode = bibleCode;
        }

    }
}
