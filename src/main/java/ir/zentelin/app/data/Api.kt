/*
 * Holds one shared HttpBackend; call `init` before reading `client`.
 */
package ir.zentelin.app.data

import android.content.Context

/** Holds the app's single backend client. */
object Api {

    lateinit var client: ZentelinApi
        private set

    fun init(context: Context) {
        if (!::client.isInitialized) client = if (ir.zentelin.app.BuildConfig.MOCK) MockBackend(context.applicationContext)
            else HttpBackend(context.applicationContext)
    }
}
