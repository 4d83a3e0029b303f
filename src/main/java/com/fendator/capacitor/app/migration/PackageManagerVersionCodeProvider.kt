/*
 * Reads the app's own version code; toInt drops versionCodeMajor's upper 32 bits.
 */
package com.fendator.capacitor.app.migration

import android.content.Context

class PackageManagerVersionCodeProvider(private val context: Context) {
    fun getVersionCode(): Int = context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toInt()
}
