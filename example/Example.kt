/*
 * The library's caller: joins "room:lobby", prints what messagesFlow brings, sends a message and one
 * without a body, updates the join payload and disconnects. With no URL argument it starts the Phoenix
 * server stand-in (stubs/server) and uses its URL.
 */
package example

import com.zendevia.network.websocket.WebSocketClientFactory
import com.zendevia.network.websocket.WebSocketConfig
import com.zendevia.network.websocket.WebSocketMessage
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import stubs.PhoenixServer

// Objects print their class name, data classes their fields.
private fun show(result: Any) = result.toString().takeUnless { '@' in it } ?: result.javaClass.simpleName

fun main(args: Array<String>) {
    val server = if (args.isEmpty()) PhoenixServer() else null
    val url = args.firstOrNull() ?: server!!.start()
    val client = WebSocketClientFactory.create(WebSocketConfig("example", url, isDebug = false), "room:lobby")
    runBlocking {
        println("connect: ${show(client.connect(mapOf("user" to "example")))}")
        val received = async(start = CoroutineStart.UNDISPATCHED) {
            client.messagesFlow.first { it.eventType == "new_msg" }
        }
        println("sendMessage: ${show(client.sendMessage(WebSocketMessage("new_msg", mapOf("body" to "hello"))))}")
        println("messagesFlow: ${withTimeoutOrNull(5000) { received.await() }}")
        println("sendMessage without body: ${show(client.sendMessage(WebSocketMessage("new_msg", emptyMap())))}")
        println("updatePayload: ${show(client.updatePayload(mapOf("user" to "example", "status" to "away")))}")
        println("disconnect: ${show(client.disconnect())}")
    }
    server?.shutdown()
    // The socket's reconnect and heartbeat threads would keep the JVM alive.
    exitProcess(0)
}
