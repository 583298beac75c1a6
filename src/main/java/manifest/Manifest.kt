/*
 * Collects every BaseURL element, in document order, into a manifest's segment list.
 */
package manifest

import locations.SegmentLocation
import java.net.URI
import org.xmlpull.v1.XmlPullParser

class Manifest(val uri: String, val segments: List<SegmentLocation>)

class ManifestParser(private val uri: String) {
    fun parse(parser: XmlPullParser): Manifest {
        val segments = ArrayList<SegmentLocation>()
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG && parser.name == "BaseURL") {
                segments.add(SegmentLocation(URI(uri).resolve(parser.nextText().trim()).toString()))
            }
        }
        return Manifest(uri, segments)
    }
}
