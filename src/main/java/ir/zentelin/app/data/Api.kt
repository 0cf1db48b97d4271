/*
 * Holds one shared HttpBackend; call `init` before reading `client`.
 */
package ir.zentelin.app.data

import android.content.Context
import ir.zentelin.app.BuildConfig

/** Holds the app's single backend client. */
object Api {

    lateinit var client: ZentelinApi
        private set

    fun init(context: Context) {
        if (!::client.isInitialized) client = if (BuildConfig.MOCK) MockBackend(context.applicationContext)
            else HttpBackend(context.applicationContext)
    }
}
