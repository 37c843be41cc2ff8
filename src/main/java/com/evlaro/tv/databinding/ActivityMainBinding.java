/*
 * Inflates the activity_main layout and holds its FrameLayout root plus six child views as typed
 * final fields: a Button, a TextView, a LinearLayout, a ProgressBar, a media3 PlayerView and a
 * WebView. Both inflate overloads end in bind, and bind is the only way to get an instance because
 * the constructor is private. bind either finds every view and returns a full binding or throws,
 * so no field of a returned binding is ever null.
 */
package com.evlaro.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evlaro.tv.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnRetryWeb;

  @NonNull
  public final TextView errorMessage;

  @NonNull
  public final LinearLayout errorOverlay;

  @NonNull
  public final ProgressBar loadingBar;

  @NonNull
  public final PlayerView nativeVideo;

  @NonNull
  public final WebView webView;

  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull Button btnRetryWeb,
      @NonNull TextView errorMessage, @NonNull LinearLayout errorOverlay,
      @NonNull ProgressBar loadingBar, @NonNull PlayerView nativeVideo,
      @NonNull WebView webView) {
    this.rootView = rootView;
    this.btnRetryWeb = btnRetryWeb;
    this.errorMessage = errorMessage;
    this.errorOverlay = errorOverlay;
    this.loadingBar = loadingBar;
    this.nativeVideo = nativeVideo;
    this.webView = webView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with a null parent and no attachment, so the root comes back
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is always passed here, so parent only supplies layout params. Attaching is done by
    // hand below, which means attachToParent true with a null parent throws NullPointerException
    // at addView.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    // id is set before each lookup so that, after a break, it still holds the id that failed. If
    // errorMessage and webView were both absent, only errorMessage would be reported, because the
    // lookups run in field order.
    missingId: {
      id = R.id.btnRetryWeb;
      Button btnRetryWeb = ViewBindings.findChildViewById(rootView, id);
      if (btnRetryWeb == null) {
        break missingId;
      }

      id = R.id.errorMessage;
      TextView errorMessage = ViewBindings.findChildViewById(rootView, id);
      if (errorMessage == null) {
        break missingId;
      }

      id = R.id.errorOverlay;
      LinearLayout errorOverlay = ViewBindings.findChildViewById(rootView, id);
      if (errorOverlay == null) {
        break missingId;
      }

      id = R.id.loadingBar;
      ProgressBar loadingBar = ViewBindings.findChildViewById(rootView, id);
      if (loadingBar == null) {
        break missingId;
      }

      id = R.id.nativeVideo;
      PlayerView nativeVideo = ViewBindings.findChildViewById(rootView, id);
      if (nativeVideo == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // The cast runs only after all six lookups succeed; a root of another class throws
      // ClassCastException here instead of the missing-view error.
      return new ActivityMainBinding((FrameLayout) rootView, btnRetryWeb, errorMessage,
          errorOverlay, loadingBar, nativeVideo, webView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
