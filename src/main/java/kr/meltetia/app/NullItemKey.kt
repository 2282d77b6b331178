/*
 * Content-type function that ignores its argument and always returns null.
 */
package kr.meltetia.app

/** 모든 항목에 같은 (null) content type 을 준다. */
object NullItemKey : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
