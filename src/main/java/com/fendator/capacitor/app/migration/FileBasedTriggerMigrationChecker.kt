/*
 * Decides from files whether to migrate: the earlier WebView data must exist, and the marker in
 * filesDir must not.
 */
package com.fendator.capacitor.app.migration

import java.io.File

class FileBasedTriggerMigrationChecker(
    dataDir: String,
    filesDir: File,
) : TriggerMigrationChecker {
    private val webViewDataProvider = CapacitorWebViewDataProvider(dataDir)
    private val marker = File(filesDir, "capacitor_migration_done")

    override fun isTriggerToCapacitorUpdate(): Boolean =
        !marker.exists() &&
            (webViewDataProvider.getCookiesFile() != null || webViewDataProvider.getLocalStoragePaths().isNotEmpty())

    override fun markTriggerMigrationDone() {
        marker.parentFile?.mkdirs()
        // createNewFile does nothing when the marker already exists, so a second mark changes
        // nothing.
        marker.createNewFile()
    }
}
