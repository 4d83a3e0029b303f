package com.parse

/** Lets each Robolectric test initialize Parse again with its own App. */
object ParseTestReset {
    fun reset() = Parse.destroy()
}
