/*
 * Loads contact photos from content URIs and caches them in memory. `load` checks the LRU cache
 * first, then the set of known misses, and only then decodes on a two-thread pool, posting the
 * bitmap to the main thread. `clear` resets both the cache and the miss set.
 */
package ir.zentelin.app.contacts

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * In-memory cache of contact photos.
 *
 * Each photo is decoded once, off the main thread, kept in an LRU cache
 * keyed by URI, and shown from there afterwards.
 *
 * A URI that yields no photo is remembered as a miss, so it is not tried
 * again until [clear].
 */
object Photos {

    /** LRU cache of `contactUri` to decoded bitmap, sized in bytes. */
    private val cache = object : LruCache<String, Bitmap>(CACHE_BYTES) {
        // Entries are weighed by their pixel bytes, so a 512×512 ARGB_8888 bitmap counts 1,048,576
        // and about four fit in CACHE_BYTES.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    /** URIs already known to have no photo, so they are not retried. */
    private val missing = HashSet<String>()

    /** Two decoder threads. */
    private val pool: ExecutorService = Executors.newFixedThreadPool(2)

    private val main = Handler(Looper.getMainLooper())

    /**
     * Only looks in the cache and never starts a decode; a null uri gives null.
     */
    fun cached(uri: String?): Bitmap? = uri?.let { cache.get(it) }

    /**
     * Delivers the photo for [uri] to [done]. A cached photo is handed over
     * at once; otherwise it is decoded in the background and delivered on
     * the main thread. Nothing is delivered when there is no photo.
     */
    fun load(context: Context, uri: String?, done: (Bitmap) -> Unit) {
        if (uri == null) return
        // A cache hit calls `done` at once on the caller's thread, not through the main-thread
        // post.
        cache.get(uri)?.let { return done(it) }
        synchronized(missing) { if (uri in missing) return }
        // The background task keeps the application context rather than the caller's Activity.
        val app = context.applicationContext
        pool.execute { loadBitmap(uri, app, done) }
    }

    /** Decodes [uri] and posts the result to the main thread. */
    private fun loadBitmap(uri: String, app: Context, done: (Bitmap) -> Unit) {
        // A missing stream or any failure while decoding counts as no photo.
        val bitmap = runCatching {
            // A null stream from the resolver, or an image BitmapFactory cannot decode, yields
            // null.
            app.contentResolver.openInputStream(Uri.parse(uri))?.use(BitmapFactory::decodeStream)
        }.getOrNull()
        if (bitmap == null) {
            // The miss stays recorded until `clear`, so later `load` calls for this URI return
            // without decoding.
            synchronized(missing) { missing += uri }
            return
        }
        // The bitmap is cached before `done` runs, so `cached` already finds it during the
        // callback.
        cache.put(uri, bitmap)
        main.post { done(bitmap) }
    }

    /** Clears the cache and the remembered misses. */
    fun clear() {
        cache.evictAll()
        synchronized(missing) { missing.clear() }
    }

    /** Cache size: 4 MB. */
    private const val CACHE_BYTES = 4 shl 20
}
