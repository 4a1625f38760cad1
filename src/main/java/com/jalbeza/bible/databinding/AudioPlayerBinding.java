/*
 * Wraps the audio_player layout so callers reach its download button, its play and stop buttons,
 * two text views and a seek bar through typed fields instead of repeated id lookups. Both inflate
 * overloads build the view tree and pass it to bind. bind looks up each child by id, stops at the
 * first one that is absent, and otherwise stores all of them in one instance whose getRoot returns
 * the top LinearLayout.
 */
package com.jalbeza.bible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalbeza.audio.AudioButton;
import com.jalbeza.audio.DownloadButton;
import com.jalbeza.bible.R;

public final class AudioPlayerBinding implements ViewBinding {
  /**
   * The whole inflated tree; bind casts the passed view to LinearLayout, so the layout's top
   * element must be one or a ClassCastException follows.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final DownloadButton audioDownload;

  @NonNull
  public final AudioButton audioPlay;

  @NonNull
  public final AudioButton audioStop;

  @NonNull
  public final TextView musicDuration;

  @NonNull
  public final TextView musicLabel;

  @NonNull
  public final SeekBar musicProgress;

  /**
   * Private, so bind is the only way to get an instance, and every field is non-null because bind
   * throws before reaching this call.
   */
  private AudioPlayerBinding(@NonNull LinearLayout rootView, @NonNull DownloadButton audioDownload,
      @NonNull AudioButton audioPlay, @NonNull AudioButton audioStop,
      @NonNull TextView musicDuration, @NonNull TextView musicLabel,
      @NonNull SeekBar musicProgress) {
    this.rootView = rootView;
    this.audioDownload = audioDownload;
    this.audioPlay = audioPlay;
    this.audioStop = audioStop;
    this.musicDuration = musicDuration;
    this.musicLabel = musicLabel;
    this.musicProgress = musicProgress;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AudioPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the inflater has nothing to derive layout params from, and the root stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AudioPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent but forcing false lets the inflater size the root from the container while
    // attaching happens only below, on request.
    View root = inflater.inflate(R.layout.audio_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AudioPlayerBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Breaking out of this labeled block skips the constructor and falls through with id still
    // holding the failed lookup; as lookups run top to bottom, only the first missing view is
    // named.
    missingId: {
      id = R.id.audioDownload;
      DownloadButton audioDownload = ViewBindings.findChildViewById(rootView, id);
      if (audioDownload == null) {
        break missingId;
      }

      id = R.id.audioPlay;
      AudioButton audioPlay = ViewBindings.findChildViewById(rootView, id);
      if (audioPlay == null) {
        break missingId;
      }

      id = R.id.audioStop;
      AudioButton audioStop = ViewBindings.findChildViewById(rootView, id);
      if (audioStop == null) {
        break missingId;
      }

      id = R.id.music_duration;
      TextView musicDuration = ViewBindings.findChildViewById(rootView, id);
      if (musicDuration == null) {
        break missingId;
      }

      id = R.id.music_label;
      TextView musicLabel = ViewBindings.findChildViewById(rootView, id);
      if (musicLabel == null) {
        break missingId;
      }

      id = R.id.music_progress;
      SeekBar musicProgress = ViewBindings.findChildViewById(rootView, id);
      if (musicProgress == null) {
        break missingId;
      }

      return new AudioPlayerBinding((LinearLayout) rootView, audioDownload, audioPlay, audioStop,
          musicDuration, musicLabel, musicProgress);
    }
    // Turns the numeric id into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
