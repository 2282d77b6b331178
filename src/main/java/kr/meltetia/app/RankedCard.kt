/*
 * Pairs a card's JSON object with an integer score so cards can be ordered by it.
 */
package kr.meltetia.app

import org.json.JSONObject

internal data class RankedCard(val score: Int, val card: JSONObject)
