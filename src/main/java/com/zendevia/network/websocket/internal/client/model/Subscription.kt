/*
 * Wraps a Channel so reading or writing payload goes straight to that channel's params, with no
 * separate copy.
 */
package com.zendevia.network.websocket.internal.client.model

import com.zendevia.phoenixframework.Channel

internal data class Subscription(
    val channel: Channel,
) {
    var payload: Map<String, Any?>
        get() = channel.params
        set(value) {
            channel.params = value
        }
}
