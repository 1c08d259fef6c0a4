package com.garvavo.util

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A LiveData that delivers each value it is given once, so an observer that subscribes again
 * (after a rotation, say) does not see an old event a second time.
 */
class SingleLiveEvent<T> : MutableLiveData<T>() {

    private val pending = AtomicBoolean(false)

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        // The flag is shared: with several observers, the first one called consumes the value and
        // the rest skip it.
        super.observe(owner) { value ->
            if (pending.compareAndSet(true, false)) observer.onChanged(value)
        }
    }

    override fun setValue(value: T?) {
        // The flag is set before super.setValue dispatches, so this dispatch sees it pending.
        // postValue ends in setValue, so it is covered as well.
        pending.set(true)
        super.setValue(value)
    }
}
