package com.fendator.capacitor.app.migration

import com.getcapacitor.CapConfig
import com.fendator.capacitor.util.androidx.DefaultSharedPreferenceWrapper

/**
 * The current app info comes from the package and the Capacitor config; the stored one from the
 * default shared preferences.
 */
class SharedPrefsMigrationPreferencesProvider(
    prefs: DefaultSharedPreferenceWrapper,
    private val versionCodeProvider: PackageManagerVersionCodeProvider,
    private val capConfig: CapConfig,
) : MigrationPreferencesProvider {
    private val preferences = prefs.preferences

    override fun getCurrentVersionCode(): Int = versionCodeProvider.getVersionCode()

    override fun getCurrentHostname(): String = capConfig.hostname

    /** The URL the web view loads, as the bridge builds it. */
    override fun getCurrentBackendUrl(): String = capConfig.serverUrl ?: "${capConfig.androidScheme}://${capConfig.hostname}"

    override fun getStoredAppInfo(): StoredAppInfo? {
        // The version-code key alone decides whether anything was stored. storeAppInfo always
        // writes both keys together, and a missing hostname reads as an empty string.
        if (!preferences.contains(KEY_VERSION_CODE)) return null
        return StoredAppInfo(preferences.getInt(KEY_VERSION_CODE, 0), preferences.getString(KEY_HOSTNAME, "") ?: "")
    }

    override fun storeAppInfo(
        appVersionCode: Int,
        hostnameUrl: String,
    ) {
        // apply writes to disk in the background, but the new values can be read from memory at
        // once.
        preferences.edit().putInt(KEY_VERSION_CODE, appVersionCode).putString(KEY_HOSTNAME, hostnameUrl).apply()
    }

    companion object {
        private const val KEY_VERSION_CODE = "migration_app_version_code"
        private const val KEY_HOSTNAME = "migration_hostname_url"
    }
}
