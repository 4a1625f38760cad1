/*
 * Turns the bilingual_setting layout into a typed holder of its 24 descendant views plus the root
 * LinearLayout. Callers either call inflate, or call bind directly on a tree that was already
 * inflated. inflate inflates the layout unattached, adds it to a parent only on request, and
 * passes the root to bind. bind looks up each required id under the root in a fixed sequence. It
 * either builds the holder with every view present or throws as soon as one is missing, so a
 * returned instance never holds a null field.
 */
package com.jalbeza.bible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalbeza.bible.R;

/**
 * Each public field is final and assigned once in the private constructor, which only bind calls,
 * so instances come solely from bind or from the inflate overloads that end in it.
 */
public final class BilingualSettingBinding implements ViewBinding {
  /**
   * The view bind received, cast to LinearLayout; getRoot hands back this same reference.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Like every other public field, these CheckBoxes are descendants of rootView located by id in
   * bind; none can be the root itself, because findChildViewById searches only the root's children
   * and their subtrees.
   */
  @NonNull
  public final CheckBox bibleEnglish;

  @NonNull
  public final CheckBox bibleLocal;

  @NonNull
  public final CheckBox biblePinyin;

  /**
   * The seven bibleVersion* buttons are separate fields; this class never links them to
   * englishVersionGroup or any other RadioGroup, so group membership comes from the layout file
   * alone.
   */
  @NonNull
  public final RadioButton bibleVersionEsv;

  @NonNull
  public final RadioButton bibleVersionKjv;

  @NonNull
  public final TextView bibleVersionLabel;

  @NonNull
  public final RadioButton bibleVersionMsg;

  @NonNull
  public final RadioButton bibleVersionNasb;

  @NonNull
  public final RadioButton bibleVersionNiv;

  @NonNull
  public final RadioButton bibleVersionNlt;

  @NonNull
  public final RadioButton bibleVersionWeb;

  /**
   * Although it is a LinearLayout like the root, this is a descendant found by id, not rootView
   * itself.
   */
  @NonNull
  public final LinearLayout bilingualSetting;

  @NonNull
  public final LinearLayout bilingualVersionLayout;

  @NonNull
  public final RadioGroup englishVersionGroup;

  @NonNull
  public final TextView englishVersionLabel;

  @NonNull
  public final LinearLayout englishVersionLayout;

  @NonNull
  public final LinearLayout esvAudioLayout;

  @NonNull
  public final RadioGroup esvAudioTypeGroup;

  @NonNull
  public final RadioButton esvAudioTypeNotSync;

  @NonNull
  public final RadioButton esvAudioTypeSync;

  @NonNull
  public final RadioButton kjvAudioTypeDrama;

  @NonNull
  public final RadioGroup kjvAudioTypeGroup;

  @NonNull
  public final RadioButton kjvAudioTypeSync;

  /**
   * Typed as the AndroidX appcompat Toolbar, so the layout must use that class or the typed
   * assignment in bind throws ClassCastException.
   */
  @NonNull
  public final Toolbar toolBar;

  /**
   * Stores the views bind has already checked for null, without any further lookup or validation.
   */
  private BilingualSettingBinding(@NonNull LinearLayout rootView, @NonNull CheckBox bibleEnglish,
      @NonNull CheckBox bibleLocal, @NonNull CheckBox biblePinyin,
      @NonNull RadioButton bibleVersionEsv, @NonNull RadioButton bibleVersionKjv,
      @NonNull TextView bibleVersionLabel, @NonNull RadioButton bibleVersionMsg,
      @NonNull RadioButton bibleVersionNasb, @NonNull RadioButton bibleVersionNiv,
      @NonNull RadioButton bibleVersionNlt, @NonNull RadioButton bibleVersionWeb,
      @NonNull LinearLayout bilingualSetting, @NonNull LinearLayout bilingualVersionLayout,
      @NonNull RadioGroup englishVersionGroup, @NonNull TextView englishVersionLabel,
      @NonNull LinearLayout englishVersionLayout, @NonNull LinearLayout esvAudioLayout,
      @NonNull RadioGroup esvAudioTypeGroup, @NonNull RadioButton esvAudioTypeNotSync,
      @NonNull RadioButton esvAudioTypeSync, @NonNull RadioButton kjvAudioTypeDrama,
      @NonNull RadioGroup kjvAudioTypeGroup, @NonNull RadioButton kjvAudioTypeSync,
      @NonNull Toolbar toolBar) {
    this.rootView = rootView;
    this.bibleEnglish = bibleEnglish;
    this.bibleLocal = bibleLocal;
    this.biblePinyin = biblePinyin;
    this.bibleVersionEsv = bibleVersionEsv;
    this.bibleVersionKjv = bibleVersionKjv;
    this.bibleVersionLabel = bibleVersionLabel;
    this.bibleVersionMsg = bibleVersionMsg;
    this.bibleVersionNasb = bibleVersionNasb;
    this.bibleVersionNiv = bibleVersionNiv;
    this.bibleVersionNlt = bibleVersionNlt;
    this.bibleVersionWeb = bibleVersionWeb;
    this.bilingualSetting = bilingualSetting;
    this.bilingualVersionLayout = bilingualVersionLayout;
    this.englishVersionGroup = englishVersionGroup;
    this.englishVersionLabel = englishVersionLabel;
    this.englishVersionLayout = englishVersionLayout;
    this.esvAudioLayout = esvAudioLayout;
    this.esvAudioTypeGroup = esvAudioTypeGroup;
    this.esvAudioTypeNotSync = esvAudioTypeNotSync;
    this.esvAudioTypeSync = esvAudioTypeSync;
    this.kjvAudioTypeDrama = kjvAudioTypeDrama;
    this.kjvAudioTypeGroup = kjvAudioTypeGroup;
    this.kjvAudioTypeSync = kjvAudioTypeSync;
    this.toolBar = toolBar;
  }

  /**
   * Returns the same LinearLayout object that was passed to bind, not a child of it.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching, so the root's layout_ attributes from the XML are
   * not turned into LayoutParams.
   */
  @NonNull
  public static BilingualSettingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent is honoured only through addView below, so parent must be non-null whenever
   * attachToParent is true.
   */
  @NonNull
  public static BilingualSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build LayoutParams suited to parent without
    // adding the view, which leaves attaching to the step below.
    View root = inflater.inflate(R.layout.bilingual_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attach, but the lookups search only the inflated tree, so the result
    // is the same whether or not it joined parent.
    return bind(root);
  }

  /**
   * Resolves every required id under rootView. rootView must be a LinearLayout, but that cast is
   * checked only after all 24 lookups have succeeded.
   */
  @NonNull
  public static BilingualSettingBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then names it in the error.
    int id;
    // Each failed lookup breaks out of this labelled block straight to the error code after it; a
    // successful run never leaves the block normally, because it ends with a return.
    missingId: {
      // Lookup order decides which id is reported: if bible_local and toolBar were both absent,
      // the second check stops at bible_local and toolBar is never searched.
      id = R.id.bible_english;
      CheckBox bibleEnglish = ViewBindings.findChildViewById(rootView, id);
      if (bibleEnglish == null) {
        break missingId;
      }

      id = R.id.bible_local;
      CheckBox bibleLocal = ViewBindings.findChildViewById(rootView, id);
      if (bibleLocal == null) {
        break missingId;
      }

      id = R.id.bible_pinyin;
      CheckBox biblePinyin = ViewBindings.findChildViewById(rootView, id);
      if (biblePinyin == null) {
        break missingId;
      }

      id = R.id.bible_version_esv;
      RadioButton bibleVersionEsv = ViewBindings.findChildViewById(rootView, id);
      if (bibleVersionEsv == null) {
        break missingId;
      }

      id = R.id.bible_version_kjv;
      RadioButton bibleVersionKjv = ViewBindings.findChildViewById(rootView, id);
      if (bibleVersionKjv == null) {
        break missingId;
      }

      id = R.id.bible_version_label;
      TextView bibleVersionLabel = ViewBindings.findChildViewById(rootView, id);
      if (bibleVersionLabel == null) {
        break missingId;
      }

      id = R.id.bible_version_msg;
      RadioButton bibleVersionMsg = ViewBindings.findChildViewById(rootView, id);
      if (bibleVersionMsg == null) {
        break missingId;
      }

      id = R.id.bible_version_nasb;
      RadioButton bibleVersionNasb = ViewBindings.findChildViewById(rootView, id);
      if (bibleVersionNasb == null) {
        break missingId;
      }

      id = R.id.bible_version_niv;
      RadioButton bibleVersionNiv = ViewBindings.findChildViewById(rootView, id);
      if (bibleVersionNiv == null) {
        break missingId;
      }

      id = R.id.bible_version_nlt;
      RadioButton bibleVersionNlt = ViewBindings.findChildViewById(rootView, id);
      if (bibleVersionNlt == null) {
        break missingId;
      }

      id = R.id.bible_version_web;
      RadioButton bibleVersionWeb = ViewBindings.findChildViewById(rootView, id);
      if (bibleVersionWeb == null) {
        break missingId;
      }

      // The result must be a LinearLayout descendant distinct from the root, since the root itself
      // is never matched by this search.
      id = R.id.bilingual_setting;
      LinearLayout bilingualSetting = ViewBindings.findChildViewById(rootView, id);
      if (bilingualSetting == null) {
        break missingId;
      }

      id = R.id.bilingualVersionLayout;
      LinearLayout bilingualVersionLayout = ViewBindings.findChildViewById(rootView, id);
      if (bilingualVersionLayout == null) {
        break missingId;
      }

      id = R.id.englishVersionGroup;
      RadioGroup englishVersionGroup = ViewBindings.findChildViewById(rootView, id);
      if (englishVersionGroup == null) {
        break missingId;
      }

      id = R.id.english_version_label;
      TextView englishVersionLabel = ViewBindings.findChildViewById(rootView, id);
      if (englishVersionLabel == null) {
        break missingId;
      }

      id = R.id.englishVersionLayout;
      LinearLayout englishVersionLayout = ViewBindings.findChildViewById(rootView, id);
      if (englishVersionLayout == null) {
        break missingId;
      }

      id = R.id.esv_audio_layout;
      LinearLayout esvAudioLayout = ViewBindings.findChildViewById(rootView, id);
      if (esvAudioLayout == null) {
        break missingId;
      }

      id = R.id.esvAudioTypeGroup;
      RadioGroup esvAudioTypeGroup = ViewBindings.findChildViewById(rootView, id);
      if (esvAudioTypeGroup == null) {
        break missingId;
      }

      id = R.id.esv_audio_type_not_sync;
      RadioButton esvAudioTypeNotSync = ViewBindings.findChildViewById(rootView, id);
      if (esvAudioTypeNotSync == null) {
        break missingId;
      }

      id = R.id.esv_audio_type_sync;
      RadioButton esvAudioTypeSync = ViewBindings.findChildViewById(rootView, id);
      if (esvAudioTypeSync == null) {
        break missingId;
      }

      id = R.id.kjv_audio_type_drama;
      RadioButton kjvAudioTypeDrama = ViewBindings.findChildViewById(rootView, id);
      if (kjvAudioTypeDrama == null) {
        break missingId;
      }

      id = R.id.kjvAudioTypeGroup;
      RadioGroup kjvAudioTypeGroup = ViewBindings.findChildViewById(rootView, id);
      if (kjvAudioTypeGroup == null) {
        break missingId;
      }

      id = R.id.kjv_audio_type_sync;
      RadioButton kjvAudioTypeSync = ViewBindings.findChildViewById(rootView, id);
      if (kjvAudioTypeSync == null) {
        break missingId;
      }

      // Last of the 24 lookups; getting past it means every earlier check found its view.
      id = R.id.toolBar;
      Toolbar toolBar = ViewBindings.findChildViewById(rootView, id);
      if (toolBar == null) {
        break missingId;
      }

      // The LinearLayout cast happens only here, so a root of another type throws
      // ClassCastException rather than the missing-view error.
      return new BilingualSettingBinding((LinearLayout) rootView, bibleEnglish, bibleLocal,
          biblePinyin, bibleVersionEsv, bibleVersionKjv, bibleVersionLabel, bibleVersionMsg,
          bibleVersionNasb, bibleVersionNiv, bibleVersionNlt, bibleVersionWeb, bilingualSetting,
          bilingualVersionLayout, englishVersionGroup, englishVersionLabel, englishVersionLayout,
          esvAudioLayout, esvAudioTypeGroup, esvAudioTypeNotSync, esvAudioTypeSync,
          kjvAudioTypeDrama, kjvAudioTypeGroup, kjvAudioTypeSync, toolBar);
    }
    // getResourceName gives the full package:type/entry form, so a missing toolBar would be
    // reported as a name ending in :id/toolBar.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown from bind itself, so both inflate overloads propagate it too and no partially filled
    // holder is ever returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
