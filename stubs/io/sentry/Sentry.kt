// Stand-in for the shrunk Sentry SDK core classes that HostAdapter calls; written from its callers.
package io.sentry

import android.util.Log
import com.google.gson.Gson
import java.io.Reader
import java.io.Writer

class Breadcrumb(
    var message: String? = null,
    var timestamp: Long = System.currentTimeMillis(),
) : Comparable<Breadcrumb> {
    override fun compareTo(other: Breadcrumb) = timestamp.compareTo(other.timestamp)
}

enum class SentryLevel { DEBUG, INFO, WARNING, ERROR, FATAL }

interface IVersionDetector {
    fun n(): Boolean
}

class SentryLogger {
    fun V(level: SentryLevel, throwable: Throwable?, message: String) {
        val text = if (throwable == null) message else message + "\n" + Log.getStackTraceString(throwable)
        Log.println(Log.DEBUG + level.ordinal, "Sentry", text)
    }
}

class SentrySerializer {
    private val gson = Gson()

    fun <T> a(reader: Reader, type: Class<T>): T? = gson.fromJson(reader, type)

    fun b(value: Any, writer: Writer) = gson.toJson(value, writer)
}

open class SentryOptions {
    private val serializer = SentrySerializer()
    /**
     * Unlike Sentry, whose default options log nothing until debug is enabled, this stub's logger
     * always writes to Android's Log under the tag Sentry.
     */
    private val logger = SentryLogger()

    fun getSerializer() = serializer

    fun getLogger() = logger
}

class g0_2 {
    companion object {
        @JvmField
        val j = g0_2()
    }
}

class k1_2 {
    private val packages = LinkedHashMap<String, String>()

    @Synchronized
    fun addPackage(name: String, version: String) {
        packages[name] = version
    }

    @Synchronized
    fun c(logger: SentryLogger): Boolean {
        val mixed = packages.values.toSet().size > 1
        if (mixed) {
            logger.V(SentryLevel.ERROR, null, "The Sentry packages carry more than one version: $packages")
        }
        return mixed
    }

    companion object {
        private val instance = k1_2()

        @JvmStatic
        fun d() = instance
    }
}
