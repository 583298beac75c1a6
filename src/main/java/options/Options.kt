/*
 * Declares config marker interfaces and a shared default ConfigState instance.
 */
package options

class ConfigState {
    companion object {
        @JvmField
        val DEFAULT = ConfigState()
    }
}

interface ConfigOwner

interface OptionsLoader

interface ResultListener
