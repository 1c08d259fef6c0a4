/*
 * Callback pair that receives whole-app foreground and background transitions.
 */
package com.garvavo

interface ApplicationHandler {

    fun onApplicationResume()

    fun onApplicationPause()
}
