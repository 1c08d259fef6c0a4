/*
 * Presents the user's chat conversations: it starts a fetch on creation and pushes each repository
 * emission into single-delivery events, from which the loading flag and empty-list visibility are
 * derived. Deletion takes two steps. confirmDeleteChatConversations builds a warning and emits it,
 * and nothing is removed until deleteChatConversations is called with the list. Action mode, set
 * by toggleActionMode, drives only the create button's visibility.
 */
package com.garvavo.ui.main.chat_messages

import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvavo.GarvaVoApplication
import com.garvavo.data.model.ChatMessageModel
import com.garvavo.data.remote.response.ApiData
import com.garvavo.data.repository.ChatMessageRepository
import com.garvavo.util.SingleLiveEvent
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collect

class ChatConversationsViewModel: ViewModel() {

    private val chatMessageRepository = ChatMessageRepository
    private val _chatConversationData = SingleLiveEvent<ApiData<List<ChatMessageModel>>>()
    val chatConversationData: LiveData<ApiData<List<ChatMessageModel>>>
        get() = _chatConversationData
    /**
     * True only while the latest fetch emission has LOADING status.
     */
    val chatConversationsLoadingStatus: LiveData<Boolean> = Transformations.map(chatConversationData) {
        it.status == ApiData.ApiStatus.LOADING
    }
    private val _deleteChatConversationData = SingleLiveEvent<ApiData<List<ChatMessageModel>>>()
    val deleteChatConversationData: LiveData<ApiData<List<ChatMessageModel>>>
        get() = _deleteChatConversationData
    private val _actionModeEnabledLiveData = MutableLiveData<Boolean>()
    val createChatConversationButtonVisibility: LiveData<Int> = Transformations.map(_actionModeEnabledLiveData) {
        if (it) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }
    /**
     * A SUCCESS emission with an empty list gives VISIBLE, while a LOADING emission gives GONE
     * even when its data is empty.
     */
    val noChatConversationsVisibility: LiveData<Int> = Transformations.map(chatConversationData) {
        if (it.status != ApiData.ApiStatus.LOADING && (it.data == null || it.data!!.isEmpty())) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }
    val onChatConversationChanged = SingleLiveEvent<ChatMessageModel>()
    val onConfirmDeleteChatConversations = SingleLiveEvent<DeleteChatConversationsConfirmation>()
    /**
     * Read once at construction, with missing keys defaulting to true, so later
     * disableInteractionHint calls do not change this value.
     */
    val isInteractionHintEnabled = (GarvaVoApplication.sharedPreferences.getBoolean("isInteractionHintLongClickEnabled", true)) && (GarvaVoApplication.sharedPreferences.getBoolean("isInteractionHintSwipeDownEnabled", true))

    /**
     * Starts loading immediately, so observers see LOADING before any user action.
     */
    init {
        fetchChatConversations()
    }

    /**
     * Every value the repository flow emits replaces the delete result, and collection stops when
     * viewModelScope is cancelled.
     */
    fun deleteChatConversations(chatConversations: List<ChatMessageModel>) {
        viewModelScope.launch {
            chatMessageRepository.deleteMultiple(chatConversations).collect {
                _deleteChatConversationData.value = it
            }
        }
    }

    /**
     * Drains the iterator into a list, and an empty iterator emits no confirmation.
     */
    fun confirmDeleteChatConversations(chatConversationIterator: Iterator<ChatMessageModel>) {
        if (!chatConversationIterator.hasNext()) {
            return
        }

        val chatConversations = mutableListOf<ChatMessageModel>()
        while (chatConversationIterator.hasNext()) {
            chatConversations.add(chatConversationIterator.next())
        }
        val unopenedChatConversationCount = chatConversations.count {
            it.isUnopened
        }
        // With 3 selected and all 3 unopened, the plural full warning is used; with 3 selected and
        // 1 unopened it reads "1 of these ... has ... it"; with none unopened only the plain
        // notice remains.
        val notificationMessage = if (unopenedChatConversationCount == chatConversations.size) {
            val secureMessageAre = if (unopenedChatConversationCount == 1) "This secure chat message has" else "These secure messages have"
            val them = if (unopenedChatConversationCount == 1) "it" else "them"
            "Warning: $secureMessageAre not been read yet. Selecting Continue will delete $them from our system."
        } else if (unopenedChatConversationCount > 0) {
            val secureMessageAre = if (unopenedChatConversationCount == 1) "has" else "have"
            val them = if (unopenedChatConversationCount == 1) "it" else "them"
            "Warning: $unopenedChatConversationCount of these secure chat messages $secureMessageAre not been read yet. Selecting Continue will delete $them from our system."
        } else {
            val secureMessageAre = if (chatConversations.size == 1) "this secure chat message" else "these secure chat messages"
            "Selecting Continue will delete $secureMessageAre from our system."
        }
        // Only emits the prompt; the observer must pass this same list to deleteChatConversations
        // to actually delete.
        onConfirmDeleteChatConversations.value = DeleteChatConversationsConfirmation(
            chatConversations,
            notificationMessage
        )
    }

    fun disableInteractionHint(preference: String) {
        // Any key other than these two is ignored, and apply saves asynchronously.
        if(preference == "isInteractionHintLongClickEnabled" || preference == "isInteractionHintSwipeDownEnabled" ) {
            val editor = GarvaVoApplication.sharedPreferences.edit()
            editor.putBoolean(preference, false)
            editor.apply()
        }
    }

    /**
     * Each call launches another collector, so repeated refreshes all write to the same event.
     */
    fun fetchChatConversations() {
        viewModelScope.launch {
            chatMessageRepository.fetch().collect {
                _chatConversationData.value = it
            }
        }
    }

    fun handleConversationClick(chatMessage: ChatMessageModel) {
        onChatConversationChanged.value = chatMessage
    }

    fun toggleActionMode(enable: Boolean) {
        _actionModeEnabledLiveData.value = enable
    }

    /**
     * Keeps the selected conversations with their message, so the list that is deleted matches the
     * warning shown.
     */
    data class DeleteChatConversationsConfirmation(
        val chatConversations: List<ChatMessageModel>,
        val notificationMessage: String
    )
}
