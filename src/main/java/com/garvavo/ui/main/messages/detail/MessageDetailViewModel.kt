/*
 * Holds the state behind a message detail screen. It loads one message, either as a parcelable
 * passed in the bundle or by id from the message or sent-message repository, and loads that
 * message's events from the event repository. The message lives in a MediatorLiveData, and a type
 * label is mapped from it. Most action methods read the current message from messageData and emit
 * a one-shot event for the view, so they do nothing until a message has loaded. Archive results
 * and events arrive as ApiData values collected from repository flows.
 */
package com.garvavo.ui.main.messages.detail

import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.garvavo.data.model.MessageEventModel
import com.garvavo.data.model.MessageInterface
import com.garvavo.data.model.MessageModel
import com.garvavo.data.model.MessageRedirectInfoModel
import com.garvavo.data.model.MessageStatusModel
import com.garvavo.data.model.RegisteredDeviceModel
import com.garvavo.data.remote.response.ApiData
import com.garvavo.data.repository.MessageEventRepository
import com.garvavo.data.repository.MessageRepository
import com.garvavo.data.repository.SentMessageRepository
import com.garvavo.util.SingleLiveEvent
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class MessageDetailViewModel(
    private val bundle: Bundle?
) : ViewModel() {

    private val messageRepository = MessageRepository
    private val messageEventRepository = MessageEventRepository
    private val registeredDeviceModel = RegisteredDeviceModel.getInstance()
    private val sentMessageRepository = SentMessageRepository

    val onConfirmArchiveMessage = SingleLiveEvent<Boolean>()
    val onContactGarvaVo = SingleLiveEvent<MessageInterface>()
    val onEscalateMessage = SingleLiveEvent<MessageRedirectData>()
    val onForwardMessage = SingleLiveEvent<MessageRedirectData>()
    val onMessageUnavailable = SingleLiveEvent<Boolean>()
    val onRedirectMessage = SingleLiveEvent<MessageRedirectData>()
    val onRegisterDevice = SingleLiveEvent<Boolean>()
    val onReturnCall = SingleLiveEvent<MessageInterface>()
    /**
     * Unlike the SingleLiveEvent fields, this is plain MutableLiveData: it keeps its last value
     * and delivers it again to new observers, so the history's open or closed state survives
     * re-observation.
     */
    val onToggleMessageHistory = MutableLiveData(false)

    private val _archiveMessageData = SingleLiveEvent<ApiData<MessageModel>>()
    val archiveMessageData: LiveData<ApiData<MessageModel>> get() = _archiveMessageData

    private val _messageData = MediatorLiveData<ApiData<MessageInterface>>()
    val messageData: LiveData<ApiData<MessageInterface>> = _messageData

    private val _messageEventData = SingleLiveEvent<ApiData<List<MessageEventModel>>>()
    val messageEventData: LiveData<ApiData<List<MessageEventModel>>> get() = _messageEventData

    /**
     * The result is null while apiData.data is null, for example during loading or on error. The
     * sent check comes first, so a sent message whose status is COMPLETED still maps to
     * "SentMessage".
     */
    private val _messageTypeData: LiveData<String> = Transformations.map(_messageData) { apiData ->
        apiData.data?.let {
            when {
                it.isSentMessage -> "SentMessage"
                it.status == MessageStatusModel.COMPLETED -> "CompleteMessage"
                else -> "ActiveMessage"
            }
        }
    }
    val messageTypeData: LiveData<String> = _messageTypeData

    init {
        // A parcelable under "message" wins over both id keys. Because the message is set
        // synchronously here, fetchMessageEvents can read it at once.
        val message = bundle?.getParcelable<Parcelable>("message") as MessageInterface?
        if (message != null) {
            _messageData.value = ApiData.success(message)
            fetchMessageEvents()
        } else if (bundle != null && bundle.containsKey("messageId")) {
            val messageId = bundle.getLong("messageId")
            viewModelScope.launch {
                // The flow turned into LiveData only runs while _messageData has an active
                // observer, and each emitted ApiData is forwarded as it arrives.
                _messageData.addSource(messageRepository.fetchById(messageId).asLiveData()) {
                    _messageData.postValue(it)
                }
                // Events are fetched with the id from the bundle, so this does not wait for the
                // message itself to load. The second argument false marks a regular message id.
                messageEventRepository.fetch(messageId, false).collect {
                    _messageEventData.value = it
                }
            }
        } else if (bundle != null && bundle.containsKey("sentMessageId")) {
            val sentMessageId = bundle.getLong("sentMessageId")
            viewModelScope.launch {
                _messageData.addSource(sentMessageRepository.fetchById(sentMessageId).asLiveData()) {
                    _messageData.postValue(it)
                }
                // Passing true marks the id as a sent-message id, matching the isSentMessage flag
                // that fetchMessageEvents passes.
                messageEventRepository.fetch(sentMessageId, true).collect {
                    _messageEventData.value = it
                }
            }
        } else {
            // Reached when the bundle is null or has none of the three keys.
            onMessageUnavailable.value = true
        }
    }

    fun archiveMessage() {
        val message = messageData.value?.data
        // Only a MessageModel can be archived; any other MessageInterface implementation is
        // silently ignored.
        if (message != null && message is MessageModel) {
            viewModelScope.launch {
                messageRepository.archive(message).collect {
                    _archiveMessageData.value = it
                }
            }
        }
    }

    fun confirmArchiveMessage() {
        onConfirmArchiveMessage.value = true
    }

    fun contactGarvaVo() {
        messageData.value?.data?.let {
            onContactGarvaVo.value = it
        }
    }

    fun escalateMessage(messageRedirectInfo: MessageRedirectInfoModel) {
        messageData.value?.data?.let {
            onEscalateMessage.value = MessageRedirectData(it, messageRedirectInfo)
        }
    }

    fun fetchMessageEvents() {
        messageData.value?.data?.let {
            viewModelScope.launch {
                messageEventRepository.fetch(it.id, it.isSentMessage).collect {
                    _messageEventData.value = it
                }
            }
        }
    }

    fun forwardMessage(messageRedirectInfo: MessageRedirectInfoModel) {
        messageData.value?.data?.let {
            onForwardMessage.value = MessageRedirectData(it, messageRedirectInfo)
        }
    }

    /**
     * The status is changed on the existing object, which is then wrapped in success again.
     * Setting the value makes the type mapping rerun, giving "CompleteMessage" unless the message
     * is a sent one.
     */
    fun onArchiveMessageSuccess() {
        messageData.value?.data?.let {
            it.status = MessageStatusModel.COMPLETED
            _messageData.value = ApiData.success(it)
        }
    }

    fun redirectMessage(messageRedirectInfo: MessageRedirectInfoModel) {
        messageData.value?.data?.let {
            onRedirectMessage.value = MessageRedirectData(it, messageRedirectInfo)
        }
    }

    fun returnCall() {
        // An unregistered device gets the registration prompt instead, even when no message has
        // loaded.
        if (registeredDeviceModel.isRegistered()) {
            messageData.value?.data?.let {
                onReturnCall.value = it
            }
        } else {
            onRegisterDevice.value = true
        }
    }

    fun toggleMessageHistory() {
        // A null value counts as false, so the first toggle sets true.
        onToggleMessageHistory.value = !(onToggleMessageHistory.value ?: false)
    }

    fun updateStatus() {
        val message = messageData.value?.data
        if (message != null && message is MessageModel) {
            viewModelScope.launch {
                // Only chased messages are marked as read.
                if (message.status == MessageStatusModel.CHASED) {
                    // The empty collect still drains the flow so the status request runs; its
                    // results are discarded.
                    messageRepository.changeStatus(message, "read").collect {}
                }
            }
        }
    }

    /**
     * Pairs the current message with the redirect target, for the escalate, forward and redirect
     * events.
     */
    data class MessageRedirectData(
        val message: MessageInterface,
        val messageRedirectInfo: MessageRedirectInfoModel
    )
}
