/*
 * Runs one fingerprint authentication bound to the given cipher and returns the CancellationSignal
 * the caller uses to stop it. On Android 9 and later it shows the system BiometricPrompt. Below
 * that it calls FingerprintManager directly and reports retries through onHint. Each path ends
 * through the local finish(), which closes the external-exit window opened by
 * AppLock.allowExternal, and error codes are turned into messages by errorText.
 */
package ir.zentelin.app.lock

import android.app.Activity
import android.hardware.biometrics.BiometricPrompt
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.CancellationSignal
import javax.crypto.Cipher

/**
 * احراز هویت با اثر انگشت با یک `CancellationSignal` واحد برای هر دو API (BiometricPrompt سیستمی
 * از Android 9 به بعد، و FingerprintManager برای نسخه‌های قدیمی‌تر). اگر سیگنال از بیرون لغو شود،
 * [errorText] برای `ERROR_CANCELED` پیامی برنمی‌گرداند و onError با null فراخوانده می‌شود.
 */
object Biometric {
    /** @property[onListening] فقط در مسیر FingerprintManager، وقتی گوش‌دادن به حسگر شروع می‌شود. */
    class Callbacks(
        val onListening: () -> Unit = {},
        val onHint: (String) -> Unit = {},
        val onSuccess: (Cipher?) -> Unit,
        val onError: (message: String?) -> Unit,
    )

    @Suppress("DEPRECATION")
    fun authenticate(
        activity: Activity,
        cipher: Cipher,
        title: String,
        subtitle: String,
        negative: String,
        callbacks: Callbacks,
    ): CancellationSignal {
        // Created before either branch so the caller gets a signal back even when no sensor
        // service is found; cancelling it stops whichever API received it.
        val signal = CancellationSignal()
        // اجازهٔ خروج موقت برای نمایش Prompt سیستمی، حداکثر ۶۰ ثانیه.
        AppLock.allowExternal(60_000L)
        // Set by finish(); once true, later error callbacks are ignored, so a cancel that follows
        // the negative button or a success cannot report twice or call endExternal again.
        var finished = false
        fun finish() {
            finished = true
            AppLock.endExternal()
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val builder = BiometricPrompt.Builder(activity)
                .setTitle(title)
                .setSubtitle(subtitle)
                .setNegativeButton(negative, activity.mainExecutor) { _, _ ->
                    finish()
                    callbacks.onError(null)
                }
            // Confirmation can only be configured from Android 10; turning it off lets a passive
            // biometric succeed without an extra tap.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                builder.setConfirmationRequired(false)
            }
            builder.build().authenticate(
                BiometricPrompt.CryptoObject(cipher),
                signal,
                activity.mainExecutor,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        finish()
                        // The cipher unlocked by the sensor is passed on; it is null if the result
                        // carries no crypto object.
                        callbacks.onSuccess(result.cryptoObject?.cipher)
                    }

                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
                        // This drops a cancel that arrives after the negative button or a success
                        // has already finished the session.
                        if (finished) return
                        finish()
                        callbacks.onError(errorText(errorCode, errString))
                    }
                },
            )
        } else {
            // زیر Android 9: FingerprintManager.
            val fpm = activity.getSystemService(FingerprintManager::class.java)
            // With no fingerprint service, the window is closed and the failure is reported as
            // null, and the unused signal is still returned.
            if (fpm == null) {
                finish()
                callbacks.onError(null)
                return signal
            }
            // onListening fires before authenticate, so it still runs if that call then throws.
            callbacks.onListening()
            try {
                fpm.authenticate(
                    FingerprintManager.CryptoObject(cipher),
                    signal,
                    0,
                    object : FingerprintManager.AuthenticationCallback() {
                        override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult) {
                            finish()
                            callbacks.onSuccess(result.cryptoObject?.cipher)
                        }

                        // Prompt باز می‌ماند و کاربر دوباره امتحان می‌کند؛ فقط یک راهنما نشان می‌دهیم.
                        override fun onAuthenticationFailed() {
                            // A failed match does not end the session, so finish() is not called
                            // and the exit window stays open.
                            callbacks.onHint("اثر انگشت شناخته نشد؛ دوباره امتحان کنید")
                        }

                        override fun onAuthenticationHelp(helpCode: Int, helpString: CharSequence?) {
                            // Blank help strings are skipped rather than sent as empty hints.
                            helpString?.toString()?.takeIf { it.isNotBlank() }?.let(callbacks.onHint)
                        }

                        override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
                            if (finished) return
                            finish()
                            callbacks.onError(errorText(errorCode, errString))
                        }
                    },
                    null,
                )
            } catch (_: SecurityException) {
                // نبودِ مجوز مثل در‌دسترس نبودنِ سخت‌افزار گزارش می‌شود.
                finish()
                callbacks.onError(null)
            }
        }
        return signal
    }

    /** null برای لغو، لغو توسط کاربر و دکمهٔ منفی؛ متن ثابت برای قفل‌شدن؛ در غیر این صورت پیام سیستم. */
    fun errorText(code: Int, message: CharSequence?): String? = when (code) {
        // These three codes become null so callers can treat them as a silent exit instead of
        // showing a message.
        BiometricPrompt.BIOMETRIC_ERROR_CANCELED,
        BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED,
        BiometricPrompt.BIOMETRIC_ERROR_NEGATIVE_BUTTON,
        -> null
        // Both lockout codes share one fixed message; any other code uses the system text, or null
        // if that text is blank or missing.
        BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT,
        BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT,
        -> "تلاش‌های اثر انگشت زیاد بود؛ فعلاً با الگو ادامه دهید"
        else -> message?.toString()?.takeIf { it.isNotBlank() }
    }
}
