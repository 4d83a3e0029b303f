/*
 * Exercises the native modal plugin, which moves the app's web view into ModalActivity and back.
 * openModal always calls prepareTransferToModal before transferToModal, the order the plugin
 * needs. assertBackInMainActivity checks that the web view is again the only child of its first
 * parent and that the bridge points at the main activity. The tests cover the snapshot left
 * behind, leaving by call or back press, the nesting limit, and back in a modal that cannot be
 * dismissed.
 */
package com.fendator.capacitor

import android.view.ViewGroup
import android.widget.ImageView

import com.fendator.capacitor.plugin.NativeModal.ModalActivity

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class NativeModalTest {
    /**
     * Non-null is asserted because every modal call is expected to be answered.
     */
    private fun Device.modal(methodName: String, options: JSONObject = JSONObject()) = call("FendatorNativeModal", methodName, options)!!

    private fun Device.openModal(dismissable: Boolean) {
        assertTrue(modal("prepareTransferToModal").getBoolean("success"))
        assertTrue(modal("transferToModal", JSONObject().put("dismissable", dismissable)).getBoolean("success"))
    }

    /**
     * root is the web view's parent, taken before any transfer.
     */
    private fun assertBackInMainActivity(device: Device, root: ViewGroup) {
        assertSame(device.main, device.front)
        assertSame(device.webView, root.getChildAt(0))
        assertEquals(1, root.childCount)
        assertSame(device.main, device.main.bridge.activity)
    }

    @Test
    fun transferShowsTheWebViewInAModalAndLeavesASnapshotInItsPlace() {
        val device = Device()
        val root = device.webView.parent as ViewGroup

        // Preparing alone already takes the web view out of root and puts in an ImageView snapshot
        // as wide as root.
        assertTrue(device.modal("prepareTransferToModal", JSONObject().put("delayToSnapshot", 0.1)).getBoolean("success"))
        val snapshot = root.getChildAt(0) as ImageView
        assertEquals(1, root.childCount)
        assertEquals(root.width, snapshot.drawable.intrinsicWidth)

        // After the transfer ModalActivity is in front, the web view lives in its window and the
        // bridge's activity follows it.
        assertTrue(device.modal("transferToModal", JSONObject().put("dismissable", true)).getBoolean("success"))
        assertTrue(device.front is ModalActivity)
        assertSame(device.front.window.decorView, device.webView.rootView)
        assertSame(device.front, device.main.bridge.activity)
    }

    @Test
    fun leaveModalAndBackInADismissableModalPutTheWebViewBack() {
        val device = Device()
        val root = device.webView.parent as ViewGroup
        device.openModal(dismissable = false)
        assertTrue(device.modal("leaveModal").getBoolean("success"))
        assertBackInMainActivity(device, root)

        // Both dismiss events are listened for, and the count of 2 below shows that one message
        // for each reached the page.
        for (event in listOf("modalWillDismissEvent", "modalDidDismissEvent")) {
            device.call("FendatorNativeModal", "addListener", JSONObject().put("eventName", event))
        }
        device.openModal(dismissable = true)
        // Back in a dismissable modal closes it and returns the web view just as leaveModal does.
        device.back()
        assertBackInMainActivity(device, root)
        assertEquals(2, device.messages.count { it.optString("methodName") == "addListener" })
        // A plugin call after returning shows that the bridge still answers.
        assertTrue(device.call("FendatorParse", "getBadgeNumber")!!.getBoolean("success"))
    }

    @Test
    fun modalsNestToTheMaximumDepthAndNeedAPrepareAndBackInAFixedModalDoesNothing() {
        val device = Device()
        // Without a prepared transfer the call is rejected with this message.
        assertEquals("Should have called prepareTransferToModal(call:) first.", device.modal("transferToModal").getJSONObject("error").getString("message"))

        // Three nested fixed modals reach the limit, so a fourth prepare is refused.
        repeat(3) { device.openModal(dismissable = false) }
        assertEquals("Maximum modal depth reached.", device.modal("prepareTransferToModal").getJSONObject("error").getString("message"))

        val modal = device.front
        // In a modal opened with dismissable false, back leaves the same activity in front and not
        // finishing, with the web view still in its window.
        device.back()
        assertSame(modal, device.front)
        assertFalse(modal.isFinishing)
        assertSame(modal.window.decorView, device.webView.rootView)
    }
}
