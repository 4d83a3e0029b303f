/*
 * Builds a full-screen overlay for an image viewer entirely in code: a top bar holding a close
 * button and, when requested, a download button, plus a centered title strip pinned to the bottom.
 * The init block runs the setup steps in a fixed order, so the top bar exists before any button is
 * added to it. Button presses are forwarded to the assignable onBackPressed and onDownloadPressed
 * callbacks. A download press darkens the icon and sets a flag that ignores further presses until
 * notifyDownloadFinished is called. The bar height and status bar height are converted from dp to
 * pixels with the density from FendatorSystem, or with defaults when it reports null.
 */
package com.fendator.capacitor.plugin.ImageGallery

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.ImageButton
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import com.fendator.capacitor.R
import com.fendator.capacitor.plugin.System.FendatorSystem

import kotlin.math.roundToInt

class ImageOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    showDownloadButton: Boolean
) : ConstraintLayout(context, attrs, defStyleAttr) {

    companion object {
        private val RES_BACK_BUTTON        = R.drawable.close_white_24
        private val RES_DOWNLOAD_BUTTON    = R.drawable.download_icon
        private const val HOR_PADDING            = 50
        private const val VER_PADDING            = 0
        private const val DEFAULT_OVERLAY_HEIGHT = 46
        private const val CONTAINER_BACKGROUND_COL = Color.TRANSPARENT
        /**
         * ARGB value: the alpha byte 0x66 gives the 40 percent opacity, and the color channels are
         * zero.
         */
        private const val BACKGROUND_COL           = 0x66000000 // 40% opaque black
        private const val IMAGE_TITLE_TINT         = Color.WHITE
        private const val DOWNLOAD_START_TINT      = Color.DKGRAY
        private const val DOWNLOAD_END_TINT        = Color.WHITE
        private const val IMAGE_TITLE_PADDING_HOR  = 15
        private const val IMAGE_TITLE_PADDING_TOP  = 3
        private const val IMAGE_TITLE_PADDING_BOTTOM  = 60
        private const val DEFAULT_SCREEN_DENSITY      = 3.5f
        private const val DEFAULT_STATUS_BAR_HEIGHT   = 24
    }

    /**
     * Falls back to 3.5 when FendatorSystem has no density, so every dp-to-pixel conversion here
     * still gets a positive factor.
     */
    private val screenDensity : Float = FendatorSystem.screenDensity ?: DEFAULT_SCREEN_DENSITY

    // All views that this class needs
    private val contentView  = ConstraintLayout(context)
    private val tvImageTitle = TextView(context)
    // We need to keep a reference to the download image button to change its tint
    private lateinit var downloadButton :ImageButton

    // callbacks invoked when the buttons are pressed
    var onBackPressed: () -> Unit = {}
    var onDownloadPressed: () -> Unit = {}

    // true while a download is in progress, ignores further presses of the button
    private var isDownloading = false

    /**
     * configureContentView must run before the button methods, because they add their buttons to
     * contentView and clone its constraints.
     */
    init {
        configureLayout()
        configureContentView()
        addBackButton()
        if (showDownloadButton) addDownloadButton()
    }

    /**
     * Called when the downloading is done
     * */
    fun notifyDownloadFinished() {

        // Restores the white tint and clears the flag, so the next press on the button is accepted
        // again.
        downloadButton.setColorFilter(DOWNLOAD_END_TINT)
        isDownloading = false
    }

    // region Programmatic Configuration
    private fun configureLayout() {
        val params = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        this.layoutParams = params
    }

    private fun configureContentView() {
        val statusBarHeightDp   = FendatorSystem.statusBarHeight ?: DEFAULT_STATUS_BAR_HEIGHT
        // With the default 24 dp and density 3.5, this gives 84 px. The default bar height is 46 ×
        // 3.5 = 161 px, so the bar is 245 px tall.
        val statusBarHeightPx   = (statusBarHeightDp * screenDensity).roundToInt()
        val defaultHeightPx     = DEFAULT_OVERLAY_HEIGHT * screenDensity

        // Params
        val contentParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            defaultHeightPx.roundToInt() + statusBarHeightPx
        )
        contentView.id = generateViewId()
        contentView.layoutParams    = contentParams
        // The top padding equals the status bar height, which keeps the buttons below the status
        // bar. HOR_PADDING is in raw pixels and is not scaled by density.
        contentView.setPadding(HOR_PADDING, statusBarHeightPx, HOR_PADDING, VER_PADDING)
        contentView.setBackgroundColor(BACKGROUND_COL)

        addView(contentView)

        // Title params


        tvImageTitle.id = R.id.image_overlay_tv_image_title

        // The set title method will hide the view if there isn't one. Initialised here in case it isn't
        // called. We also do the padding here
        tvImageTitle.setTextColor(IMAGE_TITLE_TINT)
        // The title strip uses the same translucent black as the top bar, so the two read as one
        // overlay style.
        tvImageTitle.setBackgroundColor(BACKGROUND_COL)
        tvImageTitle.setPadding(IMAGE_TITLE_PADDING_HOR, IMAGE_TITLE_PADDING_TOP, IMAGE_TITLE_PADDING_HOR, IMAGE_TITLE_PADDING_BOTTOM)

        tvImageTitle.textAlignment  = TextView.TEXT_ALIGNMENT_CENTER

        // We are a ConstraintLayout
        tvImageTitle.layoutParams   = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        addView(tvImageTitle)

        // Constraints
        ConstraintSet().apply {
            // Cloning copies the current layout of this view's children, so the new title
            // connections are added on top of it.
            clone(this@ImageOverlayView)

            connect(tvImageTitle.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            connect(tvImageTitle.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            // Pinned to the bottom and stretched between both edges, so the title sits at the foot
            // of the screen and its text is centered.
            connect(tvImageTitle.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)

            applyTo(this@ImageOverlayView)
        }
    }

    fun setTitle(text: String) {
        tvImageTitle.text = text
        // A title that is empty or only whitespace hides the strip entirely instead of showing an
        // empty band.
        tvImageTitle.visibility = if (text.trim().isEmpty()) { GONE } else {VISIBLE}
    }

    private fun addBackButton() {
        // "Layout params"
        val backButton = ImageButton(context)
        // ConstraintSet connects views by id, so each button needs a generated id before its
        // constraints are applied.
        backButton.id = generateViewId()

        backButton.setImageResource(RES_BACK_BUTTON)
        backButton.setBackgroundColor(CONTAINER_BACKGROUND_COL)

        // Event listeners
        backButton.setOnClickListener {
            onBackPressed()
        }

        // MATCH_PARENT height makes the button fill the bar height left inside the padding.
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)

        backButton.layoutParams = params
        contentView.addView(backButton)

        // Constraints
        ConstraintSet().apply {
            clone(contentView)

            // Anchors the close button to the top start corner of the bar.
            connect(backButton.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            connect(backButton.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)

            applyTo(contentView)
        }
    }

    private fun addDownloadButton() {
        // "Layout params"
        downloadButton = ImageButton(context)
        downloadButton.id = generateViewId()

        downloadButton.setImageResource(RES_DOWNLOAD_BUTTON)
        // This tint changes when pressed
        downloadButton.setColorFilter(DOWNLOAD_END_TINT)

        downloadButton.setBackgroundColor(CONTAINER_BACKGROUND_COL)

        // Event listeners
        downloadButton.setOnClickListener {

            // Presses during a running download are dropped, so onDownloadPressed fires once per
            // download.
            if (isDownloading) return@setOnClickListener

            // The dark grey tint marks the download as in progress until notifyDownloadFinished
            // restores white.
            downloadButton.setColorFilter(DOWNLOAD_START_TINT)

            isDownloading = true

            onDownloadPressed()
        }

        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)

        downloadButton.layoutParams = params
        contentView.addView(downloadButton)

        // Constraints
        ConstraintSet().apply {
            clone(contentView)

            // Anchors the download button to the top end corner, opposite the close button.
            connect(downloadButton.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            connect(downloadButton.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)

            applyTo(contentView)
        }
    }
    // endregion
}
