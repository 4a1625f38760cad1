/*
 * Shows one of three user lists of the signed-in account, picked by the intent's flag, and lets
 * each row change the user's relation to that account. requestList fetches the first page into
 * userList, which UserAdapter renders. toggle sends one change and writes the reply's state back
 * into the same row object, so the rebind redraws the flag icon and the menu title. Both requests
 * answer through callbacks that reach the activity by a weak reference and change views only
 * inside runOnUiThread.
 */
package com.jalbeza.forum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Consumer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.jalbeza.bible.BaseActivity;
import com.jalbeza.bible.R;
import com.jalbeza.bible.databinding.FollowBlockItemBinding;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.util.HttpUtil;
import com.jalbeza.util.Util;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.lang.ref.WeakReference;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * The signed-in user's follows (intent extra "flag" 10), fans (11) or blocked users (12). A row's
 * "more" button follows or unfollows that user, or blocks or unblocks them, and the row's flag
 * shows the state; the row stays, so the change can be undone.
 */
public class MyFollowBlockActivity extends BaseActivity {
    /**
     * Both arrays are indexed by flag - 10: flag 10 gives my_follow, 11 my_fans and 12 my_block. A
     * flag outside 10..12 falls outside them.
     */
    private static final String[] LIST_PATHS = {"/user/my_follow", "/user/my_fans", "/user/my_block"};
    private static final int[] TITLES = {R.string.my_follow, R.string.my_fans, R.string.my_block};

    private int flag;
    private final JSONArray userList = new JSONArray();
    private SwipeRefreshLayout refreshLayout;
    private UserAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flag = getIntent().getIntExtra("flag", 10);
        setContentView(R.layout.activity_my_follow_block);
        Toolbar toolbar = findViewById(R.id.toolBar);
        toolbar.setTitle(TITLES[flag - 10]);
        setSupportActionBar(toolbar);
        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        RecyclerView recyclerView = refreshLayout.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new UserAdapter();
        recyclerView.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(this::requestList);
        // The spinner is turned on by hand because calling requestList directly does not start it;
        // a pull gesture starts it and calls requestList itself.
        refreshLayout.setRefreshing(true);
        requestList();
    }

    private void requestList() {
        // Only page 1 is asked for, so a longer list shows just its first page.
        String url = BibleConfig.getServerUrl(this) + LIST_PATHS[flag - 10] + "?json=1&p=1";
        WeakReference<MyFollowBlockActivity> ref = new WeakReference<>(this);
        Consumer<byte[]> onSuccess = bytes -> {
            JSONObject reply = JSONValue.optParseJSONObject(bytes);
            ref.get().runOnUiThread(() -> {
                refreshLayout.setRefreshing(false);
                if (reply == null) {
                    Toast.makeText(ref.get(), R.string.server_error, Toast.LENGTH_SHORT).show();
                } else if (reply.optInt("code") == 200) {
                    // A 200 reply replaces the whole list. A reply without user_list leaves it
                    // empty, which ends in the data_empty toast.
                    userList.clear();
                    JSONArray list = reply.optJSONArray("user_list");
                    if (list != null) {
                        userList.addAll(list);
                    }
                    adapter.notifyDataSetChanged();
                    if (userList.isEmpty()) {
                        Toast.makeText(ref.get(), R.string.data_empty, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(ref.get(), reply.getAsString("msg"), Toast.LENGTH_SHORT).show();
                }
            });
        };
        Consumer<String> onFailure = message -> ref.get().runOnUiThread(() -> {
            refreshLayout.setRefreshing(false);
            Toast.makeText(ref.get(), message, Toast.LENGTH_SHORT).show();
        });
        HttpUtil.requestAsync(this, url, null, onSuccess, onFailure);
    }

    /**
     * Sends the server's follow or block toggle for the row's user; the reply's "follow" or
     * "block" field (1 on, 0 off) becomes the row's state.
     */
    private void toggle(JSONObject user) {
        // Only the block list uses "block". The follow and fans lists both use "follow", so on the
        // fans list the action follows or unfollows that fan.
        String key = flag == 12 ? "block" : "follow";
        // For a user_id of 42 on the follow list this gives the server URL plus
        // "/user/follow_user?id=42".
        String url = BibleConfig.getServerUrl(this) + "/user/" + key + "_user?id=" + user.optLong("user_id");
        WeakReference<MyFollowBlockActivity> ref = new WeakReference<>(this);
        Consumer<byte[]> onSuccess = bytes -> {
            // The progress HUD is dismissed before the reply is read, so it closes whether the
            // reply is good, an error or unparseable.
            KProgressHUD.dismissStatic(ref.get());
            JSONObject reply = JSONValue.optParseJSONObject(bytes);
            // An unparseable reply shows nothing and leaves the row as it was.
            if (reply == null) {
                return;
            }
            if (reply.optInt("code") == 200) {
                int state = reply.optInt(key);
                // For example, a reply with "follow" 1 picks follow_success and 0 picks
                // unfollow_success. On the block list, 1 picks block_success and 0
                // unblock_success.
                int msgId = flag == 12 ? (state == 1 ? R.string.block_success : R.string.unblock_success)
                        : (state == 1 ? R.string.follow_success : R.string.unfollow_success);
                ref.get().runOnUiThread(() -> {
                    // user is the same object held in userList, so this put changes the row in
                    // place, and the rebind shows the new flag and the opposite action.
                    user.put(key, state);
                    adapter.notifyDataSetChanged();
                    Toast.makeText(ref.get(), msgId, Toast.LENGTH_SHORT).show();
                });
            } else {
                Util.snackOnUiThread(ref.get(), null, reply.getAsString("msg"), true, Snackbar.LENGTH_LONG);
            }
        };
        Consumer<String> onFailure = message -> {
            KProgressHUD.dismissStatic(ref.get());
            Util.snackOnUiThread(ref.get(), null, message, true, Snackbar.LENGTH_LONG);
        };
        // The HUD is shown before the request starts so that either callback has one to dismiss.
        KProgressHUD.showOnUniThread(this);
        HttpUtil.requestAsync(this, url, null, onSuccess, onFailure);
    }

    private class UserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            FollowBlockItemBinding binding = FollowBlockItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
            // An empty anonymous subclass, since ViewHolder is abstract. The binding is not kept;
            // onBindViewHolder binds itemView again.
            return new RecyclerView.ViewHolder(binding.getRoot()) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            MyFollowBlockActivity activity = MyFollowBlockActivity.this;
            FollowBlockItemBinding binding = FollowBlockItemBinding.bind(holder.itemView);
            JSONObject user = userList.optJSONObject(position);
            binding.tvNickname.setText(user.getAsString("nickname"));
            // The default avatar is set first so a recycled row does not keep the previous user's
            // picture when this user has none or while the image loads.
            binding.ivAvatar.setImageResource(R.drawable.avatar);
            String avatar = user.getAsString("avatar");
            if (avatar != null && !avatar.isEmpty()) {
                HttpUtil.loadImage(activity, binding.ivAvatar, BibleConfig.getServerUrl(activity) + "/static/avatar/" + avatar, avatar);
            }
            boolean blockList = flag == 12;
            boolean on = user.optInt(blockList ? "block" : "follow") == 1;
            // The icon is follow_remove_64 when the relation is off, ic_forum_block when a block
            // is on, and follow_64 when a follow is on.
            binding.ivFollowBlockFlag.setImageResource(!on ? R.drawable.follow_remove_64
                    : blockList ? R.drawable.ic_forum_block : R.drawable.follow_64);
            // The title names the action toggle will take, the opposite of the current state, for
            // example "unfollow" for a followed user.
            int actionTitle = blockList ? (on ? R.string.unblock : R.string.block) : (on ? R.string.unfollow : R.string.follow);
            binding.ibItemMore.setOnClickListener(v -> {
                PopupMenu popup = new PopupMenu(activity, v);
                // The popup has only one item, so any click on it sends the toggle.
                popup.getMenu().add(actionTitle);
                popup.setOnMenuItemClickListener(item -> {
                    toggle(user);
                    return true;
                });
                popup.show();
            });
        }

        @Override
        public int getItemCount() {
            return userList.size();
        }
    }
}
