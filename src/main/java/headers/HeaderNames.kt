/*
 * Maps header names onto a fixed list of canonical spellings, so input in any letter case gives
 * one key.
 */
package headers

object HeaderNames {
    private val NAMES = listOf(
        "Accept", "Accept-Encoding", "Accept-Language", "Allow", "Authorization", "Bandwidth",
        "Blocksize", "Cache-Control", "Conference", "Connection", "Content-Base", "Content-Encoding",
        "Content-Language", "Content-Length", "Content-Location", "Content-Type", "CSeq", "Date",
        "Expires", "From", "Host", "If-Match", "If-Modified-Since", "Last-Modified", "Location",
        "Proxy-Authenticate", "Proxy-Require", "Public", "Range", "Referer", "Retry-After", "Require",
        "RTP-Info", "Scale", "Session", "Server", "Speed", "Timestamp", "Transport", "Unsupported",
        "User-Agent", "Vary", "Via", "WWW-Authenticate",
    )

    /**
     * The first listed name that matches ignoring case wins, so cseq becomes CSeq; names not in
     * the list come back unchanged.
     */
    @JvmStatic
    fun normalize(name: String) = NAMES.firstOrNull { it.equals(name, ignoreCase = true) } ?: name
}
