/*
 * Holds one candidate profile as an immutable value, with lists of photos, traits, answer pairs
 * and comparison items.
 */
package kr.meltetia.app

/**
 * Equality and copy use every field, and only the last three parameters can be omitted;
 * sharedTopics is the only field that can be null.
 */
data class SocialCandidate(
    val id: Long,
    val nickname: String,
    val age: Int,
    val region: String,
    val bio: String,
    val relationship: String,
    val smoking: String,
    val photos: List<String>,
    val traits: List<String>,
    val answers: List<Pair<String, String>>,
    val shared: List<String>,
    val required: List<String>,
    val different: List<String>,
    val sharedTopics: List<SharedValueTopic>? = null,
    val preferredTraitMatches: List<String> = emptyList(),
    val reportRef: String = ""
)
