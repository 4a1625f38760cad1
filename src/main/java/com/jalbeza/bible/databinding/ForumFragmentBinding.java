/*
 * Inflates the forum_fragment layout and keeps typed references to its LinearLayout root and the
 * WebView with id wv_forum. Both inflate overloads end in bind, and bind can also be called on a
 * view tree that already exists. bind throws when the WebView is absent, so every instance holds
 * both views.
 */
package com.jalbeza.bible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalbeza.bible.R;

public final class ForumFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final WebView wvForum;

  private ForumFragmentBinding(@NonNull LinearLayout rootView, @NonNull WebView wvForum) {
    this.rootView = rootView;
    this.wvForum = wvForum;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ForumFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ForumFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout parameters that suit it. The
    // attach flag stays false here, and the explicit addView below does the attaching, so the root
    // is added at most once.
    View root = inflater.inflate(R.layout.forum_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ForumFragmentBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view is reported by name.
    int id;
    missingId: {
      id = R.id.wv_forum;
      WebView wvForum = ViewBindings.findChildViewById(rootView, id);
      if (wvForum == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root type fails here
      // with a ClassCastException, not the missing-view exception.
      return new ForumFragmentBinding((LinearLayout) rootView, wvForum);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
