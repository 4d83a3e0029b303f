/*
 * Tests the FendatorParse plugin against a running Parse server and reads installations back with
 * ParseServer to see what was saved. parse wraps a plugin call and asserts that it was answered.
 * The tests cover the installation id, channel subscriptions, and failures without a channel or a
 * reachable server. They also cover the dummy notification channel and delivery of pushed
 * messages, both from a new intent and from the launch intent once the page reports it is ready.
 */
package com.fendator.capacitor

import android.app.NotificationManager
import android.content.Context

import com.parse.ParseInstallation
import com.parse.ParseTestReset
import com.parse.VisibilityManager

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class ParsePluginTest {
    private fun Device.parse(methodName: String, options: JSONObject = JSONObject()) = call("FendatorParse", methodName, options)!!

    private fun channel(name: String) = JSONObject().put("channel", name)

    /**
     * Reads the current installation's channels as JSON text; the tests look for the quoted name
     * so that a channel such as newsletter would not match news.
     */
    private fun serverChannels(device: Device) =
        ParseServer.installation(ParseInstallation.getCurrentInstallation().installationId)!!.getJSONArray("channels").toString()

    @Test
    fun installationInfoResolvesTheInstallationId() {
        val answer = Device().parse("installationInfo")

        // The id in the answer must be the id of Parse's current installation.
        assertEquals(ParseInstallation.getCurrentInstallation().installationId, answer.getJSONObject("data").getString("id"))
    }

    @Test
    fun subscribeAndUnsubscribeAreSavedAtTheServerAndListed() {
        val device = Device()

        // Success alone is not enough: the channel must appear both at the server and in
        // subscribedChannels.
        assertTrue(device.parse("subscribe", channel("news")).getBoolean("success"))
        assertTrue(serverChannels(device).contains("\"news\""))
        assertTrue(device.parse("subscribedChannels").getJSONObject("data").getJSONArray("channels").toString().contains("\"news\""))

        // Unsubscribing must remove the channel from both places.
        assertTrue(device.parse("unsubscribe", channel("news")).getBoolean("success"))
        assertFalse(serverChannels(device).contains("\"news\""))
        assertFalse(device.parse("subscribedChannels").getJSONObject("data").getJSONArray("channels").toString().contains("\"news\""))
    }

    @Test
    fun subscribeRejectsWithoutAChannelOrWhenTheServerCannotBeReached() {
        val device = Device()
        for (method in listOf("subscribe", "unsubscribe")) {
            // Both methods give the same message when the options have no channel.
            assertEquals("`channel` not provided", device.parse(method).getJSONObject("error").getString("message"))
        }

        // Parse is set up again against an address where nothing listens, so the next subscribe
        // fails at the network and the answer carries a non-blank error.
        ParseTestReset.initializeUnreachable(device.app)
        val answer = device.parse("subscribe", channel("news"))

        assertFalse(answer.getBoolean("success"))
        assertTrue(answer.getJSONObject("error").getString("message").isNotBlank())
    }

    @Test
    fun registerForNotificationsCreatesTheDummyChannelOnlyWhenNotificationsAreOff() {
        val device = Device()
        val notificationManager = device.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val dummy = "com.fendator.capacitor-dummy"

        // With notifications enabled, registering creates no dummy channel.
        assertTrue(device.parse("registerForNotifications").getBoolean("success"))
        assertNull(notificationManager.getNotificationChannel(dummy))

        // Once notifications are disabled through the shadow, the same call creates the dummy
        // channel.
        shadowOf(notificationManager).setNotificationsEnabled(false)
        assertTrue(device.parse("registerForNotifications").getBoolean("success"))
        assertNotNull(notificationManager.getNotificationChannel(dummy))
    }

    /**
     * Messages delivered to listeners carry the methodName addListener; their data objects are
     * turned into text for comparison.
     */
    private fun Device.pushedMessages() =
        messages.filter { it.optString("methodName") == "addListener" }.map { it.getJSONObject("data").toString() }

    @Test
    fun aPushedMessageReachesThePageAsMessagePushed() {
        // The count is read before Device starts, because starting it resumes the activity once.
        val resumed = VisibilityManager.resumedCount
        val device = Device()
        assertEquals(resumed + 1, VisibilityManager.resumedCount)
        device.call("FendatorParse", "addListener", JSONObject().put("eventName", "messagePushed"))

        val paused = VisibilityManager.pausedCount
        // An intent with Parse data pauses and resumes the activity once more and delivers the
        // alert to the messagePushed listener.
        device.intent(JSONObject().put("com.parse.Data", "{\"alert\":\"hello\"}"))
        assertEquals("paused and resumed for the new intent", paused + 1, VisibilityManager.pausedCount)
        assertEquals(resumed + 2, VisibilityManager.resumedCount)
        // A second intent without com.parse.Data adds no message, as the one-entry list below
        // shows.
        device.intent(JSONObject())

        assertEquals(listOf("{\"alert\":\"hello\"}"), device.pushedMessages())
        // These three calls succeed with empty options.
        for (method in listOf("getPushStatus", "getBadgeNumber", "setBadgeNumber")) {
            assertTrue(device.parse(method).getBoolean("success"))
        }
    }

    @Test
    fun aMessageThatLaunchedTheAppIsKeptUntilThePageIsReady() {
        // The message arrives in the launch extras, before any listener exists.
        val device = Device(launchExtras = JSONObject().put("com.parse.Data", "{\"alert\":\"launch\"}"))
        device.call("FendatorParse", "addListener", JSONObject().put("eventName", "messagePushed"))
        // Registering a listener alone does not deliver the held message.
        assertEquals(emptyList<String>(), device.pushedMessages())

        // Only notifyReadyForMessages releases it.
        device.parse("notifyReadyForMessages")

        assertEquals(listOf("{\"alert\":\"launch\"}"), device.pushedMessages())
    }
}
