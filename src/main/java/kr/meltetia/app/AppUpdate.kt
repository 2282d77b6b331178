/*
 * The beta update from the PC origin: BetaApk fetches the build's description and file, BetaUpdateHost
 * holds the update state for the screens, and BetaUpdateEntry / WirelessUpdateEntry show it.
 */
package kr.meltetia.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Holds one HTTP client and a single-download flag for the whole process, so every check and
 * download shares the same timeouts and at most one prepare writes the file at a time.
 */
object BetaApk {
    // One plain path on the PC origin for the description and one for the file.
    const val BUILD_PATH = "/beta/build.json"
    const val APK_PATH = "/beta/app.apk"
    /**
     * Because redirects are off, a 3xx reply is not followed. It fails isSuccessful in check and
     * prepare and becomes the "not received" error with its status code.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(false).followSslRedirects(false).build()
    /**
     * Set by compareAndSet at the start of prepare and cleared in its finally, so a failed or
     * cancelled download still frees it for the next attempt.
     */
    private val downloading = AtomicBoolean(false)

    // The folder beta_update_paths shares with the installer.
    internal fun file(context: Context) = File(File(context.cacheDir, "beta-update"), "app.apk")

    /** The build the origin offers, or null when it is not newer than this app. */
    suspend fun check(origin: String): BetaBuild? = withContext(Dispatchers.IO) {
        val raw = try {
            // Any reply outside 2xx raises BetaUpdateError with the status code. A missing body
            // becomes an empty string.
            http.newCall(Request.Builder().url(origin + BUILD_PATH).build()).execute().use { response ->
                if (!response.isSuccessful) throw BetaUpdateError("업데이트 정보를 받지 못했어요 (${response.code}).")
                response.body?.string().orEmpty()
            }
        } catch (error: BetaUpdateError) {
            // Caught before IOException so its specific message reaches the caller instead of the
            // generic connection message.
            throw error
        } catch (error: IOException) {
            // Timeouts and refused connections all become this one message.
            throw BetaUpdateError("업데이트 서버에 연결하지 못했어요.")
        }
        // An exception from decoding and a null result both end in the same invalid-information
        // error.
        val build = runCatching { BetaBuild.decode(raw) }.getOrNull() ?: throw BetaUpdateError("업데이트 정보가 올바르지 않아요.")
        // Example: with VERSION_CODE 12, an offered code 13 returns the build, while 12 or 11
        // returns null, meaning the app is current.
        build.takeIf { it.code > BuildConfig.VERSION_CODE }
    }

    /** Downloads the build's file and keeps it only when its size and SHA-256 match. */
    suspend fun prepare(context: Context, origin: String, build: BetaBuild) {
        // A second caller fails at once while a download runs, instead of writing to the same
        // file.
        if (!downloading.compareAndSet(false, true)) throw BetaUpdateError("이미 업데이트 파일을 받고 있어요.")
        val target = file(context)
        try {
            withContext(Dispatchers.IO) {
                target.parentFile?.mkdirs()
                // Removes any file from an earlier attempt before this download starts writing.
                target.delete()
                http.newCall(Request.Builder().url(origin + APK_PATH).build()).execute().use { response ->
                    if (!response.isSuccessful) throw BetaUpdateError("업데이트 파일을 받지 못했어요 (${response.code}).")
                    // The hash is fed in the same pass that writes each chunk, so it covers
                    // exactly the bytes on disk.
                    val digest = MessageDigest.getInstance("SHA-256")
                    var total = 0L
                    response.body!!.byteStream().use { input ->
                        target.outputStream().use { output ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                // Checks for cancellation before each read, so cancelling the job
                                // stops the download between 64 KiB chunks.
                                ensureActive()
                                val read = input.read(buffer)
                                if (read < 0) break
                                // Example: with build.size 1000, reads of 600 and 600 give a total
                                // of 1200 after the second read, which throws before those bytes
                                // are hashed or written.
                                total += read
                                // Stops as soon as the file runs past its stated size.
                                if (total > build.size) throw BetaUpdateError("업데이트 파일의 크기가 맞지 않아요.")
                                digest.update(buffer, 0, read)
                                output.write(buffer, 0, read)
                            }
                        }
                    }
                    // Also rejects a short file, whose total is still below the stated size when
                    // the stream ends.
                    if (total != build.size) throw BetaUpdateError("업데이트 파일의 크기가 맞지 않아요.")
                    // Each byte becomes two lowercase hex digits, so build.digest must be 64
                    // lowercase hex characters to match.
                    if (digest.digest().joinToString("") { "%02x".format(it) } != build.digest) {
                        throw BetaUpdateError("업데이트 파일이 올바르지 않아요. 다시 받아 주세요.")
                    }
                }
            }
        } catch (error: Exception) {
            // Every failure, including cancellation and a size or hash mismatch, deletes the
            // partial file.
            target.delete()
            // Only plain IOExceptions are reworded. Cancellation and BetaUpdateError pass through
            // unchanged.
            throw if (error is IOException && error !is BetaUpdateError) BetaUpdateError("업데이트 파일을 받지 못했어요.") else error
        } finally {
            downloading.set(false)
        }
    }
}

/**
 * The null default makes BetaUpdateEntry and WirelessUpdateEntry render nothing outside
 * BetaUpdateHost.
 */
private val LocalUpdateUi = compositionLocalOf<UpdateUi?> { null }

// scheme://host[:port] with no path, query, fragment or user, as Api accepts a server address.
private fun updateOrigin(value: String?): String? = value?.trim()?.toHttpUrlOrNull()?.takeIf {
    it.encodedPath == "/" && it.query == null && it.fragment == null && it.username.isEmpty() && it.password.isEmpty()
}?.toString()?.trimEnd('/')

/**
 * Keeps all update state and publishes it as one UpdateUi through LocalUpdateUi, so entries
 * anywhere in content read it without parameters.
 */
@Composable
fun BetaUpdateHost(api: Api, content: @Composable () -> Unit) {
    val context = LocalContext.current
    // Null when the context is not MainActivity, and then no invitation is read.
    val activity = context as? MainActivity
    val scope = rememberCoroutineScope()
    // The demo's offline origin is no update source.
    var serverOrigin by remember(api) { mutableStateOf<String?>(null) }
    DisposableEffect(api) {
        AppUpdateBetaUpdateHostEffectDispose(api.observeServerOrigin { serverOrigin = if (api.isDemo) null else it })
    }
    var invited by rememberSaveable { mutableStateOf<String?>(null) }
    // An invited origin takes precedence over the server origin.
    val origin = invited ?: serverOrigin
    // The offered build is saved as encoded text so it survives recreation, and it is decoded
    // again on each composition.
    var buildText by rememberSaveable { mutableStateOf<String?>(null) }
    val build = buildText?.let(BetaBuild::decode)
    // The build code the user postponed. The banner hides only for that exact code, so a newer
    // build shows again.
    var laterCode by rememberSaveable { mutableStateOf(0L) }
    var checking by remember { mutableStateOf(false) }
    var step by remember { mutableStateOf(InstallStep.Idle) }
    var status by remember { mutableStateOf("") }
    var job by remember { mutableStateOf<Job?>(null) }
    // Counts the update surfaces now on screen. The visible lambda is remembered once, so each
    // entry adds and removes through the same function.
    val surfaces = remember { mutableIntStateOf(0) }
    val visible = remember { { delta: Int -> surfaces.intValue += delta } }

    fun runCheck(from: String) {
        // Set before launching, so the check button is disabled at once. The finally clears it
        // even on cancellation.
        checking = true
        status = ""
        scope.launch {
            try {
                val found = checkBetaBuild(from)
                // A null result clears any earlier offered build, which also hides the banner.
                buildText = found?.encode()
                if (found == null) status = "지금 쓰는 버전이 최신이에요."
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                status = error.localizedMessage ?: "업데이트 정보를 확인하지 못했어요."
            } finally {
                checking = false
            }
        }
    }
    // Asks for the unknown-sources permission where needed, then opens the system installer.
    fun proceed() {
        // Without install permission, this opens the settings page for this package. The
        // Permission step lets the resume observer call proceed again.
        if (!context.packageManager.canRequestPackageInstalls()) {
            step = InstallStep.Permission
            context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")))
            return
        }
        step = InstallStep.Installer
        // The authority string and BetaApk.file must match the FileProvider configuration, or
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, "kr.meltetia.app.beta-update", BetaApk.file(context))
        // The read grant lets the system installer open the file through the content URI.
        context.startActivity(Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }
    // Back from the settings screen, the permission is checked again.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && step == InstallStep.Permission) proceed()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverDisposable(lifecycleOwner, observer)
    }
    // An invitation link names the origin and checks it at once.
    val invitation = activity?.updateInvitation
    LaunchedEffect(invitation) {
        if (invitation == null) return@LaunchedEffect
        // Consumed before handling, so the same link is not processed twice.
        activity?.consumeUpdateInvitation()
        val from = updateOrigin(invitation)
        // A malformed link only sets the status and leaves any earlier invited origin in place.
        if (from == null) status = "업데이트 링크의 주소를 확인해 주세요." else { invited = from; runCheck(from) }
    }
    // Once no update surface is on screen, an old message is not shown again.
    LaunchedEffect(surfaces.intValue == 0) { if (surfaces.intValue == 0 && step != InstallStep.Preparing) status = "" }

    // Rebuilt on each composition, so every lambda reads the current origin, build and step.
    val ui = UpdateUi(
        build = build,
        showBanner = build != null && build.code != laterCode,
        busy = step == InstallStep.Preparing,
        checking = checking,
        hasSource = origin != null,
        status = status,
        check = { if (origin != null && !checking) runCheck(origin) },
        install = install@{
            val from = origin ?: return@install
            val offered = build ?: return@install
            // Ignores a second tap while a download is already running.
            if (step == InstallStep.Preparing) return@install
            status = ""
            step = InstallStep.Preparing
            job = scope.launch {
                try {
                    context.prepareBetaBuild(from, offered)
                    // Goes straight on to proceed, which may stop at the Permission step instead
                    // of opening the installer.
                    step = InstallStep.Ready
                    proceed()
                } catch (error: CancellationException) {
                    // Resets the step and leaves a message, then rethrows so the coroutine still
                    // ends as cancelled.
                    step = InstallStep.Idle
                    status = "업데이트를 취소했어요."
                    throw error
                } catch (error: Exception) {
                    step = InstallStep.Idle
                    status = error.localizedMessage ?: "업데이트를 준비하지 못했어요."
                }
            }
        },
        cancel = { job?.cancel() },
        later = { laterCode = build?.code ?: 0L },
        visible = visible,
    )
    // A running download counts as a surface of its own.
    if (ui.busy) DisposableEffect(Unit) {
        // While a download runs, the host counts as one more surface, so the count cannot reach
        // zero until busy ends.
        ui.visible(1)
        AppUpdateBetaUpdateHostDispose(ui)
    }
    CompositionLocalProvider(LocalUpdateUi provides ui) { content() }
}

@Composable
fun BetaUpdateEntry(verbose: Boolean = false) {
    val update = LocalUpdateUi.current ?: return
    DisposableEffect(Unit) {
        // Counts this entry as on screen for as long as it stays composed.
        update.visible(1)
        AppUpdateBetaUpdateEntryDispose(update)
    }
    val build = update.build
    if (update.showBanner && build != null) Column(
        Modifier.fillMaxWidth().background(socialLilac).padding(horizontal = 24.dp, vertical = 8.dp)
    ) {
        Text("새 베타 버전이 있어요 · ${build.name}", color = socialInk, style = MaterialTheme.typography.bodyMedium)
        // The banner shows the status only in the non-verbose form; the verbose block below shows
        // it instead, so it never appears twice.
        if (!verbose && update.status.isNotEmpty()) Text(update.status, color = MaterialTheme.colorScheme.error)
        Row {
            if (update.busy) {
                Text("받는 중…", color = socialMuted, modifier = Modifier.padding(12.dp))
                TextButton(onClick = update.cancel) { Text("취소") }
            } else {
                TextButton(onClick = update.install) { Text("설치") }
                TextButton(onClick = update.later) { Text("나중에") }
            }
        }
    }
    // The verbose block appears even with no banner, so a check can start when no build is offered
    // yet.
    if (verbose) Column(Modifier.padding(horizontal = 8.dp)) {
        if (update.status.isNotEmpty()) Text(update.status, style = MaterialTheme.typography.bodySmall, color = socialMuted)
        // Disabled while checking or downloading. It is shown only when an origin is known.
        if (update.hasSource) TextButton(onClick = update.check, enabled = !update.checking && !update.busy) {
            Text(if (update.checking) "확인 중…" else "업데이트 확인")
        }
    }
}

@Composable
fun WirelessUpdateEntry(onOpen: () -> Unit = {}) {
    // Shows nothing outside BetaUpdateHost.
    if (LocalUpdateUi.current == null) return
    var open by remember { mutableStateOf(false) }
    TextButton(onClick = { onOpen(); open = true }) { Text("무선 업데이트") }
    if (open) AlertDialog(
        onDismissRequest = { open = false },
        title = { Text("무선 업데이트") },
        text = {
            Column {
                Text("PC 서버에 올린 새 베타 버전을 확인해요.", style = MaterialTheme.typography.bodyMedium)
                // Uses an explicit false check, since a missing UpdateUi gives null rather than
                // false.
                if (LocalUpdateUi.current?.hasSource == false) Text("업데이트를 받을 PC 서버 주소가 없어요.", color = socialMuted)
                BetaUpdateEntry(verbose = true)
            }
        },
        confirmButton = { TextButton(onClick = { open = false }) { Text("닫기") } },
    )
}
