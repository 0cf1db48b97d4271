/*
 * Handles the confirm action for a forgotten lock: it closes the sheet, stops fingerprint
 * listening, then signs out every account.
 */
package ir.zentelin.app.lock

import ir.zentelin.app.ZentelinApp
import ir.zentelin.app.ui.Sheet

/** بستن برگه، لغو اثر انگشت و خروج از همهٔ حساب‌ها. */
private class AppLockConfirmForgot(
    private val sheet: Sheet,
    private val activity: AppLockActivity,
) : () -> Unit {
    override fun invoke() {
        sheet.dismiss()
        activity.cancelFingerprint()
        ZentelinApp.signOutAll(activity)
    }
}
