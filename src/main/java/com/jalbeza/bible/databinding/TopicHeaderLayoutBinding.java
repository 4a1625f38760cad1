/*
 * Wraps the views of the topic_header_layout resource in one object, so callers reach each child
 * through a typed final field instead of repeated findViewById calls. Callers either inflate,
 * which creates the view tree and passes it to bind, or call bind directly on a tree they already
 * hold. bind resolves every required child in a fixed order. It then either builds the binding
 * with all fifteen views or throws naming the first id it could not find, so a returned binding
 * never holds a null field.
 */
package com.jalbeza.bible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalbeza.audio.AudioView;
import com.jalbeza.bible.R;

/**
 * Implements ViewBinding so generic code can fetch the root through getRoot; instances come only
 * from bind, since the constructor is private.
 */
public final class TopicHeaderLayoutBinding implements ViewBinding {
  /**
   * The same view that was handed to bind, narrowed to the layout's root type; getRoot returns it
   * unchanged.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed as the app's own AudioView, so the layout must declare that class or a subclass of it
   * for audio_player_view.
   */
  @NonNull
  public final AudioView audioPlayerView;

  @NonNull
  public final RelativeLayout avatarLayout;

  @NonNull
  public final ImageButton commentItemMore;

  @NonNull
  public final CardView cvAvatar;

  @NonNull
  public final ImageButton ibComment;

  @NonNull
  public final ImageButton ibLike;

  @NonNull
  public final ImageView ivTopicAvatar;

  @NonNull
  public final ImageView ivTopicImage;

  @NonNull
  public final TextView tvNickname;

  @NonNull
  public final TextView tvPostTime;

  @NonNull
  public final TextView tvQuoteContent;

  @NonNull
  public final TextView tvTopicComment;

  @NonNull
  public final TextView tvTopicContent;

  @NonNull
  public final TextView tvTopicLike;

  @NonNull
  public final TextView tvTopicTitle;

  /**
   * Only stores references; every null check has already happened in bind before this runs, which
   * is why each field can be marked NonNull.
   */
  private TopicHeaderLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull AudioView audioPlayerView, @NonNull RelativeLayout avatarLayout,
      @NonNull ImageButton commentItemMore, @NonNull CardView cvAvatar,
      @NonNull ImageButton ibComment, @NonNull ImageButton ibLike, @NonNull ImageView ivTopicAvatar,
      @NonNull ImageView ivTopicImage, @NonNull TextView tvNickname, @NonNull TextView tvPostTime,
      @NonNull TextView tvQuoteContent, @NonNull TextView tvTopicComment,
      @NonNull TextView tvTopicContent, @NonNull TextView tvTopicLike,
      @NonNull TextView tvTopicTitle) {
    this.rootView = rootView;
    this.audioPlayerView = audioPlayerView;
    this.avatarLayout = avatarLayout;
    this.commentItemMore = commentItemMore;
    this.cvAvatar = cvAvatar;
    this.ibComment = ibComment;
    this.ibLike = ibLike;
    this.ivTopicAvatar = ivTopicAvatar;
    this.ivTopicImage = ivTopicImage;
    this.tvNickname = tvNickname;
    this.tvPostTime = tvPostTime;
    this.tvQuoteContent = tvQuoteContent;
    this.tvTopicComment = tvTopicComment;
    this.tvTopicContent = tvTopicContent;
    this.tvTopicLike = tvTopicLike;
    this.tvTopicTitle = tvTopicTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so nothing is attached and the XML root's layout parameters are not
   * resolved against any container.
   */
  @NonNull
  public static TopicHeaderLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater is always given false, so parent is used only to build layout parameters;
   * attaching is done afterwards by addView when attachToParent is true, which needs a non-null
   * parent.
   */
  @NonNull
  public static TopicHeaderLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.topic_header_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // The freshly inflated tree goes through the same checks as a caller-supplied view.
    return bind(root);
  }

  /**
   * Stops at the first absent id, so if both cv_avatar and tv_nickname were missing, the message
   * would name only cv_avatar because its lookup comes earlier.
   */
  @NonNull
  public static TopicHeaderLayoutBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the failure below can name the missing view.
    int id;
    // Leaving this labeled block by break skips the return and reaches the throw with id still
    // holding the lookup that failed.
    missingId: {
      id = R.id.audio_player_view;
      AudioView audioPlayerView = ViewBindings.findChildViewById(rootView, id);
      if (audioPlayerView == null) {
        break missingId;
      }

      id = R.id.avatar_layout;
      RelativeLayout avatarLayout = ViewBindings.findChildViewById(rootView, id);
      if (avatarLayout == null) {
        break missingId;
      }

      id = R.id.comment_item_more;
      ImageButton commentItemMore = ViewBindings.findChildViewById(rootView, id);
      if (commentItemMore == null) {
        break missingId;
      }

      id = R.id.cv_avatar;
      CardView cvAvatar = ViewBindings.findChildViewById(rootView, id);
      if (cvAvatar == null) {
        break missingId;
      }

      id = R.id.ib_comment;
      ImageButton ibComment = ViewBindings.findChildViewById(rootView, id);
      if (ibComment == null) {
        break missingId;
      }

      id = R.id.ib_like;
      ImageButton ibLike = ViewBindings.findChildViewById(rootView, id);
      if (ibLike == null) {
        break missingId;
      }

      id = R.id.iv_topic_avatar;
      ImageView ivTopicAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivTopicAvatar == null) {
        break missingId;
      }

      id = R.id.iv_topic_image;
      ImageView ivTopicImage = ViewBindings.findChildViewById(rootView, id);
      if (ivTopicImage == null) {
        break missingId;
      }

      id = R.id.tv_nickname;
      TextView tvNickname = ViewBindings.findChildViewById(rootView, id);
      if (tvNickname == null) {
        break missingId;
      }

      id = R.id.tv_post_time;
      TextView tvPostTime = ViewBindings.findChildViewById(rootView, id);
      if (tvPostTime == null) {
        break missingId;
      }

      id = R.id.tv_quote_content;
      TextView tvQuoteContent = ViewBindings.findChildViewById(rootView, id);
      if (tvQuoteContent == null) {
        break missingId;
      }

      id = R.id.tv_topic_comment;
      TextView tvTopicComment = ViewBindings.findChildViewById(rootView, id);
      if (tvTopicComment == null) {
        break missingId;
      }

      id = R.id.tv_topic_content;
      TextView tvTopicContent = ViewBindings.findChildViewById(rootView, id);
      if (tvTopicContent == null) {
        break missingId;
      }

      id = R.id.tv_topic_like;
      TextView tvTopicLike = ViewBindings.findChildViewById(rootView, id);
      if (tvTopicLike == null) {
        break missingId;
      }

      id = R.id.tv_topic_title;
      TextView tvTopicTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTopicTitle == null) {
        break missingId;
      }

      // The cast requires the root to be a ConstraintLayout; any other root type raises
      // ClassCastException here rather than the missing-view error.
      return new TopicHeaderLayoutBinding((ConstraintLayout) rootView, audioPlayerView,
          avatarLayout, commentItemMore, cvAvatar, ibComment, ibLike, ivTopicAvatar, ivTopicImage,
          tvNickname, tvPostTime, tvQuoteContent, tvTopicComment, tvTopicContent, tvTopicLike,
          tvTopicTitle);
    }
    // Turns the numeric id into its full resource name, such as <package>:id/ib_like, so the
    // message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
