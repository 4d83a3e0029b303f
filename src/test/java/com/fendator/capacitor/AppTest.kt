/*
 * Starts the real App under Robolectric and checks what it sets up. It covers the Parse
 * installation saved with the token and the broadcast channel, cookie acceptance, the keys the
 * Parse config requires, and its dotted-key lookup. Two helpers fake the assets, so that App can
 * be started again with any plugins.FendatorParse section.
 */
package com.fendator.capacitor

import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import android.webkit.CookieManager

import com.fendator.capacitor.app.App
import com.fendator.capacitor.plugin.Parse.FendatorParseConfig
import com.fendator.capacitor.plugin.Parse.ParseInitializationListener
import com.parse.ParseInstallation
import com.parse.ParseTestReset

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class AppTest {
    @Test
    fun startSavesTheTokenAndTheBroadcastChannelAtTheParseServer() {
        val device = Device()
        val installation = ParseInstallation.getCurrentInstallation()
        var saved: JSONObject? = null
        // The save reaches the server later, so settle polls until the flag is set and the stored
        // installation lists exactly one channel; saved keeps that object.
        device.settle {
            ParseInitializationListener.isInitialized &&
                ParseServer.installation(installation.installationId).also { saved = it }?.optJSONArray("channels")?.length() == 1
        }

        assertEquals(installation.deviceToken, saved!!.getString("deviceToken"))
        // The empty string is Parse's broadcast channel.
        assertEquals("", saved!!.getJSONArray("channels").getString(0))
    }

    @Test
    fun startAcceptsCookiesFileSchemeOnesToo() {
        Device()

        assertTrue(CookieManager.getInstance().acceptCookie())
        assertTrue(CookieManager.allowFileSchemeCookies())
    }

    /** Assets that hold only a capacitor.config.json with this `plugins.FendatorParse`. */
    private fun assetsWith(parseConfig: String): AssetManager {
        // A temporary zip with an .apk name that holds only the config file. parseConfig is
        // inserted as raw text, so it must be a JSON object.
        val apk = File.createTempFile("config", ".apk")
        ZipOutputStream(apk.outputStream()).use {
            it.putNextEntry(ZipEntry("assets/capacitor.config.json"))
            it.write("{\"plugins\":{\"FendatorParse\":$parseConfig}}".toByteArray())
        }
        // addAssetPath makes that zip the only asset source of the new AssetManager.
        return AssetManager().apply { addAssetPath(apk.path) }
    }

    private fun startAppWith(parseConfig: String) {
        // Everything except the assets comes from the real application.
        val base = object : ContextWrapper(RuntimeEnvironment.getApplication()) {
            override fun getAssets() = assetsWith(parseConfig)
        }
        val app = App()
        // attachBaseContext is protected, so reflection attaches the base context that a framework
        // start would attach.
        ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
            .apply { isAccessible = true }.invoke(app, base)
        // Called directly, so an exception thrown by App's start reaches assertThrows.
        app.onCreate()
    }

    @Test
    fun aMissingParseKeyStopsTheStartAndAMissingAndroidConfigDoesNot() {
        // The first reset clears earlier tests' statics before getApplication lazily creates App.
        // The second clears what that start set, so the assertions see only the starts done by
        // startAppWith.
        Device.resetStatics()
        RuntimeEnvironment.getApplication()
        Device.resetStatics()
        val parse = "\"server\":\"http://127.0.0.1:1337/parse\",\"applicationId\":\"fendator\""

        // Without clientKey, App throws before Parse is initialized.
        val error = assertThrows(IllegalStateException::class.java) { startAppWith("{$parse}") }
        assertEquals("'clientKey' is missing", error.message)
        assertFalse(ParseTestReset.isInitialized())

        // Neither config has an android section, so clientKey was the only key needed.
        startAppWith("{$parse,\"clientKey\":\"fendator-client-key\"}")
        assertTrue(ParseTestReset.isInitialized())
    }

    @Test
    fun parseConfigFollowsDottedKeysButHasLooksAtTheTopLevelOnly() {
        // Loads the Parse config straight from the assets, without starting App.
        FendatorParseConfig.load(assetsWith("{\"server\":\"s\",\"android\":{\"firebase\":{\"projectId\":\"p\"}}}"))

        assertEquals("p", FendatorParseConfig.getString("android.firebase.projectId"))
        assertEquals("default", FendatorParseConfig.getString("android.missing.projectId", "default"))
        assertEquals("default", FendatorParseConfig.getString("android.firebase.apiKey", "default"))
        assertFalse(FendatorParseConfig.getBoolean("android.firebase.enabled", false))
        // has checks only top-level keys, so it reports the nested android.firebase as absent even
        // though getString reaches into it.
        assertTrue(FendatorParseConfig.has("server"))
        assertFalse(FendatorParseConfig.has("android.firebase"))
    }
}
