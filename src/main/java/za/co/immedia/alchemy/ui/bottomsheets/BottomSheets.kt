package za.co.immedia.alchemy.ui.bottomsheets

import android.app.Activity
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/** A list of actions; picking one runs it (issue 13). */
class ActionsBottomSheetDialog private constructor() {
    class Builder(private val activity: AppCompatActivity) {
        private val actions = mutableListOf<Pair<String, () -> Unit>>()

        fun add(title: String, @DrawableRes icon: Int, enabled: Boolean, action: () -> Unit) = apply {
            if (enabled) actions += title to action
        }

        fun show() {
            AlertDialog.Builder(activity).setItems(actions.map { it.first }.toTypedArray()) { _, i -> actions[i].second() }.show()
        }
    }
}

/** Download progress of an attachment (issue 13). */
class ProgressBottomSheetDialog private constructor(val title: Int, val message: Int, val onCancel: () -> Unit) {
    class Builder {
        private var title = 0
        private var message = 0
        private var onCancel: () -> Unit = {}
        fun setTitle(title: Int) = apply { this.title = title }
        fun setMessage(message: Int) = apply { this.message = message }
        fun setOnClickCancelButtonClickListener(onCancel: () -> Unit) = apply { this.onCancel = onCancel }
        fun build() = ProgressBottomSheetDialog(title, message, onCancel)
    }

    companion object {
        fun newBuilder(activity: Activity?) = Builder()
    }
}
