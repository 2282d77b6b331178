/*
 * Shows and edits a user's meeting preferences (genders, an age range, regions and a nonsmoker
 * filter), loaded from /api/me and sent through submitPreferenceChanges. PreferencesScreen fetches the
 * profile into a ProfileDraft, showing progress or a retryable error, and then hands it to
 * PreferencesEditor. The editor is keyed by server and user, so a different account starts with
 * fresh state. The editor holds three MeetingPreferences values: server from the stored profile,
 * initial from the draft's form, and editing as the user changes it. When any preference key is
 * under review, it swaps to a conflict panel and reloads the profile until the review clears, then
 * closes with true if this session made the submission.
 */
package kr.meltetia.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Profile keys that belong to meeting preferences, used to pick preference entries out of a
 * draft's review keys.
 */
internal val preferenceKeys = setOf("seek_genders", "age_min", "age_max", "seek_regions", "require_nonsmoker")
/**
 * Missing ages fall back to 19 and 99, and a missing nonsmoker flag falls back to false; ages are
 * kept as strings for the text fields. For example, {"age_min": 25} gives minimum "25", maximum
 * "99" and nonsmoker false.
 */
private fun readPreferences(p: JSONObject) = MeetingPreferences(
    pStrings(p, "seek_genders"), p.optInt("age_min", 19).toString(), p.optInt("age_max", 99).toString(),
    pStrings(p, "seek_regions"), p.optBoolean("require_nonsmoker"),
)
/**
 * Builds a body with the same keys readPreferences reads. toInt throws NumberFormatException on
 * non-numeric text, so minimum and maximum must hold plain integers.
 */
internal fun MeetingPreferences.serverFields() = JSONObject().put("seek_genders", JSONArray(genders))
    .put("age_min", minimum.toInt())
    .put("age_max", maximum.toInt())
    .put("seek_regions", JSONArray(regions))
    .put("require_nonsmoker", nonsmoker)

@Composable
internal fun PreferencesScreen(api: Api, onClose: (Boolean) -> Unit) {
    val context = LocalContext.current
    // Identifies the account and server; keying state on it drops a loaded draft or error when
    // either one changes.
    val owner = "${api.baseUrl}|${api.userId}"
    var draft by remember(owner) { mutableStateOf<ProfileDraft?>(null) }
    var loadError by remember(owner) { mutableStateOf("") }
    // Bumping retry re-runs the load effect for the same owner.
    var retry by remember { mutableIntStateOf(0) }
    // CancellationException is rethrown so that leaving the screen or changing owner cancels the
    // load rather than showing it as an error.
    LaunchedEffect(owner, retry) {
        loadError = ""
        try { draft = ProfileDraft(api, context, api.get("/api/me")) }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { loadError = e.localizedMessage ?: "만남 조건을 불러올 수 없어요." }
    }
    val current = draft
    if (current == null) {
        // Back and close report false because nothing was saved.
        BackHandler { onClose(false) }
        Column(Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            ProfileTitle("만남 조건")
            // An empty loadError means the request is still pending.
            if (loadError.isEmpty()) LinearProgressIndicator(Modifier.fillMaxWidth())
            else SocialNotice(loadError) { retry++ }
            TextButton({ onClose(false) }) { Text("닫기") }
        }
        return
    }
    // key(owner) discards the editor's remembered and saveable state when the account changes, so
    // edits never carry over.
    key(owner) { PreferencesEditor(current, onClose) }
}

@Composable
private fun PreferencesEditor(firstDraft: ProfileDraft, onClose: (Boolean) -> Unit) {
    val context = LocalContext.current
    // Local copy of the draft, reset when a new first draft arrives and replaced by reloads in the
    // review branch.
    val draftState = remember(firstDraft) { mutableStateOf(firstDraft) }
    var draft by draftState
    // server mirrors the stored profile, and initial mirrors the draft's form, which can hold
    // conditions written on this device; both survive recreation.
    val serverState = rememberSaveable { mutableStateOf(readPreferences(draft.me.getJSONObject("profile"))) }
    var server by serverState
    var initial by rememberSaveable { mutableStateOf(readPreferences(draft.form)) }
    var editing by rememberSaveable { mutableStateOf(initial) }
    var showRegions by rememberSaveable { mutableStateOf(false) }
    // saving and error use plain remember, so they reset after recreation, while reviewed and
    // submittedForReview persist.
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    val reviewedState = rememberSaveable { mutableStateOf(false) }
    var reviewed by reviewedState
    val submittedForReviewState = rememberSaveable { mutableStateOf(false) }
    var submittedForReview by submittedForReviewState
    var retryRead by remember { mutableIntStateOf(0) }
    // Only review entries for preference keys matter here; all others are ignored.
    val reviewKeys = draft.reviewKeys.filter(preferenceKeys::contains)
    val changes = editing.changes(server, initial)
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current

    // Edits are ignored while a save is in progress.
    fun edit(value: MeetingPreferences) {
        if (saving) return
        editing = value
        error = ""
    }

    // Back is ignored while a request runs, so the screen cannot be left halfway through.
    BackHandler { if (!saving) onClose(false) }
    // reviewed keeps the review branch showing after the review keys clear, until a reload
    // confirms the new state.
    if (reviewKeys.isEmpty() && !reviewed) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
            Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                ProfileTitle("만남 조건", "서로가 선택한 조건이 맞는 사람을 소개해요.")
                // Shown when the form holds values not yet on the server; they are sent together
                // when applying.
                if (initial != server) Text("이 기기에 작성한 조건이 포함되어 있어요. ‘조건 적용’을 누르면 함께 저장돼요.",
                    color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
                ProfileLabel("소개받고 싶은 성별")
                ProfileChips(genderOptions, editing.genders) {
                    edit(editing.copy(genders = toggle(editing.genders, it)))
                }
                if (editing.genders.isEmpty()) PreferenceError("한 가지 이상 골라 주세요.")
                HorizontalDivider()
                ProfileLabel("소개받고 싶은 만 나이")
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Both age fields are flagged when the range is reversed, since either one may
                    // be the field to fix.
                    PreferenceAge("최소 만 나이", editing.minimum, !editing.minValid || editing.reversed, !saving,
                        Modifier.weight(1f)) {
                        edit(editing.copy(minimum = it))
                    }
                    PreferenceAge("최대 만 나이", editing.maximum, !editing.maxValid || editing.reversed, !saving,
                        Modifier.weight(1f)) {
                        edit(editing.copy(maximum = it))
                    }
                }
                // ageError replaces the hint line, so only one message shows under the ages.
                if (editing.ageError != null) PreferenceError(editing.ageError!!)
                else Text("만 19~110세 사이에서 선택할 수 있어요.", color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
                HorizontalDivider()
                ProfileLabel("만날 수 있는 지역")
                // An empty region list means no region limit and is shown as all regions.
                Text(if (editing.regions.isEmpty()) "전 지역" else editing.regions.joinToString(", "),
                    style = MaterialTheme.typography.bodyMedium)
                OutlinedButton({ showRegions = !showRegions }, enabled = !saving) {
                    Text(if (showRegions) "지역 목록 접기" else "지역 선택")
                }
                if (showRegions) {
                    // The all-regions chip is selected exactly when the list is empty, and tapping
                    // it clears every region.
                    FilterChip(editing.regions.isEmpty(), {
                        edit(editing.copy(regions = emptyList()))
                    }, label = { Text("전 지역") }, enabled = !saving)
                    // Regions already in the form are appended so that ones outside betaRegions
                    // still appear and can be removed. For example, betaRegions [A, B] with
                    // initial [C, A] gives chips A, B, C. Each region serves as both value and
                    // label.
                    val regions = (betaRegions + initial.regions).distinct().map { it to it }
                    ProfileChips(regions, editing.regions) {
                        edit(editing.copy(regions = toggle(editing.regions, it)))
                    }
                }
                HorizontalDivider()
                // The whole row is the toggle target with switch semantics. The Switch gets a null
                // callback, so it only displays state and taps are not handled twice.
                Row(Modifier.fillMaxWidth().toggleable(editing.nonsmoker, !saving, Role.Switch) {
                    edit(editing.copy(nonsmoker = it))
                }, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Column(Modifier.weight(1f).padding(end = 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        ProfileLabel("비흡연인 사람만 소개받기")
                        Text("켜면 비흡연으로 답한 사람만 소개해요. 전자담배 사용자와 미응답자는 제외돼요.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall)
                    }
                    Switch(editing.nonsmoker, null, enabled = !saving)
                }
            }
            Surface(color = MaterialTheme.colorScheme.surface, shadowElevation = 2.dp) {
                Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (error.isNotEmpty()) PreferenceError(error)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        TextButton({ onClose(false) }, enabled = !saving) { Text("닫기") }
                        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            // Enabled only when idle, when editing is valid, and when there is at
                            // least one change to send.
                            ProfileButton(if (saving) "적용 중…" else "조건 적용", !saving && editing.valid && changes.isNotEmpty()) {
                                // Checking and setting saving before launching stops a second tap
                                // from starting another request. submitPreferenceChanges receives
                                // this screen's state holders.
                                if (!saving) { saving = true; error = ""; focus.clearFocus()
                                    scope.launch {
                                        submitPreferenceChanges(changes, onClose, draftState, serverState,
                                            submittedForReviewState, reviewedState, errorState,
                                            savingState)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    } else {
        // Reload the profile until the submitted conditions are no longer under review.
        LaunchedEffect(reviewKeys, retryRead) {
            // Entering with review keys only marks the review as seen and waits. The reload runs
            // once the keys change to empty or the user retries.
            if (reviewKeys.isNotEmpty()) { reviewed = true; return@LaunchedEffect }
            // saving disables the close button during the reload.
            saving = true; error = ""
            try {
                val updated = ProfileDraft(draft.api, context, draft.api.get("/api/me"))
                draft = updated
                // If preference keys are still under review, only draft is updated, and the
                // recomputed reviewKeys bring the conflict panel back.
                if (updated.reviewKeys.none(preferenceKeys::contains)) {
                    server = readPreferences(updated.me.getJSONObject("profile"))
                    // editing restarts from the fresh form, dropping any earlier unsaved edits.
                    initial = readPreferences(updated.form); editing = initial
                    reviewed = false
                    // Closes with true only when this session's own submission went through
                    // review; a review started elsewhere just returns to the editor.
                    if (submittedForReview) onClose(true)
                    submittedForReview = false
                }
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { error = e.localizedMessage ?: "적용된 조건을 확인하지 못했어요." }
            finally { saving = false }
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            ProfileTitle("만남 조건")
            // Shows the conflict panel while under review; otherwise it shows a retryable error,
            // or a progress bar during the reload.
            if (reviewKeys.isNotEmpty()) ProfileConflictPanel(draft, preferenceKeys)
            else if (error.isNotEmpty()) SocialNotice(error) { retryRead++ }
            else LinearProgressIndicator(Modifier.fillMaxWidth())
            TextButton({ onClose(false) }, enabled = !saving) { Text("닫기") }
        }
    }
}

@Composable
private fun PreferenceAge(
    label: String,
    value: String,
    invalid: Boolean,
    enabled: Boolean,
    modifier: Modifier,
    update: (String) -> Unit,
) {
    // The number keyboard only changes the input method; the value stays free text, and the caller
    // judges it through editing's validity flags.
    OutlinedTextField(
        value, update, modifier, enabled, label = { Text(label) }, isError = invalid,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true,
        shape = RoundedCornerShape(14.dp),
    )
}

@Composable
private fun PreferenceError(message: String) {
    // A polite live region makes screen readers announce the message when it appears or changes,
    // without interrupting other speech.
    Text(
        message, Modifier.semantics { liveRegion = LiveRegionMode.Polite }, color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodySmall,
    )
}
