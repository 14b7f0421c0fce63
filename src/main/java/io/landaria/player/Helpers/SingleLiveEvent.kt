/*
 * LiveData that delivers each set value at most once. setValue and postValue raise a pending flag.
 * Each observer is wrapped so that it forwards a value only if it atomically clears that flag
 * first. With several observers, only the first one to run receives a given value. An observer
 * that starts later does not receive a value that was already consumed.
 */
package io.landaria.player.Helpers

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

class SingleLiveEvent<T>: MutableLiveData<T>() {

    companion object

    private val pending = AtomicBoolean(false)

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        super.observe(owner, Observer { t ->
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(t)
            }
        })
    }

    override fun setValue(t: T?) {
        pending.set(true)
        super.setValue(t)
    }

    override fun postValue(t: T) {
        pending.set(true)
        super.postValue(t)
    }
}

/**
 * Posting means the value may be set from any thread and is delivered later on the main thread.
 */
operator fun <T> SingleLiveEvent<T>.plusAssign(value: T) {
    postValue(value)
}
