/*
 * Application subclass that sets up process-wide state when the process starts. It opens the
 * preferences store and reads the version string, exposing both as static properties with private
 * setters. It also initialises the ThreeTen time backport and attaches the process lifecycle
 * observer. In debug builds it also clears the two interaction hint flags on every launch.
 */
package com.garvavo

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ProcessLifecycleOwner
import com.jakewharton.threetenabp.AndroidThreeTen

class GarvaVoApplication : Application(), LifecycleObserver {

    companion object {
        @JvmStatic
        var versionInfo: String = ""
            private set

        @JvmStatic
        lateinit var sharedPreferences: SharedPreferences
            private set
    }

    override fun onCreate() {
        // Assigned first in onCreate; any read of this lateinit property before this runs throws
        // UninitializedPropertyAccessException.
        sharedPreferences = applicationContext.getSharedPreferences("MyGarvaVoData", MODE_PRIVATE)
        super.onCreate()
        try {
            versionInfo = applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0).versionName
        } catch (e: Exception) {
            e.printStackTrace()
        }
        AndroidThreeTen.init(this)
        // Observer to Determine if app is in foreground or background
        ApplicationLifecycleObserver.registerLifecycle(ProcessLifecycleOwner.get().lifecycle)

        // Reset the interaction hint settings in debug builds
        if (BuildConfig.BUILD_TYPE == "debug") {
            val editor = getSharedPreferences("MyGarvaVoData", MODE_PRIVATE).edit()
            editor.remove("isInteractionHintLongClickEnabled")
            editor.remove("isInteractionHintSwipeDownEnabled")
            editor.apply()
        }
    }
}
