/*
 * Applies the pending text draft for one field only, then calls onChanged.
 */
package kr.meltetia.app

internal suspend fun applyTextDraft(session: ProfileDraft, field: String, onChanged: () -> Unit) {
    session.applyTextDrafts(setOf(field))
    onChanged()
}
