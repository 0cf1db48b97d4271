/*
 * Checks AppLock's saved pattern and its failure counter directly. With nothing saved, no pattern
 * matches; once saved, only the exact sequence matches; and repeated failures lead to a lockout.
 */
package ir.zentelin.app.lock

import org.robolectric.RuntimeEnvironment
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLockTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test fun patternUnlocksAndFailuresLockOut() {
        assertFalse(AppLock.check(ctx, listOf(0, 1, 2)))
        AppLock.save(ctx, listOf(0, 1, 2, 5), biometric = false)
        assertTrue(AppLock.check(ctx, listOf(0, 1, 2, 5)))
        assertFalse(AppLock.check(ctx, listOf(0, 1, 2)))
        // The first four calls return 4, 3, 2 and 1 and leave no lockout.
        repeat(4) { assertEquals(4 - it, AppLock.recordFailure(ctx)) }
        assertEquals(0L, AppLock.lockoutRemaining(ctx))
        // The fifth call returns 5 and starts a lockout. The 29–30 second range allows for time
        // passing between the call and the check.
        assertEquals(5, AppLock.recordFailure(ctx))
        assertTrue(AppLock.lockoutRemaining(ctx) in 29_000L..30_000L)
    }
}
