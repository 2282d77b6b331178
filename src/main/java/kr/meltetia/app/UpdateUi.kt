/*
 * Groups the beta build, banner and progress flags, status text and action callbacks into one
 * read-only holder.
 */
package kr.meltetia.app

internal class UpdateUi(
    val build: BetaBuild?,
    val showBanner: Boolean,
    val busy: Boolean,
    val checking: Boolean,
    val hasSource: Boolean,
    val status: String,
    val check: () -> Unit,
    val install: () -> Unit,
    val cancel: () -> Unit,
    val later: () -> Unit,
    val visible: (Int) -> Unit,
)
