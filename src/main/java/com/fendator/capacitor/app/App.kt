/*
 * Runs the app's start-up work in onCreate, in a fixed order. First it builds a session extractor
 * from the WebView data directory, Capacitor preferences and config, and starts it at once. Next
 * it turns on WebView cookies, including file-scheme cookies. Last it loads push config from
 * assets and initializes Parse and then Firebase. A Firebase token fetch finishes later: it writes
 * the token onto the current Parse installation, saves it in the background, and then subscribes
 * to the broadcast channel.
 */
package com.fendator.capacitor.app

import android.app.Application
import android.content.Context
import android.webkit.CookieManager

import com.getcapacitor.CapConfig
import com.getcapacitor.Logger
import com.google.android.gms.tasks.RuntimeExecutionException
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.iid.FirebaseInstanceId
import com.parse.Parse
import com.parse.ParseInstallation
import com.parse.ParsePush
import com.parse.SaveCallback
import com.fendator.capacitor.app.migration.CapacitorWebViewDataProvider
import com.fendator.capacitor.app.migration.FileBasedTriggerMigrationChecker
import com.fendator.capacitor.app.migration.PackageManagerVersionCodeProvider
import com.fendator.capacitor.app.migration.SessionExtractor
import com.fendator.capacitor.app.migration.SharedPrefsMigrationPreferencesProvider
import com.fendator.capacitor.app.migration.FendatorCookieFileParser
import com.fendator.capacitor.app.migration.FendatorLocalStorageSessionFinder
import com.fendator.capacitor.app.migration.FendatorSessionExtractor
import com.fendator.capacitor.plugin.Parse.ParseInitializationListener
import com.fendator.capacitor.plugin.Parse.FendatorParseConfig
import com.fendator.capacitor.util.androidx.DefaultSharedPreferenceWrapper

import java.io.File

import org.json.JSONException

class App : Application() {
    /**
     * Null until onCreate has run initializeSessionExtractor; it is a public var so other code can
     * read the started extractor.
     */
    var sessionExtractor: SessionExtractor? = null

    override fun onCreate() {
        super.onCreate()

        // The extractor starts before the CookieManager and Parse setup calls below.
        initializeSessionExtractor()
        initializeCookieManager()
        initializeParse()
    }

    private fun initializeSessionExtractor() {
        val webViewDataProvider = CapacitorWebViewDataProvider(applicationInfo.dataDir)
        // If filesDir is null, the data directory itself is used as the files location.
        val triggerMigrationChecker = FileBasedTriggerMigrationChecker(
            applicationInfo.dataDir,
            filesDir ?: File(applicationInfo.dataDir),
        )
        val capacitorPrefsMigrationProvider =
            SharedPrefsMigrationPreferencesProvider(
                DefaultSharedPreferenceWrapper(applicationContext),
                PackageManagerVersionCodeProvider(applicationContext),
                CapConfig.loadDefault(applicationContext),
            )
        val cookieFileParser = FendatorCookieFileParser()
        val localStorageSessionFinder = FendatorLocalStorageSessionFinder()

        sessionExtractor =
            FendatorSessionExtractor(
                webViewDataProvider = webViewDataProvider,
                triggerMigrationChecker = triggerMigrationChecker,
                migrationPreferencesProvider = capacitorPrefsMigrationProvider,
                cookieFileParser = cookieFileParser,
                localStorageSessionFinder = localStorageSessionFinder,
            )

        // start() is called synchronously, so the extractor's migration decision is made during
        // Application.onCreate, before any activity is created.
        sessionExtractor?.start()
    }

    private fun initializeCookieManager() {
        // This static switch is set before CookieManager.getInstance() is first called here, as
        // Android requires for it to take effect.
        CookieManager.setAcceptFileSchemeCookies(true)
        CookieManager.getInstance().setAcceptCookie(true)
    }

    private fun initializeParse() {
        // Only JSONException is caught below; an IllegalStateException from a failed check() in
        // createParseConfig or createFirebaseOptions propagates out of onCreate.
        FendatorParseConfig.load(assets)
        try {
            Logger.debug("com.parse.push onApplicationCreate")
            Parse.initialize(createParseConfig(FendatorParseConfig, applicationContext))

            Logger.info("com.parse.push start initialization of firebase")
            val firebaseOptions = createFirebaseOptions(FendatorParseConfig)
            FirebaseApp.initializeApp(applicationContext, firebaseOptions)

            // This callback runs asynchronously after the instance-id task finishes; reading
            // it.result on a failed task throws RuntimeExecutionException, which is caught below.
            FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener {
                try {
                    // A null result is logged and the lambda returns, so
                    // ParseInitializationListener is not marked initialized.
                    val result =
                        it.result ?: return@addOnCompleteListener run {
                            Logger.error("com.parse.push task result is null.")
                        }
                    val deviceToken = result.token
                    Logger.debug("com.parse.push obtained deviceToken: $deviceToken")
                    updateDeviceToken(deviceToken)
                    // Reached right after updateDeviceToken returns, so this runs before the
                    // background save and subscription complete.
                    ParseInitializationListener.setInitialized()
                } catch (e: RuntimeExecutionException) {
                    Logger.error("com.parse.push unable to obtain deviceToken: $e")
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            Logger.error("com.parse.push onApplicationCreate failed: $e")
        }
    }

    @Throws(JSONException::class)
    private fun createFirebaseOptions(config: FendatorParseConfig): FirebaseOptions {
        // Expects the config to contain android.firebase as an object; a missing android object
        // becomes a JSONException, and getJSONObject throws one if firebase is absent.
        val firebaseConfig =
            config.getObject("android")?.getJSONObject("firebase")
                ?: throw JSONException("failed to parse android config")

        // check() throws IllegalStateException with a message naming the path, for example
        // "'android.firebase.projectId' is missing".
        for (key in listOf(
            "apiKey",
            "applicationId",
            "projectId",
        )) {
            check(firebaseConfig.has(key)) { "'android.firebase.$key' is missing" }
        }

        Logger.debug("com.parse.push Firebase config set as:$firebaseConfig")
        return FirebaseOptions
            .Builder()
            .setApplicationId(firebaseConfig.getString("applicationId"))
            .setProjectId(firebaseConfig.getString("projectId"))
            .setApiKey(firebaseConfig.getString("apiKey"))
            .build()
    }

    /**
     * Create and return the configured Parse configuration, ready to be passed to
     * Parse.initialize(...)
     */
    @Throws(IllegalStateException::class)
    private fun createParseConfig(
        config: FendatorParseConfig,
        appContext: Context,
    ): Parse.Configuration {
        // The same three-key presence check applies to the top-level Parse config before any value
        // is read.
        val keys =
            listOf("server", "applicationId", "clientKey")
        for (key in keys) {
            check(config.has(key)) { "'$key' is missing" }
        }

        val server = config.getString("server")
        Logger.debug("com.parse.push building parse configuration for $server")
        return Parse.Configuration
            .Builder(appContext)
            .server(server)
            .applicationId(config.getString("applicationId"))
            .clientKey(config.getString("clientKey"))
            .build()
    }

    private fun updateDeviceToken(deviceToken: String) {
        Logger.debug("com.parse.push update device token")
        val installation = ParseInstallation.getCurrentInstallation()
        installation.deviceToken = deviceToken
        // The save is asynchronous, and on success the callback reads the token back from the
        // current installation instead of trusting the local variable.
        installation.saveInBackground(
            SaveCallback { e ->
                if (e != null) {
                    Logger.error("com.parse.push failed to initialize: " + e.localizedMessage)
                    e.printStackTrace()
                    return@SaveCallback
                }
                val realDeviceToken = ParseInstallation.getCurrentInstallation().deviceToken
                if (realDeviceToken == null) {
                    Logger.error("com.parse.push deviceToken is null.")
                    return@SaveCallback
                }
                Logger.info("com.parse.push initialized successfully, deviceToken: $realDeviceToken")
                // The empty channel name is Parse's broadcast channel; subscribing happens only
                // after the installation save succeeded and has a token.
                ParsePush.subscribeInBackground(
                    "",
                    SaveCallback { e ->
                        if (e != null) {
                            Logger.error("com.parse.push failed to subscribe for push: " + e.localizedMessage)
                            e.printStackTrace()
                            return@SaveCallback
                        }
                        Logger.info("com.parse.push successfully subscribed to the broadcast channel.")
                    },
                )
            },
        )
        // This is logged as soon as the save has been scheduled, before either callback runs.
        Logger.info("com.parse.push Initializing Parse and subscribing to default channel ...")
    }
}
