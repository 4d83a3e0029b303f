/*
 * Stands in for the device and the web page around a running App. The constructor resets the
 * statics and copies the data folder, then lets getApplication create App lazily and launches
 * MainActivity. call posts JSON to the bridge's JavaScript interface and waits for the answer in
 * messages. Every wait goes through settle, which runs the plugin and main loopers, draws frames,
 * collects fromNative scripts and moves the activity stack for modals. It stops when a condition
 * holds, or otherwise once nothing new happens.
 */
package com.fendator.capacitor

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.HandlerThread
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageButton

import com.getcapacitor.MessageHandler
import com.fendator.capacitor.app.App
import com.fendator.capacitor.plugin.NativeModal.ModalActivity
import com.fendator.capacitor.plugin.Parse.FendatorParse
import com.fendator.capacitor.plugin.Parse.ParseInitializationListener
import com.google.firebase.FirebaseApp
import com.parse.ParseTestReset

import java.io.File
import java.time.Duration

import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/**
 * Plays the device's and the web page's part around the app under Robolectric (with
 * LazyApplication ON): [dataFolder] is copied into the app's data folder as the earlier WebView app
 * left it, Android creates App and launches MainActivity, and the web page's calls go to the web
 * view's `androidBridge`. Every `window.Capacitor.fromNative(...)` message lands in [messages].
 */
class Device(
    dataFolder: File? = null,
    launchExtras: JSONObject = JSONObject(),
    private val onMessage: (String) -> Unit = {},
) {
    val messages = mutableListOf<JSONObject>()
    val app: App
    // The activity stack: MainActivity first, any ModalActivity on top.
    private val activities = ArrayDeque<ActivityController<out Activity>>()
    // How many recorded scripts have already been read, so each one is parsed only once.
    private var scriptsRead = 0
    private var callbackId = 0

    companion object {
        /** Statics live on between tests in one Robolectric sandbox: clear them before App starts. */
        fun resetStatics() {
            ParseTestReset.reset()
            FirebaseApp.clearInstancesForTest()
            // Reflection is needed because these fields are private; writing null clears
            // FendatorParse's _instance and pendingIntent.
            for (field in listOf("_instance", "pendingIntent")) {
                FendatorParse::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
            }
            // isInitialized has a private setter, so its backing field is written directly.
            ParseInitializationListener::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }
                .set(null, false)
            RecordingWebView.scripts.clear()
        }
    }

    init {
        // Has to come before getApplication below, because with LazyApplication that call is what
        // creates and starts App.
        resetStatics()

        // The sandbox's data directory. The copy lands here before App starts, so App finds the
        // earlier WebView's files.
        val dataDir = RuntimeEnvironment.getTempDirectory().createIfNotExists("com.fendator.capacitor-dataDir").toFile()
        dataFolder?.copyRecursively(dataDir, overwrite = true)
        // Sets the package that WebView reports as its current provider, for code that asks for
        // it.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "120.0.6099.0" })
        app = RuntimeEnvironment.getApplication() as App
        // A debug build, so that the bridge's Logger keeps logging.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        // The manifest's launcher intent; the assertion fails when there is none.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        putExtras(launch, launchExtras)
        activities.add(Robolectric.buildActivity(MainActivity::class.java, launch).setup())
        settle()
    }

    val main: MainActivity get() = activities.first().get() as MainActivity
    // The top of the stack, which is a ModalActivity while one is open.
    val front: Activity get() = activities.last().get()
    val webView: WebView get() = main.bridge.webView

    /** Posts a call as the web page does; waits for its answer, except for addListener. */
    fun call(pluginId: String, methodName: String, options: JSONObject = JSONObject(), timeoutMillis: Long = 20_000): JSONObject? {
        // The shape a Capacitor page posts: type message plus callbackId, pluginId, methodName and
        // options.
        val id = (++callbackId).toString()
        val message = JSONObject().put("callbackId", id).put("pluginId", pluginId).put("methodName", methodName)
            .put("options", options).put("type", "message")
        (shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler).postMessage(message.toString())
        // An addListener call may never get an answer, so only a quiet settle is awaited.
        if (methodName == "addListener") {
            settle()
            return null
        }
        // On timeout settle returns anyway, and the lookup below then gives null.
        settle(timeoutMillis) { messages.any { it.optString("callbackId") == id } }
        return messages.lastOrNull { it.optString("callbackId") == id }
    }

    /** A new intent to MainActivity, as tapping a pushed notification gives. */
    fun intent(extras: JSONObject) {
        val intent = putExtras(Intent(app, MainActivity::class.java), extras)
        // Android pauses the activity in front around onNewIntent.
        if (activities.size == 1) activities.first().pause().newIntent(intent).resume() else activities.first().newIntent(intent)
        settle()
    }

    fun back() {
        @Suppress("DEPRECATION")
        front.onBackPressed()
        settle()
    }

    /** Every view of the window in front. */
    fun views(): List<View> {
        val views = mutableListOf<View>(front.window.decorView)
        var next = 0
        // Breadth-first: the list grows while next walks it, so every descendant is visited
        // exactly once.
        while (next < views.size) (views[next++] as? ViewGroup)?.let { group -> (0 until group.childCount).forEach { views.add(group.getChildAt(it)) } }
        return views
    }

    /** A tap on the image button in front that shows this drawable. */
    fun tap(drawableName: String) {
        val drawable = app.resources.getIdentifier(drawableName, "drawable", app.packageName)
        views().filterIsInstance<ImageButton>().filter { shadowOf(it.drawable).createdFromResId == drawable }.forEach { it.performClick() }
        settle()
    }

    fun configurationChange(qualifiers: String) {
        RuntimeEnvironment.setQualifiers(qualifiers)
        activities.first().configurationChange()
        settle()
    }

    /** The page finished loading: Capacitor's WebViewClient hands it to the bridge's listeners. */
    fun loaded() {
        shadowOf(webView).webViewClient.onPageFinished(webView, webView.url)
        settle()
    }

    /** Runs the loopers until [done], or until nothing new has happened for a while. */
    fun settle(timeoutMillis: Long = 20_000, done: (() -> Boolean)? = null) {
        val mainLooper = shadowOf(Looper.getMainLooper())
        val start = System.currentTimeMillis()
        var quietSince = start
        // Each round runs the queued plugin work and advances the main looper's clock by 50 ms, so
        // delayed posts fire. It then draws a frame and picks up new scripts and activity changes.
        while (System.currentTimeMillis() - start < timeoutMillis) {
            pluginLooper()?.let { shadowOf(it).idle() }
            mainLooper.idleFor(Duration.ofMillis(50))
            drawFrame()
            // or, not ||, so both run every round; any news restarts the quiet timer.
            if (readScripts() or followActivities()) quietSince = System.currentTimeMillis()
            // When a condition is given, only that condition ends the wait early. Without one, 300
            // ms of real time with no new script and no activity change ends it.
            if (done?.invoke() ?: (System.currentTimeMillis() - quietSince > 300)) return
            Thread.sleep(10)
        }
    }

    /** The screen: a frame of the window in front, so that drawables animating on draw (Coil's crossfade) finish. */
    private fun drawFrame() {
        val window = front.window.decorView
        // A window that is not laid out yet has no size, and createBitmap would throw.
        if (window.width > 0 && window.height > 0) {
            window.draw(Canvas(Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)))
        }
    }

    private fun pluginLooper(): Looper? =
        Thread.getAllStackTraces().keys.filterIsInstance<HandlerThread>().lastOrNull { it.name == "CapacitorPlugins" }?.looper

    private fun readScripts(): Boolean {
        // Copies only the unread tail, under the list's lock.
        val scripts = synchronized(RecordingWebView.scripts) { RecordingWebView.scripts.drop(scriptsRead) }
        scriptsRead += scripts.size
        for (script in scripts.filter { it.startsWith("window.Capacitor.fromNative(") }) {
            onMessage(script)
            // The payload is the text between the first '(' and the last ')', so fromNative({...})
            // yields {...}.
            messages.add(JSONObject(script.substringAfter('(').substringBeforeLast(')')))
        }
        return scripts.isNotEmpty()
    }

    /** Starts the activities the app asked for, and brings back the one below a finished one. */
    private fun followActivities(): Boolean {
        // nextStartedActivity consumes the recorded start, so each start is handled only once.
        val started = shadowOf(app).nextStartedActivity
        // Only ModalActivity starts are followed; any other started intent is dropped.
        if (started?.component?.className == ModalActivity::class.java.name) {
            val below = activities.last()
            // The one below pauses, the modal is created, then the one below stops, in Android's
            // order for a new activity.
            below.pause()
            activities.add(Robolectric.buildActivity(ModalActivity::class.java, started).setup())
            below.stop()
            return true
        }
        val top = activities.last()
        // A finished modal is popped: it pauses, the one below restarts and resumes, and then the
        // modal stops and is destroyed.
        if (activities.size > 1 && top.get().isFinishing) {
            top.pause()
            activities.removeLast()
            activities.last().restart().resume()
            top.stop().destroy()
            return true
        }
        return false
    }

    private fun putExtras(intent: Intent, extras: JSONObject): Intent {
        // Every value is read with getString and put as a String extra.
        for (key in extras.keys()) intent.putExtra(key, extras.getString(key))
        return intent
    }
}
