/*
 * Binds the item_topic_recy layout, a LinearLayout whose descendants include an AudioView, a
 * CardView, image buttons, image views, text views and two inner LinearLayouts, to sixteen typed
 * fields. inflate creates the tree and passes it to bind. bind then looks up each of the sixteen
 * ids in a fixed order and stops at the first one that is absent. Because the private constructor
 * is reached only after every lookup returned a view, each public field of a built instance is
 * non-null.
 */
package com.jalbeza.bible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalbeza.audio.AudioView;
import com.jalbeza.bible.R;

public final class ItemTopicRecyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AudioView audioPlayerView;

  @NonNull
  public final CardView cardviewAvatar;

  @NonNull
  public final ImageButton commentItemMore;

  /**
   * An inner LinearLayout inside the row, found by id, and not the same object as the root.
   */
  @NonNull
  public final LinearLayout commentsLayout;

  @NonNull
  public final ImageButton ibComment;

  @NonNull
  public final ImageButton ibThumbUp;

  @NonNull
  public final ImageButton ibVerse;

  @NonNull
  public final ImageView itemTopicRecyIvPic;

  @NonNull
  public final TextView itemTopicRecyTvContent;

  @NonNull
  public final TextView itemTopicRecyTvName;

  @NonNull
  public final TextView itemTopicRecyTvTime;

  @NonNull
  public final TextView itemTopicRecyTvTitle;

  @NonNull
  public final ImageView ivTopicImage;

  /**
   * Another inner LinearLayout found by id, separate from both the root and commentsLayout.
   */
  @NonNull
  public final LinearLayout thumbUpLayout;

  @NonNull
  public final TextView tvComment;

  @NonNull
  public final TextView tvThumbUp;

  /**
   * Private, so bind is the only way to build an instance, and it runs only after all sixteen
   * lookups have succeeded.
   */
  private ItemTopicRecyBinding(@NonNull LinearLayout rootView,
      @NonNull AudioView audioPlayerView, @NonNull CardView cardviewAvatar,
      @NonNull ImageButton commentItemMore, @NonNull LinearLayout commentsLayout,
      @NonNull ImageButton ibComment, @NonNull ImageButton ibThumbUp, @NonNull ImageButton ibVerse,
      @NonNull ImageView itemTopicRecyIvPic, @NonNull TextView itemTopicRecyTvContent,
      @NonNull TextView itemTopicRecyTvName, @NonNull TextView itemTopicRecyTvTime,
      @NonNull TextView itemTopicRecyTvTitle, @NonNull ImageView ivTopicImage,
      @NonNull LinearLayout thumbUpLayout, @NonNull TextView tvComment,
      @NonNull TextView tvThumbUp) {
    this.rootView = rootView;
    this.audioPlayerView = audioPlayerView;
    this.cardviewAvatar = cardviewAvatar;
    this.commentItemMore = commentItemMore;
    this.commentsLayout = commentsLayout;
    this.ibComment = ibComment;
    this.ibThumbUp = ibThumbUp;
    this.ibVerse = ibVerse;
    this.itemTopicRecyIvPic = itemTopicRecyIvPic;
    this.itemTopicRecyTvContent = itemTopicRecyTvContent;
    this.itemTopicRecyTvName = itemTopicRecyTvName;
    this.itemTopicRecyTvTime = itemTopicRecyTvTime;
    this.itemTopicRecyTvTitle = itemTopicRecyTvTitle;
    this.ivTopicImage = ivTopicImage;
    this.thumbUpLayout = thumbUpLayout;
    this.tvComment = tvComment;
    this.tvThumbUp = tvThumbUp;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTopicRecyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTopicRecyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent lets the inflater size the root's layout parameters; attachToParent decides
    // separately whether addView runs.
    View root = inflater.inflate(R.layout.item_topic_recy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTopicRecyBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view is reported by name.
    int id;
    // Any failed lookup breaks out of this block with id still holding the id that was just tried.
    // For example, if ib_comment is the first absent view, id equals R.id.ib_comment, the eleven
    // lookups after it are never tried, and only that one id is reported even when later views are
    // also absent.
    missingId: {
      id = R.id.audio_player_view;
      // findChildViewById returns a generic type, so the found view is cast to the declared type
      // at this assignment. A view of another class under this id throws ClassCastException, not
      // the missing-view exception.
      AudioView audioPlayerView = ViewBindings.findChildViewById(rootView, id);
      if (audioPlayerView == null) {
        break missingId;
      }

      id = R.id.cardview_avatar;
      CardView cardviewAvatar = ViewBindings.findChildViewById(rootView, id);
      if (cardviewAvatar == null) {
        break missingId;
      }

      id = R.id.comment_item_more;
      ImageButton commentItemMore = ViewBindings.findChildViewById(rootView, id);
      if (commentItemMore == null) {
        break missingId;
      }

      id = R.id.comments_layout;
      LinearLayout commentsLayout = ViewBindings.findChildViewById(rootView, id);
      if (commentsLayout == null) {
        break missingId;
      }

      id = R.id.ib_comment;
      ImageButton ibComment = ViewBindings.findChildViewById(rootView, id);
      if (ibComment == null) {
        break missingId;
      }

      id = R.id.ib_thumb_up;
      ImageButton ibThumbUp = ViewBindings.findChildViewById(rootView, id);
      if (ibThumbUp == null) {
        break missingId;
      }

      id = R.id.ib_verse;
      ImageButton ibVerse = ViewBindings.findChildViewById(rootView, id);
      if (ibVerse == null) {
        break missingId;
      }

      id = R.id.item_topic_recy_iv_pic;
      ImageView itemTopicRecyIvPic = ViewBindings.findChildViewById(rootView, id);
      if (itemTopicRecyIvPic == null) {
        break missingId;
      }

      id = R.id.item_topic_recy_tv_content;
      TextView itemTopicRecyTvContent = ViewBindings.findChildViewById(rootView, id);
      if (itemTopicRecyTvContent == null) {
        break missingId;
      }

      id = R.id.item_topic_recy_tv_name;
      TextView itemTopicRecyTvName = ViewBindings.findChildViewById(rootView, id);
      if (itemTopicRecyTvName == null) {
        break missingId;
      }

      id = R.id.item_topic_recy_tv_time;
      TextView itemTopicRecyTvTime = ViewBindings.findChildViewById(rootView, id);
      if (itemTopicRecyTvTime == null) {
        break missingId;
      }

      id = R.id.item_topic_recy_tv_title;
      TextView itemTopicRecyTvTitle = ViewBindings.findChildViewById(rootView, id);
      if (itemTopicRecyTvTitle == null) {
        break missingId;
      }

      id = R.id.iv_topic_image;
      ImageView ivTopicImage = ViewBindings.findChildViewById(rootView, id);
      if (ivTopicImage == null) {
        break missingId;
      }

      id = R.id.thumb_up_layout;
      LinearLayout thumbUpLayout = ViewBindings.findChildViewById(rootView, id);
      if (thumbUpLayout == null) {
        break missingId;
      }

      id = R.id.tv_comment;
      TextView tvComment = ViewBindings.findChildViewById(rootView, id);
      if (tvComment == null) {
        break missingId;
      }

      id = R.id.tv_thumb_up;
      TextView tvThumbUp = ViewBindings.findChildViewById(rootView, id);
      if (tvThumbUp == null) {
        break missingId;
      }

      // The root cast adds one more rule: the layout's root must be a LinearLayout.
      return new ItemTopicRecyBinding((LinearLayout) rootView, audioPlayerView, cardviewAvatar,
          commentItemMore, commentsLayout, ibComment, ibThumbUp, ibVerse, itemTopicRecyIvPic,
          itemTopicRecyTvContent, itemTopicRecyTvName, itemTopicRecyTvTime, itemTopicRecyTvTitle,
          ivTopicImage, thumbUpLayout, tvComment, tvThumbUp);
    }
    // Only the first missing id reaches this point, turned into a full resource name of the form
    // package:id/entry.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure surfaces as a NullPointerException, so callers that catch a narrower exception
    // type will not intercept it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
