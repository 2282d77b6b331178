/*
 * Draws chat voice messages and runs the recording flow behind the microphone button, using
 * Compose canvases for the icons and level bars. ChatVoiceBubble reads a shared ChatVoicePlayer
 * and highlights only the bubble whose key matches the player's current key. ChatVoiceRecordButton
 * owns a VoiceComposer and moves between states: idle, a held recording with a floating hint, a
 * hands-free tray, a preview tray for the finished clip, and an error alert. Starting a recording
 * always hides the keyboard and stops the player first, so only one audio source is live at a
 * time.
 */
package kr.meltetia.app

import android.content.pm.PackageManager
import android.view.Gravity
import android.view.WindowManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.sqrt

@Composable
private fun VoiceGlyph(
    symbol: String,
    ink: Color,
    modifier: Modifier = Modifier.size(24.dp)
) {
    // Every shape is laid out on a 24-unit grid scaled by u, so the icon keeps its proportions at
    // any square size; a 22dp box gives u of about 0.92dp.
    Canvas(modifier) {
        val u = size.minDimension / 24f
        when (symbol) {
            "mic" -> {
                drawRoundRect(
                    color = ink,
                    topLeft = Offset(8.8f * u, 2f * u),
                    size = Size(6.4f * u, 13f * u),
                    cornerRadius = CornerRadius(3.2f * u),
                    style = Stroke(1.9f * u)
                )
                // The stand is one cubic curve that dips below the capsule, from x 4.8 to 19.2
                // with both control points at y 21.
                val stand = Path().apply {
                    moveTo(4.8f * u, 11.5f * u)
                    cubicTo(4.8f * u, 21f * u, 19.2f * u, 21f * u, 19.2f * u, 11.5f * u)
                }
                drawPath(stand, ink, style = Stroke(1.9f * u, cap = StrokeCap.Round))
                drawLine(ink, Offset(12f * u, 18.8f * u), Offset(12f * u, 22f * u), 1.9f * u, StrokeCap.Round)
                drawLine(ink, Offset(8.8f * u, 22f * u), Offset(15.2f * u, 22f * u), 1.9f * u, StrokeCap.Round)
            }
            "pause" -> listOf(9f, 15f).forEach { x ->
                drawLine(ink, Offset(x * u, 5f * u), Offset(x * u, 19f * u), 3.5f * u, StrokeCap.Round)
            }
            else -> drawPath(Path().apply {
                moveTo(7f * u, 4f * u)
                lineTo(20f * u, 12f * u)
                lineTo(7f * u, 20f * u)
                close()
            }, ink)
        }
    }
}

@Composable
private fun VoiceWaveform(
    peaks: List<Int>,
    fraction: Float,
    ink: Color,
    modifier: Modifier
) {
    // Each peak gets an equal-width slot and is drawn as a vertical bar centred in that slot and
    // on the midline.
    Canvas(modifier = modifier) {
        // An empty list draws nothing, which also avoids dividing the width by zero below.
        if (peaks.isEmpty()) return@Canvas
        val slot = size.width / peaks.size
        // Bars fill 58% of their slot but never grow thicker than 3dp, so short lists do not turn
        // into blocks.
        val stroke = min(slot * 0.58f, 3.dp.toPx())
        val center = size.height / 2f
        peaks.forEachIndexed { index, peak ->
            val x = (index + 0.5f) * slot
            // Peaks are clamped to 0..100, and a square root lifts quiet levels: 25 gives ratio
            // 0.5, 4 gives 0.2, and 100 fills the full height.
            val ratio = sqrt(peak.coerceIn(0, 100) / 100f)
            // The half-height is reduced by half a stroke so the rounded caps stay inside the
            // canvas.
            val half = (center - stroke / 2f) * ratio
            // A bar counts as played when its start position is below fraction. With 10 peaks and
            // fraction 0.35, bars 0 to 3 (0.0 to 0.3) use full ink and bars 4 to 9 are faded.
            val color = if (index.toFloat() / peaks.size < fraction) ink else ink.copy(alpha = 0.46f)
            // A bar under half a pixel would be invisible, so silent slots are drawn as dots to
            // keep the rhythm visible.
            if (half < 0.5f) {
                drawCircle(color, stroke / 2f, Offset(x, center))
            } else {
                drawLine(color, Offset(x, center - half), Offset(x, center + half), stroke, StrokeCap.Round)
            }
        }
    }
}

/**
 * Rounds the length up to whole seconds before formatting it, so 1,200 ms shows as 2 seconds and
 * 3,000 ms stays at 3 seconds.
 */
private fun displayLength(ms: Int) =
    voiceTime((ceil(ms / 1_000.0).toInt() * 1_000))

@Composable
private fun VoiceComposerTray(
    title: String,
    clock: String,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // Tapping outside is ignored, so the tray only closes through its own buttons or a dismiss
    // request such as back, which runs onDismiss.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false)
    ) {
        val dialogView = LocalView.current
        // The dialog's window is reached through its DialogWindowProvider parent; if it is not
        // found, both calls below are skipped.
        val window = (dialogView.parent as? DialogWindowProvider)?.window
        // SideEffect reapplies the gravity and flags after every successful recomposition.
        SideEffect {
            window?.setGravity(Gravity.BOTTOM)
            // Pin the tray to the bottom edge without dimming the chat behind it.
            window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
            color = Color.White,
            shadowElevation = 6.dp
        ) {
            // Padding for the bottom and side safe-drawing insets keeps the buttons clear of the
            // navigation bar, and the scroll keeps the content reachable on short screens.
            Column(
                modifier = Modifier
                    .windowInsetsPadding(
                        WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom)
                    )
                    .verticalScroll(rememberScrollState())
                    .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The title takes all the leftover width, which pushes the clock to the end,
                    // and it is marked as a heading for screen readers.
                    Text(
                        title,
                        Modifier
                            .weight(1f)
                            .semantics { heading() },
                        color = socialInk,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleSmall
                    )
                    Text(clock, color = socialMuted, style = MaterialTheme.typography.labelLarge)
                }
                content()
            }
        }
    }
}

/**
 * Shows one voice message as a tappable pill holding a play or pause glyph, a waveform and a time
 * label.
 */
@Composable
fun ChatVoiceBubble(
    player: ChatVoicePlayer,
    messageId: Long,
    voice: ChatVoiceInfo,
    mine: Boolean,
    onLongPress: () -> Unit
) {
    // The "message/" prefix keeps these keys apart from preview recordings, which the player
    // tracks by their clientId.
    val key = "message/$messageId"
    // Only the bubble whose key matches the player shows progress and state; every other bubble
    // shows position 0 and its total length.
    val active = player.key == key
    val playing = active && player.playing
    val loading = active && player.loading
    val position = if (active) player.position else 0
    val label = if (mine) "보낸 음성 메시지" else "받은 음성 메시지"
    Column {
        // A tap toggles playback for this message through the player, and a long press hands
        // control to the caller's message menu.
        Row(
            modifier = Modifier
                .widthIn(max = 218.dp)
                .clip(RoundedCornerShape(19.dp))
                .background(if (mine) socialLilac else socialSage)
                .combinedClickable(
                    role = Role.Button,
                    onClickLabel = if (playing) "일시정지" else "재생",
                    onClick = { player.toggleRemote(messageId) },
                    onLongClickLabel = "메시지 메뉴 열기",
                    onLongClick = onLongPress
                )
                .semantics {
                    contentDescription = label
                    // Loading is checked first, so a clip still loading reads as loading even if
                    // it is also marked as playing.
                    stateDescription = when {
                        loading -> "불러오는 중"
                        playing -> "재생 중"
                        active -> "일시정지"
                        else -> "재생 대기"
                    }
                }
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // While the clip loads, a spinner stands in for the glyph at about the same size.
            if (loading) {
                CircularProgressIndicator(
                    Modifier.size(21.dp),
                    strokeWidth = 2.dp
                )
            } else {
                VoiceGlyph(
                    symbol = if (playing) "pause" else "play",
                    ink = socialPlum,
                    modifier = Modifier.size(22.dp)
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                VoiceWaveform(
                    voice.waveform,
                    position.toFloat() / voice.durationMs,
                    socialInk,
                    Modifier
                        .width(108.dp)
                        .height(20.dp)
                )
                Text(
                    if (active) "${voiceTime(position)} / ${displayLength(voice.durationMs)}"
                    else displayLength(voice.durationMs),
                    color = socialMuted,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
        // A playback error is shown only under the bubble the error belongs to.
        if (player.errorKey == key) {
            Text(
                player.error,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Runs the mic button: press-and-hold, tap or lock gestures start a recording, and the finished
 * clip is sent to roomId through api.
 */
@Composable
fun ChatVoiceRecordButton(
    api: Api,
    roomId: Long,
    player: ChatVoicePlayer,
    enabled: Boolean,
    onSent: (SocialMessage) -> Unit,
    onDenied: () -> Unit,
    onDialogVisible: (Boolean) -> Unit = {}
) {
    val scope = rememberCoroutineScope()
    // The composer is keyed on the account scope and room, so switching either creates a new
    // composer; the DisposableEffect further down clears the old one.
    val composer = remember(api.accountScope, roomId) { VoiceComposer(scope) }
    val context = LocalContext.current
    val keyboard = LocalSoftwareKeyboardController.current
    // These wrappers always hold the latest callbacks, so long-lived lambdas such as the gesture
    // handler and the permission result never call stale ones.
    val sent by rememberUpdatedState(onSent)
    val denied by rememberUpdatedState(onDenied)
    val visibilityChanged by rememberUpdatedState(onDialogVisible)
    // Reports to the caller whether a tray or dialog is up: hands-free recording, a pending clip,
    // or any error text.
    val showsDialog = composer.mode == RecordMode.HandsFree || composer.clip != null || composer.error.isNotEmpty()
    DisposableEffect(showsDialog) {
        visibilityChanged(showsDialog)
        // On dispose, false is reported only if true was reported before, so the caller is never
        // told about a visibility it never saw.
        onDispose { if (showsDialog) visibilityChanged(false) }
    }
    // Shared start path: it hides the keyboard and stops playback, then starts the composer with a
    // completion callback that stops the player again and sends the clip.
    fun begin(held: Boolean) {
        keyboard?.hide()
        player.stop()
        composer.start(held) { clip ->
            player.stop()
            composer.send(api, roomId, clip, sent, denied)
        }
    }
    // After the system permission prompt, recording starts in tap mode only if it was granted and
    // the button is still enabled. A denial shows the error, and a grant while disabled does
    // nothing.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted && enabled) begin(held = false)
        else if (!granted) {
            composer.error = "음성을 녹음하려면 마이크 권한을 허용해 주세요."
        }
    }
    DisposableEffect(composer) { onDispose { composer.clear() } }
    // Returns true only when recording really began. It refuses while disabled, while recording,
    // while a clip is pending, or during a send, and a missing permission starts the prompt and
    // also returns false.
    fun startIfAllowed(held: Boolean): Boolean {
        if (!enabled || composer.mode != RecordMode.Idle || composer.clip != null || composer.sending) return false
        if (context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permission.launch(android.Manifest.permission.RECORD_AUDIO)
            return false
        }
        begin(held)
        return true
    }
    // The gesture detector is keyed only on composer and enabled, so it calls through this updated
    // reference to reach the current closure. References to one local function compare equal
    // whatever they capture, so the state must never skip an update as equal.
    val startIfAllowedState = remember { mutableStateOf(::startIfAllowed, neverEqualPolicy()) }.apply { value = ::startIfAllowed }
    fun discard() {
        player.stop()
        composer.clear()
    }
    val density = LocalDensity.current
    // A negative x offset, converted to whole pixels, moves the hold hint left of the button's
    // top-end corner.
    val popupXOffset = with(density) { -66.dp.roundToPx() }
    Box(contentAlignment = Alignment.Center) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(if (composer.mode == RecordMode.Held) socialLilac else Color.Transparent)
                .pointerInput(composer, enabled) {
                    // When disabled, no gesture loop is installed, so touches do nothing.
                    if (!enabled) return@pointerInput
                    awaitEachGesture {
                        chatVoiceRecordGesture(composer, startIfAllowedState)
                    }
                }
                .semantics {
                    contentDescription = "음성 녹음"
                    role = Role.Button
                    // Screen readers get a tap action that starts in tap mode, the same path a
                    // plain tap takes.
                    if (!enabled) disabled()
                    onClick(label = "탭해서 녹음") {
                        startIfAllowedState.value(false)
                    }
                },
            contentAlignment = Alignment.Center
        ) {
            VoiceGlyph(
                symbol = "mic",
                ink = if (enabled) socialInk else socialMuted
            )
        }
        if (composer.mode == RecordMode.Held) {
            // The hint appears only during a held recording and is not focusable, so it does not
            // take focus while the finger is still down.
            Popup(
                alignment = Alignment.TopEnd,
                offset = IntOffset(popupXOffset, 0),
                properties = PopupProperties(focusable = false, dismissOnClickOutside = false)
            ) {
                Surface(shape = RoundedCornerShape(16.dp), color = socialInk) {
                    Column(
                        Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.Top
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Text(
                                "손을 떼면 전송  ${voiceTime(composer.elapsed)}",
                                color = Color.White,
                                style = MaterialTheme.typography.labelLarge
                            )
                            // Live levels are drawn with fraction 1, so every bar shows at full
                            // ink.
                            VoiceWaveform(composer.levels, 1f, Color.White, Modifier.size(width = 44.dp, height = 16.dp))
                        }
                        Text(
                            "왼쪽으로 취소   위로 잠금",
                            color = Color.White,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
        }
    }
    // Hands-free recording shows a bottom tray with a running clock against a fixed 5:00 label.
    if (composer.mode == RecordMode.HandsFree) {
        VoiceComposerTray(
            title = "음성 녹음",
            clock = "${voiceTime(composer.elapsed)} / 5:00",
            onDismiss = composer::clear
        ) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Cancel and dismiss both clear the composer, dropping the recording in progress.
                TextButton(onClick = composer::clear) { Text("취소") }
                VoiceWaveform(
                    composer.levels,
                    1f,
                    socialPlum,
                    Modifier
                        .weight(1f)
                        .height(26.dp)
                )
                // A recording locked by gesture offers both preview and direct send. Otherwise
                // there is a single "done recording" button that calls finish(false), the same
                // call preview uses.
                if (composer.lockedByGesture) {
                    TextButton(onClick = { composer.finish(false) }) { Text("미리듣기") }
                    Button(onClick = { composer.finish(true) }) { Text("보내기") }
                } else {
                    Button(onClick = { composer.finish(false) }) { Text("녹음 완료") }
                }
            }
        }
    }
    // A finished clip opens the preview tray, which matches player state by the clip's clientId
    // instead of a message key.
    composer.clip?.let { recording ->
        val active = player.key == recording.clientId
        val playing = active && player.playing
        val position = if (active) player.position else 0
        VoiceComposerTray(
            title = "음성 미리듣기",
            clock = "${voiceTime(position)} / ${displayLength(recording.info.durationMs)}",
            onDismiss = { if (!composer.sending) discard() }
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(socialLilac)
                    .padding(end = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                val previewLabel = if (playing) "일시정지" else "재생"
                IconButton(
                    onClick = { player.togglePreview(recording) },
                    enabled = !composer.sending,
                    modifier = Modifier.semantics {
                        contentDescription = previewLabel
                    }
                ) {
                    VoiceGlyph(
                        symbol = if (playing) "pause" else "play",
                        ink = socialPlum,
                        modifier = Modifier.size(20.dp)
                    )
                }
                VoiceWaveform(
                    recording.info.waveform,
                    position.toFloat() / recording.info.durationMs,
                    socialPlum,
                    Modifier
                        .weight(1f)
                        .height(26.dp)
                )
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                TextButton(
                    onClick = ::discard,
                    enabled = !composer.sending
                ) { Text("삭제") }
                // Re-record calls begin directly because startIfAllowed would refuse while a clip
                // is still held.
                TextButton(
                    onClick = { begin(held = false) },
                    enabled = !composer.sending
                ) { Text("다시 녹음") }
                Spacer(Modifier.weight(1f))
                // The player is stopped before sending so the preview does not keep playing during
                // the upload.
                Button(
                    onClick = {
                        player.stop()
                        composer.send(api, roomId, recording, sent, denied)
                    },
                    enabled = !composer.sending
                ) { Text(if (composer.sending) "보내는 중" else "보내기") }
            }
            // Composer errors are shown inside the tray while a clip exists; the alert below
            // covers the idle case.
            if (composer.error.isNotBlank()) {
                Text(composer.error, color = MaterialTheme.colorScheme.error)
            }
            if (player.errorKey == recording.clientId) {
                Text(player.error, color = MaterialTheme.colorScheme.error)
            }
        }
    }
    // The standalone alert appears only with no clip and no recording, such as after a permission
    // denial. Confirming or dismissing it clears the error, which also drops showsDialog.
    if (composer.clip == null && composer.mode == RecordMode.Idle && composer.error.isNotBlank()) {
        AlertDialog(
            onDismissRequest = { composer.error = "" },
            confirmButton = { TextButton({ composer.error = "" }) { Text("확인") } },
            text = { Text(composer.error) }
        )
    }
}
