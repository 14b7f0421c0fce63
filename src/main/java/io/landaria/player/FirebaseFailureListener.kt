/*
 * When the Firebase task fails, the remote config is still applied through UpdateFirebaseConfig1.
 */
package io.landaria.player

import com.google.android.gms.tasks.OnFailureListener

internal class FirebaseFailureListener(private val config: UpdateFirebaseConfig1) : OnFailureListener {
    override fun onFailure(exception: Exception) {
        config.applyRemoteConfig()
    }
}
