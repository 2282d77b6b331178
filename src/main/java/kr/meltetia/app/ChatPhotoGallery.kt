/*
 * Shows a room's exchanged photos in a three-column grid that loads pages of message ids on
 * demand, with a full-screen pager over the same list when a photo is selected. One LaunchedEffect
 * fetches the next page whenever needsPage is true, sending the last loaded id as the cursor. The
 * grid and the pager share the photos list, so scrolling either one near its end extends it. A
 * 403, 404 or 410 response calls onDismiss and then onDenied. Any other failure stops paging until
 * the retry button clears the error.
 */
package kr.meltetia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

@Composable
fun ChatPhotoGallery(api: Api, roomId: Long, onDismiss: () -> Unit, onDenied: () -> Unit) {
    val gridState = rememberLazyGridState()
    // The list resets when the account scope or room changes. preferredCount survives recreation
    // but photos does not, so pages reload until the old size is reached. For example, with 60
    // loaded, a rotation empties photos and paging continues until at least 60 are back.
    var photos by remember(api.accountScope, roomId) { mutableStateOf<List<Long>>(emptyList()) }
    var preferredCount by rememberSaveable(api.accountScope, roomId) { mutableIntStateOf(0) }
    var exhausted by remember(api.accountScope, roomId) { mutableStateOf(false) }
    var isPaging by remember { mutableStateOf(false) }
    var pagingError by remember { mutableStateOf("") }
    // Zero means no viewer is open. Because the id is saved, a reopened screen keeps paging while
    // selectedIndex is -1, until the id is found or the pages run out.
    var selectedId by rememberSaveable { mutableLongStateOf(0L) }
    var retry by remember { mutableIntStateOf(0) }
    // With 30 items and index 23 last visible, 23 >= 30 - 7 is true, so a page loads. An empty
    // grid also counts as near the end, since -1 >= -7.
    val nearEnd by remember(gridState) { derivedStateOf { (gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1) >= gridState.layoutInfo.totalItemsCount - 7 } }
    val selectedIndex = photos.indexOf(selectedId)
    // Load more while the list is short, the grid nears its end, or the viewer nears the last loaded photo.
    val needsPage = !exhausted && (
        photos.isEmpty() ||
            photos.size < preferredCount ||
            (selectedId == 0L && nearEnd) ||
            (selectedId != 0L && (selectedIndex < 0 || selectedIndex >= photos.lastIndex - 1))
        )
    // Keying on photos.size reruns the effect after each page, so loading repeats until needsPage
    // turns false. Incrementing retry restarts it after an error.
    LaunchedEffect(needsPage, photos.size, retry) {
        // While an error is shown no request is made, so a failing request is not sent over and
        // over.
        if (!needsPage || pagingError.isNotBlank()) return@LaunchedEffect
        isPaging = true
        // The first request carries no cursor. Later requests ask for items before the last id
        // held.
        val cursor = photos.lastOrNull()?.let { "&before=$it" }.orEmpty()
        socialAttempt { photoPageRequest(api, roomId, cursor) }.onSuccess { body ->
            val page = body.socialObjects("items").map { it.getLong("id") }
            // distinct drops ids repeated across pages, because the grid and pager keys must be
            // unique.
            photos = (photos + page).distinct()
            preferredCount = maxOf(preferredCount, photos.size)
            // A missing has_more counts as false. Once exhausted is set, no further pages load for
            // this room and account.
            exhausted = page.isEmpty() || !body.optBoolean("has_more", false)
        }.onFailure { error ->
            if (error is ApiError && error.status in listOf(403, 404, 410)) { onDismiss(); onDenied() } else pagingError = error.message ?: "사진을 불러오지 못했어요."
        }
        isPaging = false
    }

    // Back closes the viewer first and leaves the gallery only when no photo is selected.
    MediaScreen(
        onDismiss = { if (selectedId != 0L) selectedId = 0L else onDismiss() },
        content = {
            Box(Modifier.fillMaxSize().background(socialPaper).systemBarsPadding()) {
                Column(Modifier.fillMaxSize()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = onDismiss) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, null) }
                        Text("주고받은 사진", style = MaterialTheme.typography.titleMedium)
                    }
                    HorizontalDivider(thickness = .5.dp, color = socialLine)
                    // The empty message appears only after paging finished, with no error and
                    // nothing found.
                    if (photos.isEmpty() && !isPaging && pagingError.isBlank() && exhausted) Box(Modifier.fillMaxSize().padding(24.dp), Alignment.Center) { Text("주고받은 일반 사진이 아직 없어요.", color = socialMuted) }
                    if (photos.isEmpty() && isPaging) LinearProgressIndicator(Modifier.fillMaxWidth())
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(3),
                        modifier = Modifier.fillMaxSize(),
                        state = gridState,
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                        horizontalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        items(photos, key = { it }) { id ->
                            SocialPhoto(api, "/api/rooms/$roomId/messages/$id/image", "사진 $id 크게 보기", Modifier.aspectRatio(1f).clickable { selectedId = id }, ContentScale.Crop)
                        }
                        if (pagingError.isNotBlank()) item(span = { GridItemSpan(maxLineSpan) }) {
                            Column(Modifier.padding(12.dp)) {
                                Text(pagingError)
                                // The error is cleared before retry is incremented so the effect's
                                // guard lets the new request through.
                                TextButton(onClick = { pagingError = ""; retry += 1 }) { Text("다시 시도") }
                            }
                        }
                    }
                }
                if (selectedId != 0L && selectedIndex >= 0) {
                    // initialPage applies only when the pager state is first created. The page
                    // count follows photos.size, so newly loaded ids extend the pager.
                    val pagerState = rememberPagerState(initialPage = selectedIndex, pageCount = { photos.size })
                    // Swiping updates selectedId, which feeds needsPage. With 20 photos, reaching
                    // page 18 meets 18 >= 19 - 1 and loads more.
                    LaunchedEffect(pagerState.currentPage) { photos.getOrNull(pagerState.currentPage)?.let { selectedId = it } }
                    Column(Modifier.fillMaxSize().background(Color.Black)) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            IconButton(onClick = { selectedId = 0L }) { Icon(Icons.Outlined.Close, null, tint = Color.White) }
                            Text("주고받은 사진", color = Color.White)
                        }
                        HorizontalPager(pagerState, Modifier.fillMaxSize(), key = { photos[it] }) { page ->
                            val id = photos[page]
                            // The callback handed to SocialPhoto dismisses and then reports
                            // denial, in the same order as the paging failure path.
                            SocialPhoto(api, "/api/rooms/$roomId/messages/$id/image", "사진 $id 크게 보기", Modifier.fillMaxSize(), ContentScale.Fit, Color.Black, {
                                onDismiss()
                                onDenied()
                            })
                        }
                    }
                }
            }
        }
    )
}
