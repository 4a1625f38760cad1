/*
 * Drives a RecyclerView that shows one forum topic followed by its comments, replies and "load
 * more" rows, all kept in one flat JSONArray. setTopicJson puts the topic at index 0 and flattens
 * the server's comment_list and quote_map through buildElement. addComments and buildReplyComment
 * later splice extra pages and newly posted replies into the same list. getItemViewType picks the
 * row kind from the position and the loadmore flag. onBindViewHolder fills either a load-more
 * button that reports back through loadMoreConsumer, or a post row whose like, more and reply
 * buttons go to the server, ForumAdapter or TopicActivity.
 */
package com.jalbeza.forum;

import android.app.Dialog;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.textclassifier.TextClassifier;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.util.Consumer;
import androidx.recyclerview.widget.RecyclerView;

import com.github.chrisbanes.photoview.PhotoView;
import com.jalbeza.audio.AudioLink;
import com.jalbeza.audio.AudioView;
import com.jalbeza.bible.R;
import com.jalbeza.util.HttpUtil;
import com.jalbeza.util.Util;
import com.jalbeza.util.VarConsumer;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.onegravity.rteditor.utils.HtmlSpanner;
import com.onegravity.rteditor.utils.UrlImageGetter;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import okhttp3.FormBody;

public class TopicDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Row kinds returned by getItemViewType; onCreateViewHolder inflates item_load_more only for
     * VIEW_TYPE_LOADMORE and the shared post layout for the other two.
     */
    public static final int VIEW_TYPE_TOPIC = 0;
    public static final int VIEW_TYPE_COMMENT = 1;
    public static final int VIEW_TYPE_LOADMORE = 2;
    /**
     * Flat display list: once setTopicJson has run, index 0 holds the topic, then each comment
     * directly followed by its replies, per-comment footers ({loadmore:1, entity_id}) and possibly
     * a topic-level footer ({loadmore:1} with no entity_id) that buildElement keeps as the last
     * row.
     */
    private final JSONArray commentList;
    /**
     * User ids collected from every follow_list received; only positive ids are added, and the set
     * is handed to ForumAdapter.clickMore.
     */
    private final Set<Long> followUserSet;
    /**
     * Receives ("topic", topicId) when the topic footer is tapped or ("comment", parent comment
     * id) when a reply footer is tapped.
     */
    private VarConsumer loadMoreConsumer;
    private int topicId;
    /**
     * Set only by setTopicJson and used for URLs, images, toasts, the login lookup and clickReply,
     * so rows must not be bound before that call.
     */
    private TopicActivity topicActivity;

    public TopicDetailAdapter(VarConsumer loadMoreConsumer) {
        commentList = new JSONArray();
        followUserSet = new HashSet<>();
        this.loadMoreConsumer = loadMoreConsumer;
    }

    /**
     * comment_list, quote_map and follow_list are removed from topicJson, so the stored topic row
     * keeps only its own fields. A null topicJson only stores the activity and leaves the list
     * untouched.
     */
    public void setTopicJson(TopicActivity context, JSONObject topicJson) {
        topicActivity = context;
        if (topicJson != null) {
            topicId = topicJson.optInt("id");
            // Any value other than a JSONArray, including a missing key, is treated as no
            // comments.
            Object comments = topicJson.remove("comment_list");
            JSONArray parentNodeList = null;
            if (comments instanceof JSONArray) {
                parentNodeList = (JSONArray) comments;
            }
            Object quoteNodeObj = topicJson.remove("quote_map");
            JSONObject quoteNodeMap = null;
            if (quoteNodeObj instanceof JSONObject) {
                quoteNodeMap = (JSONObject) quoteNodeObj;
            }
            // Added before buildElement so the topic sits at index 0 and counts toward
            // commentList.size() in the paging check.
            commentList.add(topicJson);
            if (parentNodeList != null && !parentNodeList.isEmpty()) {
                buildElement(parentNodeList, quoteNodeMap);
            }
            JSONArray followList = (JSONArray) topicJson.remove("follow_list");
            for (int i = 0; followList != null && i < followList.size(); i++) {
                // Null, zero and negative entries are skipped; a missing follow_list leaves the
                // set unchanged.
                Long userId = followList.optLongValue(i);
                if (userId != null && userId > 0) {
                    followUserSet.add(userId);
                }
            }
            // A full refresh, because many rows may have been inserted at once.
            notifyDataSetChanged();
        }
    }

    /**
     * Adds one page of top-level comments, each followed by its replies, which quoteNodeMap looks
     * up by the comment id as a string. The first block decides whether a topic-level footer is
     * used. With more than 10 rows already listed, or more than 10 comments in this page, an
     * existing trailing footer is reused or a new one is appended. Every node is then inserted at
     * size()-1 so that the footer stays last.
     */
    private void buildElement(JSONArray parentNodeList, JSONObject quoteNodeMap) {
        boolean loadMore = false;
        boolean isAddFooter = false;
        // Example: right after setTopicJson the list holds only the topic (size 1), so a first
        // page of 10 comments gets no footer, while a page of 11 adds one.
        if (commentList.size() <= 10 && parentNodeList.size() <= 10) {
            //不用加载跟多评论
        } else {
            if (!commentList.isEmpty()) {
                JSONObject last = commentList.optJSONObject(commentList.size() - 1);
                // A footer left at the end by an earlier page is reused, so repeated pages do not
                // stack footers.
                if (last != null && last.optInt("loadmore", 0) == 1) {
                    isAddFooter = true;
                } else {
                    loadMore = true;
                }
            } else {
                loadMore = true;
            }
            if (loadMore) {
                //针对文章的加载更多
                JSONObject footer = new JSONObject();
                footer.put("loadmore", 1);
                commentList.add(footer);//加在尾部
                isAddFooter = true;
            }
        }
        for (int i = 0; parentNodeList != null && i < parentNodeList.size(); i++) {
            JSONObject commentNode = (JSONObject) parentNodeList.get(i);
            int commentId = commentNode.optInt("id");
            if (isAddFooter) {
                // Inserting at size()-1 keeps the footer as the final row: with [topic, c1,
                // footer], the next comment lands at index 2 and the footer moves to 3.
                commentList.add(commentList.size() - 1, commentNode);//加在尾部,评论节点
            } else {
                commentList.add(commentNode);//加在尾部,评论节点
            }
            // A missing map or a missing key both mean the comment has no replies in this page.
            JSONArray quoteList = quoteNodeMap == null ? null : (JSONArray) quoteNodeMap.get(String.valueOf(commentId));
            if (quoteList == null) {
                continue;
            }
            for (int j = 0; j < quoteList.size(); j++) {
                JSONObject quoteNode = (JSONObject) quoteList.get(j);
                // Links the reply to its parent; onBindViewHolder reads entity_id as the id to
                // reply to.
                quoteNode.put("entity_id", commentId);
                if (isAddFooter) {
                    commentList.add(commentList.size() - 1, quoteNode);//加在尾部,子系评论节点
                } else {
                    commentList.add(quoteNode);//加在尾部,子系评论节点
                }
            }
            // Ten or more replies in this page (for example 10, but not 9) add a per-comment
            // footer carrying the parent id; tapping it requests ("comment", parent id).
            if (quoteList.size() >= 10) {
                JSONObject quoteFooter = new JSONObject();//针对评论的加载更多
                quoteFooter.put("loadmore", 1);//针对子回复的加载更多
                quoteFooter.put("entity_id", commentId);//针对某一评论的加载更多
                if (isAddFooter) {
                    commentList.add(commentList.size() - 1, quoteFooter);//加在尾部
                } else {
                    commentList.add(quoteFooter);//加在尾部
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView;
        if (viewType == VIEW_TYPE_LOADMORE) {
            itemView = inflater.inflate(R.layout.item_load_more, parent, false);
        } else {//VIEW_TYPE_TOPIC || VIEW_TYPE_COMMENT
            itemView = inflater.inflate(R.layout.topic_header_layout, parent, false);
        }
        return new RecyclerView.ViewHolder(itemView) {
        };
    }

    /**
     * Merges a page that arrived after a load-more tap, after first adding its follow_list ids.
     * For "comment", the nodes go in front of the footer whose entity_id equals entityId; if no
     * footer matches, nothing is inserted. Any other entityType goes through buildElement with the
     * page's quote_map, the same way as the first page.
     */
    public void addComments(String entityType, int entityId, JSONObject json) {
        JSONArray followList = (JSONArray) json.get("follow_list");
        for (int i = 0; followList != null && i < followList.size(); i++) {
            Long userId = followList.optLongValue(i);
            if (userId != null && userId > 0) {
                followUserSet.add(userId);
            }
        }
        JSONArray parentNodeList = (JSONArray) json.get("comment_list");
        if ("comment".equalsIgnoreCase(entityType)) {//评论的加载更多
            for (int i = 0; i < commentList.size(); i++) {
                JSONObject item = (JSONObject) commentList.get(i);
                int loadMore = item.optInt("loadmore");
                if (loadMore != 1) {
                    continue;
                }
                int commentId = item.optInt("entity_id");
                if (commentId != entityId) {
                    continue;
                }
                // Inserting at the footer's index pushes the footer down: with the footer at 7,
                // three replies fill 7–9 and the footer moves to 10.
                commentList.addAll(i, parentNodeList);//在加载更多节点之前插入
                break;
            }
        } else {
            JSONObject quoteNodeMap = (JSONObject) json.get("quote_map");
            buildElement(parentNodeList, quoteNodeMap);
        }
        notifyDataSetChanged();
    }

    /**
     * Shows a newly posted comment or reply without reloading. A positive topic_comment_count
     * updates comment_count on the topic row. A reply (entity_type "comment") goes directly below
     * the row after the topic whose id equals its entity_id, ahead of that comment's older
     * replies. Anything else goes to index 1, right under the topic, so the newest comment
     * appears first. A reply whose parent row is not found is dropped.
     */
    public void buildReplyComment(JSONObject node) {
        String entityType = node.getAsString("entity_type");
        int topic_comment_count = node.optInt("topic_comment_count");
        if (topic_comment_count > 0) {
            // get(0) throws on an empty list; the error is logged with the node and the insert
            // still runs.
            try {
                JSONObject topicNode = (JSONObject) commentList.get(0);
                topicNode.put("comment_count", topic_comment_count);
            } catch (Exception e) {
                Log.e("librivox", node.toString(), e);
            }
        }
        if ("comment".equalsIgnoreCase(entityType)) {
            int entityId = node.optInt("entity_id");
            for (int i = 1; i < commentList.size(); i++) {
                JSONObject knode = (JSONObject) commentList.get(i);
                int nodeId = knode.optInt("id");
                if (nodeId == entityId) {
                    commentList.add(i + 1, node);
                    notifyItemInserted(i + 1);
                    return;
                }
            }
        } else {
            commentList.add(1, node);
            notifyItemInserted(1);
        }
    }

    /**
     * Only the rows are cleared; followUserSet and topicId keep their values.
     */
    public void clearAll() {
        commentList.clear();
    }

    /**
     * Posts a like to /topic/like and writes the returned like_count into tvLikeCount and item.
     * It returns silently when getLoginUserId gives 0. VIEW_TYPE_TOPIC sends "topic"; any other
     * viewType sends "comment".
     */
    private void clickLike(int entityId, TextView tvLikeCount, int viewType, JSONObject item) {
        long userId = ForumActivity.getLoginUserId(this.topicActivity);
        if (userId == 0) {
            return;
        }
        String entityType;
        if (viewType == VIEW_TYPE_TOPIC) {
            entityType = "topic";
        } else {
            entityType = "comment";
        }
        FormBody.Builder formBuilder = new FormBody.Builder()
                .add("EntityType", entityType)
                .add("EntityId", entityId + "");
        String url = com.jalbeza.setting.BibleConfig.getServerUrl(topicActivity) + "/topic/like";
        // The callbacks hold the activity only weakly, so a pending request does not keep it
        // reachable; views are touched only inside runOnUiThread.
        WeakReference<TopicActivity> activityReference = new WeakReference<>(topicActivity);
        Consumer<byte[]> callback = (bytes) -> {
            // The progress HUD shown before the request is dismissed on every response and on
            // error.
            KProgressHUD.dismissStatic(activityReference.get());
            JSONObject jsonResponse = JSONValue.optParseJSONObject(bytes);
            if (jsonResponse == null) {
                return;
            }
            int code = jsonResponse.optInt("code");
            // Only code 200 counts as success; any other code shows the localized error prefix
            // joined with the server's msg.
            if (code == 200) {
                int likeCount = jsonResponse.optInt("like_count");
                activityReference.get().runOnUiThread(() -> {
                    tvLikeCount.setText(String.format(Locale.US, "%d", likeCount));
                    // Kept with the row too, so the row drawn again shows it.
                    item.put("like_count", likeCount);
                    notifyDataSetChanged();
                });
            } else {
                String msg = activityReference.get().getResources().getString(R.string.error) + ":" + jsonResponse.getAsString("msg");
                activityReference.get().runOnUiThread(() -> {
                    Toast.makeText(activityReference.get(), msg, Toast.LENGTH_SHORT).show();
                });
            }
        };
        Consumer<String> onError = (errorMessage) -> {
            KProgressHUD.dismissStatic(activityReference.get());
            activityReference.get().runOnUiThread(() -> {
                Toast.makeText(activityReference.get(), errorMessage, Toast.LENGTH_SHORT).show();
            });
        };
        KProgressHUD.showOnUniThread(topicActivity);
        HttpUtil.requestAsync(topicActivity, url, formBuilder.build(), callback, onError);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        View itemView = holder.itemView;
        // The row's view type; it is passed on to clickLike as its viewType.
        int viewType = getItemViewType(position);
        if (viewType == VIEW_TYPE_LOADMORE) {
            JSONObject node = (JSONObject) commentList.get(position);
            int entityId = node.optInt("entity_id");
            String entityType;
            // A footer without entity_id (read as 0) is the topic-level one and loads the next
            // page of comments for topicId, with the layout's even padding (kept on top and
            // right). Otherwise it loads more replies of that comment, indented 40dp with 10dp
            // more bottom padding.
            if (entityId == 0) { //针对文章节点的LoadMore
                entityId = topicId;
                entityType = "topic";
                itemView.setPadding(itemView.getPaddingRight(), itemView.getPaddingTop(), itemView.getPaddingRight(), itemView.getPaddingTop());
            } else {
                entityType = "comment";//加载更多子回复
                itemView.setPadding(Util.dip2px(topicActivity, 40), itemView.getPaddingTop(), itemView.getPaddingRight(), itemView.getPaddingTop() + Util.dip2px(topicActivity, 10));
            }
            Button btnLoadMore = itemView.findViewById(R.id.btn_load_more);
            // Copied into effectively final locals so the click lambda can capture them.
            String loadEntityType = entityType;
            int queryId = entityId;
            btnLoadMore.setOnClickListener((cv) -> {
                loadMoreConsumer.accept(loadEntityType, queryId);
            });
            return;
        }
        TextView tvTopicTitle = itemView.findViewById(R.id.tv_topic_title);
        TextView tvTopicContent = itemView.findViewById(R.id.tv_topic_content);
        ImageView ivTopicAvatar = itemView.findViewById(R.id.iv_topic_avatar);
        TextView tvNickname = itemView.findViewById(R.id.tv_nickname);
        TextView tvLikeCount = itemView.findViewById(R.id.tv_topic_like);
        TextView tvCommentCount = itemView.findViewById(R.id.tv_topic_comment);
        TextView tvQuoteContent = itemView.findViewById(R.id.tv_quote_content);
        ImageButton ibLike = itemView.findViewById(R.id.ib_like);
        ImageButton ibComment = itemView.findViewById(R.id.ib_comment);
        TextView tvPostTime = itemView.findViewById(R.id.tv_post_time);
        ImageButton ibMore = itemView.findViewById(R.id.comment_item_more);
        //recycler view 复用上的问题
        tvQuoteContent.setVisibility(View.GONE);
        JSONObject item = (JSONObject) commentList.get(position);
        long itemSubmitUserId = item.optLong("user_id");
        AudioView audioView = itemView.findViewById(R.id.audio_player_view);
        String topic_title = item.getAsString("title");
        // The title appears only on row 0 and only when it is non-empty.
        if (position == 0 && topic_title != null && !topic_title.isEmpty()) {//判断是否为文章详情（第一个加载的元素）
            tvTopicTitle.setVisibility(View.VISIBLE);
            tvTopicTitle.setText(topic_title);
        } else {
            tvTopicTitle.setVisibility(View.GONE);
        }
        int commentId;
        String entity_type = item.getAsString("entity_type");
        int itemId = item.optInt("id");
        int itemViewType;
        // Within this method, ENTITY_TYPE_COMMENT_COMMENT marks a reply. It hides the comment count
        // and is passed as the row kind to clickMore and clickReply.
        if (position == 0) {
            itemViewType = VIEW_TYPE_TOPIC;
        } else if ("comment".equalsIgnoreCase(entity_type)) {//判断是否为子回复
            itemViewType = TopicActivity.ENTITY_TYPE_COMMENT_COMMENT;
        } else {
            itemViewType = VIEW_TYPE_COMMENT;
        }
        // Replies are indented 40dp and show quote_content. Their commentId is the parent's id
        // (entity_id), so answering a reply targets the parent comment. Other rows reset the
        // indent to 0 and use their own id.
        if (position > 0 && entity_type.equalsIgnoreCase("comment")) {//非文章内容时都显示引用列表
            itemView.setPadding(Util.dip2px(topicActivity, 40), itemView.getPaddingTop(),
                    itemView.getPaddingRight(), itemView.getPaddingBottom());
            commentId = item.optInt("entity_id");//显示所要评论的ID(entity_id)
            String quoteContent = item.getAsString("quote_content");//引用内容
            if (quoteContent != null && !quoteContent.isEmpty()) {
                tvQuoteContent.setVisibility(View.VISIBLE);
                // Quotes containing HTML tags are rendered with Html.fromHtml; others are shown as
                // plain text.
                if (Util.containsHtmlTag(quoteContent)) {
                    tvQuoteContent.setText(Html.fromHtml(quoteContent));
                } else {
                    tvQuoteContent.setText(quoteContent);
                }
            }
        } else {
            commentId = item.optInt("id");
            itemView.setPadding(0, itemView.getPaddingTop(), itemView.getPaddingRight(), itemView.getPaddingBottom());
        }
        String topicContent = item.getAsString("content");//内容
        String serverUrl = com.jalbeza.setting.BibleConfig.getServerUrl(topicActivity);
        // HTML content is turned into spans by HtmlSpanner, which gets the server URL and a
        // UrlImageGetter bound to tvTopicContent for inline images.
        if (Util.containsHtmlTag(topicContent)) {
            Log.e(getClass().getName(), topicContent);
            UrlImageGetter urlImageGetter = new UrlImageGetter(topicActivity, tvTopicContent, R.mipmap.ic_launcher);
            HtmlSpanner htmlSpanner = new HtmlSpanner(topicActivity, serverUrl, urlImageGetter);
            Spanned spanned = htmlSpanner.fromHtml(topicContent);
            tvTopicContent.setText(spanned);
            // TextClassifier.NO_OP, available from API 26, switches off text classification on the
            // rendered content.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                tvTopicContent.setTextClassifier(TextClassifier.NO_OP);
            }
        } else {
            tvTopicContent.setText(topicContent);
        }

        tvPostTime.setText(item.getAsString("create_time"));//发表时间
        tvNickname.setText(item.getAsString("nickname"));
        String avatar = item.getAsString("avatar"); //avatar
        // avatar is a file name resolved under /static/avatar/ on the configured server.
        String avatarUrl = serverUrl + "/static/avatar/" + avatar;
        HttpUtil.loadImage(topicActivity, ivTopicAvatar, avatarUrl, avatar);
        tvLikeCount.setText(String.format(Locale.getDefault(), "%d", item.optInt("like_count")));
        if (itemViewType == TopicActivity.ENTITY_TYPE_COMMENT_COMMENT) {
            tvCommentCount.setVisibility(View.GONE);
        } else {
            tvCommentCount.setVisibility(View.VISIBLE);
            tvCommentCount.setText(String.format(Locale.getDefault(), "%d", item.optInt("comment_count")));//评论数量
        }

        // A non-empty media value shows the audio player. itemId fills both bookId and chapterId.
        // A value starting with "http" is downloaded as is; otherwise "a.mp3" becomes serverUrl +
        // "/static/audio/a.mp3".
        String media = item.getAsString("media");
        if (media != null && !media.isEmpty()) {
            audioView.setVisibility(View.VISIBLE);
            audioView.filePath = AudioLink.getLocalFilePath(topicActivity);
            audioView.bookId = itemId;
            audioView.chapterId = itemId;
            audioView.bibleCode = "forum";
            audioView.action = "forum.audio";
            audioView.fileName = media;
            if (media.startsWith("http")) {
                audioView.downloadUrl = media;
            } else {
                audioView.downloadUrl = com.jalbeza.setting.BibleConfig.getServerUrl(topicActivity) + "/static/audio/" + media;
            }
            audioView.updateUI();
        } else {
            audioView.setVisibility(View.GONE);
        }
        ImageView ivTopicImage = itemView.findViewById(R.id.iv_topic_image);//笔记中的图片文件
        // image_list is used as a single file name under /static/upload/; tapping the thumbnail
        // opens it full screen.
        String noteImageName = item.getAsString("image_list");
        if (noteImageName != null && !noteImageName.isEmpty()) {
            ivTopicImage.setVisibility(View.VISIBLE);
            String imageUrl = com.jalbeza.setting.BibleConfig.getServerUrl(topicActivity) + "/static/upload/" + noteImageName;
            HttpUtil.loadImage(topicActivity, ivTopicImage, imageUrl, noteImageName);
            ivTopicImage.setOnClickListener(cv -> {
                showImageFullscreen(imageUrl, noteImageName);
            });
        } else {
            ivTopicImage.setVisibility(View.GONE);
        }
        // The like always uses the row's own id, for topic, comment and reply rows alike.
        ibLike.setOnClickListener(cv -> {
            clickLike(itemId, tvLikeCount, viewType, item);
        });
        // The more menu receives the shared commentList, the row object, followUserSet and this
        // adapter.
        ibMore.setOnClickListener((cv) -> {
            ForumAdapter.clickMore(topicActivity, cv, topicId, itemViewType, itemSubmitUserId, commentList, item, followUserSet, this);
        });
        ibComment.setOnClickListener((cv) -> {
            String quoteContent = null;
            // Only replies send their own content as the quote; the target id is commentId as
            // chosen above.
            if (itemViewType == TopicActivity.ENTITY_TYPE_COMMENT_COMMENT) {
                quoteContent = item.getAsString("content");//引用内容
            }
            this.topicActivity.clickReply(tvCommentCount, itemViewType, commentId, quoteContent);
        });
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) return VIEW_TYPE_TOPIC;
        JSONObject item = (JSONObject) commentList.get(position);
        if (item.optInt("loadmore") == 1) {
            return VIEW_TYPE_LOADMORE;
        }
        return VIEW_TYPE_COMMENT;
    }

    @Override
    public int getItemCount() {
        return commentList.size();
    }

    /**
     * Opens a full-screen dialog holding a zoomable PhotoView that fills it; a tap on the image
     * closes the dialog.
     */
    private void showImageFullscreen(String url, String fileName) {
        final Dialog fullscreenDialog = new Dialog(topicActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // 创建 PhotoView 实例
        PhotoView photoView = new PhotoView(topicActivity);
        photoView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        photoView.setOnViewTapListener((view, x, y) -> {//退出图片全屏显示状态
            fullscreenDialog.dismiss(); // 关闭全屏 Dialog
        });
        HttpUtil.loadImage(topicActivity, photoView, url, fileName);
        fullscreenDialog.setContentView(photoView);
        // 设置窗口尺寸为全屏
        fullscreenDialog.getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        fullscreenDialog.show();
    }
}
