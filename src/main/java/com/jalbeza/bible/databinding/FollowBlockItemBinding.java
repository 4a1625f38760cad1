/*
 * Binds follow_block_item, a row whose LinearLayout root holds a CardView, an avatar image, a
 * nickname text, a flag image and a more button. Inflate creates the row, and bind checks five
 * child ids in a fixed order. Bind either returns a populated object or throws with the name of
 * the first missing id.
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

import com.jalbeza.bible.R;

public final class FollowBlockItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CardView cardviewAvatar;

  @NonNull
  public final ImageButton ibItemMore;

  /**
   * ivAvatar and ivFollowBlockFlag are both ImageView, so only the id decides which field each one
   * fills.
   */
  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final ImageView ivFollowBlockFlag;

  @NonNull
  public final TextView tvNickname;

  private FollowBlockItemBinding(@NonNull LinearLayout rootView, @NonNull CardView cardviewAvatar,
      @NonNull ImageButton ibItemMore, @NonNull ImageView ivAvatar,
      @NonNull ImageView ivFollowBlockFlag, @NonNull TextView tvNickname) {
    this.rootView = rootView;
    this.cardviewAvatar = cardviewAvatar;
    this.ibItemMore = ibItemMore;
    this.ivAvatar = ivAvatar;
    this.ivFollowBlockFlag = ivFollowBlockFlag;
    this.tvNickname = tvNickname;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FollowBlockItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FollowBlockItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Uses parent only for layout parameters. The view is added to parent only when attachToParent
    // is true, and a null parent is then not allowed.
    View root = inflater.inflate(R.layout.follow_block_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FollowBlockItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Lookups go cardview_avatar, ib_item_more, iv_avatar, iv_follow_block_flag, tv_nickname.
      // If, say, the last two are both missing, only iv_follow_block_flag is reported, because the
      // block stops at the first null.
      id = R.id.cardview_avatar;
      CardView cardviewAvatar = ViewBindings.findChildViewById(rootView, id);
      if (cardviewAvatar == null) {
        break missingId;
      }

      id = R.id.ib_item_more;
      ImageButton ibItemMore = ViewBindings.findChildViewById(rootView, id);
      if (ibItemMore == null) {
        break missingId;
      }

      id = R.id.iv_avatar;
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.iv_follow_block_flag;
      ImageView ivFollowBlockFlag = ViewBindings.findChildViewById(rootView, id);
      if (ivFollowBlockFlag == null) {
        break missingId;
      }

      id = R.id.tv_nickname;
      TextView tvNickname = ViewBindings.findChildViewById(rootView, id);
      if (tvNickname == null) {
        break missingId;
      }

      // Casting rootView requires the row's root to be a LinearLayout; any other root type throws
      // ClassCastException.
      return new FollowBlockItemBinding((LinearLayout) rootView, cardviewAvatar, ibItemMore,
          ivAvatar, ivFollowBlockFlag, tvNickname);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
