package com.zendevia.network.websocket.internal

import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Safe continuation class for coroutines.
 * It is safe to use this class in multiple threads.
 * @param continuation the continuation to wrap.
 */
internal class SafeContinuation<T>(
    private val continuation: CancellableContinuation<T>
) : CancellableContinuation<T> by continuation {
    /**
     * The flag to check if the continuation is resumed.
     */
    private val resumed = AtomicBoolean(false)

    /**
     * Get the flag to check if the continuation is resumed.
     */
    val isResumed: Boolean
        get() = resumed.get()

    /**
     * Resume the continuation safely.
     * @param block the resume function.
     * @param rethrow true to rethrow the exception, false to log the exception.
     */
    private inline fun runResumeSafely(
        rethrow: Boolean,
        block: (CancellableContinuation<T>) -> Unit
    ): Boolean {
        // Only the first resume attempt wins. Later or concurrent calls return false without
        // touching the continuation, so it is never resumed twice through this wrapper.
        return if (resumed.compareAndSet(false, true)) {
            try {
                // The flag is already set at this point, so even if this throws, every later
                // resume attempt is a no-op.
                block(continuation)
                true
            } catch (ex: Exception) {
                // Only Exception is caught; Errors always propagate. With rethrow false, the
                // failure is logged and reported as false.
                if (rethrow) {
                    throw ex
                } else {
                    Log.e(TAG, "run resume safely failed: ${ex.message}")
                    ex.printStackTrace()
                }
                false
            }
        } else {
            false
        }
    }

    /**
     * Resume the continuation with the value.
     * @param value the value to resume.
     * @param rethrow true to rethrow the exception, false to log the exception.
     */
    fun safeResume(value: T, rethrow: Boolean = false): Boolean = runResumeSafely(rethrow) {
        it.resume(value)
    }

    /**
     * Resume the continuation with the value.
     * @param value the value to resume.
     * @param onCancellation the cancellation function.
     * @param rethrow true to rethrow the exception, false to log the exception.
     */
    fun safeResume(
        value: T,
        onCancellation: ((cause: Throwable) -> Unit)?,
        rethrow: Boolean = false
    ): Boolean = runResumeSafely(rethrow) {
        // onCancellation runs if the coroutine is cancelled before the value is delivered, so the
        // value can be released.
        it.resume(value, onCancellation)
    }

    /**
     * Resume the continuation with the exception.
     * @param exception the exception to resume.
     * @param rethrow true to rethrow the exception, false to log the exception.
     */
    fun safeResumeWithException(exception: Throwable, rethrow: Boolean = false): Boolean =
        runResumeSafely(rethrow) {
            it.resumeWithException(exception)
        }

    /**
     * Resume the continuation with the result.
     * @param result the result to resume.
     * @param rethrow true to rethrow the exception, false to log the exception.
     */
    fun safeResumeWith(result: Result<T>, rethrow: Boolean = false): Boolean =
        runResumeSafely(rethrow) {
            it.resumeWith(result)
        }

    private companion object {
        const val TAG = "SafeContinuation"
    }
}

/**
 * Suspends until [block] resumes the given [SafeContinuation], giving up with null after [timeMillis].
 */
internal suspend inline fun <T> safeSuspendCancellableCoroutine(
    timeMillis: Long,
    crossinline block: (SafeContinuation<T>) -> Unit
) = withTimeoutOrNull(
    timeMillis
) {
    // On timeout the suspension is cancelled and null is returned. The cast does not check this,
    // so callers can receive null even when T is non-null.
    safeSuspendCancellableCoroutine(block)
} as T

/**
 * Suspends until [block] resumes the given [SafeContinuation].
 */
internal suspend inline fun <T> safeSuspendCancellableCoroutine(crossinline block: (SafeContinuation<T>) -> Unit) =
    suspendCancellableCoroutine<T> {
        block(SafeContinuation(it))
    }
