/*
 * Emits one Unit on the activity's onLicenseSubject and then completes the subject, so any later
 * call emits nothing.
 */
package io.landaria.player

internal class UpdateFirebaseConfig1(private val activity: MainActivity) : () -> Unit {

    override fun invoke() {
        applyRemoteConfig()
    }

    fun applyRemoteConfig() {
        activity.onLicenseSubject.onNext(Unit)
        activity.onLicenseSubject.onComplete()
    }
}
