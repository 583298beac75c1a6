/*
 * Holds listener state: refresh sets listening to whether current is non-null.
 */
package bridges

class ListenerBridge(val owner: ListenerOwner)

class ListenerOwner {
    var current: Any? = null
    var listening = false

    fun refresh() {
        listening = current != null
    }
}
