// Stand-in for Sentry's scope cache observer: it holds the options whose serializer and logger the cache uses.
package io.sentry.cache

import io.sentry.SentryOptions
import java.nio.charset.Charset

class PersistingScopeObserver(@JvmField val a: SentryOptions) {
    companion object {
        @JvmField
        val f: Charset = Charsets.UTF_8
    }
}
