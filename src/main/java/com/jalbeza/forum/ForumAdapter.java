/*
 * Shows forum topics in a RecyclerView, one JSONObject per topic in a single JSONArray, plus a
 * sentinel object with loadmore=1 appended when a page holds more than ten entries. The
 * constructor and addTopicList fill that array and a set of followed user ids. The other
 * list-editing methods change the array without refreshing, so callers must notify the adapter.
 * onBindViewHolder draws each row and wires its buttons to instance handlers and to public static
 * helpers that other screens can call with their own array and adapter. Those helpers send HTTP
 * requests and, on code 200, change the shared array or follow set and refresh or close the
 * screen.
 */
package com.jalbeza.forum;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.core.util.Consumer;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.jalbeza.audio.AudioLink;
import com.jalbeza.audio.AudioView;
import com.jalbeza.bible.MainNewActivity;
import com.jalbeza.bible.NotesActivity;
import com.jalbeza.bible.R;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.user.SigninActivity;
import com.jalbeza.util.AndroidUtils;
import com.jalbeza.util.HttpUtil;
import com.jalbeza.util.PhotoUtil;
import com.jalbeza.util.Util;
import com.jalbeza.util.VarConsumer;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.onegravity.rteditor.utils.HtmlSpanner;
import com.onegravity.rteditor.utils.UrlImageGetter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import okhttp3.FormBody;

public class ForumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row type for a normal topic; getItemViewType returns it for every entry that is not the
     * loadmore sentinel.
     */
    public static final int VIEW_TYPE_TOPIC = 0;
    /**
     * Row type for the sentinel object {"loadmore":1}, which is inflated from item_load_more
     * instead of the topic layout.
     */
    public static final int VIEW_TYPE_LOADMORE = 1;
    /**
     * Holds the hosting activity strongly. It is used for layout, preferences and starting
     * activities while binding rows.
     */
    private final Activity mContext;

    private final JSONArray topicJsonArray = new JSONArray();
    private final Set<Long> followUserSet = new HashSet<>();
    /**
     * Weak handle to the same activity as mContext. The clickThumbUp network callbacks use it to
     * dismiss the HUD and post UI work.
     */
    private final WeakReference<Activity> wrForumActivity;
    /**
     * Called with the sentinel JSONObject when its button is tapped; it may be null, in which case
     * the tap does nothing.
     */
    private final Consumer<Object> loadMoreConsumer;

    /**
     * Copies the first page from jobj. A null jobj leaves the list empty, and a missing topic_list
     * still lets follow_list be read.
     */
    public ForumAdapter(Activity context, JSONObject jobj, Consumer<Object> loadMoreConsumer) {
        this.mContext = context;
        this.loadMoreConsumer = loadMoreConsumer;
        wrForumActivity = new WeakReference<>(context);
        if (jobj != null) {
            JSONArray topics = jobj.optJSONArray("topic_list");
            if (topics != null) {
                topicJsonArray.addAll(topics);
            }
            // 如果结果大于10条，则增加"更多"按钮
            if (topicJsonArray.size() > 10) {
                // Example: 12 topics give 13 entries with the sentinel at index 12; exactly 10
                // topics give no sentinel, so no "more" row is shown.
                JSONObject loadMorejObj = new JSONObject();
                loadMorejObj.put("loadmore", 1);
                topicJsonArray.add(loadMorejObj);
            }

            // Only positive ids are kept; null or zero entries are skipped, and the set drops
            // duplicates.
            JSONArray follows = jobj.optJSONArray("follow_list");
            for (int i = 0; (follows != null) && (i < follows.size()); i++) {
                Long fid = follows.optLongValue(i);
                if ((fid != null) && (fid > 0))
                    followUserSet.add(fid);
            }
        }
    }

    /**
     * Empties both the topics and the follow set but does not notify the RecyclerView; the caller
     * must refresh before the next layout.
     */
    public void clearAll() {
        topicJsonArray.clear();
        followUserSet.clear();
    }

    // 从当前列表中删除帖子，视图刷新由调用者决定
    public void removeTopicById(int topicId) {
        // Stops at the first entry whose id matches, so a duplicate id leaves later copies in
        // place. An unknown id changes nothing.
        for (int i = 0; i < topicJsonArray.size(); i++) {
            JSONObject jobj = (JSONObject) topicJsonArray.get(i);
            int id = jobj.optInt("id");
            if (id == topicId) {
                topicJsonArray.remove(i);
                break;
            }
        }
    }

    // 按id更新话题的内容、图片和语音
    public void updateTopicById(int topicId, String content, String imageList, String media) {
        // Only the first topic with this id is updated. A null argument leaves that field
        // untouched, while an empty string writes "" so the row hides its image or audio on the
        // next bind.
        for (int i = 0; i < topicJsonArray.size(); i++) {
            JSONObject json = (JSONObject) topicJsonArray.get(i);
            if (json.optInt("id") == topicId) {
                if (content != null) {
                    json.put("content", content);
                }
                if (imageList != null) {
                    json.put("image_list", imageList.isEmpty() ? "" : imageList);
                }
                if (media != null) {
                    json.put("media", media.isEmpty() ? "" : media);
                }
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return topicJsonArray.size();
    }

    @Override
    public int getItemViewType(int position) {
        // optJSONObject lets a non-object entry fall through to VIEW_TYPE_TOPIC instead of
        // throwing here.
        JSONObject jobj = topicJsonArray.optJSONObject(position);

        if (jobj != null && jobj.optInt("loadmore") == 1) {
            return VIEW_TYPE_LOADMORE;
        } else {
            return VIEW_TYPE_TOPIC;
        }
    }

    /**
     * Inserts at index 0 without notifying and without touching the sentinel, which stays last.
     */
    public void addOneTopicToTop(JSONObject jsonTopic) {
        topicJsonArray.add(0, jsonTopic);
    }

    /**
     * Appends a further page. New topics always stay ahead of the sentinel, so the "more" row
     * remains the last row.
     */
    public void addTopicList(JSONObject jsonObject) {

        JSONArray addArray = jsonObject.optJSONArray("topic_list");
        if (addArray != null) {
            // An empty list behaves like the constructor: for example, 11 new topics become 12
            // entries with the sentinel last.
            if (topicJsonArray.isEmpty()) {
                topicJsonArray.addAll(addArray);
                // 如果结果大于10条，则增加"更多"按钮
                if (topicJsonArray.size() > 10) {
                    JSONObject loadMorejObj = new JSONObject().optPut("loadmore", 1);
                    topicJsonArray.add(loadMorejObj);
                }
            } else {
                // 如果最后一条item是"更多" "按钮，则需要在此item之前添加
                JSONObject lastItem = topicJsonArray.optJSONObject(topicJsonArray.size()-1);
                // Example: 13 entries with the sentinel at 12, plus 5 new topics, insert the
                // topics at 12..16 and push the sentinel to 17.
                if (lastItem != null && lastItem.optInt("loadmore", 0) == 1) {
                    topicJsonArray.addAll(topicJsonArray.size()-1, addArray);
                } else {
                    // With no sentinel yet, the size test counts old plus new entries: 8 old plus
                    // 5 new gives 13, so a sentinel is appended.
                    topicJsonArray.addAll(addArray);
                    // 如果结果大于10条，则增加"更多"按钮
                    if (topicJsonArray.size() > 10) {
                        JSONObject loadMorejObj = new JSONObject().optPut("loadmore", 1);
                        topicJsonArray.add(loadMorejObj);
                    }
                }
            }
        }

        // 更新关注用户名单
        JSONArray follows = jsonObject.optJSONArray("follow_list");
        // Follows from every page are merged into the same set, so earlier follows are kept.
        for (int i = 0; (follows != null) && (i < follows.size()); i++) {
            Long fid = follows.optLongValue(i);
            if ((fid != null) && (fid > 0))
                followUserSet.add(fid);
        }

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView;
        // Both layouts are wrapped in TopicViewHolder. For the load-more type its view lookups are
        // never used, because onBindViewHolder returns before the cast.
        if (viewType == VIEW_TYPE_LOADMORE) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_load_more, parent, false);
        } else {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_topic_recy, parent, false);
        }
        return new TopicViewHolder(itemView);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        View v = holder.itemView;
        int itemType = getItemViewType(position);
        // The sentinel row only wires its button; the listener reads the array at the bound
        // position when tapped and hands that entry to loadMoreConsumer.
        if (itemType == VIEW_TYPE_LOADMORE) {
            // 如果是"更多 "按钮
            Button buLoadMore = v.findViewById(R.id.btn_load_more);
            buLoadMore.setOnClickListener(view -> {
                JSONObject jsonObject = topicJsonArray.optJSONObject(position);
                if (loadMoreConsumer != null) {
                    loadMoreConsumer.accept(jsonObject);
                }
            });
            return;
        }

        TopicViewHolder topicHolder = (TopicViewHolder) holder;

        // A hard cast: every non-sentinel entry must be a JSONObject. Missing string keys come
        // back as null and are handled field by field below.
        JSONObject jsonObject = (JSONObject) topicJsonArray.get(position);
        String avatar = jsonObject.getAsString("avatar");
        String nickname = jsonObject.getAsString("nickname");
        String time = jsonObject.getAsString("create_time");
        String content = jsonObject.getAsString("content");
        String title = jsonObject.getAsString("title");
        String media = jsonObject.getAsString("media");
        int topicId = jsonObject.optInt("id");

        // Server base URL used to resolve relative links in HTML content and to build the avatar,
        // audio and image URLs.
        String serverUrl = BibleConfig.getServerUrl(mContext);


        // Content containing HTML tags goes through HtmlSpanner so images load via UrlImageGetter
        // into tv_content; plain text is set as it is.
        if (Util.containsHtmlTag(content)) {
            UrlImageGetter urlImageGetter = new UrlImageGetter(mContext, topicHolder.tv_content, R.mipmap.ic_launcher);
            HtmlSpanner spanner = new HtmlSpanner(mContext, serverUrl, urlImageGetter);
            Spanned spanContent = spanner.fromHtml(content);
            topicHolder.tv_content.setText(spanContent);
        } else {
            topicHolder.tv_content.setText(content);
        }
        // optInt turns a missing count into 0, so the row shows "0" rather than failing.
        String likeCount = String.valueOf(jsonObject.optInt("like_count"));
        String comments = String.valueOf(jsonObject.optInt("comment_count"));

        // 异步下载用户头像
        if (avatar != null && !avatar.isEmpty()) {
            // Example: avatar "a.png" loads from server + "/static/avatar/a.png". With no avatar
            // the ImageView is left as the recycled view had it.
            String portraitServer = serverUrl + "/static/avatar/";
            String portraitUrl = portraitServer + avatar;
            HttpUtil.loadImage(mContext, topicHolder.iv_pic, portraitUrl, avatar);
        }

        topicHolder.tv_name.setText(nickname);
        topicHolder.tv_time.setText(time);

        // Titles are rendered as HTML; an empty or missing title hides the view so the layout
        // collapses.
        if (title != null && !title.isEmpty()) {
            topicHolder.tv_title.setVisibility(View.VISIBLE);
            Spanned spanned = Html.fromHtml(title);
            topicHolder.tv_title.setText(spanned);
        } else {
            topicHolder.tv_title.setVisibility(View.GONE);
        }

        topicHolder.tv_thumb_up.setText(likeCount);
        topicHolder.tv_comment.setText(comments);

        // 设置评论语音信息
        if (media != null && !media.isEmpty()) {
            // Visibility is set in both branches because row views are recycled and may still show
            // an earlier topic's player.
            topicHolder.audioPlayerView.setVisibility(View.VISIBLE);

            // The player streams from server + "/static/audio/" + media and uses the shared local
            // path from AudioLink for the downloaded file.
            topicHolder.audioPlayerView.downloadUrl = BibleConfig.getServerUrl(mContext) + "/static/audio/" + media;
            topicHolder.audioPlayerView.filePath = AudioLink.getLocalFilePath(mContext);
            topicHolder.audioPlayerView.action = "forum.audio";

            // 为了满足AudioPlayerView调用，而构造的几个参数
            topicHolder.audioPlayerView.bookId = topicId;
            // bookId and chapterId both carry the topic id and bibleCode is the fixed "forum", so
            // AudioView can key this clip apart from Bible chapter audio.
            topicHolder.audioPlayerView.chapterId = topicId;
            topicHolder.audioPlayerView.bibleCode = "forum";
            topicHolder.audioPlayerView.fileName = media;

            // Called after all fields are set so the player draws from the new values instead of
            // those of the recycled row.
            topicHolder.audioPlayerView.updateUI();
        } else {
            topicHolder.audioPlayerView.setVisibility(View.GONE);
        }

        // 设置评论图片信息
        String imageList = jsonObject.getAsString("image_list");
        // image_list is used as one file name: "p.jpg" loads server + "/static/upload/p.jpg", and
        // a tap opens that same URL full screen.
        if (imageList != null && !imageList.isEmpty()) {
            topicHolder.ivTopicImage.setVisibility(View.VISIBLE);

            String uploadServer = serverUrl + "/static/upload/";
            String photoUrl = uploadServer + imageList;
            HttpUtil.loadImage(mContext, topicHolder.ivTopicImage, photoUrl, imageList);

            topicHolder.ivTopicImage.setOnClickListener(view ->
                    PhotoUtil.showImageFullscreen(mContext, photoUrl, imageList));
        } else {
            topicHolder.ivTopicImage.setVisibility(View.GONE);
        }

        // Listeners are reassigned on every bind so a recycled row never acts on the previous
        // topic's object.
        topicHolder.thumbUpImageButton.setOnClickListener(view -> clickThumbUp(topicHolder.thumbUpLayout, jsonObject));
        topicHolder.commentImageButton.setOnClickListener(view -> clickComments(topicHolder.commentsLayout, jsonObject));
        topicHolder.goVerseImageButton.setOnClickListener(view -> clickGoVerse(mContext, jsonObject));

        // Taps on the content, title or row body all open the topic's comment screen, as the
        // comment button does.
        topicHolder.tv_content.setOnClickListener(view -> clickComments(topicHolder.commentsLayout, jsonObject));
        topicHolder.tv_title.setOnClickListener(view -> clickComments(topicHolder.commentsLayout, jsonObject));

        topicHolder.itemView.setOnClickListener(view -> clickComments(topicHolder.commentsLayout, jsonObject));

        // parentId 0 marks the item as a top-level topic for the editing code. The author id comes
        // from user_id, which must be present here.
        topicHolder.moreImageButton.setOnClickListener(view -> {
            clickMore(mContext, view, topicId, 0, jsonObject.getAsNumber("user_id").longValue(), topicJsonArray, jsonObject, followUserSet, ForumAdapter.this);
        });

    }

    /**
     * Caches each row's views once when the row is inflated, so binding avoids repeated
     * findViewById calls.
     */
    static class TopicViewHolder extends RecyclerView.ViewHolder {
        TextView tv_name;
        TextView tv_time;
        TextView tv_title;
        TextView tv_content;
        TextView tv_thumb_up;
        TextView tv_comment;
        ImageView iv_pic;
        ImageView ivTopicImage;
        ImageButton thumbUpImageButton;
        ImageButton commentImageButton;
        ImageButton goVerseImageButton;
        ImageButton moreImageButton;

        LinearLayout thumbUpLayout;
        LinearLayout commentsLayout;

        AudioView audioPlayerView;

        public TopicViewHolder(View itemView) {
            super(itemView);

            audioPlayerView = itemView.findViewById(R.id.audio_player_view);
            ivTopicImage = itemView.findViewById(R.id.iv_topic_image);
            tv_name = itemView.findViewById(R.id.item_topic_recy_tv_name);
            tv_time = itemView.findViewById(R.id.item_topic_recy_tv_time);
            tv_title = itemView.findViewById(R.id.item_topic_recy_tv_title);
            tv_content = itemView.findViewById(R.id.item_topic_recy_tv_content);
            tv_thumb_up = itemView.findViewById(R.id.tv_thumb_up);
            tv_comment = itemView.findViewById(R.id.tv_comment);
            iv_pic = itemView.findViewById(R.id.item_topic_recy_iv_pic);

            thumbUpImageButton = itemView.findViewById(R.id.ib_thumb_up);
            commentImageButton = itemView.findViewById(R.id.ib_comment);
            goVerseImageButton = itemView.findViewById(R.id.ib_verse);
            moreImageButton = itemView.findViewById(R.id.comment_item_more);

            thumbUpLayout = itemView.findViewById(R.id.thumb_up_layout);
            commentsLayout = itemView.findViewById(R.id.comments_layout);
        }
    }

    // 点击更多按钮处理程序
    @SuppressLint("NonConstantResourceId")
    public static void clickMore(Activity activity, View v, int topicId, int parentId, long topicUserId, JSONArray array,
                                 JSONObject jsonObject, Set<Long> followUserSet, RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {

        // The id of the tapped item, whether topic or comment. It is passed on as the edited id
        // and copied into the delete request.
        int commentId = jsonObject.optInt("id");

        SharedPreferences sharedPreferences = activity.getSharedPreferences("user", Context.MODE_PRIVATE);
        // A user id of 0 means no one is signed in; it selects the menu layout below and makes the
        // action helpers send the user to sign-in.
        long loginUserId = sharedPreferences.getLong("user_id", 0);

        PopupMenu popup = new PopupMenu(activity, v);
        // Each action runs its own helper. Delete asks for confirmation first, and the listener
        // returns false for every item.
        popup.setOnMenuItemClickListener(item -> {
            int i = item.getItemId();
            if (i == R.id.menu_follow) {
                clickFollow(activity, loginUserId, array, jsonObject, followUserSet);

            } else if (i == R.id.menu_block) {
                clickBlock(activity, loginUserId, array, jsonObject, adapter);

            } else if (i == R.id.menu_edit) {
                editComment(activity, topicId, parentId, commentId, array, jsonObject, adapter);

            } else if (i == R.id.menu_delete) {
                AndroidUtils.showDialogYesNo(activity, R.string.warning, R.string.delete_record, true, true,
                        (dialog, whichButton) -> requestDelete(activity, adapter, loginUserId, array, jsonObject));

            } else if (i == R.id.menu_copy) {
                String content = jsonObject.getAsString("content");
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    // The title serves as the clip label, and the content is both the plain text
                    // and the HTML of the clip.
                    ClipData clip = ClipData.newHtmlText(jsonObject.getAsString("title"), content, content);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(activity, R.string.copy_to_clipboard_success, Toast.LENGTH_SHORT).show();
                }

            } else if (i == R.id.menu_verse) {
                clickGoVerse(activity, jsonObject);
            }
            return false;
        });

        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_comment_more, popup.getMenu());

        Menu menu = popup.getMenu();
        // The author sees edit and delete; other signed-in users see follow and block, with the
        // follow item's title and icon taken from followUserSet.
        if (loginUserId > 0) {
            if (loginUserId == topicUserId) {
                menu.findItem(R.id.menu_follow).setVisible(false);
                menu.findItem(R.id.menu_block).setVisible(false);
                menu.findItem(R.id.menu_edit).setVisible(true);
                menu.findItem(R.id.menu_delete).setVisible(true);
            } else {
                MenuItem menuFollow = menu.findItem(R.id.menu_follow);
                menuFollow.setVisible(true);
                menu.findItem(R.id.menu_block).setVisible(true);
                menu.findItem(R.id.menu_edit).setVisible(false);
                menu.findItem(R.id.menu_delete).setVisible(false);

                if (followUserSet.contains(topicUserId)) {
                    menuFollow.setTitle(R.string.unfollow);
                    menuFollow.setIcon(R.drawable.follow_remove_64);
                } else {
                    menuFollow.setTitle(R.string.follow);
                    menuFollow.setIcon(R.drawable.follow_64);
                }
            }
        } else {
            // Signed-out users still see follow and block; choosing either leads to SigninActivity
            // through clickFollow or blockUser.
            menu.findItem(R.id.menu_follow).setVisible(true);
            menu.findItem(R.id.menu_block).setVisible(true);
            menu.findItem(R.id.menu_edit).setVisible(false);
            menu.findItem(R.id.menu_delete).setVisible(false);
        }

        // Must run after the visibility changes and before show, so the inserted icons match the
        // menu as displayed.
        AndroidUtils.insertMenuItemIcons(activity, popup);
        popup.show();
    }

    // 编辑帖子或评论
    private static void editComment(Activity activity, int topicId, int parentId, int id, JSONArray array, JSONObject jsonObject,
                                    RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {

        // Editing quietly does nothing when no login id is stored; the menu only offers edit to
        // the author anyway.
        long loginUserId = ForumActivity.getLoginUserId(activity);
        if (loginUserId == 0) return;

        // entity_type is compared case-insensitively; any value other than "comment" is edited as
        // a topic.
        boolean isComment = "comment".equalsIgnoreCase(jsonObject.optString("entity_type"));
        int scrollToBookId = jsonObject.optInt("book_id");
        int scrollToChapterId = jsonObject.optInt("chapter_id");
        int scrollToVerseId = jsonObject.optInt("verse_id");
        String bibleCode = jsonObject.optString("bible_code");
        String bookName = jsonObject.optString("book_name");
        String quoteContent = jsonObject.optString("quote_content");
        String imageList = jsonObject.optString("image_list");
        String media = jsonObject.optString("media");

        // Only ForumBaseActivity supplies an image picker; in other activities the dialog gets
        // null.
        ActivityResultLauncher<Intent> imagePickerLauncher = activity instanceof ForumBaseActivity ?
                ((ForumBaseActivity) activity).getImagePickerLauncher() : null;

        WeakReference<Activity> wrActivity = new WeakReference<>(activity);

        // The dialog calls back with exactly three values: the topic id, the new content and a
        // JSONObject of change flags. Any other shape is ignored.
        VarConsumer noteChangedConsumer = varargs -> {
            if (varargs == null || varargs.length != 3)
                return;

            int topicId1 = (int) varargs[0];
            String content = (String) varargs[1];
            JSONObject imageAudioJObj = (JSONObject) varargs[2];

            // 更新视图中显示的笔记内容
            jsonObject.put("content", content);
            boolean bImageChanged = imageAudioJObj.optBoolean("imageChanged");
            boolean bAudioChanged = imageAudioJObj.optBoolean("audioChanged");
            String strImage = null;
            String strAudio = null;
            if (bImageChanged) {
                strImage = imageAudioJObj.optString("image_list");
            }
            if (bAudioChanged) {
                strAudio = imageAudioJObj.optString("media");
            }

            // 仅在图片或语音有变化时更新
            if (bImageChanged) {
                jsonObject.put("image_list", strImage);
            }
            if (bAudioChanged) {
                jsonObject.put("media", strAudio);
            }

            // 如果是帖子，则保存到SharedPreferences
            if (parentId == 0) {
                SharedPreferences topicPref = activity.getSharedPreferences("topic_edit", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = topicPref.edit();
                // The key uses topicId from the outer call, not the first value of the callback.
                editor.putInt("pending_edit_id", topicId);
                editor.putString("pending_edit_content", content);
                if (bImageChanged) {
                    editor.putString("pending_edit_image", (strImage == null) ? "" : strImage);
                }
                if (bAudioChanged) {
                    editor.putString("pending_edit_media", (strAudio == null) ? "" : strAudio);
                }
                editor.apply();
            }

            // Only TopicActivity is told to refresh, and only on the UI thread. Other activities
            // see the new values the next time the row is bound.
            wrActivity.get().runOnUiThread(() -> {
                Activity activityCurrent = wrActivity.get();
                if (activityCurrent instanceof TopicActivity) {
                    ((TopicActivity) activityCurrent).notifyDataChanged();
                }
            });
        };

        String oldContent = jsonObject.optString("content");
        // The edit dialog needs a ComponentActivity; with any other activity the method ends
        // without showing anything.
        if (activity instanceof ComponentActivity) {
            NotesActivity.showEditNoteDialog((ComponentActivity) activity, jsonObject.optInt("id"), isComment,
                    parentId, id, topicId, scrollToBookId, scrollToChapterId, scrollToVerseId,
                    bibleCode, bookName, oldContent, quoteContent, imageList, media,
                    noteChangedConsumer, imagePickerLauncher);
        }
    }

    // 删除评论、回复
    private static void requestDelete(Activity activity, RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, long loginUserId,
                                      JSONArray array, JSONObject jsonObject) {
        // Signed-out users are sent to SigninActivity and no request is made.
        if (loginUserId <= 0) {
            //没有登录
            Intent intent = new Intent(activity, SigninActivity.class);
            activity.startActivity(intent);
            return;
        }

        // The row position is captured now and reused when the answer arrives, so the array must
        // not be reordered while the request is pending.
        int position = array.indexOf(jsonObject);

        String url = BibleConfig.getServerUrl(activity) + "/topic/delete";
        // 在ForumActivity中或列表首项时删除帖子，否则删除评论
        String entityType = (activity instanceof ForumActivity) || position == 0 ? "topic" : "comment";

        FormBody formBody = new FormBody.Builder()
                .add("EntityType", entityType)
                .add("EntityId", String.valueOf(jsonObject.optInt("id"))).build();

        WeakReference<Activity> wr_activity = new WeakReference<>(activity);
        WeakReference<RecyclerView.Adapter> wrAdapter = new WeakReference<>(adapter);
        // Every success path dismisses the progress HUD first. An unparsable body then ends the
        // request without any message.
        Consumer<byte[]> onSuccess = buf -> {
            KProgressHUD.dismissStatic(wr_activity.get());
            JSONObject json = JSONValue.optParseJSONObject(buf);
            if (json == null)
                return;

            if (json.optInt("code") == 200) {
                wr_activity.get().runOnUiThread(() -> {
                    // Deleting the topic from its own page stores its id under "topic_delete" and
                    // closes the page, leaving the list screen to drop that topic.
                    if ((wr_activity.get() instanceof TopicActivity) && (position == 0)) {
                        SharedPreferences preferences = wr_activity.get().getSharedPreferences("topic_delete", Context.MODE_PRIVATE);
                        preferences.edit().putInt("pending_delete_id", jsonObject.optInt("id")).apply();
                        wr_activity.get().finish();
                    } else {
                        // Otherwise the row is removed and, for a comment, every row whose
                        // entity_id equals the deleted id goes too. Scanning from the end keeps
                        // the unvisited indexes valid.
                        array.remove(position);
                        if ("comment".equals(entityType)) {
                            int delTopicId = jsonObject.optInt("id");
                            for (int i = array.size() - 1; i >= 0; i--) {
                                JSONObject item = (JSONObject) array.get(i);
                                if (item.optInt("entity_id") == delTopicId)
                                    array.remove(i);
                            }
                        }
                        wrAdapter.get().notifyDataSetChanged();
                    }
                });
            } else {
                // A non-200 code shows the server's msg text in a Snackbar and keeps the list
                // unchanged.
                String strMsg = json.getAsString("msg");
                Util.snackOnUiThread(wr_activity.get(), null, strMsg, true, Snackbar.LENGTH_LONG);
            }
        };

        Consumer<String> onFailure = errorMessage -> {
            KProgressHUD.dismissStatic(wr_activity.get());
            Util.snackOnUiThread(wr_activity.get(), null, errorMessage, true, Snackbar.LENGTH_LONG);
        };

        // The HUD is shown before the request starts; both callbacks dismiss it.
        KProgressHUD.showOnUniThread(activity);
        HttpUtil.requestAsync(activity, url, formBody, onSuccess, onFailure);
    }

    // 点击关注，取消关注按钮
    public static void clickFollow(Activity activity, long loginUserId, JSONArray array, JSONObject jsonObject, Set<Long> followUserSet) {
        // The target is the author of the tapped item, read from its user_id.
        long clickedUserId = jsonObject.optLong("user_id");
        if (loginUserId <= 0) {
            //没有登录
            Intent intent = new Intent(activity, SigninActivity.class);
            activity.startActivity(intent);
        } else {
            // Sent without a body; the server toggles the follow state and reports the result in
            // "follow".
            String url = BibleConfig.getServerUrl(activity) + "/user/follow_user?id=" + clickedUserId;

            WeakReference<Activity> wr_activity = new WeakReference<>(activity);
            Consumer<byte[]> onSuccess = buf -> {
                KProgressHUD.dismissStatic(wr_activity.get());
                JSONObject json = JSONValue.optParseJSONObject(buf);
                if (json == null)
                    return;

                if (json.optInt("code") == 200) {
                    int follow = json.optInt("follow");
                    if (follow == 1) {
                        // Only follow == 1 adds the id; any other value removes it. Because the
                        // set is shared with the adapter, the next popup shows the matching follow
                        // or unfollow item.
                        followUserSet.add(clickedUserId);
                    } else {
                        followUserSet.remove(clickedUserId);
                    }
                    // A follow value of 0 shows the unfollow message; any other value shows the
                    // follow message.
                    int msgId = (follow == 0) ? R.string.unfollow_success : R.string.follow_success;
                    String msg = wr_activity.get().getResources().getString(msgId);
                    wr_activity.get().runOnUiThread(() -> Toast.makeText(wr_activity.get(), msg, Toast.LENGTH_SHORT).show());
                } else {
                    String errorMessage = "request error:" + json.getAsString("msg");
                    Util.snackOnUiThread(wr_activity.get(), null, errorMessage, true, Snackbar.LENGTH_LONG);
                }
            };

            Consumer<String> onFailure = errorMessage -> {
                KProgressHUD.dismissStatic(wr_activity.get());
                Util.snackOnUiThread(wr_activity.get(), null, errorMessage, true, Snackbar.LENGTH_LONG);
            };

            KProgressHUD.showOnUniThread(activity);
            HttpUtil.requestAsync(activity, url, null, onSuccess, onFailure);
        }
    }


    // 点击屏蔽按钮前弹出确认框
    public static void clickBlock(Activity activity, long loginUserId, JSONArray array, JSONObject jsonObject,
                                  RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {

        // Only asks for confirmation; sign-in and the request are handled in blockUser after the
        // user agrees.
        AndroidUtils.showDialogYesNo(activity, R.string.block, R.string.block_user_ask, true, true,
                (dialog, which) -> blockUser(activity, loginUserId, array, jsonObject, adapter));
    }

    // 点击屏蔽，取消屏蔽按钮
    private static void blockUser(Activity activity, long loginUserId, JSONArray array, JSONObject jsonObject,
                                  RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {
        long clickedUserId = jsonObject.optLong("user_id");
        if (loginUserId <= 0) {
            //没有登录
            Intent intent = new Intent(activity, SigninActivity.class);
            activity.startActivity(intent);
        } else {
            // Like follow, this is a toggle request with no body; the response field "block" tells
            // whether the user is now blocked.
            String url = BibleConfig.getServerUrl(activity) + "/user/block_user?id=" + clickedUserId;
            WeakReference<Activity> wr_activity = new WeakReference<>(activity);

            Consumer<byte[]> onSuccess = buf -> {
                KProgressHUD.dismissStatic(wr_activity.get());
                JSONObject json = JSONValue.optParseJSONObject(buf);
                // An unparsable reply shows a generic server error toast instead of failing
                // silently.
                if (json == null) {
                    wr_activity.get().runOnUiThread(() ->
                            Toast.makeText(wr_activity.get(), R.string.server_error, Toast.LENGTH_SHORT).show());
                    return;
                }

                if (json.optInt("code") == 200) {
                    int block = json.optInt("block");
                    List<Object> deleteList = new ArrayList<>();
                    // 如果选择屏蔽此用户，则移除列表中此用户的全部内容
                    if (block == 1) {
                        // Matches are collected first and removed together on the UI thread, which
                        // avoids shifting indexes during the scan. This removes every post by that
                        // user, including the topic row.
                        for (int i = 0; i < array.size(); i++) {
                            JSONObject item = (JSONObject) array.get(i);
                            if (item.optLong("user_id") == clickedUserId) {
                                deleteList.add(item);
                            }
                        }
                    }

                    // The message depends only on block == 0. On an unblock the deleteList stays
                    // empty, so nothing is removed.
                    int msgId = (block == 0) ? R.string.unblock_success : R.string.block_success;
                    String msg = wr_activity.get().getResources().getString(msgId);
                    // 在TopicActivity中则关闭当前页面，否则刷新列表
                    wr_activity.get().runOnUiThread(() -> {
                        array.removeAll(deleteList);
                        // TopicActivity closes instead of refreshing, because its topic row may
                        // itself have been removed. This uses the captured activity, not the weak
                        // reference.
                        if (activity instanceof TopicActivity) {
                            activity.finish();
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                        Toast.makeText(wr_activity.get(), msg, Toast.LENGTH_SHORT).show();
                    });
                } else {
                    String errorMessage = "request error:" + json.getAsString("msg");
                    Util.snackOnUiThread(wr_activity.get(), null, errorMessage, true, Snackbar.LENGTH_LONG);
                }
            };

            Consumer<String> onFailure = errorMessage -> {
                KProgressHUD.dismissStatic(wr_activity.get());
                Util.snackOnUiThread(wr_activity.get(), null, errorMessage, true, Snackbar.LENGTH_LONG);
            };

            KProgressHUD.showOnUniThread(activity);
            HttpUtil.requestAsync(activity, url, null, onSuccess, onFailure);
        }
    }

    // 点赞帖子，成功后更新点赞数
    private void clickThumbUp(LinearLayout thumbUpLayout, JSONObject jsonObject) {
        // Reads the same "user" preference as clickMore; 0 or less sends the user to sign-in.
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("user", Context.MODE_PRIVATE);
        long userId = sharedPreferences.getLong("user_id", 0);
        if (userId <= 0) {
            //没有登录
            Intent intent = new Intent(mContext, SigninActivity.class);
            mContext.startActivity(intent);
        } else {
            // The like is always sent for a topic, keyed by the item's id.
            FormBody formBody = new FormBody.Builder()
                    .add("EntityType", "topic")
                    .add("EntityId", "" + jsonObject.optInt("id")).build();
            String url = BibleConfig.getServerUrl(mContext) + "/topic/like";

            WeakReference<LinearLayout> wrLayout = new WeakReference<>(thumbUpLayout);
            Consumer<byte[]> onSuccess = buf -> {
                KProgressHUD.dismissStatic(wrForumActivity.get());
                JSONObject json = JSONValue.optParseJSONObject(buf);
                if (json == null)
                    return;

                if (json.optInt("code") == 200) {
                    // The count comes from the server reply, not from adding one locally.
                    int likeCount = json.optInt("like_count");
                    Runnable runnable = () -> {
                        LinearLayout linearLayout = wrLayout.get();
                        TextView tvThumbUp = linearLayout.findViewById(R.id.tv_thumb_up);
                        // Locale.US keeps plain ASCII digits whatever the device locale.
                        tvThumbUp.setText(String.format(Locale.US, "%d", likeCount));
                        // Kept with the topic too, so a row drawn again shows it.
                        jsonObject.put("like_count", likeCount);
                        // Rebinds every row, which redraws this count from the updated JSONObject.
                        notifyDataSetChanged();
                    };
                    wrForumActivity.get().runOnUiThread(runnable);
                } else {
                    // The server's msg is prefixed with the localized error string.
                    String strMsg = mContext.getResources().getString(R.string.error) + ":" + json.getAsString("msg");
                    Util.snackOnUiThread(wrForumActivity.get(), null, strMsg, true, Snackbar.LENGTH_LONG);
                }
            };

            // 返回报错消息
            Consumer<String> onFailure = errorMessage -> {
                KProgressHUD.dismissStatic(wrForumActivity.get());
                Util.snackOnUiThread(wrForumActivity.get(), null, errorMessage, false, Snackbar.LENGTH_LONG);
            };

            KProgressHUD.showOnUniThread(mContext);
            HttpUtil.requestAsync(mContext, url, formBody, onSuccess, onFailure);
        }
    }

    private void clickComments(LinearLayout commentsLayout, JSONObject jsonObject) {
        // Opens the topic page for this item, passing its id and its title (which may be null).
        Intent intent = new Intent(mContext, TopicActivity.class);
        intent.putExtra("topic_id", jsonObject.optInt("id"));
        intent.putExtra("topic_title", jsonObject.getAsString("title"));
        mContext.startActivity(intent);
    }

    /**
     * Opens the Bible reader at the verse linked to a topic. The link must name a bible code and
     * nonzero book, chapter and verse.
     */
    private static void clickGoVerse(Activity activity, JSONObject jsonObject) {
        int bookId = jsonObject.optInt("book_id");
        int chapterId = jsonObject.optInt("chapter_id");
        int verseId = jsonObject.optInt("verse_id");
        String bibleCode = jsonObject.optString("bible_code");

        // A topic with no verse link gets a toast; runOnUiThread lets this run from a background
        // callback as well as from a click.
        if (bibleCode == null || bibleCode.isEmpty() || bookId == 0 || chapterId == 0 || verseId == 0) {
            activity.runOnUiThread(() ->
                    Toast.makeText(activity, R.string.not_attached_to_bible, Toast.LENGTH_LONG).show());
            return;
        }

        SharedPreferences sharedPreferences = activity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        String primaryBibleCode = sharedPreferences.getString("first_bible_code", null);
        String secondBibleCode = sharedPreferences.getString("second_bible_code", null);

        // Example: a topic quoting a bible code that is neither the first nor the second
        // configured one is refused, because the reader would not show that text.
        if (!bibleCode.equals(primaryBibleCode) && !bibleCode.equals(secondBibleCode)) {
            // topic所属的bibleCode和经文1、经文2都不匹配
            activity.runOnUiThread(() ->
                    Toast.makeText(activity, R.string.not_attached_to_bible, Toast.LENGTH_LONG).show());
            return;
        }

        // The reader receives the bible code and book, chapter and verse ids as extras.
        Intent intent = new Intent(activity, MainNewActivity.class);
        intent.putExtra("bible_code", bibleCode);
        intent.putExtra("book_id", bookId);
        intent.putExtra("chapter_id", chapterId);
        intent.putExtra("verse_id", verseId);
        activity.startActivity(intent);
    }

}
