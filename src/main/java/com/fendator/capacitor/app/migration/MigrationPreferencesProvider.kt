/*
 * Puts the current version and hostname beside those stored at the last start; getStoredAppInfo is
 * null until something has been stored.
 */
package com.fendator.capacitor.app.migration

/**
 * The app info that the last start stored.
 */
data class StoredAppInfo(
    val appVersionCode: Int,
    val hostnameUrl: String,
)

interface MigrationPreferencesProvider {
    fun getCurrentVersionCode(): Int

    fun getCurrentHostname(): String

    fun getCurrentBackendUrl(): String

    fun getStoredAppInfo(): StoredAppInfo?

    fun storeAppInfo(
        appVersionCode: Int,
        hostnameUrl: String,
    )
}
