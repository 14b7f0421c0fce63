package io.landaria.player

import io.dropp.player.R

class MainActivity : AbsMainActivity() {

    private val colorFilterCallbacks = mutableSetOf<ColorFilterCallback>()

    override fun getLayoutResId() = R.layout.activity_main

    override fun addColorFilterCallback(callback: ColorFilterCallback) {
        colorFilterCallbacks.add(callback)
    }

    override fun removeColorFilterCallback(callback: ColorFilterCallback) {
        colorFilterCallbacks.remove(callback)
    }

    companion object {
    }
}
