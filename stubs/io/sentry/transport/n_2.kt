// Stand-in for a shrunk Sentry transport class that HostAdapter only creates.
package io.sentry.transport

class n_2
