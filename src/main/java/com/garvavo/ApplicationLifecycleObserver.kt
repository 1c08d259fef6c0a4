/*
 * Singleton that passes process lifecycle start and stop events to registered handlers. Callers
 * register handlers under string keys, and registerLifecycle attaches the object to a Lifecycle.
 * Each ON_START then calls onApplicationResume on every handler in the map, and each ON_STOP calls
 * onApplicationPause on every handler in the map.
 */
package com.garvavo

import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

object ApplicationLifecycleObserver : LifecycleObserver {

    private val applicationHandler = mutableMapOf<String, ApplicationHandler>()

    fun registerObserver(key: String, applicationHandler: ApplicationHandler) {
        // Reusing a key replaces the earlier handler instead of adding a second one.
        this.applicationHandler.put(key, applicationHandler)
    }

    fun unregisterObserver(key: String) {
        this.applicationHandler.remove(key)
    }

    fun registerLifecycle(lifecycle: Lifecycle) {
        lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onApplicationStart() {
        Log.d("MyGarvaVo", "Application Foregrounded")
        for (key in applicationHandler.keys) {
            applicationHandler[key]?.onApplicationResume()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onApplicationStop() {
        Log.d("MyGarvaVo", "Application Backgrounded")
        for (key in applicationHandler.keys) {
            applicationHandler[key]?.onApplicationPause()
        }
    }
}
