/*
 * Inflates the item_track_option layout, a LinearLayout holding three TextViews, and exposes those
 * views as final fields. inflate always ends in bind. bind looks up trackPrimaryText,
 * trackSecondaryText and trackSelectedTag in that order and builds the binding only when all three
 * are present.
 */
package com.evlaro.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evlaro.tv.R;

public final class ItemTrackOptionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView trackPrimaryText;

  @NonNull
  public final TextView trackSecondaryText;

  @NonNull
  public final TextView trackSelectedTag;

  private ItemTrackOptionBinding(@NonNull LinearLayout rootView,
      @NonNull TextView trackPrimaryText, @NonNull TextView trackSecondaryText,
      @NonNull TextView trackSelectedTag) {
    this.rootView = rootView;
    this.trackPrimaryText = trackPrimaryText;
    this.trackSecondaryText = trackSecondaryText;
    this.trackSelectedTag = trackSelectedTag;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the LinearLayout root passed to bind; when inflate was called with attachToParent
    // true, this is the view already added to parent.
    return rootView;
  }

  @NonNull
  public static ItemTrackOptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTrackOptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; parent, if given, only shapes the root's layout params, and
    // attaching happens through addView below.
    View root = inflater.inflate(R.layout.item_track_option, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTrackOptionBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    // On the first null lookup, the break skips the constructor. id, still set to that lookup's
    // id, is then turned into a resource name for the error message.
    missingId: {
      id = R.id.trackPrimaryText;
      TextView trackPrimaryText = ViewBindings.findChildViewById(rootView, id);
      if (trackPrimaryText == null) {
        break missingId;
      }

      id = R.id.trackSecondaryText;
      TextView trackSecondaryText = ViewBindings.findChildViewById(rootView, id);
      if (trackSecondaryText == null) {
        break missingId;
      }

      id = R.id.trackSelectedTag;
      TextView trackSelectedTag = ViewBindings.findChildViewById(rootView, id);
      if (trackSelectedTag == null) {
        break missingId;
      }

      // The cast to LinearLayout runs last, so a root of another class gets past all three lookups
      // and then throws ClassCastException.
      return new ItemTrackOptionBinding((LinearLayout) rootView, trackPrimaryText,
          trackSecondaryText, trackSelectedTag);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
