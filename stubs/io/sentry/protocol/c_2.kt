// Stand-in for the shrunk Sentry user class that HostAdapter creates lazily.
package io.sentry.protocol

class c_2
