/*
 * Holds permission groups and boolean readiness checks that combine runtime grants with system
 * settings read from NotificationManager and PowerManager. Each check is gated on the SDK level
 * where its API or permission exists, and a missing system service reads as not granted. The
 * notifications check calls Notifier.ensureChannels before reading the login channel, and all runs
 * the checks in order, stopping at the first one that fails. runtime flattens the groups into one
 * request list.
 */
package ir.zentelin.app.permissions

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import ir.zentelin.app.service.Notifier

/**
 * Permission lists and checks.
 */
object Permissions {

    val CONTACTS = arrayOf(Manifest.permission.READ_CONTACTS)
    val CALL_LOG = arrayOf(Manifest.permission.WRITE_CALL_LOG)
    val CAMERA = arrayOf(Manifest.permission.CAMERA)
    /**
     * BLUETOOTH_CONNECT is a runtime permission only from API 31; below that the group is empty,
     * so adding it contributes nothing.
     */
    val NEARBY = if (Build.VERSION.SDK_INT >= 31) {
        arrayOf(Manifest.permission.BLUETOOTH_CONNECT)
    } else {
        emptyArray<String>()
    }

    fun has(context: Context, permission: String): Boolean =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Notifications are available only when POST_NOTIFICATIONS, the app-wide
     * switch, and the login-request channel are all enabled.
     */
    fun notifications(context: Context): Boolean {
        // Below API 33, posting notifications needs no runtime grant, so this step is skipped
        // there.
        if (Build.VERSION.SDK_INT >= 33 && !has(context, Manifest.permission.POST_NOTIFICATIONS)) {
            return false
        }
        val nm = context.getSystemService(NotificationManager::class.java) ?: return false
        if (!nm.areNotificationsEnabled()) return false
        if (Build.VERSION.SDK_INT >= 26) {
            // Make sure the channels exist before reading the login channel.
            Notifier.ensureChannels(context)
            // A missing channel gives a null importance, which is not NONE, so the check still
            // passes.
            if (nm.getNotificationChannel("fg_login_request")?.importance ==
                NotificationManager.IMPORTANCE_NONE
            ) return false
        }
        return true
    }

    /**
     * Reports a login-request channel explicitly set to NONE while the
     * app-wide switch is enabled.
     */
    fun loginChannelBlocked(context: Context): Boolean {
        // Notification channels exist only from API 26, so older devices never report a blocked
        // channel.
        if (Build.VERSION.SDK_INT < 26) return false
        val nm = context.getSystemService(NotificationManager::class.java) ?: return false
        // When the app-wide switch is off, this returns false, leaving that case to the
        // notifications check.
        if (!nm.areNotificationsEnabled()) return false
        return nm.getNotificationChannel("fg_login_request")?.importance ==
            NotificationManager.IMPORTANCE_NONE
    }

    fun microphone(context: Context): Boolean =
        has(context, Manifest.permission.RECORD_AUDIO)

    /** Whether the app is exempt from battery optimizations. */
    fun background(context: Context): Boolean {
        val pm = context.getSystemService(PowerManager::class.java) ?: return false
        return pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    /**
     * Full-screen intents are checked only on Android 14+; below that they
     * always read as granted.
     */
    fun fullScreen(context: Context): Boolean =
        if (Build.VERSION.SDK_INT < 34) {
            true
        } else {
            // A null manager or a denied full-screen permission both compare unequal to true and
            // yield false.
            context.getSystemService(NotificationManager::class.java)
                ?.canUseFullScreenIntent() == true
        }

    /** Whether every checked permission is in place. */
    fun all(context: Context): Boolean =
        notifications(context) && microphone(context) &&
            background(context) && fullScreen(context)

    /** Runtime permissions the in-place prompt may request. */
    fun runtime(): List<String> = buildList {
        // The list order follows these calls; NEARBY may be empty on older devices.
        if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
        add(Manifest.permission.RECORD_AUDIO)
        addAll(CONTACTS)
        addAll(NEARBY)
        addAll(CALL_LOG)
        addAll(CAMERA)
    }
}
