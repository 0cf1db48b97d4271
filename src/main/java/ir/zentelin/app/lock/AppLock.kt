/*
 * Keeps the app's pattern lock. save stores a salted PBKDF2 hash, its salt and the algorithm name
 * in private preferences, and check re-derives the hash from those same stored values.
 * recordFailure and recordSuccess maintain the failure counter and the wall-clock lockout deadline
 * that lockoutRemaining reads. The unlocked state lives only in memory: markUnlocked sets it, and
 * Tracker clears it when the app returns from the background outside an allowExternal window.
 * Biometric unlock runs through enrollmentCipher, which creates the Keystore key, then
 * unlockCipher, which yields a prompt cipher, then proves, which tests the authenticated cipher.
 */
package ir.zentelin.app.lock

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64

import ir.zentelin.app.auth.AuthActivity
import ir.zentelin.app.call.CallActivity
import ir.zentelin.app.data.Store

import java.security.KeyStore
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * The in-app **pattern lock**. The pattern is stored as a salted PBKDF2 hash in private
 * SharedPreferences, repeated failures trigger growing lockouts, and biometric unlock is optionally
 * backed by an Android Keystore key that is invalidated when new biometrics are enrolled.
 * [Tracker] watches activities and brings up [AppLockActivity] when [needsGate] says so.
 */
object AppLock {

    const val MIN_DOTS = 4
    /**
     * Batch size: every fifth consecutive wrong pattern starts a lockout, and recordFailure counts
     * the attempts left within the current batch.
     */
    const val MAX_FAILS = 5

    private const val PREFS = "zentelin_lock"
    private const val KEY_HASH = "hash"
    private const val KEY_SALT = "salt"
    /**
     * Stored so that check re-derives with the algorithm save actually used, not with whatever the
     * algorithm getter returns later.
     */
    private const val KEY_ALGO = "algo"
    private const val KEY_FAILS = "fails"
    private const val KEY_LOCKED_UNTIL = "locked_until"
    private const val KEY_BIO = "biometric"
    /** Set when the Keystore key was permanently invalidated (see [unlockCipher]); biometrics are
     *  then switched off and the key deleted. */
    private const val KEY_BIO_REVOKED = "biometric_revoked"

    /** Keystore alias for the biometric-bound key. */
    private const val KEY_ALIAS = "zentelin_app_lock"

    // PBKDF2 iteration count.
    private const val ITERATIONS = 12_000

    /**
     * Lockout after every [MAX_FAILS] wrong attempts: starts at this base, doubles with each further
     * batch and is capped at [MAX_LOCKOUT_MS].
     */
    private const val BASE_LOCKOUT_MS = 30_000L
    /**
     * Fifteen minutes. It also caps lockoutRemaining, so a stored deadline far ahead, for example
     * after the wall clock moved back, never reports more than this.
     */
    private const val MAX_LOCKOUT_MS = 15 * 60 * 1_000L

    /** Default grace period for [allowExternal]. */
    private const val EXTERNAL_GRACE_MS = 10 * 60 * 1_000L

    /**
     * Kept only in memory, so every new process starts locked.
     */
    @Volatile private var unlocked = false

    /** Whether at least one of the app's activities is currently started. */
    @Volatile var foreground = false
        private set

    /**
     * A lambda, not a stored instance: each call resolves the preferences through the passed
     * context's application context, so this object keeps no Context.
     */
    private val prefs = { ctx: Context ->
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    /** Whether a pattern has been saved. */
    fun isConfigured(ctx: Context): Boolean = prefs(ctx).getString(KEY_HASH, null) != null

    /**
     * Whether [Tracker] should bring up [AppLockActivity]: a user is signed in and either no pattern
     * has been configured yet or the session has not been unlocked.
     */
    fun needsGate(ctx: Context): Boolean =
        Store.signedIn(ctx) && (!isConfigured(ctx) || !unlocked)

    // ---- Session state (never persisted) ----

    fun markUnlocked() { unlocked = true }

    /** Marks the session as locked again. */
    fun lockNow() {
        // Only the in-memory flag changes; the saved pattern, the failure count and the lockout
        // stay.
        unlocked = false
    }

    /** Elapsed-realtime deadline until which leaving the app on purpose is allowed. */
    @Volatile private var externalUntil = 0L

    /**
     * Call before deliberately leaving the app (for example for the camera); allows the trip
     * for [graceMs] from now.
     */
    fun allowExternal(graceMs: Long = EXTERNAL_GRACE_MS) {
        // Uses elapsedRealtime, so changes to the wall clock don't move the deadline. With the
        // default, the deadline is now plus 600,000 ms.
        externalUntil = SystemClock.elapsedRealtime() + graceMs
    }

    /** Ends the grace period started by [allowExternal]. */
    fun endExternal() {
        // Zero is always behind elapsedRealtime, so the next return from the background locks the
        // session.
        externalUntil = 0
    }

    // ---- Pattern hashing ----

    /** PBKDF2 with HMAC-SHA256 when available, otherwise HMAC-SHA1. */
    private val algorithm: String
        get() = try {
            // getInstance only probes availability; its result is dropped and the name is
            // returned. This is evaluated on every access.
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256"); "PBKDF2WithHmacSHA256"
        } catch (_: NoSuchAlgorithmException) {
            "PBKDF2WithHmacSHA1"
        }

    private fun derive(pattern: List<Int>, salt: ByteArray, alg: String): ByteArray {
        // The pattern's dot indices joined with "-" serve as the password.
        val spec = PBEKeySpec(pattern.joinToString("-").toCharArray(), salt, ITERATIONS, 256)
        return try {
            SecretKeyFactory.getInstance(alg).generateSecret(spec).encoded
        } finally {
            // Wipes the spec's copy of the password even when derivation throws.
            spec.clearPassword()
        }
    }

    private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)
    private fun unb64(text: String) = Base64.decode(text, Base64.NO_WRAP)

    // ---- Save / check ----

    /**
     * Saves [pattern] with a fresh salt, sets the biometric option to [biometric] and resets the
     * failure counter. Deletes the Keystore key when biometrics are off.
     */
    @Synchronized
    fun save(ctx: Context, pattern: List<Int>, biometric: Boolean) {
        // A fresh 16-byte salt on each save, so the same pattern stores a different hash every
        // time.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val alg = algorithm
        val hash = derive(pattern, salt, alg)
        // commit is synchronous, so the new hash is on disk before save returns; the same edit
        // clears the revoked flag, the failures and the lockout.
        prefs(ctx).edit()
            .putString(KEY_HASH, b64(hash)).putString(KEY_SALT, b64(salt)).putString(KEY_ALGO, alg)
            .putBoolean(KEY_BIO, biometric).remove(KEY_BIO_REVOKED)
            .putInt(KEY_FAILS, 0).remove(KEY_LOCKED_UNTIL).commit()
        // Runs after the preferences are written.
        if (!biometric) deleteKey()
    }

    /** Checks the entered [pattern] against the saved hash, comparing in constant time. */
    @Synchronized
    fun check(ctx: Context, pattern: List<Int>): Boolean {
        val p = prefs(ctx)
        // Any missing field yields false, so a lock that was never configured matches no pattern.
        val stored = p.getString(KEY_HASH, null) ?: return false
        val saltB64 = p.getString(KEY_SALT, null) ?: return false
        val alg = p.getString(KEY_ALGO, null) ?: return false
        return MessageDigest.isEqual(unb64(stored), derive(pattern, unb64(saltB64), alg))
    }

    /** Remaining lockout in milliseconds, 0 when not locked out. */
    fun lockoutRemaining(ctx: Context): Long =
        (prefs(ctx).getLong(KEY_LOCKED_UNTIL, 0L) - System.currentTimeMillis())
            .coerceIn(0L, MAX_LOCKOUT_MS)

    /**
     * Records a wrong attempt and starts a lockout after every [MAX_FAILS] of them. Returns how many
     * attempts are left before the next lockout.
     */
    @Synchronized
    fun recordFailure(ctx: Context): Int {
        val p = prefs(ctx)
        // Only recordSuccess, save and reset bring this back to zero; a lockout doesn't, so later
        // batches keep doubling.
        val fails = p.getInt(KEY_FAILS, 0) + 1
        val editor = p.edit().putInt(KEY_FAILS, fails)
        if (fails % MAX_FAILS == 0) {
            // At 5 fails step is 0, giving 30 s; at 10 it gives 60 s, at 15 120 s, at 20 240 s and
            // at 25 480 s. At 30, step 5 gives 960 s, which is capped to 900 s, and every later
            // batch stays at 900 s.
            val step = (fails / MAX_FAILS - 1).coerceAtMost(5) // doubles per batch, at most 5 times
            val lockout = (BASE_LOCKOUT_MS shl step).coerceAtMost(MAX_LOCKOUT_MS)
            editor.putLong(KEY_LOCKED_UNTIL, System.currentTimeMillis() + lockout)
        }
        editor.commit()
        // At 7 fails this returns 5 - 2 = 3. Right after a lockout starts, at 10 fails, it returns
        // a full 5.
        return MAX_FAILS - fails % MAX_FAILS
    }

    @Synchronized
    fun recordSuccess(ctx: Context) {
        // Only the persisted counters are cleared, and asynchronously; the session flag is set
        // separately by markUnlocked.
        prefs(ctx).edit().putInt(KEY_FAILS, 0).remove(KEY_LOCKED_UNTIL).apply()
    }

    // ---- Biometrics (optional) ----

    /** What the device offers for biometric unlock. */
    enum class Biometric { NONE, NOT_ENROLLED, READY }

    fun biometricStatus(ctx: Context): Biometric {
        // Android Q and later use BiometricManager. On R and later, the check asks for the strong
        // class, matching the AUTH_BIOMETRIC_STRONG that enrollmentCipher sets on the key.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val manager = ctx.getSystemService(BiometricManager::class.java) ?: return Biometric.NONE
            val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            } else {
                @Suppress("DEPRECATION")
                manager.canAuthenticate()
            }
            return when (result) {
                BiometricManager.BIOMETRIC_SUCCESS -> Biometric.READY
                // Every other result, such as no hardware or hardware unavailable, counts as NONE.
                BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> Biometric.NOT_ENROLLED
                else -> Biometric.NONE
            }
        }
        // Below Q, only fingerprint hardware is considered.
        if (!ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) return Biometric.NONE
        return try {
            @Suppress("DEPRECATION")
            val manager = ctx.getSystemService(FingerprintManager::class.java) ?: return Biometric.NONE
            when {
                !manager.isHardwareDetected -> Biometric.NONE
                !manager.hasEnrolledFingerprints() -> Biometric.NOT_ENROLLED
                else -> Biometric.READY
            }
        } catch (_: SecurityException) {
            // A SecurityException from the fingerprint service is reported as no biometrics.
            Biometric.NONE
        }
    }

    /** Whether the user turned biometric unlock on. */
    fun biometricEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_BIO, false)

    /** Biometric unlock is on and the device is ready for it. */
    fun biometricUsable(ctx: Context) =
        biometricEnabled(ctx) && biometricStatus(ctx) == Biometric.READY

    /** Whether biometrics were switched off because the Keystore key was invalidated. */
    fun biometricRevoked(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_BIO_REVOKED, false)

    /** Clears the revoked flag without touching anything else. */
    fun clearRevokedNotice(ctx: Context) {
        prefs(ctx).edit().remove(KEY_BIO_REVOKED).apply()
    }

    fun setBiometric(ctx: Context, enabled: Boolean) {
        // Enabling only sets the flag; the key has to come from enrollmentCipher, and unlockCipher
        // turns the flag back off if no key exists.
        prefs(ctx).edit().putBoolean(KEY_BIO, enabled).remove(KEY_BIO_REVOKED).commit()
        if (!enabled) deleteKey()
    }

    /** Turns biometrics off, sets [KEY_BIO_REVOKED] and deletes the key. */
    private fun revokeBiometric(ctx: Context) {
        // The flags are written before the key is deleted, so biometricRevoked reports true even
        // if deletion fails.
        prefs(ctx).edit().putBoolean(KEY_BIO, false).putBoolean(KEY_BIO_REVOKED, true).commit()
        deleteKey()
    }

    /**
     * An AndroidKeyStore instance must be loaded before entries can be read or deleted.
     */
    private fun keyStore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /** Deletes the biometric key; errors are ignored. */
    private fun deleteKey() {
        try {
            keyStore().deleteEntry(KEY_ALIAS)
        } catch (_: Exception) {
        }
    }

    /**
     * Block mode and padding must match the spec in enrollmentCipher, or init fails.
     */
    private fun newCipher(): Cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")

    /**
     * Creates a new biometric-bound Keystore key and returns a cipher on it for the enrollment
     * prompt, or null (with the key deleted) if anything fails.
     */
    fun enrollmentCipher(): Cipher? = try {
        // Any previous key is dropped first, so every enrollment starts from a new key.
        deleteKey()
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(true)
            .also { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) it.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG) }
            .build()
        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            .apply { init(spec); generateKey() }
        val cipher = newCipher()
        // Init succeeds here, but because the key requires user authentication, doFinal fails
        // until the prompt authenticates. proves relies on this.
        cipher.init(Cipher.ENCRYPT_MODE, keyStore().getKey(KEY_ALIAS, null) as SecretKey)
        cipher
    } catch (_: Exception) {
        deleteKey()
        null
    }

    /**
     * A cipher for the unlock prompt, or null when biometrics are off or the key can't be used.
     * A missing key turns biometrics off; a permanently invalidated key revokes them.
     */
    fun unlockCipher(ctx: Context): Cipher? {
        if (!biometricEnabled(ctx)) return null
        return try {
            // A missing key only turns biometrics off; it sets no revoked flag, so
            // biometricRevoked stays false.
            val key = keyStore().getKey(KEY_ALIAS, null) as? SecretKey ?: run {
                prefs(ctx).edit().putBoolean(KEY_BIO, false).commit()
                return null
            }
            // Init throws KeyPermanentlyInvalidatedException once new biometrics are enrolled,
            // because of setInvalidatedByBiometricEnrollment.
            newCipher().apply { init(Cipher.ENCRYPT_MODE, key) }
        } catch (_: KeyPermanentlyInvalidatedException) {
            // Biometrics changed since the key was made.
            revokeBiometric(ctx)
            null
        } catch (_: Exception) {
            // Other failures change no settings, so the next unlock tries again.
            null
        }
    }

    /**
     * True when [cipher], unlocked by the biometric prompt, can actually encrypt with the Keystore
     * key. A null cipher proves nothing.
     */
    fun proves(cipher: Cipher?): Boolean {
        cipher ?: return false
        return try {
            // The output is discarded. CBC with PKCS7 turns two bytes into one 16-byte block, so a
            // non-empty result shows the key accepted the authentication.
            cipher.doFinal(byteArrayOf('F'.code.toByte(), 'G'.code.toByte())).isNotEmpty()
        } catch (_: Exception) {
            false
        }
    }

    /** Removes the whole lock setup, including the biometric key. */
    fun reset(ctx: Context) {
        // clear removes the hash, the salt, the failure counter, the lockout and both biometric
        // flags.
        prefs(ctx).edit().clear().commit()
        deleteKey()
        // While the user is signed in, needsGate now returns true because no pattern is
        // configured.
        unlocked = false
    }

    // ---- Activity tracking ----

    /**
     * Tracks started activities for [foreground] and a real trip to the background, and on resume
     * shows [AppLockActivity] when [needsGate] is true. It skips [AppLockActivity], [AuthActivity],
     * [CallActivity] and the case where the lock screen is already showing.
     */
    class Tracker : Application.ActivityLifecycleCallbacks {
        /**
         * Count of started activities. onActivityStopped clamps it at zero when a stop arrives
         * without a matching start.
         */
        private var started = 0
        private var wentBackground = false

        override fun onActivityStarted(activity: Activity) {
            // The first start after every activity stopped for a real trip out of the app.
            if (started == 0 && wentBackground) {
                // Back from the background: the session locks again unless the trip was allowed
                // by allowExternal, and any grace from allowExternal is over.
                if (SystemClock.elapsedRealtime() > externalUntil) unlocked = false
                externalUntil = 0
                wentBackground = false
            }
            started++
            foreground = true
        }

        override fun onActivityStopped(activity: Activity) {
            started = (started - 1).coerceAtLeast(0)
            foreground = started > 0
            // A configuration change such as rotation stops and restarts the activity; this check
            // keeps that from counting as going to the background.
            if (started == 0 && !activity.isChangingConfigurations) wentBackground = true
        }

        override fun onActivityResumed(activity: Activity) {
            // The lock, sign-in and call screens resume without the gate, as does any activity
            // while the lock screen is already up.
            if (activity is AppLockActivity || activity is AuthActivity || activity is CallActivity ||
                AppLockActivity.isShowing
            ) return
            if (!needsGate(activity)) return
            // Set before startActivity, so another resume in the meantime doesn't launch a second
            // lock screen.
            AppLockActivity.isShowing = true
            activity.startActivity(Intent(activity, AppLockActivity::class.java))
            // Fade the lock screen in over the current activity.
            activity.overridePendingTransition(android.R.anim.fade_in, 0)
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}
