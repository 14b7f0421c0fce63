package io.landaria.player.Activities

import android.os.Bundle
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu

/**
 * Holds the side menu: the layout given to setBehindContentView slides out behind the content.
 */
abstract class SlidingMenuActivity : ToolbarActivity() {

    private lateinit var slidingMenu: SlidingMenu

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        slidingMenu = SlidingMenu(this)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT)
    }

    fun getSlidingMenu() = slidingMenu

    fun setBehindContentView(layoutResId: Int) {
        slidingMenu.setMenu(layoutInflater.inflate(layoutResId, null))
    }

    fun toggleMenu(animate: Boolean) {
        slidingMenu.toggle(animate)
    }

    fun closeMenu() {
        slidingMenu.showContent(true)
    }

    protected fun initActionBar() {
        setBackIcon(true, false)
    }

    open fun updateCounter(tag: String, count: Int, resetCount: Boolean) {
    }

    protected open fun onHomeClicked() {
        toggleMenu(true)
    }

    override fun onToolbarNavigationClick() {
        onHomeClicked()
    }

    override fun onBackPressed() {
        if (slidingMenu.isMenuShowing) {
            closeMenu()
        } else {
            super.onBackPressed()
        }
    }
}
