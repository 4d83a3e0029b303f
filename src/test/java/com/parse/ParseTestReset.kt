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
}
