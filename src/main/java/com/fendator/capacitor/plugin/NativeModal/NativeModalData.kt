/*
 * Reads the modal's timing and depth once, at construction. Each value comes from the plugin
 * config, with the resource value as the default, and none of them changes afterwards.
 */
package com.fendator.capacitor.plugin.NativeModal

import android.content.res.Resources

import com.getcapacitor.Plugin
import com.fendator.capacitor.R

/**
 * Timing and depth of the native modal: the defaults in res/values/native_modal.xml, each
 * overridable in `plugins.FendatorNativeModal` of capacitor.config.json.
 */
class NativeModalData(resources: Resources, plugin: Plugin) {
    /**
     * Every property reads this config. defaultDelayToSnapshot alone goes through
     * configJSON.optDouble, and its millisecond resource default is divided by 1000.0, so 300
     * becomes 0.3 s.
     */
    private val config = plugin.config

    /** Milliseconds. */
    val delayToWebViewReplace: Long =
        config.getInt("delayToWebViewReplace", resources.getInteger(R.integer.native_modal_delay_to_web_view_replace_ms)).toLong()

    /** Milliseconds. */
    val delayToSnapshotRemove: Long =
        config.getInt("delayToSnapshotRemove", resources.getInteger(R.integer.native_modal_delay_to_snapshot_remove_ms)).toLong()

    val maxModalDepth: Int =
        config.getInt("maxModalDepth", resources.getInteger(R.integer.native_modal_max_modal_depth))

    /** Seconds. */
    val defaultDelayToSnapshot: Double =
        config.configJSON.optDouble(
            "defaultDelayToSnapshot",
            resources.getInteger(R.integer.native_modal_default_delay_to_snapshot_ms) / 1000.0,
        )
}
