/*
 * Event type plus payload; status defaults to null when not given.
 */
package com.zendevia.network.websocket

data class WebSocketMessage(
    val eventType: String,
    val payload: Map<String, Any>,
    val status: String? = null
)
