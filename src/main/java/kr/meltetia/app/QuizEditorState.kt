/*
 * Drives a questionnaire-style profile editor held in Compose state: a live quiz index, a review
 * flag, the index of a question being re-edited (-1 for none) and a saved scroll offset. Taps pass
 * through answerQuestion, which stores revised answers under "traits" in the draft. It then either
 * moves the quiz to the first unanswered question or closes the review edit. openReview and
 * openQuestion enter review, and resumeQuiz returns to the live quiz.
 */
package kr.meltetia.app

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private fun readQuizIndex(index: MutableIntState) = index.intValue

private fun writeQuizIndex(index: MutableIntState, value: Int) {
    index.intValue = value
}

private fun readReview(review: MutableState<Boolean>) = review.value

private fun writeReview(review: MutableState<Boolean>, value: Boolean) {
    review.value = value
}

private fun readEditing(editing: MutableIntState) = editing.intValue

private fun writeEditing(editing: MutableIntState, value: Int) {
    editing.intValue = value
}

private fun readReviewOffset(reviewOffset: MutableIntState) = reviewOffset.intValue

private fun writeReviewOffset(reviewOffset: MutableIntState, value: Int) {
    reviewOffset.intValue = value
}

private fun resumeQuiz(
    next: Int,
    index: MutableIntState,
    editing: MutableIntState,
    review: MutableState<Boolean>,
) {
    writeQuizIndex(index, next)
    // Setting editing to -1 leaves no question open for re-editing once the quiz resumes.
    writeEditing(editing, -1)
    writeReview(review, false)
}

private fun openReview(
    reviewOffset: MutableIntState,
    editing: MutableIntState,
    review: MutableState<Boolean>,
) {
    // Entering review resets the saved offset to 0.
    writeReviewOffset(reviewOffset, 0)
    writeEditing(editing, -1)
    writeReview(review, true)
}

private fun openQuestion(scroll: ScrollState, i: Int, reviewOffset: MutableIntState, editing: MutableIntState) {
    // The current scroll position is stored before question i opens, so it can be read back from
    // reviewOffset.
    writeReviewOffset(reviewOffset, scroll.value)
    writeEditing(editing, i)
}

internal fun toggleTraitLabel(draft: ProfileDraft, labels: List<String>, id: String) {
    draft.set("trait_labels", toggle(labels, id))
}

internal fun togglePreferredTrait(draft: ProfileDraft, wanted: List<String>, id: String) {
    draft.set("preferred_traits", toggle(wanted, id))
}

internal fun answerQuestion(
    displayedIndex: Int, answers: List<Int>, choiceIndex: Int, draft: ProfileDraft,
    review: MutableState<Boolean>, editing: MutableIntState, index: MutableIntState,
) {
    // Only apply the tap if the question it was made on is still the one being shown,
    // in review mode or in the live quiz.
    if (!(readReview(review) && readEditing(editing) == displayedIndex ||
            !readReview(review) && readQuizIndex(index) == displayedIndex)) return
    // Choices are stored 1-based. Tapping choice index 2 stores 3, which nextQuizQuestion counts
    // as answered.
    val next = revisedQuizAnswers(answers, displayedIndex, choiceIndex + 1)
    draft.set("traits", next)
    // In the quiz, answers [3, 0, 4] move the index to 1. Once every answer is in 1..5, the index
    // becomes answers.size.
    if (readReview(review)) writeEditing(editing, -1) else writeQuizIndex(index, nextQuizQuestion(next))
}

/**
 * The first question whose answer is not one of the choices 1..5, or `answers.size` once
 * every question has one.
 */
fun nextQuizQuestion(answers: List<Int>): Int {
    val firstUnanswered = answers.indexOfFirst { it !in 1..5 }
    return if (firstUnanswered < 0) answers.size else firstUnanswered
}

/**
 * Returns a copy with one slot replaced. An index outside answers throws
 * IndexOutOfBoundsException.
 */
fun revisedQuizAnswers(answers: List<Int>, index: Int, choice: Int): List<Int> =
    answers.toMutableList().apply { this[index] = choice }
