/*
 * Backs a paged message list screen. fetchMessages advances a page counter and pushes each
 * emission of the repository flow into _messageData, from which the loading flag and the
 * empty-state visibility are derived. Registration state and action mode feed two MediatorLiveData
 * that decide whether the create-message or the register-app button shows. Archiving takes two
 * steps: confirmArchiveMessages builds a notice and emits a one-shot event, and archiveMessages
 * then runs the repository call and reports its result through another one-shot event.
 */
package com.garvavo.ui.main.messages

import android.view.View

import androidx.core.content.edit
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.garvavo.GarvaVoApplication
import com.garvavo.data.model.AccountInterface
import com.garvavo.data.model.MessageModel
import com.garvavo.data.model.MessageStatusModel
import com.garvavo.data.model.RegisteredDeviceModel
import com.garvavo.data.remote.response.ApiData
import com.garvavo.data.repository.AccountRepository
import com.garvavo.data.repository.MessageRepository
import com.garvavo.util.SingleLiveEvent

import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class MessagesViewModel : ViewModel() {
    private val _accountData = MutableLiveData<ApiData<List<AccountInterface>>>()
    private val _actionModeEnabledLiveData = MutableLiveData<Boolean>()
    private val _archiveMessageData = SingleLiveEvent<ApiData<List<MessageModel>>>()
    private val _createMessageButtonVisibility = MediatorLiveData<Int>()
    private val registeredDeviceModel = RegisteredDeviceModel.getInstance()
    /**
     * Seeded from the device registration state, so both button mediators compute a visibility as
     * soon as they are observed, before setIsRegistered is ever called.
     */
    private val _isRegisteredData = MutableLiveData<Boolean>(registeredDeviceModel.isRegistered())
    private val _messageData = MutableLiveData<ApiData<List<MessageModel>>>()
    private val _registerAppButtonVisibility = MediatorLiveData<Int>()
    private val accountRepository: AccountRepository = AccountRepository
    private val messageRepository: MessageRepository = MessageRepository
    private val onConfirmArchiveMessagesEvent = SingleLiveEvent<ArchiveMessagesConfirmation>()

    /**
     * Last page requested. 0 means nothing has been requested yet, so the first fetchMessages asks
     * for page 1.
     */
    private var currentPage = 0

    /**
     * Set by isLastPageLoaded(pageSize) and cleared by resetMessages; nothing else changes it.
     */
    var isLastPageLoaded = false
        private set

    /**
     * The mediator sources are wired before the first fetch, and fetchMessages runs here so page 1
     * starts loading as soon as the ViewModel is created.
     */
    init {
        initializeCreateMessageVisibility()
        initializeRegisterAppVisibility()
        fetchMessages()
    }

    data class ArchiveMessagesConfirmation(
        val messages: List<MessageModel>,
        val notificationMessage: String
    )

    val accountData: LiveData<ApiData<List<AccountInterface>>> = _accountData

    val archiveMessageData: LiveData<ApiData<List<MessageModel>>> = _archiveMessageData

    val createMessageButtonVisibility: LiveData<Int> = _createMessageButtonVisibility

    val messageData: LiveData<ApiData<List<MessageModel>>> = _messageData

    val messageDataLoadingStatus: LiveData<Boolean> =
        Transformations.map(_messageData) { it.status == ApiData.ApiStatus.LOADING }

    /**
     * The empty state shows only when the status is not LOADING and the data is null or empty. For
     * example, a SUCCESS status with an empty list gives VISIBLE.
     */
    val noMessagesVisibility: LiveData<Int> = Transformations.map(_messageData) {
        if (it.status == ApiData.ApiStatus.LOADING || it.data?.isNotEmpty() == true) View.GONE else View.VISIBLE
    }

    val onConfirmArchiveMessages: SingleLiveEvent<ArchiveMessagesConfirmation> =
        onConfirmArchiveMessagesEvent

    val onMessageArchived = SingleLiveEvent<MessageModel>()

    val onMessageChanged = SingleLiveEvent<MessageModel>()

    val registerAppButtonVisibility: LiveData<Int> = _registerAppButtonVisibility

    /**
     * Read once at construction. Later calls to disableInteractionHint change the stored
     * preferences but not this value.
     */
    val isInteractionHintEnabled =
        (GarvaVoApplication.sharedPreferences.getBoolean("isInteractionHintLongClickEnabled", true) &&
                GarvaVoApplication.sharedPreferences.getBoolean("isInteractionHintSwipeDownEnabled", true))

    fun archiveMessages(messages: List<MessageModel>) {
        viewModelScope.launch {
            messageRepository.archiveMultiple(messages).collect {
                _archiveMessageData.value = it
            }
        }
    }

    /**
     * An empty iterator returns without emitting. Otherwise the iterator is drained into a list,
     * so the caller cannot reuse it.
     */
    fun confirmArchiveMessages(messageIterable: Iterator<MessageModel>) {
        if (messageIterable.hasNext().not()) {
            return
        }
        val messageList = messageIterable.asSequence().toList()
        val chasedMessageCount = messageList.count { it.status == MessageStatusModel.CHASED }
        val confirmationNoticeText = when {
            // Every selected message is CHASED. For example, 2 of 2 chased gives "These messages
            // have not been read yet" and "close them".
            chasedMessageCount == messageList.size -> {
                "Warning: ${if (chasedMessageCount == 1) "This message has" else "These messages have"} not been read yet. " +
                        "Selecting Continue will archive and close ${if (chasedMessageCount == 1) "it" else "them"} out from our system."
            }
            // Only some are CHASED. For example, 1 of 3 chased gives "Warning: 1 of these messages
            // has not been read yet".
            chasedMessageCount > 0 -> {
                "Warning: $chasedMessageCount of these messages ${if (chasedMessageCount == 1) "has" else "have"} not been read yet. " +
                        "Selecting Continue will archive and close ${if (chasedMessageCount == 1) "it" else "them"} out from our system."
            }
            else -> {
                "Selecting Continue will archive ${if (messageList.size == 1) "this message" else "these messages"}. " +
                        "Archived messages can be accessed from the Main Menu."
            }
        }
        onConfirmArchiveMessages.value = ArchiveMessagesConfirmation(messageList, confirmationNoticeText)
    }

    fun disableInteractionHint(preference: String) {
        // Only these two keys are ever written, and any other string is ignored. Writing false to
        // either one makes isInteractionHintEnabled false for later ViewModel instances.
        if (preference == "isInteractionHintLongClickEnabled" ||
            preference == "isInteractionHintSwipeDownEnabled") {
            GarvaVoApplication.sharedPreferences.edit {
                putBoolean(preference, false)
            }
        }
    }

    fun fetchAccounts() {
        viewModelScope.launch {
            accountRepository.fetch().collect {
                _accountData.value = it
            }
        }
    }

    fun fetchMessages() {
        viewModelScope.launch {
            // Incremented when the coroutine starts, before any result arrives, so each call
            // requests the next page even if the previous request failed.
            currentPage++
            messageRepository.fetch(currentPage).collect {
                _messageData.value = it
            }
        }
    }

    fun handleMessageArchive(message: MessageModel) {
        onMessageArchived.value = message
    }

    fun handleMessageClick(message: MessageModel) {
        onMessageChanged.value = message
    }

    private fun initializeCreateMessageVisibility() {
        _createMessageButtonVisibility.addSource(_isRegisteredData) { isRegistered ->
            if (isRegistered == true && _actionModeEnabledLiveData.value != true) {
                _createMessageButtonVisibility.value = View.VISIBLE
            } else {
                _createMessageButtonVisibility.value = View.GONE
            }
        }

        _createMessageButtonVisibility.addSource(_actionModeEnabledLiveData) { actionModeEnabled ->
            if (actionModeEnabled != true && _isRegisteredData.value == true) {
                _createMessageButtonVisibility.value = View.VISIBLE
            } else {
                _createMessageButtonVisibility.value = View.GONE
            }
        }
    }

    private fun initializeRegisterAppVisibility() {
        // The register button shows when not registered and not in action mode. This uses
        // postValue, so the new visibility is delivered asynchronously rather than set
        // immediately.
        _registerAppButtonVisibility.addSource(_isRegisteredData) { isRegistered ->
            if (isRegistered != true && _actionModeEnabledLiveData.value != true) {
                _registerAppButtonVisibility.postValue(View.VISIBLE)
            } else {
                _registerAppButtonVisibility.postValue(View.GONE)
            }
        }

        _registerAppButtonVisibility.addSource(_actionModeEnabledLiveData) { actionModeEnabled ->
            if (actionModeEnabled != true && _isRegisteredData.value != true) {
                _registerAppButtonVisibility.postValue(View.VISIBLE)
            } else {
                _registerAppButtonVisibility.postValue(View.GONE)
            }
        }
    }

    /**
     * A page shorter than PAGE_SIZE marks the end, and null counts as 0. For example, 25 gives
     * false while 10 or null gives true.
     */
    fun isLastPageLoaded(pageSize: Int?) {
        isLastPageLoaded = (pageSize ?: 0) < PAGE_SIZE
    }

    /**
     * Always fetches page 1 and leaves currentPage unchanged, so the next fetchMessages continues
     * from the stored page count.
     */
    fun refreshMessages() {
        viewModelScope.launch {
            messageRepository.fetch(1).collect {
                _messageData.value = it
            }
        }
    }

    /**
     * Zeroing the counter makes the following fetchMessages request page 1.
     */
    fun resetMessages() {
        currentPage = 0
        isLastPageLoaded = false
        fetchMessages()
    }

    fun setIsRegistered(isRegistered: Boolean) {
        _isRegisteredData.value = isRegistered
    }

    /**
     * Feeds both button mediators, so true hides both buttons. With false, the registration state
     * alone decides which button shows.
     */
    fun toggleActionMode(isActionModeActivated: Boolean) {
        _actionModeEnabledLiveData.value = isActionModeActivated
    }

    companion object {
        private const val PAGE_SIZE = 25
    }
}
