/*
 * Runs the public client API against the PhoenixServer stub and checks the result objects of
 * connect, sendMessage, updatePayload and disconnect, as well as what the stub recorded in joins
 * and requestCount. The stub's fixed rules decide each outcome: topics must start with "room:",
 * new_msg needs a non-blank body, and unknown events get no reply.
 */
package com.zendevia.network.websocket

import com.zendevia.network.websocket.WebSocketConnectResult.AlreadyConnected
import com.zendevia.network.websocket.WebSocketConnectResult.Failure.ConnectionError
import com.zendevia.network.websocket.WebSocketConnectResult.Failure.ConnectionTimeout
import com.zendevia.network.websocket.WebSocketConnectResult.Success
import com.zendevia.network.websocket.WebSocketSendMessageResult.Failure.NoConnection
import com.zendevia.network.websocket.WebSocketSendMessageResult.Failure.Timeout
import com.zendevia.network.websocket.WebSocketSendMessageResult.Failure.WebSocketFailure
import java.net.ServerSocket
import java.net.SocketException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import stubs.PhoenixServer

@RunWith(RobolectricTestRunner::class)
class WebSocketClientTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own server and port, and
     * tearDown shuts it down.
     */
    private val server = PhoenixServer()
    private val url = server.start()
    private val hi = WebSocketMessage("new_msg", mapOf("body" to "hi"))

    @After
    fun tearDown() = server.shutdown()

    /**
     * Clients made with the default connectionId and baseUrl have equal configs and so share one
     * socket.
     */
    private fun client(channelName: String = "room:lobby", connectionId: String = "main", baseUrl: String = url, isDebug: Boolean = false) =
        WebSocketClientFactory.create(WebSocketConfig(connectionId, baseUrl, isDebug), channelName)

    @Test
    fun clientsOnEqualConfigsShareOneSocket() = runBlocking {
        val first = client("room:a")
        val second = client("room:b")
        assertNotSame(first, second)
        // Three connects give two upgrade requests: room:a and room:b reuse the "main" socket, and
        // only "other" opens a second one.
        listOf(first, second, client("room:c", connectionId = "other")).forEach { assertEquals(Success, it.connect(null)) }
        assertEquals(2, server.requestCount)
    }

    @Test
    fun connectJoinsWithThePayloadOnce() = runBlocking {
        val client = client()
        assertEquals(Success, client.connect(mapOf("user" to "ann")))
        assertEquals("room:lobby" to mapOf("user" to "ann"), server.joins.single())
        assertEquals(AlreadyConnected, client.connect(mapOf("user" to "bob")))
    }

    @Test
    fun connectFailures() = runBlocking {
        // Topic "lobby" lacks the "room:" prefix, so the stub replies error with reason unmatched
        // topic, and the ConnectionError carries that status, payload and joinRef.
        val refused = (client("lobby").connect(null) as ConnectionError).error
        assertEquals("error", refused.status)
        assertEquals(mapOf("reason" to "unmatched topic"), refused.payload)
        assertNotNull(refused.joinRef)
        assertTrue(refused.throwable is SocketException)

        // Binding port 0 and closing the socket at once leaves a port that nothing listens on, so
        // connect fails with a throwable.
        val port = ServerSocket(0).use { it.localPort }
        assertNotNull((client(baseUrl = "ws://localhost:$port/socket").connect(null) as ConnectionError).error.throwable)

        // Any path other than /socket/websocket gets the stub's 404 with body "no route found",
        // which arrives as errorBody.
        val wrongPath = client(baseUrl = url.replace("/socket", "/other")).connect(null) as ConnectionError
        assertEquals("no route found", wrongPath.error.errorBody)
    }

    @Test
    fun connectTimesOutWithoutJoinReply() = runBlocking {
        // The upgrade succeeds but the empty listener never answers phx_join, so connect gives
        // ConnectionTimeout.
        val silent = MockWebServer().apply { enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {})) }
        assertEquals(ConnectionTimeout, client(baseUrl = silent.url("/socket").toString()).connect(null))
        silent.shutdown()
    }

    @Test
    fun updatedPayloadIsSentOnRejoin() = runBlocking {
        val client = client()
        assertEquals(WebSocketUpdatePayloadResult.Failure.NoConnection, client.updatePayload(mapOf("user" to "bob")))
        client.connect(mapOf("user" to "ann"))
        assertEquals(WebSocketUpdatePayloadResult.Success, client.updatePayload(mapOf("user" to "bob")))
        // After the server-side close, the client must join again; the loop waits up to 50 × 100
        // ms = 5 s for that second join, which must carry the updated payload.
        server.closeAllSockets()
        repeat(50) { if (server.joins.size < 2) Thread.sleep(100) }
        assertEquals(mapOf("user" to "bob"), server.joins.last().second)
    }

    @Test
    fun sendMessageGivesTheReply() = runBlocking {
        val client = client()
        assertEquals(NoConnection, client.sendMessage(hi))
        client.connect(null)
        val reply = (client.sendMessage(hi) as WebSocketSendMessageResult.Success).response
        assertEquals("ok" to hi.payload, reply.status to reply.payload)
        val failure = (client.sendMessage(WebSocketMessage("new_msg", emptyMap())) as WebSocketFailure).error
        assertEquals("error" to mapOf("reason" to "body is required"), failure.status to failure.payload)
        // The stub's when has no branch for "unknown", so no reply comes and sendMessage gives
        // Timeout.
        assertEquals(Timeout, client.sendMessage(WebSocketMessage("unknown", emptyMap())))
    }

    @Test
    fun messagesFlowGetsTheChannelsMessages() = runBlocking {
        val sender = client()
        // A separate connectionId gives the receiver its own socket, which the stub adds to
        // room:lobby's members, so it gets the broadcast.
        val receiver = client(connectionId = "receiver")
        sender.connect(null)
        receiver.connect(null)
        // UNDISPATCHED runs the block up to its first suspension at once, so collection has begun
        // before sendMessage triggers the broadcast.
        val received = async(start = CoroutineStart.UNDISPATCHED) {
            withTimeout(5000) { receiver.messagesFlow.first { it.eventType == "new_msg" } }
        }
        sender.sendMessage(hi)
        assertEquals(hi, received.await())
    }

    @Test
    fun disconnectLeavesTheChannel() = runBlocking {
        val client = client()
        assertEquals(WebSocketDisconnectResult.Failure.NoConnection, client.disconnect())
        client.connect(null)
        assertEquals(WebSocketDisconnectResult.Success, client.disconnect())
        assertEquals(NoConnection, client.sendMessage(hi))
        assertEquals(Success, client.connect(null))
    }

    @Test
    fun onlyDebugClientsLog() = runBlocking {
        // The quiet client writes nothing under tag "Phoenix socket", while a debug client with
        // its own connectionId does.
        client(connectionId = "quiet").connect(null)
        assertTrue(ShadowLog.getLogsForTag("Phoenix socket").isEmpty())
        client(connectionId = "debug", isDebug = true).connect(null)
        assertTrue(ShadowLog.getLogsForTag("Phoenix socket").isNotEmpty())
    }
}
