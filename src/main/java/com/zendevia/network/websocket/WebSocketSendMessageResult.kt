/*
 * Send outcome: success carries the response message; failure is a timeout, no connection, or an
 * error with details.
 */
package com.zendevia.network.websocket

sealed interface WebSocketSendMessageResult {

    data class Success(
        val response: WebSocketMessage
    ) : WebSocketSendMessageResult

    sealed interface Failure : WebSocketSendMessageResult {
        object Timeout : Failure
        object NoConnection : Failure
        data class WebSocketFailure(val error: WebSocketError) : Failure
    }
}
