/*
 * Lets the user write or edit a forum topic in a rich-text editor. onCreate applies the editor
 * theme and layout and keeps the content above the soft keyboard. initEditor then connects the
 * toolbar and editor, and fills the text from a "content" extra or by fetching the topic named by
 * "topic_id". The save menu item runs clickSave, which reads the editor as HTML and rejects empty
 * text; the back item simply finishes.
 */
package com.jalbeza.forum;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.util.Consumer;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.jalbeza.bible.BaseActivity;
import com.jalbeza.bible.NotesActivity;
import com.jalbeza.bible.R;
import com.jalbeza.util.FileUtil;
import com.jalbeza.util.HttpUtil;
import com.jalbeza.util.Util;
import com.jalbeza.util.VarConsumer;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.onegravity.rteditor.RTEditText;
import com.onegravity.rteditor.RTManager;
import com.onegravity.rteditor.RTToolbar;
import com.onegravity.rteditor.api.RTApi;
import com.onegravity.rteditor.api.RTMediaFactoryImpl;
import com.onegravity.rteditor.api.RTProxyImpl;
import com.onegravity.rteditor.api.format.RTFormat;
import com.onegravity.rteditor.api.format.RTSpanned;
import com.onegravity.rteditor.utils.HtmlSpanner;
import com.onegravity.rteditor.utils.UrlImageGetter;

import java.io.File;
import java.lang.ref.WeakReference;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

public class WriteTopicActivity extends BaseActivity {
    /**
     * Read from the "topic_id" extra, defaulting to 0; no fetch is made for 0.
     */
    private int topicId;
    /**
     * 0 until the layout listener records the root height.
     */
    private int originalHeight;
    private LinearLayout rootLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied after super.onCreate but before setContentView, so the editor layout is inflated
        // with rt_editor_theme.
        setTheme(R.style.rt_editor_theme);
        setContentView(R.layout.activity_write_topic);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        rootLayout = findViewById(R.id.root_layout);
        // 解决键盘遮挡：动态监听布局变化
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                    // 获取键盘（IME）的高度
                    int imeHeight = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
                    // 给根布局添加底部内边距，将其向上顶起
                    rootLayout.setPadding(0, 0, 0, imeHeight);
                    return insets; // 返回 insets 供后续 View 继续处理
                }
            });
        } else {
            ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The height is taken only once: the first callback stores it and removes this
                    // listener, so later layouts cannot change it.
                    if (originalHeight == 0) {
                        originalHeight = rootLayout.getHeight();
                        rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            };
        }
        initEditor(savedInstanceState);
    }

    private void initEditor(Bundle savedInstanceState) {
        // The RTApi bundles a proxy for this activity and a media factory; RTManager takes
        // savedInstanceState to restore editor state.
        RTApi rtApi = new RTApi(this, new RTProxyImpl(this), new RTMediaFactoryImpl(this, true));
        RTManager rtManager = new RTManager(rtApi, savedInstanceState, this);
        ViewGroup rte_toolbar_container = findViewById(R.id.rte_toolbar_container);
        RTToolbar rtToolbar = findViewById(R.id.rte_toolbar);
        // The toolbar is registered only when the layout contains it.
        if (rtToolbar != null) {
            rtManager.registerToolbar(rte_toolbar_container, rtToolbar);
        }
        RTEditText rtEditText = findViewById(R.id.rtEditText);
        rtManager.registerEditor(rtEditText, true);
        // 获取 Intent
        Intent intent = getIntent();
        topicId = intent.getIntExtra("topic_id",0);
        String content = intent.getStringExtra("content");
        // A "content" extra takes precedence over fetching. With neither content nor a positive
        // topic_id, the editor starts empty.
        if (content != null) {
            buildTopic(content);
        } else if (topicId > 0) {
            requestTopic(topicId);
        }
        rtEditText.requestFocus();
    }

    /**
     * HTML is converted to spans with the server URL and an image getter bound to the editor, then
     * wrapped in RTSpanned before setText. Text without tags is set directly. requestTopic calls
     * this on the UI thread.
     */
    private void buildTopic(String topicContent) {
        RTEditText rtEditText = findViewById(R.id.rtEditText);
        if (Util.containsHtmlTag(topicContent)) {
            String serverUrl = com.jalbeza.setting.BibleConfig.getServerUrl(this);
            UrlImageGetter urlImageGetter = new UrlImageGetter(this, rtEditText, R.mipmap.ic_launcher);
            HtmlSpanner htmlSpanner = new HtmlSpanner(this, serverUrl, urlImageGetter);
            Spanned spanned = htmlSpanner.fromHtml(topicContent);
            RTSpanned rtSpanned = new RTSpanned(spanned);
            rtEditText.setText(rtSpanned);
        } else {
            rtEditText.setText(topicContent);
        }
    }

    /**
     * Fetches the topic with no form body; for id 42 the URL is serverUrl +
     * "/topic/topic?json=1&id=42". The HUD is dismissed on every response and on error.
     */
    private void requestTopic(int topicId) {
        WeakReference<WriteTopicActivity> activityReference = new WeakReference<>(this);
        String url = com.jalbeza.setting.BibleConfig.getServerUrl(this) + "/topic/topic?json=1&id=" + topicId;
        Consumer<byte[]> callback = (bytes) -> {
            // Held here for the whole reply; null once the screen that was left is collected.
            WriteTopicActivity activity = activityReference.get();
            KProgressHUD.dismissStatic(activity);
            JSONObject jsonResponse = JSONValue.optParseJSONObject(bytes);
            if (activity == null || jsonResponse == null) {
                return;
            }
            int code = jsonResponse.optInt("code");
            // Any code up to 200 counts as success. A positive id then loads its content into the
            // editor; otherwise a data_empty toast is shown.
            if (code <= 200) {
                int returnId = jsonResponse.optInt("id");
                if (returnId > 0) {
                    String topicContent = jsonResponse.getAsString("content");
                    Runnable runnable = () -> {
                        activity.buildTopic(topicContent);
                    };
                    activity.runOnUiThread(runnable);
                } else {
                    activity.runOnUiThread(() -> {
                        Toast.makeText(activity, R.string.data_empty, Toast.LENGTH_SHORT).show();
                    });
                }
            } else {
                // A failure shows the server's msg as a toast; when msg is null nothing is shown.
                String msg = jsonResponse.optString("msg");
                if (msg != null) {
                    activity.runOnUiThread(() -> {
                        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                    });
                }
            }
        };
        Consumer<String> onError = (errorMessage) -> {
            WriteTopicActivity activity = activityReference.get();
            if (activity == null) {
                return;
            }
            KProgressHUD.dismissStatic(activity);
            activity.runOnUiThread(() -> {
                Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
            });
        };
        KProgressHUD.showOnUniThread(this);
        HttpUtil.requestAsync(this, url, null, callback, onError);
    }

    /**
     * Reads the editor as HTML and stops with a data_empty toast when the text is empty.
     */
    private void clickSave() {
        RTEditText rtEditText = findViewById(R.id.rtEditText);
        String topicContent = rtEditText.getText(RTFormat.HTML);
        if (topicContent.isEmpty()) {
            Toast.makeText(this, R.string.data_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        long userId = ForumActivity.getLoginUserId(this);
        if (userId > 0) {
            WeakReference<WriteTopicActivity> activityReference = new WeakReference<>(this);
            VarConsumer callback = (result) -> {
                if (result == null || result.length != 3) {
                    return;
                }
                int noteId = (int) result[0];
                JSONObject resultJson = (JSONObject) result[2];
                Intent intent = new Intent();
                intent.putExtra("noteId", noteId);
                File file = new File(activityReference.get().getCacheDir(), "topic_" + noteId + ".json");
                //保存到本地
                FileUtil.writeFile(file, topicContent.getBytes());
                intent.putExtra("resultJson", resultJson);
                activityReference.get().setResult(1, intent);
                activityReference.get().finish();
            };
            NotesActivity.showEditNoteDialog(this, topicId > 0 ? topicId : -1, false, 0, 0, -1, 0, 0, 0,
                    null, null, topicContent, null, null, null, callback, null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_write_topic, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.save) {
            clickSave();
            return true;
        } else if (id == R.id.back) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
