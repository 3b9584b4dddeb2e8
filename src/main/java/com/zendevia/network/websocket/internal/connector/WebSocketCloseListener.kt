package com.zendevia.network.websocket.internal.connector

/**
 * Called by WebSocketConnector when its socket closes.
 */
fun interface WebSocketCloseListener {
    fun onClose()
}
