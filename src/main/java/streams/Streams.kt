/*
 * Declares a suspending value stream and the collector it emits into.
 */
package streams

interface ValueStream {
    suspend fun collect(collector: ValueCollector)
}

interface ValueCollector {
    suspend fun emit(value: Any?)
}
