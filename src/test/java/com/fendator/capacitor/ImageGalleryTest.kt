/*
 * Drives the image gallery plugin through Device calls and checks the list of cards it shows. Each
 * test opens the gallery with JSON items built by item, which point at a temporary PNG. It then
 * waits with loadedCards until every card's progress bar is invisible and reads sizes and
 * visibilities from the cards bound to the RecyclerView's attached children. Card heights should
 * follow each item's width-to-height ratio, and a zero size leaves the image at its own height.
 * The download button answers once, then waits for downloadFinished before it answers again.
 */
package com.fendator.capacitor

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.fendator.capacitor.databinding.ImageCardBinding
import com.fendator.capacitor.plugin.ImageGallery.ImageOverlayView

import java.io.File
import java.nio.file.Files

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import kotlin.math.roundToInt

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class ImageGalleryTest {
    /**
     * JUnit makes a new instance for every test, so each test gets its own file; its file URI is
     * the default url and photoUrl of every item.
     */
    private val photo: File = Files.createTempFile("photo", ".png").toFile().apply {
        // A 2x1 PNG.
        writeBytes(
            java.util.Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAIAAAABCAIAAAB7QOjdAAAADUlEQVR42mM4IScHRAAIdwIJTi4JLAAAAABJRU5ErkJggg==",
            ),
        )
    }

    /**
     * Both url and photoUrl get the same address, so a missing file breaks both. Width and height
     * are declared sizes and need not match the file.
     */
    private fun item(width: Int, height: Int, isVideo: Boolean = false, photoUrl: String = photo.toURI().toString()) =
        JSONObject().put("url", photoUrl).put("photoUrl", photoUrl).put("width", width).put("height", height).put("isVideo", isVideo)

    private fun Device.open(vararg items: JSONObject, title: String = "Holiday") =
        call(
            "FendatorImageGallery",
            "open",
            JSONObject().put("items", JSONArray(items.toList())).put("title", title).put("showDownloadButton", true),
            1_000,
        )

    /**
     * Only children currently laid out in the list are bound, so items scrolled out of view are
     * absent and indexes follow what is on screen. single() throws if the screen holds no
     * RecyclerView or more than one.
     */
    private fun Device.cards() = views().filterIsInstance<RecyclerView>().single().let { list -> (0 until list.childCount).map { ImageCardBinding.bind(list.getChildAt(it)) } }

    /** Waits until Coil has loaded or failed every card. */
    private fun Device.loadedCards(): List<ImageCardBinding> {
        // An invisible progress bar covers both a finished load and a failed one, so cards with a
        // missing file also end the wait.
        settle { cards().all { it.progressBar.visibility == View.INVISIBLE } }
        return cards()
    }

    @Test
    fun openShowsTheCardsSizedFromTheirItemsWithThePlayButtonOnVideos() {
        val device = Device()
        device.open(item(800, 600), item(400, 800, isVideo = true))

        assertEquals(1, device.views().filterIsInstance<ImageOverlayView>().size)
        val cards = device.loadedCards()
        val cardWidth = cards[0].ivBigImage.width.toDouble()
        // Height is the card width scaled by the item's ratio: a 400-pixel card for an 800x600
        // item gives 600*400/800 = 300, rounded to the nearest pixel.
        assertEquals((600 * cardWidth / 800).roundToInt(), cards[0].ivBigImage.height)
        // The 400x800 video is twice as tall as it is wide, so the same 400-pixel card would be
        // 800 pixels high.
        assertEquals((800 * cardWidth / 400).roundToInt(), cards[1].ivBigImage.height)
        assertEquals(View.INVISIBLE, cards[0].progressBar.visibility)
        assertEquals(View.GONE, cards[0].ivPlayButton.visibility)
        assertEquals(View.VISIBLE, cards[1].ivPlayButton.visibility)

        // After rotation the cards are bound again, and their height must follow the wider
        // landscape width instead of keeping the portrait size.
        device.configurationChange("+land")
        val landWidth = device.cards()[0].ivBigImage.width.toDouble()
        assertTrue(landWidth > cardWidth)
        assertEquals((600 * landWidth / 800).roundToInt(), device.cards()[0].ivBigImage.height)
    }

    @Test
    fun failedLoadsShowTheErrorTextAndBlankTitlesAreHidden() {
        val device = Device()
        // Each 100x1000 item is ten times taller than wide, which pushes the final item below the
        // screen so that it is bound from a recycled tall card.
        val tall = Array(5) { item(100, 1000) }
        // The first item has no size, the second points at a file that does not exist so its load
        // fails, and the title is a single space.
        device.open(item(0, 0), item(0, 0, photoUrl = File(photo.parentFile, "missing.png").toURI().toString()), *tall, item(0, 0), title = " ")

        val cards = device.loadedCards()
        assertEquals("no size: the image's own height", android.view.ViewGroup.LayoutParams.WRAP_CONTENT, cards[0].ivBigImage.layoutParams.height)
        assertEquals(View.GONE, cards[0].tvErrorLoading.visibility)
        assertEquals(View.VISIBLE, cards[1].tvErrorLoading.visibility)
        assertEquals(View.INVISIBLE, cards[1].progressBar.visibility)
        assertEquals(View.GONE, device.main.requireViewById<TextView>(R.id.image_overlay_tv_image_title).visibility)

        // Scrolled to the end, the last item without a size gets a card left by a tall one.
        val list = device.views().filterIsInstance<RecyclerView>().single()
        // Scrolls one list height at a time until the list cannot move further down, so the last
        // item is laid out.
        while (list.canScrollVertically(1)) list.scrollBy(0, list.height)
        val last = device.loadedCards().last()
        // The PNG is twice as wide as it is high, so its own height is half the card width, within
        // one pixel for rounding.
        assertEquals("its own height, not the tall card's", last.ivBigImage.width / 2.0, last.ivBigImage.height.toDouble(), 1.0)
    }

    @Test
    fun downloadIsPressedOnceUntilFinishedAndBackClosesTheGallery() {
        val device = Device()
        // The listener is registered before open, so every press reaches the page as a recorded
        // message.
        device.call("FendatorImageGallery", "addListener", JSONObject().put("eventName", "downloadPressed"))
        device.open(item(800, 600))
        // Events delivered to listeners are recorded with the methodName addListener, so this
        // counts the downloadPressed events so far.
        val downloads = { device.messages.count { it.optString("methodName") == "addListener" } }

        device.tap("download_icon")
        // A second tap before downloadFinished must send nothing, which the count of 1 confirms.
        device.tap("download_icon")
        assertEquals(1, downloads())
        // After downloadFinished the button answers again, so the next tap sends a second event.
        assertTrue(device.call("FendatorImageGallery", "downloadFinished")!!.getBoolean("success"))
        device.tap("download_icon")
        assertEquals(2, downloads())

        // Closing removes the overlay and its list, and the open call's recorded answer then
        // reports success.
        device.tap("close_white_24")
        assertTrue(device.views().filterIsInstance<ImageOverlayView>().isEmpty())
        assertTrue(device.messages.single { it.optString("methodName") == "open" }.getBoolean("success"))
        assertTrue(device.views().filterIsInstance<RecyclerView>().isEmpty())
    }
}
