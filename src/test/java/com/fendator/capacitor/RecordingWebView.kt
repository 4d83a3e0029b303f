package com.fendator.capacitor

import android.webkit.ValueCallback
import android.webkit.WebView

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Keeps every script the bridge evaluates in the web view, where ShadowWebView keeps the last. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        scripts.add(script)
    }

    companion object {
        val scripts: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    }
}
