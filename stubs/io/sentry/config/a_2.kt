// Stand-in for the shrunk Sentry config source interface that HostAdapter takes.
package io.sentry.config

interface a_2
