/*
 * Inflates the dialog_track_selection layout, whose root is a LinearLayout, and binds four
 * children to typed fields: a Button, two TextViews and a LinearLayout container. The inflate
 * overloads hand the inflated root to bind. bind checks each id in turn and either builds the
 * binding through the private constructor or throws, naming the first absent view.
 */
package com.evlaro.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evlaro.tv.R;

public final class DialogTrackSelectionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCloseDialog;

  @NonNull
  public final TextView dialogTitle;

  @NonNull
  public final TextView emptyTracksText;

  @NonNull
  public final LinearLayout trackListContainer;

  private DialogTrackSelectionBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnCloseDialog, @NonNull TextView dialogTitle,
      @NonNull TextView emptyTracksText, @NonNull LinearLayout trackListContainer) {
    this.rootView = rootView;
    this.btnCloseDialog = btnCloseDialog;
    this.dialogTitle = dialogTitle;
    this.emptyTracksText = emptyTracksText;
    this.trackListContainer = trackListContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTrackSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTrackSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attaches during inflation; parent is only for layout params. A true attachToParent
    // with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.dialog_track_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTrackSelectionBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    // Lookups run in field order, from btnCloseDialog through trackListContainer, and id keeps the
    // last one tried. If dialogTitle and emptyTracksText are both absent, the error names
    // dialogTitle.
    missingId: {
      id = R.id.btnCloseDialog;
      Button btnCloseDialog = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseDialog == null) {
        break missingId;
      }

      id = R.id.dialogTitle;
      TextView dialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogTitle == null) {
        break missingId;
      }

      id = R.id.emptyTracksText;
      TextView emptyTracksText = ViewBindings.findChildViewById(rootView, id);
      if (emptyTracksText == null) {
        break missingId;
      }

      id = R.id.trackListContainer;
      LinearLayout trackListContainer = ViewBindings.findChildViewById(rootView, id);
      if (trackListContainer == null) {
        break missingId;
      }

      // Only reached when all four views exist. The root must itself be a LinearLayout, or this
      // cast throws ClassCastException.
      return new DialogTrackSelectionBinding((LinearLayout) rootView, btnCloseDialog, dialogTitle,
          emptyTracksText, trackListContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
