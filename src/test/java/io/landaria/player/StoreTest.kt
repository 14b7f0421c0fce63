package io.landaria.player

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import io.dropp.player.R
import io.landaria.player.Activities.BuyActivity
import io.landaria.player.Activities.PickThemeActivity
import io.landaria.player.Activities.StoreActivity
import io.landaria.player.Activities.StoreEntryActivity
import io.landaria.player.Datas.enums.ResolvedLicense
import io.landaria.player.Dialogs.ActivationCodeDialog
import io.landaria.player.Dialogs.ActivationThemeDialog
import io.landaria.player.Helpers.GooglePlayPurchaseChecker
import io.landaria.player.Services.PlayingService
import io.landaria.player.server.PlayerApiServer
import io.landaria.player.StartMain.Companion.texts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.BindException
import java.net.URI

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StoreTest {
    private lateinit var service: ServiceController<PlayingService>
    private val app get() = RuntimeEnvironment.getApplication()
    private val url = serverUrl

    @Before
    fun start() {
        startServer()
        System.setProperty("player.api.url", url) // a test of another class may have pointed it elsewhere
        dataDir.deleteRecursively()
        serve("api/store", STORE)
        apks(1)
        serve("files/flat-theme-b14.landaria", "theme file")
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        service = StartMain.startHost()
    }

    @After
    fun stop() {
        screens.reversed().forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        service.destroy()
    }

    private fun serve(path: String, text: String) = File(dataDir, if ('.' in path) path else "$path.json").run {
        parentFile!!.mkdirs()
        writeText(text)
    }

    private fun View.withText(text: String): View = if (this is TextView && this.text.toString() == text) this
        else (this as ViewGroup).let { g -> (0 until g.childCount).firstNotNullOf { runCatching { g.getChildAt(it).withText(text) }.getOrNull() } }

    private fun <T : Activity> next(activity: Activity, type: Class<T>): T {
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return launch(type, intent)
    }

    private fun startMain(): MainActivity {
        App.preferences.edit().putBoolean("need_to_show_pick_theme", false).commit()
        return launch(MainActivity::class.java, null)
    }

    /** Every screen a test opens is destroyed after it: the event bus outlives a test. */
    private val screens = mutableListOf<ActivityController<*>>()

    private fun <T : Activity> launch(type: Class<T>, intent: Intent?): T =
        Robolectric.buildActivity(type, intent).setup().also { screens += it }.get().also { StartMain.settle() }

    @Test
    fun firstStartPicksTheThemeAndKeepsIt() {
        val first = launch(MainActivity::class.java, null)
        assertTrue(first.isFinishing)
        val picker = next(first, PickThemeActivity::class.java)
        picker.findViewById<RadioButton>(R.id.lightTheme).performClick()
        picker.window.decorView.withText(app.getString(R.string.next)).performClick()
        assertEquals(R.style.Skin1_jfrost, App.instance.themeId)
        assertEquals(R.style.Skin1_jfrost, App.preferences.getInt("cur_theme_id_1", 0))
        assertTrue(picker.isFinishing)
        assertTrue(App.preferences.contains("dark_theme_applied_first_time")) // the light theme's trial starts
        val main = next(picker, MainActivity::class.java)
        assertFalse(main.isFinishing)
    }

    @Test
    @Config(qualifiers = "+night")
    fun automaticThemeFollowsTheSystemNightMode() {
        val picker = next(launch(MainActivity::class.java, null), PickThemeActivity::class.java)
        picker.findViewById<RadioButton>(R.id.automatically).performClick()
        picker.window.decorView.withText(app.getString(R.string.next)).performClick()
        assertTrue(App.preferences.getBoolean("according_night_mode", false))
        assertEquals(R.style.Skin1_black, App.instance.themeId) // dark at night
    }

    @Test
    fun lightThemeAfterItsSevenDayTrialAsksForPremium() {
        App.preferences.edit().putLong("dark_theme_applied_first_time", System.currentTimeMillis() - 8 * 24 * 3600_000L).commit()
        val picker = next(launch(MainActivity::class.java, null), PickThemeActivity::class.java)
        assertEquals(app.getString(R.string.theme_for_paid), picker.findViewById<TextView>(R.id.lightThemeSubtitle).text.toString())
        picker.findViewById<RadioButton>(R.id.lightTheme).performClick()
        assertEquals("pickTheme", shadowOf(picker).nextStartedActivity.apply { assertEquals(BuyActivity::class.java.name, component!!.className) }.getStringExtra("source"))
        StartMain.settle()
        assertTrue(picker.findViewById<RadioButton>(R.id.darkTheme).isChecked)
        picker.window.decorView.withText(app.getString(R.string.next)).performClick()
        assertEquals(R.style.Skin1_black, App.instance.themeId)
    }

    /** The store, opened from the side menu. */
    private fun openStore(main: MainActivity): StoreActivity {
        main.findViewById<Toolbar>(R.id.toolbar).let { t -> (0 until t.childCount).map { t.getChildAt(it) }.first { it is android.widget.ImageButton }.performClick() }
        StartMain.settle()
        main.menuFragment().view!!.withText(app.getString(R.string.menu_store)).let { (it.parent as View).apply { assertTrue(isShown) }.performClick() }
        return next(main, StoreActivity::class.java)
    }

    private fun StoreActivity.row(title: String) = findViewById<RecyclerView>(R.id.recyclerView).let { list ->
        list.scrollToPosition(storeData!!.entries.indexOfFirst { it.name == title })
        StartMain.settle()
        (0 until list.childCount).map { list.getChildAt(it) }.first { title in texts(it) }
    }

    @Test
    fun storeListsThemesAndDownloadsOne() {
        val main = startMain()
        val store = openStore(main)
        fun row(title: String) = store.row(title)
        assertEquals(listOf("Classic", "Themes", app.getString(R.string.store_install)), texts(row("Classic")).filter { it.isNotEmpty() })
        // A packaged theme downloads from the server; then it can be applied.
        row("Flat").findViewById<View>(R.id.frameClickTitle).performClick()
        val flat = next(store, StoreEntryActivity::class.java).findViewById<TextView>(R.id.textInstall)
        assertEquals(app.getString(R.string.download), flat.text)
        flat.performClick()
        waitFor { flat.text == app.getString(R.string.store_apply) }
        assertEquals("theme file", File(app.filesDir, "themes/flat.landaria").readText())
        // A built-in theme applies at once.
        row("Classic").findViewById<View>(R.id.frameClickTitle).performClick()
        val classic = next(store, StoreEntryActivity::class.java)
        classic.findViewById<TextView>(R.id.textInstall).apply { assertEquals(app.getString(R.string.store_apply), text) }.performClick()
        assertEquals(R.style.ThemeBase, App.instance.themeId)
        assertEquals(R.style.ThemeBase, App.preferences.getInt("cur_theme_id_1", 0))
        assertTrue(classic.isFinishing)
        StartMain.settle()
        assertTrue(main.isDestroyed) // recreated in the new theme
    }

    @Test
    fun buyScreenOpensFromTheStoreAndAPurchaseEndsUnpaid() {
        serve("api/monetization", """{"response":{"available":true,"prices":[{"lang":null,"amount":4.99,"currency":"USD","old_price":0,"sale":0}]}}""")
        val store = openStore(startMain())
        store.row("Premium Pack").findViewById<TextView>(R.id.textInstall).apply { assertEquals(app.getString(R.string.store_get_premium), text) }.performClick()
        val buy = next(store, BuyActivity::class.java)
        // The Play build prices from the billing's SKU details, which never come here; the server's
        // price list is loaded and kept for the screens that read it.
        waitFor { File(app.filesDir, "monetization_object").exists() }
        assertTrue(File(app.filesDir, "monetization_object").readText().contains("4.99"))
        // With no store price, the button shows its no-price word, and the header has its placeholder.
        buy.findViewById<TextView>(R.id.greenCardOnceTextViewNoPrice).apply { assertTrue(isShown); assertTrue(text.isNotEmpty()) }
        assertNotNull(buy.findViewById<ImageView>(R.id.mainImage).drawable)
        // The window is white: the title reads dark on it, and the card is a green button.
        assertNotEquals(Color.WHITE, buy.findViewById<TextView>(R.id.toolbarTitle).currentTextColor)
        assertNotNull(buy.findViewById<View>(R.id.greenCard).background)
        buy.findViewById<View>(R.id.greenCard).performClick()
        StartMain.settle()
        assertFalse(App.instance.isPremium)
        assertEquals(ResolvedLicense.Locked, GooglePlayPurchaseChecker.playerLicense)
    }

    @Test
    fun premiumOnlyThemeLeadsToThePurchaseScreenWhileLocked() {
        val theme = startMain().let { App.instance.themeId }
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("dropp://player/store/item/premium_pack/none/apply"))
        val byName = Intent(app, StoreActivity::class.java).putExtra("theme_name", "premium_pack")
        for (intent in listOf(link, byName)) {
            val store = launch(StoreActivity::class.java, intent)
            val entry = next(store, StoreEntryActivity::class.java)
            assertEquals(theme, App.instance.themeId)
            entry.findViewById<TextView>(R.id.textInstall).apply { assertEquals(app.getString(R.string.store_get_premium), text) }.performClick()
            next(entry, BuyActivity::class.java)
        }
        assertFalse(App.instance.isPremium)
    }

    @Test
    fun activationCodeIsCheckedByTheDialogThenRefusedByTheServer() {
        val store = openStore(startMain())
        store.row("Premium Pack").findViewById<View>(R.id.textInstall).performClick()
        val buy = next(store, BuyActivity::class.java)
        buy.findViewById<View>(R.id.enterCode).performClick()
        StartMain.settle()
        val dialog = buy.supportFragmentManager.findFragmentByTag(ActivationCodeDialog::class.java.simpleName)!!.view!!
        val input = dialog.findViewById<EditText>(R.id.editNewPlaylist)
        input.setText("ABCD-1234")
        dialog.findViewById<View>(R.id.buttonCheck).performClick()
        assertEquals(app.getString(R.string.error) + ": " + app.getString(R.string.code_is_invalid), ShadowToast.getTextOfLatestToast())
        input.setText("ABCD-1234-EFGH-5678")
        dialog.findViewById<View>(R.id.buttonCheck).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.error) + ": " + app.getString(R.string.code_is_wrong) }
        assertTrue(dialog.findViewById<View>(R.id.textChanged).isShown)
        assertFalse(App.instance.isPremium)
    }

    @Test
    fun paidThemeAsksForItsCodeAndTheServerRefusesIt() {
        val store = openStore(startMain())
        store.row("Paid Theme").findViewById<View>(R.id.frameClickTitle).performClick()
        val entry = next(store, StoreEntryActivity::class.java)
        entry.findViewById<TextView>(R.id.textInstall).apply { assertTrue(text.startsWith(app.getString(R.string.buy))) }.performClick()
        StartMain.settle()
        val dialog = entry.supportFragmentManager.findFragmentByTag(ActivationThemeDialog::class.java.simpleName)!!.view!!
        dialog.findViewById<EditText>(R.id.editNewPlaylist).setText("ABCD-1234-EFGH-5678")
        dialog.findViewById<View>(R.id.buttonCheck).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.error) + ": " + app.getString(R.string.code_is_wrong) }
        assertTrue(entry.findViewById<TextView>(R.id.textInstall).text.startsWith(app.getString(R.string.buy)))
    }

    private fun apks(playerBuild: Int) = serve("api/themes/apks", """{"response":{"player":{"build-number":$playerBuild,"url":"$url/files/player-1-b$playerBuild.apk"},
            "flat":[{"fromVersion":1,"build-number":14,"url_21":"$url/files/flat-theme-b14.landaria","url_19":"$url/files/flat-theme-b14.landaria"}]}}""")

    @Test
    fun startChecksForAPlayerUpdateAndOffersANewerOne() {
        apks(2)
        val main = startMain()
        val dialog = main.supportFragmentManager.findFragmentByTag("UpdateSureDialog")!!
        assertTrue(texts(dialog.view).contains(app.getString(R.string.update_do_you_want)))
        // Accepted, the host's download manager fetches the new build from the server.
        dialog.view!!.findViewById<View>(R.id.buttonSure).performClick()
        StartMain.settle()
        val download = shadowOf(app.getSystemService(android.app.DownloadManager::class.java)).getRequest(0)
        assertEquals("$url/files/player-1-b2.apk", shadowOf(download).uri.toString())
    }

    @Test
    fun sameOrOlderPlayerBuildOffersNoUpdate() {
        apks(1)
        assertEquals(null, startMain().supportFragmentManager.findFragmentByTag("UpdateSureDialog"))
    }

    @Test
    fun lockedPlayerRequestsABannerAndShowsTheHouseBannerWhenNoAdComes() {
        assertEquals(null, startMain().adController) // ads start with the second session
        val main = startMain()
        assertEquals(ResolvedLicense.Locked, App.instance.license) // the billing reports no purchase
        // AdMob answered "no fill": its banner went and the other network was asked; the house banner stands in.
        assertEquals("facebook", main.adController!!.getAdNetwork())
        val banner = (0 until main.bannerContainer.childCount).map { main.bannerContainer.getChildAt(it) }.single { it.id != R.id.content }
        assertFalse(banner is com.google.android.gms.ads.AdView)
        banner.performClick()
        val opened = generateSequence { shadowOf(main).nextStartedActivity }.last().component!!.className
        assertTrue(opened, opened == BuyActivity::class.java.name || opened == StoreActivity::class.java.name)
    }

    @Test
    fun marketingDialogFromTheServerShowsAtStart() {
        serve("api/marketing/dialogs", """{"items":[{"id":7,"title":"New themes","img":"","text":"Look in the store","button_text":"Open"}]}""")
        val main = startMain()
        val dialog = main.supportFragmentManager.findFragmentByTag("MarketingDialog")!!
        assertTrue(texts(dialog.view).containsAll(listOf("New themes", "Look in the store")))
        waitFor { File(dataDir, "api/marketing/shown.log").exists() }
        assertTrue(File(dataDir, "api/marketing/shown.log").readText().contains("id=7"))
    }

    @Test
    fun marketingDialogWaitsForItsDayFromInstall() {
        serve("api/marketing/dialogs", """{"items":[{"id":8,"title":"Later","img":"","text":"Day three","button_text":"Open",
            "depends":{"day_from_install":3}}]}""")
        assertEquals(null, startMain().supportFragmentManager.findFragmentByTag("MarketingDialog"))
        // Three days later
        val threeDaysAgo = System.currentTimeMillis() - 3 * 24 * 3600_000L
        App.preferences.edit().putLong("time_on_first_open", threeDaysAgo).putLong("check_dialog_last_time", threeDaysAgo).commit()
        assertTrue(texts(startMain().supportFragmentManager.findFragmentByTag("MarketingDialog")!!.view).contains("Day three"))
    }

    @Test
    fun ratingPromptShowsEveryThirdSessionWithoutMarketingDialog() {
        serve("api/marketing/dialogs", """{"items":[]}""")
        repeat(2) {
            startMain()
            assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
        }
        startMain()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog()!!.isShowing)
    }

    private fun waitFor(condition: () -> Boolean) {
        repeat(40) { if (!condition()) StartMain.settle() }
        assertTrue(condition())
    }

    companion object {
        /** The API server stand-in's data folder and port: the build reserves them (and sets player.api.url). */
        val dataDir = File(System.getProperty("player.api.data")!!)
        val serverUrl = "http://127.0.0.1:" + System.getProperty("player.api.port")!!
        private var server: PlayerApiServer? = null

        /** Once a run: later calls (and other test classes) find it running on the reserved port. */
        fun startServer() {
            if (server == null) try {
                server = PlayerApiServer.start(dataDir, URI(serverUrl).port)
            } catch (e: BindException) {
            }
        }

        private const val STORE = """{"response":{"badges":[],"banners":[],
            "categories":[{"id":"themes","name":"Themes","color":"#3366cc"}],
            "entries":[
              {"name":"Classic","id":"classic","package_names":[],"category_id":"themes","icon":"","badge_id":null,
               "screenshots":{"url":"","size":0},"promo":{"url":""},"type":"free","in_app_id":null,"prices_from_site":[],"sale_in_app":[]},
              {"name":"Flat","id":"flat","package_names":["io.landaria.player.skin.flat"],"category_id":"themes","icon":"",
               "badge_id":null,"screenshots":{"url":"","size":0},"promo":{"url":""},"type":"free","in_app_id":null,"prices_from_site":[],"sale_in_app":[]},
              {"name":"Premium Pack","id":"premium_pack","package_names":[],"category_id":"themes","icon":"","badge_id":null,
               "screenshots":{"url":"","size":0},"promo":{"url":""},"type":"for_paid_player","in_app_id":null,"prices_from_site":[],"sale_in_app":[]},
              {"name":"Paid Theme","id":"paid_theme","package_names":[],"category_id":"themes","icon":"","badge_id":null,
               "screenshots":{"url":"","size":0},"promo":{"url":""},"type":"paid","in_app_id":null,
               "prices_from_site":[{"lang":null,"amount":2.99,"currency":"USD","old_price":0,"sale":0}],"sale_in_app":[]}]}}"""
    }
}
