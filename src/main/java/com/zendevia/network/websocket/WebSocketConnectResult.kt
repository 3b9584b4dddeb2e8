/*
 * Connect outcome: success, already connected, or a failure, either a timeout or an error carrying
 * details.
 */
package com.zendevia.network.websocket

sealed interface WebSocketConnectResult {

    object Success : WebSocketConnectResult

    object AlreadyConnected : WebSocketConnectResult

    sealed interface Failure : WebSocketConnectResult {
        object ConnectionTimeout : Failure
        data class ConnectionError(val error: WebSocketError) : Failure
    }
}
