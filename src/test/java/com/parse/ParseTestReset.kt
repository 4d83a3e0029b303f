/*
 * Sits in the com.parse package beside the Parse classes it resets, so each test can tear down the
 * Parse set up before it and initialize it again with its own App.
 */
package com.parse

/** Lets each Robolectric test initialize Parse again with its own App. */
object ParseTestReset {
    fun reset() {
        try {
            Parse.destroy()
        } catch (e: NullPointerException) {
            // The command cache of an earlier test's Parse was never connected.
        }
        ParseCorePlugins.getInstance().reset()
        ParsePlugins.reset()
    }

    fun isInitialized() = Parse.isInitialized()

    /** Parse again, at a server address where nothing listens, retrying without waiting. */
    fun initializeUnreachable(context: android.content.Context) {
        reset()
        // Sets the first retry delay to 1 before initializing.
        ParseRequest.setDefaultInitialRetryDelay(1)
        Parse.initialize(Parse.Configuration.Builder(context).server("http://127.0.0.1:9/parse/").applicationId("fendator").build())
    }
}
