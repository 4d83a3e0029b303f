/*
 * Hosts the Capacitor bridge. It registers the three plugins and starts the bridge, then migrates
 * the earlier WebView's session into the bridge's web view, but only when App has a session
 * extractor. On resume it makes itself the plugin context again, and new intents go to
 * FendatorParse.
 */
package com.fendator.capacitor

import android.content.Intent
import android.os.Bundle

import com.getcapacitor.BridgeActivity
import com.fendator.capacitor.app.App
import com.fendator.capacitor.app.migration.FendatorSessionMigrator
import com.fendator.capacitor.plugin.ImageGallery.FendatorImageGallery
import com.fendator.capacitor.plugin.NativeModal.FendatorNativeModal
import com.fendator.capacitor.plugin.Parse.FendatorParse

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Registered before super.onCreate, because the bridge is built there with the plugins
        // known by then.
        registerPlugins(
            listOf(FendatorParse::class.java, FendatorNativeModal::class.java, FendatorImageGallery::class.java),
        )
        super.onCreate(savedInstanceState)

        (application as App).sessionExtractor?.let { sessionExtractor ->
            FendatorSessionMigrator(bridge.webView, bridge).performMigration(sessionExtractor)
        }
    }

    override fun onResume() {
        super.onResume()
        // A closed modal leaves the bridge on its ModalActivity; plugin calls run here again.
        FendatorNativeModal.setBridgeContext(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        FendatorParse.actOnNewIntent(intent)
    }
}
