/*
 * Suspends while animating the pager to the page after index.
 */
package kr.meltetia.app

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToNextPage(pager: PagerState, index: Int) {
    pager.animateScrollToPage(index + 1)
}
