/*
 * Capacitor plugin that shows the gallery natively. open turns the items array into GalleryItem
 * values. Then, on the main thread, it stacks a vertical RecyclerView and an ImageOverlayView in a
 * black FrameLayout and adds that layer over the activity's content. The layer, adapter and
 * overlay fields describe the one gallery on screen; close removes the layer and clears all three.
 * The open call stays pending until the overlay's back button resolves it. downloadFinished
 * forwards to the overlay, and a configuration change makes the adapter reset its image heights.
 */
package com.fendator.capacitor.plugin.ImageGallery

import android.content.res.Configuration
import android.graphics.Color
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import org.json.JSONObject

/**
 * Shows the gallery as a full-screen layer over the web view. `open` resolves when the overlay's
 * back button closes it.
 */
@CapacitorPlugin(name = "FendatorImageGallery", permissions = [])
class FendatorImageGallery : Plugin() {
    /**
     * Non-null only while a gallery is on screen.
     */
    private var layer: FrameLayout? = null
    private var adapter: ImageGalleryAdapter? = null
    private var overlay: ImageOverlayView? = null

    @PluginMethod
    fun open(call: PluginCall) {
        // Missing keys fall back to org.json's defaults: an empty string, 0 or false.
        val items = call.getArray("items")?.toList<JSONObject>()?.map {
            GalleryItem(
                url = it.optString("url"),
                photoUrl = it.optString("photoUrl"),
                width = it.optInt("width"),
                height = it.optInt("height"),
                isVideo = it.optBoolean("isVideo"),
            )
        }
        // A missing array and an empty one are both rejected before any views are built.
        if (items.isNullOrEmpty()) {
            call.reject("`items` not provided")
            return
        }

        // Views may only be created and attached on the main thread.
        bridge.executeOnMainThread {
            val galleryAdapter = ImageGalleryAdapter(items.toTypedArray())
            val recyclerView = RecyclerView(context)
            recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            recyclerView.adapter = galleryAdapter

            val showDownloadButton = call.getBoolean("showDownloadButton", false)!!
            val overlayView = ImageOverlayView(context, showDownloadButton = showDownloadButton)
            overlayView.setTitle(call.getString("title", "")!!)
            overlayView.onDownloadPressed = { notifyListeners("downloadPressed", JSObject()) }
            // The open call is resolved here rather than in open, so its answer arrives when the
            // gallery closes.
            overlayView.onBackPressed = {
                close()
                call.resolve()
            }

            val galleryLayer = FrameLayout(context)
            galleryLayer.setBackgroundColor(Color.BLACK)
            galleryLayer.addView(recyclerView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            galleryLayer.addView(overlayView)
            // Removes any gallery still showing, so layers never stack.
            close()
            activity.addContentView(galleryLayer, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            layer = galleryLayer
            adapter = galleryAdapter
            // Only an overlay with the download button can be told that a download finished.
            overlay = overlayView.takeIf { showDownloadButton }
        }
    }

    @PluginMethod
    fun downloadFinished(call: PluginCall) {
        bridge.executeOnMainThread {
            // Does nothing when no overlay with a download button is showing, but the call is
            // resolved either way.
            overlay?.notifyDownloadFinished()
            call.resolve()
        }
    }

    override fun handleOnConfigurationChanged(newConfig: Configuration?) {
        super.handleOnConfigurationChanged(newConfig)
        adapter?.resetImageHeights()
    }

    private fun close() {
        layer?.let { (it.parent as? ViewGroup)?.removeView(it) }
        layer = null
        adapter = null
        overlay = null
    }

    private companion object {
        const val MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT
    }
}
