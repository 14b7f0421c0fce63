/*
 * Shows a store prompt whose layout and right button come from arguments passed to the AlertDialog
 * base, and which the user cannot dismiss by touching outside or pressing back. The sure button
 * forwards index 0 to the inherited right-click listener. The cancel button and any other
 * dismissal run a one-shot cancel callback.
 */
package io.landaria.player.Dialogs

import android.os.Bundle
import android.content.DialogInterface
import android.view.View
import io.dropp.player.R
import io.landaria.player.Fragments.withArguments

class StoreDialog : AlertDialog() {
    private var cancelCallback: (() -> Unit)? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setCancelable(false)

        view.findViewById<View>(R.id.buttonCancel).setOnClickListener(this)
    }

    fun setCancelCallback(handler: () -> Unit) {
        this.cancelCallback = handler
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.buttonSure -> rightClickListener?.invoke(0)
            R.id.buttonCancel -> cancelCallback?.invoke()
        }
        // Cleared before dismiss so that onDismiss, which follows, does not run the cancel
        // callback a second time after a button click.
        cancelCallback = null
        dismiss()
    }

    override fun onDismiss(dialog: DialogInterface) {
        // orientation is an Int, so this holds whenever the dialog still has a context.
        if (context?.resources?.configuration?.orientation != null) {
            cancelCallback?.invoke()
        }
        super.onDismiss(dialog)
    }

    companion object {
        fun newInstance(rightButtonResId: Int, subtitle: String?): StoreDialog =
                StoreDialog().withArguments {
                    putInt("layoutId", R.layout.dialog_play_nbo)
                    putBoolean("showTitle", false)
                    putInt("rightButtonResId", rightButtonResId)
                    putString("subtitleText", subtitle)
                }
    }

}
