/*
 * Exposes the three children of the verse layout as typed fields; its CoordinatorLayout root holds
 * a LinearLayout, a FloatingActionButton and a WebView. inflate creates the tree and delegates to
 * bind, which checks the three ids in turn and throws on the first one absent, so a constructed
 * binding always carries all three views.
 */
package com.jalbeza.bible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jalbeza.bible.R;

public final class VerseBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final LinearLayout audioLayout;

  @NonNull
  public final FloatingActionButton fabAudioView;

  @NonNull
  public final WebView verseWebView;

  private VerseBinding(@NonNull CoordinatorLayout rootView, @NonNull LinearLayout audioLayout,
      @NonNull FloatingActionButton fabAudioView, @NonNull WebView verseWebView) {
    this.rootView = rootView;
    this.audioLayout = audioLayout;
    this.fabAudioView = fabAudioView;
    this.verseWebView = verseWebView;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VerseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VerseBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToParent is not given to the inflater; parent serves only for layout parameters, and
    // the root is attached afterwards by addView when requested, so a true flag needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.verse, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VerseBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the failure below can name the missing view.
    int id;
    missingId: {
      // This id is spelled audioLayout in the resources, unlike the snake_case ids that follow, so
      // a miss here would be reported as <package>:id/audioLayout.
      id = R.id.audioLayout;
      LinearLayout audioLayout = ViewBindings.findChildViewById(rootView, id);
      if (audioLayout == null) {
        break missingId;
      }

      id = R.id.fab_audio_view;
      FloatingActionButton fabAudioView = ViewBindings.findChildViewById(rootView, id);
      if (fabAudioView == null) {
        break missingId;
      }

      id = R.id.verse_web_view;
      WebView verseWebView = ViewBindings.findChildViewById(rootView, id);
      if (verseWebView == null) {
        break missingId;
      }

      // The cast needs a CoordinatorLayout root; any other root type throws ClassCastException
      // here.
      return new VerseBinding((CoordinatorLayout) rootView, audioLayout, fabAudioView,
          verseWebView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
