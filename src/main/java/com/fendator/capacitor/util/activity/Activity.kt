/*
 * Posts a block to the activity's main looper after a delay; nothing is returned to cancel it.
 */
package com.fendator.capacitor.util.activity

import android.app.Activity
import android.os.Handler

/**
 * Runs [block] on the activity's UI thread after [delayMillis].
 */
fun runOnUiThreadWithDelay(
    activity: Activity,
    delayMillis: Long,
    block: () -> Unit,
) {
    Handler(activity.mainLooper).postDelayed(block, delayMillis)
}
