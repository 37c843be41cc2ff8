/*
 * Builds and shows a modal list for picking one AudioTrackDetector.TrackOption, optionally led by
 * an "off" row, and reports the choice through callbacks. show inflates the dialog layout, adds
 * one row per option through createOptionView, and picks which row gets focus once the dialog is
 * on screen. Every row's click runs its callback first and then dismisses the dialog, so a caller
 * gets at most one callback per dialog. Closing with the close button calls neither callback.
 */
package com.evlaro.tv.player

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import com.evlaro.tv.R

object TrackSelectionDialog {

    /**
     * onDisableSelected can only be reached when allowDisable is true, since that flag alone adds
     * the off row; isNoneSelected only marks that row as current.
     */
    fun show(
        context: Context,
        title: String,
        tracks: List<AudioTrackDetector.TrackOption>,
        allowDisable: Boolean,
        isNoneSelected: Boolean,
        onDisableSelected: (() -> Unit)? = null,
        onTrackSelected: (AudioTrackDetector.TrackOption) -> Unit
    ) {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val view = LayoutInflater.from(context).inflate(
            R.layout.dialog_track_selection,
            null
        )
        dialog.setContentView(view)
        // A transparent window background lets the inflated layout's own background show instead
        // of the default dialog frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val dialogTitle = view.findViewById<TextView>(R.id.dialogTitle)
        val container = view.findViewById<LinearLayout>(R.id.trackListContainer)
        val emptyText = view.findViewById<TextView>(R.id.emptyTracksText)
        val btnClose = view.findViewById<View>(R.id.btnCloseDialog)

        dialogTitle.text = title
        btnClose.setOnClickListener { dialog.dismiss() }

        // The focus target is chosen while rows are built but requested only after dialog.show(),
        // once the rows are attached to the dialog window.
        var firstFocusable: View? = null

        if (allowDisable) {
            val disableItem = createOptionView(
                context = context,
                parent = container,
                primaryText = "Desactivados",
                secondaryText = "No mostrar subtítulos",
                isSelected = isNoneSelected,
                onClick = {
                    onDisableSelected?.invoke()
                    dialog.dismiss()
                }
            )
            container.addView(disableItem)
            firstFocusable = disableItem
        }

        // The empty message shows only when there is nothing at all to pick, because with
        // allowDisable the off row alone keeps the list usable. In that case focus falls back to
        // the close button.
        if (tracks.isEmpty() && !allowDisable) {
            emptyText.visibility = View.VISIBLE
            firstFocusable = btnClose
        } else {
            emptyText.visibility = View.GONE

            tracks.forEach { track ->
                val primary = track.label
                // Unsupported tracks keep their detail text and get a suffix, so the reason the
                // row is dimmed is visible.
                val secondary = if (track.isSupported) {
                    track.detail
                } else {
                    "${track.detail} (no compatible)"
                }

                val item = createOptionView(
                    context = context,
                    parent = container,
                    primaryText = primary,
                    secondaryText = secondary,
                    isSelected = track.isSelected,
                    onClick = {
                        onTrackSelected(track)
                        dialog.dismiss()
                    }
                )
                // Unsupported rows stay in the list but are disabled and drawn at half opacity, so
                // they are shown without being clickable.
                item.isEnabled = track.isSupported
                item.alpha = if (track.isSupported) 1f else 0.5f
                container.addView(item)

                // The first row added takes focus, and any later row marked selected takes it
                // over. For example, with an unselected off row and tracks A and B where B is
                // selected, focus ends on B. If nothing is selected, the off row keeps focus when
                // present, otherwise the first track does.
                if (track.isSelected || firstFocusable == null) {
                    firstFocusable = item
                }
            }
        }

        dialog.show()
        firstFocusable?.requestFocus()
    }

    private fun createOptionView(
        context: Context,
        parent: LinearLayout,
        primaryText: String,
        secondaryText: String,
        isSelected: Boolean,
        onClick: () -> Unit
    ): View {
        // Passing the parent with attachToRoot false applies the container's LayoutParams to the
        // row, while leaving addView to the caller.
        val child = LayoutInflater.from(context).inflate(
            R.layout.item_track_option,
            parent,
            false
        )

        val primary = child.findViewById<TextView>(R.id.trackPrimaryText)
        val secondary = child.findViewById<TextView>(R.id.trackSecondaryText)
        val selectedTag = child.findViewById<TextView>(R.id.trackSelectedTag)

        primary.text = primaryText
        secondary.text = secondaryText
        // The tag is removed with GONE rather than INVISIBLE, so unselected rows leave no empty
        // space for it.
        selectedTag.visibility = if (isSelected) View.VISIBLE else View.GONE

        // Setting the view's selected state lets any selected-state styling in the row layout mark
        // the current choice.
        child.isSelected = isSelected
        child.setOnClickListener { onClick() }

        return child
    }
}
