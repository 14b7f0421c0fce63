/*
 * Decides whether an activity shows a marketing dialog, holds one for later, or falls back to a
 * rating dialog. checkDialogRequest fetches dialog data from the network, at most once an hour
 * unless the interval is zero, and otherwise reads JSON cached in preferences.
 * checkDialogConditions then picks the first eligible dialog. Show history (shown ids, per-id time
 * and count, last show time) is kept in SharedPreferences through PrefsHelper. All Rx work goes
 * into one CompositeDisposable, which is disposed and nulled on ON_STOP and recreated lazily by
 * the next call.
 */
package io.marketing.dialogs

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.GenericLifecycleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Callable
import org.json.JSONException

/**
 * checkIntervalMillis is compared with millisecond timestamps, so the default 7200 means 7.2
 * seconds; zero disables both isTimeToCheck and the one-hour fetch throttle. maxShowCount limits
 * repeat shows in shouldShowDialog.
 */
class MarketingDialogManager(
    val activity: AppCompatActivity,
    val preferences: SharedPreferences,
    private val appId: Int,
    val settings: DialogDataSupplier,
    private val ratingId: Int = 3,
    private val checkIntervalMillis: Long = 7200L,
    private val maxShowCount: Int = 2)
{
    /**
     * The language is read once, at construction, for all API calls.
     */
    internal val dataLoader = MarketingApiClient(appId, settings.getLang())

    internal val appContext: Context
    /**
     * Null after ON_STOP; every method that subscribes creates a new one if it is null.
     */
    private var disposables: io.reactivex.disposables.CompositeDisposable? = null
    /**
     * Holds a dialog whose userEvents is "select_menu" until showPendingDialog is called.
     */
    private var pendingDialog: MarketingDialogData? = null
    /**
     * Bound to the looper of the thread that builds the manager; its queue is cleared on ON_STOP.
     */
    private val uiHandler = Handler()

    companion object PrefsHelper{
        private const val KEY_SHOW_DIALOG_LAST_TIME = "show_dialog_last_time"
        fun getShowTime(preferences: SharedPreferences, id:Int): Long{
            return preferences.getLong("show_dialog_time_"+id, 0)
        }

        // Appends the id to a comma-separated list, e.g. "3" plus 5 gives "3,5". A repeat show
        // appends the id again, and getShownIds removes the duplicate through its set. The method
        // also stamps the per-id time and the last show time and increments the per-id show count.
        fun markShown(id: Int, preferences: SharedPreferences){
            val idsPref = preferences.getString("show_dialog_ids_0", null)
            val edit = preferences.edit()
            var nextPref = idsPref
            if(TextUtils.isEmpty(idsPref)){
                nextPref = id.toString()
            } else {
                nextPref = idsPref+","+id
            }
            edit.putString("show_dialog_ids_0", nextPref)
                    .putLong("show_dialog_time_"+id, System.currentTimeMillis())
                    .putInt("show_dialog_ones_"+id, preferences.getInt("show_dialog_ones_"+id, 0)+1)
                    .putLong(KEY_SHOW_DIALOG_LAST_TIME, System.currentTimeMillis())
                    .apply()
        }

        // The per-id time and count keys are left in place, so repeat limits survive a reset.
        fun clearState(preferences: SharedPreferences){
            preferences.edit()
                    .remove("show_dialog_ids_0")
                    .remove(KEY_SHOW_DIALOG_LAST_TIME)
                    .remove("check_dialog_last_time")
                    .remove("landaria_dialog_json")
                    .apply()
        }

        // Measured from the last show, not the last check: with last = 1000 and an interval of
        // 7200, it returns true once now exceeds 8200. With no record, last is 0 and the result is
        // true.
        fun isTimeToCheck(preferences: SharedPreferences, checkIntervalMillis: Long): Boolean{
            if(checkIntervalMillis == 0L) return true
            val last = preferences.getLong(KEY_SHOW_DIALOG_LAST_TIME, 0L)
            return last+checkIntervalMillis < System.currentTimeMillis()
        }

        // Stores the first-open time on the first call, so only that call returns true.
        fun isFirstOpen(preferences: SharedPreferences): Boolean{
            val key = "time_on_first_open"
            val contains = preferences.contains(key)
            if(!contains){
                preferences.edit().putLong(key, System.currentTimeMillis()).apply()
            }
            return !contains
        }

        // Entries that are not numbers are skipped, and trailing empty pieces from a final comma
        // are dropped before parsing.
        fun getShownIds(preferences: SharedPreferences): Set<Int> {
            val idsPref = preferences.getString("show_dialog_ids_0", null)
            val shownIds = HashSet<Int>()
            if(!TextUtils.isEmpty(idsPref)){
                for (s in idsPref.split(",".toRegex()).dropLastWhile { it.isEmpty() }) {
                    try {
                        shownIds.add(Integer.parseInt(s))
                    } catch (ignored: NumberFormatException) {
                    }
                }
            }
            return shownIds
        }
    }

    init {
        appContext = activity.applicationContext
        // On ON_START, reattaches the link handler to a dialog fragment found by tag, because the
        // handler is set outside the fragment's arguments. On ON_STOP, cancels all pending Rx work
        // and handler messages.
        activity.lifecycle.addObserver(object : GenericLifecycleObserver {
            override fun onStateChanged(owner: LifecycleOwner, event: Lifecycle.Event) {
                if(event == Lifecycle.Event.ON_START){
                    val p = activity.supportFragmentManager.findFragmentByTag("MarketingDialog") as MarketingDialogFragment?
                    p?.setLinkHandler(settings)
                } else if (event == Lifecycle.Event.ON_STOP) {
                    Log.d("marketing_dialog", "onStop call dispose")
                    disposables?.dispose()
                    disposables = null
                    uiHandler.removeCallbacksAndMessages(null)
                }
            }
        })
    }

    /**
     * Only consulted for dialogs already shown. A null or zero interval means no repeat. The first
     * call with no time record stores the current time and returns false. Example: interval 3, one
     * show, maxShowCount 2: after 3 days 1 < 2 allows a second show; after that, only a non-zero
     * license state allows more.
     */
    private fun shouldShowDialog(dialogId: Int, intervalDays: Int?): Boolean{
        if(intervalDays == null || intervalDays == 0) return false
        val time = PrefsHelper.getShowTime(preferences, dialogId)
        var onesCount = preferences.getInt("show_dialog_ones_" + dialogId, 0)
        if(onesCount == 0){
            preferences.edit().putInt("show_dialog_ones_" + dialogId, 1).apply()
            onesCount = 1
        }
        if(time == 0L){//no such show time record
            preferences.edit().putLong("show_dialog_time_"+dialogId, System.currentTimeMillis()).apply()
            return false
        }
        return if(time+MarketingDialogUtils.daysToMillis(intervalDays) < System.currentTimeMillis()){
            onesCount < maxShowCount || settings.getLicenseState() != 0
        } else false
    }

    private fun checkDialogConditions(data: ArrayList<MarketingDialogData>): Boolean{
        val shownIds = PrefsHelper.getShownIds(preferences)
        Log.d("marketing_dialog", "checkDialogConditions call " + data.size + " shownIds = " + shownIds)
        var showSmth = false
        for (e in data) {
            val dialogId = e.id
            // A dialog is skipped only if it was shown and is not due for a repeat.
            if (!(shownIds.contains(dialogId) && !shouldShowDialog(dialogId, e.interval))) {
                // The first dialog in list order that passes both checks ends the loop, whether it
                // is shown or not.
                if (e.needShowRightNow(MarketingDialogUtils.daysSinceFirstOpen(preferences, true), settings, appContext)) {
                    // A "select_menu" dialog is not shown here; it waits in pendingDialog.
                    if("select_menu" == e.userEvents){
                        pendingDialog = e
                    } else {
                        val i = settings.processUserEventResult(e.userEvents)
                        Log.d("marketing_dialog", "need to showdialog! processUserEventResult = $i")
                        // A result of 1 moves on to the next dialog. 2 or 3 shows this one. Any
                        // other value stops the loop without showing anything, and the rate dialog
                        // is suppressed too.
                        if (i == 1) {
                            continue
                        }
                        if (i == 2 || i == 3) {
                            showDialog(e)
                        }
                    }
                    showSmth = true
                    break
                }
            } else {
                Log.d("marketing_dialog", "don't show dialog because it was already shown = $dialogId")
            }
        }

        Log.d("marketing_dialog", "checkDialogConditions data.size = " + data.size + " showSmth = " + showSmth)

        // The rate dialog is the fallback only when no dialog was chosen.
        if (!showSmth) showRateDialog()
        return showSmth
    }

    fun showRateDialog() {
        if(RateDialog.shouldShow(ratingId, appContext)){
            val lb = RateDialog.Builder(activity)
            // Passes 5.0 as the threshold to RateDialog.Builder.
            lb.threshold(5.0f)
            lb.listener(object : RateDialog.Builder.Listener {
                override fun onRated(pkg: String, language: String, rating: Float) {
                    // The rating is sent on the io scheduler and errors are dropped. This
                    // subscription is not added to disposables, so ON_STOP does not cancel it.
                    io.reactivex.Completable.fromAction(Action { dataLoader.sendRating(pkg, language, rating, appContext) })
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ }, NoOpErrorConsumer)
                }
            })
            lb.build().show()
        } else {
            settings.onRateUnavailable()
        }
    }

    /**
     * Ids below 1 are ignored. The cached JSON is searched first, and the network only if the id
     * is missing there. If no JSON is cached, loadDialogs fails and shows the rate dialog, so the
     * network path is not reached.
     */
    fun openSpecificDialog(id: Int) {
        if (id < 1) return
        loadDialogs { data ->
            val el = data.firstOrNull { e -> e.id == id }
            if(el == null) {//there is no such dialogId in fetched data, need to load fresh data from network
                if(disposables == null) disposables = io.reactivex.disposables.CompositeDisposable()
                disposables?.add(fetchDialogsFromNet().subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Consumer{ data ->
                            val el = data.firstOrNull { e -> e.id == id }
                            // Int.MAX_VALUE takes the place of the days-since-first-open value
                            // used in checkDialogConditions, and shown history is not checked.
                            if (el != null && el.needShowRightNow(Int.MAX_VALUE, settings, appContext)) {
                                showDialog(el)
                            }
                        },
                                ErrorLogConsumer))
            } else if (el.needShowRightNow(Int.MAX_VALUE, settings, appContext)) {
                showDialog(el) //user requested this specific dialog
            }
        }
    }

    /**
     * Parses the cached JSON on the io scheduler and runs the callback on the main thread. An
     * empty cache throws, and the error handler shows the rate dialog instead.
     */
    private fun loadDialogs(callback: (ArrayList<MarketingDialogData>) -> Unit) {
        if(disposables == null) disposables = io.reactivex.disposables.CompositeDisposable()
        disposables?.add(Observable.fromCallable(Callable {
            val json = preferences.getString("landaria_dialog_json", "")
            Log.d("marketing_dialog", "got marketing dialog json $json")
            if (TextUtils.isEmpty(json)) {
                throw IllegalStateException("json saved string is null")
            } else {//it means we got this json and saved it on prev step
                try {
                    return@Callable MarketingDialogData.parseAll(json, settings.getLang())
                } catch (e: JSONException) {//json is corrupted
                    // Removing the corrupt JSON means the next attempt must rely on a fresh
                    // network fetch.
                    preferences.edit().remove("landaria_dialog_json").commit()
                    throw e//we want to newly load it in next step
                }

            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(DialogConditionsConsumer(callback),
                        Consumer { e ->
                            showRateDialog()
                            Log.e("marketing_dialog", "error happened in CheckDialogConditions", e)
                        })
        )
    }

    private fun showDialog(data: MarketingDialogData) {
        Log.d("marketing_dialog", "show nimbus dialog id = " + data.id)
        // Only one dialog is shown at a time: if a fragment with this tag exists, nothing is shown
        // and nothing is marked as shown.
        if (activity.supportFragmentManager.findFragmentByTag("MarketingDialog") == null) {
            PrefsHelper.markShown(data.id, preferences)
            showMarketingDialog(data)
        }
    }

    private fun showMarketingDialog(data: MarketingDialogData) {
        val dialog = MarketingDialogFragment()
        val args = Bundle()
        args.putParcelable("item", data)
        args.putString("lang", settings.getLang())
        args.putInt("app_id", appId)
        dialog.arguments = args
        // The link handler is set after show() and is not in the arguments, which is why ON_START
        // sets it again on a restored fragment.
        dialog.show(activity.supportFragmentManager, "MarketingDialog")
        Log.d("marketing_dialog", "show marketing dialog " + data)
        dialog.setLinkHandler(settings)
    }

    private fun checkDialogConditionsFromPrefs() {
        Log.d("marketing_dialog", "checkDialogConditionsFromPref call, rightTime = " + PrefsHelper.isTimeToCheck(preferences, checkIntervalMillis))
        // Gated by the last show time, so cached dialogs are checked at most once per interval
        // after a show.
        if (!PrefsHelper.isTimeToCheck(preferences, checkIntervalMillis)) return

        loadDialogs { data -> checkDialogConditions(data) }
    }

    private fun fetchDialogsFromNet(): Observable<ArrayList<MarketingDialogData>> {
        return Observable.fromCallable(DataFromNetCallable(this))
    }

    /**
     * onlyLoad refreshes the cache and images without showing anything. When message is true,
     * handleIntent runs even with onlyLoad, but only without onlyLoad does a handled link end the
     * request. A license state of -1 stops everything after link handling.
     */
    fun checkDialogRequest(onlyLoad: Boolean, message: Boolean) {
        Log.d("marketing_dialog", "check dialog request only load  = $onlyLoad licenseState = ${settings.getLicenseState()}")
        if (message && handleIntent(activity.intent) && !onlyLoad) {
            return
        }
        if(settings.getLicenseState() == -1) return
        val lastCheckdialogTime = preferences.getLong("check_dialog_last_time", 0)


        /* this param  is protection against reading and parsing json and downloading images every time*/
        val minDelayBetweenCheckDialogRequests = if (checkIntervalMillis != 0L) 3600 * 1000 else 0

        val needToCheck = lastCheckdialogTime + minDelayBetweenCheckDialogRequests < System.currentTimeMillis()

        if (needToCheck) {
            if(disposables == null) disposables = io.reactivex.disposables.CompositeDisposable()
            disposables?.add(fetchDialogsFromNet()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer { data -> if (!onlyLoad) checkDialogConditions(data) },
                            Consumer { error ->
                                Log.e("marketing_dialog", "error getting marketing data", error)
                                // After a network error, the cached JSON from an earlier fetch is
                                // used instead.
                                if (!onlyLoad) checkDialogConditionsFromPrefs()
                            }))

        } else {
            if (!onlyLoad) checkDialogConditionsFromPrefs()
        }
    }

    fun handleIntent(intent: Intent): Boolean {
        val action = MarketingDialogUtils.parseDeepLink(intent, preferences)
        if (action != null) {
            val url = action.url
            if (url != null) {
                activity.startActivity(MarketingDialogUtils.createViewIntent(url))
                // Replacing the intent with an empty one keeps the same deep link from being
                // handled again, for example on a later checkDialogRequest.
                activity.intent = Intent()
                return true
            } else if (action.dialogId != 0) {
                openSpecificDialog(action.dialogId)
                activity.intent = Intent()
                return true
            }
        }
        return false
    }

    fun showPendingDialog(){
        val dialog = pendingDialog
        if(dialog != null){
            // If another dialog fragment is showing, showDialog skips this one, yet pendingDialog
            // is still cleared.
            showDialog(dialog)
            pendingDialog = null
        }
    }
}
