/*
 * Tests SafeContinuation's guard around a continuation: only the first resume takes effect and
 * returns true. Later ones return false rather than throw and are logged under tag
 * SafeContinuation, or they throw IllegalStateException when rethrow = true.
 */
package com.zendevia.network.websocket.internal

import kotlin.coroutines.resume
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SafeContinuationTest {
    @Test
    fun onlyTheFirstResumeWins() = runBlocking {
        val value = suspendCancellableCoroutine<Int> {
            val continuation = SafeContinuation(it)
            assertTrue(continuation.safeResume(1))
            assertFalse(continuation.safeResumeWithException(IllegalStateException()))
        }
        assertEquals(1, value)
    }

    @Test
    fun aFailingResumeIsLoggedOrRethrown() = runBlocking {
        suspendCancellableCoroutine<Int> {
            // Resuming the raw continuation first makes every later safeResume hit a continuation
            // that is already resumed.
            it.resume(1)
            assertFalse(SafeContinuation(it).safeResume(2))
            assertFalse(ShadowLog.getLogsForTag("SafeContinuation").isEmpty())
            assertThrows(IllegalStateException::class.java) { SafeContinuation(it).safeResume(3, rethrow = true) }
        }
        Unit
    }
}
