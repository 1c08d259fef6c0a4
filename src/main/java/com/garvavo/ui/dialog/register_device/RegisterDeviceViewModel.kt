/*
 * Holds the registration state that the dialog and its host share. The repository's flow of
 * ApiData for a request is copied into registeredDeviceData, while onComplete, onRetry and onSkip
 * carry the user's outcome to whoever observes them.
 */
package com.garvavo.ui.dialog.register_device

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvavo.data.model.RegisteredDeviceModel
import com.garvavo.data.remote.response.ApiData
import com.garvavo.data.repository.RegisteredDeviceRepository
import com.garvavo.util.SingleLiveEvent
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class RegisterDeviceViewModel : ViewModel() {

    private val registeredDeviceRepository = RegisteredDeviceRepository

    private val _registeredDeviceData = SingleLiveEvent<ApiData<Void>>()
    val registeredDeviceData: LiveData<ApiData<Void>>
        get() = _registeredDeviceData

    val onComplete = SingleLiveEvent<Boolean>()
    val onRetry = SingleLiveEvent<Boolean>()
    val onSkip = SingleLiveEvent<Boolean>()

    fun registerDevice(registeredDevice: RegisteredDeviceModel,
                       telephoneNumber: String?) {
        // Collection runs in viewModelScope, so it survives the dialog being recreated and stops
        // when the view model is cleared.
        viewModelScope.launch {
            val apiData = registeredDeviceRepository.registerDevice(registeredDevice,
                telephoneNumber ?: "")
            // viewModelScope runs on the main dispatcher, which setting value needs; each emitted
            // item replaces the one before it.
            apiData.collect { _registeredDeviceData.value = it }
        }
    }

    fun finishRegistration(success: Boolean) {
        onComplete.value = success
    }

    fun retryRegistration() {
        onRetry.value = true
    }

    fun skipRegistration() {
        onSkip.value = true
    }
}
