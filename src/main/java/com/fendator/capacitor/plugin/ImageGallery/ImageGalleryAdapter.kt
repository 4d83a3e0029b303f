package com.fendator.capacitor.plugin.ImageGallery

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.request.ImageRequest
import coil.request.ImageResult

import com.fendator.capacitor.R
import com.fendator.capacitor.databinding.ImageCardBinding

import kotlin.math.roundToInt

/**
 * Sizes each card's image from the item's aspect ratio. Heights are cached per position, and -1
 * means no height is known yet.
 */
internal class ImageGalleryAdapter(private val galleryItems: Array<GalleryItem>) :
    RecyclerView.Adapter<ImageGalleryAdapter.ImageViewHolder>() {

    // to store the width of the image card view
    private var cardWidth: Double = 0.0
    // flag to identify if the width of the image card view is being calculated async
    private var widthIsBeingCalculated: Boolean = false
    // array used to cache image heights
    private var cachedImageHeights : IntArray = IntArray(galleryItems.size, { -1 })

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.image_card, parent, false)
        return ImageViewHolder(view)
    }

    class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val binding = ImageCardBinding.bind(itemView)
        // default view state
        init {
            binding.progressBar.visibility             = View.VISIBLE
            binding.tvErrorLoading.visibility          = View.GONE
            binding.ivPlayButton.visibility            = View.GONE
        }
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        val galleryItem = galleryItems[position]
        val height      = cachedImageHeights[position]

        // Example: an item 800 wide and 600 high on a 400 px card gets 600 * (400 / 800) = 300 px.
        if (galleryItem.height > 0 && galleryItem.width > 0) {
            // image height and width are known, we can calculate the ratio
            if(cardWidth > 0) {
                // if card width is already bigger than 0 we can set the imageview height
                holder.binding.ivBigImage.layoutParams.height = (galleryItem.height * (cardWidth / galleryItem.width)).roundToInt()
                holder.binding.ivBigImage.requestLayout()
            } else if (!widthIsBeingCalculated) {
                // asynchronously get the real card width, once it is > 0 we notify and refresh the recycler view
                widthIsBeingCalculated = true
                // The width is read after layout, once ivBigImage has been measured. The flag
                // keeps a single post in flight, and notifyDataSetChanged rebinds every item with
                // the measured width.
                holder.itemView.post {
                    cardWidth = holder.binding.ivBigImage.width.toDouble()
                    widthIsBeingCalculated = false
                    notifyDataSetChanged()
                }
            }
        } else if (height > 0) {
            // we have a cached height for that item. we can set it as the imageview height and continue as normal
            holder.binding.ivBigImage.layoutParams.height = height
            holder.binding.ivBigImage.requestLayout()
        } else {
            // we don't know anything.. let's render as usual but cache whatever we can for the imageview
            holder.binding.ivBigImage.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            holder.itemView.post {
                // The measured height is stored. Only values above zero are reused at the
                // height > 0 branch, so an image that has not loaded yet is measured again.
                cachedImageHeights[position] = holder.binding.ivBigImage.height
            }
        }

        // default image state
        holder.binding.ivPlayButton.visibility  = View.GONE
        holder.binding.progressBar.visibility   = View.VISIBLE
        holder.binding.tvErrorLoading.visibility = View.GONE

        val imageView = holder.binding.ivBigImage
        val imageUrl  = galleryItem.photoUrl

        // load image using Coil
        val imageLoader = Coil.imageLoader(imageView.context)
        val request = ImageRequest.Builder(imageView.context)
            .data(imageUrl)
            .target(imageView)
            .apply {
                crossfade(true)
                listener(object : ImageRequest.Listener {
                    override fun onStart(request: ImageRequest) {
                        // Image loading started
                    }

                    override fun onSuccess(request: ImageRequest, metadata: ImageResult.Metadata) {

                        holder.binding.progressBar.visibility     = View.INVISIBLE
                        holder.binding.tvErrorLoading.visibility  = View.GONE

                        // The position captured at bind time picks the item, not the holder's
                        // current position.
                        if (galleryItems[position].isVideo) {
                            holder.binding.ivPlayButton.visibility = View.VISIBLE
                        }
                    }

                    override fun onError(request: ImageRequest, throwable: Throwable) {
                        holder.binding.progressBar.visibility     = View.INVISIBLE
                        holder.binding.tvErrorLoading.visibility  = View.VISIBLE
                    }

                    override fun onCancel(request: ImageRequest) {}
                })
                // This drawable replaces the image in the view when loading fails, alongside the
                // error text.
                error(ColorDrawable(Color.DKGRAY))
            }
            .build()
        imageLoader.enqueue(request)
    }

    override fun getItemCount(): Int {
        return galleryItems.size
    }

    override fun getItemId(position: Int): Long {
        // Appending the position keeps ids apart for items sharing the same url.
        val uniqueString = "${galleryItems[position].url}$position"
        return uniqueString.hashCode().toLong()
    }

    // clears the card width and the cached heights so they are calculated again
    fun resetImageHeights() {
        // A zero width sends the next bind back through the post that measures the card.
        cardWidth = 0.0
        cachedImageHeights = IntArray(galleryItems.size, { -1 })
        notifyDataSetChanged()
    }
}
