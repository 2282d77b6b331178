/*
 * Today's introduction: one card from the feed with its photos, answers and bio, likes that wait in
 * a queue with an undo bar, passes that can be undone, a re-check of the shown card on resume, the
 * card's report and block dialog, and the meeting-preference summary.
 */
package kr.meltetia.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.UUID
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Shows the first candidate of the feed. Changing revision reloads the feed, likes go through a
 * per-account queue, and replies from likes, cancels and passes all feed back into the same
 * candidates, feedback and error holders.
 */
@Composable
internal fun DiscoverScreen(api: Api, onProfile: () -> Unit, onPreferences: () -> Unit, onOpenConversation: (Long) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val owner = api.accountScope
    // A new queue is built whenever api.accountScope changes, so one account's pending likes are
    // never read or sent under another.
    val likes = remember(owner) { LikeIntentQueue(context, api) }
    // Replies that arrive after the screen has left change nothing.
    val visible = remember { booleanArrayOf(true) }
    // The Unit key makes this run once per time the screen enters composition. Leaving flips the
    // flag, and every later reply that checks stillVisible sees false.
    DisposableEffect(Unit) { onDispose { visible[0] = false } }
    // The flag is a plain array rather than Compose state, so flipping it on dispose causes no
    // recomposition, and this lambda always reads the current value.
    val stillVisible = { visible[0] }

    // LoadFeedAction receives both the value read when the load starts and the holder itself.
    val displayGeneration = remember { mutableLongStateOf(0L) }
    val canQueueLikes = remember { mutableStateOf(false) }
    val recheckCard = remember { mutableStateOf(false) }
    val published = remember { mutableStateOf(true) }
    val accessDenied = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(true) }
    val submitting = remember { mutableStateOf(false) }
    val candidates = remember { mutableStateOf(emptyList<SocialCandidate>()) }
    val cardVersion = remember { mutableStateOf("") }
    val important = remember { mutableStateOf(emptyList<String>()) }
    val preferences = remember { mutableStateOf<DiscoveryPreferences?>(null) }
    // Every increment restarts the feed load below. The retry notice, the changed-card notice and
    // unavailable safety replies all use it to reload.
    val revision = remember { mutableIntStateOf(0) }
    val newMatch = remember { mutableStateOf<SocialRoom?>(null) }
    val undo = remember { mutableStateOf<String?>(null) }
    val feedback = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    // The id of a shown card the re-check found changed (0 = none), and the resume count that runs it.
    var changedCard by remember { mutableLongStateOf(0L) }
    // Counts ON_RESUME events from the lifecycle observer. The re-check effect is keyed on it.
    var resumed by remember { mutableIntStateOf(0) }

    // (candidate id, answer key, shown text) of the picked answer.
    var selection by rememberSaveable { mutableStateOf<Triple<Long, String, String?>?>(null) }
    // Later taps replace earlier ones, so at most one answer is picked at a time across all cards.
    val selectAnswer: (Long, String, String?) -> Unit = { id, key, text -> selection = Triple(id, key, text) }

    // Keyed by the reported peer at the dialog below, so each peer's dialog keeps its own saved
    // state. reportPeer 0 means no dialog is open.
    val reportState = rememberSaveableStateHolder()
    val reportPeer = rememberSaveable { mutableLongStateOf(0L) }
    val reportRef = rememberSaveable { mutableStateOf("") }
    var reportOperation by rememberSaveable { mutableStateOf("report") }
    val dismissReport = remember { DiscoverScreenDismissReport(reportState, reportPeer, reportRef) }
    // Null means the gallery is closed. Otherwise it holds the photo index to open at.
    var gallery by remember { mutableStateOf<Int?>(null) }

    // A change of owner or revision cancels a running load and starts a new one. The error is
    // cleared before each attempt.
    LaunchedEffect(owner, revision.intValue) {
        loading.value = true
        error.value = ""
        val load = LoadFeedAction(
            api, stillVisible, displayGeneration.longValue, displayGeneration, canQueueLikes, likes, candidates,
            cardVersion, recheckCard, undo, important, published, accessDenied, preferences,
        )
        socialAttempt { load.run() }.onFailure {
            // A 403 switches to the access-denied screen instead of showing a message. Any other
            // failure shows its message, or the fallback text when it has none.
            if (it is ApiError && it.status == 403) accessDenied.value = true
            else error.value = it.message ?: "오늘의 소개를 불러오지 못했어요."
        }
        // This runs after either outcome.
        loading.value = false
    }
    // A like-intent reply that is still pending stays queued; any other settles on the feed.
    fun settle(data: JSONObject) {
        // Replies from this path are applied with manual and forceOpen both false.
        if (data.optString("status") == "pending") likes.pending(data)
        else applyLikeState(
            stillVisible, likes, selectAnswer, api, scope, undo, displayGeneration, candidates, cardVersion,
            loading, accessDenied, error, newMatch, feedback, revision, data, manual = false, forceOpen = false,
        )
    }
    // Cancels that never got an answer are sent again, and likes whose creation got no answer are
    // looked up, before they can be sent twice.
    LaunchedEffect(likes) {
        // Cancels are re-sent one at a time, in the order cancelReceipts returns them, before any
        // unsettled creation is checked.
        likes.cancelReceipts().forEach { id ->
            CancelLikeAction(
                id, likes, stillVisible, api, selectAnswer, scope, undo, displayGeneration, candidates, cardVersion,
                loading, accessDenied, error, newMatch, feedback, revision,
            ).run()
        }
        // A found like is cleared and then settled. A 404 only clears the fingerprint. Any other
        // failure keeps the entry for the next time this effect runs.
        likes.unsettledCreations().forEach { (fingerprint, id) ->
            socialAttempt { FetchLikeIntent(api, id)() }.onSuccess { data ->
                likes.clearCreation(fingerprint)
                // A found like whose status is still pending goes back into the queue through
                // settle.
                settle(data)
            }.onFailure { if (it is ApiError && it.status == 404) likes.clearCreation(fingerprint) }
        }
    }
    // The callback reports whether the fetch succeeded. A successful reply is settled before true
    // is returned.
    ObserveLikeDeadlines(likes) { like ->
        socialAttempt { FetchQueuedLike(api, like)() }.onSuccess(::settle).isSuccess
    }
    // Coming back to the app re-checks the shown card against its card_version.
    val lifecycle = LocalLifecycleOwner.current
    DisposableEffect(lifecycle) {
        // Adding the observer while the owner is already resumed delivers ON_RESUME at once, so
        // resumed becomes 1 when the screen first appears.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) resumed++ }
        lifecycle.lifecycle.addObserver(observer)
        // Keyed on the lifecycle owner, so a new owner gets its own observer.
        ObserverDisposable(lifecycle, observer)
    }
    // Runs for each change of the resume count.
    LaunchedEffect(resumed) {
        val card = candidates.value.firstOrNull()
        // Skipping resumed 1 leaves out the first display. Only later returns to the app re-check,
        // and only when a card is shown and the feed allowed a re-check.
        if (resumed <= 1 || card == null || !recheckCard.value) return@LaunchedEffect
        // The query carries the card_version held when the card loaded. An unavailable card is
        // removed with a notice, and a changed one raises the notice further down.
        socialAttempt { fetchAvailability(api, card, "?card_version=${cardVersion.value}") }.onSuccess {
            if (!it.optBoolean("available")) {
                feedback.value = "지금은 이 소개를 볼 수 없어요."
                removeCandidate(candidates, card, loading, revision)
            } else if (it.optBoolean("changed")) changedCard = card.id
        }
    }

    val card = candidates.value.firstOrNull()
    // Keyed by card id, so a new card starts at page 0 with its own page count. With no card there
    // are 0 pages.
    val pager = key(card?.id) { rememberPagerState { card?.photos?.size ?: 0 } }
    Column(Modifier.fillMaxSize()) {
        // The ticket's cancel runs in this screen's scope, with the same holders as the other like
        // paths.
        LikeUndoBar(likes) { ticket ->
            scope.launch {
                cancelLikeTicket(
                    ticket, likes, stillVisible, api, selectAnswer, scope, undo, displayGeneration, candidates,
                    cardVersion, loading, accessDenied, error, newMatch, feedback, revision,
                )
            }
        }
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SocialHeading("오늘의 소개") {
                    TextButton(onPreferences) {
                        Icon(GyeolIcons.Tune, null, Modifier.size(18.dp))
                        Text("만남 조건", Modifier.padding(start = 4.dp))
                    }
                }
                preferences.value?.let { Text(preferenceSummary(it), color = socialMuted, style = MaterialTheme.typography.bodySmall) }
                if (feedback.value.isNotEmpty()) SocialNotice(feedback.value)
                // Retrying only bumps revision, which reruns the load effect.
                if (error.value.isNotEmpty()) SocialNotice(error.value) { revision.intValue++ }
                // The notice shows only while changedCard matches the shown card, so it disappears
                // once another card leads. Tapping it clears the id and reloads.
                if (card != null && changedCard == card.id) SocialNotice("상대가 소개 내용을 바꿨어요. 새로 불러와 확인해 주세요.") {
                    changedCard = 0L
                    revision.intValue++
                }
                val token = undo.value
                if (token != null) TextButton(
                    onClick = {
                        submitting.value = true
                        scope.launch {
                            undoAndRefresh(api, token, stillVisible, candidates, undo, feedback, revision, error, submitting, cardVersion, displayGeneration)
                        }
                    },
                    enabled = !submitting.value,
                ) {
                    Icon(GyeolIcons.Undo, null, Modifier.size(18.dp))
                    Text("지나간 소개 다시 보기", Modifier.padding(start = 4.dp))
                }
            }
            when {
                // Branch order matters. Access denial hides any card, and a shown card stays
                // visible while a reload is running, because loading is checked only after card
                // and published.
                accessDenied.value -> Box(Modifier.padding(16.dp)) {
                    SocialEmpty("아직 소개를 받을 수 없어요", "본인 확인과 가입 승인을 마치면 오늘의 소개가 시작돼요.", "내 프로필로", onProfile)
                }
                // The dialog opens once reportPeer is non-zero. The operation and reference are
                // set in the same callback, so the dialog reads both when it opens.
                card != null -> DiscoverCard(
                    api, card, pager, important.value, selection, selectAnswer,
                    openGallery = { gallery = it },
                    onSafety = { operation ->
                        reportOperation = operation
                        reportRef.value = card.reportRef
                        reportPeer.longValue = card.id
                    },
                )
                !published.value -> Box(Modifier.padding(16.dp)) {
                    SocialEmpty("프로필을 공개하면 소개가 시작돼요", "카드를 확인하고 공개하면 오늘의 소개를 받을 수 있어요.", "내 프로필로", onProfile)
                }
                // The progress bar shows only when no card exists and the profile counts as
                // published.
                loading.value -> LinearProgressIndicator(Modifier.fillMaxWidth().padding(16.dp))
                else -> Box(Modifier.padding(16.dp)) {
                    SocialEmpty("지금은 소개할 사람이 없어요", "만남 조건을 넓히면 더 많은 사람을 만날 수 있어요.", "만남 조건 바꾸기", onPreferences)
                }
            }
        }
        if (card != null && !accessDenied.value) {
            // A saved selection from an earlier card gives null here, so the bar shows no answer
            // and like does nothing.
            val picked = selection?.takeIf { it.first == card.id }
            DiscoveryDecisions(
                answer = picked?.third,
                showPickedAnswer = true,
                busy = submitting.value,
                pass = {
                    submitting.value = true
                    scope.launch { passCandidate(api, card, undo, feedback, submitting, candidates, loading, revision, error) }
                },
                like = like@{
                    // Like needs both an answer key and its shown text. A picked answer with null
                    // text returns without sending.
                    val key = picked?.second ?: return@like
                    val shown = picked.third ?: return@like
                    // The same card, answer and text always give the same creation id, so a retry
                    // cannot send a second like.
                    val fingerprint = UUID.nameUUIDFromBytes("${card.id}\u0000$key\u0000$shown".toByteArray()).toString()
                    submitting.value = true
                    scope.launch {
                        // creationId is looked up by the fingerprint, so a repeated tap for the
                        // same answer reuses the queue's id for it.
                        submitLike(
                            api, likes.creationId(fingerprint), card, key, shown, stillVisible, likes, fingerprint,
                            feedback, revision, selectAnswer, scope, undo, displayGeneration, candidates, cardVersion,
                            loading, accessDenied, error, newMatch, submitting,
                        )
                    }
                },
            )
        }
    }

    // Copied into a local val so the null check below smart-casts.
    val page = gallery
    // Closing the gallery moves the card's pager to the page it reports, so both views end on the
    // same photo.
    if (card != null && page != null) SocialGallery(api, card.photos, card.nickname, page) {
        gallery = null
        scope.launch { pager.scrollToPage(it) }
    }
    // Providing saveable state under the peer id keeps one peer's half-filled report from showing
    // up for another.
    if (reportPeer.longValue != 0L) reportState.SaveableStateProvider(reportPeer.longValue) {
        val peer = reportPeer.longValue
        SocialSafetyDialog(
            api, reportOperation, peer, candidates.value.firstOrNull { it.id == peer }?.nickname ?: "상대", reportRef.value,
            dismiss = dismissReport,
            done = { operation ->
                dismissReport()
                if (operation == "block") {
                    feedback.value = "차단했어요. 서로 다시 소개되지 않아요."
                    // After a block, the peer is removed from the feed only if it is still among
                    // the candidates.
                    candidates.value.firstOrNull { it.id == peer }?.let { removeCandidate(candidates, it, loading, revision) }
                }
            },
            onUnavailable = { message ->
                dismissReport()
                feedback.value = message
                revision.intValue++
            },
        )
    }
    // Both buttons and an outside dismiss clear newMatch. Only the confirm button also opens the
    // room.
    newMatch.value?.let { room ->
        AlertDialog(
            onDismissRequest = { newMatch.value = null },
            title = { Text("서로 호감이 닿았어요") },
            text = { Text("${room.peerName}님과 대화를 시작할 수 있어요.") },
            confirmButton = {
                TextButton(onClick = { newMatch.value = null; onOpenConversation(room.id) }) { Text("대화 열기") }
            },
            dismissButton = { TextButton(onClick = { newMatch.value = null }) { Text("나중에") } },
        )
    }
}

/**
 * Joins the parts with " · ", and a false nonsmoker flag drops its part. Ages 25 and 35 with no
 * regions give "<genders> · 만 25~35세 · 전 지역". Gender codes without a label in genderOptions are
 * shown as they are.
 */
private fun preferenceSummary(preferences: DiscoveryPreferences): String = listOfNotNull(
    preferences.genders.joinToString("·") { gender -> genderOptions.firstOrNull { it.first == gender }?.second ?: gender },
    "만 ${preferences.minimumAge}~${preferences.maximumAge}세",
    if (preferences.regions.isEmpty()) "전 지역" else preferences.regions.joinToString("·"),
    "비흡연만".takeIf { preferences.requiresNonsmoker },
).joinToString(" · ")

/**
 * Renders one candidate. The photo area and the answer rows both report taps through selectAnswer,
 * so the decision bar in DiscoverScreen sees a single shared selection.
 */
@Composable
private fun DiscoverCard(
    api: Api,
    card: SocialCandidate,
    pager: PagerState,
    important: List<String>,
    selection: Triple<Long, String, String?>?,
    selectAnswer: (Long, String, String?) -> Unit,
    openGallery: (Int) -> Unit,
    onSafety: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val picked = selection?.takeIf { it.first == card.id }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Screen-reader actions page through the photos. At the first or last photo they do
        // nothing, but still report the action as handled.
        Box(Modifier.semantics {
            customActions = listOf(
                CustomAccessibilityAction("다음 사진") {
                    if (pager.currentPage < card.photos.lastIndex) scope.launch { scrollToNextPage(pager, pager.currentPage) }
                    true
                },
                CustomAccessibilityAction("이전 사진") {
                    if (pager.currentPage > 0) scope.launch { scrollToPreviousPage(pager, pager.currentPage) }
                    true
                },
            )
        }) {
            // Picking the bio uses the fixed key "bio" with the card's bio text, so it takes the
            // same like path as an answer.
            DiscoveryPhoto(
                api, card, readOnly = false, pager = pager, height = 420.dp,
                bioSelected = picked?.second == "bio",
                selectBio = { selectAnswer(card.id, "bio", card.bio) },
                openGallery = openGallery,
                onSafety = onSafety,
            )
        }
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("마음에 드는 답을 골라 호감을 보내 보세요", color = socialInk, fontWeight = FontWeight.Bold)
            // Titles come from profileValues, and the raw key is used when none matches. Topics
            // the viewer marked important get a suffix.
            card.answers.forEach { (key, text) ->
                val topic = profileValues.firstOrNull { it.key == key }
                val chosen = picked?.second == key
                // The 48 dp minimum height keeps each row a full-size touch target even for short
                // answers.
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(onClickLabel = "이 답 고르기") { selectAnswer(card.id, key, text) },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            (topic?.title ?: key) + if (key in important) " · 내가 중요하게 여겨요" else "",
                            color = socialMuted, style = MaterialTheme.typography.labelMedium,
                        )
                        Text(text, color = socialInk, style = MaterialTheme.typography.bodyMedium)
                    }
                    if (chosen) Icon(GyeolIcons.Check, "고른 답", Modifier.size(18.dp), tint = socialPlum)
                }
            }
            // A null topic list shows as empty. A shared answer is shown once, and differing
            // answers show both sides.
            SocialLines("서로 중요하게 여기는 주제", card.sharedTopics.orEmpty().map { topic ->
                val title = profileValues.firstOrNull { it.key == topic.key }?.title ?: topic.key
                if (topic.sameAnswer) "$title: 같은 답 ‘${topic.mine}’" else "$title: 나는 ‘${topic.mine}’, 상대는 ‘${topic.theirs}’"
            })
            SocialLines("같은 답을 고른 주제", card.shared)
            SocialLines("생각이 다른 점", card.different)
            SocialLines("서로의 조건", card.required)
            SocialLines("성격", card.traits)
            SocialLines("내가 바라는 성격과 맞아요", card.preferredTraitMatches)
            // A blank relationship and a smoking code without a label are both dropped from the
            // basic info.
            SocialLines("기본 정보", listOfNotNull(
                card.relationship.takeIf(String::isNotBlank),
                smokingOptions.firstOrNull { it.first == card.smoking }?.second,
            ))
        }
    }
}
