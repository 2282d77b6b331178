/*
 * Shows and edits the signed-in user's profile. It first loads a ProfileDraft for the current user
 * id, then draws one of several pages chosen by the string `page`: home, contacts, basic, quiz,
 * values, photos, preview, verify or account. Every server-changing step goes through `action`,
 * which lets only one job run at a time through `busy`, writes failures into the shared `load`
 * message and calls `onChanged` after success. `back()`, the system back handler and the header
 * button all use `contactsReturn` and `contactsVerificationFlow` to decide where to go. The
 * dialogs for the gallery, photo removal and account deletion are drawn after the page column and
 * sit on top of it.
 */
package kr.meltetia.app

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * `onChanged` runs after each successful change so the caller can refresh its own data. `onLogout`
 * runs after a logout or an account deletion.
 */
@Composable
fun ProfileScreen(api: Api, onChanged: () -> Unit, onLogout: () -> Unit) {
    val context = LocalContext.current
    val userKey = api.userId
    // Remembered per user id, so switching accounts drops the old draft and reloads. Null means
    // not loaded yet, and the screen then shows only the loading or recovery column. The draft is
    // not saveable, so recreating the screen reloads it.
    var draft by remember(userKey) { mutableStateOf<ProfileDraft?>(null) }
    // Page routes are plain strings and are saveable, keyed on the user id, so a different user
    // starts at "home".
    val pageState = rememberSaveable(userKey) { mutableStateOf("home") }
    var page by pageState
    // Records which page opened contacts, either "home" or "preview", so `back()` returns there.
    val contactsReturnState = rememberSaveable(userKey) { mutableStateOf("home") }
    var contactsReturn by contactsReturnState
    // True only when verify was opened from the contacts page. Back from verify then returns to
    // contacts instead of home.
    val contactsVerificationFlowState = rememberSaveable(userKey) { mutableStateOf(false) }
    var contactsVerificationFlow by contactsVerificationFlowState
    // Shared message slot. An empty value means no error, and while the draft is null it also
    // means loading is still in progress.
    val loadState = remember { mutableStateOf("") }
    var load by loadState
    // Bumping this counter reruns the load effect below.
    var retry by remember { mutableIntStateOf(0) }
    // Guards `action` so that only one job runs at a time. It also disables most buttons while a
    // job runs.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val deleteConfirmationState = remember { mutableStateOf(false) }
    var deleteConfirmation by deleteConfirmationState
    // Cached preview card JSON. It is set to null after any change to photos or publishing, so the
    // preview effect and `openPreview` fetch it again.
    val previewState = remember { mutableStateOf<JSONObject?>(null) }
    var preview by previewState
    val galleryPhotoIdState = remember { mutableStateOf<Long?>(null) }
    var galleryPhotoId by galleryPhotoIdState
    // Keyed on the user and the server base URL, so a pending removal prompt is dropped when
    // either of them changes.
    val removePhotoIdState = remember(userKey, api.baseUrl) {
        mutableStateOf<Long?>(null)
    }
    var removePhotoId by removePhotoIdState
    val scope = rememberCoroutineScope()

    // Reruns when the user or `retry` changes. The first run builds the draft, and later runs
    // reload the existing draft in place. Cancellation is rethrown so that a key change simply
    // cancels the effect instead of showing an error. Any other failure becomes the `load` text,
    // which switches the null-draft column from the progress bar to the recovery options.
    LaunchedEffect(userKey, retry) {
        load = ""
        try {
            val loaded = draft
            if (loaded == null) {
                draft = loadCurrentProfile(api, context)
            } else {
                loaded.reload()
            }
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            load = failure.localizedMessage ?: "프로필을 불러오지 못했어요."
        }
    }

    // Used both by the failed-load column and by the account page.
    fun logout() {
        api.logout()
        onLogout()
    }

    // Copied into a local val so the code below works with a non-null draft. The early return
    // keeps the rest of the function from running until a draft exists.
    val current = draft
    if (current == null) {
        Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            ProfileTitle("내 프로필")
            if (load.isEmpty()) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            } else {
                // Both the retry notice and the local server recovery panel bump `retry`. Since
                // the draft is still null, the effect then tries `loadCurrentProfile` again.
                SocialNotice(load) { retry += 1 }
                LocalServerRecovery(api) { retry += 1 }
                DemoEntry()
                TextButton(onClick = ::logout) {
                    Text("로그아웃")
                }
            }
        }
        return
    }

    // A call made while another job is running is dropped, not queued. `runCatching` also catches
    // cancellation, so it is rethrown, and only ordinary failures are turned into the `load`
    // message. The job runs in the composition's scope, so it is cancelled when the screen leaves
    // composition.
    fun action(block: suspend () -> Unit) {
        if (busy) return
        busy = true
        load = ""
        scope.launch {
            runCatching { block() }
                .onFailure { failure ->
                    if (failure is CancellationException) throw failure
                    load = failure.localizedMessage ?: "처리하지 못했어요."
                }
            busy = false
        }
    }

    // Reloads the draft, then fetches the card, and switches to preview only after both succeed.
    // If either call fails, the page stays where it is and the error is shown.
    fun openPreview() {
        action {
            current.reload()
            preview = api.get("/api/me/preview")
            page = "preview"
        }
    }

    fun openContacts(parent: String) {
        contactsReturn = parent
        load = ""
        page = "contacts"
    }

    // Three cases. Verify entered from contacts goes back to contacts and clears the flag.
    // Contacts opened from preview goes back through `openPreview`, which fetches a fresh card.
    // Every other page goes home.
    fun back() {
        if (page == "verify" && contactsVerificationFlow) {
            contactsVerificationFlow = false
            page = "contacts"
        } else if (page == "contacts" && contactsReturn == "preview") {
            openPreview()
        } else {
            page = "home"
        }
    }

    // The navigation flags are reset only after the save succeeds. If it throws, the user stays on
    // the editor and sees the error.
    fun saveHome() {
        action {
            flushAndApplyDrafts(current, current.me.optBoolean("published"), onChanged, pageState,
                contactsVerificationFlowState, contactsReturnState, loadState)
        }
    }

    // Keyed on the draft instance, so scheduling starts once per loaded draft. It is cancelled
    // when the draft is replaced.
    LaunchedEffect(current) {
        current.scheduleSave()
    }

    // Copies a non-empty save error into `load`. A later empty `saveError` does not clear a
    // message that is already shown.
    LaunchedEffect(current.saveError) {
        if (current.saveError.isNotEmpty()) load = current.saveError
    }

    val me = current.me
    val form = current.form
    val photos = photoObjects(me)
    // Fields with local text drafts are judged by their saved values.
    val readiness = if (current.textDrafts.isEmpty()) {
        form
    } else {
        // The form is copied through its JSON text so the live form is not changed. For example,
        // if "nickname" has a local text draft, readiness uses the nickname from `me.profile`
        // rather than the typed text.
        JSONObject(form.toString()).also { merged ->
            for (field in current.textDrafts) {
                merged.put(field, me.getJSONObject("profile").optString(field))
            }
        }
    }
    val steps = profileSteps(readiness, photos.size)
    // Prefers a step the user has started but not finished. For example, with A complete, B not
    // started and C started, the result is C. If nothing is started, it falls back to the first
    // incomplete step, and it is null when every step is complete.
    val nextStep = steps.firstOrNull { it.started && !it.complete } ?: steps.firstOrNull { !it.complete }
    val verified = me.optBoolean("verified")
    val approved = me.optBoolean("approved")
    val testIdentity = me.optBoolean("test_identity")
    val suspended = me.optBoolean("suspended")
    val published = me.optBoolean("published")
    // Conditions are checked in order, so suspension hides every other state. For example,
    // verified, approved and a test identity together give the test-account label.
    val statusLabel = when {
        suspended -> "이용 정지"
        !verified -> "본인 확인 필요"
        !approved -> "승인 대기"
        testIdentity -> "테스트 계정"
        else -> "완료"
    }

    // An unfinished step wins. Otherwise a missing verification or approval sends the user to
    // verify, and only a fully ready profile goes to the preview.
    fun continueProfile(step: ProfileStep?) {
        when {
            step != null -> page = step.page
            !verified || !approved -> page = "verify"
            else -> openPreview()
        }
    }

    // A null uri, meaning the user picked nothing, does nothing. Adding the photo runs inside
    // `action`, so it shares the busy guard and error display, and it clears the cached card.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        if (uri != null) {
            action {
                applyProfilePhoto(current, context, uri, onChanged, previewState)
            }
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Re-registered whenever the lifecycle owner or the draft changes, and removed on dispose so
    // an old draft is never reloaded. Each resume reloads the draft, but the busy guard skips this
    // if another job is already running. A pending verification is finished on the way, so a user
    // coming back from the verification page sees the result.
    DisposableEffect(lifecycleOwner, current) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                action {
                    refreshVerification(current, onChanged)
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Fetches the card when the preview page is shown without a cached card, for example after the
    // page was restored from saved state. This fetch does not touch `busy`.
    LaunchedEffect(page, current) {
        if (page == "preview" && preview == null) {
            try {
                preview = api.get("/api/me/preview")
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                load = failure.localizedMessage ?: "카드를 불러오지 못했어요."
            }
        }
    }

    // Uses the next step's own action text. When every step is done, the label follows the same
    // priority as `continueProfile`.
    val nextLabel = if (nextStep != null) {
        nextStep.action
    } else {
        when {
            !verified -> "본인 확인하기"
            !approved -> "가입 승인 상태 확인"
            else -> "내 카드 미리보기"
        }
    }

    // Turned off on home, so the system back gesture there goes to whatever handles it outside
    // this screen.
    BackHandler(enabled = page != "home", onBack = ::back)

    // Keying on `page` gives each page its own fresh scroll state and remembered values. Switching
    // pages therefore starts at the top and resets `previewViewed`.
    key(page) {
        val pageScroll = rememberScrollState()
        Column(
            Modifier.fillMaxSize().verticalScroll(pageScroll).padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (page != "home") {
                // The title names the page that `back()` will actually open, using the same
                // conditions in the same order.
                val backTitle = when {
                    page == "verify" && contactsVerificationFlow -> "지인 차단"
                    page == "contacts" && contactsReturn == "preview" -> "내 카드 미리보기"
                    else -> "내 프로필"
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TextButton(
                        onClick = ::back,
                        modifier = Modifier.semantics { contentDescription = "‹  $backTitle" },
                        contentPadding = PaddingValues(horizontal = 4.dp),
                    ) {
                        Icon(GyeolIcons.Back, null, Modifier.size(20.dp), tint = socialInk)
                        Spacer(Modifier.width(6.dp))
                        Text(backTitle, color = socialInk)
                    }
                    // Shown only on editor pages. Review keys or invalid edits win with the "needs
                    // checking" label. On the basic page a text draft label comes next, then
                    // pending local changes, then plain "saved".
                    if (listOf("basic", "quiz", "values").contains(page)) {
                        val saveLabel = if (current.reviewKeys.isEmpty() && !current.invalidEdits) {
                            if (page == "basic" && current.textDraftLabel != null) {
                                current.textDraftLabel ?: ""
                            } else if (current.hasPending) {
                                "기기에 저장됨"
                            } else {
                                "저장됨"
                            }
                        } else {
                            "확인 필요"
                        }
                        Text(saveLabel, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
            // Retrying here bumps `retry`, which reloads the existing draft through the load
            // effect.
            if (load.isNotEmpty()) {
                SocialNotice(load) { retry += 1 }
            }
            ProfileConflictPanel(current) {
                load = ""
                onChanged()
            }
            when (page) {
                "home" -> ProfileHome(
                    api,
                    me,
                    form,
                    steps,
                    statusLabel,
                    nextLabel,
                    !busy,
                    current.textDraftLabel,
                    { target ->
                        if (target == "contacts") {
                            openContacts("home")
                        } else {
                            page = target
                        }
                    },
                    { continueProfile(nextStep) },
                    { openPreview() },
                    {
                        // Pausing goes through `action`, so it is ignored while another job runs.
                        action {
                            pauseProfile(api, current, onChanged)
                        }
                    },
                )
                "contacts" -> ContactBlocks(api) {
                    contactsVerificationFlow = true
                    page = "verify"
                }
                "basic" -> {
                    // The callback applies the local text draft of one field to the profile.
                    BasicEditor(current, !busy) { field ->
                        action {
                            applyTextDraft(current, field, onChanged)
                        }
                    }
                    // Runs the same steps as `saveHome`; only the label changes, depending on
                    // whether the profile is published.
                    ProfileButton(if (published) "편집 마치기" else "저장하고 돌아가기", !busy) {
                        action {
                            flushAndApplyDrafts(current, published, onChanged, pageState,
                                contactsVerificationFlowState, contactsReturnState, loadState)
                        }
                    }
                }
                "quiz" -> QuizEditor(current, pageScroll) { saveHome() }
                "values" -> ValuesEditor(current, pageScroll) { saveHome() }
                "photos" -> {
                    ProfileTitle(
                        "프로필 사진",
                        "사진 한 장은 필수예요. 최대 세 장 중 대표 사진을 고를 수 있어요. 소개를 시작하면 추천받은 사람이 사진을 볼 수 있어요. 일시정지해도 기존 연결 상대는 사진을 보고 대화할 수 있어요.",
                    )
                    // The first photo in the list is the primary one. That is why only rows after
                    // index 0 offer "set as primary".
                    photos.forEachIndexed { index, photo ->
                        val photoId = photo.getLong("id")
                        val label = if (index == 0) "대표 사진" else "사진 ${index + 1}"
                        // Keyed on the photo id, so each row's state follows its photo when the
                        // order changes, for example after `setPrimaryPhoto`.
                        key(photoId) {
                            Surface(
                                shape = RoundedCornerShape(16.dp),
                                color = MaterialTheme.colorScheme.surfaceContainerLowest,
                                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                            ) {
                                Row(
                                    Modifier.fillMaxWidth().padding(12.dp),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // Opens the full-screen gallery at this photo.
                                    TextButton(onClick = { galleryPhotoId = photoId }) {
                                        Text(label)
                                    }
                                    Row {
                                        if (index > 0) {
                                            TextButton(
                                                onClick = {
                                                    action {
                                                        setPrimaryPhoto(api, photoId, current, onChanged, previewState)
                                                    }
                                                },
                                                enabled = !busy,
                                            ) {
                                                Text("대표로 지정")
                                            }
                                        }
                                        // Only opens the confirmation dialog. It is disabled when
                                        // the profile is published and this is the only photo.
                                        TextButton(
                                            onClick = { removePhotoId = photoId },
                                            enabled = !busy && !(published && photos.size == 1),
                                        ) {
                                            Text("삭제")
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (published && photos.size == 1) {
                        Text(
                            "마지막 사진을 삭제하려면 내 소개를 먼저 일시정지해 주세요.",
                            color = socialMuted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The picker is offered only below three photos and is limited to images.
                    if (photos.size < 3) {
                        ProfileButton(if (busy) "사진 처리 중…" else "사진 선택", !busy) {
                            launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        }
                    }
                }
                "preview" -> {
                    ProfileTitle(
                        "상대에게 보이는 내 카드",
                        "소개를 시작하면 추천받은 사람이 이 카드를 봐요. 추천 이유는 상대에 따라 달라요. 소개를 일시정지해도 기존 연결 상대는 사진을 보고 대화할 수 있어요.",
                    )
                    // The contact-blocking link appears only while the profile is neither
                    // published nor suspended.
                    if (!published && !suspended) {
                        TextButton(onClick = { openContacts("preview") }) {
                            Text("지인 차단")
                        }
                    }
                    if (current.textDrafts.isNotEmpty()) {
                        Text(
                            "지금 상대에게 보일 카드예요. 이 기기에 작성한 초안은 기본 정보에서 반영할 수 있어요.",
                            color = socialMuted,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // An empty version means no card is loaded. `previewViewed` is reset whenever
                    // the version changes, so the start button needs the current card to have been
                    // viewed. `key` rebuilds `SocialPreview` for each new version.
                    val previewVersion = preview?.optString("preview_version") ?: ""
                    var previewViewed by remember(previewVersion, page) { mutableStateOf(false) }
                    preview?.let { card ->
                        key(previewVersion) {
                            SocialPreview(api, card) { previewViewed = true }
                        }
                    }
                    if (preview == null) {
                        TextButton(onClick = { openPreview() }, enabled = !busy) {
                            Text("다시 불러오기")
                        }
                    }
                    // Publishing needs an unpublished, unsuspended profile with no remaining step,
                    // plus verification and approval. The viewed card's version is sent along with
                    // the request.
                    if (!published && !suspended && nextStep == null && verified && approved) {
                        ProfileButton(
                            "소개 시작",
                            !busy && previewVersion.isNotBlank() && previewViewed,
                        ) {
                            action {
                                publishPreview(current, api, previewVersion, onChanged, previewState, pageState,
                                    contactsVerificationFlowState, contactsReturnState, loadState)
                                preview = null
                            }
                        }
                    } else if (!published && !suspended) {
                        Text(
                            if (nextStep != null) {
                                "소개 준비가 끝나면 이 화면에서 공개할 수 있어요."
                            } else {
                                "본인 확인과 운영자 승인이 모두 필요합니다."
                            },
                        )
                        ProfileButton(nextLabel, !busy) { continueProfile(nextStep) }
                    }
                }
                "verify" -> {
                    ProfileTitle("본인 확인과 가입 승인")
                    // Conditions are checked in order: demo mode first, then a test identity, then
                    // a test-mode verified account without a `test_identity` field, then plain
                    // verified.
                    Text(
                        when {
                            api.isDemo -> "이 기기에서 시연용 본인 확인과 운영자 승인을 체험할 수 있어요."
                            testIdentity -> "이 계정은 로컬 테스트 초대 명단으로 확인했어요. 실제 휴대폰 본인인증은 외부 베타에서 진행해요."
                            verified && me.optBoolean("test_mode") && !me.has("test_identity") -> "로컬 베타에서 확인된 계정이에요."
                            verified -> "휴대폰 본인인증으로 만 19세 이상임을 확인했어요."
                            else -> "휴대폰 본인인증으로 만 19세 이상인지 확인합니다."
                        },
                    )
                    Text(
                        when {
                            suspended -> "계정 이용 정지"
                            approved && testIdentity -> "로컬 테스트 승인 완료"
                            approved -> "운영자 승인 완료"
                            verified -> "운영자 승인 대기 중"
                            else -> "본인 확인 후 운영자 승인 대기"
                        },
                    )
                    // Counts as missing only when the field is present and false. An absent field
                    // is treated as linked.
                    val phoneMissing = me.has("phone_linked") && !me.optBoolean("phone_linked")
                    if (verified && phoneMissing) {
                        Text("지인 차단에 사용할 내 휴대폰 번호를 본인인증으로 연결할 수 있어요.")
                    }
                    // Shown when the user is unverified, or verified but without a linked phone,
                    // and never while suspended. `verified` is passed so the draft knows which of
                    // the two cases applies.
                    if (!suspended && (!verified || phoneMissing)) {
                        val verifyLabel = when {
                            api.isDemo -> "시연 본인 확인"
                            current.verificationId == null -> "본인인증 시작"
                            else -> "인증 다시 시작"
                        }
                        ProfileButton(verifyLabel, !busy) {
                            launchVerification(api, current, onChanged, verified, context, scope, busyState, loadState)
                        }
                    }
                    OutlinedButton(
                        onClick = {
                            action {
                                current.reload()
                                onChanged()
                            }
                        },
                        enabled = !busy,
                    ) {
                        Text("승인 상태 새로고침")
                    }
                }
                "account" -> {
                    ProfileTitle("계정 관리", me.optString("login"))
                    // A published profile gets a pause action. An unpublished one goes to the
                    // preview, where publishing happens.
                    AccountVisibilityCard(
                        published,
                        suspended,
                        if (published) "소개 일시정지" else "공개할 내 카드 확인",
                        !busy,
                    ) {
                        if (published) {
                            action {
                                pauseProfile(api, current, onChanged)
                            }
                        } else {
                            openPreview()
                        }
                    }
                    HorizontalDivider()
                    BetaUpdateEntry(true)
                    DemoEntry()
                    Text(
                        if (published) {
                            "로그아웃한 뒤에도 내 카드는 계속 추천돼요. 공개를 멈추려면 먼저 소개를 일시정지해 주세요."
                        } else {
                            "로그아웃하면 이 기기에서 계정 연결이 종료돼요. 현재 소개 공개 상태는 유지돼요."
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    OutlinedButton(onClick = ::logout, enabled = !busy) {
                        Text("로그아웃")
                    }
                    TextButton(onClick = { deleteConfirmation = true }) {
                        Text("계정 삭제")
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
        }
    }

    // The gallery shows all photo URLs starting at the chosen one. If that photo no longer exists,
    // nothing is drawn, but the id stays set.
    galleryPhotoId?.let { photoId ->
        val index = photos.indexOfFirst { it.getLong("id") == photoId }
        if (index >= 0) {
            SocialGallery(
                api,
                photos.map { it.getString("url") },
                form.optString("nickname", "나"),
                index,
            ) { galleryPhotoId = null }
        }
    }

    removePhotoId?.let { photoId ->
        val index = photos.indexOfFirst { it.getLong("id") == photoId }
        // Drawn only on the photos page while the photo still exists. Leaving the page hides the
        // dialog without clearing the id, so it comes back when the user returns to photos.
        if (index >= 0 && page == "photos") {
            AlertDialog(
                onDismissRequest = { if (!busy) removePhotoId = null },
                confirmButton = {
                    TextButton(
                        onClick = {
                            action {
                                // The id is cleared only after the delete and the reload succeed.
                                // On failure the dialog stays open and shows the `load` message in
                                // its text area.
                                api.delete("/api/me/photos/$photoId")
                                current.reload()
                                removePhotoId = null
                                preview = null
                                onChanged()
                            }
                        },
                        enabled = !busy && !(published && photos.size == 1),
                    ) {
                        Text("삭제")
                    }
                },
                dismissButton = {
                    TextButton(onClick = { removePhotoId = null }, enabled = !busy) {
                        Text("취소")
                    }
                },
                title = {
                    Text(if (index == 0) "대표 사진을 삭제할까요?" else "이 사진을 삭제할까요?")
                },
                text = {
                    PhotoItem(api, photos, index, loadState)
                },
            )
        }
    }

    // The dialog is closed before the job starts. After a successful deletion, `onChanged` runs
    // and then `onLogout`; if the deletion fails, the error appears in the page notice.
    if (deleteConfirmation) {
        AlertDialog(
            onDismissRequest = { deleteConfirmation = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmAccountDeletion(deleteConfirmationState, api, current, onChanged, onLogout, scope,
                            busyState, loadState)
                    },
                    enabled = !busy,
                ) {
                    Text("삭제")
                }
            },
            dismissButton = {
                TextButton(onClick = { deleteConfirmation = false }) {
                    Text("취소")
                }
            },
            title = { Text("계정을 삭제할까요?") },
            text = { Text("계정과 프로필이 삭제되고 되돌릴 수 없어요.") },
        )
    }
}
