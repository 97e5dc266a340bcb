/*
 * Holds the payment UI state as live data for views to observe and update.
 */
package com.valdano.intent.sdk.ui.base.vm

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.valdano.intent.sdk.enums.PaymentUIState

internal class WebViewModel : ViewModel() {

    var uiState: MutableLiveData<PaymentUIState> = MutableLiveData()
}
