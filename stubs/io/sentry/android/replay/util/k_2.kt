// Stand-in for the shrunk Sentry replay text layout interface that HostAdapter implements.
package io.sentry.android.replay.util

interface k_2 {
    fun f(): Int

    fun u(line: Int): Int

    fun D(line: Int): Int

    fun E(line: Int): Float

    fun g(line: Int): Float

    fun l(): Int?
}
