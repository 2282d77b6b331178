/*
 * Wraps the app's screens and hands them an `Api`; release builds get only `BetaUpdateHost`, while
 * debug builds add a persisted offline demo mode with an account switcher, an admin screen and a
 * reset flow. Demo state lives in two `SharedPreferences` files: "development-mode" holds the mode
 * flags, and "demo-meltetia" holds the signed-in token and user id. Bumping `apiEpoch` or flipping
 * `demoMode` builds a new `Api` and, through `key`, rebuilds the whole content subtree. Bumping
 * `refreshEpoch` reloads the account list. Each path that switches actors deactivates the current
 * `Api` first.
 */
package kr.meltetia.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Stays null except in the debug, non-demo branch, so `DemoEntry` hides itself everywhere else.
 */
private val LocalEnterDemo = compositionLocalOf<(() -> Unit)?> { null }
/**
 * In demo mode this carries the persisted "register" flag, which `setActor` writes as true only
 * when no actor is chosen.
 */
val LocalDemoRegistration = compositionLocalOf { false }

/** Shows the demo entrance only in the development build. */
@Composable
fun DemoEntry() {
    // With no provider the composable returns before drawing anything.
    val enter = LocalEnterDemo.current ?: return
    TextButton(onClick = enter) {
        Text("오프라인 시연")
    }
}

// Picks the Korean particle from the final consonant of the last syllable.
private fun switchLabel(name: String): String {
    // An empty name gives 0, which falls outside the syllable range and so takes the "로" form.
    val last = name.lastOrNull()?.code ?: 0
    // Hangul syllables in U+AC00..U+D7A3 repeat every 28 code points by final consonant; for "민수",
    // 수 is U+C218 and (0xC218-0xAC00)%28 = 5656%28 = 0, meaning no final consonant. For "지민", 민
    // gives 4092%28 = 4.
    val jongseong = if (last in 0xAC00..0xD7A3) (last - 0xAC00) % 28 else 0
    // Index 0 (no final) and 8 (ㄹ) take "로 보기", so "민수" becomes "민수로 보기"; any other final, like 4
    // for "지민", gives "지민으로 보기".
    return name + if (jongseong == 0 || jongseong == 8) "로 보기" else "으로 보기"
}

@Composable
fun DevelopmentHost(content: @Composable (Api) -> Unit) {
    // Release builds skip the demo state and the development menu.
    val context = LocalContext.current.applicationContext
    // The early return keeps every demo-only state and effect below out of release compositions.
    if (!BuildConfig.DEBUG) {
        val api = remember { Api(context) }
        BetaUpdateHost(api) { content(api) }
        return
    }

    val preferences = remember { context.getSharedPreferences("development-mode", Context.MODE_PRIVATE) }
    // Read once when first composed, so a demo session saved as "offline" resumes on the next
    // launch.
    var demoMode by remember { mutableStateOf(preferences.getBoolean("offline", false)) }
    // Saveable so it survives configuration changes; each increment forces a fresh `Api` and a
    // rebuilt content tree.
    val epochState = rememberSaveable { mutableIntStateOf(0) }
    var apiEpoch by epochState
    val api = remember(demoMode, apiEpoch) { Api(context, demoMode) }
    // Deactivates each `Api` when it is replaced or when the host leaves composition.
    DisposableEffect(api) {
        onDispose { api.deactivate() }
    }

    val authPreferences = remember { context.getSharedPreferences("demo-meltetia", Context.MODE_PRIVATE) }
    // Kept in sync with the preference file by the listener below, so writes from anywhere update
    // the banner and the account reload.
    val uidState = remember { mutableStateOf(authPreferences.getString("userId", "").orEmpty()) }
    var currentUserId by uidState
    DisposableEffect(authPreferences) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == null || key == "userId") {
                currentUserId = authPreferences.getString("userId", "").orEmpty()
            }
        }
        authPreferences.registerOnSharedPreferenceChangeListener(listener)
        onDispose { authPreferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    val menuState = rememberSaveable { mutableStateOf(false) }
    var menuOpen by menuState
    val confirmResetState = remember { mutableStateOf(false) }
    var resetConfirmOpen by confirmResetState
    var adminOpen by rememberSaveable { mutableStateOf(false) }
    val busyState = remember { mutableStateOf(false) }
    var demoBusy by busyState
    val errorState = remember { mutableStateOf("") }
    var demoError by errorState
    var accounts by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val refreshState = remember { mutableIntStateOf(0) }
    var refreshEpoch by refreshState
    val coroutineScope = rememberCoroutineScope()
    fun setActor(id: Long?, register: Boolean) {
        // Clears stale session markers on every actor switch; `commit` writes synchronously, so
        // the new `Api` built after the epoch bump sees the new values.
        authPreferences.edit()
            .remove("expiredSessionOwner")
            .remove("draftOrigin")
            .remove("logoutReceipt")
            .apply {
                // A chosen actor gets the token "demo-<id>"; null removes both token and user id.
                if (id == null) remove("token").remove("userId") else putString("token", "demo-$id").putString("userId", id.toString())
            }
            .commit()
        currentUserId = id?.toString().orEmpty()
        // Null actor means register mode, which reaches content through `LocalDemoRegistration`.
        preferences.edit().putBoolean("register", register).commit()
    }

    fun select(id: Long?) {
        // Deactivates before the preferences change, so the old instance stops before `apiEpoch`
        // replaces it.
        api.deactivate()
        setActor(id, register = id == null)
        menuOpen = false
        demoError = ""
        apiEpoch += 1
    }

    // Restarts whenever any key changes, including `menuOpen`, so opening the switcher reloads the
    // list; outside demo mode the last list stays as it was.
    LaunchedEffect(demoMode, currentUserId, menuOpen, refreshEpoch) {
        if (demoMode) {
            try {
                accounts = api.get("/api/demo/accounts").socialObjects("items")
                demoError = ""
            } catch (error: CancellationException) {
                // Rethrown so that a restart of this effect is not shown as a load error.
                throw error
            } catch (error: Exception) {
                demoError = error.localizedMessage ?: "시연 목록을 열지 못했어요."
            }
        }
    }

    BetaUpdateHost(api) {
        key(demoMode, apiEpoch) {
            if (demoMode) {
                Column(Modifier.fillMaxSize().background(socialPaper)) {
                    // Matches the stored id string against each item's "id"; if nothing matches,
                    // the name is empty and the banner shows only the mode label.
                    val activeName = accounts.firstOrNull { it.optString("id") == currentUserId }?.actorName().orEmpty()
                    Row(
                        modifier = Modifier.fillMaxWidth().background(socialLilac)
                            .statusBarsPadding().windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal))
                            .padding(start = 16.dp, end = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        val label = if (activeName.isBlank()) "오프라인 시연" else "오프라인 시연  /  $activeName"
                        Text(label, color = socialInk, fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.labelLarge, modifier = Modifier.weight(1f))
                        TextButton(onClick = { menuOpen = true }, enabled = !demoBusy) { Text("교체", fontWeight = FontWeight.SemiBold) }
                    }
                    Box(
                        Modifier.weight(1f).consumeWindowInsets(WindowInsets.statusBars),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Read at each recomposition instead of held in state; `key` rebuilds
                        // after `select` bumps `apiEpoch`, so the new flag is picked up.
                        CompositionLocalProvider(LocalDemoRegistration provides preferences.getBoolean("register", false)) {
                            content(api)
                        }
                    }
                }
            } else {
                // Keyed on `api` so the lambda always deactivates the current instance.
                val enterDemo = remember(preferences, authPreferences, api) {
                    {
                        // Only the first entry seeds actor 1; later entries keep whichever actor
                        // was last chosen, until reset removes "started".
                        if (!preferences.getBoolean("started", false)) {
                            setActor(1, register = false)
                            preferences.edit().putBoolean("started", true).commit()
                        }
                        api.deactivate()
                        // Persisted before the state flip so a restart lands back in demo mode.
                        preferences.edit().putBoolean("offline", true).commit()
                        demoMode = true
                    }
                }
                CompositionLocalProvider(LocalEnterDemo provides enterDemo) {
                    content(api)
                }
            }
        }
        // The dialog's own logout button turns demo mode off but keeps the chosen actor and
        // "started", so re-entering resumes that account.
        if (demoMode && menuOpen) {
            AlertDialog(
                onDismissRequest = { if (!demoBusy) menuOpen = false },
                title = { Text("이 기기의 시연 계정") },
                text = {
                    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                        Text("이 휴대폰에만 저장돼요. 계정을 바꾸면 상대가 받은 카드와 메시지를 볼 수 있어요.",
                            style = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.height(8.dp))
                        accounts.forEach { account ->
                            TextButton(onClick = { select(account.getLong("id")) }, enabled = !demoBusy) {
                                Text(switchLabel(account.actorName()))
                            }
                        }
                        HorizontalDivider()
                        // Passing null clears the actor and turns on register mode.
                        TextButton(onClick = { select(null) }, enabled = !demoBusy) { Text("처음 세 가입 계정") }
                        TextButton(onClick = { menuOpen = false; adminOpen = true }, enabled = !demoBusy) { Text("관리자") }
                        WirelessUpdateEntry({ menuOpen = false })
                        TextButton(onClick = { resetConfirmOpen = true }, enabled = !demoBusy) { Text("시연 계정 로그아웃") }
                        if (demoError.isNotBlank()) Text(demoError, color = MaterialTheme.colorScheme.error)
                    }
                },
                confirmButton = { TextButton(onClick = { menuOpen = false }, enabled = !demoBusy) { Text("닫기") } },
                dismissButton = {
                    TextButton(onClick = {
                        api.deactivate()
                        preferences.edit().putBoolean("offline", false).commit()
                        menuOpen = false
                        demoMode = false
                        accounts = emptyList()
                        demoError = ""
                    }, enabled = !demoBusy) { Text("로그아웃") }
                },
            )
        }
        if (demoMode && adminOpen) {
            OfflineAdmin(
                api,
                { adminOpen = false },
                {
                    // Admin changes reload both the account list and the `Api`.
                    refreshEpoch += 1
                    apiEpoch += 1
                },
            )
        }
        // Kept outside `key`, so the confirmation survives the rebuild that its own success
        // triggers.
        if (resetConfirmOpen) {
            // `demoBusy` disables every button and blocks dismissal while the request runs; the
            // trailing `Unit` keeps the lambda's type `() -> Unit` instead of `Job`.
            val resetDemo = {
                demoBusy = true
                api.deactivate()
                coroutineScope.launch {
                    try {
                        // The server reset runs before any local change, so a failure leaves the
                        // stored preferences and actor untouched, as the error text says.
                        api.post("/api/demo/reset", JSONObject())
                        preferences.edit()
                            .remove("started")
                            .remove("offline")
                            .apply {
                                if (BuildConfig.DEBUG) {
                                    remove("register")
                                    remove("skipLocation")
                                }
                            }
                            .commit()
                        // Besides the session markers, this removes the token and user id without
                        // setting register mode.
                        authPreferences.edit()
                            .remove("token")
                            .remove("userId")
                            .remove("expiredSessionOwner")
                            .remove("draftOrigin")
                            .remove("logoutReceipt")
                            .commit()
                        currentUserId = ""
                        menuOpen = false
                        resetConfirmOpen = false
                        demoError = ""
                        refreshEpoch += 1
                        // Rebuilds the `Api` and content, and `refreshEpoch` reloads the now-empty
                        // account state.
                        apiEpoch += 1
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        demoError = error.localizedMessage ?: "로그아웃을 완료하지 못했어요. 저장된 시연 계정은 유지했어요."
                    } finally {
                        // Runs on success, failure and cancellation, so the buttons are enabled
                        // again in every case.
                        demoBusy = false
                    }
                    Unit
                }
                Unit
            }
            // The dialog runs developmentHostRun, which resets the offline store itself instead of
            // posting to a route that no offline handler serves.
            val runReset = {
                demoBusy = true
                coroutineScope.launch {
                    developmentHostRun(context, api, authPreferences, preferences, uidState, menuState, errorState, epochState, refreshState, confirmResetState, busyState)
                }
                Unit
            }
            AlertDialog(onDismissRequest = { if (!demoBusy) resetConfirmOpen = false },
                title = { Text("시연 계정을 로그아웃할까요?") },
                text = {
                    Text(
                        "이 기기에서 현재 세션을 끝내고 저장된 시연 계정 선택을 비워요.",
                    )
                },
                confirmButton = { TextButton(onClick = runReset, enabled = !demoBusy) { Text("로그아웃") } },
                dismissButton = { TextButton(onClick = { resetConfirmOpen = false }, enabled = !demoBusy) { Text("취소") } })
        }
    }
}

/**
 * Falls back from "nickname" to "login" to a generic label; `optString` returns an empty string
 * for missing keys, so the chain always yields a non-blank name.
 */
private fun JSONObject.actorName(): String = optString("nickname")
    .ifBlank { optString("login").ifBlank { "시연 계정" } }
