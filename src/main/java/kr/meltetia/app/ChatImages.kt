/*
 * Renders and sends photo attachments in a chat room, and reads the image part of a chat message
 * back out of its JSON. rememberChatImagePicker keeps the selected uri, a per-selection client id,
 * the camera flag, the chosen PhotoMode and an attempted flag in saveable state, scoped to one
 * owner and room. The attach button shows ChatImagePreview while a uri is selected, and ChatCamera
 * otherwise when the camera flag is set. The preview prepares the bitmap, lets the user pick a
 * mode and hands everything to sendChatImage. ChatImageBubble then shows a received image either
 * as a limited-view status pill that polls the server or as a sized thumbnail.
 */
package kr.meltetia.app

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import java.io.File
import java.util.UUID
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * A "limited_image" object takes precedence over "image". When it is present but its "mode"
 * matches no non-Regular PhotoMode wire value, the result is null even if an "image" object also
 * exists. The remaining count is clamped to 0..mode.limit, so a remaining of -3 becomes 0.
 */
internal fun JSONObject.chatImageInfo(): ChatImageInfo? {
    optJSONObject("limited_image")?.let { limited ->
        val mode = PhotoMode.entries.firstOrNull { it != PhotoMode.Regular && it.wire == limited.optString("mode") }
            ?: return null
        return ChatImageInfo(0, 0, mode, limited.optInt("remaining", 0).coerceIn(0, mode.limit))
    }
    // A plain image needs both dimensions positive; a missing width reads as 0 through optInt and
    // rejects the message, which keeps the aspect-ratio division in ChatImageBubble away from
    // zero.
    val image = optJSONObject("image") ?: return null
    val width = image.optInt("width")
    val height = image.optInt("height")
    if (width <= 0 || height <= 0) return null
    return ChatImageInfo(width, height)
}

/**
 * Wrapping everything in key(owner, roomId) discards all saved picker state when the account or
 * room changes, so a selection never carries over into another room.
 */
@Composable
internal fun rememberChatImagePicker(owner: String, roomId: Long): ChatImagePicker = key(
    owner,
    roomId,
) {
    val selectedUri = rememberSaveable { mutableStateOf<Uri?>(null) }
    // An empty client id means nothing is selected yet; the result callback replaces it with a
    // fresh UUID on every pick.
    val clientIdState = rememberSaveable { mutableStateOf("") }
    val cameraOpenState = rememberSaveable { mutableStateOf(false) }
    val selectedModeState = rememberSaveable { mutableStateOf(PhotoMode.Regular) }
    val hasAttempted = rememberSaveable { mutableStateOf(false) }
    val context = LocalContext.current
    val cameraDirectory = remember { File(context.cacheDir, "chat-camera") }
    // Runs deleteStaleCacheFiles on the IO dispatcher with the camera cache directory and the
    // selection state, once for each composition of this keyed block.
    LaunchedEffect(cameraDirectory) {
        withContext(Dispatchers.IO) {
            deleteStaleCacheFiles(cameraDirectory, selectedUri)
        }
    }
    val picker = rememberLauncherForActivityResult(
            ActivityResultContracts.PickVisualMedia(),
        ) { uri ->
            uri?.let {
                // The mode defaults to Twice when the pick happened while the camera flag was set,
                // and to Regular for a plain gallery pick; the attempted flag is reset so the mode
                // selector unlocks for the new photo.
                selectedModeState.value = if (cameraOpenState.value) PhotoMode.Twice else PhotoMode.Regular
                hasAttempted.value = false
                selectedUri.value = it
                clientIdState.value = UUID.randomUUID().toString()
            }
        }
    // The ChatImagePicker is rebuilt only when the launcher changes, and it wraps the same state
    // holders, so writes through it land in the saveable state above.
    remember(picker) {
        ChatImagePicker(
            selectedUri,
            clientIdState,
            cameraOpenState,
            cameraDirectory,
            selectedModeState,
            hasAttempted,
            {
                // ImageOnly limits the system picker to images, excluding videos.
                picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            },
        )
    }
}

@Composable
internal fun ChatCameraButton(picker: ChatImagePicker, enabled: Boolean) {
    val keyboard = LocalSoftwareKeyboardController.current
    IconButton(
        onClick = {
            keyboard?.hide()
            picker.cameraOpen = true
        },
        enabled = enabled && picker.uri == null,
    ) {
        Icon(GyeolIcons.Camera, contentDescription = "내부 카메라", tint = socialPlum)
    }
}

@Composable
internal fun ChatImageAttachButton(
    api: Api,
    roomId: Long,
    picker: ChatImagePicker,
    enabled: Boolean,
    onSent: (SocialMessage) -> Unit,
    onDenied: () -> Unit,
) {
    val keyboard = LocalSoftwareKeyboardController.current
    IconButton(
        onClick = {
            keyboard?.hide()
            picker.open()
        },
        enabled = enabled && picker.uri == null,
    ) {
        Icon(GyeolIcons.Photo, contentDescription = "사진 붙이기", tint = socialPlum)
    }
    // A selected uri always wins over the camera: the preview is shown and the camera is not
    // composed at the same time.
    picker.uri?.let { image ->
        key(picker.clientId) {
            // onSent reports the message before clearing the selection, while onDenied clears
            // first and then reports, so the caller never sees a stale preview after a denial.
            ChatImagePreview(
                api = api,
                roomId = roomId,
                uri = image,
                clientId = picker.clientId,
                picker = picker,
                close = picker::cancelPreview,
                onSent = {
                    onSent(it)
                    picker.clear()
                },
                onDenied = {
                    picker.clear()
                    onDenied()
                },
            )
        }
    } ?: run {
        if (picker.cameraOpen) {
            // ChatCamera gets a dismiss callback, the gallery launcher for switching to a picked
            // photo, and select for handing over a captured uri.
            ChatCamera(
                { picker.cameraOpen = false },
                picker.open,
                { picker.select(it) },
            )
        }
    }
}

@Composable
internal fun MediaScreen(
    onDismiss: () -> Unit,
    secure: Boolean = false,
    content: @Composable () -> Unit,
) {
    // With usePlatformDefaultWidth off the dialog fills the screen, and with
    // decorFitsSystemWindows off it draws under the system bars, which is why callers add
    // systemBarsPadding.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            securePolicy = if (secure) {
                // SecureOn sets FLAG_SECURE on the dialog window, blocking screenshots and screen
                // recording; Inherit follows the parent window.
                SecureFlagPolicy.SecureOn
            } else {
                SecureFlagPolicy.Inherit
            },
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        content()
    }
}

@Composable
private fun ChatImagePreview(
    api: Api,
    roomId: Long,
    uri: Uri,
    clientId: String,
    picker: ChatImagePicker,
    close: () -> Unit,
    onSent: (SocialMessage) -> Unit,
    onDenied: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val prepared = remember { mutableStateOf<PreparedChatImage?>(null) }
    val isSending = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    // Read once per composition; it decides whether the mode selector is usable and gets a content
    // description.
    val openedByCamera = picker.cameraOpen
    val selectedMode = picker.selectedMode
    val menuOpen = remember { mutableStateOf(false) }
    val hasAttempted = picker.attempted
    // Decoding restarts only when the uri changes. On failure prepared stays null, which keeps the
    // send button disabled and replaces the spinner with the error text.
    LaunchedEffect(uri) {
        socialAttempt { prepareChatImage(context, uri) }
            .onSuccess { prepared.value = it }
            .onFailure { errorMessage.value = "사진을 읽을 수 없어요. 다른 사진을 선택해 주세요." }
    }
    // Back / outside-tap never throw an in-flight upload away: while it is
    // sending the dialog simply stays.
    MediaScreen(onDismiss = { if (!isSending.value) if (menuOpen.value) menuOpen.value = false else close() }) {
        Column(
            Modifier
                .fillMaxSize()
                .background(Color.Black)
                .systemBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            IconButton(
                onClick = close,
                enabled = !isSending.value,
            ) {
                Icon(GyeolIcons.Close, contentDescription = "닫기", tint = Color.White)
            }
            Box(
                Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.Center,
            ) {
                // Three states: the decoded bitmap, a spinner while decoding, and nothing in the
                // box once an error message is set.
                val preview = prepared.value?.preview
                if (preview != null) {
                    Image(
                        bitmap = preview,
                        contentDescription = "보낼 사진",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                } else if (errorMessage.value.isBlank()) {
                    CircularProgressIndicator(color = Color.White)
                }
            }
            if (errorMessage.value.isNotBlank()) {
                Text(
                    errorMessage.value,
                    color = Color.White,
                    modifier = Modifier.padding(horizontal = 18.dp),
                )
            }
            // The hint line appears only for a limited mode.
            if (selectedMode.value != PhotoMode.Regular) {
                Text(
                    "상대가 앱에서 열 수 있는 횟수예요",
                    color = Color.LightGray,
                    modifier = Modifier.padding(horizontal = 18.dp, vertical = 6.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(contentAlignment = Alignment.TopStart) {
                    Row(
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .clip(CircleShape)
                            .combinedClickable(
                                role = Role.Button,
                                enabled = !hasAttempted.value && openedByCamera,
                                onLongClickLabel = "보기 방식 목록",
                                onLongClick = { menuOpen.value = true },
                                onClick = {
                                    selectedMode.value = PhotoMode.entries[(
                                        selectedMode.value.ordinal + 1
                                    ) % PhotoMode.entries.size]
                                },
                            )
                            .semantics(mergeDescendants = false) {
                                // Without the camera flag the row gets no description, matching
                                // its disabled state.
                                if (openedByCamera) contentDescription = "보기 방식 선택"
                            }
                            .padding(horizontal = 8.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            GyeolIcons.Eye,
                            contentDescription = null,
                            tint = Color.White,
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(selectedMode.value.label, color = Color.White)
                    }
                    DropdownMenu(menuOpen.value, { menuOpen.value = false }) {
                        PhotoMode.entries.forEach { mode ->
                            DropdownMenuItem(
                                text = { Text(mode.label) },
                                onClick = {
                                    selectedMode.value = mode
                                    menuOpen.value = false
                                },
                                trailingIcon = {
                                    if (mode == selectedMode.value) {
                                        Icon(GyeolIcons.Check, contentDescription = null)
                                    }
                                },
                            )
                        }
                    }
                }
                Spacer(Modifier.weight(1f))
                // Enabled only after decoding succeeds and while no upload runs. The onClick
                // guards repeat both checks, so a double tap inside one frame still starts a
                // single upload.
                Button(
                    enabled = prepared.value != null && !isSending.value,
                    modifier = Modifier.semantics(mergeDescendants = false) {
                        this.contentDescription = "사진 보내기"
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.White,
                        contentColor = Color.Black,
                    ),
                    onClick = {
                        val image = prepared.value ?: return@Button
                        if (isSending.value) return@Button
                        isSending.value = true
                        hasAttempted.value = true
                        errorMessage.value = ""
                        scope.launch {
                            sendChatImage(
                                clientId = clientId,
                                onSent = onSent,
                                mode = selectedMode,
                                api = api,
                                roomId = roomId,
                                photo = image,
                                onDenied = onDenied,
                                error = errorMessage,
                                sending = isSending,
                            )
                        }
                    },
                ) {
                    Text(
                        if (isSending.value) "보내는 중" else "보내기",
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

@Composable
internal fun ChatImageBubble(
    api: Api,
    roomId: Long,
    messageId: Long,
    image: ChatImageInfo,
    mine: Boolean,
    onOpen: () -> Unit,
    onLongPress: () -> Unit,
    onDenied: () -> Unit,
) {
    val shape = if (mine) {
        RoundedCornerShape(topStart = 17.dp, topEnd = 17.dp, bottomEnd = 5.dp, bottomStart = 17.dp)
    } else {
        RoundedCornerShape(topStart = 17.dp, topEnd = 17.dp, bottomEnd = 17.dp, bottomStart = 5.dp)
    }
    // Limited images never show pixels in the bubble, only an icon and a status label.
    if (image.limited) {
        val accountOwner = api.accountScope
        // The local copy resets whenever the account, message or incoming image info changes.
        val imageState = remember(accountOwner, messageId, image) { mutableStateOf(image) }
        // rememberUpdatedState lets the click use the newest onOpen without restarting the polling
        // effect.
        val openLatest = rememberUpdatedState(onOpen)
        // Polls the image status every 10 seconds until the remaining count reaches zero. A failed
        // fetch keeps the previous count and the loop keeps going; leaving composition cancels the
        // loop during the delay.
        LaunchedEffect(accountOwner, roomId, messageId, image) {
            if (imageState.value.remaining <= 0) return@LaunchedEffect
            while (true) {
                socialAttempt { fetchViewStatus(api, roomId, messageId) }.onSuccess {
                    // Each poll copies the original info with the server's count, so a missing
                    // "remaining" field reads as 0 and ends polling after that delay.
                    imageState.value = image.copy(
                        remaining = it.optInt("remaining", 0),
                    )
                }
                delay(10000)
                if (imageState.value.remaining <= 0) break
            }
        }
        val limitedModifier = Modifier
            .clip(shape)
            .background(if (mine) socialLilac else socialSage)
            .combinedClickable(
                onClick = { if (!mine && imageState.value.remaining > 0) openLatest.value() },
                onLongClickLabel = "메시지 메뉴 열기",
                onLongClick = onLongPress,
            )
            .padding(horizontal = 14.dp, vertical = 13.dp)
        Row(
            modifier = limitedModifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                if (imageState.value.remaining > 0) GyeolIcons.Eye else GyeolIcons.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = socialPlum,
            )
            Spacer(Modifier.width(8.dp))
            Text(imageState.value.statusLabel(mine), color = socialInk, fontWeight = FontWeight.SemiBold)
        }
        // Returning early keeps the limited branch from also composing a thumbnail.
        return
    }
    // The ratio is clamped to 0.65..2.4 and the width capped at 220dp. A 4000x3000 photo gives
    // 1.33, so the width is min(220, 306.7) = 220dp; a 3000x4000 photo gives 0.75 and 172.5dp; a
    // 1000x3000 photo clamps to 0.65 and 149.5dp. Only ratios below about 0.957 fall under the
    // cap.
    val aspectRatio = (image.width.toFloat() / image.height).coerceIn(0.65f, 2.4f)
    val width = min(220f, 230f * aspectRatio).dp
    val thumbnailModifier = Modifier
        .width(width)
        .aspectRatio(aspectRatio)
        .clip(shape)
        .combinedClickable(
            role = Role.Button,
            onClick = onOpen,
            onClickLabel = "사진 크게 보기",
            onLongClickLabel = "메시지 메뉴 열기",
            onLongClick = onLongPress,
        )
    ChatImageThumbnail(
        api = api,
        roomId = roomId,
        messageId = messageId,
        description = if (mine) "보낸 사진" else "받은 사진",
        modifier = thumbnailModifier,
        onDenied = onDenied,
    )
}

@Composable
internal fun ChatImageThumbnail(
    api: Api,
    roomId: Long,
    messageId: Long,
    description: String,
    modifier: Modifier,
    onDenied: () -> Unit,
    fit: ContentScale = ContentScale.Crop,
) {
    // Asks the server for the thumbnail rendition of the message image; Crop is the default so the
    // bubble shape is filled, and callers can pass another ContentScale.
    SocialPhoto(
        api,
        "/api/rooms/$roomId/messages/$messageId/image?thumbnail=true",
        description,
        modifier,
        fit,
        onUnavailable = onDenied,
    )
}
