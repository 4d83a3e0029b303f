/*
 * Opens the private preferences file under the name that PreferenceManager's default preferences
 * use, so both see the same values.
 */
package com.fendator.capacitor.util.androidx

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's default shared preferences (`<package>_preferences`).
 */
class DefaultSharedPreferenceWrapper(context: Context) {
    val preferences: SharedPreferences =
        context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE)
}
