/*
 * The result of one connection attempt: either the Socket to use or the WebSocketError explaining
 * the failure.
 */
package com.zendevia.network.websocket.internal.connector

import com.zendevia.network.websocket.WebSocketError
import com.zendevia.phoenixframework.Socket

sealed interface WebSocketConnectionResponse {
    data class Connected(val socket: Socket) : WebSocketConnectionResponse
    data class Failed(val error: WebSocketError) : WebSocketConnectionResponse
}
