/*
 * Starts the app with Device and calls FendatorParse's getBadgeNumber through the bridge. The
 * answer must report success and name the method it answers.
 */
package com.fendator.capacitor

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class MainActivityTest {
    @Test
    fun launchedMainActivityAnswersAPluginCallThroughTheBridge() {
        val device = Device()

        // The answer is asserted non-null because a missing answer would mean the call never came
        // back.
        val answer = device.call("FendatorParse", "getBadgeNumber")!!

        assertEquals(true, answer.getBoolean("success"))
        assertEquals("getBadgeNumber", answer.getString("methodName"))
    }
}
