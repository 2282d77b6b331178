/*
 * Defines the app's icon set as 24dp vector images built from path-data strings when the object
 * initializes. Every public icon comes from the private builder, which turns an outline string and
 * a filled string into at most two black paths. Shared shapes are compile-time string constants
 * spliced into several icons with templates, so outline and selected variants keep identical
 * geometry. Filled variants rely on even-odd filling, so an inner shape in the same string cuts a
 * hole instead of vanishing.
 */
package kr.meltetia.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

object GyeolIcons {
    /**
     * Declared before every icon because object properties initialize in textual order; icon()
     * reads this in each later initializer, so moving it below them would leave it unset while
     * those icons are built.
     */
    private val ink = SolidColor(Color.Black)

    val Brand = icon(
        name = "Conversation pair",
        solid = "M2,8.4C2,5 4.5,3 8,3H11.2C14,3 16,4.8 16.5,7.1H13.8C9.4,7.1 6.8,9.6 6.8,13.6V14.2L2.5,16.1L3.2,12.7C2.4,11.7 2,10.2 2,8.4ZM8.7,14.3C8.7,10.9 10.8,9 14.2,9H16.4C19.9,9 22,11.2 22,14.4V15.4C22,16.9 21.6,18 20.9,18.9L21.6,22L17.2,20.1H14.3C10.8,20.1 8.7,18.2 8.7,15Z"
    )

    /**
     * Templates join the shared pieces with spaces, and each piece starts with its own M command,
     * so they become separate subpaths of one stroked path.
     */
    val Discover = icon(
        name = "Profile cards",
        lines = "$backCard $frontCard M10,16.8H16.2"
    )
    /**
     * Only the back card is stroked; the front card is filled, and the rounded bar inside it
     * becomes a hole under even-odd filling rather than being painted.
     */
    val DiscoverFilled = icon(
        name = "Profile cards selected",
        lines = backCard,
        solid = "M8.6,6.4H17.6Q20,6.4 20,9V18.4Q20,21 17.6,21H8.6Q6.2,21 6.2,18.4V9Q6.2,6.4 8.6,6.4Z M10.2,15.8H16.1A0.9,0.9 0,0 1,16.1 17.6H10.2A0.9,0.9 0,0 1,10.2 15.8Z"
    )

    val Chat = icon(
        name = "Conversation",
        lines = "$bubble M8.6,11.1H15.4"
    )
    /**
     * The bubble and the bar are one filled string, so even-odd filling cuts the bar out of the
     * bubble, mirroring the stroked line in Chat.
     */
    val ChatFilled = icon(
        name = "Conversation selected",
        solid = "$bubble M8.5,10.2H15.5A0.9,0.9 0,0 1,15.5 12H8.5A0.9,0.9 0,0 1,8.5 10.2Z"
    )

    val Profile = icon(name = "My profile", lines = "$head $shoulders")
    /**
     * Uses the same head and shoulders strings as Profile, so the selected state differs only by
     * being filled instead of stroked.
     */
    val ProfileFilled = icon(
        name = "My profile selected",
        solid = "$head $shoulders"
    )

    val Heart = icon(name = "Like answer", lines = heart)
    val HeartFilled = icon(name = "Send like", solid = heart)

    val Close = icon(name = "Pass or close", lines = "M6,6L18,18M18,6L6,18")
    val Check = icon(name = "Selected", lines = "M4.8,12.1L9.7,17L19.4,7.3")
    /**
     * ring is two radius-9 arcs between x=21 and x=3 at y=12, a full circle around the viewport
     * center, with the check drawn inside it.
     */
    val CheckCircle = icon(
        name = "Selected option",
        lines = "$ring M7.8,12L10.6,14.9L16.3,9"
    )
    val Back = icon(name = "Back", lines = "M14.5,4.9L7.6,12L14.5,19.1")
    val ChevronRight = icon(name = "Open", lines = "M9.1,5.8L15.2,12L9.1,18.2")
    val ChevronDown = icon(name = "Expand details", lines = "M5.8,9L12,15L18.2,9")
    val Expand = icon(
        name = "Enlarge photo",
        lines = "M9.2,4.1H4.1V9.2M14.8,4.1H19.9V9.2M19.9,14.8V19.9H14.8M9.2,19.9H4.1V14.8"
    )

    val Pin = icon(
        name = "Activity area",
        lines = "M12,21C9.6,18 5.3,13.2 5.3,9.4A6.7,6.7 0,1 1,18.7 9.4C18.7,13.2 14.4,18 12,21ZM14.1,9.1A2.1,2.1 0,1 1,9.9 9.1A2.1,2.1 0,1 1,14.1 9.1Z"
    )
    /**
     * The range yields x = 5, 12 and 19; each subpath starts 1.6 left of x and draws two relative
     * half-circle arcs of radius 1.6, giving a dot centered at (x, 12).
     */
    val More = icon(
        name = "More",
        solid = (5..19 step 7).joinToString(" ") { x ->
            "M${x - 1.6},12a1.6,1.6 0,1 0,3.2 0a1.6,1.6 0,1 0,-3.2 0Z"
        }
    )
    val Tune = icon(
        name = "Preferences",
        lines = "M3,7H12M17,7H21M3,17H6M11,17H21M17,7A2.5,2.5 0,1 1,12 7A2.5,2.5 0,1 1,17 7ZM11,17A2.5,2.5 0,1 1,6 17A2.5,2.5 0,1 1,11 17Z"
    )
    val Refresh = icon(name = "Refresh", lines = "M19.3,9A7.6,7.6 0,1 0,19.4 15M19.6,4.8V9.4H15")
    val Undo = icon(name = "Undo pass", lines = "M8.7,4.3L3.4,9.6L8.7,14.9M3.9,9.6H13.6C18,9.6 20.5,12 20.5,15.6C20.5,18.1 19,20 16.6,20.8")
    val Send = icon(name = "Send message", lines = "M12,19V4.8M5.9,11L12,4.8L18.1,11")
    val Share = icon(
        name = "Share question",
        lines = "M12,14.6V3M7.7,7.4L12,3L16.3,7.4M6.6,10.3H4.7V19Q4.7,21 6.7,21H17.3Q19.3,21 19.3,19V10.3H17.4"
    )

    val Settings = icon(
        name = "Settings",
        lines = "M9.8,3H14.2L14.8,5.1L16.4,6L18.6,5.5L20.8,9.3L19.2,10.9V13.1L20.8,14.7L18.6,18.5L16.4,18L14.8,18.9L14.2,21H9.8L9.2,18.9L7.6,18L5.4,18.5L3.2,14.7L4.8,13.1V10.9L3.2,9.3L5.4,5.5L7.6,6L9.2,5.1ZM15,12A3,3 0,1 1,9 12A3,3 0,1 1,15 12Z"
    )
    val Eye = icon(
        name = "Visible",
        lines = "M2,12Q5.6,5.8 12,5.8Q18.4,5.8 22,12Q18.4,18.2 12,18.2Q5.6,18.2 2,12ZM14.5,12A2.5,2.5 0,1 1,9.5 12A2.5,2.5 0,1 1,14.5 12Z"
    )
    val EyeOff = icon(
        name = "Hidden",
        lines = "M3.6,3.6L20.4,20.4M7.7,7Q4.2,8.4 2,12Q5.6,18.2 12,18.2Q14.5,18.2 16.5,17.2M11.4,5.8Q18.4,5.5 22,12Q21,13.8 19.5,15.2M9.6,10.5Q8.6,14.6 12.8,14.5"
    )
    val Photo = icon(
        name = "Photos",
        lines = "M5.7,3.5H18.3Q20.5,3.5 20.5,5.7V18.3Q20.5,20.5 18.3,20.5H5.7Q3.5,20.5 3.5,18.3V5.7Q3.5,3.5 5.7,3.5ZM3.7,16.1L8.8,11.4L12.5,14.5L15.8,11.8L20.2,15.4M15.7,8H15.9"
    )
    val Camera = icon(
        name = "Add photo",
        lines = "M3,9Q3,6.8 5.3,6.8H7.5L9,4.4H15L16.5,6.8H18.7Q21,6.8 21,9V17.9Q21,20 18.8,20H5.2Q3,20 3,17.9ZM15.7,13A3.7,3.7 0,1 1,8.3 13A3.7,3.7 0,1 1,15.7 13Z"
    )
    val Prompt = icon(
        name = "Answers",
        lines = "M5.6,3.6H18.4Q20.2,3.6 20.2,5.6V16.6Q20.2,18.6 18.2,18.6H10L5.1,21V18.6Q3.8,18.3 3.8,16.6V5.6Q3.8,3.6 5.6,3.6ZM7.8,8.4H16.2M7.8,12.7H13.4"
    )
    val Shield = icon(
        name = "Verification",
        lines = "M12,2.8L19.8,5.7V11C19.8,15.4 17,18.8 12,21.4C7,18.8 4.2,15.4 4.2,11V5.7ZM8.6,11.7L10.9,14L15.5,9.4"
    )
    val AddressBook = icon(
        name = "Address book",
        lines = "M5.5,3.5H18Q20,3.5 20,5.5V18.5Q20,20.5 18,20.5H5.5ZM3.5,8H6.5M3.5,16H6.5M14.7,9.4A2.1,2.1 0,1 1,10.5 9.4A2.1,2.1 0,1 1,14.7 9.4ZM8.9,16.7C9.5,13.6 15.7,13.6 16.3,16.7"
    )
    val Pause = icon(
        name = "Pause introductions",
        lines = "$ring M9.5,8.4V15.6M14.5,8.4V15.6"
    )
    val Login = icon(name = "Log in", lines = "M13.5,4.5H18.2C19,4.5 19.5,5 19.5,5.8V18.2C19.5,19 19,19.5 18.2,19.5H13.5M4.5,12H14.5M10.8,8.2L14.6,12L10.8,15.8")
    val Edit = icon(
        name = "Edit profile",
        lines = "M4,20L5.3,14.5L15.8,4Q17.1,2.8 18.5,4.1L19.9,5.5Q21.2,6.9 20,8.2L9.5,18.7ZM14.1,5.8L18.2,9.9"
    )

    // Builds a 24dp icon: "solid" paths are filled even-odd, "lines" paths are stroked with round ends.
    private fun icon(
        name: String,
        lines: String = "",
        solid: String = ""
    ): ImageVector = ImageVector.Builder(
        name = name,
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f
    ).apply {
        // Solid is added first so the stroked path added after it draws on top; an empty string
        // adds nothing, and passing neither argument yields an icon with no paths.
        if (solid.isNotEmpty()) {
            addPath(
                pathData = addPathNodes(solid),
                pathFillType = PathFillType.EvenOdd,
                fill = ink
            )
        }
        // Fill is null so outlines closed with Z still show only their stroke; 1.8 is in viewport
        // units, so it is 1.8dp at the default 24dp and scales with the icon.
        if (lines.isNotEmpty()) {
            addPath(
                pathData = addPathNodes(lines),
                fill = null,
                stroke = ink,
                strokeLineWidth = 1.8f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round
            )
        }
    }.build()

    /**
     * These must stay const: the initializers above read them earlier in the file, which works
     * because const values are inlined at compile time, whereas a plain val here would still be
     * unset when those templates run.
     */
    private const val backCard = "M3.1,16.1V6.2Q3.1,3 6.3,3H15.2"
    private const val frontCard = "M8.6,6.4H17.6Q20,6.4 20,9V18.4Q20,21 17.6,21H8.6Q6.2,21 6.2,18.4V9Q6.2,6.4 8.6,6.4Z"
    private const val bubble = "M4,16.5C2.9,15 2.5,13.4 2.5,11.8V10C2.5,5.9 5.5,3.3 9.8,3.3H14.4C18.8,3.3 21.5,6 21.5,10.3V12C21.5,16.2 18.6,18.9 14.3,18.9H9L4,21Z"
    private const val head = "M15.8,7.4A3.8,3.8 0,1 1,8.2 7.4A3.8,3.8 0,1 1,15.8 7.4Z"
    private const val shoulders = "M4.2,20.2V18.8C4.2,15.9 7.4,13.9 12,13.9C16.6,13.9 19.8,15.9 19.8,18.8V20.2Q12,22.1 4.2,20.2Z"
    private const val heart = "M12,20.5C10.5,19.4 3,14.8 3,9.2C3,5.9 5.2,4.1 7.9,4.1C9.6,4.1 11.1,5.1 12,6.5C13,5.1 14.4,4.1 16.2,4.1C19,4.1 21,6.1 21,9.2C21,14.8 13.5,19.4 12,20.5Z"
    private const val ring = "M21,12A9,9 0,1 1,3 12A9,9 0,1 1,21 12Z"
}
