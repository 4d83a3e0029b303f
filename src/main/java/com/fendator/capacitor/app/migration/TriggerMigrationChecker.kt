/*
 * Contract that gates the migration and records afterwards that it was done.
 */
package com.fendator.capacitor.app.migration

interface TriggerMigrationChecker {
    /** True while the earlier WebView's data is present and the migration was not done yet. */
    fun isTriggerToCapacitorUpdate(): Boolean

    fun markTriggerMigrationDone()
}
