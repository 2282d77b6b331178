/*
 * run asks Api for a single recommendation and copies the response into Compose state holders
 * shared with the screen: the like queue flag, the candidate card, undo token, important notes,
 * publish flag, access flag and preferences. Only when the feed lacks a preference summary does it
 * make a second request, through FetchProfile.
 */
package kr.meltetia.app

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

/** Loads the first recommendation and applies it only while this generation is still displayed. */
internal class LoadFeedAction(
    private val api: Api,
    private val stillVisible: () -> Boolean,
    private val generation: Long,
    private val displayGeneration: MutableLongState,
    private val canQueueLikes: MutableState<Boolean>,
    private val likes: LikeIntentQueue,
    private val candidates: MutableState<List<SocialCandidate>>,
    private val cardVersion: MutableState<String>,
    private val recheckCard: MutableState<Boolean>,
    private val undo: MutableState<String?>,
    private val important: MutableState<List<String>>,
    private val published: MutableState<Boolean>,
    private val accessDenied: MutableState<Boolean>,
    private val preferences: MutableState<DiscoveryPreferences?>,
) {
    suspend fun run() {
        val feed = api.get("/api/recommendations?limit=1")
        // Checked only after the request returns, so a response that arrives once the screen is
        // hidden or displayGeneration has moved on is dropped before any state is written.
        if (!stillVisible() || generation != displayGeneration.longValue) return
        // A missing pending_like_version reads as 0 through optInt and disables queueing; only
        // version 1 or higher replays pending_likes into the queue.
        canQueueLikes.value = feed.optInt("pending_like_version") >= 1
        if (canQueueLikes.value) {
            feed.socialObjects("pending_likes").forEach(likes::pending)
        }
        // Only the first item is used: with no items, candidates becomes an empty list and
        // cardVersion an empty string.
        val item = feed.socialObjects("items").firstOrNull()
        candidates.value = listOfNotNull(item?.toSocialCandidate())
        cardVersion.value = item?.optString("card_version").orEmpty()
        recheckCard.value = feed.optInt("contact_block_version") >= 1
        undo.value = feed.undoToken()
        // Each index of the important array is read as a string; an absent array yields an empty
        // list.
        important.value = feed.optJSONArray("important")?.let { items -> List(items.length(), items::getString) }.orEmpty()
        published.value = feed.optBoolean("published", true)
        // Reset on every applied response, so an earlier denial does not linger.
        accessDenied.value = false
        preferences.value = feed.optJSONObject("preference_summary")?.discoveryPreferences()
        // Without a preference summary on an empty published feed, fall back to the profile.
        if (preferences.value == null && published.value && candidates.value.isEmpty()) {
            // Only a successful profile result is applied; on failure preferences stays null and
            // published keeps the feed's value.
            socialAttempt { FetchProfile(api)() }.onSuccess { profile ->
                if (!stillVisible() || generation != displayGeneration.longValue) return@onSuccess
                preferences.value = profile.optJSONObject("profile")?.discoveryPreferences()
                // An explicit published key in the feed always wins; the profile supplies the flag
                // only when the feed omitted it.
                if (!feed.has("published")) published.value = profile.optBoolean("published", true)
            }
        }
    }
}
