/*
 * Declares a codec input queue's lifecycle and buffer submission, with a separate entry for
 * buffers that carry MediaCodec crypto info.
 */
package codec

import android.os.Bundle
import crypto.CryptoData

interface InputQueue {
    fun start()

    fun queueInput(index: Int, size: Int, timeUs: Long, flags: Int)

    fun queueSecureInput(index: Int, cryptoData: CryptoData, timeUs: Long, flags: Int)

    fun setParameters(params: Bundle)

    fun flush()

    fun shutdown()

    fun release()
}
