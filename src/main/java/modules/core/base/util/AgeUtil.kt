package modules.core.base.util

/** AgeDialog row index ↔ age: row 0 is 1 year old. */
class AgeUtil private constructor() {

    fun toAge(index: Int): Int = index + 1

    fun toIndex(age: Int): Int = age - 1

    companion object {
        val instance = AgeUtil()
    }
}
