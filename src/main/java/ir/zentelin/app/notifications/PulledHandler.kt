/*
 * Ends a pull-to-refresh by calling done, showing an error snack on failure, and redrawing the tab
 * footer.
 */
package ir.zentelin.app.notifications

// پایان تازه‌سازی؛ در صورت شکست، پیام خطا نشان داده می‌شود.
internal class PulledHandler(
    private val done: () -> Unit,
    private val tab: NotificationsTab,
) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        // done runs first, whether or not the pull succeeded.
        done()
        if (!ok) tab.activity.snack("اعلان\u200cها تازه نشد؛ اینترنت را بررسی کنید", true)
        tab.renderFooter()
    }
}
