/*
 * Binds the image card's four child views from an inflated root, so that callers reach them as
 * fields instead of looking them up by ID.
 */
package com.fendator.capacitor.databinding

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.fendator.capacitor.R

/**
 * View binding of layout/image_card.
 */
class ImageCardBinding private constructor(
    val root: View,
    val progressBar: ProgressBar,
    val tvErrorLoading: TextView,
    val ivPlayButton: ImageView,
    val ivBigImage: ImageView,
) {
    companion object {
        /**
         * requireViewById throws IllegalArgumentException when an ID is absent, so a layout that
         * lacks one of these views fails at bind time.
         */
        fun bind(rootView: View) =
            ImageCardBinding(
                rootView,
                rootView.requireViewById<ProgressBar>(R.id.progress_bar),
                rootView.requireViewById<TextView>(R.id.tv_error_loading),
                rootView.requireViewById<ImageView>(R.id.iv_play_button),
                rootView.requireViewById<ImageView>(R.id.iv_big_image),
            )
    }
}
