// Stand-in for the shrunk Sentry queue file converter interface that HostAdapter implements.
package io.sentry.cache.tape

import java.io.OutputStream

interface e_2 {
    fun A(bytes: ByteArray): Any?

    fun j(comparable: Comparable<*>, outputStream: OutputStream)
}
