package io.landaria.player.Helpers

import io.landaria.player.App

/**
 * Built on first access, so App.instance must be set before anything reads securePreferences.
 */
val securePreferences: SecurePreferences by lazy { SecurePreferences(App.instance) }
