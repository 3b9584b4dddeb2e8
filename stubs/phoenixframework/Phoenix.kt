/*
 * Stand-in for the maker's Phoenix client (package com.zendevia.phoenixframework), which no registry
 * serves: only the members this library calls, each handed on to the served JavaPhoenixClient
 * (package org.phoenixframework), which does the protocol work over OkHttp.
 */
package com.zendevia.phoenixframework

import okhttp3.Response

class Socket(url: String) {
    private val socket = org.phoenixframework.Socket(url)

    fun setLogger(logger: (String) -> Unit) {
        socket.logger = logger
    }

    fun isConnected(): Boolean = socket.isConnected

    fun onOpen(callback: () -> Unit) = socket.onOpen(callback)

    fun onClose(callback: () -> Unit) = socket.onClose(callback)

    fun onError(callback: (Throwable, Response?) -> Unit) = socket.onError(callback)

    fun onMessage(callback: (Message) -> Unit) = socket.onMessage { callback(Message(it)) }

    fun removeAllCallbacks() = socket.removeAllCallbacks()

    fun connect() = socket.connect()

    fun channel(topic: String, params: Map<String, Any>?) = Channel(socket.channel(topic, params ?: emptyMap()))
}

class Channel(private val channel: org.phoenixframework.Channel) {
    var params: Map<String, Any?>
        get() = channel.params
        set(value) {
            channel.params = value
        }

    fun onMessage(callback: (Message) -> Message) = channel.onMessage { callback(Message(it)).message }

    fun join() = Push(channel.join())

    fun leave() = Push(channel.leave())

    fun push(event: String, payload: Map<String, Any>) = Push(channel.push(event, payload))
}

class Push(private val push: org.phoenixframework.Push) {
    fun receive(status: String, callback: (Message) -> Unit): Push = apply {
        push.receive(status) { callback(Message(it)) }
    }
}

class Message(internal val message: org.phoenixframework.Message) {
    val event: String get() = message.event

    // JSON null values stay in the map; callers read the payload as Map<String, Any>.
    @Suppress("UNCHECKED_CAST")
    val payload: Map<String, Any> get() = message.payload as Map<String, Any>

    val status: String? get() = message.status

    val joinRef: String? get() = message.joinRef
}
