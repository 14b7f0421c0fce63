/*
 * When the fetch task completes, applyRemoteConfig runs whether the task succeeded or failed, and
 * the task's Boolean result is not read.
 */
package io.landaria.player

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

internal class FirebaseFetchListener(private val config: UpdateFirebaseConfig1) : OnCompleteListener<Boolean> {
    override fun onComplete(task: Task<Boolean>) {
        config.applyRemoteConfig()
    }
}
