/*
 * Inflates the activity_player layout and binds its FrameLayout root and 29 child views to public
 * final fields of their exact widget types. Those views include a media3 PlayerView, a
 * DefaultTimeBar, a SeekBar, ImageButtons, Buttons, TextViews and LinearLayout containers. The two
 * inflate overloads feed bind, and only bind calls the private constructor, so every instance has
 * passed all 29 lookups. A missing view stops bind at once with an exception naming that view's
 * resource id, and nothing is partially bound.
 */
package com.evlaro.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evlaro.tv.R;

public final class ActivityPlayerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Each public field is written once in the constructor from a lookup that has already passed its
   * null check, so readers need no null test and cannot reassign it.
   */
  @NonNull
  public final TextView audioStatusText;

  @NonNull
  public final LinearLayout bottomBar;

  @NonNull
  public final Button btnAudioOriginal;

  @NonNull
  public final Button btnAudioStereo20;

  @NonNull
  public final Button btnAudioTracks;

  @NonNull
  public final Button btnBackToEvlaro;

  @NonNull
  public final Button btnErrorBack;

  @NonNull
  public final Button btnErrorRetry;

  @NonNull
  public final Button btnErrorStereoFallback;

  @NonNull
  public final Button btnErrorWebFallback;

  /**
   * btnForward, btnFullscreen, btnPlayPause, btnRewind and btnVolumeMute are ImageButtons, while
   * the other btn fields are Buttons. bind declares each local with the same type as its field, so
   * changing a widget's class in the layout without changing it here fails at that lookup.
   */
  @NonNull
  public final ImageButton btnForward;

  @NonNull
  public final ImageButton btnFullscreen;

  @NonNull
  public final ImageButton btnPlayPause;

  @NonNull
  public final ImageButton btnRewind;

  @NonNull
  public final Button btnSubtitles;

  @NonNull
  public final ImageButton btnVolumeMute;

  @NonNull
  public final ProgressBar bufferingIndicator;

  @NonNull
  public final LinearLayout centerControls;

  @NonNull
  public final RelativeLayout controlsOverlay;

  @NonNull
  public final TextView durationText;

  @NonNull
  public final TextView errorDetailText;

  @NonNull
  public final LinearLayout errorPanel;

  @NonNull
  public final TextView playerSubtitle;

  @NonNull
  public final TextView playerTitle;

  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final TextView positionText;

  @NonNull
  public final DefaultTimeBar timeBar;

  @NonNull
  public final LinearLayout topBar;

  @NonNull
  public final SeekBar volumeSeekBar;

  /**
   * Private, so bind is the only caller. Its 30 parameters follow bind's alphabetical lookup
   * order, and because many share a type, swapping two Buttons or two TextViews would still
   * compile but wire the wrong view to a field.
   */
  private ActivityPlayerBinding(@NonNull FrameLayout rootView, @NonNull TextView audioStatusText,
      @NonNull LinearLayout bottomBar, @NonNull Button btnAudioOriginal,
      @NonNull Button btnAudioStereo20, @NonNull Button btnAudioTracks,
      @NonNull Button btnBackToEvlaro, @NonNull Button btnErrorBack, @NonNull Button btnErrorRetry,
      @NonNull Button btnErrorStereoFallback, @NonNull Button btnErrorWebFallback,
      @NonNull ImageButton btnForward, @NonNull ImageButton btnFullscreen,
      @NonNull ImageButton btnPlayPause, @NonNull ImageButton btnRewind,
      @NonNull Button btnSubtitles, @NonNull ImageButton btnVolumeMute,
      @NonNull ProgressBar bufferingIndicator, @NonNull LinearLayout centerControls,
      @NonNull RelativeLayout controlsOverlay, @NonNull TextView durationText,
      @NonNull TextView errorDetailText, @NonNull LinearLayout errorPanel,
      @NonNull TextView playerSubtitle, @NonNull TextView playerTitle,
      @NonNull PlayerView playerView, @NonNull TextView positionText,
      @NonNull DefaultTimeBar timeBar, @NonNull LinearLayout topBar,
      @NonNull SeekBar volumeSeekBar) {
    this.rootView = rootView;
    this.audioStatusText = audioStatusText;
    this.bottomBar = bottomBar;
    this.btnAudioOriginal = btnAudioOriginal;
    this.btnAudioStereo20 = btnAudioStereo20;
    this.btnAudioTracks = btnAudioTracks;
    this.btnBackToEvlaro = btnBackToEvlaro;
    this.btnErrorBack = btnErrorBack;
    this.btnErrorRetry = btnErrorRetry;
    this.btnErrorStereoFallback = btnErrorStereoFallback;
    this.btnErrorWebFallback = btnErrorWebFallback;
    this.btnForward = btnForward;
    this.btnFullscreen = btnFullscreen;
    this.btnPlayPause = btnPlayPause;
    this.btnRewind = btnRewind;
    this.btnSubtitles = btnSubtitles;
    this.btnVolumeMute = btnVolumeMute;
    this.bufferingIndicator = bufferingIndicator;
    this.centerControls = centerControls;
    this.controlsOverlay = controlsOverlay;
    this.durationText = durationText;
    this.errorDetailText = errorDetailText;
    this.errorPanel = errorPanel;
    this.playerSubtitle = playerSubtitle;
    this.playerTitle = playerTitle;
    this.playerView = playerView;
    this.positionText = positionText;
    this.timeBar = timeBar;
    this.topBar = topBar;
    this.volumeSeekBar = volumeSeekBar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the same root view that bind received, not a copy.
    return rootView;
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with a null parent and no attachment; the root is returned
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the inflater only uses parent to create layout params. The
    // explicit addView below does the attaching and needs a non-null parent when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.activity_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // All view lookup and validation happens in bind, so an inflated layout that lacks any
    // required id throws here rather than returning.
    return bind(root);
  }

  @NonNull
  public static ActivityPlayerBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    // The labeled block lets any failed lookup jump past the constructor call to the error path,
    // with id still holding the failing id.
    missingId: {
      // Lookups run in alphabetical field order, and the first absent view ends the search. If
      // bottomBar and topBar are both missing, only bottomBar is reported.
      id = R.id.audioStatusText;
      // findChildViewById infers its return type from this local, so a view of another class under
      // this id throws ClassCastException at the assignment, not the missing-view error.
      TextView audioStatusText = ViewBindings.findChildViewById(rootView, id);
      if (audioStatusText == null) {
        break missingId;
      }

      id = R.id.bottomBar;
      LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.btnAudioOriginal;
      Button btnAudioOriginal = ViewBindings.findChildViewById(rootView, id);
      if (btnAudioOriginal == null) {
        break missingId;
      }

      id = R.id.btnAudioStereo20;
      Button btnAudioStereo20 = ViewBindings.findChildViewById(rootView, id);
      if (btnAudioStereo20 == null) {
        break missingId;
      }

      id = R.id.btnAudioTracks;
      Button btnAudioTracks = ViewBindings.findChildViewById(rootView, id);
      if (btnAudioTracks == null) {
        break missingId;
      }

      id = R.id.btnBackToEvlaro;
      Button btnBackToEvlaro = ViewBindings.findChildViewById(rootView, id);
      if (btnBackToEvlaro == null) {
        break missingId;
      }

      id = R.id.btnErrorBack;
      Button btnErrorBack = ViewBindings.findChildViewById(rootView, id);
      if (btnErrorBack == null) {
        break missingId;
      }

      id = R.id.btnErrorRetry;
      Button btnErrorRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnErrorRetry == null) {
        break missingId;
      }

      id = R.id.btnErrorStereoFallback;
      Button btnErrorStereoFallback = ViewBindings.findChildViewById(rootView, id);
      if (btnErrorStereoFallback == null) {
        break missingId;
      }

      id = R.id.btnErrorWebFallback;
      Button btnErrorWebFallback = ViewBindings.findChildViewById(rootView, id);
      if (btnErrorWebFallback == null) {
        break missingId;
      }

      id = R.id.btnForward;
      ImageButton btnForward = ViewBindings.findChildViewById(rootView, id);
      if (btnForward == null) {
        break missingId;
      }

      id = R.id.btnFullscreen;
      ImageButton btnFullscreen = ViewBindings.findChildViewById(rootView, id);
      if (btnFullscreen == null) {
        break missingId;
      }

      id = R.id.btnPlayPause;
      ImageButton btnPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayPause == null) {
        break missingId;
      }

      id = R.id.btnRewind;
      ImageButton btnRewind = ViewBindings.findChildViewById(rootView, id);
      if (btnRewind == null) {
        break missingId;
      }

      id = R.id.btnSubtitles;
      Button btnSubtitles = ViewBindings.findChildViewById(rootView, id);
      if (btnSubtitles == null) {
        break missingId;
      }

      id = R.id.btnVolumeMute;
      ImageButton btnVolumeMute = ViewBindings.findChildViewById(rootView, id);
      if (btnVolumeMute == null) {
        break missingId;
      }

      id = R.id.bufferingIndicator;
      ProgressBar bufferingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (bufferingIndicator == null) {
        break missingId;
      }

      id = R.id.centerControls;
      LinearLayout centerControls = ViewBindings.findChildViewById(rootView, id);
      if (centerControls == null) {
        break missingId;
      }

      id = R.id.controlsOverlay;
      RelativeLayout controlsOverlay = ViewBindings.findChildViewById(rootView, id);
      if (controlsOverlay == null) {
        break missingId;
      }

      id = R.id.durationText;
      TextView durationText = ViewBindings.findChildViewById(rootView, id);
      if (durationText == null) {
        break missingId;
      }

      id = R.id.errorDetailText;
      TextView errorDetailText = ViewBindings.findChildViewById(rootView, id);
      if (errorDetailText == null) {
        break missingId;
      }

      id = R.id.errorPanel;
      LinearLayout errorPanel = ViewBindings.findChildViewById(rootView, id);
      if (errorPanel == null) {
        break missingId;
      }

      id = R.id.playerSubtitle;
      TextView playerSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (playerSubtitle == null) {
        break missingId;
      }

      id = R.id.playerTitle;
      TextView playerTitle = ViewBindings.findChildViewById(rootView, id);
      if (playerTitle == null) {
        break missingId;
      }

      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.positionText;
      TextView positionText = ViewBindings.findChildViewById(rootView, id);
      if (positionText == null) {
        break missingId;
      }

      id = R.id.timeBar;
      // Typed as media3's DefaultTimeBar rather than a broader view type, so the layout must use
      // that class or a subclass under this id.
      DefaultTimeBar timeBar = ViewBindings.findChildViewById(rootView, id);
      if (timeBar == null) {
        break missingId;
      }

      id = R.id.topBar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.volumeSeekBar;
      SeekBar volumeSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (volumeSeekBar == null) {
        break missingId;
      }

      // Reached only after all 29 lookups return non-null. The FrameLayout cast is the last check,
      // and a root of another class throws ClassCastException here.
      return new ActivityPlayerBinding((FrameLayout) rootView, audioStatusText, bottomBar,
          btnAudioOriginal, btnAudioStereo20, btnAudioTracks, btnBackToEvlaro, btnErrorBack,
          btnErrorRetry, btnErrorStereoFallback, btnErrorWebFallback, btnForward, btnFullscreen,
          btnPlayPause, btnRewind, btnSubtitles, btnVolumeMute, bufferingIndicator, centerControls,
          controlsOverlay, durationText, errorDetailText, errorPanel, playerSubtitle, playerTitle,
          playerView, positionText, timeBar, topBar, volumeSeekBar);
    }
    // getResourceName gives the full name in package:type/entry form, for example
    // package:id/volumeSeekBar when that view is the first one missing.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is thrown as NullPointerException, so callers that catch it must catch that
    // type. The message is the fixed prefix followed by the resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
