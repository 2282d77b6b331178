/*
 * Holds discovery filters: genders, an age range, regions and a nonsmoker requirement.
 */
package kr.meltetia.app

data class DiscoveryPreferences(val genders: List<String>, val minimumAge: Int, val maximumAge: Int, val regions: List<String>, val requiresNonsmoker: Boolean)
