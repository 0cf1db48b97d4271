/*
 * Opens the login-approval screen for a link found in the clipboard. It keeps two private
 * preference values: the timestamp of the last clip examined and a newest-first list of recently
 * opened link ids. Regex candidates are checked with ApproveActivity.parse, and only the first
 * valid one is used.
 */
package ir.zentelin.app.approve

import android.app.Activity
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.textclassifier.TextClassifier

/**
 * اگر لینکِ تأییدِ ورود در کلیپ‌بورد باشد، صفحهٔ تأیید را باز می‌کند.
 * هر کپی فقط یک بار بررسی می‌شود و هر لینک فقط یک بار باز می‌شود.
 */
object ClipboardLink {

    private fun prefs(activity: Activity) = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private const val PREFS = "zentelin_clip"
    private const val LAST = "last"
    private const val SEEN = "seen"

    /** کلیپ‌بورد را بررسی می‌کند؛ همان کپی دوباره بررسی نمی‌شود. */
    fun check(activity: Activity) {
        val cm = activity.getSystemService(ClipboardManager::class.java) ?: return
        // Reading the description is wrapped in runCatching, so any failure ends the check
        // silently.
        val desc = runCatching { cm.primaryClipDescription }.getOrNull() ?: return
        if (!desc.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)
            && !desc.hasMimeType(ClipDescription.MIMETYPE_TEXT_URILIST)
            && !desc.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML)
        ) return

        val p = prefs(activity)
        // Below API 26 the stamp is 0, which turns off timestamp dedup, so every call reads the
        // clip again; only the seen-id list then prevents reopening a link.
        val stamp = if (Build.VERSION.SDK_INT >= 26) desc.timestamp else 0L
        if (stamp != 0L && stamp == p.getLong(LAST, 0L)) return

        // از اندروید ۱۲، اگر سیستم متن را دسته‌بندی کرده و احتمالِ لینک بودنش
        // کم است، کلیپ خوانده نمی‌شود.
        if (Build.VERSION.SDK_INT >= 31) {
            // If classification is not complete, the clip is read regardless of score; a score
            // that cannot be read defaults to 1f and counts as a likely URL.
            val classified =
                runCatching { desc.classificationStatus == ClipDescription.CLASSIFICATION_COMPLETE }
                    .getOrDefault(false)
            val mayContainUrl =
                runCatching { desc.getConfidenceScore(TextClassifier.TYPE_URL) }
                    .getOrDefault(1f) >= 0.5f
            if (classified && !mayContainUrl) {
                // The stamp is saved here so the same rejected clip is skipped next time without
                // being read.
                p.edit().putLong(LAST, stamp).apply()
                return
            }
        }

        val text = runCatching {
            // Only the first clip item is examined, coerced to text.
            cm.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(activity)?.toString()
        }.getOrNull() ?: return

        // The stamp is saved before parsing, so a clip with no usable link is also not read twice.
        p.edit().putLong(LAST, stamp).apply()

        // شکلِ لینک را ApproveActivity.parse بررسی می‌کند.
        val uri = linkRegex.findAll(text)
            .map { it.value.trimEnd('.', ',', ')', '\u060c') }
            .map(Uri::parse)
            .firstOrNull { ApproveActivity.parse(it) != null } ?: return
        val parts = ApproveActivity.parse(uri) ?: return

        // شناسهٔ ۲۰ لینکِ آخر نگه داشته می‌شود تا همان لینک دوباره باز نشود.
        val id = parts.first ?: return
        // An empty stored value splits into one empty string, which the filter drops.
        val recent = (p.getString(SEEN, "") ?: "").split(',').filter { it.isNotEmpty() }
        if (id in recent) return
        // The new id goes first and take(20) drops the oldest, so the list never exceeds 20 ids.
        p.edit().putString(SEEN, (listOf(id) + recent).take(20).joinToString(",")).apply()

        activity.startActivity(Intent(activity, ApproveActivity::class.java).setData(uri))
    }

    private val linkRegex = Regex("""(?:https?://|zentelin://)[^\s<>"']+""")
}
