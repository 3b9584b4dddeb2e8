/*
 * Joins one named channel over a socket from the connector, relays the channel's incoming messages
 * into a shared flow, and sends outgoing messages with their replies mapped to result types.
 * connect gets a socket and hands it to subscribe, which joins under a mutex. joinChannel suspends
 * until the join's ok or error reply, and only an ok reply sets the subscription field.
 * sendMessage, updatePayload and disconnect read that field and report NoConnection while it is
 * null, so connect must succeed before anything can be sent.
 */
package com.zendevia.network.websocket.internal.client

import com.zendevia.network.websocket.WebSocketClient
import com.zendevia.network.websocket.WebSocketConnectResult
import com.zendevia.network.websocket.WebSocketDisconnectResult
import com.zendevia.network.websocket.WebSocketError
import com.zendevia.network.websocket.WebSocketMessage
import com.zendevia.network.websocket.WebSocketSendMessageResult
import com.zendevia.network.websocket.WebSocketUpdatePayloadResult
import com.zendevia.network.websocket.internal.client.model.Subscription
import com.zendevia.network.websocket.internal.connector.WebSocketConnectionResponse
import com.zendevia.network.websocket.internal.connector.WebSocketConnector
import com.zendevia.phoenixframework.Message
import com.zendevia.phoenixframework.Socket
import java.net.SocketException
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * channelName is the topic joined on every connect, and connector supplies the socket for it.
 */
internal class DefaultWebSocketClient(private val channelName: String, private val connector: WebSocketConnector) :
    WebSocketClient {

    /**
     * The SupervisorJob keeps one failed emit from cancelling the others, and cancelChildren in
     * disconnect stops pending emits while leaving the scope usable for a later connect.
     */
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Non-null exactly while a join has succeeded and no disconnect has followed; it is read and
     * written outside the mutex.
     */
    private var subscription: Subscription? = null

    /**
     * With no replay or extra buffer, emit suspends until every current collector takes the
     * message, and a message emitted while no one collects is dropped.
     */
    private val _messagesFlow = MutableSharedFlow<WebSocketMessage>()

    /**
     * Serializes subscribe so that two overlapping connect calls cannot both join the channel.
     */
    private val mutex = Mutex()

    override val messagesFlow: Flow<WebSocketMessage>
        get() = _messagesFlow

    /**
     * A non-null payload on an existing subscription is stored, and AlreadyConnected is returned
     * without touching the connector; otherwise a socket is requested before the lock is taken.
     */
    override suspend fun connect(payload: Map<String, Any>?): WebSocketConnectResult {
        if (isSubscribed(payload)) {
            return WebSocketConnectResult.AlreadyConnected
        } else {
            val connectionResponse = connector.connect()

            return when (connectionResponse) {
                is WebSocketConnectionResponse.Connected -> {
                    subscribe(connectionResponse.socket, channelName, payload)
                }
                is WebSocketConnectionResponse.Failed -> {
                    WebSocketConnectResult.Failure.ConnectionError(connectionResponse.error)
                }
            }
        }
    }

    /**
     * The payload is stored only when a subscription exists, through isSubscribed.
     */
    override fun updatePayload(payload: Map<String, Any>): WebSocketUpdatePayloadResult {
        if (isSubscribed(payload)) {
            return WebSocketUpdatePayloadResult.Success
        } else {
            return WebSocketUpdatePayloadResult.Failure.NoConnection
        }
    }

    override suspend fun sendMessage(webSocketMessage: WebSocketMessage): WebSocketSendMessageResult {
        val subscription = subscription

        return if (subscription == null) {
            WebSocketSendMessageResult.Failure.NoConnection
        } else {
            pushMessage(subscription, webSocketMessage)
        }
    }

    /**
     * The channel is left before the field is cleared, and only then are queued emits from
     * onMessage cancelled.
     */
    override fun disconnect(): WebSocketDisconnectResult {
        val subscription = subscription

        return if (subscription == null) {
            WebSocketDisconnectResult.Failure.NoConnection
        } else {
            subscription.channel.leave()
            this.subscription = null

            ioScope.coroutineContext.cancelChildren()

            WebSocketDisconnectResult.Success
        }
    }

    private suspend fun subscribe(
        socket: Socket,
        topic: String,
        payload: Map<String, Any>?,
    ): WebSocketConnectResult {
        mutex.withLock {
            // Checked again under the lock because another connect may have joined while this one
            // waited for its socket.
            return if (isSubscribed(payload)) {
                WebSocketConnectResult.AlreadyConnected
            } else {
                // A join that gets no reply in time counts as a timeout, and its channel is left
                withTimeoutOrNull(SUBSCRIPTION_TIMEOUT_MILLIS) {
                    joinChannel(socket, topic, payload)
                } ?: WebSocketConnectResult.Failure.ConnectionTimeout
            }
        }
    }

    private suspend fun joinChannel(
        socket: Socket,
        topic: String,
        payload: Map<String, Any>?,
    ): WebSocketConnectResult {
        // Suspends until a join reply resumes the continuation or the surrounding timeout cancels
        // it.
        return suspendCancellableCoroutine { continuation ->
            val channel = socket.channel(topic, payload)
            continuation.invokeOnCancellation { channel.leave() }
            // The callback cannot suspend, so emitting goes through ioScope; the message is
            // returned unchanged to the channel.
            channel.onMessage {
                ioScope.launch { _messagesFlow.emit(it.toWebSocketMessage()) }
                it
            }
            channel.join()
                .receive(OK) {
                    // isActive stops a late ok from resuming after the timeout, and the null check
                    // keeps a second ok from replacing an existing subscription.
                    if (subscription == null && continuation.isActive) {
                        subscription = Subscription(channel)
                        continuation.resume(WebSocketConnectResult.Success)
                    }
                }.receive(ERROR) { errorMessage ->
                    if (subscription == null) {
                        val webSocketError = WebSocketError(
                            eventType = errorMessage.event,
                            status = errorMessage.status,
                            joinRef = errorMessage.joinRef,
                            payload = errorMessage.payload,
                            throwable = SocketException(SUBSCRIPTION_FAILED_STATUS_TEXT)
                        )

                        continuation.resume(WebSocketConnectResult.Failure.ConnectionError(webSocketError))

                        channel.leave()
                    }
                }
        }
    }

    /**
     * With the default null payload this is a pure check; with a payload it also stores it on the
     * live subscription.
     */
    private fun isSubscribed(payload: Map<String, Any>? = null): Boolean {
        val subscription = subscription

        return if (subscription != null) {
            payload?.let {
                updatePayload(subscription, it)
            }
            true
        } else {
            false
        }
    }

    private fun updatePayload(subscription: Subscription, payload: Map<String, Any>) {
        // Compared by map equality, so an equal map leaves the stored reference in place.
        if (payload != subscription.payload) {
            subscription.payload = payload
        }
    }

    private suspend fun pushMessage(
        subscription: Subscription,
        webSocketMessage: WebSocketMessage
    ): WebSocketSendMessageResult {
        // Whichever of the timeout, ok or error replies arrives first decides the result;
        // safeResume drops any that come later.
        return suspendCancellableCoroutine { continuation ->
            subscription.channel.push(webSocketMessage.eventType, webSocketMessage.payload)
                .receive(TIMEOUT) {
                    continuation.safeResume { WebSocketSendMessageResult.Failure.Timeout }
                }
                .receive(OK) { message ->
                    continuation.safeResume {
                        WebSocketSendMessageResult.Success(message.toWebSocketMessage())
                    }
                }
                .receive(ERROR) { errorMessage ->
                    continuation.safeResume {
                        WebSocketSendMessageResult.Failure.WebSocketFailure(
                            WebSocketError(
                                eventType = errorMessage.event,
                                status = errorMessage.status,
                                joinRef = errorMessage.joinRef,
                                payload = errorMessage.payload
                            )
                        )
                    }
                }
        }
    }

    private fun <T> CancellableContinuation<T>.safeResume(
        buildValue: () -> T
    ) {
        // The value is built only when it will be used, so a late reply creates no result object.
        if (isActive) {
            resume(buildValue())
        }
    }

    /**
     * Keeps the event, payload and status of a Phoenix message; its join ref is not carried over.
     */
    internal fun Message.toWebSocketMessage() =
        WebSocketMessage(
            event,
            payload,
            status
        )

    companion object {
        // Reply status strings matched by receive on join and push replies.
        private const val OK = "ok"
        private const val TIMEOUT = "timeout"
        private const val ERROR = "error"
        private const val SUBSCRIPTION_FAILED_STATUS_TEXT =
            "Socket was connected but couldn't subscribe to the topic!"
        // Ten seconds for a channel join to be answered before subscribe reports
        // ConnectionTimeout.
        private const val SUBSCRIPTION_TIMEOUT_MILLIS = 10000L
    }
}
