/*
 * Forwards error logging, with an optional throwable, to Android's Log.e.
 */
package common

import android.util.Log

object LogUtil {
    @JvmStatic
    fun error(tag: String, message: String, throwable: Throwable?) {
        Log.e(tag, message, throwable)
    }
}
