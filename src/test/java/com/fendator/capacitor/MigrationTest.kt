/*
 * Checks how a session moves from an older WebView's data into the Capacitor app. oldWebView
 * writes that data under a temporary folder: a Chromium Cookies database filled over JDBC, and
 * Local Storage log files with rising modification times. Two tests start a whole Device on that
 * folder and check the resulting cookie or URL. The others build a FendatorSessionExtractor
 * directly with extract and query it. The marker file and the stored version and hostname decide
 * whether migration is needed, and resetStatics runs before every test.
 */
package com.fendator.capacitor

import android.webkit.CookieManager

import com.getcapacitor.CapConfig
import com.fendator.capacitor.app.migration.CapacitorWebViewDataProvider
import com.fendator.capacitor.app.migration.FendatorCookieFileParser
import com.fendator.capacitor.app.migration.FendatorLocalStorageSessionFinder
import com.fendator.capacitor.app.migration.FendatorSessionExtractor
import com.fendator.capacitor.app.migration.FileBasedTriggerMigrationChecker
import com.fendator.capacitor.app.migration.PackageManagerVersionCodeProvider
import com.fendator.capacitor.app.migration.SharedPrefsMigrationPreferencesProvider
import com.fendator.capacitor.util.androidx.DefaultSharedPreferenceWrapper

import java.io.File
import java.nio.file.Files
import java.sql.DriverManager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class MigrationTest {
    /**
     * Made once per test instance and handed both to Device and to the extractor's providers as
     * the directory holding the old WebView data and its files folder.
     */
    private val folder: File = Files.createTempDirectory("old-webview").toFile()
    /**
     * Used as the installed app's version code: a stored code equal to it means no migration,
     * while a code one lower leaves the decision to the hostname.
     */
    private val versionCode = 2023011751

    /** The earlier WebView's files: a Chromium `Cookies` database and Local Storage logs. */
    private fun oldWebView(
        cookieHost: String? = null,
        cookieName: String = "sessionID",
        logs: List<String> = emptyList(),
        webViewDir: String = "app_webview",
    ): File {
        val dir = File(folder, webViewDir).apply { mkdirs() }
        // Without a host no Cookies database exists. The table is created without IF NOT EXISTS,
        // so a second call for the same directory fails unless the old file is deleted first.
        if (cookieHost != null) {
            // Over JDBC: Android's SQLite would have Robolectric create App before its data is in place.
            DriverManager.getConnection("jdbc:sqlite:${File(dir, "Cookies")}").use {
                it.createStatement().execute(
                    "CREATE TABLE cookies (creation_utc INTEGER, host_key TEXT, name TEXT, value TEXT, encrypted_value BLOB, " +
                        "path TEXT, expires_utc INTEGER, is_secure INTEGER, is_httponly INTEGER)",
                )
                // Writes one cookie with the value abc, path / and the secure and httponly flags
                // set; the host and name are bound below.
                it.prepareStatement("INSERT INTO cookies VALUES (0, ?, ?, 'abc', x'', '/', 13500000000000000, 1, 1)").apply {
                    // Stored with a leading dot, the form Chromium uses for a domain cookie.
                    setString(1, ".$cookieHost")
                    setString(2, cookieName)
                }.execute()
            }
        }
        val leveldb = File(dir, "Local Storage/leveldb").apply { mkdirs() }
        // Files are named 000000.log, 000001.log and so on, with later times for later entries:
        // index 0 gets 1,000,000 ms and index 1 gets 2,000,000 ms, so the last log in the list is
        // the newest.
        logs.forEachIndexed { index, log ->
            File(leveldb, "00000$index.log").apply { writeText(log); setLastModified(1_000_000L * (index + 1)) }
        }
        // Returns the top folder, not dir, because Device and the providers take the folder that
        // contains webViewDir.
        return folder
    }

    @Test
    fun cookiePathSetsTheSessionCookieOnceThePageHasLoaded() {
        // The marker is not written yet, so a Device started on this folder still migrates.
        val device = Device(oldWebView(cookieHost = "old.fendator.com"))
        val marker = File(device.app.filesDir, "capacitor_migration_done")
        assertFalse(marker.exists())

        // The cookie and the marker are checked only after loaded(); before it the marker is
        // absent.
        device.loaded()

        assertEquals("sessionID=abc", CookieManager.getInstance().getCookie("https://localhost"))
        assertTrue(marker.exists())
    }

    @Test
    fun localStoragePathAppendsTheSessionIdToTheLoadedUrl() {
        // The log line starts with a NUL character before the JSON record, and the record with
        // hasUser true supplies the session id.
        val device = Device(oldWebView(logs = listOf("\u0000{\"sessionID\":\"s-1\",\"hasUser\":true}")))

        // No loaded() call is needed: as soon as Device has started, the URL carries the session
        // id as a query parameter.
        assertEquals("https://localhost?sessionID=s-1", device.webView.url)
        assertTrue(File(device.app.filesDir, "capacitor_migration_done").exists())
    }

    /**
     * JUnit runs this before each test wherever it sits in the class, so every test starts after
     * Device.resetStatics.
     */
    @Before
    fun resetStatics() = Device.resetStatics()

    /**
     * Each call builds a new extractor over the same folder and the current preferences, looks for
     * the marker under folder/files, and calls start() before any query.
     */
    private fun extract(): FendatorSessionExtractor {
        val app = RuntimeEnvironment.getApplication()
        return FendatorSessionExtractor(
            CapacitorWebViewDataProvider(folder.path),
            FileBasedTriggerMigrationChecker(folder.path, File(folder, "files")),
            SharedPrefsMigrationPreferencesProvider(
                DefaultSharedPreferenceWrapper(app),
                PackageManagerVersionCodeProvider(app),
                CapConfig.loadDefault(app),
            ),
            FendatorCookieFileParser(),
            FendatorLocalStorageSessionFinder(),
        ).apply { start() }
    }

    /**
     * commit() writes synchronously, so the next extract() already sees the stored version and
     * hostname.
     */
    private fun stored(versionCode: Int, hostname: String) =
        DefaultSharedPreferenceWrapper(RuntimeEnvironment.getApplication()).preferences.edit()
            .putInt("migration_app_version_code", versionCode).putString("migration_hostname_url", hostname).commit()

    /**
     * Creates the same capacitor_migration_done marker that the Device tests look for in filesDir,
     * inside folder/files, where extract's checker looks.
     */
    private fun markDone() = File(folder, "files/capacitor_migration_done").apply { parentFile!!.mkdirs() }.createNewFile()

    @Test
    fun triggerPathMovesCookiesOrFallsBackToTheNewestLocalStorageLog() {
        // The cookies sit one level deeper, under app_webview/Default, and must still be found.
        oldWebView(cookieHost = "old.fendator.com", webViewDir = "app_webview/Default")
        val withCookie = extract()
        assertTrue(withCookie.isMigrationNeeded())
        assertEquals("localhost", withCookie.getFoundCookies().single().host)
        assertEquals("https://localhost", withCookie.getFoundCookies().single().url)
        // No logs were written, so Local Storage yields no session id.
        assertNull(withCookie.getSessionIdFromLocalStorage())

        // No session cookie; the newer log holds several records in one line.
        File(folder, "app_webview/Default/Cookies").delete()
        oldWebView(
            cookieHost = "old.fendator.com",
            cookieName = "theme",
            logs = listOf("{\"sessionID\":\"old\",\"hasUser\":true}", "{\"sessionID\":\"x\",\"hasUser\":false},{\"sessionID\":\"new\",\"hasUser\":true},{\"sessionID\":\"y\",\"hasUser\":true}"),
        )
        // The second log is the newer one. Of its three records the expected id is new, the first
        // with hasUser true, so neither old from the older log nor the later y is taken.
        val withLogs = extract()
        assertTrue(withLogs.isMigrationNeeded())
        assertFalse(withLogs.isSessionCookieFound())
        assertEquals("new", withLogs.getSessionIdFromLocalStorage())

        // An unreadable log file alone gives no session id, and no error.
        File(folder, "app_webview/Local Storage").deleteRecursively()
        File(folder, "app_webview/Local Storage/leveldb/000009.log").mkdirs()
        assertNull(extract().getSessionIdFromLocalStorage())
    }

    @Test
    fun afterTheMarkerTheStoredAppInfoDecides() {
        // With the marker present, the decision falls to the stored preferences and the cookie
        // hosts.
        markDone()
        oldWebView(cookieHost = "localhost")
        // Preferences are cleared so that no stored version or hostname exists; cookies for
        // localhost alone then need no migration.
        DefaultSharedPreferenceWrapper(RuntimeEnvironment.getApplication()).preferences.edit().clear().commit()
        assertFalse("cookies of the app's host", extract().isMigrationNeeded())

        // Deleted first because oldWebView cannot create the cookies table twice in the same file.
        File(folder, "app_webview/Cookies").delete()
        oldWebView(cookieHost = "old.fendator.com")
        DefaultSharedPreferenceWrapper(RuntimeEnvironment.getApplication()).preferences.edit().clear().commit()
        assertTrue("cookies of another host", extract().isMigrationNeeded())

        // An older stored version with a hostname other than localhost needs migration; the same
        // older version with localhost does not.
        stored(versionCode - 1, "old.fendator.com")
        assertTrue("new version, other hostname", extract().isMigrationNeeded())
        stored(versionCode - 1, "localhost")
        assertFalse("new version, same hostname", extract().isMigrationNeeded())

        // An equal version code needs no migration even with another hostname, and the check
        // leaves the stored hostname unchanged.
        stored(versionCode, "old.fendator.com")
        assertFalse("same version", extract().isMigrationNeeded())
        assertEquals("old.fendator.com", DefaultSharedPreferenceWrapper(RuntimeEnvironment.getApplication()).preferences.getString("migration_hostname_url", null))
    }
}
