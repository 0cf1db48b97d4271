/*
 * Handles the dismiss action of the same sheet by only closing it.
 */
package ir.zentelin.app.lock

import ir.zentelin.app.ui.Sheet

/** فقط برگه را می‌بندد. */
private class AppLockDismissForgot(private val sheet: Sheet) : () -> Unit {
    override fun invoke() {
        sheet.dismiss()
    }
}
