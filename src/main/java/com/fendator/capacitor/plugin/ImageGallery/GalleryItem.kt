/*
 * One gallery entry, as open reads it from the JavaScript items.
 */
package com.fendator.capacitor.plugin.ImageGallery

data class GalleryItem(
    val url: String,
    val photoUrl: String,
    val width: Int,
    val height: Int,
    val isVideo: Boolean,
)
