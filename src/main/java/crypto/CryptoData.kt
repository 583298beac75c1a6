/*
 * Wraps a MediaCodec.CryptoInfo and declares an empty marker interface.
 */
package crypto

import android.media.MediaCodec

class CryptoData(val info: MediaCodec.CryptoInfo)

interface EmptyStateSource
