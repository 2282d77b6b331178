/*
 * Shows a full-screen chat camera built on the legacy android.hardware.Camera API, asks for the
 * camera permission, and hands each captured JPEG back as a file Uri. ChatCamera holds the screen
 * state: permission, selected camera index, an error message, and the current shutter action.
 * CameraSurface opens the camera when its SurfaceView surface is created. It then publishes a
 * shutter lambda through onReady, and releaseCamera withdraws that lambda by passing null. A
 * camera switch changes the key around CameraSurface, so the old surface is disposed and its
 * camera released before a new one is built.
 */
package kr.meltetia.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.hardware.Camera
import android.net.Uri
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import java.io.File
import java.util.UUID
import kotlin.comparisons.compareBy
import kotlin.comparisons.thenBy
import kotlin.math.abs

/**
 * Walks the ContextWrapper chain through baseContext until it reaches an Activity. It returns null
 * when the chain ends at a context that is not a wrapper, for example an application context.
 */
fun Context.activityOrNull(): Activity? {
    var value = this
    while (value is ContextWrapper) {
        if (value is Activity) return value
        value = value.baseContext
    }
    return null
}

/** Full-screen camera for taking a chat photo, with album and camera switch controls. */
@Composable
fun ChatCamera(
    onDismiss: () -> Unit,
    onAlbum: () -> Unit,
    onPhoto: (Uri) -> Unit
) {
    val context = LocalContext.current
    // Starts from the current permission state, so a permission granted earlier skips the dialog;
    // afterwards only the launcher result updates it.
    var granted by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED)
    }
    // Saveable so that a configuration change does not fire the automatic permission request a
    // second time; the user can still ask again through the button.
    var requested by rememberSaveable { mutableStateOf(false) }
    var cameraId by rememberSaveable { mutableIntStateOf(0) }
    // Falls back to 0 when the query throws, which shows the no-camera message and hides the
    // preview.
    val cameraCount = remember { runCatching { Camera.getNumberOfCameras() }.getOrDefault(0) }
    // The capture action published by CameraSurface; null means no camera is ready, and the
    // shutter button is then disabled.
    var shutter by remember { mutableStateOf<(() -> Unit)?>(null) }
    var error by remember { mutableStateOf("") }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted = it }
    // Runs once per composition entry, so the permission dialog opens automatically at most once
    // while the saved flag stays true.
    LaunchedEffect(Unit) {
        if (!granted && !requested) {
            requested = true
            launcher.launch(Manifest.permission.CAMERA)
        }
    }
    MediaScreen(onDismiss) {
        Box(Modifier.fillMaxSize().background(Color.Black).systemBarsPadding()) {
            if (granted && cameraCount > 0) {
                // Keying on cameraId discards the old CameraSurface with its remembered state and
                // SurfaceView, so the switched-to camera starts from a fresh surface.
                key(cameraId) {
                    CameraSurface(
                        cameraId = cameraId,
                        onReady = { shutter = it },
                        onError = {
                            error = "카메라를 열 수 없어요. 앨범에서 사진을 선택할 수 있어요."
                        },
                        onPhoto = onPhoto
                    )
                }
            }
            // Message precedence is a camera error first, then no camera, then the
            // missing-permission prompt; the overlay sits above the preview.
            if (!granted || cameraCount == 0 || error.isNotEmpty()) {
                Column(
                    Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        if (error.isNotEmpty()) error
                        else if (cameraCount == 0) "사용할 카메라가 없어요."
                        else "촬영하려면 카메라 사용을 허용해 주세요.",
                        color = Color.White
                    )
                    // The grant button appears only when cameras exist, because granting would not
                    // help when there is nothing to open.
                    if (!granted && cameraCount > 0) {
                        TextButton({ launcher.launch(Manifest.permission.CAMERA) }) {
                            Text("권한 허용", color = Color.White)
                        }
                    }
                }
            }
            IconButton(
                onClick = onDismiss,
                modifier = Modifier.align(Alignment.TopStart)
            ) { Icon(GyeolIcons.Close, "카메라 닫기", tint = Color.White) }
            Row(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onAlbum) {
                    Icon(GyeolIcons.Photo, "사진 라이브러리 열기", tint = Color.White)
                }
                // Read into a local once per composition, so the enabled flag and the click
                // handler see the same lambda.
                val takePhoto = shutter
                Box(
                    Modifier.size(78.dp).clip(CircleShape)
                        .border(3.dp, Color.White, CircleShape)
                        .clickable(
                            enabled = takePhoto != null,
                            role = Role.Button
                        ) { takePhoto?.invoke() }
                        .semantics { contentDescription = "사진 촬영" }
                        .padding(6.dp)
                        .background(Color.White, CircleShape)
                )
                // Clears the shutter and the error before moving to the next index, so the old
                // action cannot fire and the overlay hides while the new camera opens. With 2
                // cameras, index 1 becomes (1 + 1) % 2 = 0. The button is enabled only when
                // cameraCount > 1, so the modulo never divides by zero.
                IconButton(
                    onClick = {
                        shutter = null
                        error = ""
                        cameraId = (cameraId + 1) % cameraCount
                    },
                    enabled = cameraCount > 1 && granted
                ) {
                    Icon(
                        GyeolIcons.Refresh,
                        "카메라 전환",
                        tint = if (cameraCount > 1) Color.White else Color.Gray
                    )
                }
            }
        }
    }
}

/**
 * Hosts one SurfaceView for a single camera id. The camera is opened and configured when the
 * surface is created, and closed when the surface is destroyed or the composable is disposed.
 */
@Composable
private fun CameraSurface(
    cameraId: Int,
    onReady: ((() -> Unit)?) -> Unit,
    onError: () -> Unit,
    onPhoto: (Uri) -> Unit
) {
    val context = LocalContext.current
    // The holder callback is created once in the factory, so it reads the newest onPhoto and
    // onError through these states instead of the values from the first composition.
    val latestPhoto by rememberUpdatedState(onPhoto)
    val latestError by rememberUpdatedState(onError)
    // Width-to-height ratio of the preview view. It starts at 0.75 and is replaced after setup;
    // the modifier reads it, so the view is resized on recomposition.
    val previewRatio = remember { mutableFloatStateOf(0.75f) }
    val camera = remember { mutableStateOf<Camera?>(null) }
    // Set on dispose so that a surface callback arriving late does not open or use a camera for a
    // surface that has already been torn down.
    val cleaned = remember { mutableStateOf(false) }
    DisposableEffect(cameraId) {
        cleaned.value = false
        onDispose {
            cleaned.value = true
            releaseCamera(onReady, camera)
        }
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        AndroidView(
            factory = { viewContext ->
                SurfaceView(viewContext).apply {
                    holder.addCallback(object : SurfaceHolder.Callback {
                        override fun surfaceCreated(holder: SurfaceHolder) {
                            // Skips opening the camera when disposal already happened before the
                            // surface was created.
                            if (cleaned.value) return
                            try {
                                val opened = Camera.open(cameraId)
                                // Stored before any configuration, so the outer catch can release
                                // a camera that opened but then failed partway through setup.
                                camera.value = opened
                                val info = Camera.CameraInfo()
                                Camera.getCameraInfo(cameraId, info)
                                val activity = context.activityOrNull()
                                val rotation = when (activity?.windowManager?.defaultDisplay?.rotation) {
                                    Surface.ROTATION_90 -> 90
                                    Surface.ROTATION_180 -> 180
                                    Surface.ROTATION_270 -> 270
                                    else -> 0
                                }
                                val front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                                // Combines the sensor mounting angle with the display rotation.
                                // Example: a back sensor at 90 with display rotation 0 gives (90 -
                                // 0 + 360) % 360 = 90, and a front sensor at 270 gives (270 + 0) %
                                // 360 = 270.
                                val preview = if (front) {
                                    (info.orientation + rotation) % 360
                                } else {
                                    (info.orientation - rotation + 360) % 360
                                }
                                // The front camera preview is mirrored, so its display orientation is inverted.
                                val display = if (front) {
                                    (360 - preview) % 360
                                } else {
                                    // Example: a front preview of 270 becomes (360 - 270) % 360 =
                                    // 90, which is the same display value a back camera at 90
                                    // gets.
                                    preview
                                }
                                opened.setDisplayOrientation(display)
                                val params = opened.parameters
                                // Picks the largest picture size whose long side is at most 2400.
                                // If no size fits, it falls back to the smallest supported size.
                                val picture = params.supportedPictureSizes
                                    .filter { kotlin.math.max(it.width, it.height) <= 2400 }
                                    .maxByOrNull { it.width.toLong() * it.height }
                                    ?: params.supportedPictureSizes
                                    .minBy { it.width.toLong() * it.height }
                                val aspect = picture.width.toDouble() / picture.height
                                // Chooses the preview size closest to the picture aspect, and
                                // breaks ties by the long side nearest 1280. For a 2304x1728
                                // picture (aspect 1.333), 1280x960 wins over 1280x720 (aspect
                                // 1.778).
                                val selectedPreview = params.supportedPreviewSizes
                                    .filter { kotlin.math.max(it.width, it.height) <= 1920 }
                                    .ifEmpty { params.supportedPreviewSizes }
                                    .minWith(
                                        compareBy<Camera.Size> {
                                            abs(it.width.toDouble() / it.height - aspect)
                                        }.thenBy {
                                            abs(kotlin.math.max(it.width, it.height) - 1280)
                                        }
                                    )
                                params.setPreviewSize(
                                    selectedPreview.width,
                                    selectedPreview.height
                                )
                                params.setPictureSize(picture.width, picture.height)
                                // Applies the same angle as the preview, so the saved JPEG is
                                // oriented to match what the user saw.
                                params.setRotation(
                                    if (front) {
                                        (info.orientation + rotation) % 360
                                    } else {
                                        (info.orientation - rotation + 360) % 360
                                    }
                                )
                                val modes = params.supportedFocusModes
                                // supportedFocusModes can be null, so only an explicit true sets
                                // continuous-picture focus.
                                if (modes?.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) == true) {
                                    params.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                                }
                                // Writes all parameter changes back in one call; this has to
                                // happen before startPreview for the preview size to apply.
                                opened.parameters = params
                                // Swaps the sides when the preview is turned 90 or 270 degrees.
                                // Example: a 1280x720 preview at 90 gives 720 / 1280 = 0.5625.
                                previewRatio.value = if (preview % 180 == 0) {
                                    selectedPreview.width.toFloat() / selectedPreview.height
                                } else {
                                    selectedPreview.height.toFloat() / selectedPreview.width
                                }
                                opened.setPreviewDisplay(holder)
                                opened.startPreview()
                                // Local to this opening of the camera; it is set on the first
                                // press and blocks any further capture with this camera.
                                var capturing = false
                                onReady {
                                    // Ignores presses during a capture, after disposal, or after
                                    // another camera instance has replaced this one.
                                    if (capturing || cleaned.value || camera.value != opened) return@onReady
                                    capturing = true
                                    try {
                                        opened.takePicture(null, null) { data, _ ->
                                            if (cleaned.value || camera.value != opened) return@takePicture
                                            try {
                                                // Each photo gets a unique name under the app cache
                                                // directory, in the chat-camera folder, which mkdirs
                                                // creates on first use.
                                                val directory = File(context.cacheDir, "chat-camera").apply { mkdirs() }
                                                val file = File(directory, "${UUID.randomUUID()}.jpg")
                                                file.writeBytes(data!!)
                                                latestPhoto(Uri.fromFile(file))
                                            } catch (_: Exception) {
                                                latestError()
                                                releaseCamera(onReady, camera)
                                            }
                                        }
                                    } catch (_: RuntimeException) {
                                        latestError()
                                        releaseCamera(onReady, camera)
                                    }
                                }
                            } catch (_: Exception) {
                                // Any setup failure releases the camera first, withdrawing the
                                // shutter, and then shows the error text.
                                releaseCamera(onReady, camera)
                                latestError()
                            }
                        }

                        // The configuration is made once in surfaceCreated, so size and format
                        // changes are ignored.
                        override fun surfaceChanged(
                            holder: SurfaceHolder,
                            format: Int,
                            width: Int,
                            height: Int
                        ) = Unit

                        // Releases the camera while the holder is going away. If the surface is
                        // created again, surfaceCreated opens the camera anew unless cleaned is
                        // already true.
                        override fun surfaceDestroyed(holder: SurfaceHolder) =
                            releaseCamera(onReady, camera)
                    })
                }
            },
            modifier = Modifier.fillMaxWidth().aspectRatio(previewRatio.value)
        )
    }
}

/**
 * Clears the stored camera and the published shutter before releasing the camera, so nothing can
 * reach a released camera. A second call finds null and only repeats onReady(null).
 */
private fun releaseCamera(
    onReady: ((() -> Unit)?) -> Unit,
    camera: MutableState<Camera?>
) {
    val current = camera.value
    camera.value = null
    onReady(null)
    // Any exception thrown by release is swallowed, so cleanup never propagates an error.
    runCatching { current?.release() }
}
