/*
 * Backs a paged list of archived messages filtered by an account and a number of days back. The
 * account list is loaded lazily from the account repository's flow on the IO dispatcher.
 * fetchMessages turns the current filters into a UTC date range and requests the next page. Each
 * repository emission replaces messageData, and the loading flag and empty-state visibility are
 * derived from it. setFilters resets paging before fetching, and the caller reports each page's
 * size through isLastPageLoaded(pageSize).
 */
package com.garvavo.ui.main.archive_messages

import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import com.garvavo.GarvaVoApplication
import com.garvavo.data.model.AccountInterface
import com.garvavo.data.model.MessageModel
import com.garvavo.data.model.MyProfileModel
import com.garvavo.data.remote.response.ApiData
import com.garvavo.data.repository.AccountRepository
import com.garvavo.data.repository.MessageRepository
import com.garvavo.util.SingleLiveEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter

class ArchiveMessagesViewModel : ViewModel() {

    data class ArchiveMessageFilters(
        val account: AccountInterface?,
        val numberOfDays: Int
    )

    /**
     * Prints the instant converted to UTC, so midnight in a UTC+02:00 zone is sent as 22:00 of the
     * previous day.
     */
    private val dateTimeFormatter =
        DateTimeFormatter.ISO_LOCAL_DATE_TIME.withZone(ZoneId.of("UTC"))

    /**
     * Last page requested: 0 means none, and fetchMessages increments it before each request, so
     * the first request asks for page 1.
     */
    private var currentPage = 0

    val onMessageChanged = SingleLiveEvent<MessageModel>()

    private val accountRepository = AccountRepository
    private val messageRepository = MessageRepository

    /**
     * The flow is collected only once accountData is first read, and the liveData builder emits
     * each fetched value.
     */
    private val _accountData by lazy {
        liveData(viewModelScope.coroutineContext + Dispatchers.IO) {
            accountRepository.fetch().collect { emit(it) }
        }
    }

    private val _messageData = MutableLiveData<ApiData<List<MessageModel>>>()
    val accountData: LiveData<ApiData<List<AccountInterface>>> get() = _accountData

    val messageData: LiveData<ApiData<List<MessageModel>>> get() = _messageData

    private val _archiveMessageFilters = MutableLiveData<ArchiveMessageFilters>()
    val archiveMessageFilters: LiveData<ArchiveMessageFilters> = _archiveMessageFilters

    /**
     * Read once at construction; true only if both hints are enabled, and a missing key counts as
     * enabled.
     */
    val isInteractionHintEnabled = GarvaVoApplication.sharedPreferences.getBoolean(
        "isInteractionHintLongClickEnabled",
        true
    ) && GarvaVoApplication.sharedPreferences.getBoolean(
        "isInteractionHintSwipeDownEnabled",
        true
    )

    val messageDataLoadingStatus: LiveData<Boolean> = Transformations.map(messageData) {
        it.status == ApiData.ApiStatus.LOADING
    }

    /**
     * The empty-state view is hidden while loading and shown when the data of the first page is
     * null or empty; a later page comes after messages already shown.
     */
    val noMessagesVisibility: LiveData<Int> = Transformations.map(messageData) { apiData ->
        if (apiData.status == ApiData.ApiStatus.LOADING) {
            View.GONE
        } else {
            // currentPage is already advanced when a result arrives, so an empty page 2 keeps the
            // empty view hidden.
            if ((apiData.data != null && apiData.data.isNotEmpty()) || currentPage > 1) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }
    }

    init {
        // The first filters are set without the fetch that setFilters starts, so the init block
        // requests page 1 once.
        _archiveMessageFilters.value = ArchiveMessageFilters(
            MyProfileModel.getInstance().myPreferredAccount,
            7
        )

        fetchMessages()
    }

    fun fetchMessages() {
        // The profile offset is appended to "UTC", so "+05:30" gives UTC+05:30; with no profile
        // time zone the device zone is used.
        val zoneId = MyProfileModel.getInstance().myTimeZone?.let { ZoneId.of("UTC" + it.offset) }
            ?: ZoneId.systemDefault()

        archiveMessageFilters.value?.let {
            // endDate is the start of tomorrow and pastDate is numberOfDays before the start of
            // today, so 7 covers the last seven days plus today.
            val startDate = LocalDate.now().atStartOfDay(zoneId)
            val endDate = startDate.plusDays(1)
                .format(dateTimeFormatter)

            val pastDate = startDate.minusDays(it.numberOfDays.toLong())
                .format(dateTimeFormatter)

            // An account id of 0 sends no account filter
            val accountId =
                if (it.account?.id?.toInt() == 0) null else it.account?.id

            // Each call requests one page beyond the previous one, whatever the result of the
            // previous request.
            viewModelScope.launch {
                messageRepository
                    .fetchArchived(
                        ++currentPage,
                        pastDate,
                        endDate,
                        accountId
                    ).collect { _messageData.value = it }
            }

        }
    }

    fun handleMessageClick(messageModel: MessageModel) {
        onMessageChanged.value = messageModel
    }

    /**
     * Only setFilters and isLastPageLoaded(pageSize) change this; fetchMessages does not read it.
     */
    private var isLastPageLoaded = false

    fun isLastPageLoaded() = isLastPageLoaded

    // A page with fewer than 25 items is the last one
    fun isLastPageLoaded(pageSize: Int?) {
        // A null size counts as 0 and marks the last page, while a size of 25 leaves more pages to
        // load.
        isLastPageLoaded = (pageSize ?: 0) < 25
    }

    fun setFilters(
        account: AccountInterface?,
        numberOfDays: Int
    ) {
        _archiveMessageFilters.value = ArchiveMessageFilters(
            account,
            numberOfDays
        )
        // Reset before fetching so the new filters start again at page 1.
        currentPage = 0
        isLastPageLoaded = false

        fetchMessages()
    }
}
