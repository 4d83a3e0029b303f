package com.fendator.capacitor.app.migration

/**
 * Interface for the migrator in order to encapsulate the methods to migrate a session.
 */
interface SessionMigrator {
    /**
     * Performs the actual migration of the session by first checking if a migration is needed and then
     * choosing the right method for the migration.
     *
     * @param sessionExtractor The extractor where the session info were stored
     */
    fun performMigration(sessionExtractor: SessionExtractor)

    /**
     * Migrates the Cookies to the new web view.
     * Once it's done it calls `onComplete()` which is needed to 'write' the migration marker in the tracking file
     *
     * @param cookies The Array of Cookie objects to migrate.
     * @param onComplete Function to be called once the migration is succesfully completed.
     */
    fun migrateCookies(
        cookies: Array<CapacitorCookie>,
        onComplete: () -> Unit,
    )

    /**
     *  Does the migration from the Local Storage sessionID. In our case the web app gives us a sessionID
     *  that we can pass on the URL to have it login.
     *  This is the fallback method in case the cookies file could not found or failed to parse the cookies.
     *
     *  @param sessionId the sessionID that is extracted from the local storage logs.
     */
    fun migrateSessionFromLocalStorage(sessionId: String)
}
