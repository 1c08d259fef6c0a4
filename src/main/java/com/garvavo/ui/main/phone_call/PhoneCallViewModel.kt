/*
 * Reads a MessageInterface from the constructor's Bundle under the key "message". When the message
 * is present, init publishes it to messageData, asks CallRepository to call its sender, and
 * forwards each emitted ApiData result to callData. When the message is missing, init sets
 * onMessageUnavailable to true and makes no call.
 */
package com.garvavo.ui.main.phone_call

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvavo.data.model.MessageInterface
import com.garvavo.data.model.RegisteredDeviceModel
import com.garvavo.data.remote.response.ApiData
import com.garvavo.data.repository.CallRepository
import com.garvavo.util.SingleLiveEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

class PhoneCallViewModel(private val bundle: Bundle?) : ViewModel() {

    private val callRepository = CallRepository

    val onMessageUnavailable = SingleLiveEvent<Boolean>()

    private val _callData = SingleLiveEvent<ApiData<Void?>>()
    val callData: LiveData<ApiData<Void?>>
        get() = _callData

    private val _messageData = MutableLiveData<MessageInterface>()
    val messageData: LiveData<MessageInterface> = _messageData

    init {
        val message = bundle?.getParcelable<MessageInterface>("message")
        message?.also {
            _messageData.value = it
        }
        if (message == null) {
            onMessageUnavailable.value = true
        } else {
            // Collecting in viewModelScope cancels the repository flow when this ViewModel is
            // cleared.
            viewModelScope.launch {
                callRepository.callMessageSender(
                    message,
                    RegisteredDeviceModel.getInstance()
                ).collect(object : FlowCollector<ApiData<Void?>> {
                    // Each emission replaces the previous value, so observers see results in
                    // emission order.
                    override suspend fun emit(value: ApiData<Void?>) {
                        _callData.value = value
                    }
                })
            }
        }

    }
}
