// Stand-in for a shrunk Sentry debug meta class that HostAdapter only creates.
package io.sentry.internal.debugmeta

class b(@JvmField val a: Int)
