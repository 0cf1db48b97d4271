/*
 * Base for the host's screens: a subclass supplies its view and overrides only the hooks it needs
 * for showing, back presses, scrolling, events and results, all of which otherwise do nothing.
 */
package ir.zentelin.app.main

import android.content.Intent
import android.view.View

/**
 * One screen of the main interface.
 */
abstract class Tab(open val activity: HostActivity) {

    abstract val view: View

    open fun onShown() {}
    open fun onHidden() {}

    /** Return true to consume the back press. */
    open fun onBack(): Boolean = false

    open fun scrollToTop() {}

    /**
     * Events arrive as plain strings; SettingsTab reacts only to "settings".
     */
    open fun onEvent(event: String) {}

    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    open fun onPermissionsResult(requestCode: Int, granted: Boolean) {}
}
