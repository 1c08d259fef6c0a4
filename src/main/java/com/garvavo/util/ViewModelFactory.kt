/*
 * Builds each requested ViewModel by calling the creator lambda, ignoring the requested class and
 * casting the result unchecked.
 */
package com.garvavo.util

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ViewModelFactory<T>(private val creator: () -> T) : ViewModelProvider.Factory {
    
    @Suppress("UNCHECKED_CAST")
    override fun <VM : ViewModel> create(viewModelClass: Class<VM>): VM {
        return creator() as VM
    }
    
}
