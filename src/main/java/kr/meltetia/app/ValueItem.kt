/*
 * Holds one value prompt: a key, title, question and answer options.
 */
package kr.meltetia.app

data class ValueItem(val key: String, val title: String, val question: String, val options: List<String>)
