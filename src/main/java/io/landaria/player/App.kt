/*
 * Sets up process-wide state at startup and overrides getResources, getAssets and getTheme so that
 * resources from a theme package's APK can replace the app's own. onCreate stores the instance,
 * preferences and main handler in the companion and installs logging and crash handling. It then
 * picks a theme before calling super.onCreate, and afterwards initialises Fresco, remote config
 * and analytics. The theme comes from night mode, a saved built-in style or a saved skin file.
 * Skin loading goes through loadCustomThemeResources, which builds one AssetManager holding both
 * the app and the skin APK. customAssets, customResources and customTheme are shared by these
 * methods and read by the overrides.
 */
package io.landaria.player

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Handler
import android.os.StrictMode
import android.text.TextUtils
import android.util.DisplayMetrics
import androidx.multidex.MultiDexApplication
import com.facebook.ads.AudienceNetworkAds
import com.facebook.drawee.components.DraweeEventTracker
import com.google.firebase.analytics.FirebaseAnalytics
import io.dropp.player.R
import io.marketing.dialogs.MarketingDialogUtils
import io.landaria.player.Activities.StoreActivity
import io.landaria.player.Activities.ToolbarActivity
import io.landaria.player.Activities.appVersionCode
import io.landaria.player.Apis.LandariaApi
import io.landaria.player.Apis.models.getPackageVersionCode
import io.landaria.player.Datas.enums.ResolvedLicense
import io.landaria.player.Datas.enums.LicenseChecker
import io.landaria.player.Helpers.Analytics.AnalyticManager
import io.landaria.player.Helpers.Analytics.FirebaseAnalyticManager
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.CoverImageTagManager
import io.landaria.player.Helpers.GooglePlayPurchaseChecker
import io.landaria.player.Services.HeadsetMiniService
import io.landaria.player.Utils.CrashReporter
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.menu.SourceRegistry
import java.io.File
import java.util.Arrays
import kotlin.math.max
import kotlin.math.min

class App : MultiDexApplication() {

    /**
     * A resolved license decides on its own when set; otherwise either the Play license check or
     * ownership of the listed SKU grants premium.
     */
    val isPremium: Boolean
        get() {
            val license = license
            return if (license != null) LicenseChecker.isLicensed(license)
            else LicenseChecker.isLicensed(GooglePlayPurchaseChecker.playerLicense) || GooglePlayPurchaseChecker.isSkuOwned("dropp_premium")
        }

    /**
     * Null means no license has been resolved, and isPremium then falls back to the Play purchase
     * checks.
     */
    var license: ResolvedLicense? = null

    /**
     * Non-null only after a skin loaded successfully; the getter overrides return these instead of
     * the base objects.
     */
    private var customResources: Resources? = null
    private var customAssets: AssetManager? = null

    /**
     * Modification time of the loaded skin file, compared by reloadThemeIfChanged;
     * loadDefaultTheme resets it to 0.
     */
    private var themeFileLastModified: Long = 0

    /**
     * Built in applyTheme from getResources(), so its styles resolve against the skin when one is
     * loaded; once it exists, loadDefaultTheme restyles it instead of calling setTheme.
     */
    private var customTheme: Resources.Theme? = null
    /**
     * Style resource id now in use, which may come from the skin package's resources rather than
     * R.
     */
    var themeId: Int = 0
        private set

    /**
     * Before Android P this is true without querying the running processes.
     */
    val isForegroundOrOldOs: Boolean
        get() = Build.VERSION.SDK_INT < Build.VERSION_CODES.P || isAppInForeground

    val isBlackTheme: Boolean
        get() = themeId == R.style.Skin1_black

    /**
     * True for every style other than ThemeBase and Skin1_jfrost, including Skin1_black.
     */
    val isCustomTheme: Boolean
        get() = themeId != R.style.ThemeBase && themeId != R.style.Skin1_jfrost

    /**
     * Nothing marks a theme as applied behind the open screens; a theme change recreates them
     * through the ".theme_applied" event itself.
     */
    var isThemeApplied = false

    /**
     * The hint that opens the playback panel on a track click, until its showcase has been shown.
     */
    fun isPlaybackHintEnabled() = preferences.getBoolean("showcase_playback", true)


    /**
     * Every failure path of loadCustomThemeResources ends here, and through loadDefaultTheme it
     * also saves black as the current theme.
     */
    fun fallbackToBlackTheme() {
        AppLogger.verbose("theme: nullThemes")
        loadDefaultTheme(R.style.Skin1_black)
    }

    /**
     * For the listed skin, the first load (marker key absent) selects the last entry of
     * list_animations, for example index 4 of 5 entries, and writes the marker so later loads keep
     * the user's choice.
     */
    private fun applyTheme(bestId: Int, fileTheme: String?, sp: SharedPreferences) {
        themeId = bestId
        customTheme = resources.newTheme().also {
            it.applyStyle(bestId, true)
        }
        if ("io.landaria.player.skin.redline" == fileTheme && !sp.contains("hide_redline_list1")) {
            val values = resources.getStringArray(R.array.list_animations)
            val index = values.size - 1
            sp.edit()
                    .putBoolean("hide_redline_list1", false)
                    .putInt("animatelist_pos", index)
                    .putString("animatelist", values[index])
                    .apply()
        }
    }

    /**
     * Night-mode switching wins; if it changed the theme nothing else runs. Otherwise an empty
     * saved path means a built-in style id. A saved path means a skin, which is loaded only when
     * its package version code is 0 or StoreActivity reports it fresh. If not, black is applied
     * and the skin is still recorded through ThemeHelper.
     */
    private fun initTheme() {
        val bc = updateNightModeTheme()
        if (!bc) {
            val themePath = preferences.getString("cur_theme_path_1", null)
            val themeId = preferences.getInt("cur_theme_id_1", R.style.Skin1_black)
            val themePackage: String? = preferences.getString("cur_theme_package_1", null)

            if (TextUtils.isEmpty(themePath)) {
                this.themeId = themeId
                setTheme(themeId)
            } else {
                // Precondition: whenever a path is saved, the package key must be saved too, or
                // this throws.
                val buildNumber = getPackageVersionCode(themePackage!!)
                AppLogger.verbose("theme: initTheme, buildNumber = $buildNumber, themePackage = $themePackage, isThemeFresh = ${StoreActivity.isThemeFresh(themePackage, buildNumber)}")
                if (buildNumber == 0 || StoreActivity.isThemeFresh(themePackage, buildNumber)) {
                    loadCustomThemeResources(File(themePath!!), themePackage)
                } else {
                    fallbackToBlackTheme()
                    AppLogger.verbose("store: needToShowUpdate, themeBuildNumber = $buildNumber")
                    ThemeHelper.setCurrentTheme(ThemeInfo(themePackage, themePath!!))
                }
            }
            // Analytics uses the saved package and id whichever branch ran.
            sendThemeAnalytics(themePackage, themeId)
        }
    }

    /**
     * Lower importance values are more important, so anything up to and including
     * foreground-service importance counts; a null process list or no process with that exact name
     * gives false.
     */
    private val isAppInForeground: Boolean
        get() {
            val appProcesses = (app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).runningAppProcesses
            val appProcess = appProcesses?.firstOrNull { appProcess -> appProcess.processName == "io.dropp.player" }
            return appProcess != null && appProcess.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE
        }

    /**
     * Without a readable file, the theme package is opened as a context to find its APK. That
     * package's optional works_from_build integer must not exceed this app's version code. Returns
     * the applied style id, or 0 when nothing was applied. Synchronized on the App so concurrent
     * loads do not interleave writes to the shared resource fields.
     */
    fun loadCustomThemeResources(fileTheme: File?, themeProvider: String?, save: Boolean = false, bestId: Int = 0, stringIdResourceId: String? = null): Int {
        synchronized(this) {
            var fileTheme: File? = fileTheme
            if (fileTheme == null || !fileTheme.exists() || !fileTheme.canRead()) {
                val mContext: Context
                try {
                    mContext = this.createPackageContext(themeProvider, Context.CONTEXT_INCLUDE_CODE or Context.CONTEXT_IGNORE_SECURITY)
                } catch (e: PackageManager.NameNotFoundException) {

                    AppLogger.verbose("theme: null theme because file is incorrect " + fileTheme?.absolutePath)
                    fallbackToBlackTheme()
                    return 0
                }

                val themePath = mContext.applicationInfo.sourceDir
                // getIdentifier returns 0 for a missing resource, which is read as build 0, so any
                // app version passes.
                val skinWorksFromBuildId = mContext.resources.getIdentifier("works_from_build", "integer", themeProvider)
                val skinWorksFromBuild = if (skinWorksFromBuildId == 0) 0 else mContext.resources.getInteger(skinWorksFromBuildId)

                if (appVersionCode < skinWorksFromBuild) {
                    AppLogger.verbose("theme: null because skinWorksFromBuild = $skinWorksFromBuild")
                    fallbackToBlackTheme()
                    return 0
                }

                fileTheme = File(themePath)

                if (!fileTheme.exists() || !fileTheme.canRead()) {
                    AppLogger.verbose("theme: null theme because file is incorrect " + fileTheme.absolutePath)
                    fallbackToBlackTheme()
                    return 0
                }

                // Saves the resolved APK path so later starts can load the file directly.
                preferences.edit().putString("cur_theme_path_1", themePath).apply()
            }

            // A bestId of 0 means the skin's own Skin1 style is looked up below.
            var themeId = bestId
            try {
                var assetManager: AssetManager?
                if (Build.VERSION.SDK_INT < 21) {
                    // Older platforms: build a fresh AssetManager holding the app's own assets via reflection
                    assetManager = AssetManager::class.java.getConstructor().newInstance()
                    // addAssetPath returns a cookie, and 0 means the path was not added.
                    val result = assetManager.javaClass.getMethod("addAssetPath", String::class.java).invoke(assetManager, applicationInfo.sourceDir) as Int
                    if (result == 0)
                        assetManager = null
                } else {
                    // From API 21 on, the assets of a fresh package context of this app are
                    // extended instead.
                    val mContext = this.createPackageContext(applicationInfo.packageName, Context.CONTEXT_INCLUDE_CODE or Context.CONTEXT_IGNORE_SECURITY)
                    assetManager = mContext.assets
                }

                if (assetManager == null) return 0

                // Adds the skin APK on top, so this AssetManager resolves both app and skin
                // resources.
                val result = assetManager.javaClass.getMethod("addAssetPath", String::class.java).invoke(assetManager, fileTheme.path) as Int
                if (result == 0) {
                    return 0
                }
                val res = baseContext.resources
                // Copies the current configuration and metrics so the new Resources match the
                // display; onConfigurationChanged keeps them updated afterwards.
                val config = Configuration(res.configuration)
                val metrics = DisplayMetrics()
                metrics.setTo(res.displayMetrics)
                val resources = Resources(assetManager, metrics, config)
                themeFileLastModified = fileTheme.lastModified()

                customAssets = assetManager
                customResources = resources
                AppLogger.verbose("theme: loadCustomSkin from resources themeId = ${resources.getIdentifier("Skin1", "style", themeProvider)}, fileTheme = ${fileTheme.absolutePath}, size = ${fileTheme.length().toDouble() / (1024 * 1024)}")

                // For example, with bestId 0 and a skin that declares Skin1, that style's id comes
                // from the combined resources.
                if (themeId == 0) themeId = resources.getIdentifier("Skin1", "style", themeProvider)
                if (themeId != 0) {
                    applyTheme(themeId, themeProvider, preferences)
                    // Only with save set is the theme persisted and reported; initTheme and
                    // reloadThemeIfChanged call this without it.
                    if (save) {
                        ToolbarActivity.saveTheme(themeId, themeProvider, fileTheme.absolutePath, stringIdResourceId)
                        sendThemeAnalytics(themeProvider, themeId)
                    }
                    return themeId
                } else {
                    AppLogger.verbose("theme: nullThemes because themeId is 0")
                    fallbackToBlackTheme()
                }
            } catch (e: Throwable) {
                // Reflection and resource errors are reported and end in the black fallback with
                // 0.
                CrashReporter.ignore(e)
                fallbackToBlackTheme()
                return 0
            }

            return 0
        }
    }

    /**
     * Resets the file timestamp, then either restyles the existing customTheme or, when none
     * exists, drops the skin resources and sets the style on the base theme. Saves the id with no
     * package or path and sends analytics.
     */
    fun loadDefaultTheme(themeId: Int) {
        AppLogger.verbose("theme: loadDefaultThemeResource $themeId")
        themeFileLastModified = 0

        this.themeId = themeId
        val defaultCustomTheme = customTheme
        if (defaultCustomTheme != null) {
            defaultCustomTheme.applyStyle(this.themeId, true)
        } else {
            customAssets = null
            customResources = null
            setTheme(themeId)
        }
        ToolbarActivity.saveTheme(themeId, null, null)
        sendThemeAnalytics(null, this.themeId)
    }

    fun updateNightModeTheme(): Boolean {
        var result = false
        if (preferences.getBoolean("according_night_mode", false)) {
            val defaultTheme = R.style.Skin1_black
            val curIsBlack = preferences.getInt("cur_theme_id_1", defaultTheme) == defaultTheme
            // The xor is true when system night mode disagrees with the saved theme. For example,
            // night on with saved jfrost gives true xor false, so black loads; day with black
            // loads jfrost. Returns true only when it switched.
            if (ThemeHelper.isNightMode(this) xor curIsBlack) {
                loadDefaultTheme(if (curIsBlack) R.style.Skin1_jfrost else defaultTheme)
                result = true
            }
        }
        AppLogger.verbose("theme: checkChangeThemeAccordingToNightMode result = $result")
        return result
    }

    /**
     * File.lastModified gives 0 for a missing file, so a differing value or a vanished file
     * triggers a reload of the saved package.
     */
    fun reloadThemeIfChanged() {
        val themePath = preferences.getString("cur_theme_path_1", null)
        val themePackage = preferences.getString("cur_theme_package_1", null)
        if (!TextUtils.isEmpty(themePath)) {
            val currentLastModified = File(themePath!!).lastModified()
            if (currentLastModified != themeFileLastModified && themePackage != null) {
                val themeId = preferences.getInt("cur_theme_id_1", 0)
                loadCustomThemeResources(File(themePath), themePackage)
                sendThemeAnalytics(themePackage, themeId)
            }
        }
    }

    /**
     * Uses the API's OkHttp client with redirects followed. The disk cache reuses the
     * memory-derived size, and its low-disk limit is a quarter of that but at least 2 MiB; for
     * example 20 MiB gives 5 MiB, and 4 MiB gives 2 MiB.
     */
    fun initImageLoader() {
        val maxMemoryCacheSize = frescoMemoryCacheSize

        val httpClientBuilder = LandariaApi.newClientBuilder()
        httpClientBuilder.followRedirects(true)

        val configBuilder = com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory.newBuilder(this, httpClientBuilder.build())

        val diskCacheConfig = com.facebook.cache.disk.DiskCacheConfig.newBuilder(this)
                .apply {
                    setVersion(1)
                    setMaxCacheSize(maxMemoryCacheSize)
                    setMaxCacheSizeOnLowDiskSpace(max(maxMemoryCacheSize / 4, 2 * 1024 * 1024L))
                }.build()

        configBuilder.setMainDiskCacheConfig(diskCacheConfig)
        configBuilder.setResizeAndRotateEnabledForNetwork(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            configBuilder.setDownsampleEnabled(true)
        }

        // Fresco must be initialised before any drawee view is inflated, which is why this runs
        // from onCreate.
        com.facebook.drawee.backends.pipeline.Fresco.initialize(this, configBuilder.build())

        com.facebook.common.logging.FLog.setMinimumLoggingLevel(10)
        DraweeEventTracker.disable()
    }

    /**
     * Stores the instance in ThemeHelper.remoteConfig, sets a 7200-second minimum fetch interval,
     * installs XML defaults and starts a fetch. These calls are asynchronous, so early reads may
     * still see the defaults.
     */
    fun initRemoteConfig() {
        ThemeHelper.remoteConfig = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance()
        val configSettings = com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings.Builder()
                .apply {
                    setMinimumFetchIntervalInSeconds(7200L)
                }
                .build()
        ThemeHelper.remoteConfig.setConfigSettingsAsync(configSettings)
        ThemeHelper.remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        ThemeHelper.remoteConfig.fetchAndActivate()
    }

    /**
     * Once a skin is loaded, every caller of the application context gets the combined resources;
     * null fields fall back to the base ones.
     */
    override fun getAssets(): AssetManager {
        return customAssets ?: super.getAssets()
    }

    override fun getResources(): Resources {
        return customResources ?: super.getResources()
    }

    override fun getTheme(): Resources.Theme {
        return customTheme ?: super.getTheme()
    }

    /**
     * Runs on an RxJava io thread from onCreate. Sets user properties for days since first open
     * and the CPU ABIs, then applies one-off preference migrations.
     */
    fun initAnalytics() {
        FirebaseAnalytics.getInstance(this)
                .setUserProperty("day_since_first_opened", MarketingDialogUtils.daysSinceFirstOpen(preferences).toString())
        FirebaseAnalytics.getInstance(this)
                .setUserProperty("arch", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    Arrays.toString(Build.SUPPORTED_ABIS)
                else Build.CPU_ABI)

        // On API 26 only, two rotation keys are removed if present.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            if (preferences.contains("disable_auto_rotate")) {
                preferences.edit()
                        .remove("disable_auto_rotate")
                        .remove("rotation_disable_auto_rotate")
                        .apply()
            }
        }

        // Each default here is written only when its key is absent, so an existing user choice is
        // kept.
        if ("5.1" == Build.VERSION.RELEASE) {
            if (!preferences.contains(HeadsetMiniService.headsetPluggedPlayKey)) {
                preferences.edit()
                        .putBoolean(HeadsetMiniService.headsetPluggedPlayKey, false)
                        .apply()
            }
        }

        if (!preferences.contains("lockscreen")) {
            preferences.edit()
                    .putBoolean("lockscreen", false)
                    .apply()
        }
    }

    /**
     * The skin Resources were built from a copied configuration, so they are updated here with the
     * base display metrics. ThemeUtils.refresh errors are swallowed so that this update still
     * runs.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        try {
            ThemeUtils.refresh()
        } catch (e1: Throwable) {
        }

        customResources?.updateConfiguration(newConfig, super.getResources().displayMetrics)
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Holds process-wide state assigned in onCreate; the lateinit fields throw if read before
     * that, or in the ads process, where onCreate returns early.
     */
    companion object {
        val analyticManager: AnalyticManager by lazy {
            FirebaseAnalyticManager()
        }

        lateinit var instance: App
            private set

        val app: App
            get() = instance

        lateinit var globalState: SourceRegistry
            private set

        lateinit var preferences: SharedPreferences
            private set

        lateinit var mainHandler: Handler
            private set

        val trackChangeNotifier get() = io.landaria.player.Views.TrackChangeNotifier

        /**
         * Sets the theme user property and sends theme_applied, both with the same resolved name.
         */
        fun sendThemeAnalytics(themePackage: String?, themeId: Int) {
            val themeName = ThemeHelper.getThemeName(themePackage, themeId)
            FirebaseAnalytics.getInstance(app).setUserProperty("theme", themeName)
            analyticManager.sendEvent("theme_applied") {
                putString("name", themeName)
            }
        }

        val coverImageTagManager = CoverImageTagManager()

        /** Progress of the library scan, reset when one starts. */
        var scanProgress = 0

        /**
         * Plugin sources would join the registry here; SourceRegistry.enabled is false, so it keeps
         * its default sources.
         */
        fun inject(registry: SourceRegistry) = Unit
    }

    // Receivers that the host instantiates before onCreate may read the instance already.
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        instance = this
    }

    /**
     * In the ads process only the base onCreate runs. Elsewhere mainHandler and preferences are
     * assigned first, because initTheme and later code read them through the companion. The theme
     * is set before super.onCreate.
     */
    override fun onCreate() {
        instance = this
        if (AudienceNetworkAds.isInAdsProcess(this)) {
            super.onCreate()
            return
        }

        mainHandler = Handler()
        preferences = getSharedPreferences("main_pref", Context.MODE_PRIVATE)

        System.currentTimeMillis()
        // RxJava errors that cannot be delivered go to ThrowableConsumer, which reports and drops
        // them.
        io.reactivex.plugins.RxJavaPlugins.setErrorHandler(ThrowableConsumer.instance)
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder()
                .permitAll()
                .build())

        initCrashHandler()

        globalState = SourceRegistry()

        initTheme()
        super.onCreate()

        initImageLoader()
        initRemoteConfig()
        val fireAnalytics = FirebaseAnalytics.getInstance(this)
        fireAnalytics.setAnalyticsCollectionEnabled(true)

        io.reactivex.Completable
                .fromAction {
                    initAnalytics()
                }
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe()
    }

    /**
     * Installs the logger behind AppLogger and the default uncaught-exception handler; onCreate
     * calls it before initTheme, so theme logging already goes to it.
     */
    fun initCrashHandler() {
        val loggerProvider = DefaultLoggerProvider.LoggerProviderFactory.INSTANCE.createProvider()
        AppLogger.setLogger(loggerProvider.logger)
        Thread.setDefaultUncaughtExceptionHandler(loggerProvider.createCrashHandler(this))
    }

    private val frescoMemoryCacheSize: Long
        get() {
            val activityManager = instance
                    .getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // memoryClass is in MiB. A quarter of it is clamped to 4–20 MiB: a class of 192 gives
            // 48, clamped to 20 MiB, and a class of 12 gives 3, raised to 4 MiB.
            val maxMemory = activityManager.memoryClass * 1024L * 1024
            val size = min(max(4 * 1024 * 1024L, maxMemory / 4), 20 * 1024 * 1024L)
            AppLogger.verbose("memory cache for fresco  = ${size / (1024 * 1024)}, maxMemory = ${maxMemory / (1024 * 1024)}, runtime memory = ${Runtime.getRuntime().maxMemory() / (1024 * 1024)}")
            return size
        }
}
