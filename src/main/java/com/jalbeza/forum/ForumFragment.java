/*
 * Shows one tab of a forum topic list in a pull-to-refresh RecyclerView and keeps each row's audio
 * and download controls in step with broadcast player events. Lists load page by page: getUrl
 * builds a query URL that ends in "p=", requestRemote clears the list and fetches page 1, loadMore
 * fetches the next page, and requestUrl parses the JSON reply and hands the topics to the
 * ForumAdapter. A per-tab page counter moves only after a page with topics arrives. While resumed,
 * the fragment applies edits and deletions that other screens left in SharedPreferences, and the
 * receiver routes "forum.audio" statuses to static helpers. Each helper walks only the rows that
 * are currently visible.
 */
package com.jalbeza.forum;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.jalbeza.audio.AudioButton;
import com.jalbeza.audio.AudioPlayer;
import com.jalbeza.audio.AudioView;
import com.jalbeza.audio.DownloadButton;
import com.jalbeza.audio.FileDeleteListener;
import com.jalbeza.bible.R;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.util.HttpUtil;
import com.jalbeza.util.TaskRunner;
import com.jalbeza.util.Util;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * One instance serves one tab, fixed at construction. The FileDeleteListener callback lets
 * download buttons be re-checked against the files on disk.
 */
public class ForumFragment extends Fragment implements FileDeleteListener {

    /**
     * Tabs 0 to 3 pick the latest list, this app's list, followed topics and the user's own posts.
     * Any other value yields no list URL unless a search keyword is set.
     */
    private final int currentForumTab;
    private Activity mActivity;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * The bible code and the book, chapter and verse ids come from the host activity's intent. Tab
     * 0 is scoped to a verse only when the code is non-empty and all three ids are positive.
     */
    private String bibleCode;
    private int bookId;
    private int chapterId;
    private int verseId;
    private String searchKeyword;
    /**
     * Each counter holds the last page loaded into the list for its kind of list, and stays 0
     * before the first load. The requestRemote callback sets it to 1, and the loadMore callback
     * adds 1 after each further page that has topics.
     */
    private int currentLatestPage;
    private int currentThisAppPage;
    private int currentFollowPage;
    private int currentMyPostPage;
    private int currentSearchPage;

    /**
     * Makes onResume run the initial refresh only once for this instance. Later resumes keep the
     * loaded rows and only apply pending changes.
     */
    private boolean isFirstLoad = true;
    /**
     * A single worker thread owned by this fragment; onDestroy stops it with shutdownNow.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Builds a tab 0 fragment with no activity and no verse context. onAttach fills in the
     * activity, and the unset ids make getUrl choose the unscoped latest list.
     */
    public ForumFragment() {
        currentForumTab = 0;
    }

    /**
     * Missing int extras default to 0 and a missing code to null, and getUrl reads either as no
     * verse context.
     */
    public ForumFragment(Activity activity, int forumTab) {
        this.currentForumTab = forumTab;
        this.mActivity = activity;
        bibleCode = activity.getIntent().getStringExtra("bibleCode");
        bookId = activity.getIntent().getIntExtra("bookId", 0);
        chapterId = activity.getIntent().getIntExtra("chapterId", 0);
        verseId = activity.getIntent().getIntExtra("verseId", 0);
    }

    /**
     * A non-empty keyword makes getUrl use the search endpoint whatever forumTab is, and loadMore
     * then advances the page counter of that tab.
     */
    public ForumFragment(Activity activity, int forumTab, String searchKeyword) {
        this(activity, forumTab);
        this.searchKeyword = searchKeyword;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A fragment that the system makes again, e.g. after a rotation, has no activity until
        // it is attached.
        if (mActivity == null) {
            mActivity = Util.getActivityFromContext(context);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout holds the SwipeRefreshLayout with the RecyclerView inside it. Every
        // other method reaches the list through mRefreshLayout, so they all need onViewCreated to
        // have run first.
        return inflater.inflate(R.layout.swipe_refresh_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        RecyclerView recyclerView = mRefreshLayout.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));

        // The activity is held weakly, so the load-more handler that the adapter keeps does not
        // hold a strong reference to it.
        WeakReference<Activity> activityRef = new WeakReference<>(mActivity);

        // Shows the progress HUD and then fetches the next page. The HUD is dismissed in
        // requestUrl's success or error callback, or at once in loadMore when no URL can be built.
        Consumer<Object> onLoadMoreHandler = obj -> {
            KProgressHUD.showOnUniThread(activityRef.get());
            loadMore();
        };

        // The adapter starts with no topic data; rows are added later through setTopicJson and
        // addOneTopicToTop.
        ForumAdapter adapter = new ForumAdapter(mActivity, null, onLoadMoreHandler);

        recyclerView.setAdapter(adapter);

        // A pull gesture calls requestRemote directly rather than refresh(), because the layout
        // already shows its own spinner.
        mRefreshLayout.setOnRefreshListener(this::requestRemote);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the fragment's worker thread when the fragment is destroyed.
        executor.shutdownNow();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume loads page 1. isFirstLoad is cleared after refresh() returns, so the
        // refresh starts only once.
        if (isFirstLoad) {
            refresh();
            isFirstLoad = false;
        }


        // getActivity() is null while the fragment is detached; all the resume work below is then
        // skipped.
        Activity activity = getActivity();
        if (activity != null) {
            RecyclerView recyclerView = mRefreshLayout.findViewById(R.id.recyclerView);
            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
            if (adapter instanceof ForumAdapter) {
                ForumAdapter forumAdapter = (ForumAdapter) adapter;

                // 删除
                SharedPreferences delPrefs = activity.getSharedPreferences("topic_delete", Context.MODE_PRIVATE);
                // Another screen stores the id of a deleted topic under "pending_delete_id", and 0
                // or a missing key means nothing is pending. The key is removed after the row is
                // dropped, so id 42 is removed once and the next resume reads 0.
                int pendingDeleteId = delPrefs.getInt("pending_delete_id", 0);
                if (pendingDeleteId > 0) {
                    forumAdapter.removeTopicById(pendingDeleteId);
                    delPrefs.edit().remove("pending_delete_id").apply();
                }

                // 编辑
                SharedPreferences editPrefs = activity.getSharedPreferences("topic_edit", Context.MODE_PRIVATE);
                int pendingEditId = editPrefs.getInt("pending_edit_id", 0);
                if (pendingEditId > 0) {
                    String pendingEditContent = editPrefs.getString("pending_edit_content", null);

                    // contains() lets a missing image or media key reach updateTopicById as null.
                    // A stored value, even an empty string, is passed as stored.
                    String pendingEditImage = (editPrefs.contains("pending_edit_image")) ? editPrefs.getString("pending_edit_image", "") : null;
                    String pendingEditMedia = (editPrefs.contains("pending_edit_media")) ? editPrefs.getString("pending_edit_media", "") : null;

                    forumAdapter.updateTopicById(pendingEditId, pendingEditContent, pendingEditImage, pendingEditMedia);
                    // clear() drops the id together with the content, image and media keys, so the
                    // same edit is not applied again on the next resume.
                    editPrefs.edit().clear().apply();
                }
            }

            // The receiver is registered on every resume and unregistered in onPause, so it gets
            // audio broadcasts only while the fragment is in the foreground.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("forum.audio");
            // From API 33 (TIRAMISU) a runtime-registered receiver must state whether it is
            // exported. RECEIVER_NOT_EXPORTED keeps it to broadcasts from this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.registerReceiver(audioReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                activity.registerReceiver(audioReceiver, intentFilter);
            }

            // post() defers the work until the RecyclerView has handled its pending layout. Each
            // visible topic's content view is redrawn, and notifyDataSetChanged then rebinds every
            // row.
            recyclerView.post(()->{
                for (int i = 0; i < recyclerView.getChildCount(); i++) {
                    View itemView = recyclerView.getChildAt(i);
                    RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(itemView);
                    if (holder instanceof ForumAdapter.TopicViewHolder) {
                        if(((ForumAdapter.TopicViewHolder)holder).tv_content != null){
                            ((ForumAdapter.TopicViewHolder)holder).tv_content.invalidate();
                        }
                    }
                }
                recyclerView.getAdapter().notifyDataSetChanged();
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Activity activity = getActivity();
        if (activity != null) {
            // Pairs with the registration in onResume. The receiver is registered only when
            // getActivity() was non-null there.
            activity.unregisterReceiver(audioReceiver);
        }
    }

    /**
     * Fetches one page through HttpUtil.requestAsync. Both outcomes dismiss the HUD and stop the
     * refresh spinner. onPageLoaded runs only for code 200 with a non-empty topic_list, so an
     * empty, failed or unparsable page leaves the caller's page counter unchanged, and the next
     * loadMore asks for the same page again.
     */
    private void requestUrl(String url, Consumer<Object> onPageLoaded) {

        // The fragment and activity are held weakly, so the pending request does not keep them
        // strongly reachable.
        WeakReference<ForumFragment> fragRef = new WeakReference<>(this);
        WeakReference<Activity> activityRef = new WeakReference<>(mActivity);

        Consumer<byte[]> onSuccess = bytes -> {
            KProgressHUD.dismissStatic(activityRef.get());
            // View changes are posted with runOnUiThread because views may only be changed on the
            // main thread.
            activityRef.get().runOnUiThread(() -> fragRef.get().mRefreshLayout.setRefreshing(false));

            // A null result, meaning the bytes did not parse as a JSON object, produces the
            // server_error toast and nothing else.
            JSONObject reply = JSONValue.optParseJSONObject(bytes);

            // Should handle the parse error.
            if (reply == null) {
                activityRef.get().runOnUiThread(() -> Toast.makeText(activityRef.get(), R.string.server_error, Toast.LENGTH_SHORT).show());
                return;
            }

            // optInt gives 0 when "code" is missing, so such a reply takes the else branch and
            // shows its "msg" field.
            int code = reply.optInt("code");
            if (code == 200) {
                JSONArray topic_list = (JSONArray) reply.get("topic_list");

                // A missing or empty topic_list shows no_more_data and skips onPageLoaded, so the
                // page counter stays where it was.
                if (topic_list == null || topic_list.isEmpty()) {
                    activityRef.get().runOnUiThread(() -> Toast.makeText(activityRef.get(), R.string.no_more_data, Toast.LENGTH_SHORT).show());
                } else {
                    // The rows are appended on the UI thread, while onPageLoaded runs right away
                    // on the callback's own thread, so the counter can move before the rows
                    // appear.
                    activityRef.get().runOnUiThread(() -> setTopicJson(activityRef.get(), reply));
                    if (onPageLoaded != null) {
                        onPageLoaded.accept(null);
                    }
                }
            } else {
                String msg = reply.getAsString("msg");
                activityRef.get().runOnUiThread(() -> Toast.makeText(activityRef.get(), msg, Toast.LENGTH_SHORT).show());
            }
        };

        // The error text from HttpUtil is shown as it is, and the spinner is stopped in the same
        // UI-thread runnable.
        Consumer<String> onError = msg -> {
            KProgressHUD.dismissStatic(activityRef.get());
            Runnable runnable = () -> {
                fragRef.get().mRefreshLayout.setRefreshing(false);
                Toast.makeText(activityRef.get(), msg, Toast.LENGTH_SHORT).show();
            };
            activityRef.get().runOnUiThread(runnable);
        };

        HttpUtil.requestAsync(mActivity, url, null, onSuccess, onError);
    }

    /**
     * Puts one topic at the top of the list and rebinds every row. The page counters are not
     * changed.
     */
    public void addNewNote(JSONObject newNote) {
        RecyclerView recyclerView = mRefreshLayout.findViewById(R.id.recyclerView);
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (adapter instanceof ForumAdapter) {
            ForumAdapter forumAdapter = (ForumAdapter) adapter;
            forumAdapter.addOneTopicToTop(newNote);
            forumAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Appends the topics of one reply to the adapter and rebinds the list. requestUrl calls it on
     * the UI thread.
     */
    public void setTopicJson(Activity activity, JSONObject reply) {
        RecyclerView recyclerView = mRefreshLayout.findViewById(R.id.recyclerView);
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (adapter instanceof ForumAdapter) {
            ForumAdapter forumAdapter = (ForumAdapter) adapter;
            forumAdapter.addTopicList(reply);
            forumAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Requests page counter + 1 for the current tab, or for the search counter when the tab is
     * above 3 and a keyword is set. Example: tab 1 with currentThisAppPage = 2 asks for p=3, and
     * the counter becomes 3 only if that page has topics.
     */
    void loadMore() {

        String listUrl = getUrl(currentForumTab);
        int page = 0;
        if (currentForumTab == 0) {
            page = currentLatestPage + 1;
        } else if (currentForumTab == 1) {
            page = currentThisAppPage + 1;
        } else if (currentForumTab == 2) {
            page = currentFollowPage + 1;
        } else if (currentForumTab == 3) {
            page = currentMyPostPage + 1;
        } else {
            if (!(searchKeyword == null || searchKeyword.isEmpty())) {
                page = currentSearchPage + 1;
            }
        }

        // Each URL from getUrl ends with "p=", so the page number is appended straight after it.
        if (listUrl != null) {
            requestUrl(listUrl + page, o -> {
                if (currentForumTab == 0) {
                    currentLatestPage++;
                } else if (currentForumTab == 1) {
                    currentThisAppPage++;
                } else if (currentForumTab == 2) {
                    currentFollowPage++;
                } else if (currentForumTab == 3) {
                    currentMyPostPage++;
                } else {
                    if (!(searchKeyword == null || searchKeyword.isEmpty())) {
                        currentSearchPage++;
                    }
                }
            });
        } else {
            // With no URL no request is made, so the HUD shown by the load-more handler is
            // dismissed here.
            KProgressHUD.dismissStatic(mActivity);
        }
    }

    /**
     * A non-empty search keyword takes precedence over the tab. The result is null for tab 0 with
     * a verse context and no logged-in user, for tabs 2 and 3 with no logged-in user, and for tabs
     * above 3 with no keyword. Example: tab 3 for user 7 gives serverUrl +
     * "/topic/list?json=1&uid=7&p=".
     */
    private String getUrl(int currentForumTab) {
        String serverUrl = BibleConfig.getServerUrl(mActivity);
        String packageName = mActivity.getPackageName();

        String url = null;
        if (!(searchKeyword == null || searchKeyword.isEmpty())) {
            // Uri.encode percent-escapes the keyword, so "a b" is sent as "a%20b".
            url = serverUrl + "/topic/search?json=1&q="+Uri.encode(searchKeyword)+"&p=";
        } else if (currentForumTab == 0) {
            // If any part of the verse context is missing, tab 0 falls back to the general list
            // with an empty uid.
            if (bibleCode == null || bibleCode.isEmpty() || bookId <= 0 || chapterId <= 0 || verseId <= 0) {
                url = serverUrl + "/topic/list?json=1&uid=&p=";
            } else {
                // A user id of 0 is read as not logged in, and the url stays null.
                long userId = ForumActivity.getLoginUserId(mActivity);
                if (userId != 0) {
                    url = serverUrl + "/topic/list?json=1&app=" + packageName +
                            "&bibleCode=" + bibleCode +
                            "&bookId=" + bookId +
                            "&chapterId=" + chapterId +
                            "&verseId=" + verseId +
                            "&note=1" + "&uid=" + userId + "&p=";
                }
            }
        } else if (currentForumTab == 1) {
            url = serverUrl + "/topic/list?json=1&app=" + packageName + "&uid=&p=";
        } else if (currentForumTab == 2) {
            long userId = ForumActivity.getLoginUserId(mActivity);
            if (userId == 0) {
                url = null;
            } else {
                url = serverUrl + "/topic/list?json=1&uid=&follow=1&p=";
            }
        } else if (currentForumTab == 3) {
            long userId = ForumActivity.getLoginUserId(mActivity);
            if (userId == 0) {
                url = null;
            } else {
                url = serverUrl + "/topic/list?json=1&uid=" + userId + "&p=";
            }
        }

        return url;
    }

    /**
     * Shows the spinner from code, then follows the same path as a pull gesture.
     */
    public void refresh() {

        mRefreshLayout.setRefreshing(true);

        requestRemote();
    }

    /**
     * Empties the adapter before the request, so a failed request leaves an empty list. If page 1
     * has topics, the callback resets the current tab's counter to 1.
     */
    private void requestRemote() {
        RecyclerView recyclerView = mRefreshLayout.findViewById(R.id.recyclerView);
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (adapter instanceof ForumAdapter) {
            ForumAdapter forumAdapter = (ForumAdapter) adapter;
            forumAdapter.clearAll();
        }

        String listUrl = getUrl(currentForumTab);

        if (listUrl != null) {
            int p = 1;
            Consumer<Object> onCallBack = o -> {
                if (currentForumTab == 0) {
                    currentLatestPage = 1;
                } else if (currentForumTab == 1) {
                    currentThisAppPage = 1;
                } else if (currentForumTab == 2) {
                    currentFollowPage = 1;
                } else if (currentForumTab == 3) {
                    currentMyPostPage = 1;
                } else {
                    if (!(searchKeyword == null || searchKeyword.isEmpty())) {
                        currentSearchPage = 1;
                    }
                }
            };
            requestUrl(listUrl + p, onCallBack);
        } else {
            // No request is made, so the spinner is stopped here instead of in requestUrl's
            // callbacks.
            mRefreshLayout.setRefreshing(false);
        }
    }


    /***
     * 语音播放
     */
    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        // Dispatches on the "status" extra of a "forum.audio" broadcast. A null status, a detached
        // fragment or an unknown status does nothing. Each handler updates only the rows that are
        // visible now.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Activity activity = getActivity();
            if ("forum.audio".equalsIgnoreCase(action)) {
                String status = intent.getStringExtra("status");
                if (status != null && activity != null) {
                    RecyclerView recyclerView = mRefreshLayout.findViewById(R.id.recyclerView);

                    switch (status) {
                        case "onAudioProgress":
                            // The "percent" extra is passed on as the seek bar position.
                            int currentPosition = intent.getIntExtra("percent", 0);
                            String durationStr = intent.getStringExtra("duration_string");
                            doAudioProgress(activity, recyclerView, currentPosition, durationStr);
                            break;

                        case "onAudioCompletion":
                            doAudioCompletion(activity, recyclerView);
                            break;

                        case "onAudioError":
                            String error = intent.getStringExtra("errorMessage");
                            doAudioError(activity, recyclerView, error);
                            break;

                        case "onAudioPause":
                            doAudioPause(activity, recyclerView);
                            break;

                        case "onAudioStart":
                            doAudioStart(activity, recyclerView);
                            break;

                        case "onAudioStartPlay":
                            int duration = intent.getIntExtra("duration", 0);
                            doAudioStartPlay(activity, recyclerView, duration);
                            break;

                        case "onAudioStop":
                            doAudioStop(activity, recyclerView);
                            break;

                        case "onBufferProgress":
                            int percent = intent.getIntExtra("percent", 0);
                            doAudioBufferProgress(activity, recyclerView, percent);
                            break;

                        case "onDownloadStatus":
                            Serializable param = intent.getSerializableExtra("param");
                            doDownloadStatus(activity, recyclerView, param);
                            break;
                    }
                }
            }
        }
    };

    /**
     * Shows the play icon and sets the progress back to 0 on every visible row that has an audio
     * URL, not only the row that was playing. If no row is visible, both positions are -1
     * (NO_POSITION), findViewByPosition(-1) returns null, and the loop does nothing.
     */
    public static void doAudioCompletion(Activity activity, RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (layoutManager instanceof LinearLayoutManager && adapter != null) {
            if (adapter.getItemCount() > 0) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
                for (int i = firstVisibleItemPosition; i <= lastVisibleItemPosition; i++) {
                    View itemView = linearLayoutManager.findViewByPosition(i);
                    if (itemView != null) {
                        AudioView audioView = itemView.findViewById(R.id.audio_player_view);
                        if (audioView != null && audioView.downloadUrl != null) {
                            activity.runOnUiThread(() -> {
                                AudioButton playButton = audioView.findViewById(R.id.audioPlay);
                                playButton.showPlay();

                                SeekBar seekBar = audioView.findViewById(R.id.music_progress);
                                seekBar.setProgress(0);
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the play icon on every visible audio row, then shows the error in a Snackbar anchored
     * to the list. The Snackbar appears even when the list is empty.
     */
    public static void doAudioError(Activity activity, RecyclerView recyclerView, String error) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (layoutManager instanceof LinearLayoutManager && adapter != null) {
            if (adapter.getItemCount() > 0) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
                for (int i = firstVisibleItemPosition; i <= lastVisibleItemPosition; i++) {
                    View itemView = linearLayoutManager.findViewByPosition(i);
                    if (itemView != null) {
                        AudioView audioView = itemView.findViewById(R.id.audio_player_view);
                        if (audioView != null && audioView.downloadUrl != null) {
                            activity.runOnUiThread(() -> {
                                AudioButton playButton = audioView.findViewById(R.id.audioPlay);
                                playButton.showPlay();
                            });
                        }
                    }
                }
            }
        }
        activity.runOnUiThread(() -> Snackbar.make(activity, recyclerView, error, Snackbar.LENGTH_SHORT).show());
    }

    /**
     * Shows the play icon on every visible audio row. The seek bar is left at its position, unlike
     * on completion.
     */
    public static void doAudioPause(Activity activity, RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (layoutManager instanceof LinearLayoutManager && adapter != null) {
            if (adapter.getItemCount() > 0) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
                for (int i = firstVisibleItemPosition; i <= lastVisibleItemPosition; i++) {
                    View itemView = linearLayoutManager.findViewByPosition(i);
                    if (itemView != null) {
                        AudioView audioView = itemView.findViewById(R.id.audio_player_view);
                        if (audioView != null && audioView.downloadUrl != null) {
                            activity.runOnUiThread(() -> {
                                AudioButton playButton = audioView.findViewById(R.id.audioPlay);
                                playButton.showPlay();
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs the whole walk on the UI thread, because it reads and writes views on every visible
     * row.
     */
    public static void doAudioProgress(Activity activity, RecyclerView recyclerView, int currentPosition, String durationStr) {
        activity.runOnUiThread(() -> runAudioProgress(activity, recyclerView, currentPosition, durationStr));
    }

    /**
     * Matches a row to the player by the part of each URL from its last "/" onward. The matching
     * row shows pause, the duration text and the new position. Every other visible audio row is
     * reset to play, empty text and 0.
     */
    private static void runAudioProgress(Activity activity, RecyclerView recyclerView, int currentPosition, String durationStr) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (layoutManager instanceof LinearLayoutManager && adapter != null) {
            if (adapter.getItemCount() > 0) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
                for (int i = firstVisibleItemPosition; i <= lastVisibleItemPosition; i++) {
                    View itemView = linearLayoutManager.findViewByPosition(i);
                    if (itemView != null) {
                        AudioView audioView = itemView.findViewById(R.id.audio_player_view);
                        AudioPlayer player = AudioPlayer.getInstance(activity);
                        if (audioView != null && audioView.downloadUrl != null) {
                            TextView time = audioView.findViewById(R.id.music_duration);
                            SeekBar seekBar = audioView.findViewById(R.id.music_progress);
                            AudioButton playButton = audioView.findViewById(R.id.audioPlay);

                            // Example: "media/a/x.mp3" and "cdn/b/X.MP3" both reduce to "/x.mp3"
                            // ignoring case, so the two are treated as the same track.
                            if (audioView.downloadUrl.substring(audioView.downloadUrl.lastIndexOf("/")).equalsIgnoreCase(player.audioUrl.substring(player.audioUrl.lastIndexOf("/")))) {
                                playButton.showPause();
                                time.setText(durationStr);

                                // The position is not set while the user holds the seek bar, so
                                // the thumb does not jump under their finger, or when the bar's
                                // max is 0.
                                if (!seekBar.isPressed() && seekBar.getMax() > 0) {
                                    seekBar.setProgress(currentPosition);
                                }
                            } else {
                                playButton.showPlay();
                                time.setText("");
                                seekBar.setProgress(0);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts the spinner on the row whose URL tail matches the player's URL, and shows play on the
     * other rows.
     */
    public static void doAudioStart(Activity activity, RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (layoutManager instanceof LinearLayoutManager && adapter != null) {
            if (adapter.getItemCount() > 0) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
                for (int i = firstVisibleItemPosition; i <= lastVisibleItemPosition; i++) {
                    View itemView = linearLayoutManager.findViewByPosition(i);
                    if (itemView != null) {
                        AudioView audioView = itemView.findViewById(R.id.audio_player_view);
                        AudioPlayer player = AudioPlayer.getInstance(activity);
                        if (audioView != null && audioView.downloadUrl != null) {
                            AudioButton playButton = audioView.findViewById(R.id.audioPlay);

                            // The URL tails are computed on the receiver's thread, before the UI
                            // update is posted.
                            String url1 = audioView.downloadUrl.substring(audioView.downloadUrl.lastIndexOf("/"));
                            String url2 = player.audioUrl.substring(player.audioUrl.lastIndexOf("/"));

                            activity.runOnUiThread(() -> {
                                if (url1.equalsIgnoreCase(url2)) {
                                    playButton.startSpin();
                                } else {
                                    playButton.showPlay();
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * On the matching row, stops the spinner, shows pause and sets a "00:00/m:s" label from the
     * duration in milliseconds. Other rows show play and an empty label.
     */
    public static void doAudioStartPlay(Activity activity, RecyclerView recyclerView, int duration) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (layoutManager instanceof LinearLayoutManager && adapter != null) {
            if (adapter.getItemCount() > 0) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
                for (int i = firstVisibleItemPosition; i <= lastVisibleItemPosition; i++) {
                    View itemView = linearLayoutManager.findViewByPosition(i);
                    if (itemView != null) {
                        AudioView audioView = itemView.findViewById(R.id.audio_player_view);
                        AudioPlayer player = AudioPlayer.getInstance(activity);
                        if (audioView != null && audioView.downloadUrl != null) {
                            TextView time = audioView.findViewById(R.id.music_duration);
                            AudioButton playButton = audioView.findViewById(R.id.audioPlay);

                            String url1 = audioView.downloadUrl.substring(audioView.downloadUrl.lastIndexOf("/"));
                            String url2 = player.audioUrl.substring(player.audioUrl.lastIndexOf("/"));

                            activity.runOnUiThread(() -> {
                                if (url1.equalsIgnoreCase(url2)) {
                                    playButton.stopSpin();
                                    playButton.showPause();

                                    // Example: duration = 125000 gives 125000 / 60000 % 60 = 2 and
                                    // 125000 / 1000 % 60 = 5, so the label reads "00:00/2:5".
                                    String durationString = "00:00/" + duration / (60 * 1000) % 60 + ":" + duration / (1000) % 60;
                                    time.setText(durationString);
                                } else {
                                    playButton.showPlay();
                                    time.setText("");
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the play icon on every visible audio row, whichever track stopped.
     */
    public static void doAudioStop(Activity activity, RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (layoutManager instanceof LinearLayoutManager && adapter != null) {
            if (adapter.getItemCount() > 0) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
                for (int i = firstVisibleItemPosition; i <= lastVisibleItemPosition; i++) {
                    View itemView = linearLayoutManager.findViewByPosition(i);
                    if (itemView != null) {
                        AudioView audioView = itemView.findViewById(R.id.audio_player_view);
                        if (audioView != null && audioView.downloadUrl != null) {
                            activity.runOnUiThread(() -> {
                                AudioButton playButton = audioView.findViewById(R.id.audioPlay);
                                playButton.showPlay();
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the seek bar's secondary progress to the buffered percent on the row whose whole URL
     * equals the player's URL, ignoring case. This differs from the other handlers, which compare
     * only the URL tails. Rows whose bar has a max of 0 are skipped.
     */
    public static void doAudioBufferProgress(Activity activity, RecyclerView recyclerView, int percent) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (layoutManager instanceof LinearLayoutManager && adapter != null) {
            if (adapter.getItemCount() > 0) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
                for (int i = firstVisibleItemPosition; i <= lastVisibleItemPosition; i++) {
                    View itemView = linearLayoutManager.findViewByPosition(i);
                    if (itemView != null) {
                        AudioView audioView = itemView.findViewById(R.id.audio_player_view);
                        if (audioView != null && audioView.downloadUrl != null) {

                            AudioPlayer player = AudioPlayer.getInstance(activity);

                            final SeekBar seek = audioView.findViewById(R.id.music_progress);
                            if (audioView.downloadUrl.equalsIgnoreCase(player.audioUrl) && seek.getMax() > 0) {
                                activity.runOnUiThread(() -> seek.setSecondaryProgress(percent));
                            }
                        }
                    }
                }
            }
        }
    }

    /*
     * FileDeleteListener
     */
    @Override
    public void onFileDeleted() {

        // Called through FileDeleteListener, and checks the visible rows against the files that
        // are on disk now.
        RecyclerView recyclerView = mRefreshLayout.findViewById(R.id.recyclerView);
        doFileDeleted(mActivity, recyclerView);
    }

    /**
     * For each visible audio row, a file that exists at filePath/fileName marks the download as
     * done. If the file is missing, the button is reset, unless TaskRunner is currently
     * downloading that same URL, in which case its progress is left alone.
     */
    public static void doFileDeleted(Activity activity, RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (layoutManager instanceof LinearLayoutManager && adapter != null) {
            if (adapter.getItemCount() > 0) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
                for (int i = firstVisibleItemPosition; i <= lastVisibleItemPosition; i++) {
                    View itemView = linearLayoutManager.findViewByPosition(i);
                    if (itemView != null) {
                        AudioView audioView = itemView.findViewById(R.id.audio_player_view);
                        if (audioView != null && audioView.downloadUrl != null) {
                            TaskRunner instance = TaskRunner.getInstance();
                            DownloadButton downloadButton = audioView.findViewById(R.id.audioDownload);
                            // The File object is built here, but exists() is checked later on the
                            // UI thread, so the check reflects the disk at that moment.
                            File file = new File(audioView.filePath, audioView.fileName);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (file.exists()) {
                                        downloadButton.setDownloadSuccess();
                                    } else {
                                        if (audioView.downloadUrl.equalsIgnoreCase(instance.downloadUrl) && instance.isDownloading.get()) {
                                            return;
                                        }
                                        downloadButton.reset();
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates only the visible row whose downloadUrl equals TaskRunner's current downloadUrl,
     * ignoring case. Other rows keep their state.
     */
    public static void doDownloadStatus(Activity activity, RecyclerView recyclerView, Serializable param) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (layoutManager instanceof LinearLayoutManager && adapter != null) {
            if (adapter.getItemCount() > 0) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
                for (int i = firstVisibleItemPosition; i <= lastVisibleItemPosition; i++) {
                    View itemView = linearLayoutManager.findViewByPosition(i);
                    if (itemView != null) {
                        AudioView audioView = itemView.findViewById(R.id.audio_player_view);
                        if (audioView != null && audioView.downloadUrl != null) {
                            TaskRunner instance = TaskRunner.getInstance();
                            DownloadButton downloadButton = audioView.findViewById(R.id.audioDownload);

                            if (audioView.downloadUrl.equalsIgnoreCase(instance.downloadUrl)) {
                                Object[] keys = param instanceof Object[] ? (Object[]) param : null;
                                Object key = keys != null && keys.length >= 1 ? keys[0] : 0;
                                // The first element of param selects the download state:
                                // DOWNLOAD_START starts the spinner, DOWNLOAD_PROGRESS carries a
                                // percent in the second element, and DOWNLOAD_FILE_EXIST and
                                // DOWNLOAD_FINISH both mark success. Any other value, a missing
                                // array, or a non-Integer key leaves the button unchanged.
                                if (key instanceof Integer && ((int) key) == TaskRunner.DOWNLOAD_PROGRESS) {
                                    // A progress array with only one element, or with a second
                                    // element that is not an Integer, changes nothing.
                                    if (keys.length > 1 && keys[1] instanceof Integer) {
                                        int percent = (int) keys[1];
                                        activity.runOnUiThread(() -> downloadButton.setDownloadProgress(percent));
                                    }
                                } else if (key instanceof Integer && ((int) key) == TaskRunner.DOWNLOAD_FINISH) {
                                    activity.runOnUiThread(downloadButton::setDownloadSuccess);
                                } else if (key instanceof Integer && ((int) key) == TaskRunner.DOWNLOAD_START) {
                                    activity.runOnUiThread(() -> {
                                        downloadButton.startDownload();
                                        downloadButton.startSpin();
                                    });
                                } else if (key instanceof Integer && ((int) key) == TaskRunner.DOWNLOAD_FILE_EXIST) {
                                    activity.runOnUiThread(downloadButton::setDownloadSuccess);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
