/*
 * Two bottom sheets, both built in code with 16 dp padding. The action sheet's builder collects
 * the enabled actions in call order, and show lays them out top to bottom as rows with an icon and
 * a title. The progress sheet keeps its dialog after show, so a later dismiss can close it.
 * newBuilder, the builder's setters and build pass the title, message and cancel handler into the
 * private constructor.
 */
package za.co.immedia.alchemy.ui.bottomsheets

import android.app.Activity
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.utils.ui.DisplayUtil

/** A sheet of actions, each an icon and a title; picking one closes the sheet and runs it. */
class ActionsBottomSheetDialog private constructor() {
    class Builder(private val activity: AppCompatActivity) {
        /**
         * The title, icon resource and action of each row, in the order add was called.
         */
        private val actions = mutableListOf<Triple<String, Int, () -> Unit>>()

        /** enabled false leaves the action out. */
        fun add(title: String, @DrawableRes icon: Int, enabled: Boolean, action: () -> Unit) = apply {
            if (enabled) actions += Triple(title, icon, action)
        }

        fun show() {
            val dialog = BottomSheetDialog(activity)
            val padding = DisplayUtil.dpToPx(16f).toInt()
            dialog.setContentView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                // Rows follow the list order; with no enabled actions the sheet opens empty.
                for ((title, icon, action) in actions) addView(TextView(activity).apply {
                    text = title
                    gravity = Gravity.CENTER_VERTICAL
                    // The icon goes on the start side, with no other drawables.
                    setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0)
                    compoundDrawablePadding = padding
                    setPadding(padding, padding, padding, padding)
                    setOnClickListener {
                        // Dismissing before the action means the sheet is closed whatever the
                        // action goes on to do.
                        dialog.dismiss()
                        action()
                    }
                })
            })
            dialog.show()
        }
    }
}

/** A download's sheet: title, message, a spinning bar and Cancel (which closes it). */
class ProgressBottomSheetDialog private constructor(
    private val activity: Activity, @StringRes val title: Int, @StringRes val message: Int, val onCancel: () -> Unit
) {
    /**
     * Null until show; dismiss before show does nothing. Each show makes a new dialog and replaces
     * the previous reference.
     */
    private var dialog: BottomSheetDialog? = null

    fun show() {
        val padding = DisplayUtil.dpToPx(16f).toInt()
        dialog = BottomSheetDialog(activity).apply {
            setContentView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(padding, padding, padding, padding)
                addView(TextView(activity).apply { setText(title) })
                addView(TextView(activity).apply { setText(message) })
                addView(ProgressBar(activity).apply { isIndeterminate = true })
                addView(Button(activity).apply {
                    setText(R.string.cancel)
                    setOnClickListener {
                        // Cancel closes the sheet itself before calling onCancel, so the handler
                        // need not dismiss it.
                        dismiss()
                        onCancel()
                    }
                })
            })
            show()
        }
    }

    fun dismiss() {
        dialog?.dismiss()
    }

    class Builder(private val activity: Activity) {
        private var title = 0
        private var message = 0
        /**
         * Defaults to doing nothing, so Cancel still closes the sheet when no handler is set.
         */
        private var onCancel: () -> Unit = {}
        fun setTitle(title: Int) = apply { this.title = title }
        fun setMessage(message: Int) = apply { this.message = message }
        fun setOnClickCancelButtonClickListener(onCancel: () -> Unit) = apply { this.onCancel = onCancel }
        fun build() = ProgressBottomSheetDialog(activity, title, message, onCancel)
    }

    companion object {
        /**
         * A null activity throws here, when the builder is made, not later at show.
         */
        fun newBuilder(activity: Activity?) = Builder(activity!!)
    }
}
