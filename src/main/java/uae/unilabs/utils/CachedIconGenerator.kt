package uae.unilabs.utils

import android.content.Context
import android.graphics.Bitmap
import androidx.collection.LruCache
import com.google.maps.android.ui.IconGenerator

/**
 * IconGenerator that reuses rendered bitmaps for the same text, keyed by the last string passed to
 * makeIcon(iconText).
 */
class CachedIconGenerator(context: Context) : IconGenerator(context) {
    private var text: String = ""
    private var bitmapsCache: LruCache<String, Bitmap>? = null

    init {
        // Create a LruCache of bitmaps (Default Marker icons)
        // Get max available VM memory, exceeding this amount will throw an OutOfMemory exception.
        // Stored in kilobytes as LruCache takes an int in its constructor.
        val maxMemory = (Runtime.getRuntime().maxMemory() / 1024).toInt()

        // Use 1/8th of the available memory for this memory cache.
        val cacheSize = maxMemory / 8
        bitmapsCache = object : LruCache<String, Bitmap>(cacheSize) {
            // Each entry counts by its size in kilobytes, the unit of cacheSize.
            override fun sizeOf(key: String, value: Bitmap) = value.byteCount / 1024
        }
    }

    /**
     * Empty text is never cached, so every call then renders a fresh bitmap.
     */
    override fun makeIcon(): Bitmap = when {
        text.isEmpty() -> super.makeIcon()
        else -> {
            var bitmap = bitmapsCache?.get(text)
            // On a miss the new bitmap is stored under the current text, so later icons with that
            // text skip rendering.
            if (bitmap == null) {
                bitmap = super.makeIcon()
                bitmapsCache?.put(text, bitmap)
            }
            bitmap!!
        }
    }

    /**
     * Records the key before rendering, so the cache lookup in makeIcon() uses this text.
     */
    fun makeIcon(iconText: String): Bitmap {
        text = iconText
        return super.makeIcon(iconText)
    }
}
