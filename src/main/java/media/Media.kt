/*
 * Holds a shared default UUID, an IOException subclass with a factory for malformed input, and
 * empty track format and group types.
 */
package media

import java.io.IOException
import java.util.UUID

object MediaConstants {
    @JvmField
    val DEFAULT_UUID = UUID(0L, 0L)
}

class ParseFailure(message: String?, cause: Throwable?) : IOException(message, cause) {
    companion object {
        @JvmStatic
        fun malformed(message: String?, cause: Throwable?) = ParseFailure(message, cause)
    }
}

class TrackFormat

class TrackGroup
