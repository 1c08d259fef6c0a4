/*
 * Carries the account chosen in the selection dialog to the parent fragment; setAccount drops
 * null, so only real selections are published.
 */
package com.garvavo.ui.dialog.accounts

import androidx.lifecycle.ViewModel
import com.garvavo.data.model.AccountInterface
import com.garvavo.util.SingleLiveEvent

class AccountSelectionViewModel : ViewModel() {

    val onAccountSelection = SingleLiveEvent<AccountInterface>()

    fun setAccount(accountInterface: AccountInterface?) {
        accountInterface?.let { onAccountSelection.value = it }
    }
}
