/*
 * Declares a sink that takes a signal listener and can be cancelled.
 */
package signals

interface ListenerSink {
    fun setListener(listener: SignalListener)

    fun onCancel()
}

interface SignalListener
