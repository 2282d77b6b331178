/*
 * Collects distinct numbers in insertion order and counts inputs that yield none.
 */
package kr.meltetia.app

internal class AddressBook {
    val numbers = linkedSetOf<String>()
    var unsupported = 0
        private set

    fun add(raw: String?, normalized: String? = null) {
        // The normalized form is tried only when raw gives null.
        val number = contactNumber(raw) ?: contactNumber(normalized)
        if (number == null) unsupported += 1 else numbers.add(number)
    }
}
