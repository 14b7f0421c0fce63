/*
 * Shows a dialog that cannot be cancelled and explains a permission request. The requestCode
 * argument picks the texts and what the buttons do. newInstance stores the code, onViewCreated
 * reads it to choose the subtitle and the OK label, and onClick acts on the same code. For the
 * write-storage code, OK either asks for WRITE_EXTERNAL_STORAGE at runtime or opens the app's
 * settings screen. Returning from settings with the permission granted runs grantedAction. For the
 * other code, OK only runs positiveAction. Callers must set both actions on the instance before
 * the dialog is shown.
 */
package io.landaria.player.Dialogs

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.ColorFilter
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.dropp.player.R
import io.landaria.player.AbsMainActivity
import io.landaria.player.Helpers.AppLogger

class PermissionDialog : BaseColoredDialog(), View.OnClickListener {
    companion object {
        fun newInstance(requestCode: Int) = PermissionDialog().apply {
            arguments = Bundle().apply {
                putInt("requestCode", requestCode)
            }
        }
    }

    override val layoutId = R.layout.dialog_permission
    private var positiveAction: (() -> Unit)? = null
    private var grantedAction: (() -> Unit)? = null
    private lateinit var okButton: TextView
    private lateinit var noButton: TextView
    /**
     * Stays 0 until onViewCreated copies it from the arguments, so onClick sees the real code only
     * after the view exists.
     */
    private var requestCode = 0

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // resultCode is ignored. The grant is checked directly because the user may leave settings
        // either way. If the permission is still missing, the dialog stays open.
        if (requestCode == 547 && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            AppLogger.verbose("permission: on activity result in dialog !")
            // The dialog is dismissed before grantedAction runs, so the action never runs behind a
            // visible permission dialog.
            dismiss()
            grantedAction?.invoke()
        }
    }

    // Opens the system settings screen of this app; the result comes back with request code 547
    private fun openAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + requireContext().packageName))
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        startActivityForResult(intent, 547)
    }


    override fun applyColorFilter(filter: ColorFilter?) {
        super.applyColorFilter(filter)
        // Both button backgrounds are tinted only when the base dialog's isRightButtonColored is
        // set. This runs only after onViewCreated has bound the lateinit buttons.
        if (isRightButtonColored) {
            noButton.background.setColorFilter(filter)
            okButton.background.setColorFilter(filter)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Neither an outside touch nor back closes the dialog, so only the two buttons can end it.
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setCancelable(false)

        okButton = view.findViewById(R.id.buttonOk)
        okButton.setOnClickListener(this)
        noButton = view.findViewById(R.id.buttonNo)
        noButton.setOnClickListener(this)
        // Needs arguments from newInstance; a bare constructor call makes this throw.
        requestCode = arguments!!.getInt("requestCode")
        val textSubTitle = view.findViewById<TextView>(R.id.textSubTitle)
        when (requestCode) {
            AbsMainActivity.requestCodeWriteStorage() -> {
                // When the system gives no rationale, the subtitle and the OK label switch to the
                // settings variant. onClick repeats this same check, so the label always matches
                // the action.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    textSubTitle.setText(R.string.permission_text_write_after_dont_show)
                    okButton.setText(R.string.settings)
                } else {
                    textSubTitle.setText(R.string.permission_text_write)
                }
            }
            // Codes other than these two keep the layout's default subtitle.
            AbsMainActivity.permissionRequestCode ->
                textSubTitle.setText(R.string.permission_read_phone)
        }
    }

    fun setCancelableCompat(cancelable: Boolean) {
        isCancelable = cancelable
    }

    fun setPositiveAction(action: () -> Unit) {
        positiveAction = action
    }

    /**
     * Returns the dialog so it can be chained after newInstance, unlike setPositiveAction.
     */
    fun setGrantedAction(action: () -> Unit): PermissionDialog {
        grantedAction = action
        return this
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.buttonNo -> {
                dismiss()
                when (requestCode) {
                    // Declining storage access closes the host activity as well as the dialog. For
                    // the other code, No only dismisses.
                    AbsMainActivity.requestCodeWriteStorage() -> absMainActivity.finish()
                    AbsMainActivity.permissionRequestCode -> {
                    }
                }
            }
            R.id.buttonOk -> when (requestCode) {
                AbsMainActivity.requestCodeWriteStorage() ->
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // The request is not repeated here. The user is sent to the app's
                        // settings, and onActivityResult picks up the result under 547.
                        openAppSettings()
                    } else  {
                        dismiss()
                        positiveAction?.invoke()
                        // positiveAction runs before the request. The permission result goes to
                        // the activity's onRequestPermissionsResult under
                        // requestCodeWriteStorage(), not to this dialog.
                        ActivityCompat.requestPermissions(
                            activity!!,
                                arrayOf(
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            ), AbsMainActivity.requestCodeWriteStorage()
                        )
                    }

                // This code makes no permission request here; anything beyond closing the dialog
                // is left to positiveAction.
                AbsMainActivity.permissionRequestCode -> {
                    dismiss()
                    positiveAction?.invoke()
                }
            }
        }
    }


}
