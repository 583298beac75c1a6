/*
 * Exposes an array of track groups by length and index, next to loading callback interfaces.
 */
package source

import media.TrackGroup

interface LoadCallback {
    fun onContinueLoadingRequested(source: ContinuousLoader)
}

interface ContinuousLoader

class TrackGroups(private val groups: Array<TrackGroup?>) {
    val length = groups.size

    fun get(index: Int) = groups[index]
}
