/*
 * Draws a discovery card in two parts: a photo panel with overlaid profile details, and a decision
 * bar with pass and like buttons. The caller owns the pager state, the bio selection flag and
 * every callback, so both functions only render and report events. readOnly turns off the
 * report/block menu, bio selection and the select action in the bio dialog. Any text that is
 * capped at two lines records whether it was cut off during layout. That flag decides whether a
 * way to read the full text is offered, either a button or a clickable row, each opening a
 * scrollable dialog.
 */
package kr.meltetia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.BiasAlignment

/**
 * The caller supplies the pager, so the gallery and the overlay counter read the same currentPage.
 * openGallery gets a zero-based page index. onSafety gets "report" or "block". onPrimaryLoaded is
 * passed only to the first page's photo.
 */
@Composable
fun DiscoveryPhoto(
    api: Api,
    card: SocialCandidate,
    readOnly: Boolean,
    pager: PagerState,
    height: Dp,
    bioSelected: Boolean,
    selectBio: () -> Unit,
    openGallery: (Int) -> Unit,
    onSafety: (String) -> Unit,
    onUnavailable: (() -> Unit)? = null,
    onPrimaryLoaded: (() -> Unit)? = null
) {
    val pages = card.photos
    // This is keyed on nothing, so the menu's open state persists while this composable stays in
    // composition.
    var menu by remember { mutableStateOf(false) }
    // Keyed on card.bio: a new bio clears the overflow flag and closes the dialog, until the next
    // layout measures the new text.
    var bioOverflow by remember(card.bio) { mutableStateOf(false) }
    var showFullBio by remember(card.bio) { mutableStateOf(false) }
    Box(Modifier.fillMaxWidth().height(height).background(socialInk), contentAlignment = Alignment.TopStart) {
        // With no photos, a centred message replaces the pager. The indicator row and the counter
        // button below are also skipped.
        if (pages.isEmpty()) {
            Text("사진을 등록하면 여기에 보여요.", Modifier.align(Alignment.Center), color = Color.White)
        } else {
            // Each path is used as its item key, so paths in card.photos must be distinct for the
            // pager to accept them.
            HorizontalPager(
                state = pager,
                modifier = Modifier.fillMaxSize(),
                key = { pages[it] }
            ) { page ->
                SocialPhoto(
                    api = api,
                    path = pages[page],
                    description = "${card.nickname}의 사진 ${page + 1}",
                    modifier = Modifier.fillMaxSize().clickable(
                        onClickLabel = "사진 크게 보기",
                        role = Role.Button
                    ) { openGallery(page) },
                    background = socialInk,
                    onUnavailable = onUnavailable,
                    alignment = BiasAlignment(0f, -0.45f),
                    onLoaded = onPrimaryLoaded.takeIf { page == 0 }
                )
            }
        }
        // This sits after the pager, so it paints over the photos. The top stop darkens the area
        // behind the indicators and menu. The stops from 0.65 to 1.0 darken the bottom, where the
        // white text sits.
        Box(
            Modifier.matchParentSize().background(
                Brush.verticalGradient(
                    0.00f to Color.Black.copy(alpha = 0.26f),
                    0.17f to Color.Transparent,
                    0.36f to Color.Transparent,
                    0.65f to Color.Black.copy(alpha = 0.32f),
                    1.00f to Color.Black.copy(alpha = 0.88f)
                )
            )
        )
        // A single photo gets no indicator bar. With several, each segment has weight 1 for equal
        // width, and the segment at pager.currentPage is fully opaque while the others use 0.48
        // alpha.
        if (pages.size > 1) Row(
            Modifier.align(Alignment.TopCenter).fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top
        ) {
            pages.indices.forEach { index ->
                Box(Modifier.weight(1f).height(3.dp).clip(CircleShape).background(
                    Color.White.copy(if (index == pager.currentPage) 1f else 0.48f)
                ))
            }
        }
        // When the indicator row is absent, the menu sits nearer the top (2.dp instead of 10.dp).
        // Choosing an item closes the menu before calling onSafety.
        if (!readOnly) Box(Modifier.align(Alignment.TopEnd).padding(top = if (pages.size > 1) 10.dp else 2.dp, end = 4.dp)) {
            IconButton(onClick = { menu = true }) { Text("⋯", color = Color.White, fontWeight = FontWeight.ExtraBold) }
            DropdownMenu(menu, { menu = false }) {
                DropdownMenuItem(text = { Text("신고") }, onClick = { menu = false; onSafety("report") })
                DropdownMenuItem(text = { Text("차단") }, onClick = { menu = false; onSafety("block") })
            }
        }
        Column(
            Modifier.align(Alignment.BottomStart).fillMaxWidth()
                .padding(start = 20.dp, top = 0.dp, end = 16.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A blank region hides the whole row, pin icon included.
            if (card.region.isNotBlank()) Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(GyeolIcons.Pin, null, Modifier.size(15.dp), tint = Color.White)
                Text(
                    card.region,
                    color = Color.White,
                    fontSize = 13.sp,
                    lineHeight = 17.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // The name takes the leftover width and may wrap to two lines before the ellipsis. The
            // counter stays at its natural size.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    "${card.nickname}, ${card.age}세",
                    Modifier.weight(1f).semantics { heading() },
                    color = Color.White,
                    fontSize = 28.sp,
                    lineHeight = 33.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = (-0.8).sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // This opens the gallery at the current page. On the second of three photos it
                // shows "2 / 3" and calls openGallery(1). The 48.dp minimum height keeps it a full
                // touch target.
                if (pages.isNotEmpty()) Row(
                    Modifier.heightIn(min = 48.dp).clickable(
                        onClickLabel = "사진 크게 보기",
                        role = Role.Button
                    ) { openGallery(pager.currentPage) }.padding(horizontal = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(5.dp)
                ) {
                    Icon(GyeolIcons.Expand, null, Modifier.size(16.dp), tint = Color.White)
                    Text("사진 ${pager.currentPage + 1} / ${pages.size}", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                }
            }
            if (card.bio.isNotBlank()) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Only editable cards make the bio a radio-style selectable. The minimum height
                // drops to 32.dp when readOnly, because there is nothing to tap.
                Row(
                    Modifier.weight(1f)
                        .let {
                            if (readOnly) it else it.selectable(
                                selected = bioSelected,
                                role = Role.RadioButton,
                                onClick = selectBio
                            )
                        }
                    .heightIn(min = if (readOnly) 32.dp else 48.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                // BoxWithConstraints gives the pixel width available to rememberWordWrappedText,
                // so the display text is built for that exact width.
                BoxWithConstraints(Modifier.weight(1f)) {
                    val quotedBio = "“${card.bio}”"
                    val bioStyle = LocalTextStyle.current.copy(fontSize = 16.sp, lineHeight = 22.sp)
                    val displayText = rememberWordWrappedText(
                        quotedBio,
                        bioStyle,
                        constraints.maxWidth
                    )
                    Text(
                        displayText,
                        Modifier.clearAndSetSemantics { text = AnnotatedString(quotedBio) },
                        color = Color.White,
                        style = bioStyle,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        onTextLayout = { bioOverflow = it.hasVisualOverflow }
                    )
                }
                // The check mark appears only for a selected bio on an editable card.
                if (bioSelected && !readOnly) Icon(GyeolIcons.Check, null, Modifier.size(18.dp), tint = Color.White)
                }
                if (bioOverflow) TextButton(
                    onClick = { showFullBio = true },
                    colors = ButtonDefaults.textButtonColors(contentColor = Color.White),
                    contentPadding = PaddingValues(horizontal = 3.dp, vertical = 0.dp)
                ) { Text("전체", fontSize = 12.sp, maxLines = 1) }
            }
        }
    }
    // This is placed outside the Box so it is not tied to the photo layout. In readOnly mode the
    // only action is close. Otherwise confirm calls selectBio and closes, and a separate close
    // button dismisses without selecting.
    if (showFullBio) AlertDialog(
        onDismissRequest = { showFullBio = false },
        title = { Text("소개") },
        text = { Text(card.bio, modifier = Modifier.verticalScroll(rememberScrollState())) },
        confirmButton = {
            if (readOnly) TextButton(onClick = { showFullBio = false }) { Text("닫기") }
            else TextButton(onClick = { selectBio(); showFullBio = false }) { Text("선택") }
        },
        dismissButton = {
            if (!readOnly) TextButton(onClick = { showFullBio = false }) { Text("닫기") }
        }
    )
}

/**
 * A null answer means no answer is picked: the picked-answer row is hidden and like is disabled.
 * busy disables both buttons. showPickedAnswer hides the row even when an answer exists.
 */
@Composable
fun DiscoveryDecisions(answer: String?, showPickedAnswer: Boolean, busy: Boolean, pass: () -> Unit, like: () -> Unit) {
    Column(Modifier.fillMaxWidth().background(Color.White), verticalArrangement = Arrangement.Top) {
        HorizontalDivider(color = socialLine)
        if (showPickedAnswer && answer != null) {
            // Keyed on answer, so choosing another answer resets overflow and closes its dialog.
            var answerOverflow by remember(answer) { mutableStateOf(false) }
            var showFullAnswer by remember(answer) { mutableStateOf(false) }
            // The row becomes clickable only after layout reports the answer overflowing two
            // lines. Until then it is a plain row.
            Row(
                Modifier.fillMaxWidth()
                    .then(
                        if (answerOverflow) Modifier.clickable(
                            onClickLabel = "보낼 문장 전체 보기",
                            role = Role.Button
                        ) { showFullAnswer = true } else Modifier
                    )
                    .heightIn(min = 48.dp).padding(horizontal = 16.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("보낼 문장", color = socialMuted, style = MaterialTheme.typography.labelMedium)
                Text(
                    "“$answer”",
                    Modifier.weight(1f),
                    color = socialInk,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                    onTextLayout = { answerOverflow = it.hasVisualOverflow }
                )
                // The expand icon shows only when tapping the row will reveal more.
                if (answerOverflow) Icon(GyeolIcons.Expand, null, Modifier.size(18.dp), tint = socialMuted)
            }
            if (showFullAnswer) AlertDialog(
                onDismissRequest = { showFullAnswer = false },
                title = { Text("보낼 문장") },
                text = { Text(answer, Modifier.verticalScroll(rememberScrollState())) },
                confirmButton = { TextButton(onClick = { showFullAnswer = false }) { Text("닫기") } }
            )
        }
        BoxWithConstraints(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
            // Compact mode applies when fonts are scaled to 130% or more, or the width is under
            // 315.dp. For example, a 300.dp width at scale 1.0 gives the short label.
            val compactDecision = LocalDensity.current.fontScale >= 1.3f || maxWidth < 315.dp
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Pass has no weight, so it keeps its natural width and is never squeezed by the
                // like button.
                TextButton(
                    onClick = pass,
                    enabled = !busy,
                    modifier = Modifier.heightIn(min = 48.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.textButtonColors(contentColor = socialInk),
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 3.dp)
                ) {
                    Text("다른 응답", fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // The leftover width is split 0.08 to 1 between this spacer and the like button,
                // leaving a small gap that grows with the screen.
                Spacer(Modifier.weight(0.08f))
                TextButton(
                    onClick = like,
                    enabled = !busy && answer != null,
                    modifier = Modifier.weight(1f).heightIn(min = 48.dp).semantics(mergeDescendants = false) {
                        if (compactDecision) contentDescription = "이 답변에 호감 보내기"
                        stateDescription = if (answer == null) "답변을 다시 골라 주세요" else "선택한 답변, $answer"
                    },
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.textButtonColors(contentColor = socialInk),
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 3.dp)
                ) {
                    // The circle uses socialPlum only when like is enabled and socialLine
                    // otherwise, matching the enabled condition above.
                    Box(
                        Modifier.size(40.dp).background(
                            if (!busy && answer != null) socialPlum else socialLine,
                            CircleShape
                        ),
                        contentAlignment = Alignment.Center
                    ) { Icon(GyeolIcons.HeartFilled, null, Modifier.size(22.dp), tint = Color.White) }
                    Spacer(Modifier.width(7.dp))
                    Text(
                        if (compactDecision) "호감 보내기" else "이 답변에 호감 보내기",
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
