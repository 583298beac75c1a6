/*
 * Exercises each role of HostAdapter, built from different constructor arguments, against
 * Robolectric's Android classes, the Sentry stubs and small recorders. Timing tests advance the
 * main looper by hand, so posted work runs only when a test says so. Many assertions read the
 * adapter's delegate, whose type follows the constructor argument.
 */
package app.bridge

import android.content.BroadcastReceiver
import android.media.MediaCodec
import android.media.MediaFormat
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.util.SparseArray
import android.util.SparseIntArray
import androidx.profileinstaller.ProfileInstallReceiver
import bridges.ListenerBridge
import bridges.ListenerOwner
import io.sentry.Breadcrumb
import io.sentry.SentryOptions
import io.sentry.android.core.N_2
import io.sentry.android.core.P_2
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.android.core.V_2
import io.sentry.cache.PersistingScopeObserver
import io.sentry.config.a_2
import io.sentry.g0_2
import io.sentry.k1_2
import io.sentry.transport.n_2
import io.sentry.util.LazyEvaluator
import io.sentry.util.i_2
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import locations.SegmentLocation
import manifest.Manifest
import media.ParseFailure
import media.TrackFormat
import media.TrackGroup
import options.ConfigOwner
import options.ConfigState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.util.ReflectionHelpers
import org.xmlpull.v1.XmlPullParserFactory
import segments.BoundedMap
import segments.TrackHolder
import segments.TrackSet
import signals.SignalListener
import source.TrackGroups
import stream.SourceInputStream
import streams.ValueCollector
import streams.ValueStream
import tasks.SchedulerHost
import tasks.TaskEntry
import tasks.TaskOwner

@RunWith(RobolectricTestRunner::class)
class HostAdapterTest {
    private val mainLooper = shadowOf(Looper.getMainLooper())

    private class Recorder : TrackHolder.Listener {
        val events = ArrayList<String>()

        override fun onReady(holder: TrackHolder) {
            events.add("ready")
        }

        override fun onMoreRequested(holder: TrackHolder) {
            events.add("more")
        }
    }

    @Test
    fun requestHeaders() {
        val adapter = HostAdapter("agent", 3, null)
        // Each line is split at the first colon and the value trimmed; known names take their
        // canonical case, unknown ones keep theirs, and a line without a colon adds nothing.
        adapter.addHeaderLines(listOf("cseq: 4", "Range: npt=0:10", "x-custom:1", "no colon"))
        val map = (adapter.delegate as i_2).j as Map<*, *>
        assertEquals(listOf("User-Agent", "CSeq", "Range", "x-custom"), map.keys.toList())
        // cseq: 4 joins the CSeq list seeded with the constructor's 3 rather than replacing it.
        assertEquals(listOf("3", "4"), map["CSeq"])
        assertEquals(listOf("npt=0:10"), map["Range"])
    }

    @Test
    fun trackGroups() {
        val groups = List(3) { TrackGroup() }
        val first = TrackSet().apply { this.groups = TrackGroups(arrayOf(groups[0])) }
        val second = TrackSet().apply { this.groups = TrackGroups(arrayOf(groups[1], groups[2])) }
        val recorder = Recorder()
        val holder = TrackHolder(listOf(first, second), recorder)
        val adapter = HostAdapter(holder)
        // With two sets, the first call leaves trackGroups null and only the second builds it.
        adapter.buildTrackGroups()
        assertNull(holder.trackGroups)
        adapter.buildTrackGroups()
        val built = holder.trackGroups!!
        // Groups are concatenated in set order, which gives all three in creation order.
        assertEquals(groups, (0 until built.length).map { built.get(it) })
        adapter.onContinueLoadingRequested(first)
        // Building reports ready, and a set's loading request is passed on as a request for more.
        assertEquals(listOf("ready", "more"), recorder.events)
    }

    @Test
    fun unpreparedTrackSetThrows() {
        val adapter = HostAdapter(TrackHolder(listOf(TrackSet()), Recorder()))
        // With one set the first call must build, and that set's groups were never assigned, hence
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { adapter.buildTrackGroups() }
    }

    /**
     * One entry per owner in list order, on a handler over the main looper.
     */
    private fun hoverAdapter(owners: List<TaskOwner>) =
        HostAdapter(SchedulerHost(Handler(Looper.getMainLooper()), owners.map { TaskEntry(it) }))

    @Test
    fun submenuHover() {
        val owners = List(3) { TaskOwner() }
        val adapter = hoverAdapter(owners)
        val ran = ArrayList<TaskOwner>()
        adapter.scheduleCallback(owners[0]) { ran.add(it) }
        // The callback is delayed by 200 ms: still pending at 199 ms, run one millisecond later.
        mainLooper.idleFor(Duration.ofMillis(199))
        assertTrue(ran.isEmpty())
        mainLooper.idleFor(Duration.ofMillis(1))
        assertEquals(listOf(owners[0]), ran)
        // Only the owner of the entry after the scheduled one closes, matching ScheduledTask.run.
        assertEquals(listOf(true, false, true), owners.map { it.isOpen })
    }

    @Test
    fun submenuHoverLastStrangerAndCancel() {
        val owners = List(2) { TaskOwner() }
        val adapter = hoverAdapter(owners)
        val ran = ArrayList<TaskOwner>()
        adapter.scheduleCallback(owners[1]) { ran.add(it) }
        mainLooper.idleFor(Duration.ofMillis(200))
        assertEquals(listOf(owners[1]), ran)
        // owners[1] holds the last entry, so nothing follows it and both owners stay open.
        assertTrue(owners[0].isOpen && owners[1].isOpen)
        adapter.scheduleCallback(TaskOwner()) { ran.add(it) }
        adapter.scheduleCallback(owners[0]) { ran.add(it) }
        // Within 400 ms, neither the callback for an owner outside every entry nor the cancelled
        // one for owners[0] runs.
        adapter.removeCallbacks(owners[0], RoboMenuItem())
        mainLooper.idleFor(Duration.ofMillis(400))
        assertEquals(1, ran.size)
    }

    @Test
    fun codecInput() {
        // A shadow decoder with 64-byte input and output buffers that copies input to output.
        ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(64, 64) { input, output -> output.put(input) })
        val codec = MediaCodec.createDecoderByType("audio/raw")
        codec.configure(MediaFormat.createAudioFormat("audio/raw", 8000, 1), null, null, 0)
        codec.start()
        val index = codec.dequeueInputBuffer(0)
        codec.getInputBuffer(index)!!.put(ByteArray(10))
        HostAdapter(codec).queueInput(index, 10, 500L, 0)
        val info = MediaCodec.BufferInfo()
        // dequeueOutputBuffer returns a negative code until the shadow codec has output.
        while (codec.dequeueOutputBuffer(info, 0) < 0) {
        }
        // Size 10 and time 500 pass unchanged from queueInput to the output.
        assertEquals(10, info.size)
        assertEquals(500L, info.presentationTimeUs)
    }

    @Test
    fun uriPermission() {
        val provider = V_2().apply { attachInfo(RuntimeEnvironment.getApplication(), null) }
        HostAdapter().checkUriPermission(provider)
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is static and shared by every test, so it is set to 27 for one call and restored
        // in finally.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 27)
        try {
            assertThrows(SecurityException::class.java) { HostAdapter().checkUriPermission(provider) }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun listenerBridge() {
        val owner = ListenerOwner()
        val adapter = HostAdapter(ListenerBridge(owner))
        val listener = object : SignalListener {}
        adapter.setListener(listener)
        // The owner's current becomes a HostAdapter wrapping the listener, not the listener
        // itself.
        assertSame(listener, (owner.current as HostAdapter).delegate)
        assertTrue(owner.listening)
        // onCancel clears current, and listening follows it back to false.
        adapter.onCancel()
        assertNull(owner.current)
        assertFalse(owner.listening)
    }

    @Test
    fun audioSinkError() {
        val events = ArrayList<Pair<Int, Any?>>()
        val error = RuntimeException("sink")
        // A dispatcher with no handler receives nothing: the list ends up with only one pair.
        HostAdapter(AudioRenderer(EventDispatcher(null) { type, payload -> events.add(type to payload) }))
            .onAudioSinkError(error)
        val handler = Handler(Looper.getMainLooper())
        // With a handler, type 8 carrying the same error arrives after the looper idles.
        HostAdapter(AudioRenderer(EventDispatcher(handler) { type, payload -> events.add(type to payload) }))
            .onAudioSinkError(error)
        mainLooper.idle()
        assertEquals(listOf(8 to error), events)
        // The latest log entry under this tag must carry the same throwable.
        val log = ShadowLog.getLogsForTag("MediaCodecAudioRenderer").last()
        assertEquals("Audio sink error", log.msg)
        assertSame(error, log.throwable)
    }

    @Test
    fun valueStream() {
        val upstream = object : ValueStream {
            override suspend fun collect(collector: ValueCollector) {
                for (value in listOf("a", "b", "c")) collector.emit(value)
            }
        }
        val seen = ArrayList<Any?>()
        runBlocking {
            HostAdapter(upstream).collect(
                object : ValueCollector {
                    override suspend fun emit(value: Any?) {
                        seen.add(value)
                    }
                },
            )
        }
        // Of a, b and c, the first is dropped, as CollectorAdapter does with count 1.
        assertEquals(listOf("b", "c"), seen)
    }

    @Test
    fun textLayoutMetrics() {
        val text = SpannableString("short and a much longer line of text to wrap")
        text.setSpan(ForegroundColorSpan(0x00112233), 0, 5, 0)
        text.setSpan(ForegroundColorSpan(0x00445566), 6, 20, 0)
        val layout = StaticLayout.Builder.obtain(text, 0, text.length, TextPaint(), 100).build()
        val adapter = HostAdapter(layout)
        assertEquals(layout.lineCount, adapter.f())
        assertEquals(layout.getLineTop(0), adapter.u(0))
        assertEquals(layout.getLineBottom(0), adapter.D(0))
        assertEquals(layout.getLineLeft(0), adapter.E(0))
        assertEquals(layout.getLineRight(0), adapter.g(0))
        // The second span's 0x00445566 with its alpha set to FF gives 0xFF445566; the first span's
        // color is not reported.
        assertEquals(0xFF445566.toInt(), adapter.l())
        val ellipsized = StaticLayout.Builder.obtain(text, 0, text.length, TextPaint(), 100)
            .setEllipsize(TextUtils.TruncateAt.END).setEllipsizedWidth(40).build()
        assertEquals(0f, HostAdapter(ellipsized).E(0))
        assertEquals(40f, HostAdapter(ellipsized).g(0))
        assertNull(HostAdapter(StaticLayout.Builder.obtain("plain", 0, 5, TextPaint(), 100).build()).l())
    }

    @Test
    fun profileInstallResult() {
        val receiver = ProfileInstallReceiver()
        // BroadcastReceiver.setResultCode throws without a pending result, so one is attached
        // first.
        receiver.setPendingResult(BroadcastReceiver.PendingResult(0, null, null, 0, true, false, null, 0, 0))
        val adapter = HostAdapter(receiver)
        val error = IOException("disk")
        adapter.onResultCode(7, error)
        // Code 7 with an exception sets the receiver's result code and logs RESULT_IO_EXCEPTION.
        assertEquals(7, receiver.resultCode)
        adapter.onResultCode(1, null)
        adapter.logCompressed()
        val logs = ShadowLog.getLogsForTag("ProfileInstaller")
        assertEquals(listOf("RESULT_IO_EXCEPTION", "RESULT_INSTALL_SUCCESS", "DIAGNOSTIC_PROFILE_IS_COMPRESSED"), logs.map { it.msg })
        // The failure is logged at ERROR with its exception; the success and the diagnostic are
        // logged at DEBUG.
        assertEquals(listOf(Log.ERROR, Log.DEBUG, Log.DEBUG), logs.map { it.type })
        assertSame(error, logs[0].throwable)
    }

    @Test
    fun manifestParsing() {
        val xml = "<MPD><BaseURL>video/</BaseURL><Period><BaseURL> https://cdn.test/a/ </BaseURL></Period></MPD>"
        val input = SourceInputStream(xml.byteInputStream())
        // Argument 20 gives an XmlPullParserFactory delegate, as delegateByType checks.
        val manifest = HostAdapter(20).parseXml(Uri.parse("https://host.test/live/m.mpd"), input) as Manifest
        assertEquals(listOf("https://host.test/live/video/", "https://cdn.test/a/"), manifest.segments.map { it.url })
    }

    @Test
    fun manifestFailures() {
        val uri = Uri.parse("https://host.test/m.mpd")
        assertThrows(ParseFailure::class.java) {
            // </MPD> closes while BaseURL is still open, which the pull parser rejects; this
            // surfaces as ParseFailure.
            HostAdapter(20).parseXml(uri, SourceInputStream("<MPD><BaseURL>a</MPD>".byteInputStream()))
        }
        val failing = object : InputStream() {
            override fun read(): Int = throw IOException("gone")
        }
        val thrown = assertThrows(IOException::class.java) { HostAdapter(20).parseXml(uri, SourceInputStream(failing)) }
        // A read failure surfaces as an IOException that keeps the message gone.
        assertEquals("gone", thrown.message)
    }

    @Test
    fun breadcrumbCache() {
        val adapter = HostAdapter(PersistingScopeObserver(SentryOptions()))
        var closed = false
        val out = object : ByteArrayOutputStream() {
            override fun close() {
                closed = true
            }
        }
        adapter.j(Breadcrumb("tapped", 42L), out)
        // Writing a breadcrumb closes the stream the caller passed in.
        assertTrue(closed)
        val back = adapter.A(out.toByteArray()) as Breadcrumb
        assertEquals("tapped" to 42L, back.message to back.timestamp)
        // Bytes that do not parse give null rather than an exception, and the failure is logged.
        assertNull(adapter.A("not a breadcrumb".toByteArray()))
        val log = ShadowLog.getLogsForTag("Sentry").last()
        // The stub logger's priority is Log.DEBUG plus the level ordinal: ERROR gives 3 + 3 = 6,
        // which is Log.ERROR.
        assertEquals(Log.ERROR, log.type)
        assertTrue(log.msg.startsWith("Error reading entity from scope cache"))
    }

    @Test
    fun mixedVersions() {
        val adapter = HostAdapter(SentryAndroidOptions())
        k1_2.d().addPackage("maven:io.sentry:sentry", "8.1.0")
        // k1_2.d() is shared; a single version across packages means no mix is reported.
        assertFalse(adapter.n())
        k1_2.d().addPackage("maven:io.sentry:sentry-android-core", "8.2.0")
        // A second, different version makes two distinct values, which the stub's k1_2.c treats as
        // mixed.
        assertTrue(adapter.n())
    }

    @Test
    fun lazyUser() {
        val adapter = HostAdapter()
        assertSame(adapter.getOrCreateUser(), adapter.getOrCreateUser())
    }

    @Test
    fun delegateByType() {
        // 24 wraps the g0_2.j singleton itself rather than a new g0_2.
        assertSame(g0_2.j, (HostAdapter(24).delegate as P_2).a)
        assertEquals(11, ((HostAdapter(27).delegate as LazyEvaluator).a as N_2).a)
        assertTrue(HostAdapter(7).delegate is SparseArray<*>)
        assertTrue(HostAdapter(15).delegate is SparseIntArray)
        assertTrue(HostAdapter(17).delegate is i_2)
        assertTrue(HostAdapter(20).delegate is XmlPullParserFactory)
        assertTrue(HostAdapter(28).delegate is n_2)
        assertEquals(Any::class.java, HostAdapter(99).delegate!!.javaClass)
        val map = HostAdapter(5).delegate as BoundedMap
        for (i in 0..5) map[i] = i
        // 5 gives a BoundedMap capped at five entries: the sixth put, key 5, evicts key 0.
        assertEquals((1..5).toList(), map.keys.toList())
    }

    @Test
    fun valueParsers() {
        // Durations come back in milliseconds: 1.5s is 1500, 250us is 0.25 and 1000ns is 0.001; a
        // bare 0 passes, but a bare 5 or an unknown unit gives null.
        assertEquals(
            listOf(1500.0, 250.0, 0.25, 0.001, 0.0, null, null),
            listOf("1.5s", "250ms", "250us", "1000ns", "0", "5", "xs").map { HostAdapter.parseDuration(it) },
        )
        // Sizes use powers of 1024: 3MB is 3145728 and 2KB is 2048; TB and a missing unit give
        // null.
        assertEquals(
            listOf(1L shl 30, 3L shl 20, 2048L, 7L, null, null),
            listOf("1GB", "3MB", "2KB", "7B", "5TB", "12").map { HostAdapter.parseBytes(it) },
        )
        // 7, # and * count as token characters; the letter a does not.
        assertEquals(listOf(true, true, true, false), "7#*a".map { HostAdapter.isTokenChar(it.code) })
        assertEquals(2, HostAdapter.countRows(5, 2))
    }

    @Test
    fun fixedAnswers() {
        val location = SegmentLocation("https://host.test/a.mp4")
        val index = HostAdapter(location)
        // For these arguments the index answers with constants: zero for the first four calls and
        // one for toTimeUnit and adjustTimestamp.
        assertEquals(listOf(0L, 0L, 0L, 0L, 1L, 1L), listOf(index.getPositionUs(5), index.getDurationUs(1, 2), index.getPlaybackPosition(), index.getOffset(1, 2), index.toTimeUnit(9), index.adjustTimestamp(1, 2)))
        assertEquals(7L, index.resolveTime(3, 7))
        // That is Long.MIN_VALUE + 1.
        assertEquals(-9223372036854775807L, index.getUnsetTime(1, 2))
        assertSame(location, index.getSegmentLocation(0))
        assertTrue(index.isReady())
        assertEquals(UUID(0L, 0L), index.getDefaultId())
        assertEquals(1, index.getMaxCount())
        assertFalse(index.isSupported("audio/raw"))
        assertSame(ConfigState.DEFAULT, index.resolveConfig(TrackFormat()))
        assertNull(index.getEmptyState())
        val owner = object : ConfigOwner {}
        assertSame(owner, HostAdapter(owner).getOwner())
        // emptyConfig throws NullPointerException for this a_2 instance.
        assertThrows(NullPointerException::class.java) { HostAdapter.emptyConfig(object : a_2 {}) }
    }
}
