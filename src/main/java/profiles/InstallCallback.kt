/*
 * Declares callbacks for install result codes and a compression diagnostic.
 */
package profiles

interface InstallCallback {
    fun logCompressed()

    fun onResultCode(code: Int, obj: Any?)
}
