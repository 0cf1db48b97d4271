/*
 * Stateless helpers for message actions. openLink filters the URL through safeUri, calls
 * AppLock.allowExternal before launching a browsable view intent, and calls endExternal if no app
 * handles it. reportClick hands the server call to Async.background.
 */
package ir.zentelin.app.service

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri

import ir.zentelin.app.data.Account
import ir.zentelin.app.data.Api
import ir.zentelin.app.data.Async
import ir.zentelin.app.lock.AppLock

/**
 * Side effects of acting on a message: copying its coupon code, opening its
 * link, or telling the server the link was tapped.
 */
object MessageActions {

    fun copyCode(context: Context, code: String) {
        val clipboard = context.getSystemService(ClipboardManager::class.java) ?: return
        clipboard.setPrimaryClip(ClipData.newPlainText("کد تخفیف", code))
    }

    /** Only http and https links; anything else gives null. */
    fun safeUri(url: String): Uri? {
        val uri = Uri.parse(url)
        return uri.takeIf { it.scheme == "https" || it.scheme == "http" }
    }

    /** Returns whether an app was found to open the link. */
    fun openLink(activity: Activity, url: String): Boolean {
        val uri = safeUri(url) ?: return false
        return try {
            // Called before startActivity; only ActivityNotFoundException is caught and turned
            // into false, so other exceptions reach the caller.
            AppLock.allowExternal()
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE),
            )
            true
        } catch (e: ActivityNotFoundException) {
            AppLock.endExternal() // nothing was opened, so end the external allowance
            false
        }
    }

    fun reportClick(account: Account, messageId: String) {
        // The result of markClicked is not returned to the caller of reportClick.
        Async.background { Api.client.markClicked(account, messageId) }
    }
}
