/*
 * Holds meeting preference inputs with the ages kept as text, validates them, and builds the
 * fields to send.
 */
package kr.meltetia.app

import java.io.Serializable

internal data class MeetingPreferences(
    val genders: List<String>,
    val minimum: String,
    val maximum: String,
    val regions: List<String>,
    val nonsmoker: Boolean,
) : Serializable {
    /**
     * Only integers 19 through 110 count; blank or non-numeric text is invalid.
     */
    val minValid get() = minimum.toIntOrNull()?.let { it in 19..110 } == true
    val maxValid get() = maximum.toIntOrNull()?.let { it in 19..110 } == true
    val reversed get() = minValid && maxValid && minimum.toInt() > maximum.toInt()
    val ageError get() = when {
        !(minValid && maxValid) -> "최소 나이와 최대 나이를 만 19~110세로 입력해 주세요."
        reversed -> "최소 나이는 최대 나이보다 클 수 없어요."
        else -> null
    }
    /**
     * At least one gender is required besides valid ages.
     */
    val valid get() = genders.isNotEmpty() && ageError == null

    fun changes(server: MeetingPreferences, initial: MeetingPreferences): Map<String, Any> {
        // Invalid input yields no changes, which also keeps the toInt calls below from failing.
        if (!valid) return emptyMap()
        return buildMap {
            // A field is sent when it differs from the server value or from the initially loaded value.
            if (genders.toSet() != server.genders.toSet() || genders.toSet() != initial.genders.toSet()) put("seek_genders", genders)
            if (regions.toSet() != server.regions.toSet() || regions.toSet() != initial.regions.toSet()) put("seek_regions", regions)
            // An unparseable server or initial age compares as null, so the age is always sent.
            if (minimum.toInt() != server.minimum.toIntOrNull() || minimum.toInt() != initial.minimum.toIntOrNull()) put("age_min", minimum.toInt())
            if (maximum.toInt() != server.maximum.toIntOrNull() || maximum.toInt() != initial.maximum.toIntOrNull()) put("age_max", maximum.toInt())
            if (nonsmoker != server.nonsmoker || nonsmoker != initial.nonsmoker) put("require_nonsmoker", nonsmoker)
        }
    }
}
