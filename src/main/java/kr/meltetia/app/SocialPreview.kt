// The read-only preview of the user's own introduction card, as GET /api/me/preview returns it.
package kr.meltetia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// onViewed runs once the card has been shown, which unlocks publishing this version.
@Composable
fun SocialPreview(api: Api, card: JSONObject, onViewed: () -> Unit) {
    val candidate = remember(card) { card.toSocialCandidate() }
    val pager = rememberPagerState { candidate.photos.size }
    // Holds the index of the photo open in the gallery, or null when it is closed. openGallery
    // sets it and SocialGallery's close callback clears it.
    var gallery by remember { mutableStateOf<Int?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        DiscoveryPhoto(
            api, candidate, readOnly = true, pager = pager, height = 460.dp, bioSelected = false,
            selectBio = {}, openGallery = { gallery = it }, onSafety = {},
        )
        // Trait labels come from the raw card JSON, not from candidate. The section is left out
        // when the list is empty.
        val traits = card.pStrings("trait_labels")
        if (traits.isNotEmpty()) SocialLines("내가 고른 표현", traits)
        // Each key is shown with its profileValues title. A key with no match falls back to
        // itself, so key "x" with text "y" gives "x: y".
        val answers = candidate.answers.map { (key, text) ->
            "${profileValues.firstOrNull { it.key == key }?.title ?: key}: $text"
        }
        if (answers.isNotEmpty()) SocialLines("가치관", answers)
    }
    // Keyed on card, so onViewed runs on first composition and again whenever a different card
    // arrives.
    LaunchedEffect(card) { onViewed() }
    gallery?.let { index ->
        SocialGallery(api, candidate.photos, candidate.nickname, index) { gallery = null }
    }
}
