// Stand-in for the shrunk Sentry util classes that HostAdapter calls; written from its callers.
package io.sentry.util

class LazyEvaluator(@JvmField val a: Any?)

class i_2 {
    @JvmField
    var j: Any? = null
}
