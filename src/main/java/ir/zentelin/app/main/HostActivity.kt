/*
 * Base activity that tabs call for snackbars, the QR scanner and hiding navigation; subclasses
 * change behaviour by overriding snackOffset, setNavHidden and permissionTabs. Permission results
 * are reduced to a single granted flag and passed, with the original request code, to each tab in
 * permissionTabs.
 */
package ir.zentelin.app.main

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import ir.zentelin.app.scan.ScanActivity
import ir.zentelin.app.ui.Snack

/**
 * The host for [Tab]s: gives them snackbars, the QR scanner and
 * runtime-permission results.
 */
abstract class HostActivity : Activity() {
    /** Shows a snackbar, offset by [snackOffset]. */
    fun snack(message: String, error: Boolean = false) {
        Snack.show(this, message, error, snackOffset)
    }

    /** Extra offset for snackbars; none by default. */
    protected open val snackOffset: Int get() = 0

    /** Hides or restores the navigation; no-op by default. */
    open fun setNavHidden(hidden: Boolean) {}

    /** Tabs that want runtime-permission results; default is none. */
    protected open val permissionTabs: Collection<Tab> get() = emptyList()

    /** Forwards the result to every permission tab; granted only when every
     *  permission was granted. */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array, as from a cancelled request, counts as denied; results of
        // [GRANTED, DENIED] also give false.
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        for (tab in permissionTabs) tab.onPermissionsResult(requestCode, granted)
    }

    /**
     * Starts the scanner as a plain activity; no result is requested back here.
     */
    fun openScanner() = startActivity(Intent(this, ScanActivity::class.java))
}
