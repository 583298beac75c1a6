/*
 * Declares parsing XML from a source stream, given its URI.
 */
package loading

import android.net.Uri
import stream.SourceInputStream

interface StreamParser {
    fun parseXml(uri: Uri, input: SourceInputStream): Any?
}
