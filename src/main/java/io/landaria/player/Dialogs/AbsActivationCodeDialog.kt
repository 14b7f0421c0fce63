/*
 * Base dialog where the user enters an activation code of four dash-separated groups of four
 * letters or digits and has it checked remotely. checkCode validates the text locally, shows the
 * pull-to-refresh indicator and hands off to verifyCode, which runs the subclass's
 * requestVerification until ON_DESTROY. The isChecking flag blocks overlapping checks and is
 * cleared by the base result handlers. Subclasses supply the request, the handling of an accepted
 * code, the linked-key action and whether the changed-device link may appear. A code passed in the
 * arguments is checked automatically once the view exists, after an optional phone-state
 * permission prompt below Android Q.
 */
package io.landaria.player.Dialogs

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.ColorFilter
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import app.build.flags.FeatureFlags
import androidx.core.content.ContextCompat
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.dropp.player.R
import io.reactivex.Observable
import io.landaria.player.AbsMainActivity
import io.landaria.player.Activities.BuyActivity
import io.landaria.player.App
import io.landaria.player.Fragments.local.PreferenceActionsKt.runOnce
import io.landaria.player.Helpers.Analytics.events.AnalyticsEvent
import io.landaria.player.Utils.Async
import io.landaria.player.Utils.CrashReporter
import io.landaria.player.Utils.Errors
import io.landaria.player.Utils.IntentUtils
import io.landaria.player.Utils.SpannableUtils
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.Utils.ToastUtils
import java.util.regex.Pattern
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher

abstract class AbsActivationCodeDialog : BaseColoredDialog(), View.OnClickListener {
    protected var codeInput: EditText? = null
    /**
     * Created in onViewCreated; its refreshing state serves as the progress indicator while a
     * check runs.
     */
    private var loadingView: PullToRefreshAttacher? = null
    /**
     * True from the start of a check until a result or error arrives; checkCode returns early
     * while it is set, so repeated taps or keyboard actions send no second request.
     */
    private var isChecking = false
    /**
     * Last submitted code as typed, exposed to subclasses through getCode.
     */
    private var code: String? = null

    private var checkButton: View? = null

    private var changedView: TextView? = null
    private var onSiteView: TextView? = null
    private var subTitleView: TextView? = null

    /**
     * Read from the "source" argument in onCreate; used for the analytics event and passed to the
     * purchase page.
     */
    private var source: String? = null
    /**
     * Whole-string match of four groups of four ASCII letters or digits, e.g.
     * "AB12-CD34-EF56-GH78" passes but "AB12CD34EF56GH78" does not.
     */
    private val CODE_PATTERN = Pattern.compile("[a-zA-Z0-9]{4}-[a-zA-Z0-9]{4}-[a-zA-Z0-9]{4}-[a-zA-Z0-9]{4}")

    override fun getDialogWidth(): Int {
        return resources.getDimensionPixelSize(R.dimen.new_playlist_width)
    }

    protected abstract fun getActivationSource(): String

    protected abstract fun shouldShowChangedView(): Boolean

    override val layoutId: Int
        get() = R.layout.dialog_activation_code

    @SuppressLint("CheckResult")
    protected fun checkCode() {
        if (source != null)
            App.analyticManager.sendEvent(AnalyticsEvent.codeCheck()) {
                putString("dialogShowSource", source)
            }
        val inputMethodManager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(codeInput!!.windowToken, 0)
        if (isChecking)
            return
        // The raw text is stored and later sent; trimming happens only inside isValidCode, so
        // surrounding spaces reach verifyCode unchanged.
        code = codeInput!!.text.toString()
        if (isValidCode(code)) {
            loadingView!!.setRefreshing(true)
            isChecking = true
            verifyCode(code!!)
        } else
            ToastUtils.show(getString(R.string.error) + ": " + getString(R.string.code_is_invalid))

    }

    protected abstract fun requestVerification(code: String): Observable<Boolean>

    protected abstract fun onLinkedClick()

    fun isValidCode(code: String?): Boolean {
        // Null or empty gives false; otherwise leading and trailing characters up to space are
        // trimmed first, so " AB12-CD34-EF56-GH78 " passes.
        return if (TextUtils.isEmpty(code)) false else CODE_PATTERN.matcher(code!!.trim { it <= ' ' }).matches()

    }

    /**
     * Needs codeInput, so it only works after onViewCreated; with no "code" argument nothing
     * happens.
     */
    fun loadCodeFromArguments() {
        val code = arguments?.getString("code")
        if (code != null) {
            codeInput!!.setText(code)
            checkCode()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the shared permission request code is handled; a grant loads the argument code,
        // while a denial or an empty result shows PermissionDialog, whose positive action asks for
        // the permission again.
        if (requestCode == AbsMainActivity.permissionRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadCodeFromArguments()
                }
            } else {
                PermissionDialog.newInstance(AbsMainActivity.permissionRequestCode).apply {
                    setCancelableCompat(true)
                    setPositiveAction {
                        this@AbsActivationCodeDialog.requestPermissions(arrayOf(Manifest.permission.READ_PHONE_STATE), AbsMainActivity.permissionRequestCode)
                    }
                }.showNow(requireFragmentManager(), "PermissionDialog")
            }
        }
    }

    override fun applyColorFilter(filter: ColorFilter?) {
        super.applyColorFilter(filter)
        // The button is tinted only when the base class reports the right button as colored.
        if (isRightButtonColored) {
            checkButton!!.background.colorFilter = filter
        }
    }

    /**
     * isChecking is cleared before the state check so a new check can start even when UI updates
     * are skipped; overrides that skip super leave checkCode blocked.
     */
    protected open fun onCheckFailed(message: String) {
        isChecking = false
        if (!isStateInvalid()) {
            loadingView!!.setRefreshing(false)
            ToastUtils.show(getString(R.string.error) + ": " + message)
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.buttonCheck -> checkCode()
            // If no app can open the web link, a toast replaces the crash.
            R.id.textChanged -> try {
                startActivity(IntentUtils.createWebIntent("player.example/upd_key"))
            } catch (ignored: ActivityNotFoundException) {
                ToastUtils.show(R.string.fnct_not_available)
            }

            R.id.textLinked -> onLinkedClick()
            R.id.textOnSite -> openBuyScreen()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the dialog was created without arguments.
        source = arguments!!.getString("source")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        codeInput = view.findViewById(R.id.editNewPlaylist) as EditText
        checkButton = view.findViewById(R.id.buttonCheck)
        checkButton!!.setOnClickListener(this)

        val linkedView = view.findViewById(R.id.textLinked) as TextView
        linkedView.setOnClickListener(this)
        linkedView.text = SpannableUtils.underline(getString(R.string.bound_keyq))

        changedView = view.findViewById(R.id.textChanged) as TextView
        changedView!!.setOnClickListener(this)
        changedView!!.text = SpannableUtils.underline(getString(R.string.changed_device))
        // INVISIBLE keeps its space; verifyCode reveals it after a rejected code when
        // shouldShowChangedView is true.
        changedView!!.visibility = View.INVISIBLE

        loadingView = attachPullToRefresh(view, null)

        // Next, done, go and search all submit the code; other actions return false so default
        // handling runs.
        codeInput!!.setOnEditorActionListener(TextView.OnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_SEARCH) {
                checkCode()
                return@OnEditorActionListener true
            }
            false
        })

        onSiteView = view.findViewById(R.id.textOnSite) as TextView
        subTitleView = view.findViewById(R.id.textSubTitle) as TextView

        // With site purchases hidden, the link keeps its space, the subtitle is removed, no
        // listeners are set and the check button tint below is skipped.
        if (FeatureFlags.hideSitePurchase) {
            onSiteView!!.visibility = View.INVISIBLE
            subTitleView!!.visibility = View.GONE
        } else {
            onSiteView!!.setOnClickListener(this)
            // Makes links inside the subtitle clickable; the transparent highlight hides the press
            // color.
            subTitleView!!.movementMethod = LinkMovementMethod.getInstance()
            subTitleView!!.highlightColor = Color.TRANSPARENT
            if (ThemeUtils.resolveBoolean(R.attr.dialog_right_button_background_colored, context!!)) {
                checkButton!!.background.colorFilter = BaseColoredDialog.Companion.createColorFilter(context!!)
            }
        }

        // Starts true so the argument code loads right away unless the block below finds the
        // permission missing; then onRequestPermissionsResult loads it after a grant instead.
        var hasReadPhonePermission = true
        // The phone state permission is asked for only once
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            runOnce({
                hasReadPhonePermission = ContextCompat.checkSelfPermission(activity as FragmentActivity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                if (!hasReadPhonePermission) {
                    requestPermissions(arrayOf(Manifest.permission.READ_PHONE_STATE), AbsMainActivity.permissionRequestCode)
                }
            }, PERMISSION_ASKED_KEY)
        if (hasReadPhonePermission)
            loadCodeFromArguments()
    }

    protected fun getSource(): String? {
        return source
    }

    @SuppressLint("CheckResult")
    fun verifyCode(code: String) {
        // The subscription is dropped at ON_DESTROY, so results arriving after the dialog is
        // destroyed are not delivered.
        Async.applySchedulers(requestVerification(code))
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .subscribe({ success ->
                    isChecking = false
                    loadingView!!.setRefreshing(false)
                    // A null or false emission counts as a wrong code and shows an error toast;
                    // only true calls onCodeAccepted.
                    if (success != null && success) {
                        onCodeAccepted()
                    } else {
                        ToastUtils.show(getString(R.string.error) + ": " + getString(R.string.code_is_wrong))
                        if (shouldShowChangedView())
                            changedView!!.visibility = View.VISIBLE
                    }
                }, { throwable ->
                    CrashReporter.ignore(throwable)
                    // The error goes to CrashReporter.ignore and is turned into a message for
                    // onCheckFailed, whose base version resets isChecking.
                    onCheckFailed(Errors.getErrorMessage(throwable))
                })
    }

    protected fun getLoadingView(): PullToRefreshAttacher {
        return loadingView!!
    }

    protected fun getCode(): String? {
        return code
    }

    /**
     * Lets subclasses set the guard that checkCode tests.
     */
    protected fun setChecking(checking: Boolean) {
        isChecking = checking
    }

    protected abstract fun onCodeAccepted()

    protected fun getChangedView(): TextView {
        return changedView!!
    }

    protected fun getOnSiteView(): TextView {
        return onSiteView!!
    }

    protected fun getSubTitleView(): TextView {
        return subTitleView!!
    }

    protected fun openBuyScreen() {
        // Sends both the dialog's analytics source and the subclass's activation source to the
        // purchase page.
        BuyActivity.openPurchasePage(activity!!, source, getActivationSource())
    }

    companion object {
        /**
         * Key given to runOnce so the phone-state prompt is tracked under this name.
         */
        private val PERMISSION_ASKED_KEY = "permission_phone_asked"
    }
}
