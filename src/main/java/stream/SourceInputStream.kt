/*
 * Wraps an InputStream and passes reads through, as FilterInputStream does.
 */
package stream

import java.io.FilterInputStream
import java.io.InputStream

class SourceInputStream(input: InputStream) : FilterInputStream(input)
