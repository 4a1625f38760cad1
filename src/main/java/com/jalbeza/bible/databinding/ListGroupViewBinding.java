/*
 * Binds the list_group_view layout, a RelativeLayout root holding an indicator ImageView and two
 * text views, group_name and online_count, to typed fields. inflate creates the tree and passes it
 * to bind. In bind, the root itself serves as groupItemLayout, and the three child ids are looked
 * up in order, with the first absent one reported.
 */
package com.jalbeza.bible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalbeza.bible.R;

public final class ListGroupViewBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView groupIndicator;

  /**
   * The root view under another name, so getRoot and groupItemLayout return the same object.
   */
  @NonNull
  public final RelativeLayout groupItemLayout;

  @NonNull
  public final TextView groupName;

  @NonNull
  public final TextView onlineCount;

  private ListGroupViewBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView groupIndicator, @NonNull RelativeLayout groupItemLayout,
      @NonNull TextView groupName, @NonNull TextView onlineCount) {
    this.rootView = rootView;
    this.groupIndicator = groupIndicator;
    this.groupItemLayout = groupItemLayout;
    this.groupName = groupName;
    this.onlineCount = onlineCount;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListGroupViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListGroupViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.list_group_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListGroupViewBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view is reported by name.
    int id;
    missingId: {
      id = R.id.group_indicator;
      ImageView groupIndicator = ViewBindings.findChildViewById(rootView, id);
      if (groupIndicator == null) {
        break missingId;
      }

      // The root is taken without a lookup and leaves id untouched. If group_name then fails, id
      // has already moved from group_indicator to group_name, and the message names the right
      // view.
      RelativeLayout groupItemLayout = (RelativeLayout) rootView;

      id = R.id.group_name;
      TextView groupName = ViewBindings.findChildViewById(rootView, id);
      if (groupName == null) {
        break missingId;
      }

      // Reaching this lookup means group_indicator and group_name are both present. A miss here
      // reports online_count.
      id = R.id.online_count;
      TextView onlineCount = ViewBindings.findChildViewById(rootView, id);
      if (onlineCount == null) {
        break missingId;
      }

      // The root is passed twice, as the private root and as groupItemLayout.
      return new ListGroupViewBinding((RelativeLayout) rootView, groupIndicator, groupItemLayout,
          groupName, onlineCount);
    }
    // The id recorded by the failed lookup is turned into its full resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
