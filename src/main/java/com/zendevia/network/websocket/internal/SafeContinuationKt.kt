@file:JvmName("SafeContinuationKt")

package com.zendevia.network.websocket.internal

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.suspendCancellableCoroutine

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
