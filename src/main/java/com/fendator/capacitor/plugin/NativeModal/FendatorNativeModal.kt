/*
 * Moves the Capacitor bridge's WebView from the main activity into a modal activity and back,
 * leaving a bitmap snapshot of the old screen in its place. prepareTransferToModal pushes the
 * WebView's parent onto a stack, draws that parent into an ImageView, detaches the WebView and
 * stores an Intent for ModalActivity. transferToModal then records the modal's dismissable flag
 * and starts the activity. On leaveModal or the back-press hooks, moveWebViewAfterDismiss pops
 * both stacks, reattaches the WebView to the saved parent and removes the snapshot after a delay.
 * The companion reaches the live plugin through the instance set in handleOnStart.
 */
package com.fendator.capacitor.plugin.NativeModal

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.fendator.capacitor.MainActivity
import com.fendator.capacitor.util.activity.runOnUiThreadWithDelay
import java.util.ArrayDeque
import java.util.Timer
import kotlin.concurrent.timerTask

@CapacitorPlugin(name = "FendatorNativeModal", permissions = [])
class FendatorNativeModal : Plugin() {
    companion object {
        /**
         * Event names sent to JavaScript listeners around a back-press dismissal.
         */
        enum class Event(val eventName: String) {
            MODAL_WILL_DISMISS("modalWillDismissEvent"),
            MODAL_DID_DISMISS("modalDidDismissEvent"),
        }

        private var _instance: FendatorNativeModal? = null
        /**
         * Throws until handleOnStart has run, so every companion helper below needs the plugin to
         * have started.
         */
        val instance: FendatorNativeModal
            get() = _instance ?: throw Exception("FendatorNativeModal not initialized!")

        /**
         * Replaces the bridge's private context via reflection.
         *
         * @param context The current activity context.
         */
        @SuppressLint("DiscouragedPrivateApi")
        fun setBridgeContext(context: Context) {
            val clazz = com.getcapacitor.Bridge::class.java
            val contextField = clazz.getDeclaredField("context")
            contextField.isAccessible = true
            // Writes the field on the bridge of the current instance; getDeclaredField throws
            // NoSuchFieldException if the field is absent.
            contextField.set(instance.bridge, context)
        }

        val webView: WebView
            get() = instance.bridge.webView

        fun canDismissModal(): Boolean {
            // Reads the newest modal's flag without removing it; with no modal open, peek returns
            // null and the answer is false.
            return instance.modalDismissabilityStack.peek() ?: false
        }

        /**
         * Only notifies JavaScript; the WebView is moved back by didExecuteOnBackPressed.
         */
        fun willExecuteOnBackPressed() {
            instance.notifyListeners(
                Event.MODAL_WILL_DISMISS.eventName,
                JSObject("{}"),
            )
        }

        fun didExecuteOnBackPressed() {
            // The did-dismiss event fires only after the WebView is reattached and the snapshot
            // step has run.
            instance.moveWebViewAfterDismiss {
                instance.notifyListeners(
                    Event.MODAL_DID_DISMISS.eventName,
                    JSObject("{}"),
                )
            }
        }
    }

    override fun handleOnStart() {
        super.handleOnStart()

        _instance = this
    }

    /**
     * Set once the snapshot is taken and cleared after launch, so non-null means a prepared modal
     * that has not yet been started.
     */
    var pendingIntent: Intent? = null

    private val pluginData: NativeModalData by lazy { NativeModalData(context.resources, this) }
    private val PARAM_DELAY_TO_SNAPSHOT = "delayToSnapshot"
    private val PARAM_DISMISSABLE = "dismissable"

    /**
     * One detached parent per open or preparing modal; its size is compared with maxModalDepth.
     */
    private val activityViewGroupStack = ArrayDeque<ViewGroup>()
    /**
     * Pushed in transferToModal and popped in moveWebViewAfterDismiss; the top entry belongs to
     * the newest modal.
     */
    private val modalDismissabilityStack = ArrayDeque<Boolean>()

    private fun moveWebViewAfterDismiss(onComplete: () -> Unit) {
        // View hierarchy changes are posted to the UI thread after delayToWebViewReplace.
        runOnUiThreadWithDelay(bridge.activity, pluginData.delayToWebViewReplace) {
            val parentView = bridge.webView.parent as ViewGroup
            parentView.removeView(bridge.webView)

            // Index 0 places the WebView beneath the snapshot, which stays the last child and
            // covers it until removed.
            val rootViewGroup = activityViewGroupStack.pop()
            rootViewGroup.addView(bridge.webView, 0)
            modalDismissabilityStack.pop()

            runOnUiThreadWithDelay(
                bridge.activity,
                pluginData.delayToSnapshotRemove,
            ) {
                // The snapshot was appended as the last child before the modal was opened
                val snapshotView = rootViewGroup.getChildAt(rootViewGroup.childCount - 1)
                // The type check keeps a last child that is not an ImageView in place; onComplete
                // runs either way.
                if (snapshotView is ImageView) {
                    rootViewGroup.removeView(snapshotView)
                }
                onComplete()
            }
        }
    }

    @PluginMethod
    fun prepareTransferToModal(call: PluginCall) {
        // With a maxModalDepth of 2, a third prepare without an intervening dismissal is rejected.
        if (activityViewGroupStack.size == pluginData.maxModalDepth) {
            call.reject("Maximum modal depth reached.")
            return
        }

        val webView = bridge.webView
        // The parent is pushed before any delay, so it counts toward the depth at once.
        val rootViewGroup = webView.parent as ViewGroup
        activityViewGroupStack.push(rootViewGroup)

        val imageView = ImageView(context)

        // May run on the Timer's thread, so the swap of the WebView for its snapshot is posted to
        // the main thread; the bitmap is ARGB_8888 at the parent's current size.
        fun prepareIntent() {
            val snapshot =
                Bitmap.createBitmap(
                    rootViewGroup.width,
                    rootViewGroup.height,
                    Bitmap.Config.ARGB_8888,
                )
            val canvas = Canvas(snapshot)
            rootViewGroup.draw(canvas)
            imageView.setImageBitmap(snapshot)

            bridge.executeOnMainThread {
                rootViewGroup.addView(imageView)
                rootViewGroup.removeView(bridge.webView)
            }

            // The Intent is stored and the call resolved without waiting for the posted view swap.
            pendingIntent =
                Intent(this.activity, ModalActivity::class.java)

            call.resolve()
        }

        // Seconds: 0.25 becomes a 250 ms Timer delay; 0 or less snapshots immediately on the
        // calling thread.
        val delayToSnapshot =
            call.getDouble(PARAM_DELAY_TO_SNAPSHOT) ?: pluginData.defaultDelayToSnapshot
        if (delayToSnapshot > 0.0) {
            val timer = Timer()
            timer.schedule(
                timerTask {
                    prepareIntent()
                    // Cancelling the one-shot Timer ends its thread after the task.
                    timer.cancel()
                },
                (delayToSnapshot * 1000).toLong(),
            )
        } else {
            prepareIntent()
        }
    }

    @PluginMethod
    fun transferToModal(call: PluginCall) {
        if (pendingIntent == null) {
            call.reject("Should have called prepareTransferToModal(call:) first.")
            return
        }

        // A missing flag stores false, which canDismissModal then reports.
        val dismissable = call.getBoolean(PARAM_DISMISSABLE) ?: false
        modalDismissabilityStack.push(dismissable)

        bridge.activity.startActivity(pendingIntent)
        // Each prepared Intent launches once; a second transferToModal is rejected until
        // prepareTransferToModal runs again.
        pendingIntent = null

        call.resolve()
    }

    @PluginMethod
    fun leaveModal(call: PluginCall) {
        // Nothing to undo when no parent is stored or the main activity is current.
        if (activityViewGroupStack.size == 0 || activity is MainActivity) {
            call.resolve()
            return
        }

        // The call resolves only after the WebView is reattached and the snapshot step has run.
        activity.finish()
        moveWebViewAfterDismiss { call.resolve() }
    }
}
