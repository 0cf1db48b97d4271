/*
 * Runs work on a cached thread pool and posts the outcome back to the main thread.
 */
package ir.zentelin.app.data

import android.app.Activity
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Runs work off the main thread and hands the result back on it.
 *
 * When the owning Activity is finishing or destroyed by the time the
 * result comes back, the callback is skipped.
 */
object Async {
    private val pool: ExecutorService = Executors.newCachedThreadPool()
    private val main = Handler(Looper.getMainLooper())

    /**
     * Exceptions from `work` are captured and reach `done` as a failed Result. The owner check
     * runs on the main thread when the result arrives, so `done` is dropped if the Activity has
     * finished meanwhile. A null owner always receives the result.
     */
    fun <T> run(owner: Activity?, work: () -> T, done: (Result<T>) -> Unit) {
        pool.execute {
            val result = runCatching(work)
            main.post {
                if (owner == null || (!owner.isFinishing && !owner.isDestroyed)) done(result)
            }
        }
    }

    /** Runs [work] off the main thread with no callback; exceptions are swallowed. */
    fun background(work: () -> Unit) {
        // Failures are caught and discarded, and nothing is reported back.
        pool.execute { runCatching(work) }
    }

    /** Text to show for [error]: the message of an [ApiError], else [fallback]. */
    fun message(error: Throwable?, fallback: String = "ارتباط برقرار نشد؛ دوباره تلاش کنید"): String =
        (error as? ApiError)?.message ?: fallback
}
