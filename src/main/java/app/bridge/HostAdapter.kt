/*
 * Bundles many unrelated adapter roles into one class whose behaviour all runs through the single
 * `delegate` field. A constructor either takes the delegate directly or builds one from an integer
 * type code, and each method then casts `delegate` to the one type it needs. An instance therefore
 * serves only the methods that match what it holds; any other call fails with a
 * ClassCastException. The roles cover codec input queuing, track-group assembly, handler
 * scheduling, header multimaps, text-layout bounds, XML manifest parsing, breadcrumb serialization
 * and profile-install result logging, and many interface methods return fixed values. Companion
 * helpers parse duration and byte-size strings and count grid rows.
 */
package app.bridge

import bridges.ListenerBridge
import codec.InputQueue
import collect.Checks
import collect.ListBuilder
import collect.ListMap
import common.LogUtil
import crypto.CryptoData
import crypto.EmptyStateSource
import dash.SegmentIndex
import flows.CollectorAdapter
import headers.HeaderNames
import loading.StreamParser
import locations.SegmentLocation
import manifest.ManifestParser
import media.MediaConstants
import media.ParseFailure
import media.TrackFormat
import media.TrackGroup
import options.ConfigOwner
import options.ConfigState
import options.OptionsLoader
import options.ResultListener
import profiles.InstallCallback
import scheduler.TaskListener
import segments.BoundedMap
import segments.TrackHolder
import signals.ListenerSink
import signals.SignalListener
import source.ContinuousLoader
import source.LoadCallback
import source.TrackGroups
import stream.SourceInputStream
import streams.ValueCollector
import streams.ValueStream
import tasks.ScheduledTask
import tasks.SchedulerHost
import tasks.TaskCallback
import tasks.TaskOwner

import android.media.MediaCodec
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.Layout
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.util.SparseArray
import android.util.SparseIntArray
import android.view.MenuItem

import androidx.profileinstaller.ProfileInstallReceiver
import androidx.profileinstaller.ProfileInstaller

import io.sentry.Breadcrumb
import io.sentry.IVersionDetector
import io.sentry.SentryLevel
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.android.core.V_2
import io.sentry.cache.PersistingScopeObserver
import io.sentry.g0_2
import io.sentry.k1_2
import io.sentry.util.LazyEvaluator

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter

import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

class HostAdapter :
    SegmentIndex,
    LoadCallback,
    ValueStream,
    InputQueue,
    InstallCallback,
    ListenerSink,
    TaskListener,
    StreamParser,
    IVersionDetector,
    io.sentry.android.replay.util.k_2,
    io.sentry.cache.tape.e_2 {
    /**
     * Wraps an existing object, so the adapter forwards to whatever was passed; `setListener` uses
     * this to wrap a SignalListener.
     */
    constructor(
        delegate: Any?,
    ) {
        this.delegate = delegate
    }

    /**
     * Single shared target for every role. Its runtime type decides which methods work: each
     * method casts it without checking first.
     */
    @JvmField
    var delegate: Any? = null

    /**
     * Delegates to type code 17 first so `delegate` already holds the builder that `addHeader`
     * casts to; the three headers are then added in order, and Session only when non-null.
     */
    constructor(userAgent: String, sequence: Int, session: String?) : this(17) {
        addHeader("User-Agent", userAgent)
        addHeader("CSeq", sequence.toString())
        if (session != null) {
            addHeader("Session", session)
        }
    }

    /**
     * Leaves `delegate` null, which is the state `getOrCreateUser` expects before its first call.
     */
    constructor()

    /**
     * Each known code installs one concrete delegate, and any unlisted code gets a plain Any()
     * that no cast in this class accepts.
     */
    constructor(delegateType: Int) {
        when (delegateType) {
            24 -> {
                this.delegate =
                    io.sentry.android.core.P_2(
                        g0_2.j,
                    )
            }

            27 -> {
                this.delegate =
                    LazyEvaluator(
                        io.sentry.android.core.N_2(
                            11,
                        ),
                    )
            }

            5 -> {
                this.delegate = BoundedMap(
                    5,
                    1.0f,
                    false,
                )
            }

            17 -> {
                this.delegate = io.sentry.util.i_2()
            }

            7 -> {
                this.delegate = SparseArray<Any>()
            }

            28 -> {
                this.delegate =
                    io.sentry.transport.n_2()
            }

            // A parser-factory failure is rethrown as a RuntimeException, so the constructor never
            // finishes with a null factory for `parseXml`.
            20 ->
                this.delegate =
                    try {
                        XmlPullParserFactory.newInstance()
                    } catch (e: XmlPullParserException) {
                        throw RuntimeException("Couldn't create XmlPullParserFactory instance", e)
                    }
            15 ->
                this.delegate = SparseIntArray()

            else -> {
                this.delegate = Any()
            }
        }
    }

    /**
     * Fixed answers that ignore their arguments and `delegate`.
     */
    fun getDefaultId() = MediaConstants.DEFAULT_UUID

    fun getMaxCount(): Int = 1

    fun isSupported(name: String) = false

    fun resolveConfig(config: TrackFormat): ConfigState {
        return ConfigState.DEFAULT
    }

    /**
     * Creates the object lazily on the first call and reuses it after that; if `delegate` already
     * holds another type, the cast throws.
     */
    fun getOrCreateUser(): io.sentry.protocol.c_2 {
        if (delegate == null) {
            delegate = io.sentry.protocol.c_2()
        }

        return delegate as io.sentry.protocol.c_2
    }

    /**
     * Always 0 whatever position is passed.
     */
    override fun getPositionUs(position: Long): Long {
        return 0L
    }

    /**
     * Runs once per finished track set. `pendingCount` counts down, and only the call that brings
     * it to zero or below builds the result. It makes two passes: the first sizes the array and
     * the second copies each set's groups in order. With sets of 2 and 3 groups, the array has 5
     * slots filled as indices 0–1, then 2–4. `trackGroups` is assigned before `onReady` so the
     * listener sees the finished groups.
     */
    fun buildTrackGroups() {
        val holder = delegate as TrackHolder
        holder.pendingCount -= 1
        if (holder.pendingCount > 0) return
        var total = 0
        for (trackSet in holder.trackSets) {
            trackSet.checkPrepared()
            total += trackSet.groups.length
        }
        val groups = arrayOfNulls<TrackGroup>(total)
        var index = 0
        for (trackSet in holder.trackSets) {
            trackSet.checkPrepared()
            val count = trackSet.groups.length
            var i = 0
            while (i < count) {
                trackSet.checkPrepared()
                groups[index] = trackSet.groups.get(i)
                i++
                index++
            }
        }
        holder.trackGroups = TrackGroups(groups)
        holder.listener.onReady(holder)
    }

    override fun setParameters(params: Bundle) {
        (delegate as MediaCodec).setParameters(params)
    }

    override fun isReady() = true

    /**
     * Wraps the caller's collector in a CollectorAdapter before collecting from the delegate
     * stream, so values pass through that adapter first.
     */
    override suspend fun collect(collector: ValueCollector) {
        (delegate as ValueStream).collect(
            CollectorAdapter(
                collector,
                1,
            ),
        )
    }

    override fun release() {
    }

    /**
     * The offset passed to the codec is always 0, and the crypto info comes from `cryptoData`.
     */
    override fun queueSecureInput(
        index: Int,
        cryptoData: CryptoData,
        timeUs: Long,
        flags: Int,
    ) {
        (delegate as MediaCodec).queueSecureInputBuffer(
            index,
            0,
            cryptoData.info,
            timeUs,
            flags,
        )
    }

    /**
     * Returns the same constant no matter what the arguments are.
     */
    override fun getUnsetTime(first: Long, second: Long): Long = -9223372036854775807L

    /**
     * Queues `size` bytes starting at offset 0 of the codec input buffer `index`.
     */
    override fun queueInput(
        index: Int,
        size: Int,
        timeUs: Long,
        flags: Int,
    ) {
        (delegate as MediaCodec).queueInputBuffer(
            index,
            0,
            size,
            timeUs,
            flags,
        )
    }

    override fun start() {
    }

    override fun flush() {
    }

    /**
     * Removes only the callbacks and messages posted with `owner` as token, and leaves other
     * owners' work on the handler.
     */
    override fun removeCallbacks(
        owner: TaskOwner,
        item: MenuItem,
    ) {
        (delegate as SchedulerHost).handler.removeCallbacksAndMessages(
            owner,
        )
    }

    /**
     * Clears every pending callback and message on the handler, since a null token matches all of
     * them. It then finds the first entry whose owner is the same instance (===) as `owner`. It
     * posts a ScheduledTask carrying the next entry, or null for the last entry, tagged with
     * `owner` and due 200 ms after the current uptime. If no entry matches, nothing is posted, but
     * the handler has still been cleared.
     */
    override fun scheduleCallback(
        owner: TaskOwner,
        callback: TaskCallback,
    ) {
        val schedulerHost = delegate as SchedulerHost
        val handler = schedulerHost.handler
        handler.removeCallbacksAndMessages(null)
        val list = schedulerHost.entries
        val size = list.size
        for (i in 0 until size) {
            if (owner === list[i].owner) {
                handler.postAtTime(
                    ScheduledTask(
                        this,
                        if (i + 1 <
                            list.size
                        ) {
                            list[i + 1]
                        } else {
                            null
                        },
                        callback,
                        owner,
                    ),
                    owner,
                    SystemClock.uptimeMillis() + 200L,
                )
                return
            }
        }
    }

    override fun getDurationUs(
        first: Long,
        second: Long,
    ): Long = 0L

    override fun getPlaybackPosition(): Long = 0L

    override fun getOffset(
        first: Long,
        second: Long,
    ): Long = 0L

    fun getEmptyState(): EmptyStateSource? {
        return null
    }

    /**
     * Returns `second` unchanged and ignores `first`.
     */
    override fun resolveTime(
        first: Long,
        second: Long,
    ) = second

    /**
     * Returns null when `delegate` is null; any other non-ConfigOwner value throws on the cast.
     */
    fun getOwner(): ConfigOwner? {
        return delegate as ConfigOwner?
    }

    override fun toTimeUnit(
        first: Long,
    ): Long = 1L

    override fun adjustTimestamp(
        first: Long,
        second: Long,
    ) = 1L

    /**
     * Checks only on SDK 26 through 28 and returns at once on every other version. The caller must
     * be this app's own package; a null calling package is rejected as well. The context is
     * asserted non-null, so a missing context throws NullPointerException.
     */
    fun checkUriPermission(provider: V_2) {
        val sdkInt = Build.VERSION.SDK_INT
        if (sdkInt >= 26 && sdkInt <= 28) {
            val callingPackage = provider.getCallingPackage()
            val packageName = provider.getContext()!!.getPackageName()
            if (callingPackage == null || !callingPackage.equals(packageName)) {
                throw SecurityException(
                    "Provider does not allow for granting of Uri permissions",
                )
            }
        }
    }

    fun onEvent(listener: ResultListener) {
    }

    fun onFailure(listener: ResultListener) {
    }

    override fun shutdown() {
    }

    /**
     * Clears the current adapter before `refresh`, so the refresh runs with no listener attached.
     */
    override fun onCancel() {
        val owner = (delegate as ListenerBridge).owner
        owner.current = null
        owner.refresh()
    }

    /**
     * Always logs. The event is posted only when the dispatcher has a handler; without one, the
     * error is logged and not dispatched.
     */
    fun onAudioSinkError(exc: Exception) {
        LogUtil.error(
            "MediaCodecAudioRenderer",
            "Audio sink error",
            exc,
        )
        val events = (delegate as AudioRenderer).eventDispatcher
        val handler = events.handler
        if (handler != null) {
            handler.post(
                EventTask(
                    events,
                    exc,
                    8,
                ),
            )
        }
    }

    /**
     * Trims characters up to and including space from both ends, normalizes the name and validates
     * the pair before storing it. The map is created lazily on first use. Each name maps to a list
     * created with room for 4, and values are appended, so repeated names keep all their values in
     * insertion order. For example, adding "Accept" twice stores both values under the one key.
     */
    fun addHeader(name: String, value: String) {
        val builder = delegate as io.sentry.util.i_2
        val headerName = HeaderNames.normalize(name.trim { it <= ' ' })
        val headerValue = value.trim { it <= ' ' }
        Checks.checkEntry(headerName, headerValue)
        var map = builder.j as ListMap?
        if (map == null) {
            map = ListMap.create()
            builder.j = map
        }
        var values = map.get(headerName)
        if (values == null) {
            Checks.checkNonNegative(4, "expectedSize")
            values = ListBuilder(4)
            var target = builder.j as ListMap?
            if (target == null) {
                target = ListMap.create()
                builder.j = target
            }
            target.put(headerName, values)
        }
        values.add(headerValue)
    }

    /**
     * Splits each line at its first colon plus one optional whitespace character, so "Session:
     * ab:cd" gives name "Session" and value "ab:cd". Lines without a colon are skipped, and an
     * element that is not a String throws on the cast.
     */
    fun addHeaderLines(lines: List<*>) {
        for (i in 0 until lines.size) {
            val line = lines[i] as String
            val parts = line.split(Regex(":\\s?"), 2)
            if (parts.size == 2) {
                addHeader(parts[0], parts[1])
            }
        }
    }

    /**
     * Wraps the listener in a new adapter whose delegate is the listener itself, stores it as the
     * owner's current adapter, and then refreshes.
     */
    override fun setListener(listener: SignalListener) {
        val adapter = HostAdapter(listener)
        val owner = (delegate as ListenerBridge).owner
        owner.current = adapter
        owner.refresh()
    }

    /**
     * Forwards the request to the holder's listener and passes the holder, not the loader.
     */
    override fun onContinueLoadingRequested(source: ContinuousLoader) {
        val holder = delegate as TrackHolder
        holder.listener.onMoreRequested(holder)
    }

    /**
     * `f`, `u` and `D` pass straight through to the layout's line count, line top and line bottom.
     */
    override fun f(): Int = (delegate as Layout).getLineCount()

    override fun u(line: Int): Int = (delegate as Layout).getLineTop(line)

    override fun D(line: Int): Int = (delegate as Layout).getLineBottom(line)

    override fun logCompressed() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    /**
     * After logging, the code is always passed on to the receiver. For error codes, `obj` must be
     * a Throwable or null, otherwise the cast throws.
     */
    override fun onResultCode(
        code: Int,
        obj: Any?,
    ) {
        val str =
            when (code) {
                ProfileInstaller.RESULT_INSTALL_SUCCESS -> "RESULT_INSTALL_SUCCESS"
                ProfileInstaller.RESULT_ALREADY_INSTALLED -> "RESULT_ALREADY_INSTALLED"
                ProfileInstaller.RESULT_UNSUPPORTED_ART_VERSION -> "RESULT_UNSUPPORTED_ART_VERSION"
                ProfileInstaller.RESULT_NOT_WRITABLE -> "RESULT_NOT_WRITABLE"
                ProfileInstaller.RESULT_DESIRED_FORMAT_UNSUPPORTED -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
                ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
                ProfileInstaller.RESULT_IO_EXCEPTION -> "RESULT_IO_EXCEPTION"
                ProfileInstaller.RESULT_PARSE_EXCEPTION -> "RESULT_PARSE_EXCEPTION"
                ProfileInstaller.RESULT_INSTALL_SKIP_FILE_SUCCESS -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
                ProfileInstaller.RESULT_DELETE_SKIP_FILE_SUCCESS -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
                else -> ""
            }
        // A missing baseline profile, an IO exception and a parse exception are logged as errors,
        // with obj passed as the throwable. Other codes are debug logs, and unknown codes log an
        // empty string.
        if (code != ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND &&
            code != ProfileInstaller.RESULT_IO_EXCEPTION &&
            code != ProfileInstaller.RESULT_PARSE_EXCEPTION
        ) {
            Log.d(
                "ProfileInstaller",
                str,
            )
        } else {
            Log.e(
                "ProfileInstaller",
                str,
                obj as Throwable?,
            )
        }
        (delegate as ProfileInstallReceiver).setResultCode(
            code,
        )
    }

    /**
     * When the text is ellipsized to a positive width narrower than the layout, the left edge is
     * reported as 0. For example, width 300 and ellipsized width 200 give 0.0; otherwise the
     * line's own left edge is used.
     */
    override fun E(line: Int): Float {
        val textLayout = delegate as Layout
        return if (textLayout.getEllipsizedWidth() > 0 &&
            textLayout.getEllipsizedWidth() < textLayout.getWidth()
        ) {
            0.0f
        } else {
            textLayout.getLineLeft(line)
        }
    }

    /**
     * Mirrors `E`. For width 300 and ellipsized width 200 it returns 200.0, and for an ellipsized
     * width of 0 or a width of at least 300 it returns the line's right edge.
     */
    override fun g(line: Int): Float {
        val textLayout = delegate as Layout
        if (textLayout.getEllipsizedWidth() <= 0 ||
            textLayout.getEllipsizedWidth() >= textLayout.getWidth()
        ) {
            return textLayout.getLineRight(line)
        }
        return textLayout.getEllipsizedWidth().toFloat()
    }

    /**
     * Picks the foreground colour of the span that covers the most characters. Ties keep the first
     * span found because the comparison is strict, and spans with no start or end are skipped. It
     * returns null for plain text or when no span qualifies. The OR forces full alpha: 0x00112233
     * becomes 0xFF112233.
     */
    override fun l(): Int? {
        val layout = delegate as Layout

        if (layout.getText() !is Spanned) {
            return null
        }

        val spans =
            (layout.getText() as Spanned).getSpans<ForegroundColorSpan>(
                0,
                layout.getText().length,
                ForegroundColorSpan::class.java,
            )

        var maxLength = Integer.MIN_VALUE

        var longestSpan: ForegroundColorSpan? = null

        for (span in spans) {
            val spanStart = (layout.getText() as Spanned).getSpanStart(span)
            val spanEnd = (layout.getText() as Spanned).getSpanEnd(span)
            if (spanStart != -1 && spanEnd != -1) {
                val spanLength = spanEnd - spanStart
                if (spanLength > maxLength) {
                    maxLength = spanLength
                    longestSpan = span
                }
            }
        }

        val color: Int? = longestSpan?.foregroundColor

        return color?.or(0xFF000000.toInt())
    }

    /**
     * Ignores the position and returns the delegate as the single location.
     */
    override fun getSegmentLocation(position: Long) = delegate as SegmentLocation?

    override fun parseXml(
        uri: Uri,
        input: SourceInputStream,
    ): Any? {
        // Each call makes a fresh pull parser from the shared factory. A null encoding lets the
        // parser detect the encoding from the input.
        try {
            val newPullParser = (delegate as XmlPullParserFactory).newPullParser()
            newPullParser.setInput(input, null)
            return ManifestParser(uri.toString()).parse(newPullParser)
        } catch (e: XmlPullParserException) {
            // An IOException wrapped inside the parser exception is unwrapped and rethrown as
            // itself, so read failures stay I/O errors; every other failure is reported as
            // malformed input.
            if (e.getDetail() is IOException) {
                throw e.getDetail() as IOException
            }
            throw ParseFailure.malformed(null, e)
        }
    }

    /**
     * Reads the bytes as text and deserializes one Breadcrumb. `use` closes the reader on every
     * path. Any Throwable is logged at ERROR and turned into null, so a corrupt entry does not
     * throw to the caller.
     */
    override fun A(bytes: ByteArray): Any? {
        val persistingScopeObserver = delegate as PersistingScopeObserver
        try {
            BufferedReader(
                InputStreamReader(
                    ByteArrayInputStream(bytes),
                    PersistingScopeObserver.f,
                ),
            ).use { bufferedReader ->
                return persistingScopeObserver
                    .a
                    .getSerializer()
                    .a(
                        bufferedReader,
                        Breadcrumb::class.java,
                    )
            }
        } catch (th: Throwable) {
            persistingScopeObserver.a.getLogger().V(
                SentryLevel.ERROR,
                th,
                "Error reading entity from scope cache",
            )
            return null
        }
    }

    /**
     * Writes the breadcrumb in the same text form that `A` reads back. Closing the writer through
     * `use` flushes it and also closes `outputStream`. Unlike `A`, failures here propagate, and a
     * non-Breadcrumb argument throws on the cast.
     */
    override fun j(
        comparable: Comparable<*>,
        outputStream: OutputStream,
    ) {
        val breadcrumb = comparable as Breadcrumb
        BufferedWriter(
            OutputStreamWriter(
                outputStream,
                PersistingScopeObserver.f,
            ),
        ).use { bufferedWriter ->
            (delegate as PersistingScopeObserver).a.getSerializer().b(
                breadcrumb,
                bufferedWriter,
            )
        }
    }

    /**
     * Needs a SentryAndroidOptions delegate, and passes its fatal logger to the check.
     */
    override fun n(): Boolean =
        k1_2
            .d()
            .c(
                (delegate as SentryAndroidOptions).getFatalLogger(),
            )

    companion object {
        // Always ends in a NullPointerException after creating its helpers.
        @JvmStatic
        fun emptyConfig(ds: io.sentry.config.a_2): OptionsLoader {
            io.sentry.internal.debugmeta.b(14)
            HashMap<Any, Any>()
            throw NullPointerException()
        }

        @JvmStatic
        fun parseDuration(s: String): Double? {
            val trimmed = s.trim { it <= ' ' }
            try {
                if (trimmed == "0") return 0.0
                if (trimmed.endsWith("ms")) {
                    return trimmed.substring(0, trimmed.length - 2).toDouble()
                } else if (trimmed.endsWith("ns")) {
                    return trimmed.substring(0, trimmed.length - 2).toDouble() / 1e6
                } else if (trimmed.endsWith("us")) {
                    return trimmed.substring(0, trimmed.length - 2).toDouble() / 1e3
                } else if (trimmed.endsWith("s")) {
                    return trimmed.substring(0, trimmed.length - 1).toDouble() * 1e3
                }
            } catch (e: NumberFormatException) {
            }
            return null
        }

        @JvmStatic
        fun isTokenChar(c: Int) = (48 <= c && c <= 57) || (c == 35) || (c == 42)

        @JvmStatic
        fun countRows(
            itemCount: Int,
            maxSpanCount: Int,
        ): Int {
            var span = 0
            var row = 0

            for (i in 0 until itemCount) {
                span += 1

                if (span == maxSpanCount) {
                    row += 1
                    span = 0
                } else if (span > maxSpanCount) {
                    row += 1
                    span = 1
                }
            }

            return if (span + 1 > maxSpanCount) row + 1 else row
        }

        @JvmStatic
        fun parseBytes(s: String): Long? {
            val trimmed = s.trim { it <= ' ' }
            try {
                if (trimmed.endsWith("GB")) {
                    return trimmed.substring(0, trimmed.length - 2).toLong() * 1024 * 1024 * 1024
                } else if (trimmed.endsWith("MB")) {
                    return trimmed.substring(0, trimmed.length - 2).toLong() * 1024 * 1024
                } else if (trimmed.endsWith("KB")) {
                    return trimmed.substring(0, trimmed.length - 2).toLong() * 1024
                } else if (trimmed.endsWith("B")) {
                    return trimmed.substring(0, trimmed.length - 1).toLong()
                }
            } catch (e: NumberFormatException) {
            }
            return null
        }
    }
}
