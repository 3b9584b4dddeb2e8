/*
 * Opens and shares one Phoenix Socket and turns its open and error callbacks into a single
 * suspending connect result. Because connect holds a mutex, callers running at the same time
 * either reuse the connected socket or wait while one new socket opens. Only after a successful
 * open does each incoming message go to messageFlow and each close reach the registered listeners.
 */
package com.zendevia.network.websocket.internal.connector

import android.util.Log
import com.zendevia.network.websocket.WebSocketConfig
import com.zendevia.network.websocket.WebSocketError
import com.zendevia.network.websocket.WebSocketMessage
import com.zendevia.network.websocket.internal.SafeContinuation
import com.zendevia.phoenixframework.Socket
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Response

internal class WebSocketConnector(
    private val webSocketConfig: WebSocketConfig,
) {

    /**
     * With no replay and one extra slot, tryEmit never suspends: when the slot is full the oldest
     * message is dropped, and messages sent while nobody collects are lost.
     */
    private val _messageFlow =
        MutableSharedFlow<WebSocketMessage>(
            extraBufferCapacity = 1,
            onBufferOverflow = BufferOverflow.DROP_OLDEST
        )

    val messageFlow: Flow<WebSocketMessage>
        get() = _messageFlow

    /**
     * The last socket made by connect; it is reused only while isConnected() is true.
     */
    private var ws: Socket? = null
    private val mutex = Mutex()
    /**
     * All listeners here are called whenever an opened socket closes.
     */
    internal val closeListeners = mutableSetOf<WebSocketCloseListener>()

    internal fun createWebSocketConnectionResponseFailed(response: Response?, throwable: Throwable): WebSocketConnectionResponse.Failed {
        // Reading the body with string() consumes it, so the body is copied into the error only
        // once.
        val bodyString = response?.body?.string()
        val webSocketError = WebSocketError("", "", "", emptyMap(), throwable, bodyString)
        return WebSocketConnectionResponse.Failed(webSocketError)
    }

    internal fun log(text: String) {
        if (webSocketConfig.isDebug) {
            Log.i(TAG, text)
        }
    }

    // Reuses the connected socket, otherwise opens a new one and suspends until it opens or fails.
    suspend fun connect(): WebSocketConnectionResponse {
        mutex.withLock {
            val socket = ws
            // A second caller waits on the mutex until the first attempt settles, so it sees the
            // new socket instead of opening another.
            return if (socket != null && socket.isConnected()) {
                WebSocketConnectionResponse.Connected(socket)
            } else {
                suspendCancellableCoroutine { cont ->
                    val safeCont = SafeContinuation(cont)
                    // ws is assigned before the open completes, so a socket that failed stays
                    // stored until the next connect replaces it.
                    ws = Socket(webSocketConfig.webSocketBaseUrl).apply {
                        setLogger { text ->
                            log(text)
                        }
                        // After a failure the callbacks are removed, so this socket stops
                        // reporting messages or closes.
                        onError { throwable, response ->
                            safeCont.safeResume(createWebSocketConnectionResponseFailed(response, throwable))
                            removeAllCallbacks()
                        }
                        onOpen {
                            // Clears the connection callbacks before resuming, so this call can't
                            // drop the socket callbacks that the caller's channels add; message
                            // and close handlers are added afterwards so it doesn't drop them.
                            removeAllCallbacks()
                            onMessage {
                                // The event, payload and status of each frame are copied; the
                                // result of tryEmit is ignored.
                                _messageFlow.tryEmit(WebSocketMessage(it.event, it.payload, it.status))
                            }
                            onClose {
                                closeListeners.forEach { it.onClose() }
                            }
                            safeCont.safeResume(WebSocketConnectionResponse.Connected(this@apply))
                        }
                        // This is called only after every callback is registered, so an early open
                        // or error cannot be missed.
                        connect()
                    }
                }
            }
        }
    }

    /**
     * Because closeListeners is a set, adding the same listener twice has no extra effect.
     */
    fun addCloseListener(wsCloseListener: WebSocketCloseListener) {
        closeListeners.add(wsCloseListener)
    }

    companion object {
        private const val TAG = "Phoenix socket"
    }
}
