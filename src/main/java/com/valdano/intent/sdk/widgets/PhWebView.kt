package com.valdano.intent.sdk.widgets

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * The payment page's WebView, inflated from fragment_web.
 */
class PhWebView : WebView {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
}
