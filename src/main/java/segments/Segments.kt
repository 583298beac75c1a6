/*
 * Holds track sets awaiting preparation for a listener, and provides a LinkedHashMap capped at a
 * fixed size.
 */
package segments

import source.ContinuousLoader
import source.TrackGroups

class TrackHolder(val trackSets: List<TrackSet>, val listener: Listener) {
    var pendingCount = trackSets.size
    var trackGroups: TrackGroups? = null

    interface Listener {
        fun onReady(holder: TrackHolder)

        fun onMoreRequested(holder: TrackHolder)
    }
}

class TrackSet : ContinuousLoader {
    lateinit var groups: TrackGroups

    /**
     * Throws IllegalStateException until groups has been assigned.
     */
    fun checkPrepared() = check(::groups.isInitialized) { "Track set is not prepared" }
}

class BoundedMap(
    private val maxSize: Int,
    loadFactor: Float,
    accessOrder: Boolean,
) : LinkedHashMap<Any?, Any?>(maxSize, loadFactor, accessOrder) {
    /**
     * Once a put pushes the size past maxSize, the eldest entry goes: with 5, putting keys 0 to 5
     * leaves keys 1 to 5.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Any?, Any?>?) = size > maxSize
}
