/*
 * Builds the shared pieces of the social screens: a palette, a result wrapper for suspending work,
 * headings, notices, empty-state cards, labelled line lists, a network photo that loads itself,
 * and a full-screen gallery. SocialPhoto starts loading its bitmap through loadPhoto inside
 * socialAttempt, so a failed load becomes UI state (a retry button, an initial or a placeholder)
 * rather than a crash. SocialGallery is a paging dialog that places one SocialPhoto on each page
 * and reports the page it was on when closed. Every piece draws from the same color constants, so
 * changing one of them restyles all the social screens together.
 */
package kr.meltetia.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Shared palette for the social screens; SocialPhoto compares its background against socialInk to
 * pick a readable retry color, so the two must stay distinct from socialPlum.
 */
internal val socialInk = Color(0xFF1C1C20)
internal val socialPlum = Color(0xFFC92450)
internal val socialMuted = Color(0xFF616169)
internal val socialPaper = Color.White
internal val socialLilac = Color(0xFFFFEDF1)
internal val socialSage = Color(0xFFF4F4F6)
internal val SocialSageInk = Color(0xFF45454B)
internal val socialLine = Color(0xFFE5E5E8)

/**
 * Runs block and wraps its value or any Exception in a Result, so callers handle failure with
 * onSuccess/onFailure; Errors that are not Exceptions are not caught and still propagate.
 */
internal suspend fun <T> socialAttempt(block: suspend () -> T): Result<T> {
    return try {
        Result.success(block())
    } catch (caught: CancellationException) {
        // Cancellation must reach the calling coroutine instead of becoming a failure result.
        throw caught
    } catch (caught: Exception) {
        Result.failure(caught)
    }
}

/**
 * Bold heading row whose title takes all spare width through weight(1f), pushing the optional
 * trailing content to the right edge; the heading semantics let screen readers jump between
 * sections.
 */
@Composable
internal fun SocialHeading(title: String, trailing: (@Composable () -> Unit)? = null) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            title,
            Modifier.weight(1f).semantics { heading() },
            color = socialInk,
            fontSize = 23.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = (-0.6).sp,
            lineHeight = 30.sp,
        )
        trailing?.invoke()
    }
}

/**
 * Rounded status message; the polite live region makes screen readers announce the text when it
 * changes, without interrupting speech already in progress.
 */
@Composable
internal fun SocialNotice(text: String, onRetry: (() -> Unit)? = null) {
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = socialSage
    ) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp)) {
            Text(
                text,
                Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                color = socialInk,
                style = MaterialTheme.typography.bodyMedium
            )
            // The retry button appears only when a callback is supplied, so purely informational
            // notices show no action.
            if (onRetry != null) TextButton(onClick = onRetry) { Text("다시 시도") }
        }
    }
}

/**
 * Loads and shows a remote image, reporting load success through onLoaded and a 403 or 404
 * rejection through onUnavailable; while loading it shows a spinner, and on failure it shows the
 * fallback initial, a retry button or a no-photo text, in that order of preference.
 */
@Composable
internal fun SocialPhoto(
    api: Api,
    path: String,
    description: String,
    modifier: Modifier = Modifier,
    fit: ContentScale = ContentScale.Crop,
    background: Color = socialSage,
    onUnavailable: (() -> Unit)? = null,
    alignment: Alignment = Alignment.Center,
    fallbackInitial: String? = null,
    onLoaded: (() -> Unit)? = null,
) {
    // The callbacks are read through rememberUpdatedState so the running effect always calls the
    // latest lambdas without restarting the load whenever a caller passes new ones.
    val rejected by rememberUpdatedState(onUnavailable)
    val loaded by rememberUpdatedState(onLoaded)
    // Image and failure state reset when either the server or the path changes, so a reused slot
    // never shows another photo's bitmap.
    var image by remember(api.baseUrl, path) { mutableStateOf<ImageBitmap?>(null) }
    var failed by remember(api.baseUrl, path) { mutableStateOf(false) }
    // Retry counter keyed only on path; bumping it is the only way to rerun the effect for the
    // same path and server.
    var attempt by remember(path) { mutableIntStateOf(0) }
    // Restarts on any change of path, server or attempt count; for example, tapping retry moves
    // attempt from 0 to 1, which cancels and relaunches the load.
    LaunchedEffect(path, api.baseUrl, attempt) {
        failed = false
        // A blank path counts as an immediate failure with no request; the branches below then
        // show the initial or the no-photo text, never a retry button.
        if (path.isBlank()) {
            failed = true
            return@LaunchedEffect
        }
        val result = socialAttempt { loadPhoto(api, path) }
        result.onSuccess {
            image = it
            loaded?.invoke()
        }.onFailure {
            failed = true
            // Only 403 and 404 are reported as unavailable; other failures, such as a network
            // error, just leave the retry option in place.
            if (it is ApiError && it.status in listOf(403, 404)) rejected?.invoke()
        }
    }
    Box(modifier.background(background), contentAlignment = Alignment.Center) {
        val source = image
        // A bitmap that has loaded wins over every failure state, and the progress spinner shows
        // only while nothing has loaded and nothing has failed yet.
        when {
            source != null -> Image(
                source,
                description,
                Modifier.fillMaxSize(),
                alignment = alignment,
                contentScale = fit
            )
            // When an initial is given, it replaces the retry button, so such callers offer no
            // manual reload.
            failed && fallbackInitial != null -> Text(
                fallbackInitial,
                color = socialPlum,
                fontWeight = FontWeight.Bold
            )
            // The button text turns white on the dark gallery background and uses the plum color
            // on lighter ones.
            failed && path.isNotBlank() -> TextButton(
                onClick = { attempt += 1 },
                colors = ButtonDefaults.textButtonColors(
                    contentColor = if (background == socialInk) Color.White else socialPlum
                )
            ) {
                Text("사진 다시 불러오기", fontWeight = FontWeight.SemiBold)
            }
            failed -> Text("사진 없음", color = socialMuted)
            else -> CircularProgressIndicator(Modifier.size(23.dp), strokeWidth = 2.dp)
        }
    }
}

@Composable
internal fun SocialGallery(
    api: Api,
    photos: List<String>,
    name: String,
    initialIndex: Int = 0,
    onUnavailable: (() -> Unit)? = null,
    close: (Int) -> Unit,
) {
    // The early return on an empty list keeps coerceIn below valid, since a lastIndex of -1 would
    // make its range empty.
    if (photos.isEmpty()) return
    // The starting page is clamped into range; for example, initialIndex 7 with three photos opens
    // on page 2.
    val pager = rememberPagerState(
        initialPage = initialIndex.coerceIn(0, photos.lastIndex),
        pageCount = { photos.size }
    )
    val scope = rememberCoroutineScope()
    // currentPage is observable state, so reading it here recomposes the controls and the counter
    // whenever the user swipes.
    val index = pager.currentPage
    // Full-width dialog; both back-dismiss and the close icon pass the current page to close, so
    // the caller can return to that photo.
    Dialog(
        onDismissRequest = { close(pager.currentPage) },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Column(
            Modifier.fillMaxSize().background(socialInk).systemBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "${name}의 사진",
                    Modifier.weight(1f),
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold
                )
                IconButton({ close(pager.currentPage) }) {
                    Icon(GyeolIcons.Close, "사진 닫기", tint = socialPaper)
                }
            }
            // Each page is keyed by its photo path, so page state follows the photo rather than
            // its position.
            HorizontalPager(
                pager,
                Modifier.fillMaxWidth().weight(1f),
                key = { photos[it] }
            ) { page ->
                SocialPhoto(
                    api = api,
                    path = photos[page],
                    description = "${name}의 사진",
                    modifier = Modifier.fillMaxSize(),
                    fit = ContentScale.Fit,
                    background = socialInk,
                    onUnavailable = onUnavailable
                )
            }
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Previous and next scroll with animation from the page shown at composition and
                // are disabled at either end; for example, on page 0 of 3, previous is disabled
                // and gray.
                TextButton(
                    onClick = { scope.launch { pager.animateScrollToPage(index - 1) } },
                    enabled = index > 0
                ) {
                    Icon(
                        GyeolIcons.Back,
                        null,
                        Modifier.size(18.dp),
                        tint = if (index > 0) Color.White else Color.Gray
                    )
                    Text("이전", color = if (index > 0) Color.White else Color.Gray)
                }
                // One-based counter, so page 0 of three reads "1 / 3"; the live region announces
                // each change.
                Text(
                    "${index + 1} / ${photos.size}",
                    Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    color = Color.White
                )
                TextButton(
                    onClick = { scope.launch { pager.animateScrollToPage(index + 1) } },
                    enabled = index + 1 < photos.size
                ) {
                    Text(
                        "다음",
                        color = if (index + 1 < photos.size) Color.White else Color.Gray
                    )
                    Icon(
                        GyeolIcons.ChevronRight,
                        null,
                        Modifier.size(18.dp),
                        tint = if (index + 1 < photos.size) Color.White else Color.Gray
                    )
                }
            }
        }
    }
}

/**
 * Shows a muted label above one text line per entry, and draws nothing at all when the list is
 * empty.
 */
@Composable
internal fun SocialLines(label: String, lines: List<String>, modifier: Modifier = Modifier) {
    if (lines.isEmpty()) return
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            label,
            color = socialMuted,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelLarge
        )
        lines.forEach { Text(it, color = socialInk, style = MaterialTheme.typography.bodyMedium) }
    }
}

/**
 * White card for empty states with a heading title, a muted description and one outlined action
 * button that calls onAction.
 */
@Composable
internal fun SocialEmpty(title: String, description: String, action: String, onAction: () -> Unit) {
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = Color.White
    ) {
        Column(Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                title,
                modifier = Modifier.semantics { heading() },
                color = socialInk,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            Text(description, color = socialMuted, style = MaterialTheme.typography.bodyMedium)
            OutlinedButton(onClick = onAction) { Text(action) }
        }
    }
}
