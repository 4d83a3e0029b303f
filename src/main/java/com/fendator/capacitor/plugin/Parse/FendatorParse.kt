/*
 * Connects Parse push notifications and channel subscriptions to JavaScript. Push data enters
 * through actOnNewIntent: before any plugin object has resumed, the Intent is parked in the
 * companion; otherwise its extras are parsed and emitted as a messagePushed event. JavaScript
 * calls notifyReadyForMessages to replay the parked Intent once it is listening. The resume and
 * pause hooks set the shared instance and update VisibilityManager counts. The remaining methods
 * wrap ParseInstallation and ParsePush, resolving or rejecting the Capacitor call from their
 * callbacks.
 */
package com.fendator.capacitor.plugin.Parse

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationManagerCompat
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Logger
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.parse.ParseInstallation
import com.parse.ParsePush
import com.parse.SaveCallback
import com.parse.VisibilityManager

@CapacitorPlugin(name = "FendatorParse", permissions = [])
class FendatorParse : Plugin() {
    enum class Event(val eventName: String) {
        MESSAGE_PUSHED("messagePushed"),
    }

    companion object {
        private var _instance: FendatorParse? = null
        private var pendingIntent: Intent? = null

        fun actOnNewIntent(intent: Intent?) {
            // A later Intent replaces any one already parked, so only the latest is kept.
            if (_instance == null) {
                /**
                 * The plugin is not loaded yet; keep the intent until
                 * notifyReadyForMessages is called.
                 */
                pendingIntent = intent
            } else {
                // A null Intent or one without extras is dropped and leaves the parked Intent
                // untouched.
                val extras = intent?.extras ?: return
                _instance!!.notifyListenersForParseData(extras)
            }
        }
    }

    override fun handleOnResume() {
        super.handleOnResume()
        Logger.debug("com.parse.push onResume")

        // Set on resume rather than start, so Intents delivered before the first resume are
        // parked.
        _instance = this

        // Each resume counted here is matched by countPaused in handleOnPause.
        VisibilityManager.countResumed()
    }

    override fun handleOnPause() {
        super.handleOnPause()
        Logger.debug("com.parse.push onPause")

        VisibilityManager.countPaused()
    }

    /**
     * Plugin methods
     */
    @PluginMethod
    fun installationInfo(call: PluginCall) {
        // Resolves with { id } holding the current Parse installation's id.
        call.resolve(
            JSObject()
                .put("id", ParseInstallation.getCurrentInstallation().installationId),
        )
    }

    @PluginMethod
    fun subscribe(call: PluginCall) {
        val channel = call.getString("channel")
        if (channel == null) {
            call.reject("`channel` not provided")
            return
        }

        // The call stays pending until the SaveCallback runs; a null exception means success,
        // otherwise it rejects with the localized message.
        ParsePush.subscribeInBackground(
            channel,
            SaveCallback { exception ->
                if (exception == null) {
                    Logger.debug("com.parse.push successfully subscribed to: $channel")
                    call.resolve()
                } else {
                    Logger.error("com.parse.push failed to subscribe to $channel: ${exception.message}")
                    call.reject(exception.localizedMessage)
                }
            },
        )
    }

    @PluginMethod
    fun unsubscribe(call: PluginCall) {
        val channel = call.getString("channel")
        if (channel == null) {
            call.reject("`channel` not provided")
            return
        }

        ParsePush.unsubscribeInBackground(
            channel,
            SaveCallback { exception ->
                if (exception == null) {
                    Logger.debug("com.parse.push successfully unsubscribed to: $channel")
                    call.resolve()
                } else {
                    Logger.error("com.parse.push failed to unsubscribe to $channel: ${exception.message}")
                    call.reject(exception.localizedMessage)
                }
            },
        )
    }

    @PluginMethod
    fun subscribedChannels(call: PluginCall) {
        val channels = JSArray()
        // A null list rejects instead of resolving an empty array.
        val list = ParseInstallation.getCurrentInstallation().getList<String>("channels")
        if (list == null) {
            call.reject("Listing Parse channels failed. SubscribedChannels list is null.")
            return
        }
        for (str in list) {
            channels.put(str)
        }

        call.resolve(
            JSObject()
                .put("channels", channels),
        )
    }

    @PluginMethod
    fun registerForNotifications(call: PluginCall) {
        // S_V2 is API 32; on it and earlier versions the call resolves at once.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            call.resolve()
            return
        }

        val notificationManager: NotificationManagerCompat = NotificationManagerCompat.from(context)

        // Only request push notification if they are disabled
        if (notificationManager.areNotificationsEnabled()) {
            call.resolve()
            return
        }

        // A fixed id, the package name plus "-dummy", so repeated calls reuse one channel instead
        // of adding new ones.
        val channel =
            NotificationChannel(
                /* id = */ context.packageName + "-dummy",
                /* name = */ "Test channel",
                /* importance = */
                NotificationManager.IMPORTANCE_DEFAULT,
            )
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .createNotificationChannel(channel)
        // Resolves without reporting whether notifications ended up enabled.
        call.resolve()
    }

    @PluginMethod
    fun notifyReadyForMessages(call: PluginCall) {
        // If no plugin object has resumed yet, the Intent is simply parked again.
        actOnNewIntent(pendingIntent)
        call.resolve()
    }

    @PluginMethod
    fun getPushStatus(call: PluginCall) {
        call.resolve()
    }

    @PluginMethod
    fun getBadgeNumber(call: PluginCall) {
        call.resolve()
    }

    @PluginMethod
    fun setBadgeNumber(call: PluginCall) {
        call.resolve()
    }

    private fun notifyListenersForParseData(extras: Bundle?) {
        if (extras == null) {
            return
        }

        // Only extras holding "com.parse.Data" emit; JSObject(data) throws JSONException if that
        // string is not valid JSON.
        if (extras.get("com.parse.Data") != null) {
            val data = extras.getString("com.parse.Data")
            val message = JSObject(data)
            notifyListeners(Event.MESSAGE_PUSHED.eventName, message)
            // Cleared only after a Parse payload is emitted, so an Intent without one stays
            // parked.
            pendingIntent = null
        }
    }
}
