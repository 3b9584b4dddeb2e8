package com.zendevia.network.websocket

import com.zendevia.network.websocket.internal.client.DefaultWebSocketClient
import com.zendevia.network.websocket.internal.connector.WebSocketConnector
import java.util.concurrent.ConcurrentHashMap

object WebSocketClientFactory {

    // One shared connector per config, created lazily with double-checked locking; the concurrent
    // map keeps the unlocked read safe while another thread writes under the lock
    private val connectorInstances = ConcurrentHashMap<WebSocketConfig, WebSocketConnector>()

    /**
     * The lock is taken only on a miss, and getOrPut rechecks inside it, so each config gets one
     * connector.
     */
    private fun getConnectorInstance(webSocketConfig: WebSocketConfig): WebSocketConnector =
        connectorInstances[webSocketConfig] ?: synchronized(this) {
            connectorInstances.getOrPut(webSocketConfig) {
                WebSocketConnector(webSocketConfig)
            }
        }

    /**
     * Each call builds a new client; clients made with equal configs share one connector.
     */
    fun create(
        webSocketConfig: WebSocketConfig,
        channelName: String
    ): WebSocketClient =
        DefaultWebSocketClient(
            channelName,
            getConnectorInstance(webSocketConfig)
        )
}
