/*
 * Describes a socket error by event, status and payload, with optional cause and raw body.
 */
package com.zendevia.network.websocket

data class WebSocketError(
    val eventType: String,
    val status: String?,
    val joinRef: String?,
    val payload: Map<String, Any>,
    val throwable: Throwable? = null,
    val errorBody: String? = null,
)
