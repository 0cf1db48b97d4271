/*
 * Loads site logos from URLs and keeps them in memory. `load` downloads and decodes on a
 * two-thread pool, scaled down near the requested pixel size, and posts the bitmap (or null on
 * failure) to the main thread. A URL that failed is remembered, so `failed` lets callers skip it.
 */
package ir.zentelin.app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** In-memory cache of images loaded from URLs (site icons). */
object Images {

    /** LRU cache of url to decoded bitmap, sized in bytes. */
    private val cache = object : LruCache<String, Bitmap>(CACHE_BYTES) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    /** URLs that could not be loaded or decoded. */
    private val failures = HashSet<String>()

    private val pool: ExecutorService = Executors.newFixedThreadPool(2)

    private val main = Handler(Looper.getMainLooper())

    /** Only looks in the cache and never starts a download. */
    fun cached(url: String): Bitmap? = cache.get(url)

    /** True when an earlier load of [url] failed. */
    fun failed(url: String): Boolean = synchronized(failures) { url in failures }

    /**
     * Delivers the image at [url] to [done] on the main thread, decoded at no less than [sizePx]
     * on its shorter side where the source allows. A failure delivers null.
     */
    fun load(context: Context, url: String, sizePx: Int, done: (Bitmap?) -> Unit) {
        cache.get(url)?.let { return done(it) }
        if (failed(url)) return done(null)
        pool.execute {
            val bitmap = runCatching { fetch(url, sizePx) }.getOrNull()
            if (bitmap != null) cache.put(url, bitmap) else synchronized(failures) { failures += url }
            main.post { done(bitmap) }
        }
    }

    /** Downloads [url] and decodes it, sampled down by powers of two towards [sizePx]. */
    private fun fetch(url: String, sizePx: Int): Bitmap? {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.readTimeout = 15_000
        val bytes = try {
            if (conn.responseCode !in 200..299) return null
            conn.inputStream.use { it.readBytes() }
        } finally {
            conn.disconnect()
        }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        while (sizePx > 0 && minOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= sizePx) sample *= 2
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample })
    }

    /** Cache size: 4 MB. */
    private const val CACHE_BYTES = 4 shl 20
}
