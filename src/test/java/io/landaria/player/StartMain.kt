package io.landaria.player

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Environment
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import io.dropp.player.R
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import io.landaria.player.Services.PlayingService
import java.io.File
import java.time.Duration

/**
 * The start: Robolectric stands in for the Android host. The manifest's App is created, then the
 * launcher MainActivity; the texts that its screen shows are printed and a screenshot is saved. On a
 * first start the launcher hands over to the theme picker, which is shown, then its "Next" opens
 * the main screen, shown too. Then again after a tap on the toolbar's navigation button opens the
 * side menu. Run by
 * `mvn -q test-compile exec:java` (not a test: surefire skips this name).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartMain {

    @Test
    fun start() {
        startHost()
        var activity: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        if (!activity.isFinishing) {
            show(activity.window.decorView, "Screen of ${activity.javaClass.name}", "target/start.png")
        } else {
            // A first start: the launcher started the theme picker and closed; the host brings up
            // the started screen. A tap on its "Next" keeps the theme and starts the launcher again.
            activity = started(activity)
            show(activity.window.decorView, "First start: screen of ${activity.javaClass.name}", "target/start.png")
            buttons(activity.window.decorView).first { it.text == activity.getString(R.string.next) }.performClick()
            settle()
            activity = started(activity)
            show(activity.window.decorView, "After a tap on Next: screen of ${activity.javaClass.name}", "target/start-main.png")
        }
        // The host's own prompt for a permission request is not drawn: the request is printed.
        shadowOf(activity).lastRequestedPermission?.let { println("The system asks for: " + it.requestedPermissions.joinToString()) }
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        settle()
        show(activity.window.decorView, "After a tap on the toolbar's navigation button", "target/start-menu.png")
    }

    /** The screen that an activity started, as the host brings it up. */
    @Suppress("UNCHECKED_CAST")
    private fun started(activity: Activity): Activity {
        val intent = shadowOf(activity).nextStartedActivity
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get().also { settle() }
    }

    private fun buttons(view: View): List<Button> = when (view) {
        is Button -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun show(root: View, title: String, path: String) {
        println("$title:")
        printTexts(root)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        // The host draws a shown dialog's window over the screen, centred, dimming what lies behind.
        for (dialog in ShadowDialog.getShownDialogs().filter { it.isShowing }) {
            val window = dialog.window!!
            println("Dialog over it:")
            printTexts(window.decorView)
            if (window.attributes.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0)
                canvas.drawColor(Color.argb((255 * window.attributes.dimAmount).toInt(), 0, 0, 0))
            canvas.save()
            canvas.translate((root.width - window.decorView.width) / 2f, (root.height - window.decorView.height) / 2f)
            window.decorView.draw(canvas)
            canvas.restore()
        }
        val file = File(path)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }

    private fun printTexts(view: View) {
        // Views slid out of the window are not on the screen.
        if (!view.isShown || !view.getGlobalVisibleRect(Rect())) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }

    companion object {
        /** The texts of a view and its children, in drawing order. */
        fun texts(view: View?): List<String> = when (view) {
            is TextView -> listOf(view.text.toString())
            is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }

        fun startHost(): ServiceController<PlayingService> {
            // A device's external storage is mounted; Robolectric's starts out removed.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
            return bindPlayingService()
        }

        /**
         * The host's part of bindService: Android creates the bound PlayingService and hands its
         * component name and binder to the connection; Robolectric does neither by itself.
         */
        fun bindPlayingService(): ServiceController<PlayingService> {
            val app = RuntimeEnvironment.getApplication()
            val intent = Intent(app, PlayingService::class.java)
            val service = Robolectric.buildService(PlayingService::class.java, intent).create()
            shadowOf(app).setComponentNameAndServiceForBindService(intent.component, service.get().onBind(intent))
            return service
        }

        /** The host's main thread runs on: background loads post their results to it, animations end. */
        fun settle() = repeat(10) {
            Thread.sleep(50)
            // Intents sent by startService go to the running service.
            val app = RuntimeEnvironment.getApplication()
            generateSequence { shadowOf(app).nextStartedService }.forEach { PlayingService.instance?.onStartCommand(it, 0, 0) }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(StartMain::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
