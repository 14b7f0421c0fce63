/*
 * Builds and drives the player's settings screen: it binds the preference views, reacts to their
 * clicks and value dialogs, and pushes changes out to the playback service, the shared activity
 * colors and the track database. Changes arrive two ways: directly through onClick and
 * onValueSelected, or indirectly through the SharedPreferences listener, which initView registers
 * and onDestroyView unregisters. Extension items from App.globalState are inserted into the same
 * layout and get the color filter and release calls alongside the built-in items. The companion
 * object turns the stored "language" and "encoding" strings into short codes that other code reads
 * without an instance.
 */
package io.landaria.player.Fragments

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.ColorFilter
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import app.build.flags.StoreFlags
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import com.un4seen.bass.BASS
import io.dropp.player.R
import io.marketing.dialogs.MarketingDialogManager
import io.marketing.dialogs.MarketingDialogUtils
import io.reactivex.Completable
import io.landaria.player.AbsMainActivity
import io.landaria.player.Activities.BaseActivity
import io.landaria.player.Activities.NotifPrefActivity
import io.landaria.player.Activities.PickThemeActivity
import io.landaria.player.Activities.PrefActivity
import io.landaria.player.Adapters.AbsAudiosAdapter
import io.landaria.player.App
import io.landaria.player.Dialogs.BoundKeyDialog
import io.landaria.player.Dialogs.FoldersChooserDialog
import io.landaria.player.Dialogs.LicenseDialog
import io.landaria.player.Dialogs.PrefSeekDialog
import io.landaria.player.Dialogs.SureDialog
import io.landaria.player.Helpers.OthersDbHolder
import io.landaria.player.Helpers.playlistDB
import io.landaria.player.Helpers.securePreferences
import io.landaria.player.MainActivity
import io.landaria.player.Services.CommonReceiver
import io.landaria.player.Services.PlayingService
import io.landaria.player.Tasks.MediaScanner
import io.landaria.player.Utils.CoverUtils
import io.landaria.player.Utils.FileUtils
import io.landaria.player.Utils.IntentUtils
import io.landaria.player.Utils.PackageUtils
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.Utils.ToastUtils
import io.landaria.player.Utils.ViewUtils.addPaddingTop
import io.landaria.player.Utils.applySchedulers
import io.landaria.player.Utils.subscribeWithLog
import io.landaria.player.Views.Compound.CompoundCheckboxPref
import io.landaria.player.Views.Compound.CompoundItemPref
import io.landaria.player.Views.Compound.CompoundListPref
import io.landaria.player.Views.Compound.CompoundMainPref
import io.landaria.player.Views.Compound.CompoundSeekPref
import io.landaria.player.menu.MainPrefHolder
import java.util.Locale

/**
 * Registered as color-filter callback, seek-dialog listener and preference listener, so one
 * instance receives every kind of change the screen produces.
 */
class PrefFragment : BaseFragment(), View.OnClickListener, AbsMainActivity.ColorFilterCallback, PrefSeekDialog.OnValueSelectedListener, SharedPreferences.OnSharedPreferenceChangeListener {
    private lateinit var aboutPref: CompoundMainPref
    private lateinit var audioPref: CompoundMainPref
    private lateinit var controlPref: CompoundMainPref
    private lateinit var coversPref: CompoundMainPref
    private lateinit var othersPref: CompoundMainPref
    private lateinit var scannerPref: CompoundMainPref
    private lateinit var albumArtFolderPref: CompoundItemPref
    private lateinit var wearPref: CompoundMainPref
    private lateinit var keyPref: CompoundItemPref
    private lateinit var downloadArtPhonePref: CompoundCheckboxPref
    private lateinit var animateListPref: CompoundListPref
    private lateinit var translateLockWearPref: CompoundCheckboxPref
    private lateinit var crossFadeLengthPref: CompoundSeekPref
    private lateinit var sensorValuePref: CompoundSeekPref
    /**
     * Stays null until the hidden debug block is added by addBetaItem, so every use goes through a
     * safe call or a non-null assertion after that point.
     */
    private var betaPref: CompoundMainPref? = null
    /**
     * Filled in initView and walked again in applyColorFilter and onDestroyView, so each extension
     * sees the same lifecycle as the built-in items.
     */
    private var extensions: List<MainPrefHolder>? = null
    lateinit var checkUpdatesPref: CompoundCheckboxPref
    /**
     * Counts long clicks toward unlocking the debug block: clicks one to three raise it to 3, and
     * the fourth sees 3 > 2 and unlocks.
     */
    private var debugTapCount = 0

    override val layoutId: Int
        get() = R.layout.preferences

    val prefActivity: PrefActivity
        get() = activity as PrefActivity

    /**
     * Copies the current configuration, swaps only its locale and builds a separate Resources on
     * the same assets and metrics, so strings can be read in another language without touching the
     * app's own configuration.
     */
    fun createLocalizedResources(locale: Locale): Resources {
        val res = resources
        val config = Configuration(res.configuration)
        config.locale = locale
        return Resources(res.assets, res.displayMetrics, config)
    }

    /**
     * A null or unknown key matches no branch and does nothing; only the crossfade length and
     * shake sensitivity are forwarded to the service as settings changes.
     */
    override fun onValueSelected(value: Int, key: String?, pref: CompoundSeekPref?) {
        when (key) {
            "audiobuffersize" -> {
                // Sets the BASS buffer size directly, then asks PlayingService to reload the
                // current track, presumably so the new buffer size is used when the track is
                // reopened.
                BASS.BASS_SetConfig(BASS.BASS_CONFIG_BUFFER, value)
                val intent = Intent(activity, PlayingService::class.java)
                intent.action = ".reload_track"
                requireContext().startService(intent)
            }
            "coverquality" -> pref!!.setSubTitle(value.toString() + "%")
            "coversize" -> pref!!.setSubTitle(value.toString() + "x" + value)
            "crossfadelength" -> {
                pref!!.setSubTitle(value.toString() + "ms")
                sendSettingsChanged(key, value)
            }
            "sensor_value" -> {
                // Updates the subtitle through the sensorValuePref field rather than the passed
                // pref, so this branch also works when pref is null.
                sensorValuePref.setSubTitle(getString(R.string.shake_sensitivity, value))
                sendSettingsChanged(key, value)
            }
        }
    }

    /**
     * A preset position of -1 marks the unsaved preset; its stored display name is rewritten in
     * the newly chosen language, while saved presets keep their names.
     */
    fun resetUnsavedPresetName(preferences: SharedPreferences) {
        // Uses the language code from preferences rather than the activity's current resources,
        // because this runs before the activity is recreated in the new language.
        val resources = createLocalizedResources(Locale(languageCode))
        val editor = preferences.edit()
        val pos = preferences.getInt("preset_pos", 0)
        if (pos == -1)
            editor.putString("preset_name", resources.getString(R.string.unsaved))
        editor.apply()
    }

    override fun applyColorFilter(filter: ColorFilter?) {
        aboutPref.setColorFilter(filter)
        audioPref.setColorFilter(filter)
        controlPref.setColorFilter(filter)
        coversPref.setColorFilter(filter)
        othersPref.setColorFilter(filter)
        scannerPref.setColorFilter(filter)
        wearPref.setColorFilter(filter)
        checkUpdatesPref.applyColorFilter(filter)
        betaPref?.setColorFilter(filter)
        extensions?.forEach { it.applyColorFilter(filter) }
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater)
        menuInflater.inflate(R.menu.bar_settings, menu)
    }

    /**
     * Inflates the debug block and appends it to the end of the outer preference list; it is
     * called once, either from initView or from the long-click unlock.
     */
    fun addBetaItem(outerPrefs: ViewGroup) {
        betaPref = LayoutInflater.from(outerPrefs.context).inflate(R.layout.pref_beta_item, outerPrefs, false) as CompoundMainPref
        // The test checkbox is cleared once the current time is past the end bound written by
        // onSharedPreferenceChanged; a missing bound reads as 0 and counts as passed.
        val onTimePassed = System.currentTimeMillis() > App.preferences.getLong("play_nbo_test_bound_end_time", 0)
        if (onTimePassed)
            betaPref!!.findViewById<CompoundCheckboxPref>(R.id.checkboxTestEnabled).setChecked(false)
        betaPref!!.findViewById<View>(R.id.resetLicenseKey).setOnClickListener {
            securePreferences.set("promo", "no")
            securePreferences.set("code", "")
            keyPref.setSubTitle("No key!")
        }
        betaPref!!.findViewById<View>(R.id.resetMarketingDialog).setOnClickListener {
            MarketingDialogManager.clearState(App.preferences)
            ToastUtils.show("Reset marketing dialog finished")
        }
        betaPref!!.findViewById<View>(R.id.prefDebugVk).setOnClickListener {
            val daysSinceFirstOpen = MarketingDialogUtils.daysSinceFirstOpen(App.preferences)
            // If the first open was three days ago or fewer, the stored first-open time is
            // replaced with now plus four days.
            if (daysSinceFirstOpen <= 3)
                App.preferences.edit().putLong("time_on_first_open", System.currentTimeMillis() + MainActivity.daysToMillis(4)).apply()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                WebView.setWebContentsDebuggingEnabled(true)
            ToastUtils.show("Отладка ВК включена")
        }
        outerPrefs.addView(betaPref)
    }

    /**
     * Passes the key and integer value to PlayingService as extras on a ".SettingsChanged" start
     * command, which the service reads by those extra names.
     */
    fun sendSettingsChanged(key: String?, value: Int) {
        val intent = Intent(activity, PlayingService::class.java)
        intent.action = ".SettingsChanged"
        intent.putExtra("Landaria.Key", key)
        intent.putExtra("Landaria.SettingsValueint", value)
        activity!!.startService(intent)
    }

    /**
     * 835 is the request code used when the album-art folder dialog is opened in onClick; the set
     * must hold at least one path, since only its first element is saved.
     */
    fun onFolderChoose(files: MutableSet<String>, requestCode: Int) {
        if (requestCode == 835) {
            saveAlbumArtFolder(files.elementAt(0))
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Registers for color updates here and removes the registration in onDestroyView, so the
        // pair must stay balanced across view recreation.
        val activity = absMainActivity!!
        activity.addColorFilterCallback(this)
        // After recreation the dialogs are restored by the fragment manager as new objects without
        // this fragment's lambdas, so callbacks are reattached by the same tags onClick uses.
        if (savedInstanceState != null) {
            val foldersChooserDialog = fragmentManager!!.findFragmentByTag("FoldersChooserDialog") as FoldersChooserDialog?
            foldersChooserDialog?.setFolderChooseListener(this::onFolderChoose)
            val sureDialog = fragmentManager!!.findFragmentByTag("SureDialog") as SureDialog?
            if (sureDialog?.key != null)
                when (sureDialog.key) {
                    "coversDeleteNoAsk" -> sureDialog.setResultListener { deleteCoversCache() }
                }
        }
        val view = view
        if (view != null) {
            val actionBarHeight = ThemeUtils.resolveDimension(android.R.attr.actionBarSize, activity)
            // With a transparent status bar the content would sit under both bars, so the padding
            // is status-bar height plus action-bar height instead of just the latter.
            if (activity.isStatusBarTransparent)
                view.findViewById<View>(R.id.scrollView).addPaddingTop(activity.statusBarHeight + actionBarHeight)
            else
                view.findViewById<View>(R.id.scrollView).addPaddingTop(actionBarHeight)
        }
    }

    override fun initView(rootView: View, savedInstanceState: Bundle?) {
        setHasOptionsMenu(true)
        aboutPref = rootView.findViewById(R.id.prefAbout)
        downloadArtPhonePref = rootView.findViewById(R.id.prefDownloadArtPhone)
        animateListPref = rootView.findViewById(R.id.prefAnimateList)
        translateLockWearPref = rootView.findViewById(R.id.prefTranslateLockWear)
        audioPref = rootView.findViewById(R.id.prefAudio)
        controlPref = rootView.findViewById(R.id.prefControl)
        coversPref = rootView.findViewById(R.id.prefCovers)
        othersPref = rootView.findViewById(R.id.prefOthers)
        wearPref = rootView.findViewById(R.id.prefWear)
        albumArtFolderPref = rootView.findViewById(R.id.prefAlbumArtFolder)
        scannerPref = rootView.findViewById(R.id.prefScanner)
        val languagesPref = rootView.findViewById<CompoundListPref>(R.id.prefLanguages)
        crossFadeLengthPref = rootView.findViewById(R.id.prefCrossFadeLength)
        // Crossfade length, crossfade on change and crossfade on pause are hidden together when
        // the current player reports no crossfade support.
        if (!PlayingService.player.isCrossfadeSupported) {
            crossFadeLengthPref.setVisibility(View.GONE)
            rootView.findViewById<View>(R.id.prefCrossFadeOnChange).setVisibility(View.GONE)
            rootView.findViewById<View>(R.id.prefCrossFadeOnPause).setVisibility(View.GONE)
        }
        sensorValuePref = rootView.findViewById(R.id.prefSensorValue)
        // Reads the stored value with a default of 0 to build the subtitle text.
        sensorValuePref.setSubTitle(getString(R.string.shake_sensitivity,
                App.preferences.getInt("sensor_value", 0)))
        sensorValuePref.setListener(this)
        val prefLicenses = rootView.findViewById<View>(R.id.prefLicenses)
        extensions = App.globalState.getMainPrefItems(this)
        val outerPrefs = rootView.findViewById<ViewGroup>(R.id.linearOuterPrefs)
        // Extensions are inserted as a block before the child that precedes aboutPref: with
        // aboutPref at 5, they go in at 4, 5, 6 in order; if aboutPref is first the index is -1
        // and addView appends at the end.
        var additionalIndex = outerPrefs.indexOfChild(aboutPref) - 1
        extensions!!.forEach {
            outerPrefs.addView(it.createView(outerPrefs, savedInstanceState), additionalIndex)
            additionalIndex++
        }
        // In power-saving mode, list animation and the art-download option are disabled when their
        // power sub-options are on, which they are by default.
        if (App.preferences.getBoolean("powersaving", false)) {
            if (App.preferences.getBoolean("poweranimations", true))
                animateListPref.setEnabled(false)
            if (App.preferences.getBoolean("powertranslate", true))
                downloadArtPhonePref.setEnabled(false)
            App.preferences.getBoolean("powercolors", true)
        }
        albumArtFolderPref.setOnClickListener(this)
        albumArtFolderPref.setSubTitle(CoverUtils.getCoverFolder(false))
        // Defaults match the seek keys handled in onValueSelected: size 600 shows "600x600",
        // quality 70 shows "70%", and crossfade 1000 shows "1000ms".
        val coverSize = App.preferences.getInt("coversize", 600)
        rootView.findViewById<CompoundSeekPref>(R.id.prefCoverSize).let {
            it.setListener(this)
            it.setSubTitle("" + coverSize + "x" + coverSize)
        }
        rootView.findViewById<CompoundSeekPref>(R.id.prefCoverQuality).let {
            it.setListener(this)
            it.setSubTitle(App.preferences.getInt("coverquality", 70).toString() + "%")
        }
        crossFadeLengthPref.setListener(this)
        crossFadeLengthPref.setSubTitle(App.preferences.getInt("crossfadelength", 1000).toString() + "ms")
        // Shows the raw stored language entry, or the system language code when none is stored.
        languagesPref.setSubTitle(App.preferences.getString("language", Locale.getDefault().language))
        rootView.findViewById<CompoundItemPref>(R.id.prefShareApp).let {
            it.setSubTitle(PackageUtils.getCpuAbi())
        }
        rootView.findViewById<CompoundItemPref>(R.id.prefEvaluateApp).setOnClickListener(this)
        rootView.findViewById<View>(R.id.prefContact).setOnClickListener(this)
        rootView.findViewById<View>(R.id.prefShareApp).setOnClickListener(this)
        val prefOnSite = rootView.findViewById<View>(R.id.prefOnSite)
        prefOnSite.setOnClickListener(this)
        // Once unlocked, the flag persists, so the debug block is added directly on later openings
        // and the long-click listener is never set.
        if (App.preferences.getBoolean("show-debug_prefs", false))
            addBetaItem(outerPrefs)
        else
            // a few long clicks unlock the debug preferences
            prefOnSite.setOnLongClickListener({
                // On unlock the listener removes itself, so further long clicks cannot add the
                // block a second time.
                if (debugTapCount > 2) {
                    addBetaItem(outerPrefs)
                    App.preferences.edit().putBoolean("show-debug_prefs", true).apply()
                    prefOnSite.setOnLongClickListener(null)
                    ToastUtils.show("Developer mode is activated")
                } else
                    ++debugTapCount
                true
            })
        rootView.findViewById<View>(R.id.prefNotifPref).setOnClickListener(this)
        prefLicenses.setOnClickListener(this)
        // The FAQ, site and lock-screen items are hidden after their listeners were attached.
        rootView.findViewById<View>(R.id.prefFaq).setVisibility(View.GONE)
        rootView.findViewById<View>(R.id.prefOnSite).setVisibility(View.GONE)
        rootView.findViewById<View>(R.id.prefLockScreen).setVisibility(View.GONE)
        rootView.findViewById<View>(R.id.prefDropDb).setOnClickListener(this)
        rootView.findViewById<View>(R.id.prefCoversDeleteCache).setOnClickListener(this)
        aboutPref.setTitle(getString(R.string.About) + " v. " + PackageUtils.getVersionName(activity!!))
        keyPref = rootView.findViewById<CompoundItemPref>(R.id.prefKey).also {
            it.setOnClickListener(this)
        }
        // The key item is shown only when the promo flag equals "ok"; its subtitle uses the stored
        // code, or the code value entry when the code is blank.
        if ("ok" == securePreferences.get(MainActivity.PROMO_KEY)) {
            val s = securePreferences.get(MainActivity.CODE_KEY)
            keyPref.setVisibility(View.VISIBLE)
            keyPref.setSubTitle(if (FileUtils.isBlank(s)) securePreferences.get(MainActivity.CODE_VALUE_KEY) else s)
        } else
            keyPref.setVisibility(View.GONE)
        // The top divider is applied only when the theme defines the attribute; otherwise the root
        // layout keeps its default dividers.
        ThemeUtils.resolveDrawable(R.attr.pref_divider_top, activity!!)?.let { divider ->
            rootView.findViewById<LinearLayout>(R.id.linearRoot).let {
                it.showDividers = LinearLayout.SHOW_DIVIDER_BEGINNING
                it.dividerDrawable = divider
            }
        }
        // On API 26 and above the headset-plug subtitle gains an extra sentence and the
        // short-focus option is hidden.
        if (Build.VERSION.SDK_INT >= 26) {
            rootView.findViewById<CompoundCheckboxPref>(R.id.prefOnHeadsetPlug).let { pref ->
                pref.textSubTitle.text = pref.textSubTitle.text.toString() + ". " + ThemeUtils.getString(R.string.pref_headset_plug_oreo)
            }
            rootView.findViewById<CompoundCheckboxPref>(R.id.prefShortFocus).setVisibility(View.GONE)
        }

        // The rotation option is hidden on API 26 only, not on later versions.
        if (Build.VERSION.SDK_INT == 26)
            rootView.findViewById<CompoundCheckboxPref>(R.id.prefDisableRotate).setVisibility(View.GONE)

        checkUpdatesPref = rootView.findViewById(R.id.prefCheckUpdates)
        // The update check item exists only in builds not flagged for the Google market; a click
        // starts a user-initiated update check.
        if (!StoreFlags.ISGOOGLEMARKET)
            checkUpdatesPref.onClickCompoundPref = { _, isClick ->
                if (isClick)
                    absMainActivity!!.checkUpdates(true)
                false
            }
        else
            checkUpdatesPref.setVisibility(View.GONE)
        // Paired with the unregister call in onDestroyView; without it onSharedPreferenceChanged
        // would never run for changes made on this screen.
        App.preferences.registerOnSharedPreferenceChangeListener(this)
        val activity = absMainActivity!!
        activity.systemBarTinter?.addViewInsets(rootView.findViewById(R.id.scrollView), true, true, true, true)

        val pref = rootView.findViewById<CompoundCheckboxPref>(R.id.prefWhiteTheme)
        // Checked only when the current theme is the Skin1_jfrost style; clicking opens the theme
        // picker instead of toggling in place.
        pref.setChecked(App.instance.themeId == R.style.Skin1_jfrost)
        pref.onClickCompoundPref = { _, _ ->
            startActivity(Intent(context!!, PickThemeActivity::class.java))
            true
        }
    }

    @SuppressLint("ApplySharedPref")
    fun resetDatabase(removeAll: Boolean) {
        // сбрасываем данные сканирования и при removeAll очищаем плейлисты
        Completable.fromAction {
            // Clears the scanned-tracks table; with removeAll the playlists with ids 0 and 1 are
            // also emptied.
            playlistDB.resetAllTracksTable()
            if (removeAll) {
                playlistDB.clearPlaylist(0L)
                playlistDB.clearPlaylist(1L)
            }
            // commit is synchronous, which is acceptable because this runs inside the Completable
            // on the scheduler set by applySchedulers; setting the key to 0 stores zero under
            // AbsMainActivity.prefKey.
            App.preferences.edit().putLong(AbsMainActivity.prefKey, 0).commit()
        }.applySchedulers().subscribeWithLog()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        val mainActivity = absMainActivity
        mainActivity?.removeColorFilterCallback(this)
        // Also releases each extension after the listener is removed, mirroring the setup steps in
        // initView.
        App.preferences.unregisterOnSharedPreferenceChangeListener(this)
        extensions?.forEach { it.release() }
    }

    @SuppressLint("ApplySharedPref")
    override fun onClick(v: View) {
        when (v.id) {
            R.id.prefAlbumArtFolder -> {
                // Opens at the current cover folder with request code 835, which onFolderChoose
                // checks before saving.
                val dialog = FoldersChooserDialog.newInstance(835, CoverUtils.getCoverFolder(false), true)
                dialog.setFolderChooseListener(this::onFolderChoose)
                dialog.show(fragmentManager!!, "FoldersChooserDialog")
            }
            R.id.prefContact -> {
                val emailIntent = Intent(Intent.ACTION_SEND)
                emailIntent.type = "message/rfc822"
                emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@player.example"))
                // Without an app that can handle the send intent, startActivity throws
                // ActivityNotFoundException, which is turned into a short toast.
                try {
                    startActivity(Intent.createChooser(emailIntent, "Send mail..."))
                } catch (ex: ActivityNotFoundException) {
                    Toast.makeText(activity, getString(R.string.fnct_not_available), Toast.LENGTH_SHORT).show()
                }
            }
            R.id.prefCoversDeleteCache -> {
                // When the "don't ask again" flag is set, the cache is cleared at once; otherwise
                // a SureDialog keyed by that flag asks first and clears on confirmation.
                if (App.preferences.getBoolean("coversDeleteNoAsk", false))
                    deleteCoversCache()
                else {
                    val dialog = SureDialog.newInstance("coversDeleteNoAsk", getString(R.string.DeleteCoversCache), 0, defaultCheckboxValue = false)
                    dialog.setResultListener { deleteCoversCache() }
                    dialog.show(fragmentManager!!, "SureDialog")
                }
            }
            R.id.prefDropDb -> {
                // Dropping the database is refused while a media scan runs, so the scan does not
                // write into tables that are being reset.
                if (MediaScanner.isScanning())
                    ToastUtils.show(R.string.please_wait)
                else {
                    resetDatabase(true)
                    ToastUtils.show(getString(R.string.successfully))
                }
            }
            R.id.prefEvaluateApp -> IntentUtils.openStorePageFor(activity!!, App.instance.packageName, true)
            R.id.prefFaq -> IntentUtils.openUrl(activity!!, "https://player.example/faq", false)
            R.id.prefKey -> {
                // Shown through the activity's fragment manager, unlike the other dialogs here, so
                // it is not among those reattached in onActivityCreated.
                val dialog = BoundKeyDialog.createInstance(true)
                dialog.show(activity!!.supportFragmentManager, "BoundKeyDialog")
            }
            R.id.prefLicenses -> {
                val dialog = LicenseDialog.newInstance()
                dialog.show(fragmentManager!!, "LicenseDialog")
            }
            R.id.prefNotifPref -> activity!!.startActivity(Intent(activity, NotifPrefActivity::class.java))
            R.id.prefOnSite -> {
                try {
                    // The referrer is appended before building the web intent; a missing browser
                    // is reported with a toast.
                    val intent = IntentUtils.createWebIntent(CommonReceiver.appendReferrer("player.example/buy"))
                    startActivity(intent)
                } catch (ex: ActivityNotFoundException) {
                    ToastUtils.show(R.string.fnct_not_available)
                }
            }
            R.id.prefShareApp -> {
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "text/plain"
                // Resolvability is checked before the text is added, so a device with no share
                // target gets an error toast instead of an exception.
                if (!IntentUtils.isIntentResolvable(activity!!, shareIntent))
                    ToastUtils.show(R.string.error)
                else {
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + activity!!.packageName)
                    startActivity(shareIntent)
                }
            }
        }
    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String?) {
        // Dispatches on the changed key; keys not listed here are ignored.
        when (key) {
            "powercolors", "averagecolor" -> updateAverageColor(preferences)
            "additionalfield_pos" -> AbsAudiosAdapter.setAdditionalFieldPos(preferences.getInt(key, 3))
            "bottomfield_pos" -> AbsAudiosAdapter.setBottomFieldPos(preferences.getInt(key, 2))
            "disable_auto_rotate" -> BaseActivity.applyOrientation(activity, true)
            "encoding", "lesssec", "skipogg", "skipmp4", "skipshorttime_pos" -> resetDatabase(false)
            "intColor" -> {
                AbsMainActivity.updateColor(false, absMainActivity!!)
                prefActivity.addStatusBarView()
            }
            "language" -> {
                // Applies the new locale, renames the unsaved preset in that language, then
                // recreates the activity so every string is reloaded.
                BaseActivity.applyLocale(activity!!)
                resetUnsavedPresetName(preferences)
                activity!!.recreate()
            }
            "menuitems_check" -> absMainActivity!!.menuFragment.refresh()
            "translatelockscreen" -> {
                val state = preferences.getBoolean(key, true)
                translateLockWearPref.setChecked(state)
            }
            "poweranimations" -> absMainActivity!!.powerAnimations = preferences.getBoolean(key, true)
            "powersaving" -> {
                absMainActivity!!.powerSaving = preferences.getBoolean(key, false)
                updateAverageColor(preferences)
            }
            "topfield_pos" -> AbsAudiosAdapter.setTopFieldPos(preferences.getInt(key, 1))
            "play_nbo_test_active", "play_nbo_test_wait_pos", "play_nbo_test_timeout_pos" -> {
                // Runs only while the test is active. A position of 0 means five minutes (300000
                // ms); any other position p means p times 5000 ms, so p = 3 gives 15000 ms. The
                // start bound is now plus the wait, and the end bound is that start plus the
                // timeout.
                if (preferences.getBoolean("play_nbo_test_active", false)) {
                    val timeoutPos = preferences.getInt("play_nbo_test_timeout_pos", 0)
                    val testWait = preferences.getInt("play_nbo_test_wait_pos", 0)
                    val testTimeout = if (timeoutPos == 0) 1000 * 60 * 5 else timeoutPos * 1000 * 5
                    var systemTime = System.currentTimeMillis()
                    val timeEndWait = if (testWait == 0) 1000 * 60 * 5 else testWait * 1000 * 5
                    systemTime += timeEndWait.toLong()
                    preferences.edit().putLong("play_nbo_test_bound_start_time", systemTime).apply()
                    preferences.edit().putLong("play_nbo_test_bound_end_time", systemTime + testTimeout).apply()
                }
            }
        }
    }

    private fun updateAverageColor(preferences: SharedPreferences) {
        prefActivity.apply {
            // Average color is used only when "averagecolor" is on and either power saving is off
            // or "powercolors" is off: with power saving on and "powercolors" on, the result is
            // false.
            AbsMainActivity.setAverageColor(preferences.getBoolean("averagecolor", true) && (!prefActivity.isPowerSaving || !preferences.getBoolean("powercolors", true)))
            AbsMainActivity.updateColor(false, this)
            addStatusBarView()
        }
    }

    private fun deleteCoversCache() {
        Completable.fromAction {
            // Waits for all cover scans to finish, closes the others database and clears Fresco's
            // caches, then starts scans 0 and 1 again to rebuild covers.
            App.coverImageTagManager.runAfterAllScans(true, {
                OthersDbHolder.getOthersDb().close()
                com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().clearCaches()
                App.coverImageTagManager.startScan(0, true, true)
                App.coverImageTagManager.startScan(1, true, true)
                // The scan callback may run off the main thread, so the toast is posted to the
                // main handler.
                App.mainHandler.post { ToastUtils.show(R.string.successfully) }
            })
        }.applySchedulers().bindUntilEvent(this, Lifecycle.Event.ON_DESTROY).subscribe()
    }

    /**
     * Stores the chosen folder and shows it as the subtitle right away, without rereading it
     * through CoverUtils.
     */
    private fun saveAlbumArtFolder(folder: String) {
        App.preferences.edit()
                .putString("folderalbumart", folder)
                .apply()
        albumArtFolderPref.setSubTitle(folder)
    }

    companion object {

        /**
         * A stored encoding such as "Russian - Cp1251" splits on " - " to "Cp1251"; one without a
         * dash gives null. With no stored encoding, the language "ru" stores "Russian - Cp1251" as
         * a default and returns "Cp1251"; every other language gives null.
         */
        fun getEncoding(preferences: SharedPreferences): String? {
            val encoding: String? = preferences.getString("encoding", null)
            if (encoding != null) {
                if (encoding.contains("-"))
                    // The check looks for a bare dash but the split uses " - ", so a value with a
                    // dash and no surrounding spaces gives a single element.
                    return encoding.split(" - ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]
                return null
            }
            var language = preferences.getString("language", Locale.getDefault().language)
            if (language != null) {
                if (language.contains("-"))
                    language = language.split(" - ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]
                if (language == "ru") {
                    preferences.edit().putString("encoding", "Russian - Cp1251").apply()
                    return "Cp1251"
                }
                return null
            }
            return null
        }

        /**
         * Both this function and the language property return the same value as languageCode.
         */
        fun getLocale() = languageCode

        val language get() = languageCode

        /**
         * A stored entry such as "English - en" yields "en"; an entry without " - " is returned as
         * is, and with no entry the system language code is used.
         */
        val languageCode: String
            get() {
                val prefLang = App.preferences.getString("language", null)
                if (prefLang != null) {
                    if (prefLang.contains(" - "))
                        return prefLang.split(" - ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]
                    return prefLang
                }
                return Locale.getDefault().language
            }

    }
}
