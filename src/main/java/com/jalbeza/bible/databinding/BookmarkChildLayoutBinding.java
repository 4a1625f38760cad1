/*
 * Wraps the bookmark_child_layout tree, a LinearLayout root with one TextView, in a typed holder.
 * The inflate overloads inflate the layout unattached, optionally add it to a parent and delegate
 * to bind. bind finds tv_bookmark_content under the root and throws with that id's resource name
 * if it is absent.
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

public final class BookmarkChildLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvBookmarkContent;

  private BookmarkChildLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull TextView tvBookmarkContent) {
    this.rootView = rootView;
    this.tvBookmarkContent = tvBookmarkContent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BookmarkChildLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BookmarkChildLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent, when given, only supplies LayoutParams here; attaching happens solely through
    // addView and needs a non-null parent.
    View root = inflater.inflate(R.layout.bookmark_child_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BookmarkChildLayoutBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then names it in the error.
    int id;
    missingId: {
      id = R.id.tv_bookmark_content;
      TextView tvBookmarkContent = ViewBindings.findChildViewById(rootView, id);
      if (tvBookmarkContent == null) {
        break missingId;
      }

      // The root cast is checked only here, so a root that is not a LinearLayout fails with
      // ClassCastException after the TextView was found.
      return new BookmarkChildLayoutBinding((LinearLayout) rootView, tvBookmarkContent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
