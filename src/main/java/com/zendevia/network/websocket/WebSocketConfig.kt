/*
 * Data-class equality lets the factory share one connector per equal config.
 */
package com.zendevia.network.websocket

data class WebSocketConfig(
    val connectionId: String,
    val webSocketBaseUrl: String,
    val isDebug: Boolean,
)
