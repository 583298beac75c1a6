/*
 * Declares a segment index: time lookups and conversions on Long values, a lookup of the segment
 * location at a position, which may be null, and a readiness check.
 */
package dash

import locations.SegmentLocation

interface SegmentIndex {
    fun getPositionUs(position: Long): Long

    fun getDurationUs(first: Long, second: Long): Long

    fun getPlaybackPosition(): Long

    fun getOffset(first: Long, second: Long): Long

    fun getUnsetTime(first: Long, second: Long): Long

    fun resolveTime(first: Long, second: Long): Long

    fun toTimeUnit(first: Long): Long

    fun adjustTimestamp(first: Long, second: Long): Long

    fun getSegmentLocation(position: Long): SegmentLocation?

    fun isReady(): Boolean
}
