/*
 * Defines a client that connects, updates its payload, sends and disconnects, returning a result
 * type for each, and streams incoming messages as a flow.
 */
package com.zendevia.network.websocket

import kotlinx.coroutines.flow.Flow

interface WebSocketClient {
    val messagesFlow: Flow<WebSocketMessage>

    suspend fun connect(payload: Map<String, Any>?): WebSocketConnectResult

    fun updatePayload(payload: Map<String, Any>): WebSocketUpdatePayloadResult

    suspend fun sendMessage(
        webSocketMessage: WebSocketMessage
    ): WebSocketSendMessageResult

    fun disconnect(): WebSocketDisconnectResult
}
