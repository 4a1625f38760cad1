/*
 * Binds the bookmark_item_layout tree: a root LinearLayout, exposed both through getRoot and as
 * bookmarkItem, with one child TextView. inflate inflates the layout unattached, optionally adds
 * it to a parent, then calls bind. bind throws naming bookmark_text_view if that view is absent.
 */
package com.jalbeza.bible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalbeza.bible.R;

public final class BookmarkItemLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same object as rootView; bind assigns the root itself rather than searching for a child, so
   * there is no lookup that can fail for it.
   */
  @NonNull
  public final LinearLayout bookmarkItem;

  @NonNull
  public final TextView bookmarkTextView;

  private BookmarkItemLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout bookmarkItem, @NonNull TextView bookmarkTextView) {
    this.rootView = rootView;
    this.bookmarkItem = bookmarkItem;
    this.bookmarkTextView = bookmarkTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BookmarkItemLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BookmarkItemLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.bookmark_item_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BookmarkItemLayoutBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then names it in the error.
    int id;
    missingId: {
      // The root is cast before any id check, so a root that is not a LinearLayout throws
      // ClassCastException here, ahead of any missing-view error.
      LinearLayout bookmarkItem = (LinearLayout) rootView;

      id = R.id.bookmark_text_view;
      TextView bookmarkTextView = ViewBindings.findChildViewById(rootView, id);
      if (bookmarkTextView == null) {
        break missingId;
      }

      // Reached only when the single lookup found its TextView.
      return new BookmarkItemLayoutBinding((LinearLayout) rootView, bookmarkItem, bookmarkTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
