/*
 * Drops the first count emitted values, then forwards every later one to the wrapped collector.
 */
package flows

import streams.ValueCollector

class CollectorAdapter(
    private val collector: ValueCollector,
    private var count: Int,
) : ValueCollector {
    override suspend fun emit(value: Any?) {
        if (count > 0) {
            count--
        } else {
            collector.emit(value)
        }
    }
}
