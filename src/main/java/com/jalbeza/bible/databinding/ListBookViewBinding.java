/*
 * Binds the list_book_view layout, a RelativeLayout root with an indicator ImageView and two text
 * views, group_name and online_count, to typed fields. inflate creates the tree and passes it to
 * bind. bind treats the root itself as bookItemLayout and then looks up the three child ids in
 * order, throwing on the first one that is absent.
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

public final class ListBookViewBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * The same object as the root, so setting its properties changes the whole row.
   */
  @NonNull
  public final RelativeLayout bookItemLayout;

  @NonNull
  public final ImageView groupIndicator;

  @NonNull
  public final TextView groupName;

  @NonNull
  public final TextView onlineCount;

  private ListBookViewBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout bookItemLayout, @NonNull ImageView groupIndicator,
      @NonNull TextView groupName, @NonNull TextView onlineCount) {
    this.rootView = rootView;
    this.bookItemLayout = bookItemLayout;
    this.groupIndicator = groupIndicator;
    this.groupName = groupName;
    this.onlineCount = onlineCount;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListBookViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListBookViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.list_book_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListBookViewBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view is reported by name.
    int id;
    missingId: {
      // This cast runs before any id is recorded, and it cannot break out of the block. A root
      // that is not a RelativeLayout throws ClassCastException here instead.
      RelativeLayout bookItemLayout = (RelativeLayout) rootView;

      id = R.id.group_indicator;
      ImageView groupIndicator = ViewBindings.findChildViewById(rootView, id);
      if (groupIndicator == null) {
        break missingId;
      }

      id = R.id.group_name;
      TextView groupName = ViewBindings.findChildViewById(rootView, id);
      if (groupName == null) {
        break missingId;
      }

      // If group_indicator and group_name are found but this id is not, the message reports
      // online_count.
      id = R.id.online_count;
      TextView onlineCount = ViewBindings.findChildViewById(rootView, id);
      if (onlineCount == null) {
        break missingId;
      }

      // The root is passed both as rootView and as bookItemLayout.
      return new ListBookViewBinding((RelativeLayout) rootView, bookItemLayout, groupIndicator,
          groupName, onlineCount);
    }
    // id is always assigned before any break, because each break follows its own id assignment, so
    // the reported name is that of the lookup that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
