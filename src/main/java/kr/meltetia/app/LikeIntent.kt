/*
 * Shows and drives the undo window for queued likes held in a LikeIntentQueue. LikeUndoBar draws a
 * capped, scrolling bar with one row per active like, and each row has a cancel button. That
 * button turns off once the like is being cancelled or its local expiry has passed.
 * ObserveLikeDeadlines keeps one effect per active like, which waits for that expiry and then
 * calls refresh until it reports success. Both read queue.active and queue.cancelling, so when
 * either changes they recompose and their keyed rows and effects are added, restarted or dropped.
 */
package kr.meltetia.app

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
internal fun LikeUndoBar(queue: LikeIntentQueue, cancel: (QueuedLike) -> Unit) {
    // With no active likes, nothing is drawn, so the bar takes up no space.
    if (queue.active.isEmpty()) return
    // The latest deadline comes first, and the ordinal is size minus index: with three likes the
    // top row is 3 and the bottom row is 1.
    val likes = queue.active.sortedByDescending { it.deadline }
    Surface(
        color = socialInk,
        contentColor = Color.White,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        // The height cap plus scrolling lets a long queue scroll inside the bar instead of pushing
        // other content down.
        Column(
            Modifier.fillMaxWidth().heightIn(max = 175.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            likes.forEachIndexed { index, like ->
                key(like.id) {
                    val cancelling = like.id in queue.cancelling
                    // The flag is computed on the monotonic elapsedRealtime clock, so a like
                    // already past its expiry is marked expired at once; it is recomputed if
                    // expiresLocally changes.
                    var expired by remember(like.expiresLocally) {
                        mutableStateOf(SystemClock.elapsedRealtime() >= like.expiresLocally)
                    }
                    LaunchedEffect(like.expiresLocally) {
                        // Sleeps for the remaining time, clamped to zero, so expiresLocally 10000
                        // with now 7500 waits 2500 ms before disabling the button.
                        delay((like.expiresLocally - SystemClock.elapsedRealtime()).coerceAtLeast(0L))
                        expired = true
                    }
                    val canCancel = !cancelling && !expired
                    Row(
                        Modifier.fillMaxWidth().padding(start = 16.dp, top = 3.dp, end = 4.dp, bottom = 3.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                when {
                                    // Cancelling is tested first, so a cancelled row keeps that
                                    // text even after it expires.
                                    cancelling -> "호감 취소를 확인하고 있어요"
                                    expired -> "호감 전송을 확인하고 있어요"
                                    else -> "호감을 보낼 예정이에요"
                                },
                                Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // Uses the matching profileValues title, or a fallback chosen by
                            // whether the key is bio.
                            val topic = profileValues.firstOrNull { it.key == like.key }?.title
                                ?: if (like.key == "bio") "소개 한 문장" else "고른 답변"
                            // With no nickname and only one like, who is null and listOfNotNull
                            // leaves just the topic.
                            val who = like.nickname.takeIf(String::isNotBlank)?.let { "${it}님" }
                                ?: if (likes.size > 1) "${likes.size - index}번째 호감" else null
                            Text(
                                listOfNotNull(who, topic).joinToString(", "),
                                style = MaterialTheme.typography.bodySmall,
                                color = Color.White.copy(alpha = 0.83f),
                            )
                        }
                        // Unlike who, the accessibility label always has a value, falling back to
                        // the ordinal even for a single like.
                        val label = like.nickname.ifBlank { "${likes.size - index}번째" }
                        TextButton(
                            onClick = { cancel(like) },
                            Modifier.semantics { contentDescription = "$label 호감 실행 취소" },
                            enabled = canCancel,
                            colors = ButtonDefaults.textButtonColors(contentColor = Color.White),
                        ) { Text("취소", fontWeight = FontWeight.Bold) }
                    }
                    if (index < likes.lastIndex) {
                        HorizontalDivider(color = Color.White.copy(alpha = 0.20f))
                    }
                }
            }
        }
    }
}

@Composable
internal fun ObserveLikeDeadlines(queue: LikeIntentQueue, refresh: suspend (QueuedLike) -> Boolean) {
    // Running effects call the newest refresh without being restarted.
    val latest by rememberUpdatedState(refresh)
    queue.active.toList().forEach { like ->
        key(like.id) {
            val cancelling = like.id in queue.cancelling
            // Keying on cancelling cancels a pending wait when cancellation starts and restarts it
            // if cancellation clears.
            LaunchedEffect(like.expiresLocally, cancelling) {
                if (cancelling) return@LaunchedEffect
                // Waits at least 80 ms, even for a like that expired long ago.
                delay((like.expiresLocally - SystemClock.elapsedRealtime()).coerceAtLeast(80L))
                // Retry with doubling back-off (capped at 4 s) until refresh reports success.
                var delayMs = 500L
                // The first refresh runs with no extra delay and the later waits go 500, 1000,
                // 2000, 4000, 4000 ms. The loop stops only on success or when the effect is
                // cancelled.
                while (!latest(like)) {
                    delay(delayMs)
                    delayMs = (delayMs * 2).coerceAtMost(4_000L)
                }
            }
        }
    }
}
