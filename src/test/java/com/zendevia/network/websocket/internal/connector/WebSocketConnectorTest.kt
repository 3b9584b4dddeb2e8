/*
 * Checks WebSocketConnector on its own against the PhoenixServer stub: connect reuses one socket,
 * messageFlow carries incoming frames, and a server-side close reaches listeners added with
 * addCloseListener.
 */
package com.zendevia.network.websocket.internal.connector

import com.zendevia.network.websocket.WebSocketConfig
import com.zendevia.network.websocket.internal.client.DefaultWebSocketClient
import com.zendevia.network.websocket.internal.connector.WebSocketConnectionResponse.Connected
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.PhoenixServer

@RunWith(RobolectricTestRunner::class)
class WebSocketConnectorTest {
    @Test
    fun connectorReusesItsSocketAndReportsMessagesAndClose() = runBlocking {
        val server = PhoenixServer()
        val connector = WebSocketConnector(WebSocketConfig("connector", server.start(), false))
        val closed = CountDownLatch(1)
        connector.addCloseListener { closed.countDown() }

        val socket = (connector.connect() as Connected).socket
        // A second connect returns the same socket object and opens no second upgrade request.
        assertSame(socket, (connector.connect() as Connected).socket)
        assertEquals(1, server.requestCount)

        // Collection starts before the join, so the first frame seen is the stub's phx_reply to
        // that join.
        val message = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(5000) { connector.messageFlow.first() } }
        DefaultWebSocketClient("room:lobby", connector).connect(null)
        assertEquals("phx_reply", message.await().eventType)

        server.closeAllSockets()
        // The latch counts down in the close listener, and await gives false if that doesn't
        // happen within 5 s.
        assertTrue(closed.await(5, TimeUnit.SECONDS))
        server.shutdown()
    }
}
