/*
 * Builds the app's root screen and routes between sign-in, a startup load, a preferences editor
 * and a three-tab shell. AppHome reads token state from Api to decide whether the user starts
 * signed in. A keyed startup effect fetches /api/me and picks the first tab, restoring a
 * conversation only for the same account. A session-expiry observer records the account and the
 * open room, then flips state back to sign-in. The revision counter and the userId key decide when
 * the discovery feed's saved state is dropped, and the open room picks which conversation the chat
 * tab shows.
 */
package kr.meltetia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.concurrent.CancellationException


/**
 * Light Material 3 scheme built from the social* colors; surfaceTint is transparent, so elevated
 * surfaces keep their set container colors instead of picking up a primary-tinted overlay.
 */
internal val palette = lightColorScheme(
  primary = socialPlum,
  onPrimary = Color.White,
  primaryContainer = socialLilac,
  onPrimaryContainer = Color(0xFF841134),
  secondary = socialInk,
  onSecondary = Color.White,
  secondaryContainer = socialSage,
  onSecondaryContainer = socialInk,
  tertiary = socialPlum,
  background = socialPaper,
  onBackground = socialInk,
  surface = socialPaper,
  onSurface = socialInk,
  surfaceVariant = socialSage,
  onSurfaceVariant = socialMuted,
  surfaceTint = Color.Transparent,
  outline = Color(0xFF808087),
  outlineVariant = socialLine,
  surfaceContainer = Color(0xFFF4F4F5),
  surfaceContainerHigh = Color(0xFFF0F0F2),
  surfaceContainerHighest = Color(0xFFEAEAED),
  surfaceContainerLow = Color(0xFFF8F8F9),
  surfaceContainerLowest = Color.White
)

@Composable
fun AppHome(api: Api) {
  // 저장된 토큰이 있으면 로그인된 상태로 시작한다.
  var signedIn by remember { mutableStateOf(api.token.isNotEmpty()) }
  val appContext = LocalContext.current.applicationContext

  // Keyed on account and server, so switching either reruns it: profile writes resume while signed
  // in, and the draft is released on sign-out.
  LaunchedEffect(signedIn, api.userId, api.baseUrl) {
    if (signedIn) resumeProfileWrites(api, appContext) else releaseProfileDraft()
  }
  // 0 오늘의 소개 · 1 대화 · 2 내 프로필
  var tab by rememberSaveable { mutableStateOf(0) }
  // Keyed on userId and baseUrl, so a different account or server starts with no conversation open
  // instead of inheriting another account's room id.
  var openConversation by rememberSaveable(api.userId, api.baseUrl) { mutableStateOf<Long?>(null) }
  // Keyed on userId only, so a pending preferences editor is dropped when the account changes.
  var editingPreferences by rememberSaveable(api.userId) { mutableStateOf(false) }
  var revision by remember { mutableIntStateOf(0) }
  // A new holder is created whenever userId or revision changes, which discards the feed's saved
  // state; applying preferences or the profile callback bumps revision to force a fresh feed.
  val discoveryState = key(api.userId, revision) { rememberSaveableStateHolder() }
  // Saveable, so a configuration change after a successful load does not refetch /api/me; every
  // path back to sign-in resets it to false.
  var initialized by rememberSaveable { mutableStateOf(false) }
  var startupError by remember { mutableStateOf("") }
  var retry by remember { mutableIntStateOf(0) }
  var resumeOwner by rememberSaveable { mutableStateOf<String?>(null) }
  var resumeRoom by rememberSaveable { mutableStateOf<Long?>(null) }
  // The expiry callback is registered once per Api instance, so it reads the room through this
  // updated state rather than a stale captured value.
  val currentRoom by rememberUpdatedState(openConversation)

  // 세션이 만료되면 계정과 열려 있던 대화를 기억해 두고 로그인 화면으로 돌아간다.
  DisposableEffect(api) {
    val stop = api.observeSessionExpiry { owner ->
      if (owner != null) {
        resumeOwner = owner
        // An earlier pending room is kept when no conversation is open now, so a second expiry
        // before re-login does not lose it.
        resumeRoom = if (currentRoom != null) currentRoom else resumeRoom
        signedIn = false
        initialized = false
      }
    }
    onDispose { stop() }
  }

  // 진입 시 계정 상태에 따라 시작 탭을 정한다 — 복원할 대화가 있으면 대화, 공개된 프로필이 있으면 발견 피드, 없으면 내 프로필.
  // 저장된 토큰 복원도 이 경로를 탄다: 만료 토큰이면 /api/me가 401로 실패해 로그인 화면으로 돌려보낸다.
  LaunchedEffect(signedIn, retry) {
    // Runs once per sign-in or retry; an already initialized session, including one restored after
    // recreation, skips the network call.
    if (!signedIn || initialized) return@LaunchedEffect
    startupError = ""
    try {
      val me = api.get("/api/me")
      // 만료 전에 열려 있던 대화는 같은 계정으로 돌아왔을 때만 복원한다.
      val restoredRoom = resumeRoom.takeIf { resumeOwner == api.accountScope }
      openConversation = restoredRoom
      // Example: restoredRoom 42 gives tab 1; otherwise published true gives tab 0 and false gives
      // tab 2.
      tab = if (restoredRoom != null) 1 else if (me.optBoolean("published")) 0 else 2
      resumeOwner = null
      resumeRoom = null
      initialized = true
    } catch (cause: CancellationException) {
      // Rethrown so that cancellation from a changed key or leaving composition is not shown as a
      // startup error.
      throw cause
    } catch (cause: Exception) {
      // Only a 401 signs the user out; any other failure stays on the loading screen with the
      // message and a retry.
      if (cause is ApiError && cause.status == 401) {
        // 만료된 토큰 — 로그인 화면으로 돌아간다.
        signedIn = false
      } else {
        startupError = cause.localizedMessage ?: "연결을 확인하고 다시 시도해 주세요."
      }
    }
  }

  if (!signedIn) {
    // 로그인 화면은 안전 영역 안에 배치한다.
    Surface(modifier = Modifier.fillMaxSize()) {
      Column(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
        // The banner appears only while Api still holds an expired owner.
        if (api.expiredOwner != null) {
          Text(
            "로그인이 만료됐어요. 다시 로그인하면 대화를 이어갈 수 있어요.",
            modifier = Modifier.fillMaxWidth().background(socialSage).padding(12.dp),
            style = MaterialTheme.typography.bodyMedium
          )
        }
        // 로그인을 마치면 내 프로필 탭에서 시작하고 프로필을 다시 불러온다.
        WelcomeScreen(api) { tab = 2; initialized = false; signedIn = true }
      }
    }
    // Early return: nothing below composes until the user is signed in.
    return
  }
  if (!initialized) {
    Box(
      modifier = Modifier.fillMaxSize().background(socialPaper).safeDrawingPadding().padding(24.dp),
      contentAlignment = Alignment.Center
    ) {
      // A blank error means the load is still running or about to restart.
      if (startupError.isBlank()) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
          CircularProgressIndicator(color = socialPlum)
          DemoEntry()
        }
      } else {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
          Text("내 프로필을 불러오지 못했어요", style = MaterialTheme.typography.headlineSmall)
          Text(startupError, style = MaterialTheme.typography.bodyMedium)
          // Bumping retry re-keys the startup effect; clearing the error first shows the spinner
          // while it runs.
          Button(onClick = { startupError = ""; retry++ }) { Text("다시 시도") }
          LocalServerRecovery(api) { startupError = ""; retry++ }
          DemoEntry()
          BetaUpdateEntry(verbose = true)
          // Logs out and clears the error, so the next sign-in starts from a clean loading screen.
          TextButton(onClick = { api.logout(); signedIn = false; startupError = "" }) { Text("로그인 화면으로") }
        }
      }
    }
    return
  }

  // 탭 아이콘 dot과 대화 탭이 같이 쓴다
  val connections = rememberConnectionBadge(api, tab)

  // The editor replaces the whole tab shell; a true result bumps revision so the feed is rebuilt
  // with the new preferences.
  if (editingPreferences) {
    Surface(modifier = Modifier.fillMaxSize()) {
      Box(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().imePadding(),
        contentAlignment = Alignment.TopStart
      ) {
        PreferencesScreen(api) { applied ->
          editingPreferences = false
          if (applied) revision++
        }
      }
    }
    return
  }

  // These three lists are indexed by the same tab number, 0 to 2, that the startup effect and the
  // tab bar use.
  val titles = listOf("오늘의 소개", "대화", "내 프로필")
  val outlined = listOf(GyeolIcons.Discover, GyeolIcons.Chat, GyeolIcons.Profile)
  val filled = listOf(GyeolIcons.DiscoverFilled, GyeolIcons.ChatFilled, GyeolIcons.ProfileFilled)

  Scaffold(
    // 대화가 열려 있으면 바텀 탭은 통째로 감춘다.
    bottomBar = {
      if (!(tab == 1 && openConversation != null)) Column(
        // 탭 바 전체(선 아래 남는 시스템 바 영역 포함)를 흰색으로 칠한다.
        modifier = Modifier.background(Color.White).windowInsetsPadding(
        WindowInsets.navigationBars.only(WindowInsetsSides.Bottom + WindowInsetsSides.Horizontal)
      )) {
        // 선택된 탭은 채운 아이콘과 굵은 라벨로 표시한다.
        HorizontalDivider(color = socialLine, thickness = 0.5.dp)
        Row(modifier = Modifier.fillMaxWidth().selectableGroup()) {
          titles.forEachIndexed { i, label ->
            val selected = tab == i
            val tint = if (selected) socialInk else socialMuted
            // 새 소식이 있으면 대화 아이콘 우상단에 보라 dot
            val dot = i == 1 && connections.hasNew
            Column(
              modifier = Modifier.weight(1f).semantics { if (dot) stateDescription = "새 연결 있음" }.selectable(
                selected = selected,
                onClick = { tab = i },
                role = Role.Tab
              ).heightIn(min = 56.dp).padding(vertical = 5.dp),
              verticalArrangement = Arrangement.Center,
              horizontalAlignment = Alignment.CenterHorizontally
            ) {
              Box(contentAlignment = Alignment.TopStart) {
                Icon(
                  imageVector = if (selected) filled[i] else outlined[i],
                  contentDescription = null,
                  modifier = Modifier.size(23.dp),
                  tint = tint
                )
                // The 8 dp dot is nudged 3 dp right and 1 dp up from the icon's top-end corner;
                // the white ring separates it from the icon.
                if (dot) Spacer(modifier = Modifier.align(Alignment.TopEnd).offset(x = 3.dp, y = (-1).dp).size(8.dp).background(socialPlum, CircleShape).border(1.dp, Color.White, CircleShape))
              }
              Text(
                label,
                color = tint,
                fontSize = 11.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                lineHeight = 15.sp
              )
            }
          }
        }
      }
    },
    containerColor = socialPaper
  ) { padding ->
    Box(
      modifier = Modifier.fillMaxSize().padding(padding).consumeWindowInsets(padding),
      contentAlignment = Alignment.TopStart
    ) {
      when (tab) {
        // The "feed" key keeps the feed's saved state while other tabs are shown, until the holder
        // itself is replaced.
        0 -> discoveryState.SaveableStateProvider("feed") { Column(modifier = Modifier.fillMaxSize()) {
          BetaUpdateEntry()
          Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // 내 프로필 탭으로 / 취향 편집 / 대화 열기
            DiscoverScreen(api, { tab = 2 }, { editingPreferences = true }, { id -> openConversation = id; tab = 1 })
          }
        } }
        1 -> {
          val roomId = openConversation
          // An opened room is marked opened while it is still the one shown, which clears the dot.
          val shownTab = rememberUpdatedState(tab)
          val shownRoom = rememberUpdatedState(openConversation)
          LaunchedEffect(connections, roomId) {
            if (roomId != null) socialAttempt { markConversationOpened(roomId, connections, shownTab, shownRoom) }
          }
          // Callbacks: select or close a room, jump to the feed, and refresh the connection badge
          // only while the room list itself is visible.
          ConversationsScreen(api, roomId, { openConversation = it }, { tab = 0 }, {
            if (tab == 1 && openConversation == null) connections.refresh(connections.revision)
          })
        }
        else -> ProfileScreen(
          api,
          { revision++ },
          { api.signOut(); signedIn = false; initialized = false; tab = 0 }
        )
      }
    }
  }
}
