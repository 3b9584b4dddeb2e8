/*
 * Stand-in for the Phoenix server (an Elixir application that can't be had here): a small Phoenix
 * Channels server on OkHttp's MockWebServer. It upgrades /socket/websocket to a WebSocket, speaks
 * the JSON serializer v2 (frames [join_ref, ref, topic, event, payload]) and answers by plain rules
 * computed from what it receives.
 */
package stubs

import com.google.gson.Gson
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class PhoenixServer {
    private val gson = Gson()
    private val server = MockWebServer().also {
        it.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.requestUrl?.encodedPath == "/socket/websocket") {
                    MockResponse().withWebSocketUpgrade(Listener())
                } else {
                    MockResponse().setResponseCode(404).setBody("no route found")
                }
        }
    }
    private val sockets = CopyOnWriteArrayList<WebSocket>()
    private val members = ConcurrentHashMap<String, MutableSet<WebSocket>>()

    /** Each accepted join's topic and payload, in order. */
    val joins = CopyOnWriteArrayList<Pair<String, Map<*, *>>>()

    /** Every HTTP request, so every WebSocket upgrade, that the server has had. */
    val requestCount get() = server.requestCount

    /** Starts on a free port and gives the URL to hand to WebSocketConfig. */
    fun start(): String {
        server.start()
        return "ws://${server.hostName}:${server.port}/socket"
    }

    fun shutdown() = server.shutdown()

    /** Closes every open socket from the server side. */
    fun closeAllSockets() = sockets.forEach { it.close(1000, "closed by the server") }

    private inner class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets.add(webSocket)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            sockets.remove(webSocket)
            webSocket.close(code, null)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val (joinRef, ref, topic, event, payload) = gson.fromJson(text, List::class.java)
            topic as String
            payload as Map<*, *>
            fun reply(status: String, response: Map<*, *>) = webSocket.send(
                gson.toJson(listOf(joinRef, ref, topic, "phx_reply", mapOf("status" to status, "response" to response)))
            )
            when (event) {
                "heartbeat" -> reply("ok", emptyMap<String, Any>())
                "phx_join" -> if (topic.startsWith("room:")) {
                    joins.add(topic to payload)
                    members.getOrPut(topic) { ConcurrentHashMap.newKeySet() }.add(webSocket)
                    reply("ok", emptyMap<String, Any>())
                } else {
                    reply("error", mapOf("reason" to "unmatched topic"))
                }
                "phx_leave" -> {
                    members[topic]?.remove(webSocket)
                    reply("ok", emptyMap<String, Any>())
                }
                "new_msg" -> if ((payload["body"] as? String).isNullOrBlank()) {
                    reply("error", mapOf("reason" to "body is required"))
                } else {
                    reply("ok", payload)
                    val broadcast = gson.toJson(listOf(null, null, topic, event, payload))
                    members[topic]?.forEach { it.send(broadcast) }
                }
            }
        }
    }
}
