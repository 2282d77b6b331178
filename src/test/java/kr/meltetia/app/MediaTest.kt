/*
 * Exercises chat media in the offline demo: picked and camera photos, view-limited photos, voice
 * clips recorded by tap or by hold, the paged photo gallery, and the operator's report review. UI
 * tests run in MainActivity as account 1 in the demo room shared with account 5, and switch
 * accounts when the peer has to act. peerSends writes account 5's uploads straight into the store.
 * Robolectric shadows stand in for device parts: a camera that returns a real jpeg, a resolver
 * that refuses file descriptors, and scripted microphone and player behaviour. The last tests skip
 * the screens and check the store's status codes and stored files through Api.
 */
package kr.meltetia.app

import android.content.ContentResolver
import android.content.Context
import android.content.res.AssetFileDescriptor
import java.io.FileNotFoundException
import org.robolectric.shadows.ShadowContentResolver
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import android.Manifest
import android.hardware.Camera
import android.view.SurfaceView
import android.view.View
import android.os.Looper
import java.time.Duration
import android.view.ViewGroup
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import androidx.test.core.app.ApplicationProvider
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp

private fun jpeg() = image("jpg")

// The stock camera shadow hands the jpeg callback an empty array; this one hands it a real photo.
@Implements(Camera::class)
class JpegCameraShadow : ShadowCamera() {
    // Calls the jpeg callback synchronously with real image bytes and a null camera. The shutter
    // and raw callbacks are never invoked.
    @Implementation
    override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) = jpeg!!.onPictureTaken(jpeg(), null)
}

// Robolectric's ImageDecoder cannot read a file descriptor, so the camera's file:// photo is read as a stream, as on a device.
@Implements(ContentResolver::class)
class FileStreamResolverShadow : ShadowContentResolver() {
    /**
     * Each open fails with FileNotFoundException, whatever the uri and mode, so no descriptor is
     * ever handed out while this shadow is active.
     */
    @Implementation
    fun openAssetFileDescriptor(uri: Uri, mode: String): AssetFileDescriptor = throw FileNotFoundException(uri.toString())
}

@RunWith(RobolectricTestRunner::class)
class MediaTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * JUnit builds a new instance for each test, so this reset runs once per test, before the rule
     * launches the activity.
     */
    private val store = OfflineStore.get(context).apply { reset() }
    /**
     * The id of the demo room between accounts 1 and 5. The !! fails construction if no such room
     * exists.
     */
    private val room = store.demoRoomId(1, 5)!!
    private val api = Api(context, isDemo = true)

    private fun actor(id: Long) = api.signIn(JSONObject().put("token", "demo-$id").put("user_id", id))
    private fun <T> call(block: suspend Api.() -> T): T = runBlocking { api.block() }
    /**
     * Success maps to 200 and an ApiError maps to its status. Any other exception still
     * propagates.
     */
    private fun status(block: suspend Api.() -> Any): Int = try { call(block); 200 } catch (e: ApiError) { e.status }
    // Stands in for the peer (account 5) sending media while account 1 uses the app.
    private fun peerSends(route: String, bytes: ByteArray) = synchronized(store) {
        // The full route, query included, goes into the URL so parameters such as client_id and
        // mode can be read from it. The path argument keeps only the part before '?'. The reply
        // bytes are parsed as a JSON message.
        JSONObject(String(store.mediaRequest(5, "POST", "/api/rooms/$room/messages/${route.substringBefore('?')}", "https://offline.invalid/$route".toHttpUrl(), JSONObject(), bytes)!!))
    }
    private fun shown(matcher: SemanticsMatcher) = rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(matcher: SemanticsMatcher) = rule.waitUntil(15_000) { shown(matcher) }
    /**
     * Waits for an enabled node and then fires its click action directly instead of a touch.
     * onNodeWithText needs exactly one match.
     */
    private fun tap(text: String) = waitFor(hasText(text) and isEnabled()).also { rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick) }
    private fun tapIcon(label: String) = waitFor(hasContentDescription(label)).also { rule.onNodeWithContentDescription(label).performClick() }
    private fun openRoom() {
        tap("오프라인 시연")
        tap("대화")
        tap("준서")
        waitFor(hasSetTextAction())
    }
    /**
     * Hands the bytes straight to the activity on the UI thread, skipping the system picker.
     */
    private fun pickPhoto() = rule.runOnUiThread { rule.activity.receivePickedPhoto("pick.jpg", jpeg()) }

    @Test fun photoIsPickedSentOpenedAndZoomed() {
        openRoom()
        tapIcon("사진 붙이기")
        pickPhoto()
        waitFor(hasContentDescription("보낼 사진"))
        tapIcon("사진 보내기")
        tapIcon("보낸 사진")
        waitFor(hasContentDescription("대화 사진 크게 보기"))
        val photo = rule.onNodeWithContentDescription("대화 사진 크게 보기")
        // The fingers start 20 px apart and spread to 300 px apart, which is a zoom in.
        photo.performTouchInput { pinch(center - Offset(10f, 0f), center - Offset(150f, 0f), center + Offset(10f, 0f), center + Offset(150f, 0f)) }
        rule.waitForIdle()
        // Once zoomed in, the enlarged photo's left edge lies left of the root, so x is negative.
        assertTrue(photo.fetchSemanticsNode().positionInRoot.x < 0f)
    }

    @Test @Config(shadows = [JpegCameraShadow::class, FileStreamResolverShadow::class]) fun cameraShotIsSentLimitedAndThePeerUsesUpItsViews() {
        // Registers one camera so the app has a camera to open.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        openRoom()
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        tapIcon("내부 카메라")
        waitFor(hasContentDescription("사진 촬영"))
        // The shadow surface never reports itself created, so the test does it for the camera.
        rule.runOnUiThread {
            // Depth-first search that returns the first SurfaceView in the dialog's view tree.
            fun find(view: View): SurfaceView? = view as? SurfaceView
                ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
            val surface = find(ShadowDialog.getLatestDialog().window!!.decorView)!!
            shadowOf(surface).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(surface.holder) }
        }
        // The shutter button turns enabled only after the surface has been reported created.
        waitFor(hasContentDescription("사진 촬영") and isEnabled())
        rule.onNodeWithContentDescription("사진 촬영").performSemanticsAction(SemanticsActions.OnClick)
        waitFor(hasContentDescription("보낼 사진"))
        // A camera shot starts in the two-view mode; each tap on the selector moves to the next mode.
        tapIcon("보기 방식 선택")
        waitFor(hasText("무제한 조회"))
        // Worked through: the first tap moved from two-view to unlimited, and two more taps come
        // back to two-view, so the selector cycles through three modes.
        repeat(2) { tapIcon("보기 방식 선택") }
        waitFor(hasText("두 번 보기"))
        tapIcon("사진 보내기")
        waitFor(hasText("두 번 보기 사진"))
        // Switches to the peer's view and opens the chat with account 1 from the other side.
        tap("교체")
        tap("준서로 보기")
        tap("대화")
        tap("하린")
        // The first open uses one view and relabels the bubble, and the second label uses the last
        // view.
        for (label in listOf("두 번 보기 사진", "한 번 더 보기")) {
            tap(label)
            waitFor(hasContentDescription("열람 중인 사진"))
            tap("✕")
        }
        tap("열어본 사진")
        rule.waitForIdle()
        // With both views spent, tapping the opened bubble shows neither the viewer nor its close
        // button.
        assertTrue(!shown(hasContentDescription("열람 중인 사진") or hasText("✕")))
    }

    @Test fun galleryListsThePhotosPageByPage() {
        // 31 photos is one more than a 30-item page.
        val ids = List(31) { peerSends("image?client_id=g$it", jpeg()).getLong("id") }
        openRoom()
        tapIcon("주고받은 사진")
        waitFor(hasContentDescription("사진 ${ids.last()} 크게 보기"))
        // Index 29 is the last item of the first 30-item page. The oldest photo appears only once
        // the gallery has loaded the next page.
        rule.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToIndex(29)
        waitFor(hasContentDescription("사진 ${ids.first()} 크게 보기"))
    }

    @Test fun voiceCutAtTheCapIsSentAndThePeerPlaysIt() {
        // Every media file reports 300,000 ms, that is 5:00.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300_000, 0) }
        openRoom()
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The shadow microphone answers every read at once, so the recording reaches 5:00 at once.
        rule.onNodeWithContentDescription("음성 녹음").performSemanticsAction(SemanticsActions.OnClick)
        waitFor(hasText("음성 미리듣기"))
        tap("보내기")
        // The label shows the clip reaching the full 5:00 cap.
        waitFor(hasContentDescription("보낸 음성 메시지") and hasText("5:00"))
        tap("교체")
        tap("준서로 보기")
        tap("대화")
        tap("하린")
        tapIcon("받은 음성 메시지")
        waitFor(SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, "재생 중"))
        // The shadow player's position follows the system clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitFor(hasText("0:02 / 5:00"))
    }

    @Test fun voiceRecordedByTapIsFinishedPreviewedAndSent() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Each read fills the whole request after 100 ms, so the recording grows at a real
            // pace instead of reaching the cap at once.
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean) = size.also { Thread.sleep(100) }
        })
        openRoom()
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        rule.onNodeWithContentDescription("음성 녹음").performSemanticsAction(SemanticsActions.OnClick)
        tap("녹음 완료")
        waitFor(hasText("음성 미리듣기"))
        tap("보내기")
        waitFor(hasContentDescription("보낸 음성 메시지"))
        ShadowAudioRecord.clearSource()
    }

    @Test fun voiceHeldIsClearedByLeftLockedByUpAndSentOnRelease() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean) = size.also { Thread.sleep(100) }
        })
        openRoom()
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val mic = rule.onNodeWithContentDescription("음성 녹음")
        // The chat list keeps its scroll place, so sent clips are counted in the store.
        fun sent(count: Int) = rule.waitUntil(15_000) { store.files.listFiles()!!.count { it.name.startsWith("chat-") } == count }
        fun hold(move: Offset) {
            // Presses, advances the Compose clock by one second until the hint shows 0:01, then
            // drags 80 dp in the given direction and lifts.
            mic.performTouchInput { down(center) }
            rule.mainClock.advanceTimeBy(1_000)
            waitFor(hasText("손을 떼면 전송  0:01"))
            mic.performTouchInput { moveBy(move * 80.dp.toPx()); up() }
        }
        // Dragging left cancels, so the hold hint has to go away with nothing sent.
        hold(Offset(-1f, 0f))
        rule.waitUntil(15_000) { !shown(hasText("왼쪽으로 취소   위로 잠금")) }
        // Dragging up locks the recording, which stays open for preview instead of being sent on
        // release.
        hold(Offset(0f, -1f))
        tap("미리듣기")
        tapIcon("재생")
        waitFor(hasContentDescription("일시정지"))
        tap("보내기")
        sent(1)
        // Releasing without any drag sends the clip at once, so the count reaches 2.
        hold(Offset.Zero)
        sent(2)
        ShadowAudioRecord.clearSource()
    }

    @Test fun operatorRestrictsAnAccountAndReviewsAVoiceReport() {
        // 32,000 bytes of PCM at 16,000 Hz. OfflineStoreTest's 1000 ms duration for the same input
        // implies two bytes per sample.
        val voice = peerSends("voice?client_id=v", pcmToWav(ByteArray(32_000), 16_000)).getLong("id")
        synchronized(store) {
            // Account 1 files the report directly on the store, under the store's lock.
            store.chatRequest(1, "POST", "/api/rooms/$room/messages/$voice/report", "https://offline.invalid/".toHttpUrl(), JSONObject().put("reason", "욕설"), ByteArray(0))
        }
        tap("오프라인 시연")
        tap("교체")
        tap("관리자")
        waitFor(hasText("7일 제한"))
        // Several rows offer this button, so the first one is used.
        rule.onAllNodesWithText("7일 제한")[0].performClick()
        waitFor(hasText("제한 중"))
        tap("신고")
        tap("음성 신고 1번 / 검토 전")
        tap("신고한 음성 듣기")
        tap("검토 완료로 표시")
        waitFor(hasText("음성 신고 1번 / 검토 완료"))
        // The restricted account can no longer use chat.
        tapIcon("신고 목록으로")
        tapIcon("닫기")
        tap("대화")
        // The restricted account 1 is held at the chat gate.
        waitFor(hasText("성인 확인과 가입 승인이 필요해요."))
    }

    @Test fun limitedViewCountsOnePresentPerTicketAndRefusesWhenNoneLeft() {
        // A view-limited photo in mode=once, sent by account 5.
        val id = peerSends("limited-image?client_id=a&mode=once", jpeg()).getLong("id")
        val base = "/api/rooms/$room/messages/$id/views/t1"
        actor(5)
        // The sender cannot open its own limited photo: 403.
        assertEquals(403, status { postBytes("$base/prepare") })
        actor(1)
        val sealed = call { postBytes("$base/prepare") }
        // A reveal whose digest does not match is refused with 409.
        assertEquals(409, status { post("$base/reveal", JSONObject().put("digest", "x")) })
        // The digest is the SHA-256 of the sealed bytes, written in hex.
        val digest = MessageDigest.getInstance("SHA-256").digest(sealed).hexDigest()
        // The reveal with the matching digest is paired with the sealed bytes to give the photo
        // and its proof.
        val photo = decodeReadyPhoto(sealed, call { post("$base/reveal", JSONObject().put("digest", digest)) })
        assertEquals(409, status { post("$base/present", JSONObject().put("proof", "x")) })
        // Presenting twice on ticket t1 returns 0 remaining both times, so one ticket spends the
        // single view only once.
        repeat(2) { assertEquals(0, call { post("$base/present", JSONObject().put("proof", photo.proof)) }.getInt("remaining")) }
        // A new ticket is refused with 410, because no views remain.
        assertEquals(410, status { postBytes("/api/rooms/$room/messages/$id/views/t2/prepare") })
        call { post("$base/close") }
        assertEquals(410, status { postBytes("$base/prepare") })
        // A limited photo is never served through the plain image route.
        assertEquals(404, status { bytes("/api/rooms/$room/messages/$id/image") })
    }

    @Test fun voiceAndPhotosAreServedAndReportsKeepTheirEvidence() {
        // A 10-byte body is not valid audio and is refused with 422.
        assertEquals(422, status { peerSends("voice?client_id=v0", ByteArray(10)) })
        val wav = pcmToWav(ByteArray(32_000), 16_000)
        val voice = peerSends("voice?client_id=v", wav)
        // Worked through: 32,000 bytes / (16,000 Hz × 2 bytes) = 1 second.
        assertEquals(1000, voice.getJSONObject("voice").getInt("duration_ms"))
        repeat(31) { peerSends("image?client_id=p$it", jpeg()) }
        actor(1)
        val page = call { get("/api/rooms/$room/photos?limit=30") }
        // 31 photos with limit=30 give a full page and has_more.
        assertEquals(30, page.getJSONArray("items").length())
        assertTrue(page.getBoolean("has_more"))
        val report = call { post("/api/rooms/$room/messages/${voice.getLong("id")}/report", JSONObject().put("reason", "욕설")) }.getLong("id")
        synchronized(store) {
            store.removeDemoConversations(5)
            store.purgeUnreferencedMedia()
        }
        // Once account 5's conversations are removed and unreferenced media is purged, the single
        // file left is the report's evidence copy.
        assertEquals(1, store.files.listFiles()!!.count { it.name.startsWith("chat-") || it.name.startsWith("evidence-") })
        assertArrayEquals(wav, call { bytes("/api/demo/reports/$report/evidence") })
    }
}
