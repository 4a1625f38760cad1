/*
 * Feeds an expandable list whose group rows show a name, a chapter count and an expand indicator.
 * Each child row takes one of three forms, chosen by item type: a book row, a Bible version row
 * with select, download and settings controls, or a grid of numbered chapter buttons. Picking a
 * version saves its code under the first or second slot key in the "BIBLE" preferences. Picking a
 * chapter sends a broadcast limited to this app's package. Font size, audio type and option
 * checkboxes are read from and written to that same preferences file. Downloads go to
 * AudioPlayService, and TaskRunner's shared flags report a running download.
 */
package com.jalbeza.bible;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.jalbeza.audio.AudioLink;
import com.jalbeza.audio.AudioPlayService;
import com.jalbeza.audio.DownloadButton;
import com.jalbeza.dto.BookItem;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.util.TaskRunner;
import com.jalbeza.util.Util;

import java.io.File;
import java.util.List;

import net.minidev.json.JSONObject;

/**
 * Groups and children are indexed in parallel: childArray.get(g) holds the children of
 * groupArray.get(g). childArray must therefore have an entry for every group index, or
 * getChildrenCount fails.
 */
public class CatalogAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private List<BookItem> groupArray;
    private List<List<BookItem>> childArray;
    private final LayoutInflater mInflater;
    /**
     * Number of chapter buttons per row in buildChapterView, and the divisor for its row count.
     */
    public final int CHAPTERS_PER_ROW = 5;
    /**
     * Picks the slot that selectBible fills. The value 0 writes first_bible_code and checks
     * against second_bible_code; any other value does the reverse.
     */
    public int bibleIndex;
    /**
     * Set to the download button whose click started a database download; within this class it is
     * only assigned, never read.
     */
    public DownloadButton currentDownloadButton;

    public CatalogAdapter(Context context, List<BookItem> groupArray,
                          List<List<BookItem>> childArray) {
        super();
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.groupArray = groupArray;
        this.childArray = childArray;
    }

    /**
     * Only the reference is replaced and no change notification is sent, so the list shows new
     * data only after notifyDataSetChanged or a rebind.
     */
    public void setGroupArray(List<BookItem> groupArray) {
        this.groupArray = groupArray;
    }

    public void setChildArray(List<List<BookItem>> childArray) {
        this.childArray = childArray;
    }

    public List<List<BookItem>> getChildArray() {
        return this.childArray;
    }

    @Override
    public int getGroupCount() {
        return groupArray.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return childArray.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupArray.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childArray.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions. Because hasStableIds returns false, the list does not rely on
        // them staying the same across data changes.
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

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
        View targetView = view;
        if (view == null) {
            // Inflates only when the list offers no recycled row; a recycled row keeps its cached
            // GroupHolder in its tag.
            targetView = mInflater.inflate(R.layout.list_group_view, null);
        }
        GroupHolder holder = getGroupHolder(targetView);
        BookItem book = groupArray.get(groupPosition);

        // An isRTL value of 1 aligns the name to the text end; any other value aligns it to the
        // start.
        if (book.getIsRTL() == 1) {
            holder.name.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        } else {
            holder.name.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        }
        SharedPreferences settings = targetView.getContext().getSharedPreferences("BIBLE",
                Activity.MODE_PRIVATE);
        // The stored size is clamped to 16..28 sp. For example, 40 becomes 28 and 10 becomes 16,
        // and an unset value defaults to 16.
        int fontSize = settings.getInt("catalog_font_size", 16);
        if (fontSize > 28) {
            fontSize = 28;
        }
        if (fontSize < 16) {
            fontSize = 16;
        }
        holder.name.setTextSize(fontSize);
        holder.name.setText(book.getName());
        holder.chapterCount.setText(String.valueOf(book.getChapters()));
        if (isExpanded) {
            holder.indicator.setImageResource(R.drawable.indicator_expanded);
        } else {
            holder.indicator.setImageResource(R.drawable.indicator_unexpanded);
        }
        return targetView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Choosing the same version in both slots is refused, compared without case. When the other
     * slot has never been set, the stored code is null and the check passes. When a rewarded ad is
     * ready, the choice is stored once the user agrees to watch it; cancelling stores nothing.
     */
    private void selectBible(BookItem bookItem) {
        // A downloadable version must be present locally before it can be selected
        if (bookItem.getDownload() == 1) {
            // The name is dbName plus .db under the local file path, the same file buildBibleView
            // checks to show download state.
            File distFile = new File(
                    com.jalbeza.audio.AudioLink.getLocalFilePath(context),
                    bookItem.getDbName() + ".db");
            if (!distFile.exists()) {
                Toast.makeText(context, R.string.download_bible_tips,
                        Toast.LENGTH_LONG).show();
                return;
            }
        }
        SharedPreferences settings = context.getSharedPreferences("BIBLE",
                Activity.MODE_PRIVATE);
        // Defaults to the second slot and switches to the first only when bibleIndex is 0.
        String overwriteKey = "second_bible_code";
        if (bibleIndex == 0) {
            String secondCode = settings.getString("second_bible_code", null);
            if (bookItem.getBibleCode().equalsIgnoreCase(secondCode)) {
                Toast.makeText(context, R.string.same_bible_version_error,
                        Toast.LENGTH_LONG).show();
                return;
            }
            overwriteKey = "first_bible_code";
        } else {
            String firstCode = settings.getString("first_bible_code", null);

            if (bookItem.getBibleCode().equalsIgnoreCase(firstCode)) {
                Toast.makeText(context, R.string.same_bible_version_error,
                        Toast.LENGTH_LONG).show();
                return;
            }
        }

        // The ad module is reached by reflection, with its class given as a string. The result is
        // unboxed to a boolean and decides whether the user is first asked to accept a rewarded
        // ad.
        boolean needShowInterstitial = (boolean) Util
                .invokeStaticMethod(
                        "canShowRewardedInterstitial",
                        "com.jalbeza.adsmodule.AdFragment",
                        new Class[]{Context.class},
                        new Object[]{context});

        // overwriteKey is reassigned above, so the lambda below needs this effectively final copy
        // to capture.
        String slotKey = overwriteKey;
        if (needShowInterstitial) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.display_ads_title);
            builder.setMessage(R.string.display_ads_content);
            builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                // The positive button reports DialogInterface.BUTTON_POSITIVE, which is -1, so
                // this test passes on every OK press. The version is saved as soon as the show
                // call returns.
                if (i < 1) {
                    Util.invokeStaticMethod(
                            "showRewardedInterstitial",
                            "com.jalbeza.adsmodule.AdFragment",
                            new Class[]{Activity.class, String.class},
                            new Object[]{(Activity) context, Util.getBuildConfigValue("INTERSTITIAL_AD_UNIT_ID")});
                    makeBibleVersion(slotKey, bookItem);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> {
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else {
            makeBibleVersion(overwriteKey, bookItem);
        }
    }

    /**
     * Saves the code under the given slot key with apply, which writes asynchronously. It then
     * opens either a settings dialog or chapter selection directly.
     */
    void makeBibleVersion(String overwriteKey, BookItem bookItem) {
        SharedPreferences settings = context.getSharedPreferences("BIBLE",
                Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString(overwriteKey, bookItem.getBibleCode());
        edit.apply();

        // && binds tighter than ||, so this reads: more than one audio type, or at least one extra
        // option. In that case the config dialog opens with quit true, and its OK sends the
        // chapter broadcast. Otherwise the broadcast goes out at once with the version's start
        // book.
        if (bookItem.getAudioArray() != null
                && bookItem.getAudioArray().size() > 1
                || (bookItem.getOtherArray() != null && !bookItem.getOtherArray().isEmpty())) {
            showConfigView(context, bookItem, true);
        } else {
            goSelectChapter(context, bookItem.getStartBookId(), 0);
        }
    }

    /**
     * bookId and chapterId are added only when positive, so passing 0 leaves that extra out, as
     * makeBibleVersion does for the chapter.
     */
    private void goSelectChapter(Context context, int bookId, int chapterId) {
        Intent intent = new Intent().setPackage(context.getPackageName());
        intent.setAction("com.jalbeza.audio");
        intent.putExtra("status", "onSelectChapter");
        if (bookId > 0) {
            intent.putExtra("bookId", bookId);
        }
        if (chapterId > 0) {
            intent.putExtra("chapterId", chapterId);
        }
        context.sendBroadcast(intent);
    }

    /**
     * Reuses the given view when one is passed and rebinds every field, including new click
     * listeners. A reused row therefore never keeps the previous version's handlers.
     */
    private View buildBibleView(View columnView, final BookItem bookItem,
                                int groupPosition, int childPosition) {
        View targetView = columnView;
        if (columnView == null) {
            targetView = mInflater.inflate(R.layout.list_bible_view, null);

        }
        TextView textView = targetView.findViewById(R.id.group_name);
        textView.setText(bookItem.getName());

        textView = targetView.findViewById(R.id.bible_full_name);
        textView.setText(bookItem.getFullName());

        Button button = targetView.findViewById(R.id.selectBible);
        button.setOnClickListener(v -> selectBible(bookItem));

        final DownloadButton btnDownload = targetView.findViewById(R.id.bibleDownload);
        // A download value of 0 hides the button. Any other value shows it in a state taken from
        // whether dbName.db already exists.
        if (bookItem.getDownload() == 0) {
            btnDownload.setVisibility(View.GONE);
        } else {
            btnDownload.setVisibility(View.VISIBLE);
            String filePath = com.jalbeza.audio.AudioLink
                    .getLocalFilePath(context);
            File distFile = new File(filePath, bookItem.getDbName() + ".db");
            if (distFile.exists()) {
                btnDownload.setDownloadSuccess();
            } else {
                btnDownload.reset();
            }
            btnDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // exists() is checked again at click time, so a file that finished downloading
                    // after the row was bound is reported rather than fetched again.
                    if (distFile.exists()) {
                        Toast.makeText(context, R.string.file_downloaded_toast, Toast.LENGTH_LONG).show();
                    } else {
                        DownloadButton downloadButton = (DownloadButton) view;
                        TaskRunner taskRunner = TaskRunner
                                .getInstance();
                        // A click while any download runs cancels it rather than starting another:
                        // downloadIndex returns to 0 and this button stops spinning. A new
                        // download starts only when nothing is running.
                        if (taskRunner.isDownloading.get()) {
                            taskRunner.downloadIndex.set(0);
                            taskRunner.cancelTask();
                            downloadButton.stopSpin();
                        } else {
                            currentDownloadButton = downloadButton;
                            // The archive is fetched as a zip. For example, dbName abc gives the
                            // server URL plus /bible/db/abc.zip, while the presence checks look
                            // for abc.db.
                            String url = BibleConfig.getServerUrl(context) + "/bible/db/"
                                    + bookItem.getDbName() + ".zip";
                            btnDownload.setTag(url);
                            // The service intent is built on the application context, and
                            // AudioPlayService receives the file name and URL with action
                            // downloadDatabase.
                            Intent intent = new Intent(context.getApplicationContext(),
                                    com.jalbeza.audio.AudioPlayService.class);
                            intent.setAction("downloadDatabase");
                            intent.putExtra("fileName", bookItem.getDbName() + ".zip");
                            intent.putExtra("url", url);
                            context.startService(intent);
                        }
                    }
                }
            });

        }

        // The settings control shows only for versions with a positive chapter count. It opens the
        // config dialog with quit false, so its OK only closes it.
        View view = targetView.findViewById(R.id.setting);
        if (bookItem.getChapters() > 0) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfigView(context, bookItem, false);
            }
        });

        return targetView;
    }

    /**
     * quit decides what OK does. True, passed by makeBibleVersion, goes on to chapter selection
     * with the start book; false, passed by the settings button, only closes the dialog.
     */
    private void showConfigView(final Context context,
                                final BookItem bookItem, final boolean quit) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (quit) {
                    goSelectChapter(context, bookItem.getStartBookId(), 0);
                }
            }
        };
        // When the version has neither several audio types nor extra options, this view is an
        // empty layout, so the dialog shows only its title and OK.
        final View configView = buildConfigView(bookItem);
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setView(configView).setPositiveButton("OK", listener).create();
        alertDialog.setTitle(R.string.config_bible);
        alertDialog.show();
    }

    private View buildConfigView(BookItem bookItem) {
        // The layout is filled only under the same condition makeBibleVersion tests; size >= 2
        // here is the same as size > 1 there.
        LinearLayout linearLayout = new LinearLayout(context);
        if (bookItem.getAudioArray() != null
                && bookItem.getAudioArray().size() >= 2
                || (bookItem.getOtherArray() != null && !bookItem.getOtherArray().isEmpty())) {
            // 10dp converted to pixels. It is doubled on the left and reused for the bottom
            // padding of the radio group.
            int padding = (int) Util.convertDp2Px(context, 10);
            linearLayout.setPadding(padding * 2, padding, 0, padding);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            SharedPreferences settings = context.getSharedPreferences("BIBLE",
                    Activity.MODE_PRIVATE);
            if (bookItem.getAudioArray() != null
                    && bookItem.getAudioArray().size() > 1) {
                // The audio choice is stored per version; for example, code xyz uses the key
                // audio_type_xyz.
                String key = "audio_type_" + bookItem.getBibleCode();
                String audioCode = settings.getString(key, null);
                RadioGroup radioGroup = new RadioGroup(context);
                TextView textView = new TextView(context);
                String content = context.getResources().getString(
                        R.string.audio_type);
                content = content + ":";
                textView.setText(content);
                textView.setTextColor(ContextCompat.getColor(context, R.color.text_color_primary));
                textView.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                linearLayout.addView(textView);

                radioGroup.setPadding(0, 0, 0, padding);
                radioGroup.setOrientation(LinearLayout.VERTICAL);
                // Each audio entry gives a display name and a code. The code goes into the button
                // tag so the listener can store it later.
                for (int i = 0; i < bookItem.getAudioArray().size(); i++) {
                    JSONObject jsonObject = bookItem.getAudioArray()
                            .optJSONObject(i);
                    RadioButton radioButton = new RadioButton(context);
                    // Tints the radio circle with the primary text color when the button has a
                    // drawable.
                    if (radioButton.getButtonDrawable() != null) {
                        radioButton
                                .getButtonDrawable().setColorFilter(ContextCompat.getColor(context, R.color.text_color_primary),
                                PorterDuff.Mode.SRC_IN);
                    }
                    String name = jsonObject.optString("name");
                    String code = jsonObject.optString("code");
                    radioButton.setText(name);
                    radioButton.setTextColor(ContextCompat.getColor(context, R.color.text_color_primary));
                    radioButton.setTag(code);
                    radioGroup.addView(radioButton);
                    // With nothing stored, the first entry is checked. With a stored code, the
                    // entry whose code matches it, ignoring case, is checked. If no entry matches,
                    // no button is checked.
                    if (audioCode == null && i == 0) {
                        radioButton.setChecked(true);
                    }
                    if (audioCode != null
                            && audioCode.equalsIgnoreCase(code)) {
                        radioButton.setChecked(true);
                    }
                }
                // The listener is attached after the loop, so the setChecked calls above write
                // nothing. Only user changes store the tag of the newly checked button.
                radioGroup
                        .setOnCheckedChangeListener((group, checkedId) -> {
                            RadioButton radioButton = group.findViewById(checkedId);
                            SharedPreferences preferences = context
                                    .getSharedPreferences("BIBLE",
                                            Activity.MODE_PRIVATE);
                            SharedPreferences.Editor edit = preferences
                                    .edit();
                            // Concatenating with an empty string stores the tag in its String
                            // form.
                            edit.putString(key, "" + radioButton.getTag());
                            edit.apply();
                        });
                linearLayout.addView(radioGroup);
            }
            if (bookItem.getOtherArray() != null
                    && !bookItem.getOtherArray().isEmpty()) {
                // Only entries whose type is checkbox, compared without case, produce a control;
                // entries of any other type are skipped.
                for (int i = 0; i < bookItem.getOtherArray().size(); i++) {
                    JSONObject jsonObject = bookItem.getOtherArray()
                            .optJSONObject(i);
                    String name = jsonObject.optString("name");
                    String type = jsonObject.optString("type");
                    // When nothing is stored, only a default of 1 starts the box checked; any
                    // other value starts it unchecked.
                    int defaultValue = jsonObject.optInt("default");
                    final String code = jsonObject.optString("code");

                    if ("checkbox".equalsIgnoreCase(type)) {
                        CheckBox checkBox = new CheckBox(context);
                        checkBox.setText(name);
                        // State is keyed by the option's bare code, not prefixed by the version,
                        // so versions that share a code share the setting.
                        boolean isChecked = settings.getBoolean(code,
                                defaultValue == 1);
                        checkBox.setChecked(isChecked);
                        // Attached after setChecked, so the initial state is not written back and
                        // only user toggles are saved.
                        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(
                                    CompoundButton compoundButton,
                                    boolean checked) {
                                SharedPreferences settings = context
                                        .getSharedPreferences(
                                                "BIBLE",
                                                Activity.MODE_PRIVATE);
                                SharedPreferences.Editor edit = settings
                                        .edit();
                                edit.putBoolean(code, checked);
                                edit.apply();
                            }
                        });
                        linearLayout.addView(checkBox);
                    }
                }
            }
        }
        return linearLayout;
    }

    /**
     * Builds a new table on every call and ignores columnView. The row count is the chapter count
     * divided by CHAPTERS_PER_ROW, rounded up. For example, 23 chapters gives 23 / 5 = 4 with
     * remainder 3, so 5 rows, the last holding 3 buttons.
     */
    private View buildChapterView(View columnView, BookItem bookItem) {
        TableLayout rootView = new TableLayout(context);

        // Each button is 65dp wide and 60% as tall, about 39dp.
        int width = (int) Util.convertDp2Px(context, 65);
        int rowCount = bookItem.getChapters() % CHAPTERS_PER_ROW == 0 ? bookItem.getChapters() / CHAPTERS_PER_ROW : bookItem.getChapters() / CHAPTERS_PER_ROW + 1;
        for (int i = 0; i < rowCount; i++) {
            TableRow row = new TableRow(context);
            row.setLayoutParams(new TableRow.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            for (int j = 0; j < CHAPTERS_PER_ROW; j++) {
                // k is the zero-based chapter index across rows and chapterId is one-based. For
                // example, row 1, column 2 gives k = 7 and chapter 8.
                int k = i * CHAPTERS_PER_ROW + j;
                final int bookId = bookItem.getId();
                final int chapterId = k + 1;
                // Stops filling the last row once every chapter has a button.
                if (k >= bookItem.getChapters()) {
                    break;
                } else {
                    Button button = new Button(context);
                    button.setLayoutParams(new TableRow.LayoutParams(width,
                            (int) (width * 0.6)));
                    button.setText("" + (chapterId));
                    button.setPadding(0, 0, 0, 0);
                    row.addView(button);

                    // Rounded border for the chapter button
                    GradientDrawable shape = new GradientDrawable();
                    shape.setShape(GradientDrawable.RECTANGLE);
                    // Corner radius and stroke width are raw pixels, not dp.
                    shape.setCornerRadius(16);
                    shape.setStroke(4, ContextCompat.getColor(context, R.color.catalog_chapter_border_color));

                    button.setBackground(shape);

                    // Each button captures its own bookId and chapterId. Unlike the version path,
                    // it sends the item's id rather than a start book id.
                    button.setOnClickListener(v -> goSelectChapter(context, bookId, chapterId));
                }
            }
            rootView.addView(row);
        }
        return rootView;
    }

    /**
     * Always inflates a new row and ignores columnView. It reuses GroupHolder to find the name and
     * count views.
     */
    private View buildBookView(View columnView, BookItem bookItem) {
        View targetView = mInflater.inflate(R.layout.list_book_view, null);

        GroupHolder holder = getGroupHolder(targetView);
        String content = bookItem.getName();

        if (bookItem.getIsRTL() == 1) {
            holder.name.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        } else {
            holder.name.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        }
        holder.name.setText(content);

        SharedPreferences settings = targetView.getContext().getSharedPreferences("BIBLE",
                Activity.MODE_PRIVATE);
        int fontSize = settings.getInt("catalog_font_size", 16);
        if (fontSize < 16) {
            fontSize = 16;
        }

        if (fontSize > 28) {
            fontSize = 28;
        }
        // Clamped to 16..28 like group rows, then made 2 sp smaller, so book names range from 14
        // to 26. For example, a stored 20 shows at 18.
        holder.name.setTextSize(fontSize - 2);

        holder.chapterCount.setText("" + bookItem.getChapters());
        return targetView;
    }

    /**
     * Dispatches on item type: 0 is a book row, 1 a version row, 2 a chapter grid. Any other type
     * returns the passed-in view unchanged.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
        View targetView = view;

        BookItem bookItem = childArray.get(groupPosition).get(childPosition);
        switch (bookItem.getItemType()) {
            case 0:
                targetView = buildBookView(targetView, bookItem);
                break;
            case 1:
                targetView = buildBibleView(targetView, bookItem, groupPosition, childPosition);
                break;
            case 2:
                targetView = buildChapterView(targetView, bookItem);
                break;
        }
        return targetView;
    }

    /**
     * Always false, so the list treats the adapter as non-empty even with zero groups.
     */
    @Override
    public boolean isEmpty() {
        return false;
    }

    /**
     * Holds a row's name, indicator and count views, so their lookups run once per inflated view.
     */
    private class GroupHolder {
        TextView name;
        ImageView indicator;
        TextView chapterCount;

        public GroupHolder(View convertView) {
            name = convertView.findViewById(R.id.group_name);
            indicator = convertView.findViewById(R.id.group_indicator);
            chapterCount = convertView.findViewById(R.id.online_count);
        }
    }

    /**
     * The tag is cast to GroupHolder without a check, so these rows' tags must hold nothing else.
     * A holder is created and stored on first use.
     */
    private GroupHolder getGroupHolder(View convertView) {
        GroupHolder holder = (GroupHolder) convertView.getTag();
        if (holder == null) {
            holder = new GroupHolder(convertView);
            convertView.setTag(holder);
        }
        return holder;
    }

}
