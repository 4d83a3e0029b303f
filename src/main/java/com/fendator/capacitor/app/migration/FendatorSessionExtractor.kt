package com.fendator.capacitor.app.migration

import androidx.annotation.VisibleForTesting

import com.getcapacitor.Logger

/**
 * The main component responsible for extracting session information.
 * This class orchestrates the logic to determine if migration is needed and where to look for the session data.
 *
 * @see com.fendator.capacitor.app.migration.SessionExtractor
 */
class FendatorSessionExtractor(
    val webViewDataProvider: WebViewDataProvider,
    val triggerMigrationChecker: TriggerMigrationChecker,
    val migrationPreferencesProvider: MigrationPreferencesProvider,
    val cookieFileParser: CookieFileParser,
    val localStorageSessionFinder: LocalStorageSessionFinder,
) : SessionExtractor {
    /**
     * These values are read once when the object is built, so the provider must be ready before
     * construction. storeAppInfo saves this version code.
     */
    private val currentVersionCode: Int = migrationPreferencesProvider.getCurrentVersionCode()
    private val currentAppHostname: String = migrationPreferencesProvider.getCurrentHostname()
    private val currentBackendUrl: String = migrationPreferencesProvider.getCurrentBackendUrl()
    private var isMigrationNeeded: Boolean = false

    override fun start() {
        // This local read shadows the property and is used only for the version comparison below.
        val currentVersionCode = migrationPreferencesProvider.getCurrentVersionCode()

        if (triggerMigrationChecker.isTriggerToCapacitorUpdate()) {
            // An empty previous hostname counts as changed for any non-empty current hostname, so
            // this path forces migration and cookie parsing.
            determineIfMigrationIsNeededForCapacitorUpdate("", true)

            // If cookies were already parsed, early return.
            // Otherwise look for sessionId in local storage.
            if (cookieFileParser.isSessionCookieFound()) return
            localStorageSessionFinder.searchForSessionId(webViewDataProvider)
            // The stored app info check is skipped on this path, but the call above still stores
            // the current app info.
            return
        }

        val storedAppInfo = migrationPreferencesProvider.getStoredAppInfo()

        // When nothing is stored, cookies are parsed first so their hostname acts as the previous
        // hostname. parseCookies is false so they are not parsed twice.
        if (storedAppInfo == null) {
            parseAllExistingCookies()
            determineIfMigrationIsNeededForCapacitorUpdate(cookieFileParser.getCookiesHostname(), false)
        } else if (storedAppInfo.appVersionCode != currentVersionCode) {
            // After a version change, the hostname stored by the last run is compared.
            determineIfMigrationIsNeededForCapacitorUpdate(storedAppInfo.hostnameUrl, true)
        } else {
            // Same version: nothing is stored and isMigrationNeeded stays false.
            debug("Skipping migration.")
        }
    }

    override fun isMigrationNeeded(): Boolean = isMigrationNeeded

    override fun writeMigrationDoneMarker() {
        triggerMigrationChecker.markTriggerMigrationDone()
    }

    override fun isSessionCookieFound(): Boolean = cookieFileParser.isSessionCookieFound()

    override fun getFoundCookies() = cookieFileParser.getFoundCookies().toTypedArray()

    override fun getSessionIdFromLocalStorage(): String? = localStorageSessionFinder.getSessionId()

    /**
     * Looks for the cookies file to start parsing it. It can be in a different location.
     * Once the cookies file is found the underlying CookieFileParser will parse the cookies.
     *
     * @see com.fendator.capacitor.app.migration.WebViewDataProvider.getCookiesFile
     */
    @VisibleForTesting
    fun parseAllExistingCookies() {
        debug("Looking for sessionId in cookies.")
        val cookiesFilepath = webViewDataProvider.getCookiesFile()
        // Parser state is left untouched when no cookie file exists.
        if (cookiesFilepath == null) {
            debug("Cookie file not found.")
            return
        } else {
            debug("Cookie file found at $cookiesFilepath")
            cookieFileParser.parseExistingCookies(
                cookieFile = cookiesFilepath,
                currentHostname = currentAppHostname,
            )
        }
    }

    /**
     * If the hostname has changed between updates, the migration is marked as needed
     * and the cookies' hostname is updated. The current app info is stored in any case.
     */
    @VisibleForTesting
    fun determineIfMigrationIsNeededForCapacitorUpdate(
        previousHostname: String,
        parseCookies: Boolean,
    ) {
        if (didHostnameChange(previousHostname)) {
            isMigrationNeeded = true
            if (parseCookies) {
                parseAllExistingCookies()
            }
            // This runs even when parseCookies is false, because that caller has already parsed
            // the cookies.
            cookieFileParser.updateCookieHost(
                newHostname = currentAppHostname,
                newBackendUrl = currentBackendUrl,
            )
        } else {
            debug("No migration is required. Skipping.")
        }

        // Storing in every branch makes the next start with the same version code skip migration.
        migrationPreferencesProvider.storeAppInfo(
            appVersionCode = currentVersionCode,
            hostnameUrl = currentAppHostname,
        )
    }

    /**
     * Checks if the given previous hostname string is different from the current app's hostname.
     *
     * @param previous Previous hostname as string. The check done only considers the right part of the string
     * @return [Boolean] `true` hostname has changed or `false` hostname has not changed
     */
    fun didHostnameChange(previous: String): Boolean = !previous.endsWith(currentAppHostname)

    private fun debug(message: String) {
        Logger.debug(message)
    }
}
