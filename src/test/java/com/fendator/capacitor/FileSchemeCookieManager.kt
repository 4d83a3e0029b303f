/*
 * Shadows Android's CookieManager for Robolectric and keeps the file-scheme cookie flag in one
 * companion field, so the static setter and getter read the same value. Every instance shares that
 * value, and it lasts between tests until Robolectric calls the resetter, which sets it back to
 * false.
 */
package com.fendator.capacitor

import android.webkit.CookieManager

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowCookieManager

/** Keeps the file-scheme cookie setting, which Robolectric's cookie manager drops. */
@Implements(CookieManager::class)
class FileSchemeCookieManager : ShadowCookieManager() {
    companion object {
        private var acceptFileSchemeCookies = false

        @JvmStatic
        @Implementation
        fun setAcceptFileSchemeCookies(accept: Boolean) {
            acceptFileSchemeCookies = accept
        }

        @JvmStatic
        @Implementation
        fun allowFileSchemeCookies() = acceptFileSchemeCookies

        @JvmStatic
        @Resetter
        fun reset() {
            acceptFileSchemeCookies = false
        }
    }
}
