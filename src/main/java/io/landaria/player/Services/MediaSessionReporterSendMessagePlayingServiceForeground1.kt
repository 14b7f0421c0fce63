/*
 * Receives an Intent and performs no work, as an empty callback.
 */
package io.landaria.player.Services

import android.content.Intent

class MediaSessionReporterSendMessagePlayingServiceForeground1 : Function1<Intent, kotlin.Unit> {
	// No-op callback
	override fun invoke(intent: Intent) {
	}

}
