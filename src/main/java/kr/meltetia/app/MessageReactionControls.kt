/*
 * Builds the reaction data and the reaction controls for chat messages. `messageReactions` reads a
 * message's JSON into a `MessageReactions` value and keeps only entries whose emoji is in
 * `reactionPalette`. `messageActions` lets a long press, or the matching accessibility action, open a
 * menu. `MessageActionMenu` draws that menu with one toggle per palette emoji and an optional
 * report item. `MessageReactionChip` draws one existing reaction under a message. Every toggle
 * hands its emoji to `onPick` and ignores the toggled value, so the caller decides whether to add
 * or remove the reaction.
 */
package kr.meltetia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONObject

// Supported reactions, in display order, with their spoken names.
private val reactionPalette = linkedMapOf(
    "❤️" to "하트",
    "👍" to "좋아요",
    "😂" to "웃음",
    "😮" to "놀람",
    "😢" to "슬픔",
    "🎉" to "축하",
)

internal fun JSONObject.messageReactions(): MessageReactions {
    // A missing or non-numeric `reaction_revision` gives -1.
    val revision = optLong("reaction_revision", -1)
    return MessageReactions(
        revision,
        // Unknown emoji and empty counts are dropped.
        socialObjects("reactions").mapNotNull {
            val emoji = it.optString("emoji")
            val count = it.optInt("count")
            // `optString` gives an empty string and `optInt` gives 0 when the field is missing, so
            // an entry without an emoji or a count fails this test. For example,
            // `{"emoji":"👍","count":0}` is dropped, while `{"emoji":"👍","count":2}` is kept with
            // `mine` defaulting to false.
            if (emoji in reactionPalette && count > 0) {
                MessageReaction(
                    emoji,
                    count,
                    it.optBoolean("mine"),
                )
            } else {
                null
            }
        },
    )
}

internal fun Modifier.messageActions(
    id: Long,
    showMenu: () -> Unit,
    report: (() -> Unit)?,
): Modifier {
    val opener = "메시지 메뉴 열기"
    // Keying `pointerInput` on `id` restarts the gesture detector when the row is reused for
    // another message. Only a long press is handled here.
    return pointerInput(id) { detectTapGestures(onLongPress = { showMenu() }) }
        .semantics(mergeDescendants = true) {
            onLongClick(label = opener) {
                showMenu()
                true
            }
            // The report action is attached only when `report` is non-null.
            report?.let {
                customActions = listOf(
                    CustomAccessibilityAction("이 메시지 신고") {
                        it()
                        true
                    },
                )
            }
        }
}

@Composable
internal fun MessageActionMenu(
    reactions: MessageReactions,
    busy: Boolean,
    onDismiss: () -> Unit,
    onPick: (String) -> Unit,
    onReport: (() -> Unit)?,
) {
    val screenWidth = LocalConfiguration.current.screenWidthDp
    // Menu width follows the screen, kept within fixed bounds.
    val menuWidth = (screenWidth - 32).coerceIn(48, 304)
    DropdownMenu(
        expanded = true,
        onDismissRequest = onDismiss,
        modifier = Modifier.width(menuWidth.dp),
        shape = RoundedCornerShape(20.dp),
        containerColor = Color.White,
    ) {
        // The emoji row appears only when `reactions.supported` is true, but the report item
        // further down does not depend on it.
        if (reactions.supported) {
            FlowRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.Center,
            ) {
                // `linkedMapOf` keeps insertion order, so the buttons always follow the order of
                // the `reactionPalette` declaration.
                reactionPalette.forEach { (emoji, label) ->
                    val mine = reactions.items.any {
                        it.emoji == emoji && it.mine
                    }
                    val name = "$label 반응"
                    // The 48dp minimum keeps each button a full touch target. Buttons are disabled
                    // while `busy` is true.
                    Box(
                        modifier = Modifier
                            .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
                            .clip(CircleShape)
                            .background(if (mine) socialLilac else Color.Transparent)
                            .toggleable(
                                value = mine,
                                enabled = !busy,
                                role = Role.Button,
                                onValueChange = { onPick(emoji) },
                            )
                            .semantics(mergeDescendants = false) {
                                // The spoken label replaces the emoji text, whose semantics are
                                // cleared below, so the emoji is read only once.
                                contentDescription = name
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            emoji,
                            modifier = Modifier.clearAndSetSemantics { },
                            fontSize = 25.sp,
                        )
                        if (mine) {
                            Icon(
                                GyeolIcons.Check,
                                contentDescription = null,
                                modifier = Modifier
                                    .align(Alignment.BottomEnd)
                                    .size(14.dp)
                                    .background(socialLilac, CircleShape),
                                tint = socialPlum,
                            )
                        }
                    }
                }
            }
            // The divider separates the emoji row from the report item, so it is drawn only when
            // both are shown.
            if (onReport != null) {
                HorizontalDivider(
                    modifier = Modifier.padding(top = 6.dp),
                    color = socialLine,
                )
            }
        }
        if (onReport != null) {
            DropdownMenuItem(
                text = { Text("이 메시지 신고") },
                onClick = onReport,
            )
        }
    }
}

@Composable
internal fun MessageReactionChip(
    reaction: MessageReaction,
    enabled: Boolean,
    onPick: (String) -> Unit,
) {
    // Any count above one picks the first phrase regardless of `mine`. A count of one picks
    // between the other two phrases by `mine`. For example, count 2 with `mine` false still uses
    // the first phrase.
    val people = when {
        reaction.count > 1 -> "나와 상대"
        reaction.mine -> "나"
        else -> "상대"
    }
    val emotion = reactionPalette[reaction.emoji]
    // For 👍 with count 3, the label is the palette name, then 3, then the phrase chosen above.
    val name = "$emotion 반응, ${reaction.count}명, $people"
    // The outer box provides the 48dp touch target and the toggle semantics, while the visible
    // pill inside stays smaller.
    Box(
        modifier = Modifier
            .heightIn(min = 48.dp)
            .widthIn(min = 48.dp)
            .toggleable(
                value = reaction.mine,
                enabled = enabled,
                role = Role.Button,
                onValueChange = { onPick(reaction.emoji) },
            )
            .semantics(mergeDescendants = false) {
                contentDescription = name
            },
        contentAlignment = Alignment.Center,
    ) {
        // The pill's own semantics are cleared, so only the box's combined description is read.
        Row(
            modifier = Modifier
                .clearAndSetSemantics { }
                .background(
                    if (reaction.mine) socialLilac else socialPaper,
                    CircleShape,
                )
                .border(
                    1.dp,
                    if (reaction.mine) socialPlum else socialLine,
                    CircleShape,
                )
                .padding(horizontal = 8.dp, vertical = 3.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(reaction.emoji, fontSize = 16.sp)
            Text(
                reaction.count.toString(),
                color = socialInk,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium,
            )
            // The check icon repeats the `mine` state visually and has no description, since the
            // toggle already announces that state.
            if (reaction.mine) {
                Icon(
                    GyeolIcons.Check,
                    contentDescription = null,
                    modifier = Modifier.size(13.dp),
                    tint = socialPlum,
                )
            }
        }
    }
}
