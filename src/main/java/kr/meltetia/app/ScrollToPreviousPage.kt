/*
 * Suspends while animating the pager to the page before index.
 */
package kr.meltetia.app

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToPreviousPage(pager: PagerState, index: Int) {
    pager.animateScrollToPage(index - 1)
}
