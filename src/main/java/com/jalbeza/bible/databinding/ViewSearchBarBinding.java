/*
 * Binds the view_search_bar layout, whose LinearLayout root holds a SearchView and a TabLayout.
 * bind finds the two children by id and also exposes the root a second time as searchContainer, so
 * only the SearchView and the tabs can trigger the missing-view error.
 */
package com.jalbeza.bible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.tabs.TabLayout;
import com.jalbeza.bible.R;

public final class ViewSearchBarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SearchView customSearchView;

  /**
   * Refers to the same object as rootView, not to a child, so changes made through it affect the
   * root itself.
   */
  @NonNull
  public final LinearLayout searchContainer;

  @NonNull
  public final TabLayout searchTabs;

  private ViewSearchBarBinding(@NonNull LinearLayout rootView,
      @NonNull SearchView customSearchView, @NonNull LinearLayout searchContainer,
      @NonNull TabLayout searchTabs) {
    this.rootView = rootView;
    this.customSearchView = customSearchView;
    this.searchContainer = searchContainer;
    this.searchTabs = searchTabs;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSearchBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewSearchBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout parameters; attaching happens through addView when asked, which
    // needs parent to be non-null.
    View root = inflater.inflate(R.layout.view_search_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewSearchBarBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the failure below can name the missing view.
    int id;
    missingId: {
      id = R.id.custom_search_view;
      SearchView customSearchView = ViewBindings.findChildViewById(rootView, id);
      if (customSearchView == null) {
        break missingId;
      }

      // No lookup happens here: the root itself becomes searchContainer and id stays on
      // custom_search_view until the next lookup. A root that is not a LinearLayout throws
      // ClassCastException at this point, before search_tabs is checked.
      LinearLayout searchContainer = (LinearLayout) rootView;

      id = R.id.search_tabs;
      TabLayout searchTabs = ViewBindings.findChildViewById(rootView, id);
      if (searchTabs == null) {
        break missingId;
      }

      return new ViewSearchBarBinding((LinearLayout) rootView, customSearchView, searchContainer,
          searchTabs);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
