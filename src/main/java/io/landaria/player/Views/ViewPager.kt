package io.landaria.player.Views

import android.content.Context
import android.util.AttributeSet

/**
 * The pager of the now-playing covers.
 */
class ViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        androidx.viewpager.widget.ViewPager(context, attrs)
