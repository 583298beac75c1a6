/*
 * Holds the URL string of one media segment.
 */
package locations

class SegmentLocation(val url: String)
