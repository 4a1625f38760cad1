/*
 * Shows one forum topic and its paged comments, fetched from the server, and lets a signed-in user
 * reply to the topic or to a comment, edit entries and follow audio playback. onCreate and
 * onNewIntent call fetchTopic, which resets the page counters; on success buildTopic fills a
 * TopicDetailAdapter. The adapter's load-more callback runs loadMore, whose reply goes through
 * buildMore to append comments and advance the counters. A successful reply is added locally
 * through buildReplyComment rather than by refetching. Network callbacks reach the activity
 * through weak references and switch to the UI thread before touching views or toasts.
 */
package com.jalbeza.forum;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jalbeza.audio.FileDeleteListener;
import com.jalbeza.bible.NotesActivity;
import com.jalbeza.bible.R;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.user.SigninActivity;
import com.jalbeza.util.HttpUtil;
import com.jalbeza.util.VarConsumer;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import okhttp3.FormBody;

/**
 * As a FileDeleteListener it redraws the list's audio rows after a downloaded file is removed. It
 * also receives "forum.audio" broadcasts while registered, passing each status to ForumFragment
 * helpers that update the same RecyclerView.
 */
public class TopicActivity extends ForumBaseActivity implements FileDeleteListener {
    /**
     * Entity type codes are passed to the reply and save paths. Only ENTITY_TYPE_TOPIC is tested
     * directly. Both comment codes are sent to the server as "comment", and as IsComment "1" in
     * updateComment.
     */
    public static final int ENTITY_TYPE_TOPIC = 0;
    public static final int ENTITY_TYPE_TOPIC_COMMENT = 1;
    public static final int ENTITY_TYPE_COMMENT_COMMENT = 2;
    private SwipeRefreshLayout mRefreshLayout;
    private TopicDetailAdapter topicDetailAdapter;
    private int topicId;
    /**
     * Topic-level page counter. fetchTopic sets it to 1, and buildMore advances it only after a
     * non-empty page arrives, so loadMore asks for currentPage + 1.
     */
    private int currentPage = 0;
    /**
     * Lets the network callbacks reach this activity without holding it strongly. Every callback
     * dereferences it, so each one assumes the activity is still alive when the response arrives.
     */
    private final WeakReference<TopicActivity> wrContext = new WeakReference<>(this);
    /**
     * Per-comment page counters for nested replies, keyed by comment id. fetchTopic clears them
     * and loadMore seeds them. An entry holds the page to request next, not the page already
     * loaded.
     */
    private final Map<Integer, Integer> commentCurrentPage = new HashMap<>();
    /**
     * Shared failure handler for fetchTopic and loadMore. On the UI thread it stops the
     * pull-to-refresh spinner, hides the progress HUD and shows the error text, so either request
     * leaves no spinner behind when it fails.
     */
    private final Consumer<String> failConsumer = (s) -> wrContext.get().runOnUiThread(() -> {
        mRefreshLayout.setRefreshing(false);
        KProgressHUD.dismissStatic(wrContext.get());
        Toast.makeText(wrContext.get(), s, Toast.LENGTH_SHORT).show();
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic);
        Intent intent = getIntent();
        Toolbar mToolBar = findViewById(R.id.toolBar);
        // A missing "topic_id" extra yields 0, and that 0 is still sent to the server. fetchTopic
        // then shows data_empty, because the response carries no positive id.
        topicId = intent.getIntExtra("topic_id", 0);
        String topicTitle = intent.getStringExtra("topic_title");
        // Uses the passed title only when it is non-empty; otherwise the generic topic string is
        // the title.
        if (topicTitle != null && !topicTitle.isEmpty()) {
            mToolBar.setTitle(topicTitle);
        } else {
            mToolBar.setTitle(R.string.topic);
        }
        setSupportActionBar(mToolBar);
        mRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        RecyclerView recyclerView = mRefreshLayout.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Pull-to-refresh reloads the whole topic, which also resets all paging state in
        // fetchTopic.
        mRefreshLayout.setOnRefreshListener(() -> fetchTopic(topicId));
        // Shows the spinner before the first request. stopRecyclerViewAnimation or failConsumer
        // turns it off when the request finishes.
        mRefreshLayout.setRefreshing(true);
        fetchTopic(topicId);
        FloatingActionButton mFloatingActionButton = findViewById(R.id.fab_reply);
        // The floating button replies to the topic itself, with the topic id as the entity and no
        // quoted content.
        mFloatingActionButton.setOnClickListener(v -> clickReply(v, ENTITY_TYPE_TOPIC, topicId, null));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reused instance refetches only when the sender sets "need_refresh". Otherwise the new
        // intent is ignored and the current topic stays on screen.
        if (intent.getBooleanExtra("need_refresh", false)) {
            topicId = intent.getIntExtra("topic_id", 0);
            mRefreshLayout.setRefreshing(true);
            fetchTopic(topicId);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        final IntentFilter theFilter = new IntentFilter();
        theFilter.addAction("forum.audio");
        // Registration here is paired with unregisterReceiver in onStop. The receiver is not
        // exported, so only broadcasts from inside the app reach it.
        ContextCompat.registerReceiver(this, audioReceiver, theFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering must match the registration in onStart; calling it without a prior
        // registration throws IllegalArgumentException.
        unregisterReceiver(audioReceiver);
        // Cancel any pending tooltip on the decor view; the method is hidden, so it is called reflectively
        try {
            // Any failure of the reflective lookup or call is swallowed, so stopping never fails
            // on devices whose decor view lacks this method.
            getWindow().getDecorView().getClass().getMethod("cancelTooltip").invoke(getWindow().getDecorView());
        } catch (Exception ignored) {
        }
    }

    /**
     * Lets other code redraw the whole list after changing shared comment data. Before the first
     * successful fetch there is no adapter and the call does nothing.
     */
    public void notifyDataChanged() {
        if (topicDetailAdapter != null) {
            topicDetailAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A user counts as signed in only when the "user" preferences hold a positive user_id.
     * Otherwise sign-in opens with this class as "dist_class" and no dialog is shown.
     * quoteContent may be null for an unquoted reply.
     */
    public void clickReply(View v, int entityType, int entityID, String quoteContent) {
        SharedPreferences sharedPreferences = getSharedPreferences("user", MODE_PRIVATE);
        long userId = sharedPreferences.getLong("user_id", 0);
        if (userId <= 0) {
            Intent intent = new Intent(this, SigninActivity.class);
            intent.putExtra("dist_class", TopicActivity.class);
            startActivity(intent);
        } else {
            WeakReference<Activity> activityWeakReference = new WeakReference<>(this);
            // Result callback for the note dialog. It expects exactly three values: a comment id,
            // the posted text and the server's JSON reply. Any other shape is ignored. It rebuilds
            // the new comment locally from the saved nickname and avatar and the server's id and
            // time, so the list updates without a reload.
            VarConsumer varConsumer = (params) -> {
                if (params == null || params.length != 3) {
                    return;
                }
                int commentId = (int) params[0];
                String content = (String) params[1];
                JSONObject jsonObject = (JSONObject) params[2];
                String createTime = jsonObject.optString("create_time");
                int lastInsertedId = jsonObject.optInt("last_inserted_id");
                // A negative last_inserted_id means the server refused the post, and its "msg" is
                // shown instead.
                if (lastInsertedId >= 0) {
                    SharedPreferences sp = activityWeakReference.get().getSharedPreferences("user", MODE_PRIVATE);
                    String nickname = sp.getString("nickname", null);
                    String avatar = sp.getString("avatar", null);
                    JSONObject needUpdateComment = new JSONObject();
                    needUpdateComment.put("id", lastInsertedId);
                    // Both comment entity types collapse to "comment", matching what
                    // saveNewComment sends.
                    needUpdateComment.put("entity_type", entityType == ENTITY_TYPE_TOPIC ? "topic" : "comment");
                    needUpdateComment.put("entity_id", entityID);
                    needUpdateComment.put("content", content);
                    needUpdateComment.put("nickname", nickname);
                    needUpdateComment.put("avatar", avatar);
                    needUpdateComment.put("media", jsonObject.optString("media"));
                    needUpdateComment.put("image_list", jsonObject.optString("image_list"));
                    needUpdateComment.put("user_id", userId);
                    needUpdateComment.put("create_time", createTime);
                    needUpdateComment.put("quote_content", quoteContent);
                    activityWeakReference.get().runOnUiThread(() -> {
                        RecyclerView mRecyclerView = ((TopicActivity) activityWeakReference.get()).mRefreshLayout.findViewById(R.id.recyclerView);
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        // The new reply is added only when the list's adapter is a
                        // TopicDetailAdapter. If the topic has not loaded yet, the adapter is null
                        // and the reply is dropped silently.
                        if (adapter instanceof TopicDetailAdapter) {
                            ((TopicDetailAdapter) adapter).buildReplyComment(needUpdateComment);
                        }
                    });
                } else {
                    String msg = jsonObject.getAsString("msg");
                    activityWeakReference.get().runOnUiThread(() -> {
                        Toast.makeText(activityWeakReference.get(), msg, Toast.LENGTH_SHORT).show();
                    });
                }
            };
            // Opens the note editor shared with NotesActivity in reply mode for this topic and
            // entity, handing it the result callback above and this activity's image picker
            // launcher.
            NotesActivity.showEditNoteDialog(this, -1, true, entityType, entityID, topicId, 0, 0, 0, null, null,null, quoteContent, null, null, varConsumer, imagePickerLauncher);
        }
    }

    /**
     * Builds a plain text-only reply dialog: the title field and public checkbox are hidden, and a
     * trimmed, non-empty text is posted through saveNewComment with no title.
     */
    private void replyComment(Activity context, int entityType, int entityID, String quoteContent) {
        View editNoteView = LayoutInflater.from(context).inflate(R.layout.write_comment_layout, null);
        AlertDialog mEditDialog = new AlertDialog.Builder(context).create();
        EditText mNoteContentText = editNoteView.findViewById(R.id.note_content);
        editNoteView.findViewById(R.id.topic_title_layout).setVisibility(View.GONE);
        editNoteView.findViewById(R.id.cb_public).setVisibility(View.GONE);
        Button mEditCancel = editNoteView.findViewById(R.id.note_cancel);
        Button mEditSave = editNoteView.findViewById(R.id.note_save);
        mEditSave.setOnClickListener(v -> {
            String content = mNoteContentText.getText().toString().trim();
            // Whitespace-only input counts as empty, so it gives the data_empty toast and keeps
            // the dialog open.
            if (!content.isEmpty()) {
                String title = null;
                saveNewComment(TopicActivity.this, topicId, title, content, entityType, entityID, quoteContent);
                mEditDialog.dismiss();
            } else {
                Toast.makeText(context, R.string.data_empty, Toast.LENGTH_SHORT).show();
            }
        });
        mEditCancel.setOnClickListener(v -> mEditDialog.dismiss());
        mEditDialog.setView(editNoteView);
        mEditDialog.show();
    }

    /**
     * Edits an existing topic or comment on the server. On success it updates json in place and
     * refreshes only that row. For a topic it also drops the cached notes for its chapter and
     * broadcasts the change. json must be an element of commentArray for the row refresh to hit
     * the right item.
     */
    public static void updateComment(Activity context, String content, int entityType, int entityID, RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, int isPublic, JSONArray commentArray, JSONObject json) {
        String saveNoteUrl = BibleConfig.getServerUrl(context) + "/topic/update";
        // The server tells a topic from a comment only through IsComment: "0" for a topic and "1"
        // for either comment type.
        String isComment = entityType == ENTITY_TYPE_TOPIC ? "0" : "1";
        FormBody requestBody = new FormBody.Builder()
                .add("IsComment", isComment)
                .add("Content", content)
                .add("NodeId", "jalbeza")
                .add("IsPublic", String.valueOf(isPublic))
                .add("EntityId", String.valueOf(entityID))
                .build();
        // The row position is looked up when the request starts, not when the reply arrives. If
        // json is not in the array, indexOf gives -1.
        int updatePosition = commentArray.indexOf(json);
        WeakReference<Activity> activityWeakReference = new WeakReference<>(context);
        Consumer<byte[]> consumer = (result) -> {
            KProgressHUD.dismissStatic(activityWeakReference.get());
            JSONObject jsonObject = JSONValue.optParseJSONObject(result);
            if(jsonObject != null) {
                int code = jsonObject.optInt("code");
                if (code == 200) {
                    // The same JSONObject held by the adapter is changed, so the notifyItemChanged
                    // call below redraws the row with the new text and visibility.
                    json.put("content", content);
                    json.put("is_public", isPublic);
                    activityWeakReference.get().runOnUiThread(() -> adapter.notifyItemChanged(updatePosition));
                    //修改了笔记，则删除已经加载的经文列表的备注
                    if (entityType == ENTITY_TYPE_TOPIC) {
                        String versionCode = json.get("bible_code").toString();
                        // The cache key joins bible_code, book_id and chapter_id with commas. For
                        // example, code "abc", book 1 and chapter 3 give "abc,1,3", and its
                        // timestamp key is "abc,1,3,time". Both are removed so the chapter's notes
                        // are loaded again.
                        String key = String.join(",", versionCode, String.valueOf(json.get("book_id")), String.valueOf(json.get("chapter_id")));
                        String lastTimeKey = String.join(",", key, "time");
                        SharedPreferences sp = activityWeakReference.get().getSharedPreferences("note", MODE_PRIVATE);
                        sp.edit().remove(key).remove(lastTimeKey).apply();
                        // The broadcast is limited to this app's package and carries the updated
                        // JSON, so listeners of "note" can patch their own copies.
                        Intent preIntent = new Intent().setPackage(activityWeakReference.get().getPackageName());
                        preIntent.setAction("note");
                        preIntent.putExtra("update_item", json);
                        activityWeakReference.get().sendBroadcast(preIntent);
                    }
                } else if (code == 401) {
                    Intent intent = new Intent(activityWeakReference.get(), SigninActivity.class);
                    intent.putExtra("dist_class", TopicActivity.class);
                    activityWeakReference.get().startActivity(intent);
                } else {
                    String msg = jsonObject.getAsString("msg");
                    activityWeakReference.get().runOnUiThread(() -> Toast.makeText(activityWeakReference.get(), msg, Toast.LENGTH_SHORT).show());
                }
            } else {
                // A reply body that is not a JSON object gets the generic server_error toast.
                activityWeakReference.get().runOnUiThread(() -> Toast.makeText(activityWeakReference.get(), R.string.server_error, Toast.LENGTH_SHORT).show());
            }
        };
        Consumer<String> failConsumer = (s) -> {
            KProgressHUD.dismissStatic(activityWeakReference.get());
            activityWeakReference.get().runOnUiThread(() -> Toast.makeText(activityWeakReference.get(), s, Toast.LENGTH_SHORT).show());
        };
        KProgressHUD.showOnUniThread(context);
        HttpUtil.requestAsync(context, saveNoteUrl, requestBody, consumer, failConsumer);
    }

    /**
     * Posts a new comment or reply and, on success, adds a locally built copy of it to the open
     * list. It is static so other activities can call it; the list is updated only when context is
     * a TopicActivity.
     */
    public static void saveNewComment(Activity context, int topicId, String title, String content, int entityType, int entityId, String quoteContent) {
        String saveNoteUrl = BibleConfig.getServerUrl(context) + "/topic/new";
        // Here the package name is sent as NodeId, unlike the fixed value in updateComment.
        String nodeId = context.getPackageName();
        String entityTypeStr = entityType == ENTITY_TYPE_TOPIC ? "topic" : "comment";
        FormBody.Builder rbBuilder = new FormBody.Builder()
                .add("IsComment", "1")
                .add("Content", content)
                .add("NodeId", nodeId)
                .add("EntityType", entityTypeStr)
                .add("EntityId", entityId + "")
                .add("TopicId", topicId + "");
        // Title and QuoteContent are sent only when non-empty, so an empty quote id is the same as
        // no quote.
        if (title != null && !title.isEmpty()) {rbBuilder.add("Title", title);}
        if(quoteContent != null && !quoteContent.isEmpty()) {
            rbBuilder.add("QuoteContent", quoteContent);
        }
        FormBody requestBody = rbBuilder.build();
        WeakReference<Activity> activityWeakReference = new WeakReference<>(context);
        Consumer<byte[]> consumer = (result) -> {
            KProgressHUD.dismissStatic(activityWeakReference.get());
            JSONObject jsonObject = JSONValue.optParseJSONObject(result);
            // If the body is not a JSON object, only the HUD is dismissed and no message appears.
            if(jsonObject != null) {
                int code = jsonObject.optInt("code");
                if (code == 200) {
                    int lastInsertedId = jsonObject.optInt("last_inserted_id");
                    if (lastInsertedId >= 0) {
                        SharedPreferences sp = activityWeakReference.get().getSharedPreferences("user", MODE_PRIVATE);
                        String nickname = sp.getString("nickname", null);
                        String avatar = sp.getString("avatar", null);
                        long userId = sp.getLong("user_id", 0);
                        String createTime = jsonObject.getAsString("create_time");
                        JSONObject needUpdateComment = new JSONObject();
                        needUpdateComment.put("id", lastInsertedId);
                        needUpdateComment.put("entity_type", entityTypeStr);
                        needUpdateComment.put("entity_id", entityId);
                        needUpdateComment.put("title", title);
                        needUpdateComment.put("content", content);
                        needUpdateComment.put("nickname", nickname);
                        needUpdateComment.put("avatar", avatar);
                        // The server's new comment_count travels with the reply so the adapter can
                        // show the updated total. A fresh comment starts with zero likes and is
                        // not yet liked by its author.
                        needUpdateComment.put("topic_comment_count", jsonObject.optInt("comment_count"));
                        needUpdateComment.put("like", 0);
                        needUpdateComment.put("like_count", 0);
                        needUpdateComment.put("user_id", userId);
                        needUpdateComment.put("create_time", createTime);
                        needUpdateComment.put("quote_content", quoteContent);
                        activityWeakReference.get().runOnUiThread(() -> {
                            if(activityWeakReference.get() instanceof TopicActivity) {
                                RecyclerView mRecyclerView = ((TopicActivity) activityWeakReference.get()).mRefreshLayout.findViewById(R.id.recyclerView);
                                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                                if (adapter instanceof TopicDetailAdapter) {
                                    ((TopicDetailAdapter) adapter).buildReplyComment(needUpdateComment);
                                }
                            }
                        });
                    } else {
                        String msg = jsonObject.getAsString("msg");
                        activityWeakReference.get().runOnUiThread(() -> Toast.makeText(activityWeakReference.get(), msg, Toast.LENGTH_SHORT).show());
                    }
                } else if (code == 401) {
                    Intent intent = new Intent(activityWeakReference.get(), SigninActivity.class);
                    intent.putExtra("dist_class", TopicActivity.class);
                    activityWeakReference.get().startActivity(intent);
                } else {
                    // Any status other than 200 or 401 shows the data_empty toast, not the
                    // server's message.
                    activityWeakReference.get().runOnUiThread(() -> Toast.makeText(activityWeakReference.get(), R.string.data_empty, Toast.LENGTH_SHORT).show());
                }
            }
        };
        Consumer<String> failConsumer = (s) -> {
            KProgressHUD.dismissStatic(activityWeakReference.get());
            activityWeakReference.get().runOnUiThread(() -> Toast.makeText(activityWeakReference.get(), s, Toast.LENGTH_SHORT).show());
        };
        KProgressHUD.showOnUniThread(context);
        // The extra true argument takes a different HttpUtil.requestAsync overload from the one
        // updateComment calls.
        HttpUtil.requestAsync(context, saveNoteUrl, requestBody, true, consumer, failConsumer);
    }

    /**
     * Requests the next page of replies for a comment or of comments for the topic. For a first
     * comment load, id 5 has no entry, so it is seeded with 2 and p=2 is requested. On success the
     * entry is written as 2 and buildMore raises it to 3, so the next click asks for p=3. In the
     * topic branch, after fetchTopic sets 1, p=2 is requested.
     */
    public void loadMore(String entityType, int id) {
        int nextCurrentPage;
        if ("comment".equalsIgnoreCase(entityType)) {
            // This local currentPage shadows the topic-level field, so the comment branch never
            // touches the topic counter.
            Integer currentPage = commentCurrentPage.get(id);
            if(currentPage == null || currentPage <= 1) {
                currentPage = 2;
                commentCurrentPage.put(id, 2);
            }
            nextCurrentPage = currentPage;
        } else {
            if (currentPage <= 1) {
                currentPage = 1;
            }
            nextCurrentPage = currentPage + 1;
        }
        String url  = BibleConfig.getServerUrl(this) + "/topic/more?entityType=" + entityType + "&id=" + id + "&p=" + nextCurrentPage;
        HttpUtil.requestAsync(this, url, null , (result) -> {
            stopRecyclerViewAnimation();
            JSONObject jsonObject = JSONValue.optParseJSONObject(result);
            if(jsonObject != null) {
                int code = jsonObject.optInt("code");
                if (code == 200) {
                    // Views and page counters are changed only on the UI thread, so buildMore is
                    // posted there rather than run in the network callback.
                    wrContext.get().runOnUiThread(() -> {
                        // the topic page counter is advanced in buildMore once data arrives
                        if ("comment".equalsIgnoreCase(entityType)) {
                            commentCurrentPage.put(id, nextCurrentPage);
                        }
                        buildMore(entityType, id, jsonObject);
                    });
                } else {
                    String msg = jsonObject.getAsString("msg");
                    wrContext.get().runOnUiThread(() -> Toast.makeText(wrContext.get(), msg, Toast.LENGTH_SHORT).show());
                }
            }
        }, failConsumer);
    }

    /**
     * Ends both progress indicators on the UI thread. Both the fetch and load-more callbacks call
     * it first, before reading the response.
     */
    private void stopRecyclerViewAnimation() {
        wrContext.get().runOnUiThread(() -> {
            KProgressHUD.dismissStatic(wrContext.get());
            mRefreshLayout.setRefreshing(false);
        });
    }

    private void fetchTopic(int id) {
        // Paging restarts on each full fetch, so pages loaded earlier are requested again from the
        // start.
        currentPage = 1;
        commentCurrentPage.clear();
        String url  = BibleConfig.getServerUrl(this) + "/topic/topic?json=1&id=" + id;
        HttpUtil.requestAsync(this, url, null , (result) -> {
            stopRecyclerViewAnimation();
            JSONObject jsonObject = JSONValue.optParseJSONObject(result);
            if(jsonObject != null) {
                int code = jsonObject.optInt("code");
                // Any code at or below 200 is handled as success, and the topic is then accepted
                // only if it carries a positive id.
                if (code <= 200) {
                    int topicId = jsonObject.optInt("id");
                    if (topicId > 0) {
                        wrContext.get().runOnUiThread(() -> buildTopic(jsonObject));
                    } else {
                        wrContext.get().runOnUiThread(() -> Toast.makeText(wrContext.get(), R.string.data_empty, Toast.LENGTH_SHORT).show());
                    }
                } else {
                    String msg = jsonObject.optString("msg");
                    if(msg != null) {
                        wrContext.get().runOnUiThread(() -> Toast.makeText(wrContext.get(), msg, Toast.LENGTH_SHORT).show());
                    }
                }
            }
        }, failConsumer);
    }

    /**
     * Appends one page and advances the matching page counter only when comment_list is non-empty.
     * An empty page shows no_more_data and leaves the counter unchanged, so the next click asks
     * for the same page again.
     */
    private void buildMore(String entityType, int id, JSONObject topicJson) {
        JSONArray data = (JSONArray) topicJson.get("comment_list");
        if(data != null && !data.isEmpty()) {
            topicDetailAdapter.addComments(entityType, id, topicJson);
            if ("comment".equalsIgnoreCase(entityType)) {
                Integer currentPage = commentCurrentPage.get(id);
                // The entry is normally present here, because loadMore wrote it before posting
                // this call.
                if (currentPage != null) {
                    commentCurrentPage.put(id, currentPage + 1);
                }
            } else {
                currentPage++;
            }
        } else {
            Toast.makeText(wrContext.get(), getString(R.string.no_more_data), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The adapter is created once and then reused. A refresh clears it instead of replacing it, so
     * the RecyclerView keeps the same adapter object that the reply paths find through getAdapter.
     */
    private void buildTopic(JSONObject topicJson) {
        if (topicDetailAdapter == null) {
            // The adapter's load-more click passes a type string and an id. Only that exact pair,
            // a String and an Integer, starts loadMore, after the HUD is shown.
            VarConsumer clickLoadMore = (p) -> {
                if(p != null && p.length == 2) {
                    Object o1 = p[0];
                    Object o2 = p[1];
                    if(o1 instanceof String && o2 instanceof Integer) {
                        String entityType = o1.toString();
                        int id = (int) o2;
                        KProgressHUD.showOnUniThread(TopicActivity.this);
                        loadMore(entityType, id);
                    }
                }
            };
            topicDetailAdapter = new TopicDetailAdapter(clickLoadMore);
            RecyclerView recyclerView = mRefreshLayout.findViewById(R.id.recyclerView);
            recyclerView.setAdapter(topicDetailAdapter);
        } else {
            topicDetailAdapter.clearAll();
        }
        topicDetailAdapter.setTopicJson(this, topicJson);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_topic, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        // The forum item opens the topic list; every other item goes to the default handling.
        if(menuItemId == R.id.menu_forum) {
            Intent intent = new Intent(this, ForumActivity.class);
            startActivity(intent);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Activity mActivity = TopicActivity.this;
            // Only the "forum.audio" action is handled. Each status is passed to a ForumFragment
            // helper together with the list, and unknown statuses do nothing.
            if ("forum.audio".equalsIgnoreCase(action)) {
                String status = intent.getStringExtra("status");
                if (status != null) {
                    RecyclerView recyclerView = mRefreshLayout.findViewById(R.id.recyclerView);
                    switch (status) {
                        case "onAudioPause":
                            ForumFragment.doAudioPause(mActivity, recyclerView);
                            break;
                        case "onAudioStartPlay":
                            // Missing numeric extras default to 0, so a start or progress event
                            // without them is shown as zero.
                            int duration = intent.getIntExtra("duration", 0);
                            ForumFragment.doAudioStartPlay(mActivity, recyclerView, duration);
                            break;
                        case "onAudioProgress":
                            int pos = intent.getIntExtra("percent", 0);
                            String durationStr = intent.getStringExtra("duration_string");
                            ForumFragment.doAudioProgress(mActivity, recyclerView, pos, durationStr);
                            break;
                        case "onBufferProgress":
                            int bufferPos = intent.getIntExtra("percent", 0);
                            ForumFragment.doAudioBufferProgress(mActivity, recyclerView, bufferPos);
                            break;
                        case "onAudioCompletion":
                            ForumFragment.doAudioCompletion(mActivity, recyclerView);
                            break;
                        case "onAudioError":
                            String error = intent.getStringExtra("errorMessage");
                            ForumFragment.doAudioError(mActivity, recyclerView, error);
                            break;
                        case "onAudioStop":
                            ForumFragment.doAudioStop(mActivity, recyclerView);
                            break;
                        case "onAudioStart":
                            ForumFragment.doAudioStart(mActivity, recyclerView);
                            break;
                        case "onDownloadStatus":
                            // The download payload is passed through untyped; its meaning belongs
                            // to ForumFragment.doDownloadStatus.
                            Serializable param = intent.getSerializableExtra("param");
                            ForumFragment.doDownloadStatus(mActivity, recyclerView, param);
                            break;
                    }
                }
            }
        }
    };

    @Override
    public void onFileDeleted() {
        // The list is looked up through the refresh layout, so this must not be called before
        // onCreate has set mRefreshLayout.
        RecyclerView recyclerView = mRefreshLayout.findViewById(R.id.recyclerView);
        ForumFragment.doFileDeleted(this, recyclerView);
    }
}
