/*
 * Wraps an event listener and an optional handler; running an EventTask calls the listener with
 * its stored type and payload.
 */
package app.bridge

import android.os.Handler

class AudioRenderer(val eventDispatcher: EventDispatcher)

class EventDispatcher(val handler: Handler?, val listener: (type: Int, payload: Any?) -> Unit)

class EventTask(
    private val events: EventDispatcher,
    private val payload: Any?,
    private val type: Int,
) : Runnable {
    override fun run() {
        events.listener(type, payload)
    }
}
