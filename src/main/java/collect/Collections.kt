/*
 * Supplies argument checks whose exceptions name the offending key, value or count, an ArrayList
 * usable as a ValueBuilder, and an insertion-ordered, string-keyed map of builders.
 */
package collect

object Checks {
    @JvmStatic
    fun checkEntry(key: Any?, value: Any?) {
        if (key == null) throw NullPointerException("null key in entry: null=$value")
        if (value == null) throw NullPointerException("null value in entry: $key=null")
    }

    @JvmStatic
    fun checkNonNegative(value: Int, name: String) {
        if (value < 0) throw IllegalArgumentException("$name cannot be negative but was: $value")
    }
}

interface ValueBuilder {
    fun add(value: Any?): Boolean
}

/**
 * ArrayList's own add(Any?): Boolean fulfils ValueBuilder.add, so no body is needed.
 */
class ListBuilder(expectedSize: Int) : ArrayList<Any?>(expectedSize), ValueBuilder

class ListMap : LinkedHashMap<String, ValueBuilder>() {
    companion object {
        @JvmStatic
        fun create() = ListMap()
    }
}
