/*
 * Binds the layout_tab_bar layout, whose root is a RelativeLayout, to three descendants: an
 * indicator view, the LinearLayout that wraps it, and a LinearLayout that wraps the tabs. inflate
 * creates the tree and passes it to bind. bind finds the three ids in order and throws on the
 * first one that is missing.
 */
package com.jalbeza.bible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalbeza.bible.R;

public final class LayoutTabBarBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Typed as a plain View, so any view class under view_indicator satisfies the lookup.
   */
  @NonNull
  public final View viewIndicator;

  @NonNull
  public final LinearLayout viewIndicatorWrapper;

  @NonNull
  public final LinearLayout viewTabsWrapper;

  private LayoutTabBarBinding(@NonNull RelativeLayout rootView, @NonNull View viewIndicator,
      @NonNull LinearLayout viewIndicatorWrapper, @NonNull LinearLayout viewTabsWrapper) {
    this.rootView = rootView;
    this.viewIndicator = viewIndicator;
    this.viewIndicatorWrapper = viewIndicatorWrapper;
    this.viewTabsWrapper = viewTabsWrapper;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutTabBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutTabBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_tab_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutTabBarBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view is reported by name.
    int id;
    missingId: {
      id = R.id.view_indicator;
      View viewIndicator = ViewBindings.findChildViewById(rootView, id);
      if (viewIndicator == null) {
        break missingId;
      }

      // The two wrappers are assigned to LinearLayout variables, so a view of any other class
      // under these ids throws ClassCastException at the assignment. The indicator lookup above
      // has no such restriction.
      id = R.id.view_indicator_wrapper;
      LinearLayout viewIndicatorWrapper = ViewBindings.findChildViewById(rootView, id);
      if (viewIndicatorWrapper == null) {
        break missingId;
      }

      id = R.id.view_tabs_wrapper;
      LinearLayout viewTabsWrapper = ViewBindings.findChildViewById(rootView, id);
      if (viewTabsWrapper == null) {
        break missingId;
      }

      // The tree's root must be a RelativeLayout for this cast, which getRoot relies on to return
      // that type.
      return new LayoutTabBarBinding((RelativeLayout) rootView, viewIndicator,
          viewIndicatorWrapper, viewTabsWrapper);
    }
    // At this point id holds the id of the first missing view; if view_indicator was found but
    // view_indicator_wrapper was not, the message names view_indicator_wrapper.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
