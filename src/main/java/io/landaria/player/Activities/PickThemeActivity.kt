/*
 * Lets the user choose among three radio options (two fixed palettes and one that follows the
 * system night mode) and previews the choice by recoloring the screen, optionally with a short
 * animation. Radio changes go through onCheckedChanged to selectTheme and applyTheme, and
 * lastAppliedDark records the palette shown last, so a repeated request for the same palette does
 * nothing. onClickNext saves the choice, switches the app style and opens MainActivity. The
 * palette with dark set to true is a paid feature: once the stored timestamp is seven dayMillis
 * old and the user is not premium, choosing it opens BuyActivity instead. onStart sets up the buy
 * link, either as an in-app purchase or as a link to BuyActivity.
 */
package io.landaria.player.Activities

import android.animation.ValueAnimator
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView

import `in`.LunaDev.Vennela

import io.dropp.player.R
import io.landaria.player.App
import io.landaria.player.Apis.LandariaApi
import io.landaria.player.Apis.writeReadFile
import io.landaria.player.Apis.models.PriceInfo
import io.landaria.player.Helpers.GooglePlayPurchaseChecker
import io.landaria.player.Helpers.SystemBarTinter
import io.landaria.player.Helpers.Analytics.events.AnalyticsEvent
import io.landaria.player.MainActivity
import io.landaria.player.ThemeHelper
import io.landaria.player.Utils.ColorUtils
import io.landaria.player.Utils.CrashReporter
import io.landaria.player.Utils.ThemeUtils
import io.marketing.dialogs.MarketingDialogUtils
import app.build.flags.FeatureFlags

import org.solovyev.android.checkout.Purchase
import org.solovyev.android.checkout.RequestListener

class PickThemeActivity : BaseActivity(), CompoundButton.OnCheckedChangeListener {

    /**
     * These lateinit views are assigned only in initViews. Reading one before initViews has run
     * throws UninitializedPropertyAccessException.
     */
    lateinit var titleView: TextView
    lateinit var subtitleView: TextView
    lateinit var lightThemeSubtitleView: TextView
    lateinit var automaticallySubtitleView: TextView
    lateinit var darkThemeRadio: RadioButton
    lateinit var lightThemeRadio: RadioButton
    lateinit var automaticallyRadio: RadioButton
    lateinit var imageView: ImageView
    lateinit var buyTextView: TextView

    /**
     * This stays null below Android O, and also when installInsetsListener returns false, so every
     * use of it is null-safe.
     */
    var themeHelper: SystemBarTinter? = null
        private set

    /**
     * Call this only after setContentView, otherwise findViewById cannot find these ids.
     */
    fun initViews() {
        titleView = findViewById(R.id.textTitle)
        subtitleView = findViewById(R.id.subtitle)
        lightThemeSubtitleView = findViewById(R.id.lightThemeSubtitle)
        automaticallySubtitleView = findViewById(R.id.automaticallySubtitle)
        darkThemeRadio = findViewById(R.id.darkTheme)
        lightThemeRadio = findViewById(R.id.lightTheme)
        automaticallyRadio = findViewById(R.id.automatically)
        imageView = findViewById(R.id.imagePickTheme)
        buyTextView = findViewById(R.id.textBuy)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Vennela.Luna(this)
        super.onCreate(savedInstanceState)

        //Remove notification bar
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }

        setContentView(R.layout.activity_pick_theme)
        initViews()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SystemBarTinter(this).also {
                it.setup(overlap = SystemBarTinter.isPortrait(this), list = listOfNotNull(
                        SystemBarTinter.createContent(findViewById(R.id.root))
                ))
                if (it.installInsetsListener()) {
                    themeHelper = it
                }
            }
        }

        automaticallySubtitleView.setOnClickListener { automaticallyRadio.isChecked = true }
        // The automatic option stays INVISIBLE rather than GONE when the system reports no night
        // mode, so the layout keeps its space.
        val systemNightModeSet = isSystemNightModeSet()
        if (!systemNightModeSet) {
            automaticallyRadio.visibility = View.INVISIBLE
            automaticallySubtitleView.visibility = View.INVISIBLE
        }

        val trialExpired = isDarkThemeTrialExpired()
        if (trialExpired) {
            lightThemeSubtitleView.setText(R.string.theme_for_paid)
        }

        // The radio is checked before the listener is attached, so the first selection does not
        // reach onCheckedChanged. The theme is then applied directly, without animation.
        fun selectRadio(radioButton: RadioButton) {
            radioButton.isChecked = true
            setCheckedChangeListener(this)
        }
        when {
            // Automatic mode is restored only while the paid palette is not expired and the system
            // supports night mode. Otherwise the saved style decides: Skin1_jfrost maps to the
            // light radio and the palette with dark true, and any other style maps to the dark
            // radio.
            !trialExpired && systemNightModeSet && App.preferences.getBoolean("according_night_mode", false) -> {
                selectRadio(automaticallyRadio)
                selectTheme(true, false)
            }
            App.instance.themeId == R.style.Skin1_jfrost -> {
                selectRadio(lightThemeRadio)
                applyTheme(true, false)
            }
            else -> {
                selectRadio(darkThemeRadio)
                applyTheme(false, false)
            }
        }
    }

    /**
     * Runs the automatic choice again, because the system night mode may have changed while the
     * screen was in the background.
     */
    override fun onResume() {
        super.onResume()
        if (automaticallyRadio.isChecked) {
            selectTheme(true)
        }
    }

    /**
     * Created once and reused across onStart calls. onSuccess destroys it and clears it.
     */
    var purchaseChecker: GooglePlayPurchaseChecker? = null
    override fun onStart() {
        super.onStart()
        if (!App.instance.isPremium) {
            // Any failure to read or parse the cached price info gives null. Because of the
            // isAvailable != false test below, null counts as available.
            val priceInfo = try { LandariaApi.moshi.adapter(PriceInfo::class.java)
                    .fromJson(writeReadFile.read("monetization_object"))
                    ?: throw NullPointerException("cache is null") } catch (ignored: Exception) {
                null
            }
            lightThemeSubtitleView.setOnClickListener {
                darkThemeRadio.isChecked = true
            }
            buyTextView.text = Html.fromHtml("<u>" + ThemeUtils.getString(R.string.banner_buy_button) + "</u>")
            // The in-app purchase runs here only when the price is not marked unavailable and the
            // feature flag is on. Otherwise the link opens BuyActivity.
            if (priceInfo?.isAvailable != false && FeatureFlags.saleInAppEnabled) {
                if (purchaseChecker == null) {
                    purchaseChecker = GooglePlayPurchaseChecker(this, object : RequestListener<Purchase> {
                        override fun onError(response: Int, e: Exception) {
                            CrashReporter.ignore(e)
                        }

                        // After a successful purchase the buy texts are hidden, the sku is tracked
                        // as owned, and the checker is released so that the next onStart creates a
                        // new one.
                        override fun onSuccess(purchase: Purchase) {
                            lightThemeSubtitleView.visibility = View.GONE
                            buyTextView.visibility = View.GONE

                            purchaseChecker?.run {
                                trackSku("dropp_premium", true)
                                destroy()
                            }
                            purchaseChecker = null
                        }

                    }, mutableMapOf("dropp_premium" to false))
                }
                buyTextView.setOnClickListener {
                    purchaseChecker?.purchase("dropp_premium")
                    App.analyticManager.sendEvent(AnalyticsEvent.purchaseClick()) {
                        putString("dialogShowSource", "pickTheme")
                    }
                }
            } else {
                buyTextView.setOnClickListener {
                    openBuyActivity()
                }
            }
        } else {
            lightThemeSubtitleView.visibility = View.GONE
            buyTextView.visibility = View.GONE
        }
    }

    override fun onBackPressed() {
        // When opened with on_close_to_list, Back behaves like finishing the flow. It clears the
        // pick-theme flag and opens MainActivity.
        if (intent.getBooleanExtra("on_close_to_list", false)) {
            closeAndOpenMain()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Holds null until the first apply, then the dark flag last passed to applyTheme. applyTheme
     * uses it to skip repeated calls, and onClickNext uses it to choose the style.
     */
    private var lastAppliedDark: Boolean? = null

    /**
     * The selection is moved back to darkThemeRadio 200 ms later, which is after the current
     * check-change handling has returned. That change goes through onCheckedChanged again and
     * restores the palette with dark false.
     */
    fun requestPurchase() {
        lightThemeRadio.postDelayed({
            darkThemeRadio.isChecked = true
        }, 200)
        openBuyActivity()
    }

    fun openBuyActivity() {
        startActivity(Intent(this, BuyActivity::class.java).putExtra("source", "pickTheme"))
    }

    fun closeAndOpenMain() {
        App.preferences.edit().putBoolean("need_to_show_pick_theme", false).apply()
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    fun setCheckedChangeListener(listener: CompoundButton.OnCheckedChangeListener?) {
        lightThemeRadio.setOnCheckedChangeListener(listener)
        darkThemeRadio.setOnCheckedChangeListener(listener)
        automaticallyRadio.setOnCheckedChangeListener(listener)
    }

    /**
     * With dark true, the title is dark on a white background using the white drawables. With dark
     * false, the title is white on a 0xff2D2D2E background using the black drawables.
     */
    fun applyTheme(dark: Boolean, animate: Boolean) {
        // The expiry check comes before the lastAppliedDark test, so an expired request always
        // triggers the purchase flow, even when that palette is already shown.
        if (dark && isDarkThemeTrialExpired()) {
            // open buy activity here
            requestPurchase()
            return
        }
        if (lastAppliedDark == dark) return
        lastAppliedDark = dark

        val subtitleColor: Int
        val radioTitleColor: Int
        val radioDrawableRes: Int
        val imageForTheme: Int
        val backgroundColor: Int
        if (dark) {
            titleView.setTextColor(0xff111111.toInt())
            subtitleColor = 0xff8D92A8.toInt()
            radioTitleColor = 0xff252643.toInt()
            radioDrawableRes = R.drawable.pick_theme_radio_white
            imageForTheme = R.drawable.pick_theme_screen_white
            backgroundColor = 0xffffffff.toInt()
        } else {
            titleView.setTextColor(0xffffffff.toInt())
            subtitleColor = 0xffA5A5A5.toInt()
            radioTitleColor = 0xffffffff.toInt()
            radioDrawableRes = R.drawable.pick_theme_radio_black
            imageForTheme = R.drawable.pick_theme_screen_black
            backgroundColor = 0xff2D2D2E.toInt()
        }
        // Texts and radio drawables are swapped together so that labels and buttons always match
        // one palette.
        fun setTexts() {
            subtitleView.setTextColor(subtitleColor)
            lightThemeSubtitleView.setTextColor(subtitleColor)
            automaticallySubtitleView.setTextColor(subtitleColor)
            lightThemeRadio.setTextColor(radioTitleColor)
            automaticallyRadio.setTextColor(radioTitleColor)
            darkThemeRadio.setTextColor(radioTitleColor)

            lightThemeRadio.setButtonDrawable(radioDrawableRes)
            automaticallyRadio.setButtonDrawable(radioDrawableRes)
            darkThemeRadio.setButtonDrawable(radioDrawableRes)
        }
        val navbarColor = if (dark) R.array.navbar_store_color else R.array.navbar_queue_color
        if (animate) {
            ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 250
                interpolator = LinearInterpolator()
            }.let { animator ->
                // background of the previously shown theme
                val startColor = if (dark) 0xff2D2D2E.toInt() else 0xffffffff.toInt()
                val background = ColorDrawable(startColor)
                var alreadySetup = false
                imageView.setImageResource(imageForTheme)
                themeHelper?.applyAdaptiveColors(themeKey = 0, animate = false, color = navbarColor)
                animator.addUpdateListener {
                    // Each frame blends the two backgrounds by the animated fraction. After 250 ms
                    // on the linear interpolator, a fraction of 0.5 comes about 125 ms in.
                    background.color = ColorUtils.blend(backgroundColor, startColor, it.animatedFraction)
                    window.setBackgroundDrawable(background)
                    // For dark the slide value runs from 1 down to 0; otherwise it runs from 0 up
                    // to 1.
                    themeHelper?.onSlide(if (dark) 1f - it.animatedFraction else it.animatedFraction)
                    // Texts switch once, when the fraction first reaches 0.7, about 175 ms in.
                    // alreadySetup keeps later frames from repeating the swap.
                    if (it.animatedFraction >= .7f) {
                        if (!alreadySetup) {
                            setTexts()
                            alreadySetup = true
                        }
                    }
                }
                animator.start()
            }
        } else {
            setTexts()
            themeHelper?.updateColors(themeKey = 0, color = navbarColor)
            window.setBackgroundDrawable(ColorDrawable(backgroundColor))
            imageView.setImageResource(imageForTheme)
        }
    }

    /**
     * In automatic mode the palette is the opposite of the system night mode: a night system gives
     * dark false, which is the dark background. For any other choice this passes lastAppliedDark
     * != false, so null or true re-applies true, and false re-applies false, which returns early.
     */
    fun selectTheme(dark: Boolean, animate: Boolean = true) {
        if (dark) {
            if (isDarkThemeTrialExpired()) {
                requestPurchase()
            } else {
                applyTheme(!ThemeHelper.isNightMode(this), animate)
            }
        } else applyTheme(lastAppliedDark != false, animate)
    }

    /**
     * For the fixed radios, selectTheme(false) mostly returns early inside applyTheme, and the
     * explicit applyTheme call then animates to the target. For example, if lastAppliedDark is
     * true and the dark radio is picked, the first call is skipped and applyTheme(false, true)
     * animates.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (buttonView) {
            darkThemeRadio -> {
                selectTheme(false)
                applyTheme(false, true)
            }
            lightThemeRadio -> {
                selectTheme(false)
                applyTheme(true, true)
            }
            else -> { // automatically
                selectTheme(true)
            }
        }
        // The listeners are detached while the radios are synced, so that setting isChecked does
        // not re-enter this method. Afterward only the clicked button is checked.
        setCheckedChangeListener(null)
        arrayOf(darkThemeRadio, lightThemeRadio, automaticallyRadio).forEach {
            it.isChecked = it == buttonView
        }
        setCheckedChangeListener(this)
    }

    fun onClickClose(view: View) {
        onBackPressed()
    }

    fun onClickNext(view: View) {
        App.preferences.edit().also {
            it.putBoolean("according_night_mode", automaticallyRadio.isChecked)
            // The first-time timestamp is written only once, the first time the user confirms with
            // dark true. It starts the seven-dayMillis window checked by isDarkThemeTrialExpired.
            if (lastAppliedDark == true && !App.preferences.contains("dark_theme_applied_first_time")) {
                it.putLong("dark_theme_applied_first_time", System.currentTimeMillis())
            }
        }.apply()
        // This mapping is the reverse of the Skin1_jfrost test in onCreate. loadDefaultTheme runs
        // only when the style actually changes.
        val newTheme = if (lastAppliedDark == true) R.style.Skin1_jfrost else R.style.Skin1_black
        if (App.instance.themeId != newTheme) {
            App.instance.loadDefaultTheme(newTheme)
        }
        closeAndOpenMain()
    }

    companion object {

        fun isSystemNightModeSet(uiModeManager: UiModeManager = App.instance.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager): Boolean {
            // Returns false below Android M, and also whenever the reported nightMode is -1.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && uiModeManager.nightMode != -1
        }

        /**
         * With the default argument, premium users are never expired. Passing false makes the
         * check ignore premium status.
         */
        fun isDarkThemeTrialExpired(afterFreePurchaseOnly: Boolean = true): Boolean {
            if (afterFreePurchaseOnly && App.instance.isPremium) {
                return false
            }
            val boughtTime = App.preferences.getLong("dark_theme_applied_first_time", 0)
            // A missing timestamp (0) means the palette was never confirmed, so it is not expired.
            // Otherwise it expires once the timestamp is older than now minus seven dayMillis. For
            // example, a timestamp at day 0 expires on day 7, while day 6 still counts as within
            // the trial.
            return if (boughtTime == 0L) {
                false
            } else if (boughtTime < System.currentTimeMillis() - MarketingDialogUtils.dayMillis * 7) {
                true
            } else false
        }
    }
}
