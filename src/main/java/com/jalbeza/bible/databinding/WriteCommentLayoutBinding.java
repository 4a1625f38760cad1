/*
 * Gives typed access to the twenty-one child views of write_comment_layout, whose root is a
 * ScrollView; they include text fields, buttons, a checkbox, several LinearLayout containers and a
 * WaveformView. inflate builds the tree from the resource and passes it to bind, and bind may also
 * be called alone on a tree that is already inflated. bind looks up each child in field order,
 * then either constructs the binding with all of them or throws naming the first id it could not
 * resolve.
 */
package com.jalbeza.bible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalbeza.bible.R;
import com.jalbeza.bible.WaveformView;

/**
 * Built only through bind; once built, its public fields are final and cannot be pointed at other
 * views.
 */
public final class WriteCommentLayoutBinding implements ViewBinding {
  /**
   * The ScrollView passed to bind; getRoot hands it back with that type, so callers need no cast.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Declared as TextView, while btnRecord and btnCancelRecord are Button, so the layout may use
   * any TextView kind for btn_camera, btn_image and btn_mic.
   */
  @NonNull
  public final TextView btnCamera;

  @NonNull
  public final Button btnCancelRecord;

  @NonNull
  public final TextView btnImage;

  @NonNull
  public final TextView btnMic;

  @NonNull
  public final Button btnRecord;

  @NonNull
  public final CheckBox cbPublic;

  @NonNull
  public final TextView commentTitle;

  /**
   * An EditText, so callers read what the user typed from it through getText; noteContent is the
   * other editable field.
   */
  @NonNull
  public final EditText etTitle;

  @NonNull
  public final Button noteCancel;

  @NonNull
  public final EditText noteContent;

  @NonNull
  public final Button noteCopy;

  @NonNull
  public final Button noteSave;

  @NonNull
  public final TextView recordingHint;

  @NonNull
  public final LinearLayout recordingPanel;

  @NonNull
  public final LinearLayout recordingResults;

  @NonNull
  public final TextView recordingTimer;

  @NonNull
  public final LinearLayout resultsContainer;

  @NonNull
  public final LinearLayout toolbarLayout;

  @NonNull
  public final TextView topicTitle;

  @NonNull
  public final LinearLayout topicTitleLayout;

  /**
   * Typed as the app's own WaveformView, so its own methods can be called without casting.
   */
  @NonNull
  public final WaveformView waveformDisplay;

  /**
   * Stores references only; by the time it runs, bind has already confirmed that each one was
   * found.
   */
  private WriteCommentLayoutBinding(@NonNull ScrollView rootView, @NonNull TextView btnCamera,
      @NonNull Button btnCancelRecord, @NonNull TextView btnImage, @NonNull TextView btnMic,
      @NonNull Button btnRecord, @NonNull CheckBox cbPublic, @NonNull TextView commentTitle,
      @NonNull EditText etTitle, @NonNull Button noteCancel, @NonNull EditText noteContent,
      @NonNull Button noteCopy, @NonNull Button noteSave, @NonNull TextView recordingHint,
      @NonNull LinearLayout recordingPanel, @NonNull LinearLayout recordingResults,
      @NonNull TextView recordingTimer, @NonNull LinearLayout resultsContainer,
      @NonNull LinearLayout toolbarLayout, @NonNull TextView topicTitle,
      @NonNull LinearLayout topicTitleLayout, @NonNull WaveformView waveformDisplay) {
    this.rootView = rootView;
    this.btnCamera = btnCamera;
    this.btnCancelRecord = btnCancelRecord;
    this.btnImage = btnImage;
    this.btnMic = btnMic;
    this.btnRecord = btnRecord;
    this.cbPublic = cbPublic;
    this.commentTitle = commentTitle;
    this.etTitle = etTitle;
    this.noteCancel = noteCancel;
    this.noteContent = noteContent;
    this.noteCopy = noteCopy;
    this.noteSave = noteSave;
    this.recordingHint = recordingHint;
    this.recordingPanel = recordingPanel;
    this.recordingResults = recordingResults;
    this.recordingTimer = recordingTimer;
    this.resultsContainer = resultsContainer;
    this.toolbarLayout = toolbarLayout;
    this.topicTitle = topicTitle;
    this.topicTitleLayout = topicTitleLayout;
    this.waveformDisplay = waveformDisplay;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * No parent: nothing is attached and the XML root's layout parameters are not resolved against
   * any container.
   */
  @NonNull
  public static WriteCommentLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater is always asked not to attach; parent only provides layout parameters, and
   * addView attaches the root afterwards when attachToParent is true, which needs parent to be
   * non-null.
   */
  @NonNull
  public static WriteCommentLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.write_comment_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * With twenty-one lookups in alphabetical field order, the reported id is the earliest missing
   * one; if note_save and recording_hint were both absent, the message names note_save and
   * recording_hint is never checked.
   */
  @NonNull
  public static WriteCommentLayoutBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the failure below can name the missing view.
    int id;
    // Every break from this block lands on the throw below, skipping the return, with id holding
    // the lookup that just failed.
    missingId: {
      id = R.id.btn_camera;
      TextView btnCamera = ViewBindings.findChildViewById(rootView, id);
      if (btnCamera == null) {
        break missingId;
      }

      id = R.id.btn_cancel_record;
      Button btnCancelRecord = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelRecord == null) {
        break missingId;
      }

      id = R.id.btn_image;
      TextView btnImage = ViewBindings.findChildViewById(rootView, id);
      if (btnImage == null) {
        break missingId;
      }

      id = R.id.btn_mic;
      TextView btnMic = ViewBindings.findChildViewById(rootView, id);
      if (btnMic == null) {
        break missingId;
      }

      id = R.id.btn_record;
      Button btnRecord = ViewBindings.findChildViewById(rootView, id);
      if (btnRecord == null) {
        break missingId;
      }

      id = R.id.cb_public;
      CheckBox cbPublic = ViewBindings.findChildViewById(rootView, id);
      if (cbPublic == null) {
        break missingId;
      }

      id = R.id.comment_title;
      TextView commentTitle = ViewBindings.findChildViewById(rootView, id);
      if (commentTitle == null) {
        break missingId;
      }

      id = R.id.et_title;
      EditText etTitle = ViewBindings.findChildViewById(rootView, id);
      if (etTitle == null) {
        break missingId;
      }

      id = R.id.note_cancel;
      Button noteCancel = ViewBindings.findChildViewById(rootView, id);
      if (noteCancel == null) {
        break missingId;
      }

      id = R.id.note_content;
      EditText noteContent = ViewBindings.findChildViewById(rootView, id);
      if (noteContent == null) {
        break missingId;
      }

      id = R.id.note_copy;
      Button noteCopy = ViewBindings.findChildViewById(rootView, id);
      if (noteCopy == null) {
        break missingId;
      }

      id = R.id.note_save;
      Button noteSave = ViewBindings.findChildViewById(rootView, id);
      if (noteSave == null) {
        break missingId;
      }

      id = R.id.recording_hint;
      TextView recordingHint = ViewBindings.findChildViewById(rootView, id);
      if (recordingHint == null) {
        break missingId;
      }

      // recording_panel, recording_results and results_container are each required, so removing
      // any of them from the XML makes bind throw even if the screen never shows it.
      id = R.id.recording_panel;
      LinearLayout recordingPanel = ViewBindings.findChildViewById(rootView, id);
      if (recordingPanel == null) {
        break missingId;
      }

      id = R.id.recording_results;
      LinearLayout recordingResults = ViewBindings.findChildViewById(rootView, id);
      if (recordingResults == null) {
        break missingId;
      }

      id = R.id.recording_timer;
      TextView recordingTimer = ViewBindings.findChildViewById(rootView, id);
      if (recordingTimer == null) {
        break missingId;
      }

      id = R.id.results_container;
      LinearLayout resultsContainer = ViewBindings.findChildViewById(rootView, id);
      if (resultsContainer == null) {
        break missingId;
      }

      id = R.id.toolbar_layout;
      LinearLayout toolbarLayout = ViewBindings.findChildViewById(rootView, id);
      if (toolbarLayout == null) {
        break missingId;
      }

      id = R.id.topic_title;
      TextView topicTitle = ViewBindings.findChildViewById(rootView, id);
      if (topicTitle == null) {
        break missingId;
      }

      id = R.id.topic_title_layout;
      LinearLayout topicTitleLayout = ViewBindings.findChildViewById(rootView, id);
      if (topicTitleLayout == null) {
        break missingId;
      }

      id = R.id.waveform_display;
      // Requires the XML to declare com.jalbeza.bible.WaveformView, or a subclass of it, for this
      // id.
      WaveformView waveformDisplay = ViewBindings.findChildViewById(rootView, id);
      if (waveformDisplay == null) {
        break missingId;
      }

      // The root must be a ScrollView or a subclass of it; otherwise this cast throws
      // ClassCastException after all twenty-one lookups have succeeded.
      return new WriteCommentLayoutBinding((ScrollView) rootView, btnCamera, btnCancelRecord,
          btnImage, btnMic, btnRecord, cbPublic, commentTitle, etTitle, noteCancel, noteContent,
          noteCopy, noteSave, recordingHint, recordingPanel, recordingResults, recordingTimer,
          resultsContainer, toolbarLayout, topicTitle, topicTitleLayout, waveformDisplay);
    }
    // Resolves the failing numeric id into its full name, for instance
    // <package>:id/waveform_display, so the message says which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException rather than as an inflation exception, so a handler for
    // InflateException does not catch it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
