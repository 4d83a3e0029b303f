/*
 * Shows the bridge's shared web view as a modal and becomes the bridge context while it is open.
 * Back presses get through only when FendatorNativeModal allows them.
 */
package com.fendator.capacitor.plugin.NativeModal

import android.os.Bundle
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity

/**
 * Shows the bridge's web view as a modal and makes itself the bridge's context while it is open.
 */
class ModalActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The web view may still sit in the previous screen's hierarchy, and a view can have only
        // one parent, so it is detached first.
        val webView = FendatorNativeModal.webView
        (webView.parent as? ViewGroup)?.removeView(webView)
        setContentView(webView)
        FendatorNativeModal.setBridgeContext(this)
    }

    override fun onBackPressed() {
        if (!FendatorNativeModal.canDismissModal()) return

        // The two hooks bracket finish, one before it and one after.
        FendatorNativeModal.willExecuteOnBackPressed()
        finish()
        FendatorNativeModal.didExecuteOnBackPressed()
    }
}
